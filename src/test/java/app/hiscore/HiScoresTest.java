/*
 * Checks the high-score tables against a local stub score server, started on a free port before
 * each test and stopped after it. launch stores a registered user and the server address in
 * preferences, binds the multiplayer service and starts MainActivity. load asks the manager for a
 * table, and waitFor pumps the main looper until the background HTTP work has posted its result.
 * The tests cover online submission, local-only saves, server and user properties, paging past a
 * full screen, an unreachable server and bad lines in a local file.
 */
package app.hiscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;

import app.core.HiScoreManager;

import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.word.DialogManager;
import com.melmerel.word.HiScoresView;
import com.melmerel.word.MainActivity;
import com.melmerel.word.R;

import flags.CountryFlags;

import java.io.File;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class HiScoresTest {
	private ScoreServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the stub take any free port; the tests read it back with getPort.
		server = ScoreServer.start(0, new File("stubs/server.properties"));
	}

	@After
	public void stopServer() {
		// serverDownAndBadLine stops and clears the server itself, so it must not be stopped again
		// here.
		if (server != null) {
			server.stop();
		}
	}

	// A registered user, so every launch is the same player. The service binding is served as
	// the system would, since the properties bind it.
	private static MainActivity launch(int port) {
		// Both the score server and the secure server point at the stub.
		String url = "http://127.0.0.1:" + port + "/";
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the values are stored before the activity reads them.
		app.getSharedPreferences("preferences", 0).edit().putString("scoreServer", url).putString("secureServer", url)
			.putLong("userId", 42).putString("username", "Tess").commit();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class),
			Robolectric.buildService(MultiplayerService.class).create().get().onBind(null));
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// The HTTP threads run in real time and post their outcome to the paused main looper.
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s, before the assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void scoreDialog(MainActivity activity, int score, int level, String mode, int type, int button) {
		DialogManager.showScoreSubmitDialog(activity, score, level, mode, type);
		// Clicks a button of the dialog just shown; these tests submit online with button2 and
		// save locally with button1.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private static HiScoreTable load(MainActivity activity, int index) throws InterruptedException {
		// The table is taken before loadTable is called, so the caller holds the instance that the
		// load fills.
		final HiScoreTable table = activity.getHiScoreManager().getTable(index);
		activity.getHiScoreManager().loadTable(index);
		// Loading ends in a status other than LOADING; the tests read 2 as loaded and 3 as a
		// failed fetch.
		waitFor(() -> table.getStatus() != HiScoreTable.LOADING);
		return table;
	}

	@Test
	public void submittedScoreShowsInTopTable() throws Exception {
		MainActivity activity = launch(server.getPort());
		// Table 2 starts with no entries in group 1.
		final HiScoreTable top = load(activity, 2);
		assertEquals(0, top.getCount(1));
		scoreDialog(activity, 1250, 0, "450+800+0", 0, R.id.dialog_button2);
		// The submission's completion marks the table for a fresh fetch.
		waitFor(() -> top.needsLoad());
		// Showing the high scores fetches the marked table again.
		activity.showHiScores(0);
		waitFor(() -> top.getStatus() == 2);
		HiScoreEntry entry = top.getEntries(1, 10)[0];
		assertEquals("Tess", entry.getName());
		assertEquals(1250, entry.getScore());
		// The entry's country must have a flag image.
		assertNotNull(CountryFlags.getInstance().loadFlag(entry.getCountry()));
	}

	@Test
	public void localOnlySaveFillsPersonalTables() throws Exception {
		MainActivity activity = launch(server.getPort());
		// Type 0 overwrites the file, type 1 appends; the table ranks by score (the skill for type 1).
		scoreDialog(activity, 900, 0, "300+600+0", 0, R.id.dialog_button1);
		scoreDialog(activity, 1200, 0, "400+800+0", 0, R.id.dialog_button1);
		scoreDialog(activity, 2, 40, "40:20", 1, R.id.dialog_button1);
		scoreDialog(activity, 5, 50, "50:45", 1, R.id.dialog_button1);
		HiScoreTable single = load(activity, 0);
		// Two type 0 saves leave one entry, the later 1200, because each save overwrites the file.
		assertEquals(1, single.getTotalEntries());
		assertEquals(1200, single.getEntries(1, 1)[0].getScore());
		HiScoreTable computer = load(activity, 1);
		HiScoreEntry[] entries = computer.getEntries(1, 3);
		// Level 50 ranks above level 40, the mode text is read back as the nickname, and the third
		// row is null because only two were saved.
		assertEquals("50:45", entries[0].getNickname());
		assertEquals(2, entries[1].getScore());
		assertNull(entries[2]);
	}

	@Test
	public void serverPropertiesReachTheApp() throws Exception {
		final MainActivity first = launch(server.getPort());
		// Server properties arrive in the background after launch.
		waitFor(() -> first.getServerProperties() != null);
		assertEquals("127.0.0.1", first.getServerProperties().getProperty("mpf.h"));
		assertTrue(first.getRecentChanges().startsWith("v1.06"));
		final HiScoreManager hiScoreManager = first.getHiScoreManager();
		// Table 4 ranks by rating.
		final HiScoreTable ranking = load(first, 4);
		Properties stats = new Properties();
		stats.setProperty("user.ratingmod", "1520");
		stats.setProperty("user.stars", "3");
		// Saving user stats marks table 4 for reload; the entry then shows the rating 1520 as its
		// score and the stars as its nickname.
		hiScoreManager.saveProperties(stats);
		waitFor(() -> ranking.needsLoad());
		load(first, 4);
		HiScoreEntry ranked = ranking.getEntries(1, 1)[0];
		assertEquals(1520, ranked.getScore());
		assertEquals("3", ranked.getNickname());
		// A launch with no stats stored sends the profile and gets the saved user.* back.
		final MainActivity second = launch(server.getPort());
		waitFor(() -> second.getServerProperties() != null);
		assertEquals("1520", second.getUserProperties().getStore().getValue("user.ratingmod"));
		// The user.* values end up in the user store and not in the server properties.
		assertNull(second.getServerProperties().getProperty("user.ratingmod"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void lastEntryPastAFullPageGetsAPage() throws Exception {
		MainActivity activity = launch(server.getPort());
		// 15 rows fit this screen; the 16th entry is on page 2
		OutputStream out = activity.openFileOutput("word_a_type_1", 0);
		for (int i = 1; i <= 16; i++) {
			out.write(("P" + i + "\t40:20\t" + i + "\t0\tUS\n").getBytes("UTF-8"));
		}
		out.close();
		activity.showHiScores(0);
		shadowOf(Looper.getMainLooper()).idle();
		HiScoresView view = activity.findViewById(R.id.HiScoresView);
		activity.findViewById(R.id.button_hi_comp).performClick();
		activity.findViewById(R.id.button_hi_comp).performClick();
		// The surface callbacks are called by hand with the view's current size before the key is
		// pressed.
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		view.surfaceCreated(view.getHolder());
		// A DPAD_DOWN key-up moves on to the next page.
		view.onKey(view, KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		// the slide takes 11 frames of 50 ms on the view's own thread
		Thread.sleep(1500);
		view.surfaceDestroyed(view.getHolder());
		// The selection reads 1 once the view has moved past the first page.
		assertEquals(1, view.getCurrentHiSelected());
	}

	@Test
	public void serverDownAndBadLine() throws Exception {
		int port = server.getPort();
		// Stopping the stub before launch makes every fetch fail.
		server.stop();
		server = null;
		MainActivity activity = launch(port);
		// Status 3: the online table could not be fetched.
		assertEquals(3, load(activity, 2).getStatus());
		OutputStream out = activity.openFileOutput("word_a_type_1", 0);
		// Of the four lines, "broken" lacks fields and Bo's third field is x, so only Ann and Cy
		// count, Cy first with 5 against 3.
		out.write("Ann\t40:20\t3\t0\tUS\nbroken\nBo\t50:45\tx\t0\tGB\nCy\t60:10\t5\t0\tFR\n".getBytes("UTF-8"));
		out.close();
		HiScoreTable computer = load(activity, 1);
		assertEquals(2, computer.getTotalEntries());
		assertEquals("Cy", computer.getEntries(1, 1)[0].getName());
	}
}
