// Stand-in for the analytics SDK's screen view builder with custom dimensions.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class CustomDimensionBuilder {
	private Map<String, String> params = new HashMap<String, String>();

	public CustomDimensionBuilder() {
		params.put("&t", "screenview");
	}

	public CustomDimensionBuilder setCustomDimension(int index, String value) {
		params.put("&cd" + index, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
