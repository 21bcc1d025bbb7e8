/*
 * Sets up app-wide state once per process: onCreate caches the app name, version name and market
 * name in static fields that the screens read, then creates the Google Analytics instance and its
 * single tracker. trackEvent, trackView and dispatchTracker all go through those statics, so they
 * work only after onCreate has run.
 */
package com.melmerel.word;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.core.AppLog;

import java.util.Map;

public class App extends Application
{
	public static final String TAG = App.class.getName();

	public static String appName;
	public static String versionName;
	public static String marketName;
	
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	/**
	 * Falls back to "?" when the package lookup fails, so versionName is never null for the
	 * screens that print or compare it.
	 */
	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			return "?";
		}
	}
	/**
	 * Reads the static analytics field, so onCreate calls this only after getInstance has set it.
	 */
	private void initTracker() {
		AppLog.logInfo(TAG, "tracker init");
		tracker = analytics.newTracker("UA-XXXXXX-XX");
		// Advertising ID collection is turned on, and screens are tracked per activity without
		// explicit calls.
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}
	
	public void trackEvent(String category,String action,String label,int value) {
		AppLog.logInfo(TAG, "track event "+category+","+action+","+label+","+value);
		Map<String,String> params = new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
			.build();
		// Hits are queued locally and go out on the 300-second dispatch period or when
		// dispatchTracker forces them.
		tracker.send(params);
	}
	public void trackView(String view) {
		AppLog.logInfo(TAG, "track view "+view);
		// The screen name stays set on the tracker, so later hits from it carry this name too.
		tracker.setScreenName(view);
		Map<String,String> params = new HitBuilders.ScreenViewBuilder()
				.setCustomDimension(1, versionName)
				.setCustomDimension(2, marketName)
			.build();
		tracker.send(params);
	}
	public void dispatchTracker() {
		AppLog.logInfo(TAG, "tracker dispatch");
		analytics.dispatchLocalHits();
	}
	@Override
	public void onCreate() {
		appName = getString(R.string.app_name);
		versionName = getVersionName();
		marketName = getString(R.string.market_name);
		AppLog.logInfo(TAG, "onCreate "+appName+" "+versionName+" "+marketName);
		analytics = GoogleAnalytics.getInstance(this);
		// Queued hits are dispatched automatically every 300 seconds.
		analytics.setLocalDispatchPeriod(300);
		initTracker();
	}
}
