/*
 * Checks the ad area of MainActivity's screen, using the launch, restart, tap and idle helpers
 * from ScreensTest. The tests check that a house ad for an app listed in preferences opens that
 * app's market page and is tracked, that commands typed into the help screen's hidden debug dialog
 * reset and set ad weights, and that malformed priority and weight strings are applied only in
 * part, with the priorities kept across a restart.
 */
package com.melmerel.word;

import static com.melmerel.word.ScreensTest.idle;
import static com.melmerel.word.ScreensTest.launch;
import static com.melmerel.word.ScreensTest.restart;
import static com.melmerel.word.ScreensTest.screen;
import static com.melmerel.word.ScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private static ViewGroup adLayout(MainActivity activity) {
		// Each ad shown is one child of this layout, so the child count is the number of ads on
		// screen.
		return (ViewGroup) screen(activity).findViewById(R.id.AdLayout);
	}

	/** Types a command into the help screen's hidden debug dialog and presses OK. */
	private static Dialog debug(MainActivity activity, String command) {
		tap(activity, R.id.helpDebug);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildAt(0)).setText(command);
		// The command is typed into the first child of the dialog's content, an EditText.
		dialog.findViewById(R.id.dialog_button1).performClick();
		idle();
		// The latest dialog after OK; for adlog it is the log dialog.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void introAdOfAnAvailableAppOpensItsMarketPage() throws Exception {
		ScreensTest.installViewer();
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
			.putString("appsAvailable", "com.melmerel.quiz").commit();
		MainActivity activity = launch().get();
		ImageView ad = (ImageView) adLayout(activity).getChildAt(0);
		// The ad shown is the image for the app listed in appsAvailable.
		assertEquals(R.drawable.ad_quiz, shadowOf(ad.getDrawable()).getCreatedFromResId());
		ad.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.melmerel.quiz", started.getDataString());
		// The click is recorded with the event action click and the app id as label.
		assertTrue(ScreensTest.tracked("ea=click,", "el=com.melmerel.quiz,"));
	}

	@Test
	public void debugCommandsChangeTheWeights() {
		MainActivity activity = launch().get();
		tap(activity, R.id.button_info);
		// ALL:0 gives every ad type weight 0, so reload shows nothing.
		activity.getAdManager().setWeights("ALL:0");
		activity.getAdManager().reload();
		assertEquals(0, adLayout(activity).getChildCount());
		// ad RESET restores weights under which one ad shows again.
		debug(activity, "ad RESET");
		assertEquals(1, adLayout(activity).getChildCount());
		debug(activity, "ad LOCAL");
		assertEquals(1, adLayout(activity).getChildCount());
		Dialog log = debug(activity, "adlog");
		String text = ((TextView) ((ViewGroup) log.findViewById(R.id.dialog_content)).getChildAt(1)).getText().toString();
		assertTrue(text, text.contains("weights reset -> LOCAL=100"));
		assertTrue(text, text.contains("weights ALL:0,LOCAL:100 -> LOCAL=100"));
		log.findViewById(R.id.dialog_button1).performClick();
	}

	@Test
	public void malformedPrioritiesAndWeightsSkipTheirBadParts() {
		ActivityController<MainActivity> controller = launch();
		AdManager ads = controller.get().getAdManager();
		// Only the first entry is well formed for LOCAL; after the empty, partial, foreign and
		// malformed ones, LOCAL's level still reads 0.
		ads.setAdTypePriorities("LOCAL:0,,LOCAL,:7,:,NET:3,LOCAL:x,LOCAL:-2");
		assertEquals(0, ads.getAdTypeLevel(AdManager.AdType.LOCAL));
		// A weight with two colons is skipped and logged; the log is shown if the check fails.
		ads.setWeights("ALL:5:6,LOCAL:,ALL:abc");
		assertTrue(ads.getLog(), ads.getLog().contains("skipped 'ALL:5:6'"));
		// Level 0 turns house ads off, and the level outlasts a restart.
		MainActivity activity = restart(controller).get();
		assertEquals(0, activity.getAdManager().getAdTypeLevel(AdManager.AdType.LOCAL));
		assertEquals(0, adLayout(activity).getChildCount());
		// Raising LOCAL to level 1 brings one ad back after reload.
		activity.getAdManager().setAdTypePriorities("LOCAL:1");
		activity.getAdManager().reload();
		assertEquals(1, adLayout(activity).getChildCount());
	}
}
