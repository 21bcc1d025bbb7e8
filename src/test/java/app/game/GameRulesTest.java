/*
 * Drives Game on one device: each test builds it over a tiny in-memory dictionary and a view that
 * ignores every call, then calls update and moves the paused main looper's clock with idle.
 * Helpers build players with ids equal to their positions, step a fresh game through its opening
 * updates into a loaded round, and find a submission by word and player. The tests check speed
 * bonuses, duplicate words, penalties, reveal rounds, untimed play, pausing, the computer's word
 * choice, letters above ASCII in the dictionary and the vowel balance of tile boards.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.game.Game.GameState;
import app.game.Player.PlayerType;
import app.game.Submission.SubmissionStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android Looper that idle advances.
 */
@RunWith(RobolectricTestRunner.class)
// the game's clocks read System.currentTimeMillis, which then follows Robolectric's clock
public class GameRulesTest {
	/**
	 * Lets Game run without a screen; since every method does nothing, the tests observe only
	 * state, scores and submissions.
	 */
	static final GameView NO_VIEW = new GameView() {
		public void refresh() {
		}

		public void clear() {
		}

		public void showSubmission(Submission submission) {
		}

		public void onStateChanged(GameState state) {
		}
	};
	/**
	 * Shared with TwoPlayerTest: anagrams of CAT and COAT plus SIGN and COATINGS, all of them
	 * formed from the tiles TACOXYZW except SIGN and COATINGS.
	 */
	static final WordDictionary WORDS = dictionary("CAT ACT TAC COAT TACO SIGN COATINGS");

	static WordDictionary dictionary(String words) {
		// One word per line, with a trailing newline so that the last word is terminated too;
		// getBytes uses the platform's default charset.
		final byte[] text = (words.replace(' ', '\n') + "\n").getBytes();
		// The loader ignores the name it is asked for and always returns the same bytes; the
		// single name "words" is paired with the byte 1.
		WordDictionary dictionary = new WordDictionary(name -> new BufferedInputStream(new ByteArrayInputStream(text)),
				new String[] { "words" }, new byte[] { 1 });
		// Loaded here, so each caller gets a dictionary that is ready for use.
		dictionary.loadDictionary();
		return dictionary;
	}

	static void idle(long ms) {
		// Runs whatever main-looper tasks fall due within ms of simulated time, which is how game
		// time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Player[] players(PlayerType... types) {
		Player[] players = new Player[types.length];
		for (int i = 0; i < types.length; i++) {
			// Player i gets id i, name "P" + i, skill 0 and rating 1500, so an id is also its
			// index into the array, which find and getClock use.
			players[i] = new Player(i, "P" + i, types[i], 0, 1500, 0L);
		}
		return players;
	}

	/** A game of player 0 that plays the round given, past GET_READY. */
	static Game playing(Player[] players, GameMode type, String tiles) {
		// Three round types are given though only the first is checked, so the game is not over
		// after round 0; false keeps the game timed and 0 makes player 0 the local one.
		Game game = new Game(NO_VIEW, null, players, new GameMode[] { type, GameMode.LONGEST_WORD, GameMode.CHAIN }, false, 0, "1.07", WORDS);
		// Two updates bring a new game to PREPARE_ROUND, which nextRound asserts before it loads
		// the round.
		game.update();
		game.update();
		nextRound(game, 0, type, tiles, "CAB");
		return game;
	}

	static void nextRound(Game game, int round, GameMode type, String tiles, String puzzle) {
		assertEquals(GameState.PREPARE_ROUND, game.getState());
		// Installs the given tiles and puzzle as round number round, with the mode's own time
		// limit, in place of a generated round.
		game.loadRound(round, type, type.getTimeoutMillis(), tiles, "", puzzle);
		// In these tests 3001 ms is just enough for the get-ready countdown to end, so the next
		// update starts play.
		idle(3001);
		game.update();
		assertEquals(GameState.PLAYING, game.getState());
	}

	static Submission find(List submissions, String word, int playerId) {
		// The list is raw, so it is cast. Returns the first match, or null when that player never
		// submitted the word.
		for (Submission submission : (List<Submission>) submissions) {
			if (submission.getWord().equals(word) && submission.getPlayer().getPlayerId() == playerId) {
				return submission;
			}
		}
		return null;
	}

	@Test
	public void singleRoundTakesEachWordOnceUntilTimeUp() {
		Player[] players = players(PlayerType.HUMAN_LOCAL);
		Game game = new Game(NO_VIEW, null, players, new GameMode[] { GameMode.MOST_WORDS }, false, 0, "1.07", WORDS);
		game.update();
		game.update();
		nextRound(game, 0, GameMode.MOST_WORDS, "TACOXYZW", "");
		// Selecting C, A and T moves those tiles into the letter pool in that order.
		game.selectLetter('C');
		game.selectLetter('A');
		game.selectLetter('T');
		assertEquals("CAT", game.getLetterPool().orderedText());
		assertTrue(game.submitWord("CAT"));
		// A word this player already holds is refused.
		assertFalse("a word counts once", game.submitWord("CAT"));
		// TACO, 2.5 s later, is accepted but, as the score below shows, earns no speed bonus.
		idle(2500);
		assertTrue(game.submitWord("TACO"));
		game.selectLetter('T');
		game.selectLetter('A');
		// TAX is refused, and the T and A selected for it go back out of the pool.
		assertFalse("not in the dictionary", game.submitWord("TAX"));
		assertEquals("a refused word gives its tiles back", "", game.getLetterPool().orderedText());

		// 2500 + 57600 = 60100 ms of play, past the 60 s MOST_WORDS limit, so update moves the
		// round to AWAIT_TIMEUP.
		idle(57600);
		game.update();
		assertEquals(GameState.AWAIT_TIMEUP, game.getState());
		assertFalse("too late", game.submitWord("COAT"));
		// About 2 s after time up, the next update scores the round.
		idle(2001);
		game.update();
		assertEquals(GameState.RESULTS, game.getState());
		// only the earliest word has the speed bonus: CAT 10 + 10, TACO 20
		assertEquals(10, find(game.getSubmissions(), "CAT", 0).getExtraScore());
		assertEquals(40, game.getRoundScore(players[0]));
		idle(20000);
		game.update();
		assertEquals("single play waits for the player", GameState.RESULTS, game.getState());
		// After the last round, advance followed by update ends the game.
		game.advance();
		game.update();
		assertEquals(GameState.GAME_OVER, game.getState());
	}

	@Test
	public void revealRoundShowsLettersAndEndsWhenAllAreFound() {
		Player[] players = players(PlayerType.HUMAN_LOCAL);
		Game game = new Game(NO_VIEW, null, players, new GameMode[] { GameMode.REVEAL }, false, 0, "1.07", WORDS);
		game.update();
		game.update();
		// The puzzle word is CAB; its letters are among the tiles, with filler letters around
		// them.
		nextRound(game, 0, GameMode.REVEAL, "CABZXYWV", "CAB");
		// In REVEAL each submission is a single letter.
		assertFalse("one letter at a time", game.submitWord("AB"));
		assertTrue(game.submitWord("A"));
		// A is at index 1 of CAB; after this one find, the mask shows A there with weight 1.
		assertEquals('A', game.getMask().letterAt(1));
		assertEquals(1, game.getMask().weightAt(1));
		idle(1000);
		// Z is not in CAB: it is refused and scored BAD.
		assertFalse("not in the word", game.submitWord("Z"));
		idle(1000);
		game.submitWord("C");
		idle(1000);
		game.submitWord("B");
		// The last missing letter ends the round early: the state is AWAIT_TIMEUP though most of
		// the time limit remains, and getPhase reads 1.
		game.update();
		assertEquals(GameState.AWAIT_TIMEUP, game.getState());
		assertEquals(1, game.getPhase());
		idle(2001);
		game.update();
		// A 20, C 30, B 30 with the last word's bonus of 50, Z costs 10
		assertEquals(SubmissionStatus.BAD, find(game.getSubmissions(), "Z", 0).getStatus());
		assertEquals(120, game.getRoundScore(players[0]));
	}

	@Test
	public void twoPlayerRoundsScoreDuplicatesBonusesAndPenalties() {
		Player[] players = players(PlayerType.HUMAN_LOCAL, PlayerType.HUMAN_REMOTE);
		Game game = playing(players, GameMode.MOST_WORDS, "TACOXYZW");
		// the earlier CAT keeps the word; on the same time the lower player id keeps ACT
		game.addSubmission(players[1], "CAT", 0);
		idle(1000);
		assertTrue(game.submitWord("CAT"));
		assertTrue(game.submitWord("ACT"));
		// Both ACT submissions come at 1000 ms, so the tie goes to player 0 and player 1's ACT is
		// BAD.
		game.addSubmission(players[1], "ACT", 1000);
		idle(59000);
		game.update();
		assertEquals("waits for the other player's time up", GameState.AWAIT_TIMEUP, game.getState());
		// The other side's time up has to be reported; without it the round would stay in
		// AWAIT_TIMEUP.
		game.onPlayerTimeUp(players[1]);
		idle(2001);
		game.update();
		assertEquals(GameState.RESULTS, game.getState());
		assertEquals(SubmissionStatus.BAD, find(game.getSubmissions(), "CAT", 0).getStatus());
		assertEquals(SubmissionStatus.BAD, find(game.getSubmissions(), "ACT", 1).getStatus());
		// Player 0 keeps only ACT for 10; player 1 keeps CAT, the earliest word, for 10 plus the
		// 10 speed bonus.
		assertEquals(10, game.getRoundScore(players[0]));
		assertEquals(20, game.getRoundScore(players[1]));

		game.advance();
		// markAdvanced records player 1's advance; only once both have advanced does update
		// prepare the next round.
		game.markAdvanced(players[1]);
		game.update();
		nextRound(game, 1, GameMode.LONGEST_WORD, "TACOXYZW", "");
		// equal lengths share the speed bonus: half of 110 at 0 s and of 105 at 15 s
		game.submitWord("TACO");
		game.addSubmission(players[1], "COAT", 15000);
		idle(30001);
		game.update();
		game.onPlayerTimeUp(players[1]);
		idle(2001);
		game.update();
		// Each four-letter word is worth 20; 52 is half of 105 with the fraction dropped.
		assertEquals(20 + 55, game.getRoundScore(players[0]));
		assertEquals(20 + 52, game.getRoundScore(players[1]));

		game.advance();
		game.markAdvanced(players[1]);
		game.update();
		nextRound(game, 2, GameMode.CHAIN, "TACOXYZW", "");
		// a turn-based round that runs out on a player's turn costs that player 50
		idle(45001);
		game.update();
		idle(2001);
		game.update();
		assertEquals(-50, game.getRoundScore(players[0]));
		// The game total adds the three rounds: 10 + 75 − 50 = 35.
		assertEquals(10 + 75 - 50, game.getScore(players[0]));
	}

	@Test
	public void revealBonusGoesToTheLatestLetterOnly() {
		Player[] players = players(PlayerType.HUMAN_LOCAL, PlayerType.HUMAN_REMOTE);
		Game game = playing(players, GameMode.REVEAL, "CABZXYWV");
		// Player 0 finds A at 5 s, then misses with Z, which costs 10 and hands over the turn.
		idle(5000);
		assertTrue(game.submitWord("A"));
		assertFalse(game.submitWord("Z"));
		// the other player's clock started at the pass: its letters come later, at earlier times
		game.addSubmission(players[1], "C", 1000);
		// B completes CAB, but its time of 2000 ms is earlier than the A at 5000 ms, so the 50
		// bonus goes to A: 20 + 50 − 10 against 30 + 30.
		game.addSubmission(players[1], "B", 2000);
		game.update();
		idle(2001);
		game.update();
		assertEquals(GameState.RESULTS, game.getState());
		assertEquals(20 + 50 - 10, game.getRoundScore(players[0]));
		assertEquals(30 + 30, game.getRoundScore(players[1]));
	}

	@Test
	public void untimedGameTakesWordsPastTheRoundTime() {
		// true makes the game untimed; here no round is loaded, so the game builds its own.
		Game game = new Game(NO_VIEW, null, players(PlayerType.HUMAN_LOCAL), new GameMode[] { GameMode.MOST_WORDS }, true, 0, "1.07", WORDS);
		game.update();
		game.update();
		// Three updates reach GET_READY, as in the pause test below, before the countdown runs.
		game.update();
		idle(3001);
		game.update();
		// 61000 ms is past the 60 s MOST_WORDS limit, yet play goes on.
		idle(61000);
		game.update();
		assertEquals(GameState.PLAYING, game.getState());
		assertTrue(game.submitWord("COAT"));
	}

	@Test
	public void pauseHoldsOnlyItsOwnStateAndTheRunningClock() {
		Player[] players = players(PlayerType.HUMAN_LOCAL, PlayerType.COMPUTER);
		Game game = new Game(NO_VIEW, null, players, new GameMode[] { GameMode.CHAIN }, false, 0, "1.07", WORDS);
		game.update();
		game.update();
		game.update();
		assertEquals(GameState.GET_READY, game.getState());
		// Paused for 10 s during GET_READY; after resuming, 3001 ms more still reaches PLAYING.
		game.setPaused(true);
		idle(10000);
		game.setPaused(false);
		idle(3001);
		game.update();
		assertEquals(GameState.PLAYING, game.getState());
		// a turn-based round: after a pause only the controlling player's clock runs on
		game.setPaused(true);
		game.setPaused(false);
		idle(5000);
		// Player 0 holds the first turn of the CHAIN round, so only its clock shows the 5000 ms.
		assertEquals(5000, game.getClock(0).elapsedMillis());
		assertEquals(0, game.getClock(1).elapsedMillis());
		// the pause before the round no longer holds: scoring comes 2 s after the time up
		idle(40000);
		// 5000 + 40000 = 45000 ms of player 0's clock brings the round to its time up.
		game.update();
		assertEquals(GameState.AWAIT_TIMEUP, game.getState());
		idle(2001);
		game.update();
		assertEquals(GameState.RESULTS, game.getState());
	}

	@Test
	public void computerTakesALongWordWhenItHasNoShortOne() throws InterruptedException {
		// The only word has eight letters, beyond the short words the computer looks for first.
		WordDictionary longOnly = dictionary("COATINGS");
		Player[] players = players(PlayerType.HUMAN_LOCAL, PlayerType.COMPUTER);
		MessageProcessor link = new MessageProcessor();
		Game game = new Game(NO_VIEW, link, players, new GameMode[] { GameMode.MOST_WORDS }, false, 0, "1.07", longOnly);
		// skill 0 looks for words up to 4 letters
		AiPlayer computer = new AiPlayer(players, new GameMode[] { GameMode.MOST_WORDS }, 1, "1.07", longOnly);
		// Forty seconds of game time in steps of 50 ms.
		for (int t = 0; t < 40000; t += 50) {
			String message;
			// Each step passes the game's outgoing messages to the computer, then the computer's
			// replies into the game's incoming queue.
			while ((message = link.getMessage()) != null) {
				computer.receiveMessage(message);
			}
			while ((message = computer.getMessage()) != null) {
				link.addIncoming(message);
			}
			// on its own thread, so a computer that never settles on a word fails the test
			Thread turn = new Thread(computer::update);
			turn.setDaemon(true);
			turn.start();
			turn.join(5000);
			assertFalse("the computer is still choosing", turn.isAlive());
			game.update();
			idle(50);
		}
		// Within those 40 s, COATINGS must be there as player 1's word.
		assertTrue(find(game.getSubmissions(), "COATINGS", 1) != null);
	}

	@Test
	public void wordsKeepLettersAboveAscii() {
		// The last letter byte has its high bit set; the assertion expects the char with the same
		// code, so a byte must be read as unsigned.
		final byte[] text = { 'C', 'A', 'F', (byte) 0xC9, '\n' };
		WordDictionary dictionary = new WordDictionary(name -> new BufferedInputStream(new ByteArrayInputStream(text)),
				new String[] { "words" }, new byte[] { 1 });
		dictionary.loadDictionary();
		// Asked with the same byte 1 the list was given and a length of 4, the dictionary can
		// return only its one word.
		assertEquals("CAF\u00C9", dictionary.randomWord((byte) 1, 4).toString());
	}

	@Test
	public void boardsAskForAVowelOrAConsonantAfterAStreak() {
		TileBoard board = new TileBoard(8, 400);
		String letters = board.tilesText() + board.pendingText();
		// Across the tiles and the pending letters together, at most four non-vowels or three
		// vowels may stand in a row.
		assertFalse(letters, letters.matches(".*[^AEIOU]{5}.*"));
		assertFalse(letters, letters.matches(".*[AEIOU]{4}.*"));
	}
}
