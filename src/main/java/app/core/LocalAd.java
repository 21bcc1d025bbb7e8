/*
 * Holds a fixed table of ten cross-promotion entries, each an image resource with a package and
 * activity name, and picks one at random. filterLocal narrows the choice to a shared static list
 * built from a comma-separated package string. pickRandom draws from that list when it has entries
 * and from the whole table otherwise.
 */
package app.core;

import com.melmerel.word.R;

import java.util.ArrayList;
import java.util.List;

public class LocalAd {
	private static final LocalAd[] ads = {
		new LocalAd(R.drawable.ad_blocks, "com.melmerel.blocks", "com.melmerel.blocks.MainActivity"), 
		new LocalAd(R.drawable.ad_bunny, "com.melmerel.bunny", "com.melmerel.bunny.MainActivity"), 
		new LocalAd(R.drawable.ad_daylight, "com.melmerel.daylight", "com.melmerel.daylight.MainActivity"), 
		new LocalAd(R.drawable.ad_othello, "com.melmerel.othello", "com.melmerel.othello.MainActivity"), 
		new LocalAd(R.drawable.ad_ghostmunch, "com.melmerel.ghostmunch", "com.melmerel.ghostmunch.MainActivity"), 
		new LocalAd(R.drawable.ad_quiz, "com.melmerel.quiz", "com.melmerel.quiz.MainActivity"), 
		new LocalAd(R.drawable.ad_snooker, "com.melmerel.snooker", "com.melmerel.snooker.MainActivity"), 
		new LocalAd(R.drawable.ad_tiltsquish, "com.melmerel.tiltsquish", "com.melmerel.tiltsquish.MainActivity"), 
		new LocalAd(R.drawable.ad_twins, "com.melmerel.twins", "com.melmerel.twins.MainActivity"), 
		new LocalAd(R.drawable.ad_yahtzee, "com.melmerel.yahtzee", "com.melmerel.yahtzee.MainActivity")
	};
	
	/**
	 * Static and shared by every caller. Until filterLocal matches a package it stays empty, and
	 * pickRandom uses the full table.
	 */
	private static List localAds = new ArrayList();
	
	private int imageId;
	private String packageName;
	private String activityName;
	
	private LocalAd(int imageId, String packageName, String activityName) {
		this.imageId = imageId;
		this.packageName = packageName;
		this.activityName = activityName;
	}
	
	// Keeps only the bundled ads whose package appears in the
	// given comma-separated list of package names.
	public static void filterLocal(String packages) {
		// A null string keeps the previous filter.
		if (packages != null) {
	    	AppLog.logInfo("AdLocal", "Filtering local ads...");
	
	    	localAds.clear();
	    	// Entries are compared exactly, without trimming, so "a, b" does not match "b". A
	    	// package listed twice is added twice, which doubles its chance.
	    	String[] pkgs = packages.split(",");
	    	
	    	for (String pkg : pkgs) {
	    		for (LocalAd ad : ads) {
	    			if (pkg.equals(ad.getPackageName())) {
	    				localAds.add(ad);
	    				AppLog.logInfo("AdLocal", "Local ad " + ad.getPackageName() + " is available");
	    				break;
	    			}
	    		}
	    	}
	    	
	    	AppLog.logInfo("AdLocal", "There are " + localAds.size() + " local ads available");
		}
	}
	
	public static LocalAd pickRandom() {
		if (localAds.size() > 0) {
			// Math.random is below 1, so the index stays below the size: with 3 ads, 0.7 gives
			// index 2.
			return (LocalAd) localAds.get((int) (Math.random() * localAds.size()));
		} else {
			return ads[(int) (Math.random() * ads.length)];
		}
	}

	public String getActivityName() {
		return activityName;
	}

	public int getImageId() {
		return imageId;
	}

	public String getPackageName() {
		return packageName;
	}
}
