/*
 * Checks the profile's online record and its name dialogs, reusing ScreensTest's helpers to
 * launch, restart and tap through screens. Results go in through postRemoteResult against a
 * 1500-rated opponent. The tests read the outcome back from the profile screen's text and from the
 * OnlineStats store, whose values survive a restart through preferences.
 */
package com.melmerel.word;

import static com.melmerel.word.ScreensTest.idle;
import static com.melmerel.word.ScreensTest.launch;
import static com.melmerel.word.ScreensTest.restart;
import static com.melmerel.word.ScreensTest.screen;
import static com.melmerel.word.ScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.OnlineStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/** Posts an online result against a 1500-rated opponent and closes the achievement dialog it opens. */
	private static void result(MainActivity activity, int score, int opponentScore, int opponentStars) {
		// Remembering the latest dialog first means only a dialog opened by this result gets
		// closed.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.postRemoteResult(score, opponentScore, 2, opponentStars, 1500, 1500, 42L);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != before && dialog.isShowing()) {
			dialog.findViewById(R.id.dialog_button1).performClick();
		}
	}

	private static String onlineStats(MainActivity activity) {
		// The profile button must be on the screen shown, as it is on the intro.
		tap(activity, R.id.button_profile);
		return ((TextView) screen(activity).findViewById(R.id.profile_online_stats)).getText().toString();
	}

	/** The dialog's text field. */
	private static EditText field(Dialog dialog) {
		ViewGroup content = dialog.findViewById(R.id.dialog_content);
		// The text field is the first EditText among the content's children.
		int i = 0;
		while (!(content.getChildAt(i) instanceof EditText)) {
			i++;
		}
		return (EditText) content.getChildAt(i);
	}

	/** The input type the keyboard is given for the field. */
	private static int keyboardType(EditText field) {
		EditorInfo info = new EditorInfo();
		// Fills info with what the keyboard would receive for this field.
		field.onCreateInputConnection(info);
		return info.inputType;
	}

	@Test
	public void nameFieldsAskTheKeyboardForCapitalisedWords() {
		MainActivity activity = launch().get();
		tap(activity, R.id.button_profile);
		tap(activity, R.id.button_edit_name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, keyboardType(field(dialog)));
		field(dialog).setText("Ann Lee");
		dialog.findViewById(R.id.dialog_button1).performClick();
		assertEquals("Ann Lee", activity.getPlayerProfile().getName());
		// The score submit dialog's name field asks the keyboard for the same input type.
		DialogManager.showScoreSubmitDialog(activity, 900, 0, "300+600+0", 0);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, keyboardType(field(dialog)));
		// closed, so the next score opens a dialog of its own
		dialog.findViewById(R.id.dialog_button1).performClick();
	}

	@Test
	public void onlineWinShowsOnTheProfileAfterARestart() {
		ActivityController<MainActivity> controller = launch();
		result(controller.get(), 300, 100, 4);
		MainActivity activity = restart(controller).get();
		// Reading this after the restart shows the result was stored, not only held in memory.
		assertEquals("Played 1\nWon 1  Drawn 0", onlineStats(activity));
		OnlineStats stats = activity.getUserProperties().getStore();
		// 1516 is a win at 1500 against 1500 with K 32, and 924 is that rating reduced after one
		// game, which earns one star.
		assertEquals("1516", stats.getValue("user.rating"));
		assertEquals("924", stats.getValue("user.ratingmod"));
		ImageView stars = (ImageView) screen(activity).findViewById(R.id.profile_online_stars);
		assertEquals(R.drawable.achieve_star1, shadowOf(stars.getDrawable()).getCreatedFromResId());
		// STAR_1 and BEST_BEATEN_4, in Achievement's order; a tap opens the first with its date.
		ViewGroup row = (ViewGroup) ((ViewGroup) screen(activity).findViewById(R.id.achieve_table)).getChildAt(0);
		// The first row holds two achievements.
		assertEquals(2, row.getChildCount());
		row.getChildAt(0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup texts = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildAt(1);
		assertEquals("Reached 1 star rating", ((TextView) texts.getChildAt(0)).getText().toString());
		assertTrue(((TextView) texts.getChildAt(1)).getText().toString().startsWith("Achievement Reached: 20"));
		dialog.findViewById(R.id.dialog_button1).performClick();
	}

	@Test
	public void onlineGameLeftWithoutAResultCountsAsALoss() {
		ActivityController<MainActivity> controller = launch();
		// What onGameStart saves before the game, then the app is gone before a result.
		controller.get().getUserProperties().saveTempState(1500, 1500);
		controller.get().getUserProperties().saveToPreferences();
		controller = restart(controller);
		assertEquals("Played 1\nWon 0  Drawn 0", onlineStats(controller.get()));
		// At restart, the unfinished game counts as a loss: 1500 against 1500 gives 1484.
		assertEquals("1484", controller.get().getUserProperties().getStore().getValue("user.rating"));
		// The recovery is saved at once and applies only once.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("userProperties", 0).contains("temp.pld"));
		assertEquals("Played 1\nWon 0  Drawn 0", onlineStats(restart(controller).get()));
	}

	@Test
	public void winStreaksDrawsAndVoidResults() {
		MainActivity activity = launch().get();
		OnlineStats stats = activity.getUserProperties().getStore();
		// Two wins in a row set the streak to 2 and store the CONSEC_WINS.2 achievement.
		result(activity, 300, 100, 0);
		result(activity, 250, 200, 0);
		assertEquals(2, stats.getInt("user.wonconsec", 0));
		assertTrue(stats.contains("user.CONSEC_WINS.2"));
		// A draw ends the streak, counts as drawn and stores a last outcome of 1.
		result(activity, 200, 200, 0);
		assertEquals(0, stats.getInt("user.wonconsec", -1));
		assertEquals(1, stats.getInt("user.drawn", 0));
		assertEquals("1", stats.getValue("user.lastoutcome"));
		// Both scores at -100 or below: saved without a result.
		result(activity, -100, -150, 0);
		// The count of played games stays at 3.
		assertEquals(3, stats.getInt("user.pld", 0));
		// One side that low still counts, as a loss here.
		result(activity, -100, 50, 0);
		assertEquals(4, stats.getInt("user.pld", 0));
		// The won count stays at the two earlier wins.
		assertEquals(2, stats.getInt("user.won", 0));
		// No temp entry is left behind after a result.
		assertNull(stats.getValue("temp.pld"));
	}
}
