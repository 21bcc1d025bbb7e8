/*
 * Robolectric tests that settings changed through the app's own screens are kept after a restart.
 * Each test launches MainActivity with ScreensTest's helpers and changes settings by tapping views
 * or by calling the activity. It then restarts the activity through the same controller and checks
 * what the new instance shows or returns. The options helper selects menu item 1 and reads the
 * checked state of every control in OPTIONS, so the first test can compare states before and
 * after, index by index.
 */
package com.melmerel.word;

import static com.melmerel.word.ScreensTest.launch;
import static com.melmerel.word.ScreensTest.restart;
import static com.melmerel.word.ScreensTest.screen;
import static com.melmerel.word.ScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.game.GameMode;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Order matters: the first three entries are checkboxes that a tap flips, and the last must
	 * stay the radio, because the test below taps indexes 0 to 2 directly and handles index 3
	 * apart.
	 */
	private static final int[] OPTIONS = {R.id.optionEnableSoundsCheckBox, R.id.optionEnableVibrateCheckBox,
		R.id.optionAutoSubmitCheckBox, R.id.optionNotificationInternalRadio};

	private static boolean[] options(MainActivity activity) {
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		// Runs what the menu selection posted, so the views read below are on the screen before
		// their state is taken.
		ScreensTest.idle();
		boolean[] checked = new boolean[OPTIONS.length];
		for (int i = 0; i < OPTIONS.length; i++) {
			checked[i] = ((CompoundButton) screen(activity).findViewById(OPTIONS[i])).isChecked();
		}
		return checked;
	}

	@Test
	public void changedOptionsOutlastARestart() {
		ActivityController<MainActivity> controller = launch();
		boolean[] before = options(controller.get());
		// The game's own tone (a new user's setting) plays; Robolectric has no device tone to play.
		tap(controller.get(), R.id.optionNotificationListen);
		// Stops before the last entry because tapping a radio that is already checked leaves it
		// checked, so it would not flip.
		for (int i = 0; i < OPTIONS.length - 1; i++) {
			tap(controller.get(), OPTIONS[i]);
		}
		// A radio is changed by checking the other one of its group.
		tap(controller.get(), before[3] ? R.id.optionNotificationDeviceRadio : R.id.optionNotificationInternalRadio);
		// Every control must read the opposite of its earlier state, so a setting that was not
		// flipped or not kept fails. For example, sounds on before must give false after the
		// restart.
		boolean[] after = options(restart(controller).get());
		for (int i = 0; i < OPTIONS.length; i++) {
			assertEquals(!before[i], after[i]);
		}
	}

	@Test
	public void recentChangesAreTickedUpToThisVersion() {
		ActivityController<MainActivity> controller = launch();
		Properties properties = new Properties();
		// The expected text below ticks 1.06 and v1.07 and crosses 1.08, so this version lies
		// between them whether or not an entry has a leading v. An entry with no number is shown
		// without a mark.
		properties.setProperty("recentChanges", "1.06: chain rounds|v1.07: new words|1.08: coming|no version");
		controller.get().applyServerProperties(properties);
		// The help text is read only after a restart, so it must come from what
		// applyServerProperties kept, not from the running instance.
		MainActivity activity = restart(controller).get();
		tap(activity, R.id.button_info);
		String text = ((TextView) screen(activity).findViewById(R.id.helpRecentChanges)).getText().toString();
		assertEquals("Recent Changes:\n\u2713 1.06: chain rounds\n\u2713 v1.07: new words\n\u2717 1.08: coming\nno version", text);
	}

	@Test
	public void roundTypeDialogNeedsOneTypeAndKeepsThePick() {
		ActivityController<MainActivity> controller = launch();
		tap(controller.get(), R.id.button_play_computer);
		tap(controller.get(), R.id.button_game_type);
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] boxes = {R.id.checkbox_round_most_words, R.id.checkbox_round_longest_word, R.id.checkbox_round_word_scramble,
			R.id.checkbox_round_word_chain, R.id.checkbox_round_reveal_word};
		// With every round type unchecked none is left, and closing must refuse that.
		for (int box : boxes) {
			((CheckBox) dialog.findViewById(box)).setChecked(false);
		}
		dialog.findViewById(R.id.button_close).performClick();
		// Closing with no type checked keeps the dialog open and turns its message red.
		assertTrue(dialog.isShowing());
		assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.text_round_message)).getCurrentTextColor());
		((CheckBox) dialog.findViewById(R.id.checkbox_round_word_chain)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.checkbox_round_longest_word)).setChecked(true);
		dialog.findViewById(R.id.button_close).performClick();
		assertFalse(dialog.isShowing());
		MainActivity activity = restart(controller).get();
		// The list comes back in the dialog's order, longest word before chain, not in the order
		// the boxes were checked, and it survives the restart.
		assertEquals(Arrays.asList(GameMode.LONGEST_WORD, GameMode.CHAIN), activity.getComputerRoundTypes());
	}
}
