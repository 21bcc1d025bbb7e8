/*
 * Runs real matchmaking between MultiplayerService instances over a local chat server that a
 * script starts once before the tests. Services come from service() or bindable() and are listed,
 * so the @After step can stop them and wait for DISCONNECTED. They report through a Recorder that
 * stands in for the activity. Network callbacks arrive on other threads and post to the main
 * thread, so every wait goes through waitFor, which idles the main looper between polls. The tests
 * cover two services meeting and exchanging messages, an app brought back by the matchmaking
 * notification, errors and server properties on the online screen, and a proposal that times out
 * or loses its opponent.
 */
package com.melmerel.word;

import static multiplayer.Multiplayer.ConnectionState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.game.Player;

import com.melmerel.mpserver.MultiplayerService;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import multiplayer.Multiplayer.ConnectionState;
import multiplayer.MultiplayerGame;
import multiplayer.MultiplayerListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Online play against Debian's prosody on loopback (stubs/prosody.sh). Each test waits in its own
 * lobby room, so tests and launchers on this machine never meet.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
	/**
	 * JUnit makes a new instance for each test method, so this field, and with it the room, is new
	 * in every test.
	 */
	private final String room = "lobby" + System.nanoTime() + "@conference.localhost";
	private final List<MultiplayerService> services = new ArrayList<>();

	/** What a service reports, as the activity would see it. */
	static class Recorder implements MultiplayerListener {
		/**
		 * Every state in arrival order; the first test compares the whole list.
		 */
		List<ConnectionState> states = new ArrayList<>();
		/**
		 * Stays null until onGameStart, so tests wait on it to know that a game began.
		 */
		MultiplayerGame[] games;
		/**
		 * message keeps only the latest game message; each new one overwrites the one before.
		 */
		String roundTypes, message;
		/**
		 * The last invite state, and whether this side sent the invite.
		 */
		ConnectionState invite;
		boolean sender, left;

		/**
		 * Errors are dropped here; a failure shows up as a waitFor timeout instead.
		 */
		public void onError(Exception e) {
		}

		public void onOpponentLeft() {
			left = true;
		}

		public void onGameMessage(String gameMessage) {
			message = gameMessage;
		}

		public void onConnectionStateChanged(ConnectionState state) {
			states.add(state);
		}

		public void onGameStart(MultiplayerGame[] games, String roundTypesCsv) {
			this.games = games;
			roundTypes = roundTypesCsv;
		}

		public void onInviteStateChanged(ConnectionState state, boolean sender) {
			invite = state;
			this.sender = sender;
		}

		public void onStatusMessage(String statusMessage) {
		}
	}

	@BeforeClass
	public static void startProsody() throws Exception {
		// The script path is relative, so tests must run from the project directory; a nonzero
		// exit fails the class before any test runs.
		assertEquals(0, new ProcessBuilder("bash", "stubs/prosody.sh").inheritIO().start().waitFor());
	}

	@After
	public void stopServices() {
		for (MultiplayerService service : services) {
			// Stops every service the test made, even if the test failed midway.
			service.stopMatchmaking();
		}
		// Waiting here keeps a service from one test still connected when the next test starts.
		waitFor(() -> services.stream().allMatch(s -> s.getState() == DISCONNECTED));
	}

	private MultiplayerService service(Recorder recorder) {
		// create() runs onCreate; the recorder may be null, as bindable() passes.
		MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
		// Port 5299 on loopback, with server name localhost and the matchmaker class the service
		// should use.
		service.setServer("127.0.0.1", 5299, "localhost", "multiplayer.LobbyMatchmaker");
		service.setListener(recorder);
		services.add(service);
		return service;
	}

	/** Network threads run in real time: poll, running what they post to the main thread. */
	private static void waitFor(BooleanSupplier condition) {
		// Gives up after 15000 ms as System.currentTimeMillis counts them.
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs what network threads posted before the condition is read, so a callback's
			// effect is seen on the same pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The activity binds to this service, as the system would create it for bindService. */
	private MultiplayerService bindable() {
		// A null listener is how the service looks while the app is in the background.
		MultiplayerService service = service(null);
		Application app = RuntimeEnvironment.getApplication();
		// Any bindService for this intent now gets this service's binder, so the activity and the
		// test drive the same instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MultiplayerService.class),
				new ComponentName(app, MultiplayerService.class), service.onBind(null));
		return service;
	}

	private Properties serverProperties(int port, String maxWait) {
		Properties props = new Properties();
		// mpf.h, mpf.p, mpf.s and mpf.c carry what service() passes to setServer, and mpf.u
		// carries the test's room.
		props.setProperty("mpf.h", "127.0.0.1");
		props.setProperty("mpf.p", String.valueOf(port));
		props.setProperty("mpf.s", "localhost");
		props.setProperty("mpf.u", room);
		// mpf.r is how long a proposal waits for an answer, as the timeout test shows.
		props.setProperty("mpf.r", maxWait);
		props.setProperty("mpf.c", "multiplayer.LobbyMatchmaker");
		// mpf.1 is the text the status line shows while online play is open.
		props.setProperty("mpf.1", "Open");
		return props;
	}

	/** The online screen of a started app, with the server's properties and a player name. */
	private MainActivity onlineScreen(Properties props) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getPlayerProfile().setName("Ann", true);
		activity.applyServerProperties(props);
		activity.showPlayOnline(0);
		// Binding is asynchronous, so the screen is usable only once the activity holds the
		// service.
		waitFor(() -> activity.getMultiplayerService() != null);
		return activity;
	}

	private static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.play_online_status_text)).getText().toString();
	}

	@Test
	public void twoPlayersMeetAgreeAndExchangeGameMessages() {
		Recorder ra = new Recorder(), rb = new Recorder();
		MultiplayerService a = service(ra), b = service(rb);
		// The arguments, as the asserts below read them back, are user id, name, stars, rating,
		// round types as CSV, and version.
		a.startMatchmaking(room, new MultiplayerGame(1, "Ann", 2, 1500, "MOST_WORDS,CHAIN,REVEAL", "1.07"));
		b.startMatchmaking(room, new MultiplayerGame(2, "Bob", 3, 1600, "REVEAL,MOST_WORDS", "1.06"));
		// Once they see each other, both sides wait for their own user to propose.
		waitFor(() -> a.getState() == WAITING_FOR_USER_PROPOSE && b.getState() == WAITING_FOR_USER_PROPOSE);
		// The exact order in which each side reports its states while joining the room.
		List<ConnectionState> joined = Arrays.asList(CONNECTING, CONNECTED, WAITING_FOR_OPPONENT, WAITING_FOR_USER_PROPOSE);
		assertEquals(joined, ra.states);
		assertEquals(joined, rb.states);

		// The proposer then waits for an answer, while the other side waits for its user to
		// accept.
		a.proposeGame();
		waitFor(() -> b.getState() == WAITING_FOR_USER_ACCEPT);
		assertEquals(WAITING_FOR_ACCEPT, a.getState());
		b.acceptGame();
		// Accepting passes through the confirm and start states before both sides receive the
		// game.
		waitFor(() -> ra.games != null && rb.games != null);
		assertTrue(ra.states.contains(WAITING_FOR_START));
		assertTrue(rb.states.containsAll(Arrays.asList(WAITING_FOR_CONFIRM, WAITING_FOR_START)));
		// Same players in the same order (the proposer first), the round types both accept
		for (Recorder r : new Recorder[] { ra, rb }) {
			assertEquals(1, r.games[0].getUserId());
			assertEquals("Bob", r.games[1].getUsername());
			assertEquals(3, r.games[1].getStars());
			assertEquals(1500, r.games[0].getRating());
			// The agreed types keep the proposer's order: MOST_WORDS,CHAIN,REVEAL against
			// REVEAL,MOST_WORDS leaves MOST_WORDS,REVEAL.
			assertEquals("MOST_WORDS,REVEAL", r.roundTypes);
			// The game takes the lower version of the two players.
			assertEquals("1.06", MultiplayerGame.lowestVersion(r.games));
		}
		assertTrue(a.isConnected());
		// sendMessage returns true once the text is sent, and the other side gets it unchanged.
		assertTrue(a.sendMessage("0,SUBMIT,0,WORD,1200"));
		waitFor(() -> "0,SUBMIT,0,WORD,1200".equals(rb.message));
		assertTrue(b.sendMessage("1,H"));
		waitFor(() -> "1,H".equals(ra.message));

		// The opponent quitting mid-game is reported, and nothing more can be sent to it
		b.stopMatchmaking();
		waitFor(() -> ra.left);
		// After onOpponentLeft, sending returns false.
		assertFalse(a.sendMessage("0,H"));
		assertFalse(b.isConnected());
	}

	@Test
	public void notificationBringsTheAppBackToPropose() {
		Context app = RuntimeEnvironment.getApplication();
		// The stored profile matches the game started for the first service, user 7.
		app.getSharedPreferences("preferences", 0).edit().putLong("userId", 7).putString("username", "Ann").commit();
		// The app is in the background: its service has no listener
		MultiplayerService a = bindable();
		Recorder rb = new Recorder();
		MultiplayerService b = service(rb);
		a.setNotificationSound(android.net.Uri.parse("android.resource://com.melmerel.word/raw/search"));
		a.startMatchmaking(room, new MultiplayerGame(7, "Ann", 1, 1450, "CHAIN", "1.07"));
		b.startMatchmaking(room, new MultiplayerGame(8, "Bob", 0, 1500, "CHAIN", "1.07"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected once the opponent is found.
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification channel carries the sound set on the service.
		assertEquals("android.resource://com.melmerel.word/raw/search", manager.getNotificationChannel(notification.getChannelId()).getSound().toString());
		// The notification opens the app with the PROPOSE action.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.melmerel.word.PROPOSE", intent.getAction());

		// Starting the activity with that intent proposes the game at once, with no tap.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> b.getState() == WAITING_FOR_USER_ACCEPT);
		assertEquals(WAITING_FOR_ACCEPT, a.getState());
		assertEquals("Status: " + activity.getString(R.string.multiplayer_wait_response), status(activity));

		b.acceptGame();
		// The game screen appears once the opponent accepts.
		waitFor(() -> activity.findViewById(R.id.GameView) != null);
		Player[] players = activity.getPlayers();
		// The local player comes first and the opponent second, with the opponent's name and id.
		assertEquals(Player.PlayerType.HUMAN_LOCAL, players[0].getType());
		assertEquals(Player.PlayerType.HUMAN_REMOTE, players[1].getType());
		assertEquals("Bob", players[1].getName());
		assertEquals(8, players[1].getUserId());
		assertEquals("1.07", activity.getGameVersion());
		// The service stays CONNECTED during the game to carry messages.
		assertEquals(CONNECTED, a.getState());
		waitFor(() -> rb.games != null);
		// The opponent also sees the proposer first.
		assertEquals(7, rb.games[0].getUserId());

		// Quitting tells the opponent, then the connection ends with the game
		((GameView) activity.findViewById(R.id.GameView)).quitGame();
		waitFor(() -> {
			// Each poll also moves the main clock by 100 ms, so the game view's delayed steps
			// after quitting can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The view is removed, and the opponent hears both a GAMEOVER message and that the
			// player left.
			return activity.findViewById(R.id.GameView) == null && rb.left && rb.message.contains("GAMEOVER");
		});
		waitFor(() -> a.getState() == DISCONNECTED);
	}

	@Test
	public void serverDownAndExpiredVersionShowOnTheOnlineScreen() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port; closing it at once leaves nothing listening there, so
		// connecting fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		MultiplayerService service = bindable();
		MainActivity activity = onlineScreen(serverProperties(closedPort, "30000"));
		Button connect = activity.findViewById(R.id.button_connect);
		assertTrue(connect.isEnabled());
		connect.performClick();
		// The click changes the state at once, before any network answer.
		assertEquals(CONNECTING, service.getState());
		waitFor(() -> service.getState() == DISCONNECTED && ShadowDialog.getLatestDialog() != null);
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
		// The error text is the last child of the dialog's content.
		TextView message = (TextView) content.getChildAt(content.getChildCount() - 1);
		assertEquals(activity.getString(R.string.multiplayer_connection_error), message.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		// Closing the dialog shows mpf.1 as the status.
		assertEquals("Status: Open", status(activity));
		// Without a message the server leaves online play open as well
		Properties plain = serverProperties(closedPort, "30000");
		plain.remove("mpf.1");
		activity.applyServerProperties(plain);
		shadowOf(Looper.getMainLooper()).idle();
		// Without mpf.1, the status falls back to Disconnected and connecting stays possible.
		assertEquals("Status: Disconnected", status(activity));
		assertTrue(connect.isEnabled());
		// A start with one player is no game: the online screen stays
		activity.onGameStart(new MultiplayerGame[] { new MultiplayerGame(7, "Ann", 0, 1500, "MOST_WORDS", "1.07") }, "MOST_WORDS");
		shadowOf(Looper.getMainLooper()).idle();
		// The online screen is still shown after a start with only one player.
		assertNotNull(activity.findViewById(R.id.PlayOnlineView));

		// The server's word on this version: connecting is off, and the status area explains
		Properties expired = serverProperties(5299, "30000");
		expired.setProperty("mpf.0", "Please update");
		// An mpf.i of EXPIRED marks this version as expired, and mpf.0 then becomes the status
		// text.
		expired.setProperty("mpf.i", "EXPIRED");
		activity.applyServerProperties(expired);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Status: Please update", status(activity));
		assertFalse(connect.isEnabled());
		activity.findViewById(R.id.play_online_status).performClick();
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The alert's first child holds the expired text.
		assertEquals(activity.getString(R.string.expired_text), ((TextView) ((ViewGroup) shadowOf((android.app.AlertDialog) dialog).getView()).getChildAt(0)).getText().toString());
		((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The alert's positive button finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unansweredProposalTimesOutAndALeavingOpponentIsReported() {
		MultiplayerService a = bindable();
		// Proposals here time out after the 1500 given in mpf.r.
		MainActivity activity = onlineScreen(serverProperties(5299, "1500"));
		// Connecting from the screen starts matchmaking on the bound service.
		activity.findViewById(R.id.button_connect).performClick();
		Recorder rb = new Recorder();
		MultiplayerService b = service(rb);
		b.startMatchmaking(room, new MultiplayerGame(9, "Bob", 0, 1500, "CHAIN", "1.07"));
		// The accept button is enabled only once an opponent is there; tapping it sends the
		// proposal, as the other side's state shows next.
		waitFor(() -> a.getState() == WAITING_FOR_USER_PROPOSE && activity.findViewById(R.id.button_accept).isEnabled());
		activity.findViewById(R.id.button_accept).performClick();
		waitFor(() -> b.getState() == WAITING_FOR_USER_ACCEPT);

		// No answer within mpf.r: both wait again, and the proposer hears the opponent did not accept
		waitFor(() -> rb.invite != null && ShadowDialog.getLatestDialog() != null);
		// The other side is told the invite ended while it waited to accept, and that it was not
		// the sender.
		assertEquals(WAITING_FOR_USER_ACCEPT, rb.invite);
		assertFalse(rb.sender);
		Dialog challenge = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.multiplayer_opponent_reject),
				((TextView) challenge.findViewById(R.id.challengeText)).getText().toString());
		// button_yes closes the dialog, and both sides then wait for a proposal again.
		challenge.findViewById(R.id.button_yes).performClick();
		waitFor(() -> a.getState() == WAITING_FOR_USER_PROPOSE && b.getState() == WAITING_FOR_USER_PROPOSE);
		// Only states after the invite are checked, since WAITING_FOR_OPPONENT also came up during
		// joining.
		assertTrue(rb.states.subList(rb.states.indexOf(WAITING_FOR_USER_ACCEPT), rb.states.size()).contains(WAITING_FOR_OPPONENT));

		// The opponent goes away while the proposal waits: waiting again at once, and no timeout follows
		activity.findViewById(R.id.button_accept).performClick();
		waitFor(() -> b.getState() == WAITING_FOR_USER_ACCEPT);
		b.stopMatchmaking();
		waitFor(() -> a.getState() == WAITING_FOR_OPPONENT);
		// The status turns to the wait-available text as soon as the opponent goes.
		assertEquals("Status: " + activity.getString(R.string.multiplayer_wait_available), status(activity));
		// Waiting 2000 ms as System.currentTimeMillis counts them outlasts the 1500 of mpf.r, so a
		// timeout left running would show up in this window.
		long until = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > until);
		// The latest dialog is still the closed one from before, so no new reject dialog came.
		assertTrue(ShadowDialog.getLatestDialog() == challenge && !challenge.isShowing());
		assertEquals(WAITING_FOR_OPPONENT, a.getState());
	}
}
