/*
 * Shows one house ad at a time in whichever screen container it is given, choosing the ad type by
 * a weighted random draw. Server text sets a level per type and debug text sets a weight per type;
 * both are parsed into arrays indexed by the type's ordinal. A type can be drawn only while both
 * its level and its weight are above 0. setAdContainer and reload each add the single shared
 * ImageView to the current container. Every action is also kept in a short in-memory log that the
 * debug dialog reads through getLog.
 */
package com.melmerel.word;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.core.AppLog;
import app.core.LocalAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a house ad (app.core.LocalAd: the maker's other apps) in each screen's AdLayout. One
 * ImageView moves from screen to screen; a tap launches the app, or its market page when it is not
 * installed. The server's priorities set a level per ad type (0 turns a type off) and the debug
 * weights share the shows among the types left on.
 */
public class AdManager {
	/**
	 * The kinds of ad this app can show. Only its own house ads: no ad network is built in.
	 */
	public enum AdType {
		LOCAL;

		/**
		 * Names must match exactly, case included, and null gives false. parse relies on this
		 * check before valueOf, which would throw for an unknown name.
		 */
		public static boolean isValid(String name) {
			for (AdType type : values()) {
				if (type.name().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}

	private static final int DEFAULT_LEVEL = 1;
	private static final int DEFAULT_WEIGHT = 100;
	// Enough lines for the debug dialog; older ones are dropped.
	private static final int LOG_LINES = 50;

	private MainActivity activity;
	private ImageView adView;
	private ViewGroup container;
	/**
	 * Both arrays have one slot per AdType, read and written through type.ordinal().
	 */
	private int[] levels = new int[AdType.values().length];
	private int[] weights = new int[AdType.values().length];
	private String appsAvailable;
	/**
	 * Holds the strings added by log(), which drops the oldest once there are more than LOG_LINES.
	 */
	private List log = new ArrayList();

	public AdManager(MainActivity activity) {
		this.activity = activity;
		// Before any server or debug text, every type is on at level 1 with weight 100, so LOCAL
		// is always drawn.
		Arrays.fill(levels, DEFAULT_LEVEL);
		Arrays.fill(weights, DEFAULT_WEIGHT);
		adView = new ImageView(activity);
		adView.setAdjustViewBounds(true);
		adView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showAd sets the tag to the LocalAd being shown, so a tap before any ad was shown
				// does nothing.
				LocalAd ad = (LocalAd) v.getTag();
				if (ad != null) {
					log("tap " + ad.getPackageName());
					((App) AdManager.this.activity.getApplication()).trackEvent("ad", "click", ad.getPackageName(), 0);
					AdManager.this.activity.launchOtherApp(ad.getPackageName(), ad.getActivityName());
				}
			}
		});
	}

	public int getAdTypeLevel(AdType type) {
		return levels[type.ordinal()];
	}

	public void setAdTypeLevel(AdType type, int level) {
		levels[type.ordinal()] = level;
		log("level " + type.name() + "=" + level);
	}

	/**
	 * The server's adTypePri, "TYPE:level,...".
	 */
	public void setAdTypePriorities(String priorities) {
		// Writes into levels in place: types that the text leaves out, or parts it skips, keep
		// their earlier level.
		parse(priorities, levels);
		log("priorities " + priorities + " -> " + describe(levels));
	}

	/**
	 * "ALL:n" sets every type, "TYPE:n" one type, in the order given: "ALL:0,LOCAL:100" shows
	 * only house ads.
	 */
	public void setWeights(String weightsText) {
		parse(weightsText, weights);
		log("weights " + weightsText + " -> " + describe(weights));
	}

	public void resetWeights() {
		Arrays.fill(weights, DEFAULT_WEIGHT);
		log("weights reset -> " + describe(weights));
	}

	public void setAppsAvailable(String csv) {
		appsAvailable = csv;
		// The same text is handed on, so LocalAd.pickRandom draws only from what it keeps.
		LocalAd.filterLocal(csv);
		log("apps " + csv);
	}

	public String getAppsAvailable() {
		return appsAvailable;
	}

	public void detachAdView() {
		ViewGroup parent = (ViewGroup) adView.getParent();
		if (parent != null) {
			parent.removeView(adView);
		}
	}

	/**
	 * The new screen's AdLayout, or null for a screen without ads; each screen gets a fresh pick.
	 */
	public void setAdContainer(ViewGroup container) {
		// This does not detach the view from the previous screen: Android's addView throws when
		// the child already has a parent, so detachAdView must come first.
		this.container = container;
		if (container != null) {
			showAd();
		}
	}

	public void setAdVisible(boolean visible) {
		adView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Picks again for the current screen, after the weights changed.
	 */
	public void reload() {
		log("reload");
		// Detaching first lets showAd add the view back to the same container.
		detachAdView();
		if (container != null) {
			showAd();
		}
	}

	public String getLog() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < log.size(); i++) {
			sb.append(log.get(i)).append('\n');
		}
		return sb.toString();
	}

	public void destroy() {
		detachAdView();
		container = null;
		log("destroy");
	}

	private void showAd() {
		AdType type = pickType();
		// pickType returns null when no type is on, which falls to the else branch and leaves the
		// container empty.
		if (type == AdType.LOCAL) {
			LocalAd ad = LocalAd.pickRandom();
			adView.setImageResource(ad.getImageId());
			adView.setTag(ad);
			container.addView(adView);
			log("show " + type.name() + " " + ad.getPackageName());
		} else {
			log("no ad type on");
		}
	}

	/**
	 * A weighted draw among the types whose level and weight are above 0; null when there is none.
	 */
	private AdType pickType() {
		int total = 0;
		for (AdType type : AdType.values()) {
			if (levels[type.ordinal()] > 0 && weights[type.ordinal()] > 0) {
				total += weights[type.ordinal()];
			}
		}
		// With LOCAL at weight 100, total is 100 and draw is 0..99; subtracting 100 makes it
		// negative, so LOCAL is picked. With total 0, draw is 0 and the second loop skips every
		// type, so the result is null.
		int draw = (int) (Math.random() * total);
		for (AdType type : AdType.values()) {
			if (levels[type.ordinal()] > 0 && weights[type.ordinal()] > 0) {
				draw -= weights[type.ordinal()];
				if (draw < 0) {
					return type;
				}
			}
		}
		return null;
	}

	/**
	 * Parts that are not NAME:n with n 0 or more, or that name no type, are skipped.
	 */
	private void parse(String text, int[] values) {
		// Empty text gives one empty part, which has no value and is logged as skipped.
		String[] parts = text.split(",");
		for (int i = 0; i < parts.length; i++) {
			// ":" alone splits into no pair at all.
			String[] pair = parts[i].split(":");
			// -1 marks a part that is not usable, so an explicit negative such as "LOCAL:-5" is
			// skipped as well.
			int value = -1;
			if (pair.length == 2) {
				try {
					value = Integer.parseInt(pair[1].trim());
				} catch (NumberFormatException e) {
					// stays -1: skipped below
				}
			}
			String name = pair.length > 0 ? pair[0].trim() : "";
			if (value < 0) {
				log("skipped '" + parts[i] + "'");
			} else if (name.equals("ALL")) {
				// Parts apply left to right, so a later part overrides "ALL": "ALL:0,LOCAL:100"
				// leaves LOCAL at 100.
				Arrays.fill(values, value);
			} else if (AdType.isValid(name)) {
				values[AdType.valueOf(name).ordinal()] = value;
			} else {
				log("skipped '" + parts[i] + "'");
			}
		}
	}

	private String describe(int[] values) {
		StringBuffer sb = new StringBuffer();
		for (AdType type : AdType.values()) {
			sb.append(type.name()).append('=').append(values[type.ordinal()]).append(' ');
		}
		return sb.toString().trim();
	}

	private void log(String line) {
		AppLog.logInfo("AdManager", line);
		log.add(line);
		// Removing index 0 drops the oldest line and keeps the newest LOG_LINES.
		if (log.size() > LOG_LINES) {
			log.remove(0);
		}
	}
}
