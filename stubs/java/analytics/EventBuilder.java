// Stand-in for the analytics SDK's event hit builder: the setters App calls and build().
package analytics;

import java.util.HashMap;
import java.util.Map;

public class EventBuilder {
	private Map<String, String> params = new HashMap<String, String>();

	public EventBuilder() {
		params.put("&t", "event");
	}

	public EventBuilder setCategory(String category) {
		params.put("&ec", category);
		return this;
	}

	public EventBuilder setAction(String action) {
		params.put("&ea", action);
		return this;
	}

	public EventBuilder setLabel(String label) {
		params.put("&el", label);
		return this;
	}

	public EventBuilder setValue(long value) {
		params.put("&ev", String.valueOf(value));
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
