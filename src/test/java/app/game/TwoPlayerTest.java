/*
 * Runs two Game objects as two phones linked by MessageProcessor queues: run hands each side's
 * outgoing messages to the other's incoming queue, updates both games and moves the shared clock
 * in 50 ms steps. The tests check that the round start, words, time up, advance and quit stay in
 * step on both sides, that turn-based rounds hand control back and forth, and how the computer
 * player's word and timing depend on its skill.
 */
package app.game;

import static app.game.GameRulesTest.NO_VIEW;
import static app.game.GameRulesTest.WORDS;
import static app.game.GameRulesTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.Game.GameState;
import app.game.Player.PlayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {
	/**
	 * One queue per side; nothing moves messages between them except run.
	 */
	private MessageProcessor hostLink = new MessageProcessor();
	private MessageProcessor guestLink = new MessageProcessor();
	private Game host;
	private Game guest;

	/** Two games as on two phones: each has its own players, the local one being its own id. */
	private void start(GameMode... rounds) {
		// The host's local player is 0 and the guest's is 1. clone gives each game its own rounds
		// array.
		host = new Game(NO_VIEW, hostLink, GameRulesTest.players(PlayerType.HUMAN_LOCAL, PlayerType.HUMAN_REMOTE),
				rounds.clone(), false, 0, "1.06", WORDS);
		guest = new Game(NO_VIEW, guestLink, GameRulesTest.players(PlayerType.HUMAN_REMOTE, PlayerType.HUMAN_LOCAL),
				rounds.clone(), false, 1, "1.06", WORDS);
	}

	/** Passes each side's messages to the other and updates both, for ms of game time. */
	private void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			String message;
			// Messages sent during a step are delivered at the start of the next one, so every
			// reply takes at least one 50 ms step.
			while ((message = hostLink.getMessage()) != null) {
				guestLink.addIncoming(message);
			}
			while ((message = guestLink.getMessage()) != null) {
				hostLink.addIncoming(message);
			}
			host.update();
			guest.update();
			idle(50);
		}
	}

	@Test
	public void gamesPlayTheSameRoundsOverMessages() {
		start(GameMode.MOST_WORDS, GameMode.SCRAMBLE);
		// 3500 ms covers the get-ready countdown plus the time the START message takes to arrive.
		run(3500);
		// START carries the round to the other side
		assertEquals(GameState.PLAYING, guest.getState());
		// The guest shows the host's tiles, so the round it plays came from the host.
		assertEquals(host.getLetterPool().tilesText(), guest.getLetterPool().tilesText());
		assertEquals(GameMode.MOST_WORDS, guest.getRoundType());
		assertEquals(60000, guest.getTimeLimit());

		host.submitWord("CAT");
		run(200);
		// The host's word reaches the guest as a submission of player 0.
		assertEquals("CAT", ((Submission) guest.getSubmissions().get(0)).getWord());
		assertEquals(guest.getPlayer(0), ((Submission) guest.getSubmissions().get(0)).getPlayer());
		// a word for someone else, a short START and an unknown type change nothing
		guestLink.addIncoming("0,SUBMIT,1,DOG,100");
		guestLink.addIncoming("0,START,1");
		guestLink.addIncoming("0,NOPE,0");
		run(300);
		assertEquals(1, guest.getSubmissions().size());
		assertEquals(GameState.PLAYING, guest.getState());
		assertEquals(0, guest.getRoundIndex());

		// TIMEUP: the round is scored once both times are up, the same on both sides
		run(62000);
		assertEquals(GameState.RESULTS, host.getState());
		assertEquals(GameState.RESULTS, guest.getState());
		// Both sides score player 0 the same 20: CAT's 10 plus the speed bonus.
		assertEquals(20, host.getScore(host.getPlayer(0)));
		assertEquals(20, guest.getScore(guest.getPlayer(0)));

		// ADVANCE: the host waits for the guest, whose results show 9 s
		host.advance();
		run(2000);
		// After 2 s the host still waits, because the guest's results are still on screen.
		assertEquals(GameState.AWAIT_ADVANCE, host.getState());
		run(8000);
		// By 10 s the guest's results have run out and the next round has begun.
		assertEquals(GameState.GET_READY, guest.getState());
		assertEquals(GameMode.SCRAMBLE, guest.getRoundType());
		// The pending letters match, so the SCRAMBLE round's letters also came from the host.
		assertEquals(host.getLetterPool().pendingText(), guest.getLetterPool().pendingText());

		// QUIT: the one who quits scores X on both sides
		guest.quit();
		assertEquals("X", guest.getScoreText(guest.getPlayer(1)));
		run(200);
		assertEquals(GameState.GAME_OVER, host.getState());
		assertEquals("X", host.getScoreText(host.getPlayer(1)));
		// Quitting costs 100 points.
		assertEquals(-100, host.getScore(host.getPlayer(1)));
	}

	@Test
	public void turnBasedRoundsPassControl() {
		start(GameMode.CHAIN, GameMode.REVEAL);
		run(3500);
		// The host, player 0, starts the CHAIN round.
		assertTrue(host.isLocalTurn());
		assertFalse(guest.isLocalTurn());
		assertFalse("not the guest's turn", guest.submitWord("CAT"));
		assertTrue(host.submitWord("CAT"));
		// Control passes at once on the sending side; the other side takes it only once the
		// message arrives.
		assertFalse(host.isLocalTurn());
		run(200);
		assertTrue(guest.isLocalTurn());
		assertTrue(guest.submitWord("TACO"));
		run(200);
		assertTrue(host.isLocalTurn());

		// the host's clock runs out on its turn, which ends the round for both
		run(45000);
		assertEquals(GameState.RESULTS, guest.getState());
		// 15 s more covers the results and the countdown into the REVEAL round.
		run(15000);
		assertEquals(GameMode.REVEAL, guest.getRoundType());
		assertTrue(host.isLocalTurn());
		// a letter of the word keeps control, a wrong one passes it
		assertTrue(host.submitWord("C"));
		assertTrue(host.isLocalTurn());
		assertFalse(host.submitWord("Z"));
		run(200);
		assertFalse(host.isLocalTurn());
		assertTrue(guest.isLocalTurn());
	}

	/** The first word the computer sends after its round starts, as "word,time". */
	private static String firstWord(int skill, String start, String hostMessage) {
		Player[] players = GameRulesTest.players(PlayerType.HUMAN_LOCAL, PlayerType.COMPUTER);
		// Replaces player 1 so that the computer plays with the skill given.
		players[1] = new Player(1, "C", PlayerType.COMPUTER, skill, 1500, 0L);
		// The computer is id 1 and runs alone: its messages come straight from this method, not
		// from a Game.
		AiPlayer computer = new AiPlayer(players, new GameMode[] { GameMode.MOST_WORDS }, 1, "1.07",
				GameRulesTest.dictionary("CAT ACT TAC DOG"));
		// The START message sets up the round the computer plays.
		computer.receiveMessage(start);
		for (int i = 0; i < 1000; i++) {
			// the host plays once the round runs on both sides
			if (i == 80) {
				computer.receiveMessage(hostMessage);
			}
			computer.update();
			String message;
			while ((message = computer.getMessage()) != null) {
				String[] fields = message.split(",");
				if (fields[1].equals("SUBMIT")) {
					// Returns the word and time fields of the first SUBMIT, skipping every other
					// message.
					return fields[3] + "," + fields[4];
				}
			}
			idle(50);
		}
		// null when no word comes within 1000 steps of 50 ms.
		return null;
	}

	@Test
	public void computerChoosesAndTakesTimeBySkill() {
		// three words of three letters: 9 s, plus 1 s for each skill below 6, plus up to 2 s
		String start = "0,START,0,MOST_WORDS,60000,CATXYZQW,,";
		for (int skill : new int[] { 1, 6 }) {
			String[] word = firstWord(skill, start, "0,H").split(",");
			assertTrue(word[0], word[0].matches("CAT|ACT|TAC"));
			long time = Long.parseLong(word[1]);
			// Skill 1 must take more than 9000 + 5000 = 14000 ms and at most 16050 ms; skill 6
			// more than 9000 and at most 11050. The extra 50 ms allows for the step size.
			long least = 9000 + 1000 * (6 - skill);
			assertTrue(skill + ": " + time, time > least && time <= least + 2050);
		}
		// In a reveal round, once it has the turn, skill 6 always picks the most common letter
		String reveal = "0,START,0,REVEAL,45000,ZQEXJKVW,,CAB";
		// The host's wrong letter Z hands the turn to the computer.
		assertEquals("E", firstWord(6, reveal, "0,SUBMIT,0,Z,100").split(",")[0]);
	}
}
