/*
 * Keeps five score tables and moves scores and user properties between those tables, local files
 * and a score server. loadTable fills one table either from its own per-type file or from the
 * server. saveScore writes a local file and can also submit the score. The network work reports
 * back through ResponseListener callbacks, which update the tables or the activity.
 * refreshProperties and saveProperties exchange a Properties map with the server for the current
 * player.
 */
package app.core;

import app.hiscore.HiScoreTable;
import app.hiscore.LocalScoreReader;
import app.hiscore.LocalScoreWriter;
import app.hiscore.PlayerProfile;
import app.hiscore.PropertiesReader;
import app.hiscore.PropertiesSaver;
import app.hiscore.RemoteScoreReader;
import app.hiscore.ResponseListener;
import app.hiscore.ScoreSubmitter;

import com.melmerel.word.App;
import com.melmerel.word.MainActivity;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class HiScoreManager {
	private MainActivity activity;
	private HiScoreTable[] tables;
	private long lastLoadTime = 0;

	public HiScoreManager(MainActivity activity) {
		this.activity = activity;
		// Indexes 0 and 1 are personal bests and 2 and 3 the top 30 for the same two game types.
		// Index 4, the ranking table, is the one saveProperties updates.
		tables = new HiScoreTable[5];
		tables[0] = HiScoreTable.createPersonal("Single Player - Your Best", "word_a", App.versionName, 0);
		tables[0].setPersonal(true);
		tables[1] = HiScoreTable.createPersonal("Play v Computer - Your Best", "word_a", App.versionName, 1);
		tables[1].setPersonal(true);
		tables[2] = HiScoreTable.createTop("Single Player - Best scores", "word_a", App.versionName, 30, 0);
		tables[3] = HiScoreTable.createTop("Play v Computer - Best scores", "word_a", App.versionName, 30, 1);
		tables[4] = HiScoreTable.createRanking("Play Online - Top ranked players", "word_a_rank", App.versionName, 90);
	}
	
	private String scoreFileName(int type) {
		// Type 1 maps to "word_a_type_1". saveScore writes and loadTable reads this same name, so
		// the two must stay in step.
		return "word_a_type_" + type;
	}
	
	/**
	 * A setting, read as secureServer is, so a start can point it at another server.
	 */
	private String scoreServer() {
		return activity.getSharedPreferences("preferences", MainActivity.MODE_PRIVATE).getString("scoreServer", "https://scores.example/");
	}
	
	public HiScoreTable getTable(int index) {
		return tables[index];
	}
	
	public HiScoreTable[] getTables() {
		return tables;
	}
	
	/**
	 * Synchronized, so concurrent loads cannot clear and refill the same table at once. A table
	 * that does not need loading is left as it is.
	 */
	public synchronized void loadTable(int index) {
		HiScoreTable table = tables[index];
		
		if (table.needsLoad()) {
			try {
				// Parsed before the table is cleared, so a malformed server setting leaves the old
				// entries in place.
				URL server = new URL(scoreServer());
				
				table.clear();
				
				if (table.isLocal()) {
					String fileName = scoreFileName(table.getType());
					
					try {
						new LocalScoreReader(
							activity.openFileInput(fileName), table, null
						).read();
					} catch (FileNotFoundException e) {
						// A missing file is treated as an empty table rather than as an error.
						table.markEmpty();
						AppLog.logDebug("HiScoreHandler", fileName + " not found");
					}
				} else {
					new RemoteScoreReader(server, table, null).fetch();
				}
			} catch (MalformedURLException e) {
				AppLog.logError("HiScoreHandler", "Unable to load hi-scores: " + e.getMessage());
			}
		}
	}
	
	public synchronized void refreshProperties() {
		if (activity.getServerProperties() != null) {
			// Properties are already loaded, so they are not reloaded
			return;
		} else if (System.currentTimeMillis() - lastLoadTime > 60 * 1000) {
			// Fetches at most once per minute. The time is stamped before the request, so a failed
			// fetch still waits the full minute.
			lastLoadTime = System.currentTimeMillis();
		
			final Properties props = new Properties();
			
			try {
				URL url = new URL(scoreServer());
				
				// The profile goes with the request only while no properties are stored.
				PlayerProfile profile = 
					activity.getUserProperties().getPropertyCount() == 0 ?
						activity.getPlayerProfile() : null
				;
			
				// The same props object handed to the reader is the one applied to the activity in
				// onComplete.
				new PropertiesReader(
					url, "word_a", App.versionName, App.marketName, profile, props, new ResponseListener() {
					@Override
					public void onError(Exception e) {
						AppLog.logWarningWithCause("HiScoreHandler", "PropertiesURLReader error", e);
					}
		
					@Override
					public void onComplete(String response) {
						AppLog.logInfo("HiScoreHandler", "PropertiesURLReader readComplete:\n" + response);
						activity.applyServerProperties(props);
					}
		
					@Override
					public void onMessage(String message) {
						AppLog.logInfo("HiScoreHandler", "PropertiesURLReader message:" + message);
					}
				}).fetch();
			} catch (MalformedURLException e) {
				AppLog.logError("HiScoreHandler", "Unable to load Properties: " + e.getMessage());
			}
		}
	}
	
	public void saveScore(PlayerProfile profile, final int score, int ratingMod, String word, final int type, boolean submitToSite) {
		try {
			URL url = new URL(scoreServer());
			
			AppLog.logDebug("HiScoreHandler", "saving score " + score + " " + word + " " + type);
			
			String scoreFileLocal = scoreFileName(type);
			
			try {
				// Type 0 overwrites the local file, other types append to it
				(type == 0 ?
					new LocalScoreWriter(
						activity.openFileOutput(scoreFileLocal, MainActivity.MODE_PRIVATE), null
					)
					:
					new LocalScoreWriter(
						activity.openFileOutput(scoreFileLocal, MainActivity.MODE_APPEND), null
					)
				).write(profile, score, ratingMod, word, type);
			} catch (FileNotFoundException e) {
				AppLog.logDebug("HiScoreHandler", "Unable to save local file: " + e.getMessage());
			}
			
			if (submitToSite) {
				ScoreSubmitter submitter = new ScoreSubmitter(
					url, "word_a", App.versionName, new ResponseListener() {
					@Override
					public void onError(Exception e) {
						AppLog.logWarningWithCause("HiScoreHandler", "Unable to submit hi-score", e);
					}
		
					@Override
					public void onComplete(String response) {
						for (int i = 0; i < tables.length; ++i) {
							// Updates only tables of the saved type whose app name is "word_a";
							// tables created with another app name are skipped.
							if (tables[i].getType() == type && tables[i].getAppName().equals("word_a")) {
								tables[i].setUserScore(score);
							}
						}
					}
					
					@Override
					public void onMessage(String message) {
					}
				});
				
				// Type 0 asks the server to overwrite, matching the local file that type 0 also
				// overwrites.
				if (type == 0) {
					submitter.setOverwrite(true);
				}
				
				submitter.submit(profile, score, ratingMod, word, type);
			}
		} catch (MalformedURLException e) {
			AppLog.logError("HiScoreHandler", "Unable to save hi-scores: " + e.getMessage());
		}
	}
	
	/**
	 * Save properties to the secure server for the current user.
	 * 
	 * @param props
	 *            the properties map
	 */
	public void saveProperties(final Properties props) {
		try {
			// Uses the activity's secure server rather than the scoreServer preference used by the
			// other methods.
			URL url = new URL(activity.getSecureServer());
			
			new PropertiesSaver(
				url, "word_a", App.versionName, new ResponseListener() {
				@Override
				public void onError(Exception e) {
					AppLog.logWarningWithCause("HiScoreHandler", "Error saving properties", e);
				}
	
				@Override
				public void onComplete(String response) {
					AppLog.logInfo("HiScoreHandler", "results: " + response);
					// A missing user.ratingmod counts as 0, and that value becomes the ranking
					// table's user score.
					int ratingMod = props.getProperty("user.ratingmod") != null ? 
						Integer.parseInt(props.getProperty("user.ratingmod")) : 0;
					tables[4].setUserScore(ratingMod);
					activity.getUserProperties().recoverFromPrematureQuit();
				}
	
				@Override
				public void onMessage(String message) {
					AppLog.logInfo("HiScoreHandler", "PropertiesURLSaver message:" + message);
				}
			}).save(activity.getPlayerProfile(), props);
		} catch (MalformedURLException e) {
			AppLog.logError("HiScoreHandler", "Unable to load Properties: " + e.getMessage());
		}
	}
}
