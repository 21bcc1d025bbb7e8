// Stand-in for the analytics SDK that App uses (not served by the registries here): only the
// members App calls. Hits stay in memory until dispatch, which logs them and empties the queues.
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Analytics {
	private static Analytics instance;
	private List trackers = new ArrayList();
	private int dispatchInterval;

	public static synchronized Analytics getInstance(Context context) {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public void setDispatchInterval(int seconds) {
		dispatchInterval = seconds;
	}

	public Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker(trackingId);
		trackers.add(tracker);
		return tracker;
	}

	/**
	 * Hands every queued hit on (to the log) and empties the queues.
	 */
	public void dispatch() {
		for (Iterator t = trackers.iterator(); t.hasNext();) {
			Tracker tracker = (Tracker) t.next();
			for (Iterator h = tracker.takeHits().iterator(); h.hasNext();) {
				Log.i("Analytics", tracker.getTrackingId() + " " + (Map) h.next());
			}
		}
	}
}
