package com.melmerel.word;

import android.view.ViewGroup;

public class AdManager {
	public enum AdType {
		LOCAL;

		public static boolean isValid(String name) {
			return false;
		}
	}

	public AdManager(MainActivity activity) {
	}

	public int getAdTypeLevel(AdType type) {
		return 0;
	}

	public void setAdTypeLevel(AdType type, int level) {
	}

	public void setAdTypePriorities(String priorities) {
	}

	public void setWeights(String weights) {
	}

	public void resetWeights() {
	}

	public void setAppsAvailable(String csv) {
	}

	public String getAppsAvailable() {
		return null;
	}

	public void detachAdView() {
	}

	public void setAdContainer(ViewGroup container) {
	}

	public void setAdVisible(boolean visible) {
	}

	public void reload() {
	}

	public String getLog() {
		return "";
	}

	public void destroy() {
	}
}
