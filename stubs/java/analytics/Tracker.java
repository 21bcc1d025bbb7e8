// Stand-in for the analytics SDK's tracker: keeps each hit it is sent, with the screen name set at
// the time, until Analytics.dispatch takes them.
package analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private String trackingId;
	private boolean enabled;
	private boolean autoActivityTracking;
	private String screenName;
	private List hits = new ArrayList();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setAutoActivityTracking(boolean autoActivityTracking) {
		this.autoActivityTracking = autoActivityTracking;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * A disabled tracker drops what it is sent.
	 */
	public synchronized void send(Map<String, String> params) {
		if (enabled) {
			Map hit = new HashMap(params);
			if (screenName != null) {
				hit.put("&cd", screenName);
			}
			hits.add(hit);
		}
	}

	public synchronized List getHits() {
		return new ArrayList(hits);
	}

	synchronized List takeHits() {
		List taken = hits;
		hits = new ArrayList();
		return taken;
	}

	String getTrackingId() {
		return trackingId;
	}
}
