/*
 * Runs the word game's one Android activity: it swaps content layouts for menus, hiscores and the
 * game, keeps the player's settings, profile and per-round best scores, and writes them to the
 * "preferences" shared preferences on stop. Online play goes through a bound MultiplayerService,
 * with this activity as its listener; incoming game messages are queued in outgoingQueue and
 * pending ones are sent from that same queue. Game results and score submissions are posted as
 * Bundles to Handlers, so recording, sounds and dialogs run on the looper of the thread that
 * created the activity. Once applyServerProperties fills serverProperties it binds the service, so
 * the service can connect using those values.
 */
package com.melmerel.word;

import app.hiscore.PlayerProfile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import multiplayer.GameSettings;
import multiplayer.Multiplayer;
import multiplayer.MultiplayerGame;
import multiplayer.MultiplayerListener;

import com.melmerel.mpserver.MultiplayerService;

import app.core.AppLog;
import app.core.ResourceLookup;
import app.core.HiScoreManager;
import app.core.ToggleSettings;
import app.core.TransitionHandler;
import app.core.UriFactory;
import app.core.UserPropertiesManager;

import app.game.GameMode;
import app.game.MessageProcessor;
import app.game.Player;
import app.game.WordDictionary;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;

public class MainActivity extends Activity implements MultiplayerListener {

	// Only show warnings and errors from java.util.logging
	static {
		// Runs once when the class loads, before any activity instance exists, and applies to
		// every logger that inherits the root logger's level.
		Logger.getLogger("").setLevel(Level.WARNING);
	}

	/**
	 * Shared colour constants: black at alpha 16 of 255 for a faint shadow, black at 128 for a
	 * half-transparent shadow, and white at 64 for a highlight.
	 */
	public static final int SHADOW_LIGHT = Color.argb(16, 0, 0, 0);
	public static final int SHADOW_DARK = Color.argb(128, 0, 0, 0);
	public static final int HIGHLIGHT = Color.argb(64, 255, 255, 255);
	

	/**
	 * Loaded lazily: showIntro starts an asynchronous load each time it finds the dictionary not
	 * yet loaded.
	 */
	private WordDictionary wordBank;

	/**
	 * Defaults from preferences in onCreate, is replaced by the secureServer server property when
	 * present, and is saved back in savePreferences.
	 */
	private String secureServer;
	/**
	 * Stays null until applyServerProperties gets a non-empty set; showIntro and onCreate use that
	 * null to request a refresh, and onServiceConnected skips server setup while it is null.
	 */
	private Properties serverProperties;
	
	
	// Shows toast text posted from other threads
	private class ToastHandler extends Handler {
		/**
		 * Reads the "text" entry that showToast put in the Bundle; because this runs on the
		 * handler's looper, showToast can be called from any thread.
		 */
		public void handleMessage(Message msg) {
			Toast.makeText(MainActivity.this, msg.getData().getString("text"), Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Each handler here uses the no-argument Handler constructor during activity construction, so
	 * it binds to that thread's looper and its messages run there, one at a time in posting order.
	 */
	private ToastHandler toastHandler = new ToastHandler();

	/**
	 * Receives the total, summary and new-high flag from recordBestScore. Nothing happens unless
	 * the flag is set; then preferences are saved first so the new best is stored, and a
	 * submission is considered only for a total of at least 500 with a summary of at least 10
	 * characters, so a total of 499 is saved but never offered.
	 */
	private class ScoreSubmitHandler extends Handler {
		public void handleMessage(Message msg) {
			int score = msg.getData().getInt("score");
			String info = msg.getData().getString("info");
			boolean submitRequired = msg.getData().getBoolean("submitRequired");
			if (submitRequired) {
				savePreferences();
				// With round bests 120, 350 and 90 the summary "120+350+90" is exactly 10
				// characters and the total 560 passes, so that score goes on to the submit step.
				if (score >= 500 && info.length() >= 10) {
					// With auto-submit on (stored as autoSubmitEnabled) and a registered profile,
					// the score goes straight to the hi-score manager. Otherwise the user is
					// asked through a dialog.
					if (settings.getAutoSubmitOn() && playerProfile.isRegistered()) {
						getHiScoreManager().saveScore(playerProfile, score, 0, info, 0, true);
					} else {
						DialogManager.showScoreSubmitDialog(MainActivity.this, score, 0, info, 0);
					}
				}
			}
		}
	}
	private ScoreSubmitHandler scoreHandler = new ScoreSubmitHandler();
	
	/**
	 * Handles a finished game against the computer posted by postLocalResult; the info text is the
	 * two scores joined by a colon, such as "42:37". Only a result of 2 from recordMatchOutcome
	 * plays the winner sound, saves the user properties locally and through the hi-score manager,
	 * and may open the submit dialog, which here gets the skill where the single-player path
	 * passes the score.
	 */
	private class LocalResultHandler extends Handler {
		public void handleMessage(Message msg) {
			int scoreLocal = msg.getData().getInt("scoreLocal");
			int scoreComputer = msg.getData().getInt("scoreComputer");
			int skill = msg.getData().getInt("skill");
			String info = scoreLocal + ":" + scoreComputer;
			int result = userProperties.recordMatchOutcome(scoreLocal, scoreComputer, skill);
			// Any other result only plays the loser sound; this handler does not save the user
			// properties on that branch.
			if (result == 2) {
				if (settings.getSoundOn() && winnerSound != null) {
					winnerSound.start();
				}
				userProperties.saveToPreferences();
				hiScoreManager.saveProperties(userProperties.toProperties());
				if (settings.getAutoSubmitOn() && playerProfile.isRegistered()) {
					DialogManager.showScoreSubmitDialog(MainActivity.this, skill, scoreLocal, info, 1);
				}
			} else {
				if (settings.getSoundOn() && loserSound != null) {
					loserSound.start();
				}
			}
		}
	}
	private LocalResultHandler localResultHandler = new LocalResultHandler();
	
	/**
	 * Handles an online result posted by postRemoteResult. Temporary properties are cleared first
	 * on every path, before the scores are judged, and the user properties are saved on every path
	 * too.
	 */
	private class RemoteResultHandler extends Handler {
		public void handleMessage(Message msg) {
			int scoreA = msg.getData().getInt("scoreLocal");
			int scoreB = msg.getData().getInt("scoreRemote");
			int skillA = msg.getData().getInt("skillLocal");
			int skillB = msg.getData().getInt("skillRemote");
			int ratingA = msg.getData().getInt("ratingLocal");
			int ratingB = msg.getData().getInt("ratingRemote");
			long userB = msg.getData().getLong("opponentUserid");
			userProperties.clearTempProperties();
			// Both scores must be -100 or lower to skip recording: -100 and -150 only save, while
			// -100 and 20 are recorded as a normal game.
			if (scoreA <= -100 && scoreB <= -100) {
				// Invalid scores: save without updating the outcome.
				userProperties.saveToPreferences();
			} else {
				// recordGameResult gets both skills, both ratings and the opponent's id; as in the
				// local handler a result of 2 picks the winner sound, but here the properties are
				// saved and pushed on both branches.
				int result = userProperties.recordGameResult(scoreA, scoreB, skillA, skillB, ratingA, ratingB, userB);
				if (result == 2) {
					if (settings.getSoundOn() && winnerSound != null) {
						winnerSound.start();
					}
				} else {
					if (settings.getSoundOn() && loserSound != null) {
						loserSound.start();
					}
				}
				userProperties.saveToPreferences();
				hiScoreManager.saveProperties(userProperties.toProperties());
			} 
			
		}
	}
	private RemoteResultHandler remoteResultHandler = new RemoteResultHandler();
	

	/**
	 * Carries both directions: onGameMessage adds incoming messages and sendPendingMessages takes
	 * outgoing ones; it is cleared when matchmaking starts and reset when a game view is shown.
	 */
	private MessageProcessor outgoingQueue = new MessageProcessor();
	
	/**
	 * Holds the sound, vibrate, internal-notification and auto-submit toggles that onCreate loads
	 * and savePreferences writes back.
	 */
	private ToggleSettings settings = new ToggleSettings();

	/**
	 * Taken from preferences, else from the hexadecimal ANDROID_ID, else a random negative value;
	 * used as the profile id when no userId is stored, and saved on every savePreferences.
	 */
	private long deviceId;
	private PlayerProfile playerProfile;
	/**
	 * Index into ProfileView.faceIcons; also used as the local player's seat in online games.
	 */
	private int userFace;


	/**
	 * Non-null from bindMultiplayerService until unbindMultiplayerService; applyServerProperties
	 * binds only while it is null, which keeps to one binding at a time.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Set in onServiceConnected and not cleared by unbinding, so after unbind it can still refer
	 * to the last bound service.
	 */
	private MultiplayerService multiplayerService;
	
	/**
	 * One best score per GameMode value, indexed by number; loaded from roundBestScore_N
	 * preferences and summed into the submitted total.
	 */
	private int[] roundBestScores = new int[GameMode.values().length];
	private GameMode roundType;
	private List computerRoundTypes;
	/**
	 * Round types for the current online game, parsed in onGameStart from the CSV the service
	 * reports.
	 */
	private List gameRoundTypes;
	private List onlineRoundTypes;
	
	private String gameVersion;
	private Player[] players;

	// User status 
	private UserPropertiesManager userProperties;
	/**
	 * Set only through setUntimed and never written to preferences, so each new activity instance
	 * starts with false.
	 */
	private boolean untimed;
	
	/**
	 * MediaPlayer.create returns null on failure, so every start and release below checks for null
	 * first.
	 */
	private MediaPlayer winnerSound, loserSound;
	
	/**
	 * Time of the last BACK press during a game; a second press within 4000 ms quits the game.
	 */
	private long lastBackPressTime = 0;

	private HiScoreManager hiScoreManager;

	private String recentChanges;

	private AdManager adManager; 
	private UriFactory webLinks;
	
	private TransitionHandler viewNavigator;
	private ConnectivityManager connectivityManager;

	public String getGameVersion() {
		return gameVersion;
	}

	public Player[] getPlayers() {
		return players;
	}

	public MessageProcessor getMessageQueue() {
		return outgoingQueue;
	}
	
	/**
	 * Null until the service first connects.
	 */
	public MultiplayerService getMultiplayerService() {
		return multiplayerService;
	}

	public HiScoreManager getHiScoreManager() {
		return hiScoreManager;
	}

	public String getRecentChanges() {
		return recentChanges;
	}
	
	/**
	 * Out-of-range round numbers return 0 instead of throwing; -1, or the number of GameMode
	 * values, both give 0.
	 */
	public int getRoundBestScore(int roundNumber) {
		if (roundNumber < 0 || roundNumber >= roundBestScores.length) {
			return 0;
		} else {
			return roundBestScores[roundNumber];
		}
	}

	public GameMode getRoundType() {
		return roundType;
	}

	public List getComputerRoundTypes() {
		return computerRoundTypes;
	}

	public List getGameRoundTypes() {
		return gameRoundTypes;
	}

	public List getOnlineRoundTypes() {
		return onlineRoundTypes;
	}

	public String getSecureServer() {
		return secureServer;
	}

	public Properties getServerProperties() {
		return serverProperties;
	}

	public PlayerProfile getPlayerProfile() {
		return playerProfile;
	}

	public int getUserFace() {
		return userFace;
	}

	public UserPropertiesManager getUserProperties() {
		return userProperties;
	}

	public ToggleSettings getSettings() {
		return settings;
	}

	public boolean isUntimed() {
		return untimed;
	}

	/**
	 * Builds an explicit MAIN intent for the package and activity class and starts it only when
	 * the package manager resolves it. Otherwise it opens a store page: webLinks may supply the
	 * Uri, and if it returns null a default is formatted from market_default_app_uri_mf, the
	 * package and App.marketName. showUri still does nothing if no app can view that Uri.
	 */
	public void launchOtherApp(String pkg, String act) {
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.setComponent(new ComponentName(pkg, act));
		final PackageManager pm = getPackageManager();
		boolean installedAndAvailable = pm.queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
		if (installedAndAvailable) {
			startActivity(appIntent);
		} else {
			Uri uri = webLinks.marketAppUri(pkg);
			if (uri == null) {
				uri = Uri.parse(getString(R.string.market_default_app_uri_mf, pkg, App.marketName));
			} 
			showUri("/marketapp-" + pkg, uri);
		}
	}

	/**
	 * Start looking for an online opponent when disconnected.
	 */
	public void proposeOnlineGame() {
		// Does nothing unless the service is bound and fully disconnected, so repeated taps while
		// matchmaking or playing start nothing new. Missing stored stats default to 0 stars and a
		// 1500 rating.
		if (multiplayerService != null && multiplayerService.getState() == Multiplayer.ConnectionState.DISCONNECTED) {
			// Create remote game connection, including player info.
			int userStars = userProperties.getStore().getInt("user.stars", 0);
			int userRating = userProperties.getStore().getInt("user.rating", 1500);
			// Online round types go into the offer as CSV; onGameStart later receives the round
			// types of the started game as CSV as well.
			String onlineRoundTypesCsv = GameMode.toCsv(onlineRoundTypes);
			MultiplayerGame game = new MultiplayerGame(playerProfile.getUserId(), playerProfile.getName(), userStars, userRating, onlineRoundTypesCsv, App.versionName);
			game.setSettings(new GameSettings());
			// The matchmaking server comes from the mpf.u property, so serverProperties must have
			// been applied before this is called.
			String server = serverProperties.getProperty("mpf.u");
			// Messages left over from an earlier session are dropped before matchmaking begins.
			outgoingQueue.clearQueues();
			Uri soundUri = null;
			// With internal notifications on, the bundled search sound is used through an
			// android.resource Uri; otherwise the system default notification sound.
			if (settings.getInternalNotificationOn()) {
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.search);
			} else {
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			multiplayerService.setNotificationSound(soundUri);
			multiplayerService.startMatchmaking(server, game);
		}
	}
	
	/**
	 * Does nothing before the service has connected.
	 */
	public void stopMatchmaking() {
		if (multiplayerService != null) {
			multiplayerService.stopMatchmaking();
		}
	}

	/**
	 * Send pending messages using the current outgoing message queue strategy.  
	 * 
	 * @return true if sent/available, false on failure
	 */
	public boolean sendPendingMessages() {
		// Sending is tried only when the service is connected, the network is up and more than 150
		// ms have passed since the queue's last update; at 100 ms nothing is sent on this call and
		// the result depends only on how long messages have waited.
		long timeSinceUpdate = outgoingQueue.getTimeSinceUpdate();
		if (multiplayerService != null && multiplayerService.isConnected() && timeSinceUpdate > 150L && isNetworkConnected()) {
			// At most one message is sent per call, so callers must call repeatedly to drain the
			// queue.
			String nextMessage = outgoingQueue.getMessage();
			if (nextMessage != null) {
				// When connection present and timely state, we can make immediate attempt to send.
				AppLog.logWarning("MainActivity", "MPF send game message " + nextMessage);
				// A rejected send fails at once without checking how long messages have waited.
				if (!multiplayerService.sendMessage(nextMessage)) {
					return false;
				}
			}
		}
		long timeUnsent = outgoingQueue.getUnsentTime();
		// Returns false whenever messages have waited unsent for more than 5000 ms, even right after
		// a successful send. For example, 6000 ms gives false, and 4000 ms gives true even if nothing
		// was sent.
		if (timeUnsent > 5000L) {
			// When connection not available, we will wait a bit before declaring error.
			AppLog.logInfo("MainActivity", "Could not send outgoing message " + timeUnsent + " ms");
			return false;
		}
		return true;
	}
	
	/**
	 * @return true if active network connection (not necessarily internet access)
	 */
	public boolean isNetworkConnected() {
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// disconnected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Apply server content.
	 */
	public void applyServerProperties(Properties properties) {
		// An empty set changes nothing and leaves earlier server properties, or null, in place; a
		// non-empty set replaces serverProperties as a whole rather than merging into it.
		if (properties.size() > 0) {
			serverProperties = new Properties();
			
			String usernamePrefix = "user.";
			for (Enumeration en = properties.keys(); en.hasMoreElements();) {
				String key = (String) en.nextElement();
				// Keys starting with "user." are routed to the user properties and never appear in
				// serverProperties.
				if (key.startsWith(usernamePrefix)) {
					userProperties.setProperty(key, properties.getProperty(key));
				} else {
					serverProperties.setProperty(key, properties.getProperty(key));
				}
			}

			// Ad priorities, available apps, recent changes and the secure server are taken only
			// when present, so a missing key keeps the previous value; recentChanges and
			// secureServer then persist through savePreferences.
			String adTypePriorities = serverProperties.getProperty("adTypePri");
			if (adTypePriorities != null) {
				adManager.setAdTypePriorities(adTypePriorities);
			}
			String adsListCsv = serverProperties.getProperty("appsAvailable");
			if (adsListCsv != null) {
				getAdManager().setAppsAvailable(adsListCsv);
			}
			String recentChangesApplying = serverProperties.getProperty("recentChanges");
			if (recentChangesApplying != null) {
				this.recentChanges = recentChangesApplying;
			}
			String secureServerApplying = serverProperties.getProperty("secureServer");
			if (secureServerApplying != null) {
				this.secureServer = secureServerApplying;
			}
			
			// When recoverFromPrematureQuit reports true, the adjusted user properties are also
			// pushed through the hi-score manager.
			if (userProperties.recoverFromPrematureQuit()) {
				hiScoreManager.saveProperties(userProperties.toProperties());
			}

			PlayOnlineView view = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
			if (view != null) {
				view.requestStatusUpdate();
			}

			// Binding here comes after serverProperties is set, so onServiceConnected can read the
			// mpf keys; no action is passed, so no proposal or acceptance follows.
			if (serviceConnection == null) {
				bindMultiplayerService(null);
			}
		} 
	}
	
	/**
	 * Re-shows whichever of these content views is present, checked in this order with the first
	 * match winning and transition 0. Any other layout, such as the intro, hiscores, options or
	 * game, causes no call.
	 */
	public void showCurrentView() {
		if (findViewById(R.id.HelpView) != null) {
			showHelp(0);
		} else if (findViewById(R.id.MoreView) != null) {
			showMore(0);
		} else if (findViewById(R.id.ProfileView) != null) {
			showProfile(0);
		} else if (findViewById(R.id.PlayComputerView) != null) {
			showPlayComputer(0);
		} else if (findViewById(R.id.PlayOnlineView) != null) {
			showPlayOnline(0);
		} else if (findViewById(R.id.OnlineGamesView) != null) {
			showOnlineGames(0);
		}
	}
	
	/**
	 * The scores are copied into the message Bundle, and LocalResultHandler does the recording on
	 * its own looper, so this may be called from any thread.
	 */
	public void postLocalResult(int scoreLocal, int scoreComputer, int skill) {
		Message msg = Message.obtain();
		msg.getData().putInt("scoreLocal", scoreLocal);
		msg.getData().putInt("scoreComputer", scoreComputer);
		msg.getData().putInt("skill", skill);
		localResultHandler.sendMessage(msg);
	}
	
	@Override
	public void onError(Exception e) {
		// Logs the failure, shows a connection-error dialog and refreshes the online view. An
		// XMPPException whose message contains "not-authorized" switches the text to the
		// maintenance message; any other exception, or one with a null message, keeps the generic
		// text.
		AppLog.logErrorWithCause("MainActivity", "onError:",  e);
		int msgId = R.string.multiplayer_connection_error;
		if (e instanceof XMPPException) {
			XMPPException xmppEx = (XMPPException) e;
			if (xmppEx.getMessage() != null) {
				if (xmppEx.getMessage().contains("not-authorized")) {
					msgId = R.string.multiplayer_unavailable_maintenance;
				}
			}
		} 
		DialogManager.showMessageDialog(this, null, R.drawable.icon, getString(msgId), LinearLayout.HORIZONTAL);
		PlayOnlineView view = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
		if (view != null) {
			view.requestStatusUpdate();
		}
	}
	
	/**
	 * Updates the best for one round type only when the score is strictly higher; an equal score
	 * is not a new high. A message is posted either way, but ScoreSubmitHandler ignores it unless
	 * submitRequired is true. roundType is not range-checked, so it must be a valid index.
	 */
	public void recordBestScore(int score, int roundType) {
		boolean isNewHigh = false;
		if (score > roundBestScores[roundType]) {
			isNewHigh = true;
			roundBestScores[roundType] = score;
		}
		// Total and summary are computed after the update, so they already include the new best.
		int totalScore = getTotalScore();
		String info = getScoreSummary();
		Message msg = Message.obtain();
		msg.getData().putInt("score", totalScore);
		msg.getData().putString("info", info);
		msg.getData().putBoolean("submitRequired", isNewHigh);
		scoreHandler.sendMessage(msg);
	}
	
	@Override
	public void onOpponentLeft() {
		AppLog.logError("MainActivity", "onOpponentLeft");
	}

	/**
	 * Same pattern as postLocalResult: the arguments go into a Bundle under the keys
	 * RemoteResultHandler reads back, and all recording happens on that handler's looper.
	 */
	public void postRemoteResult(int scoreLocal, int scoreRemote, int skillLocal, int skillRemote, 
			int ratingLocal, int ratingRemote, long useridRemote) {
		Message msg = Message.obtain();
		msg.getData().putInt("scoreLocal", scoreLocal);
		msg.getData().putInt("scoreRemote", scoreRemote);
		msg.getData().putInt("skillLocal", skillLocal);
		msg.getData().putInt("skillRemote", skillRemote);
		msg.getData().putInt("ratingLocal", ratingLocal);
		msg.getData().putInt("ratingRemote", ratingRemote);
		msg.getData().putLong("opponentUserid", useridRemote);
		remoteResultHandler.sendMessage(msg);
	}

	@Override
	public void onGameMessage(String gameMessage) {
		AppLog.logWarning("MainActivity", "MPF received game message " + gameMessage);
		// Incoming messages are only queued here; this callback does not interpret them.
		outgoingQueue.addIncoming(gameMessage);
	}

	// Called when Multiplayer service changes state, e.g. unregister, accept, etc.
	@Override
	public void onConnectionStateChanged(Multiplayer.ConnectionState state) {
		AppLog.logInfo("MainActivity", "state=" + state);
		PlayOnlineView view = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
		if (view != null) {
			view.requestStatusUpdate();
		}
	}

	public void setUntimed(boolean untimed) {
		this.untimed = untimed;
	}
	
	// Called when an online game starts
	@Override
	public void onGameStart(MultiplayerGame[] games, String roundTypesCsv) {
		// Only exactly two games are handled; any other count is ignored without logging.
		if (games.length == 2) { 
			AppLog.logDebug("MainActivity", "onGameStart: " + games[0].getDescription() + " v " + games[1].getDescription() + " [" + roundTypesCsv +"]");
			Player[] players = new Player[games.length];
			gameRoundTypes = GameMode.parseList(roundTypesCsv);
			for (int i = 0; i < games.length; i++) {
				Player.PlayerType playerType = Player.PlayerType.HUMAN_REMOTE;
				// A game whose user id equals the local profile id becomes the local human; every
				// other one becomes remote.
				if (games[i].getUserId() == playerProfile.getUserId()) {
					// Find if indeed local player. If not, definitely online!
					playerType = Player.PlayerType.HUMAN_LOCAL;
				}
				players[i] = new Player(i, games[i].getUsername(), playerType, games[i].getStars(), games[i].getRating(), games[i].getUserId());
				if (playerType == Player.PlayerType.HUMAN_LOCAL) {
					players[i].setSeat(getUserFace());
				} else {
					// Use seat 0 until opponents choice is available
					players[i].setSeat(0);
				}
			}
			// The session is refreshed, started with both ratings and saved before the game view
			// appears. Online state is therefore stored even if the activity dies during the game.
			userProperties.recoverFromPrematureQuit();
			Player mLocalUser = Player.findLocalHuman(players);
			int ratingA = mLocalUser.getRating();
			Player mRemoteUser = Player.findRemoteHuman(players);
			int ratingB = mRemoteUser.getRating();
			userProperties.saveTempState(ratingA, ratingB);
			userProperties.saveToPreferences();
			// gtype 2 marks the online game in the tracked view name, and the version passed is
			// MultiplayerGame.lowestVersion of the two games.
			startGame(2, players, MultiplayerGame.lowestVersion(games));
		}
	}

	public void setRoundType(GameMode roundType) {
		this.roundType = roundType;
	}
	
	@Override
	public void onInviteStateChanged(Multiplayer.ConnectionState gameState, boolean senderFlag) {
		// Only the two waiting states open the challenge dialog; every other state is ignored
		// here.
		if (gameState == Multiplayer.ConnectionState.WAITING_FOR_ACCEPT || gameState == Multiplayer.ConnectionState.WAITING_FOR_CONFIRM) {
			DialogManager.showChallengeDialog(MainActivity.this, 0);
		}
	}
	
	public void setUserFace(int userFace) {
		this.userFace = userFace;
	}

	@Override
	public void onStatusMessage(String statusMessage) {
	}

	/**
	 * Each show method asks viewNavigator to display a layout and does its logging, tracking and
	 * setup only when showContent returns true; the transition number is passed straight through.
	 */
	public void showHelp(int transition) {
		if (viewNavigator.showContent(R.layout.help, transition, true)) {
			AppLog.logDebug("MainActivity", "showHelp");
			((App) getApplication()).trackView("/help");
		}
	}
		
	/**
	 * Wires the hall-of-fame buttons. Single toggles the selection between 2 and 0, and computer
	 * between 3 and 1: pressing single while 3 is selected gives 2, and pressing it again gives 0.
	 * Multi always selects 4.
	 */
	public void showHiScores(int transition) {
		if (viewNavigator.showContent(R.layout.hiscores, transition, true)) {
			AppLog.logDebug("MainActivity", "show HiScoresView");
			((App) getApplication()).trackView("/hiscores");

			View container = findViewById(R.id.HallOfFameView);
			final HiScoresView hiScores = (HiScoresView) container.findViewById(R.id.HiScoresView);

			ImageView gameTitle = (ImageView) container.findViewById(R.id.image_title);
			gameTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showIntro(2);
	            }
	        });
			
			ImageButton hiSingle = (ImageButton) container.findViewById(R.id.button_hi_single);
			hiSingle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (hiScores != null) {
						if (hiScores.getCurrentHiSelected() == 2) {
							hiScores.setHiSelected(0);
						} else {
							hiScores.setHiSelected(2);
						}
					}
	            }
	        });

			ImageButton hiComp = (ImageButton) container.findViewById(R.id.button_hi_comp);
			hiComp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (hiScores != null) {
						if (hiScores.getCurrentHiSelected() == 3) {
							hiScores.setHiSelected(1);
						} else {
							hiScores.setHiSelected(3);
						}
					}
	            }
	        });
			
			ImageButton hiMulti = (ImageButton) container.findViewById(R.id.button_hi_multi);
			hiMulti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (hiScores != null) {
						hiScores.setHiSelected(4);
					}
	            }
	        });
			
			Button buttonBack = (Button) container.findViewById(R.id.button_hi_back);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (hiScores != null) {
						showIntro(2);
					}
	            }
	        });

			Button buttonWeb = (Button) container.findViewById(R.id.button_hi_web);
			buttonWeb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (hiScores != null) {
						Uri uri;
						String activity;
						// Only selection 3 opens the web rankings; every other selection opens the
						// web hiscores for the same user id.
						if (hiScores.getCurrentHiSelected() == 3) {
							uri = webLinks.rankingUri(playerProfile.getUserId());
							activity = "/webrankings";
						} else {
							uri = webLinks.hiscoreUri(playerProfile.getUserId());
							activity = "/webscores";
						}
						showUri(activity, uri);
					}
	            }
	        });
			
		}
	}

	/**
	 * Before the intro appears it starts an async word-list load if needed and requests server
	 * properties if none have been applied yet, so each return to the intro retries both.
	 */
	public void showIntro(int transition) {
		if (!wordBank.isLoaded()) {
			wordBank.loadAsync();
		}
		if (serverProperties == null) {
			hiScoreManager.refreshProperties();
		}
		if (viewNavigator.showContent(R.layout.intro, transition, true)) {
			AppLog.logInfo("MainActivity", "show intro");
			((App) getApplication()).trackView("/intro");
			
			// The listeners are set each time showContent reports the intro shown, each going
			// forward with transition 1.
			View container = findViewById(R.id.IntroView);
			Button buttonProfile = (Button) container.findViewById(R.id.button_profile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showProfile(1);
	            }
	        });
			
			Button buttonHelp = (Button) container.findViewById(R.id.button_info);
			buttonHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showHelp(1);
	            }
	        });
			
			Button buttonOptions = (Button) container.findViewById(R.id.button_options);
			buttonOptions.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showOptions(1);
	            }
	        });
			
			Button buttonHiScores = (Button) container.findViewById(R.id.button_hiscores);
			buttonHiScores.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showHiScores(1);
	            }
	        });
			
			Button buttonPlaySingle = (Button) container.findViewById(R.id.button_play_single);
			buttonPlaySingle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showPlaySingle(1);
	            }
	        });
			
			Button buttonPlayOffline = (Button) container.findViewById(R.id.button_play_computer);
			buttonPlayOffline.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showPlayComputer(1);
	            }
	        });
			
			Button buttonPlayOnline = (Button) container.findViewById(R.id.button_play_online);
			buttonPlayOnline.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showPlayOnline(1);
	            }
	        });
			
			Button buttonMore = (Button) container.findViewById(R.id.button_more);
			buttonMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showMore(1);
	            }
	        });

			
		}
	}
	
	public void showMore(int transition) {
		if (viewNavigator.showContent(R.layout.more, transition, true)) {
			AppLog.logDebug("MainActivity", "show More");
			((App) getApplication()).trackView("/more");
		}
	}

	public void showOnlineGames(int transition) {
		if (viewNavigator.showContent(R.layout.online_games, transition, true)) {
			AppLog.logInfo("MainActivity", "showOnlineGames");
			((App) getApplication()).trackView("/onlinegames");
			
			View container = findViewById(R.id.OnlineGamesView);

			// The three images open sibling apps through launchOtherApp, which falls back to a
			// store page when the app is not installed.
			ImageView othelloClick = (ImageView) container.findViewById(R.id.online_other_othello);
			othelloClick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					launchOtherApp("com.melmerel.othello", "com.melmerel.othello.MainActivity");
	            }
	        });
			
			ImageView quizClick = (ImageView) container.findViewById(R.id.online_other_quiz);
			quizClick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					launchOtherApp("com.melmerel.quiz", "com.melmerel.quiz.MainActivity");
	            }
	        });
			
			ImageView twinsClick = (ImageView) container.findViewById(R.id.online_other_twins);
			twinsClick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					launchOtherApp("com.melmerel.twins", "com.melmerel.twins.MainActivity");
	            }
	        });
			
			Button buttonBack = (Button) container.findViewById(R.id.button_back);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showPlayOnline(2);
	            }
	        });
		}
	}
	
	public void showOptions(int transition) {
		if (viewNavigator.showContent(R.layout.options, transition, true)) {
			AppLog.logDebug("MainActivity", "show Options");
			((App) getApplication()).trackView("/options");
		}
	}
		
	public void showPlayComputer(int transition) {
		if (viewNavigator.showContent(R.layout.playcomputer, transition, true)) {
			AppLog.logInfo("MainActivity", "showPlayComputer");
			((App) getApplication()).trackView("/playcomputer");
		}
	}

	public void showPlayOnline(int transition) {
		if (viewNavigator.showContent(R.layout.playonline, transition, true)) {
			AppLog.logInfo("MainActivity", "showPlayOnline");
			((App) getApplication()).trackView("/playonline");
		}
	}
	
	public void showPlaySingle(int transition) {
		if (viewNavigator.showContent(R.layout.playsingle, transition, true)) {
			AppLog.logInfo("MainActivity", "showPlaySingle");
			((App) getApplication()).trackView("/playsingle");
		}
	}

	public void showProfile(int transition) {
		// recoverFromPrematureQuit runs even when the profile view is not shown again.
		userProperties.recoverFromPrematureQuit();
		if (viewNavigator.showContent(R.layout.profile, transition, true)) {
			AppLog.logDebug("MainActivity", "show Profile");
			((App) getApplication()).trackView("/profile");
		}
	}
	
	/**
	 * Copies the text into a new Bundle and posts it, so it works from background threads; the
	 * toast itself is made on ToastHandler's looper.
	 */
	public void showToast(String text) {
		Message msg = Message.obtain();
		Bundle bun = new Bundle();
		bun.putString("text", text);
		msg.setData(bun);
		toastHandler.sendMessage(msg);
	}
	
	/**
	 * Adds NEW_TASK, CLEAR_TOP and INCLUDE_STOPPED_PACKAGES and starts the intent only when at
	 * least one activity resolves it; otherwise it returns after logging, with nothing shown.
	 * fragmentName appears only in the log line.
	 */
	public void showUri(String fragmentName, Uri webUri) {
		AppLog.logInfo("MainActivity", "Show Uri " + fragmentName + " : " + webUri);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, webUri);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

	    final PackageManager pm = getPackageManager();
	    boolean installedAndAvailable = pm.queryIntentActivities(myIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

	    if (installedAndAvailable) {
	    	startActivity(myIntent);
	    }
	}
	
	/**
	 * Replaces serviceConnection with a new connection and binds with BIND_AUTO_CREATE. On connect
	 * it makes this activity the listener, sets up the server from the mpf properties when
	 * present, and then proposes or accepts when systemAction is the package name followed by
	 * .PROPOSE or .ACCEPT.
	 */
	void bindMultiplayerService(final String systemAction) {
		AppLog.logInfo("MainActivity", "doBindService action=" + systemAction);
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				AppLog.logInfo("MainActivity", "onServiceConnected");
				multiplayerService = ((MultiplayerService.LocalBinder) service).getService();
				multiplayerService.setListener(MainActivity.this);
				// Auto connect to server on service start
				if (serverProperties != null) {
					String server = serverProperties.getProperty("mpf.h");
					String portText = serverProperties.getProperty("mpf.p");
					// The port stays 0 when mpf.p is absent; a non-numeric value makes
					// Integer.parseInt throw inside this callback.
					int port = 0;
					if (portText != null) {
						port = Integer.parseInt(portText);
					}
					String serviceName = serverProperties.getProperty("mpf.s");
					String strategyClass = serverProperties.getProperty("mpf.c");
					// Without mpf.h the server is not set at all, even when the other keys exist.
					if (server != null) {
						multiplayerService.setServer(server, port, serviceName, strategyClass);
					}
					String maxProposalWaitMsText = serverProperties.getProperty("mpf.r");
					if (maxProposalWaitMsText != null) {
						multiplayerService.setMaxProposalWait(maxProposalWaitMsText);
					}
				}
				if (systemAction != null && systemAction.equals(getPackageName() + ".PROPOSE")) {
					getMultiplayerService().proposeGame();
				} else if (systemAction != null && systemAction.equals(getPackageName() + ".ACCEPT")) {
					getMultiplayerService().acceptGame();
				}
				PlayOnlineView view = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
				if (view != null) {
					view.requestStatusUpdate();
				}
			}

			// Only the listener is dropped; multiplayerService keeps its reference and
			// serviceConnection stays set, so applyServerProperties will not bind again.
			public void onServiceDisconnected(ComponentName className) {
				AppLog.logInfo("MainActivity", "onServiceDisconnected");

				// This is called when the connection with the service has been
				// unexpectedly disconnected.
				multiplayerService.setListener(null);
			}
		};
		bindService(new Intent(this, MultiplayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

	/**
	 * Players and version are stored before the game layout is shown, so they are set even when
	 * showContent returns false; the queue reset and tracking happen only when it returns true.
	 */
	public void startGame(int gtype, Player[] players, String gameVersion) {
		this.players = players;
		this.gameVersion = gameVersion;
		if (viewNavigator.showContent(R.layout.game, 0, false)) {
			// New game: drop any outgoing messages left from an earlier game.
			outgoingQueue.reset();
			
			((App) getApplication()).trackView("/startgame-" + gtype);
		}
	}
	
	/**
	 * Clears the listener before unbinding so no further callbacks reach this activity, and nulls
	 * serviceConnection so a later bind is allowed.
	 */
	void unbindMultiplayerService() {
		AppLog.logInfo("MainActivity", "doUnbindService  serviceConnection=" + serviceConnection);
		if (serviceConnection != null) {
			if (multiplayerService != null) {
				multiplayerService.setListener(null);
			}
			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}
	
	/**
	 * Vibrates for 100 ms without checking the vibrate setting, so callers check
	 * settings.getVibrateOn() themselves if needed.
	 */
	public void vibrate() {	
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);		
	}

	public void exitGame() {
		AppLog.logDebug("MainActivity", "Exit Game");
    	// finish() ends the activity; onDestroy then unbinds and may stop the service.
    	finish();
	}
	
	/**
	 * Joins the round bests with '+', adding the separator only between entries: 120, 350 and 90
	 * give "120+350+90".
	 */
	public String getScoreSummary() {
		StringBuffer sb = new StringBuffer();
		for (int r = 0; r < roundBestScores.length; r++) {
			if (sb.length() > 0) {
				sb.append('+');
			}
			sb.append(String.valueOf(roundBestScores[r]));
		}
		return sb.toString();
	}
	
	/**
	 * Sum of all round bests; with the bests 120, 350 and 90 it is 560.
	 */
	public int getTotalScore() {
		int score = 0; 
		for (int i = 0; i < roundBestScores.length; i++) {
			score += roundBestScores[i]; 
		}
		return score;
	}
	
	public AdManager getAdManager() {
		return adManager;
	}
	
	public WordDictionary getWordBank() {
		return wordBank;
	}

	public UriFactory getWebLinks() {
		return webLinks;
	}
	
    /**
     * Order matters here: helpers that need the activity are built first, preferences are read
     * into fields, the profile and user properties are created, Smack is initialised and the
     * service started, and only then is the main layout set and the first screen chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        adManager = new AdManager(this);
        webLinks = new UriFactory(this);
        viewNavigator = new TransitionHandler(this);
                
        SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		String priorVersionName = prefs.getString("version", null);
		// A missing or different stored version is only logged; savePreferences rewrites the
		// stored version.
		if (priorVersionName == null || !priorVersionName.equals(App.versionName)) {
			// There has been an upgrade...
			AppLog.logInfo("MainActivity", "Detected upgrade to version " + App.versionName);
		}

        long userid = prefs.getLong("userId", 0);
        String username = prefs.getString("username", null);
        String useremail = prefs.getString("useremail", "");
        
		// Get existing or generate new deviceId
		deviceId = prefs.getLong("deviceId", 0);
		if (deviceId == 0) {
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);  
			if (android_id != null) {
				try {
					// ANDROID_ID is parsed as hexadecimal into a signed long, so "1f" gives 31,
					// while a value above 7fffffffffffffff throws and is caught, leaving 0 for the
					// fallback below.
					deviceId = Long.parseLong(android_id, 16);
				} catch (NumberFormatException e) {
					AppLog.logDebug("MainActivity", "Error parsing android_id " + android_id);
				}
			}
			if (deviceId == 0) {
				// Fall back to a random negative id
				deviceId = (int) (Math.random() * (Integer.MIN_VALUE));
			}
			AppLog.logDebug("MainActivity", "created deviceId=" + deviceId);
		}
        
        settings.setSoundOn(prefs.getBoolean("soundEnabled", settings.getSoundOn()));
        settings.setVibrateOn(prefs.getBoolean("vibrateEnabled", settings.getVibrateOn()));
        settings.setInternalNotificationOn(prefs.getBoolean("mpNotificationInternal", settings.getInternalNotificationOn()));
        settings.setAutoSubmitOn(prefs.getBoolean("autoSubmitEnabled", settings.getAutoSubmitOn()));

		int randomFace = (int) (Math.random() * (ProfileView.faceIcons.length));
        // The random face index is only the default for a first run; a stored value always wins.
        this.userFace = prefs.getInt("userFace", randomFace);
		// Fall back to the first face if the stored index is out of range
		if (this.userFace >= ProfileView.faceIcons.length) {
			this.userFace = 0;
		}
		
		String roundTypeSingleStr = prefs.getString("roundTypeSingle", GameMode.MOST_WORDS.name());
		String onlineRoundTypesCsv = prefs.getString("roundTypesOnline", null);
		String computerRoundTypesCsv = prefs.getString("roundTypesComputer", null);

		// The version that stored the lists is compared as a string, character by character. For
		// example, "1.05" sorts before "1.06", so its stored lists are discarded, while "1.10" sorts
		// after it.
		if (priorVersionName == null || priorVersionName.compareTo("1.06") < 0) {
			// Ignore stored round type lists before version 1.06
			onlineRoundTypesCsv = null;
			computerRoundTypesCsv = null;
		}
		// valueOf throws IllegalArgumentException if the stored name is not a current GameMode
		// constant.
		roundType = GameMode.valueOf(roundTypeSingleStr);
		onlineRoundTypes = GameMode.parseList(onlineRoundTypesCsv);
		computerRoundTypes = GameMode.parseList(computerRoundTypesCsv);
		
        for (int i = 0; i < roundBestScores.length; i++) {
        	// Keys roundBestScore_0, roundBestScore_1 and so on match those written by
        	// savePreferences.
        	roundBestScores[i] = prefs.getInt("roundBestScore_" + i, 0);
        }
        
        for (AdManager.AdType adType : AdManager.AdType.values()) {
    		// -1 marks an ad level that was never stored, leaving the AdManager default in place.
    		int level = prefs.getInt("adType_" + adType.name(), -1);
    		if (level >= 0) {
    			adManager.setAdTypeLevel(adType, level);
    		}
        }
        
        String adsListCsv = prefs.getString("appsAvailable", null);
		if (adsListCsv != null) {
			adManager.setAppsAvailable(adsListCsv);
		}
		
		recentChanges = prefs.getString("recentChanges", null);
		secureServer = prefs.getString("secureServer", "https://games.example/");
		
        // A stored nonzero userId builds the profile with name and email; otherwise the device id
        // serves as the user id and no email is passed.
        if (userid != 0) {
	        playerProfile = new PlayerProfile(userid, username, useremail);
        } else {
	        playerProfile = new PlayerProfile(deviceId, username);
        }
        
		// Local player stats          
		userProperties = new UserPropertiesManager(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialises Smack before the multiplayer service is started and bound below.
        new AndroidSmackInitializer().initialize();
		
		hiScoreManager = new HiScoreManager(this);
        winnerSound = MediaPlayer.create(this, R.raw.winner);
        loserSound = MediaPlayer.create(this, R.raw.loser);

        // Create the word bank
        ResourceLookup rl = new ResourceLookup(this);
        String[] wordbankResources = new String[] { "words_1.txt", "words_2.txt" };
        byte[] wordbankLevels = new byte[] { 1, 2 };
        // Two word-list files paired by position with levels 1 and 2; loading is deferred to
        // showIntro.
        wordBank = new WordDictionary(rl, wordbankResources, wordbankLevels);
        
		// Start the multiplayer service
		Intent serviceIntent = new Intent(this, MultiplayerService.class);
		// A started service keeps running independently of binding; onDestroy stops it only while
		// it is disconnected.
		startService(serviceIntent);

		setContentView(R.layout.main);
		final String systemAction = getIntent().getAction();
		// A launch with the CONNECTED, PROPOSE or ACCEPT action binds at once and opens the online
		// screen, requesting server properties if none are present; any other launch shows the
		// intro.
		if (systemAction != null && (systemAction.equals(getPackageName() + ".CONNECTED") || systemAction.equals(getPackageName() + ".PROPOSE") || systemAction.equals(getPackageName() + ".ACCEPT"))) {
			bindMultiplayerService(systemAction);
			showPlayOnline(0);
			if (serverProperties == null) {
				hiScoreManager.refreshProperties();
			}
		} else {
			showIntro(0);
		}

    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem item = null;
        int groupId = 0;
		// Item ids 0 to 5 are the cases handled in onOptionsItemSelected, in the same order.
		item = menu.add(groupId, 0, 0, getResources().getString(R.string.info));
        item.setIcon(android.R.drawable.ic_menu_info_details);

		item = menu.add(groupId, 1, 1, getResources().getString(R.string.options));
        item.setIcon(android.R.drawable.ic_menu_preferences);

		item = menu.add(groupId, 2, 2, getResources().getString(R.string.more));
        item.setIcon(R.drawable.menu_sp);

		item = menu.add(groupId, 3, 3, getResources().getString(R.string.view_website));
		item.setIcon(android.R.drawable.ic_menu_view);

		item = menu.add(groupId, 4, 4, getResources().getString(R.string.reset));
        item.setIcon(android.R.drawable.ic_menu_revert);

		item = menu.add(groupId, 5, 5, getResources().getString(R.string.exit));
        item.setIcon(R.drawable.menu_exit);
        
        return true;
	}

	private void savePreferences() {
		// Writes every value onCreate reads back, under the same keys, with a synchronous commit.
		// Called from onStop and before any score submission, so a new best is stored before it is
		// submitted.
		SharedPreferences.Editor editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
    	editor.putString("version", App.versionName);
    	editor.putString("username", playerProfile.getName());
    	editor.putLong("userId", playerProfile.getUserId());
    	editor.putLong("deviceId", deviceId);
        editor.putInt("userFace", userFace);
        editor.putBoolean("soundEnabled", settings.getSoundOn());
        editor.putBoolean("vibrateEnabled", settings.getVibrateOn());
        editor.putBoolean("mpNotificationInternal", settings.getInternalNotificationOn()); 
        editor.putBoolean("autoSubmitEnabled", settings.getAutoSubmitOn());
        // roundType must be non-null here; it is set in onCreate and through setRoundType.
        editor.putString("roundTypeSingle", roundType.name());
        editor.putString("roundTypesOnline", GameMode.toCsv(onlineRoundTypes));
        editor.putString("roundTypesComputer", GameMode.toCsv(computerRoundTypes));

        for (int i = 0; i < roundBestScores.length; i++) {
        	editor.putInt("roundBestScore_" + i, roundBestScores[i]); 
        }
        
        for (AdManager.AdType adType : AdManager.AdType.values()) {
            editor.putInt("adType_" + adType.name(), adManager.getAdTypeLevel(adType)); 
        } 
        editor.putString("appsAvailable", adManager.getAppsAvailable()); 

        editor.putString("recentChanges", recentChanges);
        editor.putString("secureServer", secureServer);
        editor.commit();
    }
    
	@Override
	protected void onDestroy() {
		// Unbinds first, then stops the service only while it is disconnected, so a service that
		// is matchmaking or connected stays alive after the activity ends.
		unbindMultiplayerService();
		if (multiplayerService != null && multiplayerService.getState() == Multiplayer.ConnectionState.DISCONNECTED) {
			multiplayerService.stopSelf();
		}
		adManager.destroy();
		if (winnerSound != null) {
			winnerSound.release();
		}
		if (loserSound != null) {
			loserSound.release();
		}
		((App) getApplication()).dispatchTracker();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first BACK event of a press is handled; repeated events fall through to the
		// default.
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			View child = ((ViewFlipper) findViewById(R.id.viewFlipper)).getCurrentView();
			GameView gameView;
			if ((gameView = (GameView) child.findViewById(R.id.GameView)) != null) {
    			long now = System.currentTimeMillis();
    			// Presses at 0 ms and 3000 ms quit the game; presses at 0 and 5000 ms show the
    			// toast twice. The time is updated on every press, so each toast restarts the 4000
    			// ms window.
    			if (now - lastBackPressTime < 4000) { 
    				gameView.quitGame();
    			} else {
    				showToast("Press BACK again to exit");
    			}
    			lastBackPressTime = now;
    	    	return true;
			} else if (child.findViewById(R.id.IntroView) != null) {
    	    	exitGame();
    	    	return true;
			} else {
				showIntro(2);
				return true;
			}
	    } 
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String systemAction = intent.getAction();
		AppLog.logInfo("MainActivity", "onNewIntent action=" + systemAction);
		// Unlike onCreate this does not bind, so PROPOSE and ACCEPT need multiplayerService
		// already set by an earlier connection; CONNECTED only opens the online screen.
		if (systemAction != null && (systemAction.equals(getPackageName() + ".CONNECTED") || systemAction.equals(getPackageName() + ".PROPOSE") || systemAction.equals(getPackageName() + ".ACCEPT"))) {
			showPlayOnline(0);
			if (systemAction.equals(getPackageName() + ".PROPOSE")) {
				getMultiplayerService().proposeGame();
			} else if (systemAction.equals(getPackageName() + ".ACCEPT")) {
				getMultiplayerService().acceptGame();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 0:
			showHelp(1);
			break;
		case 1:
			showOptions(1);
			break;
		case 2:
			showMore(1);
			break;
		case 3:
			showUri("/webpage", webLinks.webpageUri());
			break;
		case 4:
			showIntro(2);
			break;
		case 5:
			exitGame();
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * Pause game activity onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// findViewById returns null when no game is showing, and then nothing happens; otherwise
		// the game view is told the activity paused, and onResume tells it the reverse.
		GameView gameView = (GameView) findViewById(R.id.GameView);
		if (gameView != null) {
			gameView.setActivityRunning(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GameView gameView = (GameView) findViewById(R.id.GameView);
		if (gameView != null) {
			gameView.setActivityRunning(true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Preferences are saved each time the activity stops, after the superclass call.
		savePreferences();
	}

}
