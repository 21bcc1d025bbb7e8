/*
 * Keeps the player's properties, such as game counts, rating, stars and unlocked achievements, in
 * an OnlineStats store mirrored to the private userProperties SharedPreferences. The constructor
 * reloads every saved entry. The recording methods update counters, derive the rating, adjusted
 * rating and stars, unlock each achievement once and show its dialog. saveTempState stores under
 * temp. keys the stats a loss would give; if those keys are still present later,
 * recoverFromPrematureQuit applies them as that loss and saves. saveToPreferences writes the whole
 * store and deletes saved keys the store no longer has.
 */
package app.core;

import android.content.SharedPreferences;

import com.melmerel.word.DialogManager;
import com.melmerel.word.MainActivity;

import app.data.EloCalculator;
import app.data.OnlineStats;
import app.data.OnlineStats.StoredProperty;
import app.game.Achievement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UserPropertiesManager {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private MainActivity activity;
	private OnlineStats store;

	public UserPropertiesManager(MainActivity activity) {
    	this.activity = activity;
    	this.store = new OnlineStats();
    	loadFromPreferences();
  	}

  	/**
  	 * The store is cleared first so a reload replaces, rather than merges into, what it held.
  	 */
  	private void loadFromPreferences() {
    	store.clear();

    	SharedPreferences prefs = activity.getSharedPreferences("userProperties", MainActivity.MODE_PRIVATE);
    	Map allPrefs = prefs.getAll();

    	for (Iterator i = allPrefs.keySet().iterator(); i.hasNext(); ) {
      		String key = (String)i.next();
      		// Each entry is read as a string, the form saveToPreferences writes.
      		store.put(key, prefs.getString(key, null));
		}
  	}

	public Properties toProperties() {
    	return store.toProperties();
  	}

  	// Return a formatted stat, or null if not earned
  	public String getStoredValue(Achievement item) {
    	String key = item.getFullKey();
    	String value = store.getValue(key);

    	return (value != null) ? item.formatDescription(value) : null;
  	}

	/**
	 * Achievements are returned in Achievement.values() order, one for each whose key is present,
	 * whatever its value.
	 */
	public List getEarnedItems() {
		List returnItems = new ArrayList();

		for (Achievement item : Achievement.values()) {
      		String key = item.getFullKey();
      		if (store.contains(key)) {
        		returnItems.add(item);
			}
    	}

		return returnItems;
	}
	
	public OnlineStats getStore() {
		return store;
	}

  public int getPropertyCount() {
    return store.size();
  }

	/**
	 * Returns 2 for a win, 1 for a draw and 0 for a loss, without touching the played, won or
	 * rating counts; only a win records anything.
	 */
	public int recordMatchOutcome(int pts, int oppPts, int oppSkill) {
		Achievement skillItem = Achievement.find(Achievement.AchievementType.COMP_SKILL, oppSkill);
		int outcome = 0;

		if (pts > oppPts) {
			outcome = 2; //win
			final Date now = new Date();

			if (skillItem != null) {
				String key = skillItem.getFullKey();
				int currentScore = store.getInt(key, 0);

				//save the newly achieved score if higher
				if (pts > currentScore) {
					// The best winning score for each opponent skill is kept: a stored 40 becomes
					// 55 after a 55-point win, but a 30-point win leaves it at 40.
					store.set(key, String.valueOf(pts), now, false);
				}

				//Just achieved for first time:
				if (currentScore == 0) {
					// A stored score of 0, which includes a missing key, counts as a first
					// achievement, so the dialog shows.
					DialogManager.showAchievementDialog(activity, skillItem, true, null);
				}
			}

			store.set("user.lastoutcome", "-1", now, true);
			store.set("user.lastoppid", "0", now, true);
		} else if (pts == oppPts) {
			outcome = 1; //draw
		}

		return outcome;
	}

	public void clearTempProperties() {
		store.remove("temp.pld");
		store.remove("temp.rating");
		store.remove("temp.stars");
	}

	public int recordGameResult(int pts, int oppPts, int skill, int highestBeatenSkill, int currentRating, int oppRating, long oppId) {
		Date now = new Date();
		// Counters default to 0 when absent, so a first game ends with pld 1.
		int pld     =  store.getInt("user.pld", 0);
		int won     =  store.getInt("user.won", 0);
		int drawn   =  store.getInt("user.drawn", 0);
		int wonConsec =  store.getInt("user.wonconsec", 0);

		pld++; //played one more game...

		//outcome: 1=draw, 2=win, 0=lose
		int outcome = 0;

		if (pts > oppPts) {
			outcome = 2; //win
			won++;         //won one more game
			wonConsec++;    //won one more consecutive game
		} else {
			// Any non-win, whether draw or loss, ends the winning streak.
			wonConsec = 0;
			if (pts == oppPts) {
				outcome = 1; //draw
				drawn++;
			}
		}

		// The raw rating is stored, while stars come from the adjusted one: 10 games and rating
		// 1600 give 1600 - 28*16 = 1152, and (1152 - 700)/200 = 2 stars.
		int rating = new EloCalculator(currentRating, oppRating, 32).calculate(outcome);
		int ratingMod = RatingUtils.ratingMod(pld, rating);
		int stars = RatingUtils.starsForRating(ratingMod);

		AppLog.logInfo("UserPropertiesLifecycle", "GAME RESULT: outcome=" + outcome + " ratings=" + currentRating + "," + oppRating + " newRating="+rating);

		store.set("user.pld", String.valueOf(pld), now, false);
		store.set("user.won", String.valueOf(won), now, false);
		store.set("user.drawn", String.valueOf(drawn), now, false);
		store.set("user.wonconsec", String.valueOf(wonConsec), now, false);
		store.set("user.rating", String.valueOf(rating), now, false);
		store.set("user.ratingmod", String.valueOf(ratingMod), now, false);
		store.set("user.stars", String.valueOf(stars), now, false);
		store.set("user.lastoutcome", String.valueOf(outcome), now, true);
		store.set("user.lastoppid", String.valueOf(oppId), now, true);

		//check for star-type achievements
		if (outcome >= 1) {
			// Star achievements are checked on a win or a draw, and each is unlocked once with
			// today's date as its value.
			Achievement starItem = Achievement.find(Achievement.AchievementType.STAR, stars);
			if (starItem != null) {
				String key = starItem.getFullKey();
				if (!store.contains(key)) {
					store.set(key, dateFormat.format(now), now, false);
					DialogManager.showAchievementDialog(activity, starItem, true, null);
				}
			}
		}

		//detect most difficult computer level beaten
		if (outcome == 2) {
			// Uses the highestBeatenSkill argument, not skill, to find the achievement.
			Achievement beatenItem = Achievement.find(Achievement.AchievementType.BEST_BEATEN, highestBeatenSkill);
			if (beatenItem != null) {
				String key = beatenItem.getFullKey();
				if (!store.contains(key)) {
					store.set(key, dateFormat.format(now), now, false);
					DialogManager.showAchievementDialog(activity, beatenItem, true, null);
				}
			}
		}

		//check for consectutive-win sized achievements
		if (outcome == 2) {
			// The streak just updated picks the consecutive-wins achievement for that count, if
			// one exists.
			Achievement consecItem = Achievement.find(Achievement.AchievementType.CONSEC_WINS, wonConsec);
			if (consecItem != null) {
				String key = consecItem.getFullKey();
				if (!store.contains(key)) {
					store.set(key, dateFormat.format(now), now, false);
					DialogManager.showAchievementDialog(activity, consecItem, true, null);
				}
			}
		}

		return outcome;
	}

	/**
	 * Stores the played count, rating and stars that a loss against oppRating would give under
	 * temp. keys, without changing the user values.
	 */
	public void saveTempState(int currentRating, int oppRating) {
		int tmpPld = store.getInt("user.pld", 0);

		//speculatively play one more game...
		tmpPld++;

		//speculate a loss
		int tmpRating = new EloCalculator(currentRating, oppRating, 32).calculate(0);
		int tmpRatingMod = RatingUtils.ratingMod(tmpPld, tmpRating);

		int tmpStars = RatingUtils.starsForRating(tmpRatingMod);

		Date now = new Date();
		store.set("temp.pld", String.valueOf(tmpPld), now, true);
		store.set("temp.rating", String.valueOf(tmpRating), now, true);
		store.set("temp.stars", String.valueOf(tmpStars), now, true);
	}

	public boolean recoverFromPrematureQuit() {
		//A previous game left its speculative temp values behind
		//because no result was recorded: apply them to the user's stats.

		StoredProperty tmpPld,tmpRating,tmpStars;
		tmpPld    = store.getProperty("temp.pld");
		tmpRating = store.getProperty("temp.rating");
		tmpStars  = store.getProperty("temp.stars");

		// All three temp keys are needed; if any one is missing, nothing is applied and false is
		// returned.
		if (tmpPld != null && tmpRating != null && tmpStars != null) {
			AppLog.logInfo("UserPropertiesLifecycle", "Detected Previous Premature Quit");
			// Each value keeps the date saved with its temp entry.
			store.set("user.pld", tmpPld.getValue(), tmpPld.getDate(), false);
			store.set("user.rating", tmpRating.getValue(), tmpRating.getDate(), false);
			store.set("user.stars", tmpStars.getValue(), tmpStars.getDate(), false);

			//reset the consecutive-win streak
			store.set("user.wonconsec", "0", tmpPld.getDate(), false);

			//clear all temp. keys
			store.remove("temp.pld");
			store.remove("temp.rating");
			store.remove("temp.stars");

			// Saved right away so the recovered values outlast another quit.
			saveToPreferences();
			return true;
		}

		//nothing done - no premature quit
		return false;
	}

	public void setProperty(String key, String value) {
		this.store.setProperty(key, value);
	}

	public void flush() {
		this.store.flush();
	}

  	public void saveToPreferences() {
    	SharedPreferences prefs = activity.getSharedPreferences("userProperties", MainActivity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();

    	for (int i=0; i<store.size(); i++) {
      		StoredProperty item = store.getPropertyAt(i);
      		editor.putString(item.getKey(), item.getSerialized());
		}

		// Also remove deleted items from stored preferences
    	Map allPrefs = prefs.getAll();
     	// getAll reads the saved preferences, not the pending edits, so it lists keys saved
     	// earlier; those missing from the store are removed.
     	for (Iterator i = allPrefs.keySet().iterator(); i.hasNext(); ) {
      		String key = (String)i.next();
      		String value = store.getValue(key);
      		if (value == null) {
        		editor.remove(key);
        	}
    	}

    	// commit writes the edits synchronously before returning.
    	editor.commit();
   }
}
