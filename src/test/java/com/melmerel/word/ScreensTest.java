/*
 * Walks every screen of the app from the intro and the options menu, and holds the static helpers
 * that ProfileTest also uses. launch sets up preferences and the bound service before the activity
 * starts. Every tap or BACK is followed by idle, so a slide between screens ends before the next
 * step. tracked then looks through the logged analytics hits.
 */
package com.melmerel.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.melmerel.mpserver.MultiplayerService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** Starts the app as a phone would; the score and settings servers are a closed port on this machine. */
	static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Debug logs for this tag are kept so that tracked can read the hits.
		ShadowLog.setLoggable("GAv4", Log.DEBUG);
		// Both servers point at a closed port on this machine, so no request leaves it.
		app.getSharedPreferences("preferences", 0).edit().putString("scoreServer", "http://127.0.0.1:9/").putString("secureServer", "http://127.0.0.1:9/").commit();
		// Binding reaches the service as the system would.
		MultiplayerService service = Robolectric.setupService(MultiplayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class), service.onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets the first screen finish showing.
		idle();
		return controller;
	}

	static ActivityController<MainActivity> restart(ActivityController<MainActivity> controller) {
		// A full teardown; preferences written earlier stay, so the new launch reads them.
		controller.pause().stop().destroy();
		return launch();
	}

	/**
	 * Whether Google Analytics took a hit with all these parameters: it logs each hit, with its
	 * parameters, on its own thread.
	 */
	static boolean tracked(String... params) throws InterruptedException {
		// Up to 50 passes 100 ms apart, about five seconds, since the hit is logged on another
		// thread.
		for (int tries = 0; tries < 50; tries++, Thread.sleep(100)) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				// The added comma lets a parameter written with a closing comma also match at the
				// end of the message.
				String hit = item.msg + ",";
				// Every parameter must be in the same hit, not spread over several.
				if (hit.startsWith("Hit delivery requested:") && Arrays.stream(params).allMatch(hit::contains)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Long enough for a slide between screens to end (TransitionHandler refuses a swap until then). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static View screen(MainActivity activity) {
		// The screen on show is the flipper's current child.
		return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getCurrentView();
	}

	static void tap(MainActivity activity, int id) {
		screen(activity).findViewById(id).performClick();
		idle();
	}

	static void back(MainActivity activity) {
		// BACK goes through onKeyDown, as a key press would.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void assertShows(MainActivity activity, int id) {
		// A failure names the missing view's resource entry.
		assertNotNull("screen lacks " + activity.getResources().getResourceEntryName(id), screen(activity).findViewById(id));
	}

	/** A viewer for market and web links, as on a phone with a market app and a browser. */
	static void installViewer() throws Exception {
		ComponentName viewer = new ComponentName("market.viewer", "market.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Both market and https links resolve to this activity, so starting one does not fail.
		filter.addDataScheme("market");
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void opensEveryScreenFromIntroAndMenu() throws Exception {
		installViewer();
		MainActivity activity = launch().get();
		assertShows(activity, R.id.IntroView);
		int[][] buttons = {
			{R.id.button_profile, R.id.ProfileView}, {R.id.button_info, R.id.HelpView},
			{R.id.button_options, R.id.optionEnableSoundsCheckBox}, {R.id.button_hiscores, R.id.HiScoresView},
			{R.id.button_play_single, R.id.checkbox_notimelimit}, {R.id.button_play_computer, R.id.PlayComputerView},
			{R.id.button_more, R.id.MoreView}, {R.id.button_play_online, R.id.PlayOnlineView}};
		// Each button opens its screen, checked through a view only that screen has, and BACK
		// returns to the intro.
		for (int[] pair : buttons) {
			tap(activity, pair[0]);
			assertShows(activity, pair[1]);
			if (pair[1] == R.id.PlayOnlineView) {
				// The online games screen opens from the online screen, and a single BACK still
				// returns to the intro.
				tap(activity, R.id.button_online_games);
				assertShows(activity, R.id.OnlineGamesView);
			}
			back(activity);
			assertShows(activity, R.id.IntroView);
		}
		// Menu items 0..2 open help, options and more; BACK returns from each.
		int[] menuScreens = {R.id.HelpView, R.id.optionEnableSoundsCheckBox, R.id.MoreView};
		for (int item = 0; item < menuScreens.length; item++) {
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(item)));
			idle();
			assertShows(activity, menuScreens[item]);
			back(activity);
			assertShows(activity, R.id.IntroView);
		}
		// Item 3 starts a viewer for the web page rather than changing screen.
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(activity.getString(R.string.webpage_uri), shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onOptionsItemSelected(new RoboMenuItem(0));
		idle();
		// From help, item 4 brings the intro back.
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		idle();
		assertShows(activity, R.id.IntroView);
		// Every screen shown was tracked with the app's version as a custom dimension.
		assertTrue(tracked("cd=/help,", "cd1=1.07,"));
		back(activity);
		// BACK on the intro finishes the activity.
		assertTrue(activity.isFinishing());
		activity = launch().get();
		// A fresh launch, since the first activity is finishing; item 5 finishes it as well.
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		assertTrue(activity.isFinishing());
	}
}
