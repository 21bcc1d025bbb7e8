/*
 * Drives the word game through Robolectric as a player would: it starts the main activity, waits
 * for the word bank to load, opens a play screen, then advances the main looper in steps until the
 * view's Game reaches the wanted state. Letters go in as key events ending with Enter, and taps go
 * in as touch events on the game view. Results are read back from the Game, reached by reflection,
 * and from the activity's stored scores. One test instead draws a StatRow onto a Canvas that
 * records its calls.
 */
package com.melmerel.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.core.StatRow;
import app.game.Game;
import app.game.Game.GameState;
import app.game.GameMode;
import app.game.Player;
import app.game.Submission;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
// the game's clocks read System.currentTimeMillis, which then follows Robolectric's clock
public class GamePlayTest {
	/**
	 * Points by word length, used as an index: a five-letter word gives LENGTH_SCORES[5] = 30, and
	 * lengths 0 to 2 give nothing.
	 */
	private static final int[] LENGTH_SCORES = { 0, 0, 0, 10, 20, 30, 50, 70, 100 };
	private MainActivity activity;

	/**
	 * Advances the main looper's clock by ms and runs every task that falls due on the way, so the
	 * game's timers move without real waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void startApp() throws InterruptedException {
		// setup() takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the dictionary loads on its own thread, in real time
		while (!activity.getWordBank().isLoaded()) {
			Thread.sleep(20);
		}
	}

	// the letters the player sees come from the view's Game
	private Game game() throws Exception {
		// Reads GameView's private game field; if the field is renamed, getDeclaredField throws
		// NoSuchFieldException.
		Field field = GameView.class.getDeclaredField("game");
		field.setAccessible(true);
		return (Game) field.get(activity.findViewById(R.id.GameView));
	}

	private static void runTo(Game game, GameState state) {
		// Takes at most 2000 steps of 250 ms, so up to 500 simulated seconds; the assert then
		// fails if the state was never reached.
		for (int i = 0; i < 2000 && game.getState() != state; i++) {
			idle(250);
		}
		assertEquals(state, game.getState());
	}

	private void type(String letters) {
		for (char c : letters.toCharArray()) {
			// Key codes are taken as an offset from KEYCODE_A, so the letters must be uppercase A
			// to Z; any other char gives an unrelated key code.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A + c - 'A'));
		}
		// Enter submits the letters typed so far as one word.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	// the screen drawn as a shot draws it
	private void draw() {
		View view = activity.findViewById(R.id.GameView);
		// The bitmap takes the view's laid-out size, so the view must have a nonzero width and
		// height or createBitmap throws.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void tap(View view, float x, float y) {
		// A down then an up at the same point, both at time 0, is read as one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void statRowTextStaysFilledAfterAMissingFace() {
		StatRow row = new StatRow(new Rect(0, 0, 200, 40), true);
		final List<Paint.Style> styles = new ArrayList<>();
		// Records the paint style of each drawText call instead of drawing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				styles.add(paint.getStyle());
			}
		};
		row.draw(canvas, "Ann", "12", null, null);
		row.draw(canvas, "Ann", "12", null, null);
		// Four FILL entries mean each draw made two drawText calls, and none of them used a style
		// left over from the first draw.
		assertEquals(Collections.nCopies(4, Paint.Style.FILL), styles);
	}

	@Test
	public void playsOneSingleRound() throws Exception {
		startApp();
		activity.showPlaySingle(0);
		activity.findViewById(R.id.button_play).performClick();
		Game game = game();
		// Draws once before play starts, and again below after the word is in.
		idle(50);
		draw();
		runTo(game, GameState.PLAYING);
		String pool = game.getLetterPool().tilesText();
		// two letters are never a word: refused, and the phone vibrates
		type(pool.substring(0, 2));
		// The refused two-letter attempt ran the vibrator for 100 ms; the submission count below
		// shows it was not kept.
		assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		String word = game.getWords().get(0).toString();
		type(word);
		assertEquals(1, game.getSubmissions().size());
		draw();

		runTo(game, GameState.RESULTS);
		idle(100);
		// the first word within a second gets the full bonus of 10
		int score = LENGTH_SCORES[word.length()] + 10;
		String results = ((TextView) activity.findViewById(R.id.GameResultsTextViewLeft)).getText().toString();
		assertTrue(results, results.contains(word + " +" + LENGTH_SCORES[word.length()] + "+10"));
		// The single-player round is stored as the best score of the MOST_WORDS mode.
		assertEquals(score, activity.getRoundBestScore(GameMode.MOST_WORDS.ordinal()));

		// Next, at the bottom right, ends the game and the intro returns
		View view = activity.findViewById(R.id.GameView);
		// For a view 1000 pixels high, the tap lands at y = 950, five sixths of the way across.
		tap(view, view.getWidth() * 5 / 6, view.getHeight() - view.getHeight() / 20);
		// Gives the game over and the move back to the intro screen time to finish.
		idle(2500);
		assertEquals(GameState.GAME_OVER, game.getState());
		assertNotNull(activity.findViewById(R.id.IntroView));
	}

	@Test
	public void beatsTheComputerAtSkillOne() throws Exception {
		startApp();
		// the round types picked in the round type dialog
		List roundTypes = activity.getComputerRoundTypes();
		// The raw list is changed in place, so the computer game plays exactly these two rounds in
		// this order.
		roundTypes.clear();
		roundTypes.add(GameMode.MOST_WORDS);
		roundTypes.add(GameMode.LONGEST_WORD);
		activity.showPlayComputer(0);
		activity.findViewById(R.id.button_play_computer_1).performClick();
		Game game = game();
		Player human = game.getPlayer(0);
		Player computer = game.getPlayer(1);
		for (int round = 0; round < 2; round++) {
			runTo(game, GameState.PLAYING);
			// every word of the letters at once: the computer's later copies of them score nothing
			for (Object word : activity.getWordBank().findDerivedWords(game.getLetterPool().tilesText(), (byte) 2, -1)) {
				// No idle runs between words, so they all go in at the same simulated moment.
				type(word.toString());
			}
			draw();
			runTo(game, GameState.RESULTS);
			// the computer's words reached the human's Game
			assertNotNull(Submission.earliestFor(game.getSubmissions(), computer));
		}
		runTo(game, GameState.GAME_OVER);
		idle(2500);
		int score = game.getScore(human);
		// If the human did not win, the failure message shows both scores.
		assertTrue(score + " v " + game.getScore(computer), score > game.getScore(computer));
		assertNotNull(activity.findViewById(R.id.IntroView));
		// the win is kept and unlocks the next skill on the computer screen
		assertEquals(score, activity.getUserProperties().getStore().getInt("user.COMP_SKILL.1", 0));
		// This is a freshly inflated copy of the screen, not one on show, so its enabled button
		// reflects what was stored.
		View screen = activity.getLayoutInflater().inflate(R.layout.playcomputer, null);
		assertTrue(screen.findViewById(R.id.button_play_computer_2).isEnabled());
	}
}
