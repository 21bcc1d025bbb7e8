/*
 * Runs and draws one word game. The constructor picks the round types and the message channel from
 * the player list, then builds the Game and hands it this view as its app.game.GameView. While
 * attached, a Handler loop posts update every TICK ms: it swaps messages with the AiPlayer if
 * there is one, advances the Game, sends online messages and requests a redraw. onSizeChanged
 * builds the drawing parts, and onDraw and onTouchEvent do nothing until it has run. Both call
 * bindParts first so the parts match the Game's current state. State changes reach onStateChanged,
 * which sets the message line, moves the word lists and, at game over, posts the result and
 * schedules the return to the intro.
 */
package com.melmerel.word;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppLog;
import app.core.Bubble;
import app.core.BubbleRing;
import app.core.ImageButton2;
import app.core.ResourceLookup;
import app.core.ResultsPanel;
import app.core.StatRow;
import app.core.TextPanel;
import app.core.TileGrid;
import app.core.TimerView;

import app.game.AiPlayer;
import app.game.CharGrid;
import app.game.Game;
import app.game.Game.GameState;
import app.game.GameMode;
import app.game.MessageProcessor;
import app.game.Player;
import app.game.Submission;

import java.util.List;

/**
 * The game screen. It creates the Game, runs it from a Handler loop on the UI thread and draws it
 * in onDraw with the app.core parts. The players say what is played: a COMPUTER player means a
 * game against the computer's AiPlayer, a HUMAN_REMOTE player an online game over the activity's
 * message queue, and a lone local player one round of the chosen type.
 */
public class GameView extends View implements app.game.GameView {
	// Time between two updates of the game, in ms
	private static final int TICK = 50;
	// The final scores stay this long before the intro returns; an online game keeps sending its
	// last messages meanwhile.
	private static final int GAME_OVER_DELAY = 2000;
	private static final int GOOD_COLOR = Color.rgb(0, 112, 0);
	private static final int BAD_COLOR = Color.rgb(160, 0, 0);

	private MainActivity activity;
	private ResourceLookup resources;
	private Game game;
	private ResultsPanel resultsPanel;
	private Player localPlayer;
	private Player otherPlayer;
	/**
	 * True when any player is a remote human; it decides whether update sends pending messages and
	 * whether detaching ends matchmaking.
	 */
	private boolean online;

	// Against the computer: the human's side of the messages and the computer with its own Game
	private MessageProcessor computerLink;
	/**
	 * Set only in games against the computer; update uses it to decide whether to pump messages.
	 */
	private AiPlayer aiPlayer;

	/**
	 * Created on the thread that builds the view, so tick and the game-over return run on that
	 * thread.
	 */
	private Handler loop = new Handler();
	private Runnable tick = new Runnable() {
		public void run() {
			update();
			// Posting again after update keeps the loop going until onDetachedFromWindow removes
			// it; if update throws, nothing is posted and the loop stops.
			loop.postDelayed(this, TICK);
		}
	};

	// The drawing parts are laid out in onSizeChanged; the tile grid follows the round's mask.
	private Rect ringBounds;
	private Rect gridBounds;
	private BubbleRing letterRing;
	private TileGrid tileGrid;
	/**
	 * Compared by reference with game.getMask() to notice a new round and rebuild the tile grid.
	 */
	private CharGrid boundMask;
	private TimerView timer;
	private TimerView otherTimer;
	private Rect localBounds;
	private Rect otherBounds;
	private StatRow localRow;
	private StatRow otherRow;
	private TextPanel roundIcon;
	private TextPanel roundName;
	private TextPanel messagePanel;
	private ImageButton2 backButton;
	private ImageButton2 submitButton;
	private ImageButton2 nextButton;
	/**
	 * The button pressed on ACTION_DOWN; it is clicked only if ACTION_UP lands on it too.
	 */
	private ImageButton2 pressedButton;
	private Drawable turnBubble;
	/**
	 * The round type whose icon and name the panels show; onSizeChanged resets it so the new
	 * panels are filled again.
	 */
	private GameMode shownType;
	private int statBottom;
	private int messageBottom;
	private int buttonsTop;
	private Paint paint = new Paint();

	private String message;
	private int messageColor = Color.DKGRAY;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (MainActivity) context;
		resources = new ResourceLookup(context);
		// Focus brings the keyboard's letters, enter and delete to onKeyDown
		setFocusable(true);
		setFocusableInTouchMode(true);

		Player[] players = activity.getPlayers();
		localPlayer = Player.findLocalHuman(players);
		otherPlayer = Player.findNotLocalHuman(players);
		Player computer = Player.findComputer(players);
		online = Player.findRemoteHuman(players) != null;
		GameMode[] roundTypes;
		MessageProcessor listener = null;
		if (computer != null) {
			// Two separate toArray calls give this view's Game and the AiPlayer different arrays.
			roundTypes = toArray(activity.getComputerRoundTypes());
			computerLink = new MessageProcessor();
			listener = computerLink;
			// A Game writes each round type it receives into its array, so the computer gets a
			// copy of its own.
			aiPlayer = new AiPlayer(players, toArray(activity.getComputerRoundTypes()), computer.getPlayerId(),
					activity.getGameVersion(), activity.getWordBank());
		} else if (online) {
			roundTypes = toArray(activity.getGameRoundTypes());
			listener = activity.getMessageQueue();
		} else {
			roundTypes = new GameMode[] { activity.getRoundType() };
		}
		// The single screen's no-time-limit box is kept in the activity; it is for single play
		// only, as the computer's Game always keeps time.
		boolean untimed = players.length == 1 && activity.isUntimed();
		// Players must include a local human, because its id is read here.
		game = new Game(this, listener, players, roundTypes, untimed, localPlayer.getPlayerId(),
				activity.getGameVersion(), activity.getWordBank());
		resultsPanel = new ResultsPanel(activity, game);
		AppLog.logInfo("GameView", "new game " + GameMode.toCsv(roundTypes) + " players=" + players.length);
	}

	private static GameMode[] toArray(List roundTypes) {
		// The cast holds only if every element is a GameMode; anything else fails when the array
		// is filled.
		return (GameMode[]) roundTypes.toArray(new GameMode[roundTypes.size()]);
	}

	private Drawable drawable(int id) {
		return getResources().getDrawable(id);
	}

	private boolean isSingle() {
		return game.getPlayers().length == 1;
	}

	/**
	 * Letters and buttons only work while the local player may submit.
	 */
	private boolean canPlay() {
		// isLocalTurn is consulted only while PLAYING, through short-circuit evaluation.
		return game.getState() == GameState.PLAYING && game.isLocalTurn() && !game.isPaused();
	}

	private void update() {
		if (aiPlayer != null) {
			// Each side gets what the other sent since the last pass
			String msg;
			// All queued messages are drained in both directions on each tick. Anything the
			// AiPlayer produces during its update goes to the human side on the next tick.
			while ((msg = computerLink.getMessage()) != null) {
				aiPlayer.receiveMessage(msg);
			}
			while ((msg = aiPlayer.getMessage()) != null) {
				computerLink.addIncoming(msg);
			}
			aiPlayer.update();
		}
		// The Game moves after the computer's messages arrive, so it sees them within the same
		// tick.
		game.update();
		if (online) {
			activity.sendPendingMessages();
		}
		// Redrawing on every tick keeps the timers moving even when nothing else changed.
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The word lists scroll by touch; focusable, they would take the keys from the game
		activity.findViewById(R.id.GameResultsScrollView).setFocusable(false);
		// Removing first means a re-attach never runs two loops at once.
		loop.removeCallbacks(tick);
		loop.post(tick);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Passing null drops every pending post, including the game-over return to the intro.
		loop.removeCallbacksAndMessages(null);
		if (online) {
			// The game is over, or the app closed during it: its connection ends with it
			activity.stopMatchmaking();
		}
		super.onDetachedFromWindow();
	}

	public void quitGame() {
		game.quit();
	}

	public void setActivityRunning(boolean running) {
		// The Game and the computer pause together, so the computer does not play on while the app
		// is in the background.
		game.setPaused(!running);
		if (aiPlayer != null) {
			aiPlayer.setPaused(!running);
		}
		invalidate();
	}

	public void refresh() {
		invalidate();
	}

	public void clear() {
		// a player's seat (face) changed
		invalidate();
	}

	public void showSubmission(Submission submission) {
		// The local player's words are marked here; the other player's show in the grid and the list.
		if (submission.getPlayer() == localPlayer && submission.getWord().length() > 0) {
			boolean bad = submission.getStatus() == Submission.SubmissionStatus.BAD;
			// The word gets a check mark if it was accepted, or a cross in red if its status is
			// BAD.
			setMessage(submission.getWord() + (bad ? " \u2717" : " \u2713"), bad ? BAD_COLOR : GOOD_COLOR);
		}
		resultsPanel.refresh();
	}

	public void onStateChanged(GameState state) {
		AppLog.logInfo("GameView", "state " + state);
		if (state == GameState.INIT || state == GameState.PREPARE_ROUND) {
			setMessage("Get ready", Color.DKGRAY);
		} else if (state == GameState.GET_READY) {
			setMessage(resources.getRoundtypeText(game.getRoundType().getCode(), 1), Color.DKGRAY);
		} else if (state == GameState.PLAYING) {
			setMessage(null, Color.DKGRAY);
		} else if (state == GameState.AWAIT_TIMEUP) {
			// phase 1: a reveal round ended with every letter shown
			setMessage(game.getPhase() == 1 ? "Word complete" : "Time up", Color.DKGRAY);
		} else if (state == GameState.RESULTS) {
			setMessage(null, Color.DKGRAY);
			if (isSingle()) {
				// Best scores are recorded only in single play, for this round's score and type.
				activity.recordBestScore(game.getRoundScore(localPlayer), game.getRoundType().ordinal());
			}
		} else if (state == GameState.AWAIT_ADVANCE) {
			if (otherPlayer != null) {
				setMessage("Waiting for " + otherPlayer.getName(), Color.DKGRAY);
			}
		} else if (state == GameState.GAME_OVER) {
			gameOver();
		}
		// The word lists move on every state change, between the space below the message line and
		// the space over the letters.
		placeResults();
	}

	private void gameOver() {
		Player computer = Player.findComputer(game.getPlayers());
		if (computer != null) {
			activity.postLocalResult(game.getScore(localPlayer), game.getScore(computer), computer.getSkill());
		} else if (online) {
			// onGameStart keeps the players' stars as their skill
			activity.postRemoteResult(game.getScore(localPlayer), game.getScore(otherPlayer),
					localPlayer.getSkill(), otherPlayer.getSkill(), localPlayer.getRating(), otherPlayer.getRating(),
					otherPlayer.getUserId());
		}
		setMessage("Game over", Color.DKGRAY);
		// Posted on the loop's Handler, so detaching the view before the delay cancels the return.
		loop.postDelayed(new Runnable() {
			public void run() {
				if (online) {
					// The last messages are out: the connection ends with the game, so the online
					// screen offers Connect again
					activity.stopMatchmaking();
				}
				activity.showIntro(2);
			}
		}, GAME_OVER_DELAY);
	}

	private void setMessage(String text, int color) {
		message = text;
		messageColor = color;
		invalidate();
	}

	private boolean isRoundOver() {
		GameState state = game.getState();
		return state == GameState.RESULTS || state == GameState.AWAIT_ADVANCE || state == GameState.GAME_OVER;
	}

	/**
	 * The word lists sit below the message line while playing, and take the letters' place for
	 * the results.
	 */
	private void placeResults() {
		// Before the first layout there are no bounds; onSizeChanged calls this again once they
		// exist.
		if (gridBounds == null) {
			return;
		}
		GameState state = game.getState();
		boolean over = isRoundOver();
		// While playing, the lists fill messageBottom to buttonsTop. Once the round is over they
		// cover the hidden ring, from gridBounds.bottom to ringBounds.bottom.
		int top = over ? gridBounds.bottom : messageBottom;
		// Every update carries the visibility, so it is set first: the lists exist from a round's
		// start, so a game quit before its first round shows none
		resultsPanel.setVisible(game.getSubmissions() != null && (over || state == GameState.PLAYING || state == GameState.AWAIT_TIMEUP));
		resultsPanel.setMarginTop(top);
		resultsPanel.setHeight((over ? ringBounds.bottom : buttonsTop) - top);
	}

	private void submit() {
		// The word is the letters selected so far, in the order they were picked.
		String word = game.getLetterPool().orderedText();
		// An empty word would count as a penalty, so nothing is sent without letters
		if (word.length() > 0 && !game.submitWord(word)) {
			// not a word, already given or a bad letter
			setMessage(word + " \u2717", BAD_COLOR);
			if (activity.getSettings().getVibrateOn()) {
				activity.vibrate();
			}
		}
	}

	/**
	 * Any button other than Submit and Back is Next: it advances from RESULTS, and otherwise it
	 * ends the local clock.
	 */
	private void click(ImageButton2 button) {
		if (button == submitButton) {
			submit();
		} else if (button == backButton) {
			game.releaseLastLetter();
		} else if (game.getState() == GameState.RESULTS) {
			game.advance();
		} else {
			// an untimed round ends when the player says so
			game.endLocalTime();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (canPlay()) {
			if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
				// Android's letter key codes run A to Z in order, so KEYCODE_C, which is KEYCODE_A
				// + 2, becomes 'C'.
				game.selectLetter((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				submit();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				game.releaseLastLetter();
				return true;
			}
		}
		// Keys not used here, and every key while the player cannot play, get the View's default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first layout the parts do not exist, so touches are not handled.
		if (letterRing == null) {
			return false;
		}
		// Binding first means hit tests use the current letters and button states.
		bindParts();
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Bubble i shows tile i; only unplaced tiles are clickable while the player may play
			Bubble[] bubbles = letterRing.getBubbles();
			for (int i = 0; i < bubbles.length; ++i) {
				// The first bubble hit is selected and the method returns at once; the next tick
				// redraws.
				if (bubbles[i].hitTest(x, y)) {
					game.selectTile(i);
					return true;
				}
			}
			// A down event can press one of the buttons; their rects do not overlap in this
			// layout.
			for (ImageButton2 button : new ImageButton2[] { backButton, submitButton, nextButton }) {
				if (button.hitTest(x, y)) {
					pressedButton = button;
					button.setPressed(true);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && pressedButton != null) {
			pressedButton.setPressed(false);
			if (pressedButton.hitTest(x, y)) {
				click(pressedButton);
			}
			pressedButton = null;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero size would give empty rects, so the layout waits for a real size.
		if (w == 0 || h == 0) {
			return;
		}
		// From the top: player rows, round type, tiles, letter ring with the timer in its middle,
		// the message line, the word lists, then the buttons.
		int rowHeight = h / 10;
		int lineHeight = h / 14;
		statBottom = rowHeight + lineHeight;
		localBounds = new Rect(0, 0, w / 2, rowHeight);
		otherBounds = new Rect(w / 2, 0, w, rowHeight);
		localRow = new StatRow(localBounds, true);
		otherRow = new StatRow(otherBounds, false);
		roundIcon = new TextPanel(new Rect(2, rowHeight + 2, lineHeight - 2, statBottom - 2), false);
		roundName = new TextPanel(new Rect(lineHeight, rowHeight, w - lineHeight, statBottom), false);
		// Clearing these makes bindParts refill the new panels and rebuild the grid at the new
		// bounds.
		shownType = null;
		gridBounds = new Rect(0, statBottom, w, statBottom + w / 8);
		tileGrid = null;
		ringBounds = new Rect(0, gridBounds.bottom, w, gridBounds.bottom + Math.min(w, h * 2 / 5));
		letterRing = new BubbleRing(ringBounds, drawable(R.drawable.bubble), drawable(R.drawable.bubble_selected),
				drawable(R.drawable.bubble_disabled), 8);
		// The timer is a centred square a third of the ring's smaller side: 320 / 6 gives a half
		// of 53, so it is 106 across.
		int half = Math.min(ringBounds.width(), ringBounds.height()) / 6;
		timer = new TimerView(new Rect(ringBounds.centerX() - half, ringBounds.centerY() - half,
				ringBounds.centerX() + half, ringBounds.centerY() + half));
		// The other player's timer is a thin bar, w/24 wide, at the ring's right edge.
		otherTimer = new TimerView(new Rect(w - w / 24 - 2, ringBounds.top + 4, w - 2, ringBounds.bottom - 4));
		messageBottom = ringBounds.bottom + lineHeight;
		messagePanel = new TextPanel(new Rect(0, ringBounds.bottom, w, messageBottom), false);
		buttonsTop = h - rowHeight;
		backButton = button("Back", 0, w / 3, h);
		submitButton = button("Submit", w / 3, w * 2 / 3, h);
		nextButton = button("Next", w * 2 / 3, w, h);
		turnBubble = drawable(R.drawable.bubble_selected);
		placeResults();
		// laid out now, so the view can take the focus
		requestFocus();
	}

	private ImageButton2 button(String label, int left, int right, int h) {
		return new ImageButton2(label, drawable(R.drawable.button_normal), drawable(R.drawable.button_pressed),
				drawable(R.drawable.button_disabled), new Rect(left + 4, buttonsTop + 4, right - 4, h - 4));
	}

	/**
	 * Brings the parts in line with the game: the ring's letters, the grid's mask, the buttons.
	 */
	private void bindParts() {
		GameState state = game.getState();
		boolean canPlay = canPlay();
		if (game.getLetterPool() != null) {
			letterRing.updateLabels(game.getLetterPool(), canPlay);
		}
		letterRing.setVisible(!isRoundOver());
		// Each round brings a new mask, whose size (a reveal word's length) the grid takes
		if (game.getMask() != null && game.getMask() != boundMask) {
			boundMask = game.getMask();
			tileGrid = null;
		}
		if (tileGrid == null && boundMask != null) {
			tileGrid = new TileGrid(gridBounds, drawable(R.drawable.tile_pool), drawable(R.drawable.tile_marked), null,
					new Drawable[] { drawable(R.drawable.tile_local) }, new Drawable[] { drawable(R.drawable.tile_remote) },
					boundMask.capacity());
		}
		if (tileGrid != null) {
			tileGrid.bind(boundMask);
		}
		GameMode type = game.getRoundType();
		if (type != null && type != shownType) {
			shownType = type;
			roundIcon.setDrawable(resources.getRoundtypeDrawable(type.getCode()));
			int rounds = game.getRoundTypes().length;
			// For several rounds, the 0-based index is shown from 1: the second of three reads
			// "name 2/3".
			roundName.setText(resources.getRoundtypeString(type.getCode())
					+ (rounds > 1 ? " " + (game.getRoundIndex() + 1) + "/" + rounds : ""));
		}
		// The letter pool is read only when canPlay is true, because the && stops first.
		boolean spelled = canPlay && game.getLetterPool().orderedText().length() > 0;
		submitButton.setEnabled(spelled);
		backButton.setEnabled(spelled);
		nextButton.setVisible(isSingle());
		// Next works in RESULTS, or while playing an untimed round, where it ends the round.
		nextButton.setEnabled(state == GameState.RESULTS || (canPlay && game.isUntimed()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (letterRing == null) {
			return;
		}
		bindParts();
		GameState state = game.getState();
		canvas.drawColor(Color.rgb(248, 244, 232));
		paint.setColor(MainActivity.SHADOW_LIGHT);
		canvas.drawRect(0, 0, getWidth(), statBottom, paint);

		// In turn-based rounds the player to move gets the bubble and a highlight
		boolean turns = state == GameState.PLAYING && game.getRoundType().isTurnBased();
		// isLocalTurn needs a round
		boolean localTurn = game.getRoundType() == null || game.isLocalTurn();
		drawRow(canvas, localRow, localBounds, localPlayer, turns && localTurn);
		if (otherPlayer != null) {
			drawRow(canvas, otherRow, otherBounds, otherPlayer, turns && !localTurn);
		}
		if (shownType != null) {
			roundIcon.draw(canvas);
			roundName.draw(canvas);
		}
		if (tileGrid != null) {
			tileGrid.draw(canvas);
		}
		if (game.getLetterPool() != null) {
			letterRing.draw(canvas, game.getLetterPool());
		}
		// Timers are drawn only while a round runs or waits for its time to run out.
		if (state == GameState.PLAYING || state == GameState.AWAIT_TIMEUP) {
			timer.setHighlighted(localTurn);
			if (game.isUntimed()) {
				// Untimed rounds show the elapsed time alone; timed rounds draw an arc against the
				// time limit.
				timer.drawWholeTimer(canvas, game.getLocalClock().elapsedMillis());
			} else {
				timer.drawArcTimer(canvas, game.getLocalClock().elapsedMillis(), game.getTimeLimit());
			}
			if (otherPlayer != null) {
				otherTimer.drawBar(canvas, game.getClock(otherPlayer.getPlayerId()).elapsedMillis(), game.getTimeLimit());
			}
		}
		// The letters are shaded while the local player has to wait
		if (game.isPaused() || (state == GameState.PLAYING && !localTurn)) {
			paint.setColor(MainActivity.SHADOW_DARK);
			canvas.drawRect(ringBounds, paint);
		}
		// Pausing replaces the shown text but keeps message, so it returns on resume.
		messagePanel.setText(game.isPaused() ? "Paused" : message);
		messagePanel.setTextColor(messageColor);
		messagePanel.draw(canvas);
		backButton.draw(canvas);
		submitButton.draw(canvas);
		nextButton.draw(canvas);
	}

	private void drawRow(Canvas canvas, StatRow row, Rect bounds, Player player, boolean hasTurn) {
		if (hasTurn) {
			paint.setColor(MainActivity.HIGHLIGHT);
			canvas.drawRect(bounds, paint);
		}
		// a new user has no name yet
		row.draw(canvas, player.getName() != null ? player.getName() : "", game.getScoreText(player), hasTurn ? turnBubble : null,
				resources.getFaceDrawable(player.getSeat()));
	}
}
