package app.game;

import app.game.MessageProcessor.MessageType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Game state machine driven by update(). It sends comma-separated messages that start with the
 * local player id.
 */
public class Game {

    private static final Logger log = Logger.getAnonymousLogger();

    /**
     * A round runs PREPARE_ROUND, GET_READY, PLAYING, AWAIT_TIMEUP, RESULTS, AWAIT_ADVANCE, then
     * PREPARE_ROUND again or GAME_OVER.
     */
    public enum GameState {

        // state when game is created
        INIT,

        // new round is being prepared
        PREPARE_ROUND,

        // displaying letter pool to players
        GET_READY,

        // players are actively making word submissions
        PLAYING,

        // waiting for all players to run out of time
        AWAIT_TIMEUP,

        // showing results after scoring the round
        RESULTS,

        // local player is ready and we're waiting for other players to catch up
        AWAIT_ADVANCE,

        // after all rounds completed or a player quit
        GAME_OVER
    }

    // constructor arguments
    private GameView view;
    // sends and receives game messages, may be null
    private MessageProcessor messages;
    /**
     * A player's position in this array is its player id. The per-player arrays use the same
     * index.
     */
    private Player[] players;
    private GameMode[] roundTypes;
    private boolean untimed;
    private int localPlayer;
    private String version;
    private WordDictionary dictionary;

    /**
     * Indexed by player id, then round index.
     */
    private int[][] scores;
    private CharGrid mask;
    private boolean[] timedOut;
    private boolean[] readyToAdvance;
    private boolean[] out;
    private boolean penalized;
    /**
     * The list is replaced each round and is locked while submissions are added and during the
     * reveal display loop.
     */
    private List submissions;
    private List validWords;

    private GameState state;
    private int roundIndex;
    // phase marker: -1 while playing, 0 after a time up, 1 when a round ended early
    private int phase;
    private long timeLimit;
    // index of the player with control in turn-based rounds
    private int controllingPlayer;

    // pausedTime and pauseStart are used for time spent paused
    // stateStartTime is the time the current state was entered
    // clocks keep track of how long each player has taken
    private Stopwatch[] clocks;
    private long stateStartTime;
    private long pausedTime = 0;
    private long pauseStart = 0;

    // hidden word of reveal rounds and the letter pool
    private TypedText puzzleWord;
    private TileBoard letterPool;

    // last submitted word, shown for a number of ticks
    private Submission lastSubmission;
    private int ticksSinceSubmit;

    /**
     * Delays in milliseconds, measured from the state start: 3 s in GET_READY, 2 s in AWAIT_TIMEUP
     * and 9 s in RESULTS.
     */
    private long readyDelay = 3000;
    private long timeUpDelay = 2000;
    private long resultsDelay = 9000;

    /**
     * Constructor instantiates a game, the state is set on the first update.
     *
     * @param view         GameView implementation
     * @param messages     MessageProcessor implementation with incoming/outgoing message queues
     * @param players      participants, each identified by its player id
     * @param roundTypes   the different types of rounds comprising the game
     * @param untimed      set to true when player should be given unlimited time
     * @param localPlayer  local player id (references the position in the 'players' array)
     * @param version      application version string
     * @param dictionary   word dictionary
     */
    public Game(GameView view, MessageProcessor messages, Player[] players, GameMode[] roundTypes, boolean untimed,
                int localPlayer, String version, WordDictionary dictionary) {
        this.view = view;
        this.messages = messages;
        this.players = players;
        this.roundTypes = roundTypes;
        this.untimed = untimed;
        this.localPlayer = localPlayer;
        this.version = version;
        this.dictionary = dictionary;
        this.init();
    }

    /**
     * Loads the dictionary if needed. Once loaded, we send the local player data and prepare the first round.
     */
    private void initialize() {
        // initialize() runs on every update while the state is INIT. It keeps waiting until the
        // dictionary reports loaded, then moves to PREPARE_ROUND.
        if (!dictionary.isLoaded()) {
            dictionary.loadAsync();
        } else {
            if (messages != null) {
                // announce local player data
                messages.addMessage(localPlayer + "," + MessageType.PLAYERDATA.name() + "," + localPlayer + "," + players[localPlayer].getSeat());
            }
            setState(GameState.PREPARE_ROUND);
        }
    }

    /**
     * Refreshes the letter pool and clears the last submitted word after a number of ticks.
     */
    private void tickPlaying() {
        letterPool.refreshAll();
        if (ticksSinceSubmit >= 0) {
            ticksSinceSubmit++;
        }
        // The last word stays on display for 16 ticks. A value of -1 stops the counter until the
        // next submission sets it to 0.
        if (this.ticksSinceSubmit > 15) {
            ticksSinceSubmit = -1;
            lastSubmission = null;
            this.updateDisplay();
        }
    }

    /**
     * Transfers control of the game to the next player after a submission except for a good submission in a REVEAL
     * round. We also skip this step if the next player's time is already over.
     *
     * @param player     player who made the submission
     * @param submission the submission
     */
    private void passControl(Player player, Submission submission) {
        // Turn passing applies only to multiplayer turn-based rounds, which are the ones where
        // isTurnBased() is true.
        if (players.length == 1) {
            return;
        }
        if (!this.getRoundType().isTurnBased()) {
            return;
        }
        // in a reveal round we keep control after a successful submission
        if (getRoundType() == GameMode.REVEAL && submission.getStatus() == Submission.SubmissionStatus.GOOD) {
            return;
        }
        int nextPlayer = nextPlayer(player.getPlayerId());
        // When the next player's time is already spent, control stays with the submitting player.
        if (clocks[nextPlayer].elapsedMillis() > timeLimit) {
            return;
        }
        controllingPlayer = nextPlayer;
        clocks[player.getPlayerId()].stop();
        // Only the local clock is started here. The submitting player's clock is stopped in every
        // case.
        if (controllingPlayer == localPlayer) {
            clocks[controllingPlayer].start();
        }
        log.info("Player " + controllingPlayer + " has control");
    }

    /**
     * Determines whose turn is next in round robin order.
     *
     * @param playerIndex id of the current player
     */
    private int nextPlayer(int playerIndex) {
        // Round robin wraps to 0. With two players, 0 passes to 1 and 1 passes to 0.
        return playerIndex < players.length - 1 ? playerIndex + 1 : 0;
    }

    /**
     * Advances to the next round, creates its letter pool and mask, sends a 'START' message and transitions to the
     * GET_READY state.
     */
    private void startRound() {
        TypedText plainWord;
        roundIndex++;
        CharGrid grid;
        timeLimit = getRoundType().getTimeoutMillis();
        if (untimed) {
            // One hour in milliseconds.
            timeLimit = 3600000;
        }
        if (getRoundType() == GameMode.LONGEST_WORD || getRoundType() == GameMode.MOST_WORDS) {
            plainWord = dictionary.randomWord((byte) 1, 8);
            // start word derived from the plain word serves as initial letter pool
            String startWord = dictionary.shuffle(plainWord);
            letterPool = new TileBoard(8, startWord);
            log.info("next round plainWord=" + plainWord + " startWord=" + startWord);
            if (players.length == 1) {
                // complete list of words available from the letters for comparing with words in round results
                loadWords(startWord);
            }
            // letter mask is entirely clear
            grid = new CharGrid(8);
            mask = grid;
        } else if (getRoundType() == GameMode.SCRAMBLE || getRoundType() == GameMode.CHAIN) {
            letterPool = new TileBoard(8, 0x7F);
            grid = new CharGrid(8);
            mask = grid;
        } else if (getRoundType() == GameMode.REVEAL) {
            // puzzle word serves as hidden word
            if (this.version.compareTo("1.07") >= 0 && Math.random() >= 0.6) {
                plainWord = dictionary.randomWord((byte) 1, 7);
            } else {
                plainWord = dictionary.randomWord((byte) 1, 8);
            }
            List lettersList = LetterFactory.instance().letters();
            Collections.shuffle(lettersList);
            letterPool = new TileBoard(8, LetterFactory.pool(lettersList));
            // letter mask has one slot per letter of the puzzle word
            grid = new CharGrid(plainWord.length());
            mask = grid;
            puzzleWord = plainWord;
        }
        submissions = new ArrayList();
        if (messages != null) {
            // Fields after the message type run round index, type, limit, tiles, pending letters
            // and puzzle word, the same order as the parameters of loadRound.
            messages.addMessage(
                    localPlayer +
                            "," + MessageType.START.name() +
                            "," + this.roundIndex +
                            "," + getRoundType().name() +
                            "," + timeLimit +
                            "," + letterPool.tilesText() +
                            "," + letterPool.pendingText() +
                            "," + TypedText.toStringOrEmpty(puzzleWord));
        }
        setState(GameState.GET_READY);
    }

    /**
     * Stops the clocks for the current round and marks all players as timed out.
     */
    private void endRoundEarly() {
        // Phase 1 marks a round that ended before time ran out.
        phase = 1;
        int i;
        for (i = 0; i < players.length; ++i) {
            clocks[i].stop();
        }
        // Everyone counts as timed out, so scoring can start after timeUpDelay.
        Arrays.fill(timedOut, true);
        setState(GameState.AWAIT_TIMEUP);
    }

    /**
     * Confirms an unchecked submission. In MOST_WORDS rounds a word already submitted earlier is marked BAD; on equal
     * timestamps the player with the lower id keeps the word.
     *
     * @param candidate submission to check
     * @param type round type - duplicates only matter for most words
     */
    private void markDuplicates(Submission candidate, GameMode type) {
        // Submissions that already have a status are left alone, so scoring the same list again
        // does not change their status.
        if (candidate.getStatus() == Submission.SubmissionStatus.UNCONFIRMED) {
            // starting assumption is it's valid
            candidate.setStatus(Submission.SubmissionStatus.GOOD);
            if (type == GameMode.MOST_WORDS) {
                // Each candidate is compared with every other submission. It turns BAD if another
                // player sent the same word earlier, or at the same time with a lower id.
                for (Submission submission : (List<Submission>) submissions) {
                    if (candidate != submission) {
                        if (submission.getWord().equals(candidate.getWord())) {
                            // for MOST_WORDS earlier received time wins
                            if (submission.getTimestamp() < candidate.getTimestamp()) {
                                candidate.setStatus(Submission.SubmissionStatus.BAD);
                                log.info(candidate + " set to BAD");
                            } else if (submission.getTimestamp() == candidate.getTimestamp() && submission.getPlayer()
                                    .getPlayerId() < candidate.getPlayer().getPlayerId()) {
                                // lower player id wins ties
                                candidate.setStatus(Submission.SubmissionStatus.BAD);
                                log.info(candidate + " set to BAD");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty word is a penalty. In REVEAL rounds a word is good when one of its letters is in the puzzle word;
     * in CHAIN rounds and practice mode every word is good.
     *
     * @param candidate most recently added submission
     */
    private void validateSubmission(Submission candidate, GameMode type) {
        // Only UNCONFIRMED submissions are settled here. In multiplayer rounds other than REVEAL
        // and CHAIN, a non-empty word stays UNCONFIRMED until markDuplicates runs during scoring.
        if (candidate.getStatus() == Submission.SubmissionStatus.UNCONFIRMED) {
            if (candidate.getWord().length() == 0) {
                candidate.setStatus(Submission.SubmissionStatus.PENALTY);
                penalized = true;
            } else if (getRoundType() == GameMode.REVEAL) {
                candidate.setStatus(Submission.SubmissionStatus.BAD);
                // A single shared letter is enough. Once GOOD, later letters cannot turn the
                // status back to BAD.
                for (char c : candidate.getWord().toCharArray()) {
                    for (int i = 0; i < puzzleWord.length(); ++i) {
                        if (puzzleWord.charAt(i) == c) {
                            candidate.setStatus(Submission.SubmissionStatus.GOOD);
                        }
                    }
                }
            } else if (getRoundType() == GameMode.CHAIN || players.length == 1) {
                // Chain and practice mode don't need to be validated
                candidate.setStatus(Submission.SubmissionStatus.GOOD);
            }
        }
    }

    /**
     * Clears the letter pool, computes scores for the round and updates the UI accordingly.
     */
    private void scoreRound() {
        // Tiles are released before scoring, so the display shows the pool rather than a partial
        // word.
        letterPool.releaseAll();
        boolean showBonus;
        this.updateDisplay();
        for (Player player : this.players) {
            // Round scores are zeroed first because the loops below add to them.
            scores[player.getPlayerId()][roundIndex] = 0;
        }
        for (Submission submission : (List<Submission>) submissions) {
            markDuplicates(submission, this.getRoundType());
        }

        if (getRoundType() == GameMode.LONGEST_WORD) {
            // The first two array positions are scored directly as scores[0] and scores[1]. This
            // relies on a player's id being its position in the players array.
            Submission player1Submission = Submission.longestFor(submissions, players[0]);
            Submission player2Submission = null;
            if (players.length > 1) {
                player2Submission = Submission.longestFor(submissions, players[1]);
            }
            if (player1Submission != null && player2Submission == null) {
                // Integer division gives the speed bonus. With a 60000 ms timeout, a word at 30000
                // ms gets 110 - 300000 / 60000 = 105, and a word at the timeout gets 100.
                int bonus = 110 - (int) player1Submission.getTimestamp() * 10 / (int) GameMode.LONGEST_WORD.getTimeoutMillis();
                player1Submission.setScores(Submission.lengthScore(player1Submission), bonus);
            } else if (player1Submission == null && player2Submission != null) {
                int bonus = 110 - (int) player2Submission.getTimestamp() * 10 / (int) GameMode.LONGEST_WORD.getTimeoutMillis();
                player2Submission.setScores(Submission.lengthScore(player2Submission), bonus);
            } else if (player1Submission != null && player2Submission != null) {
                if (player1Submission.getWord().length() > player2Submission.getWord().length()) {
                    // only the longer word gets the speed bonus
                    int bonus = 110 - (int) player1Submission.getTimestamp() * 10 / (int) GameMode.LONGEST_WORD.getTimeoutMillis();
                    player1Submission.setScores(Submission.lengthScore(player1Submission), bonus);
                    player2Submission.setScores(Submission.lengthScore(player2Submission), 0);
                } else if (player1Submission.getWord().length() < player2Submission.getWord().length()) {
                    int bonus = 110 - (int) player2Submission.getTimestamp() * 10 / (int) GameMode.LONGEST_WORD.getTimeoutMillis();
                    player1Submission.setScores(Submission.lengthScore(player1Submission), 0);
                    player2Submission.setScores(Submission.lengthScore(player2Submission), bonus);
                } else if (player1Submission.getWord().length() == player2Submission.getWord().length()) {
                    int bonus1 = 110 - (int) player1Submission.getTimestamp() * 10 / (int) GameMode.LONGEST_WORD.getTimeoutMillis();
                    int bonus2 = 110 - (int) player2Submission.getTimestamp() * 10 / (int) GameMode.LONGEST_WORD.getTimeoutMillis();
                    // equal lengths get half of their speed bonus each
                    player1Submission.setScores(Submission.lengthScore(player1Submission), bonus1 / 2);
                    player2Submission.setScores(Submission.lengthScore(player2Submission), bonus2 / 2);
                }
            }
            if (player1Submission != null) {
                scores[0][roundIndex] += player1Submission.getTotalScore();
            }
            if (player2Submission != null) {
                scores[1][roundIndex] += player2Submission.getTotalScore();
            }
        } else if (getRoundType() == GameMode.MOST_WORDS || getRoundType() == GameMode.SCRAMBLE || getRoundType() == GameMode.CHAIN) {
            Submission bestSubmission = null;
            int bonus;
            if (getRoundType() == GameMode.MOST_WORDS || getRoundType() == GameMode.SCRAMBLE) {
                // CHAIN leaves the best submission null, so no submission gets a bonus.
                bestSubmission = Submission.earliestFor(submissions, null);
            }
            for (Submission submission : (List<Submission>) submissions) {
                showBonus = submission == bestSubmission;
                // Only the earliest submission gets a bonus: 10 minus whole elapsed seconds, never
                // below 0. A word at 3500 ms gets 10 - 3 = 7, and from 10000 ms on it gets 0.
                bonus = showBonus ? Math.max(0, 10 - (int) submission.getTimestamp() / 1000) : 0;
                submission.setScores(Submission.lengthScore(submission), bonus);
                scores[submission.getPlayer().getPlayerId()][roundIndex] += submission.getTotalScore();
            }
        } else if (getRoundType() == GameMode.REVEAL) {
            Submission bestSubmission = Submission.latestFor(submissions, null);
            int bonus = 0;
            for (Submission submission : (List<Submission>) submissions) {
                if (submission.getStatus() == Submission.SubmissionStatus.GOOD) {
                    // Only the latest submission gets the 50-point bonus.
                    bonus = (submission == bestSubmission) ? 50 : 0;
                    // GOOD submissions score their letter sum. Any other status costs 10 points.
                    submission.setScores(Submission.letterSum(submission), bonus);
                } else {
                    submission.setScores(-10, 0);
                }
                scores[submission.getPlayer().getPlayerId()][roundIndex] += submission.getTotalScore();
            }
        }
        setState(GameState.RESULTS);
    }

    /**
     * Transition from GET_READY to PLAYING, occurring a few seconds after the round was prepared. Resets clocks and
     * the flags for time up and advancing.
     */
    private void startPlaying() {
        // Phase -1 marks active play.
        phase = -1;
        int i;
        for (i = 0; i < timedOut.length; ++i) {
            timedOut[i] = false;
        }
        for (i = 0; i < readyToAdvance.length; ++i) {
            // new round so we're not ready to advance
            readyToAdvance[i] = false;
        }
        // Penalties are tracked per round.
        penalized = false;
        if (this.getRoundType().isTurnBased()) {
            // turn-based round: player 0 starts with control
            for (Stopwatch clock : clocks) {
                clock.reset();
            }
            // Player 0 always opens a turn-based round.
            this.controllingPlayer = 0;
            clocks[0].start();
            // Read right after the start, so the TIME message carries the local clock value at the
            // start of the round.
            long elapsed = clocks[localPlayer].elapsedMillis();
            if (messages != null) {
                messages.addMessage(localPlayer + "," + MessageType.TIME.name() + "," + localPlayer + "," + elapsed);
            }
        } else {
            // every player's clock runs
            for (Stopwatch clock : clocks) {
                clock.reset();
                clock.start();
            }
        }
        setState(GameState.PLAYING);
    }

    /**
     * Stops the local clock, flags the local player as timed out, sends a 'TIMEUP' message and updates the UI.
     */
    private void onTimeUp() {
        // Phase 0 marks a round that ended by time up.
        phase = 0;
        clocks[localPlayer].stop();

        if (players.length > 1 && this.getRoundType().isTurnBased()) {
            // an empty submission ends the round for everyone
            addSubmission(Player.findById(players, localPlayer), "", timeLimit);
            Arrays.fill(timedOut, true);
        } else if (players.length == 1 && getRoundType() == GameMode.REVEAL) {
            addSubmission(Player.findById(players, localPlayer), "", timeLimit);
            Arrays.fill(timedOut, true);
        } else {
            this.timedOut[localPlayer] = true;
        }

        if (players.length > 1 && this.getRoundType() == GameMode.REVEAL) {
            StringBuilder revealPartialWord = new StringBuilder();
            // Slots still at weight 0 were not revealed by either player.
            for (int i = 0; i < mask.capacity(); ++i) {
                if (mask.weightAt(i) == 0) {
                    revealPartialWord.append(puzzleWord.charAt(i));
                }
            }
            // the still hidden letters are submitted for the next player
            addSubmission(Player.nextAfter(players, localPlayer), revealPartialWord.toString(), timeLimit);
        }

        if (messages != null) {
            messages.addMessage(localPlayer + "," + MessageType.TIMEUP.name() + "," + localPlayer);
        }
        setState(GameState.AWAIT_TIMEUP);
        this.updateDisplay();
    }

    /**
     * Changes the state, records its start time and notifies the view.
     * @param newState new state
     */
    private void setState(GameState newState) {
        this.state = newState;
        // Every state change restarts the time getElapsed measures, and earlier pauses no longer count.
        stateStartTime = System.currentTimeMillis();
        pausedTime = 0;
        this.view.onStateChanged(newState);
    }

    /**
     * Stops all clocks while playing.
     */
    private void pauseClocks() {
        if (state == GameState.PLAYING) {
            for (Stopwatch clock : clocks) {
                clock.stop();
            }
        }
    }

    /**
     * Restarts the clocks while playing: all of them, or in a turn-based round the controlling player's.
     */
    private void resumeClocks() {
        if (state == GameState.PLAYING) {
            for (Stopwatch clock : clocks) {
                if (!getRoundType().isTurnBased() || clock == clocks[controllingPlayer]) {
                    clock.start();
                }
            }
        }
    }

    /**
     * Updates the letters, weights and marks of the mask and refreshes the UI.
     */
    private void updateDisplay() {
        String lastWord;
        int weight;
        if (this.getRoundType() == GameMode.REVEAL) {
            for (int i = 0; i < puzzleWord.length(); ++i) {
                char letterAt = puzzleWord.charAt(i);
                synchronized (submissions) {
                    for (Submission submission : (List<Submission>) submissions) {
                        for (char submittedLetter : submission.getWord().toCharArray()) {
                            // Empty penalty words reveal nothing.
                            if (submission.getWord().length() > 0 && letterAt == submittedLetter) {
                                this.mask.setLetter(i, letterAt);
                                // weight determines color and shows which player a specific character belongs to
                                weight = submission.getPlayer().getType() == Player.PlayerType.HUMAN_LOCAL ? 1 : 2;
                                this.mask.setWeight(i, weight);
                                // Only letters from the most recent submission are marked.
                                this.mask.setMarked(i, submission == this.lastSubmission);
                            }
                        }
                    }
                }
                // after time is up, show the remaining hidden letters in a neutral color
                if (state == GameState.AWAIT_TIMEUP && mask.letterAt(i) != letterAt) {
                    mask.setLetter(i, letterAt);
                    mask.setWeight(i, 0);
                }
            }
            // shows the last submitted word using the weight to show its origin
        } else if (lastSubmission != null) {
            lastWord = lastSubmission.getWord();
            weight = lastSubmission.getPlayer().getType() == Player.PlayerType.HUMAN_LOCAL ? 1 : 2;
            for (int j = 0; j < mask.capacity(); ++j) {
                if (j < lastWord.length()) {
                    mask.setLetter(j, lastWord.charAt(j));
                    mask.setWeight(j, weight);
                    mask.setMarked(j, weight != 0);
                } else {
                    // The character 0 leaves a slot blank.
                    mask.setLetter(j, (char)0);
                    mask.setWeight(j, 0);
                    mask.setMarked(j, false);
                }
            }
        } else {
            // no recent submission, show the letter pool
            lastWord = this.letterPool.orderedText();
            weight = 0;
            for (int j = 0; j < mask.capacity(); ++j) {
                if (j < lastWord.length()) {
                    mask.setLetter(j, lastWord.charAt(j));
                    mask.setWeight(j, weight);
                    mask.setMarked(j, false);
                } else {
                    mask.setLetter(j, (char)0);
                    mask.setWeight(j, 0);
                    mask.setMarked(j, false);
                }
            }
        }
        this.view.refresh();
    }

    /**
     * Sends the final scores, where 'X' indicates a player quit, and ends the game.
     */
    private void endGame() {
        if (players.length >= 2) {
            // Only the first two players are reported. A player who quit is sent as X.
            String score1 = out[0] ? "X" : String.valueOf(getScore(players[0]));
            String score2 = out[1] ? "X" : String.valueOf(getScore(players[1]));
            if (messages != null) {
                messages.addMessage(localPlayer + "," + MessageType.GAMEOVER.name() + "," + score1 + "," + score2);
            }
        }
        setState(GameState.GAME_OVER);
    }

    /**
     * Loads the words that can be formed from the given letters, used in practice mode.
     * @param  letters letters of the letter pool
     */
    private synchronized void loadWords(String letters) {
        validWords = dictionary.findDerivedWords(letters, (byte) 2, 12);
    }

    public int getScore(Player player) {
        if (out[player.getPlayerId()]) {
            // A player who quit scores -100 regardless of round scores.
            return -100;
        } else {
            int total = 0;
            for (int i = 0; i < roundTypes.length; ++i) {
                total += scores[player.getPlayerId()][i];
            }
            return total;
        }
    }

    public String getScoreText(Player player) {
        return out[player.getPlayerId()] ? "X" : String.valueOf(getScore(player));
    }
    public boolean isLocalTurn() {
        return !getRoundType().isTurnBased() || controllingPlayer == localPlayer;
    }
    public boolean isPaused() {
        // Zero means not paused, so the pause start must be a nonzero clock reading.
        return pauseStart != 0;
    }
    public boolean isPenalized() {
        return penalized;
    }
    public boolean isUntimed() {
        return untimed;
    }

    /**
     * Prepares a round from a 'START' message.
     *
     * @param roundIndex round index
     * @param type round type
     * @param timeLimit time limit in milliseconds
     * @param poolLetters letter pool text
     * @param pendingLetters pending letters of the letter pool
     * @param puzzle puzzle word
     */
    protected void loadRound(int roundIndex, GameMode type, long timeLimit, String poolLetters, String pendingLetters, String puzzle) {
        this.roundIndex = roundIndex;
        // The received type overwrites the local entry, so getRoundType() on this side matches the
        // sender's round.
        this.roundTypes[roundIndex] = type;
        this.timeLimit = timeLimit;
        if (getRoundType() == GameMode.LONGEST_WORD || getRoundType() == GameMode.MOST_WORDS) {
            letterPool = new TileBoard(8, poolLetters);
            mask = new CharGrid(8);
        } else if (getRoundType() == GameMode.SCRAMBLE || getRoundType() == GameMode.CHAIN) {
            letterPool = new TileBoard(poolLetters, pendingLetters);
            mask = new CharGrid(8);
        } else if (getRoundType() == GameMode.REVEAL) {
            letterPool = new TileBoard(poolLetters, pendingLetters);
            // letter mask has one slot per letter of the puzzle word
            puzzleWord = new TypedText(puzzle, (byte) 0);
            mask = new CharGrid(puzzleWord.length());
        }
        submissions = new ArrayList();
        setState(GameState.GET_READY);
    }

    public synchronized void quit() {
        if (state != GameState.GAME_OVER) {
            // Marking the local player out makes the final score X and -100.
            out[localPlayer] = true;
            if (messages != null) {
                messages.addMessage(localPlayer + "," + MessageType.QUIT.name() + "," + localPlayer);
            }
            endGame();
        }
    }

    /**
     * Ends the game because another player quit.
     * @param opponent player who quit
     */
    public void eliminate(Player opponent) {
        if (state != GameState.GAME_OVER) {
            out[opponent.getPlayerId()] = true;
            endGame();
        }
    }
    public void setPaused(boolean paused) {
        // Pausing is ignored when a remote human plays.
        if (Player.findRemoteHuman(players) != null) {
            // multiplayer game
            return;
        }
        if (paused && !isPaused()) {
            pauseStart = System.currentTimeMillis();
        } else if (!paused && isPaused()) {
            // Finished pauses add up in pausedTime, which getElapsed subtracts.
            long totalPause = System.currentTimeMillis() - pauseStart;
            pausedTime += totalPause;
            pauseStart = 0;
        }
        if (paused) {
            pauseClocks();
        } else {
            resumeClocks();
        }
    }
    public boolean releaseLastLetter() {
        if (letterPool.releaseHighest()) {
            this.updateDisplay();
            return true;
        } else {
            return false;
        }
    }
    public boolean selectLetter(char letter){
        for (int i = 0; i < letterPool.size(); ++i) {
            TileBoard.Tile tile = letterPool.tileAt(i);
            // Slot -1 means the tile is not placed. The first unplaced tile with that letter is
            // chosen.
            if (tile.getSlot() == -1 && tile.getLetter() == letter) {
                return selectTile(i);
            }
        }
        return false;
    }

    public boolean selectTile(int index) {
        if (letterPool.place(index)) {
            this.updateDisplay();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets scores, clocks and flags for a new game.
     */
    public void init() {
        // 2-dimensional arrays have player as first index, round index as second index
        scores = (int[][])Array.newInstance(int.class, new int[]{players.length, roundTypes.length});
        clocks = new Stopwatch[players.length];
        for (int i = 0; i < clocks.length; ++i) {
            clocks[i] = new Stopwatch();
        }
        timedOut = new boolean[players.length];
        readyToAdvance = new boolean[players.length];
        out = new boolean[players.length];
        penalized = false;
        // A null state makes the next update enter INIT.
        state = null;
        // -1 keeps getRoundType() null until startRound or loadRound sets a round.
        roundIndex = -1;
        validWords = null;
        log.info("Created game with rounds: " + GameMode.toCsv(roundTypes));
    }

    /**
     * Checks the word and if accepted, adds it to the submissions list. A non-empty word is rejected when the time is
     * over, when it isn't valid for the round or when the player already submitted it.
     *
     * @param  word  untrimmed word
     * @return       true unless the submission is BAD
     */
    public boolean submitWord(String word) {
        if (!isLocalTurn()) {
            return false;
        }
        Player player = Player.findById(players, localPlayer);
        // The local clock's elapsed time capped at the limit. With a 60000 ms limit and 65000 ms on
        // the clock, it is 60000.
        long timeUsed = Math.min(timeLimit, clocks[localPlayer].elapsedMillis());

        if (word.length() > 0) {
            boolean reject;
            if (timeUsed >= timeLimit) {
                reject = true;
            } else if (getRoundType() == GameMode.REVEAL) {
                // Reveal rounds take only single letters.
                reject = (word.length() != 1);
            } else {
                reject = (dictionary.find(word) == null);
            }
            if (!reject) {
                for (Submission submission : (List<Submission>) submissions) {
                    // reject identical submissions
                    if (submission.getWord().equals(word) && submission.getPlayer() == player) {
                        reject = true;
                        break;
                    }
                }
            }
            if (reject) {
                // A rejected word returns its tiles to the pool.
                letterPool.releaseAll();
                updateDisplay();
                return false;
            }
        }

        Submission candidate = new Submission(player, word, timeUsed, Submission.SubmissionStatus.UNCONFIRMED);
        this.validateSubmission(candidate, this.getRoundType());
        synchronized (submissions) {
            submissions.add(candidate);
        }
        lastSubmission = candidate;
        ticksSinceSubmit = 0;

        // Scramble refills the whole pool, chain and reveal refill by tile state, and the other
        // modes stamp the placed tiles before releasing them.
        if (getRoundType() == GameMode.SCRAMBLE) {
            letterPool.refill(true);
        } else if (getRoundType() == GameMode.CHAIN) {
            letterPool.refillPlaced(true);
        } else if (getRoundType() == GameMode.REVEAL) {
            letterPool.refillPlaced(false);
            letterPool.refillUnplaced(true);
        } else {
            letterPool.stampPlaced();
            letterPool.releaseAll();
        }
        this.updateDisplay();
        log.info("Letter Pool (" + localPlayer + ") :" + letterPool.tilesText() + ":" + letterPool.pendingText());

        // Control passes after the display update and before the SUBMIT message is queued.
        this.passControl(player, candidate);
        this.view.showSubmission(candidate);
        if (messages != null) {
            messages.addMessage(localPlayer + "," + MessageType.SUBMIT.name() + "," + player.getPlayerId() + "," + word + "," + timeUsed);
        }
        // True for GOOD, PENALTY and still UNCONFIRMED submissions.
        return candidate.getStatus() != Submission.SubmissionStatus.BAD;
    }

    /**
     * Adds a submission of any player without the checks of submitWord.
     *
     * @param player player who submitted the word
     * @param word submitted word, may be empty
     * @param time time of the submission
     */
    protected void addSubmission(Player player, String word, long time) {
        Submission candidate = new Submission(player, word, time, Submission.SubmissionStatus.UNCONFIRMED);
        this.validateSubmission(candidate, this.getRoundType());
        synchronized (submissions) {
            submissions.add(candidate);
        }
        // In turn-based rounds the submitted word is spelled again from this side's pool, so both
        // sides take and refill the same tiles. Penalties skip this, since an empty word selects
        // nothing.
        if (this.getRoundType().isTurnBased()) {
            if (candidate.getStatus() != Submission.SubmissionStatus.PENALTY) {
                lastSubmission = candidate;
                ticksSinceSubmit = 0;
                letterPool.releaseAll();
                // When the word cannot be formed from the pool, the pool is released unchanged and
                // only a warning is logged.
                boolean match = letterPool.spell(word);
                if (match) {
                    if (getRoundType() == GameMode.CHAIN) {
                        letterPool.refillPlaced(true);
                    } else if (getRoundType() == GameMode.REVEAL) {
                        letterPool.refillPlaced(false);
                        letterPool.refillUnplaced(true);
                    }
                } else {
                    log.warning("Failed to select word " + word + " from letter pool " + letterPool.tilesText());
                    letterPool.releaseAll();
                }
            }
            // The local clock is reported after every turn-based submission, including the other
            // player's.
            long elapsed = clocks[localPlayer].elapsedMillis();
            if (messages != null) {
                messages.addMessage(localPlayer + "," + MessageType.TIME.name() + "," + localPlayer + "," + elapsed);
            }
        }
        this.updateDisplay();
        log.info("Letter Pool (" + localPlayer + ") :" + letterPool.tilesText() + ":" + letterPool.pendingText());
        this.passControl(player, candidate);
        this.view.showSubmission(candidate);
    }

    /**
     * Called when the local player is ready for the next round.
     */
    public void advance() {
        readyToAdvance[localPlayer] = true;
        if (messages != null) {
            messages.addMessage(localPlayer + "," + MessageType.ADVANCE.name() + "," + localPlayer);
        }
        setState(GameState.AWAIT_ADVANCE);
    }

    /**
     * Handles a player's time running out.
     * @param player timed out player
     */
    protected void onPlayerTimeUp(Player player) {
        phase = 0;
        clocks[player.getPlayerId()].stop();

        if (players.length > 1 && this.getRoundType().isTurnBased()) {
            // an empty submission ends the round for everyone
            addSubmission(player, "", timeLimit);
            Arrays.fill(timedOut, true);
            // In turn-based multiplayer rounds, one player's time up ends the round for everyone.
            setState(GameState.AWAIT_TIMEUP);
        } else {
            this.timedOut[player.getPlayerId()] = true;
        }

        // the local player gets the still hidden letters in reveal rounds
        if (players.length > 1 && this.getRoundType() == GameMode.REVEAL) {
            StringBuilder revealPartialWord = new StringBuilder();
            for (int i = 0; i < mask.capacity(); ++i) {
                if (mask.weightAt(i) == 0) {
                    revealPartialWord.append(puzzleWord.charAt(i));
                }
            }
            // The still hidden letters are credited to the local player.
            addSubmission(Player.findById(players, localPlayer), revealPartialWord.toString(), timeLimit);
        }
    }

    /**
     * Marks a player as ready for the next round.
     * @param player player who advanced
     */
    protected void markAdvanced(Player player) {
        readyToAdvance[player.getPlayerId()] = true;
    }

    /**
     * Called by the game loop for all states including INIT.
     */
    public void update() {
        long elapsed = getElapsed();

        // Incoming messages are handled only once the game has left INIT and the dictionary is
        // loaded.
        if (state != null && state != GameState.INIT && dictionary.isLoaded()) {
            // process pending messages and change state accordingly
            if (messages != null) {
                messages.processMessage(this, view);
            }
        }
        // A keep-alive is queued whenever the outgoing messages have been idle for more than 8000 ms.
        if (messages != null && messages.getIdleTime() > 8000) {
            // keep-alive message when idle
            messages.addMessage(localPlayer + "," + MessageType.H.name());
        }

        if (state != null) {
            if (state == GameState.INIT) {
                this.initialize();
            } else if (state == GameState.PREPARE_ROUND) {
                // Only player 0 starts rounds. Other players stay in PREPARE_ROUND until a START
                // message reaches loadRound.
                if (localPlayer == 0) {
                    startRound();
                }
            } else if (this.state == GameState.GET_READY) {
                if (elapsed > readyDelay) {
                    startPlaying();
                }
            }
            // when *your* clock is up (not other player)
            else if (this.state == GameState.PLAYING) {
                tickPlaying();
                // When countUpper matches the puzzle word length, the round ends for everyone
                // without waiting for the clocks.
                if (getRoundType() == GameMode.REVEAL && mask.countUpper() == puzzleWord.length()) {
                    endRoundEarly();
                }
                if (clocks[localPlayer].elapsedMillis() >= timeLimit) {
                    onTimeUp();
                }
            } else if (this.state == GameState.AWAIT_TIMEUP) {
                tickPlaying();
                // After timeUpDelay, scoring waits until every player is flagged timed out.
                if (elapsed > timeUpDelay) {
                    boolean playersDone = true;
                    for (boolean done : timedOut) {
                        playersDone &= done;
                    }
                    if (playersDone) {
                        scoreRound();
                    }
                }
            } else if (state == GameState.RESULTS) {
                // Only multiplayer games advance on their own after resultsDelay. In single
                // player, RESULTS lasts until advance() is called.
                if (players.length > 1 && elapsed > resultsDelay) {
                    advance();
                }
            } else if (state == GameState.AWAIT_ADVANCE) {
                // After the last round, the game ends without waiting for the other players to be
                // ready.
                if (roundIndex == roundTypes.length - 1) {
                    endGame();
                } else {
                    boolean allReady = true;
                    for (boolean ready : readyToAdvance) {
                        allReady &= ready;
                    }
                    if (!allReady) {
                        return;
                    }
                    setState(GameState.PREPARE_ROUND);
                }
            }
        } else {
            // A null state, set by init(), becomes INIT on the first update.
            setState(GameState.INIT);
        }
    }

    /**
     * Sets the time limit to the time taken by the local player.
     */
    public void endLocalTime() {
        long timeUsed = clocks[localPlayer].elapsedMillis();
        // Setting the limit to the time already taken makes the PLAYING check in update() call
        // onTimeUp on the next update while the local clock runs.
        timeLimit = timeUsed;
    }

    /**
     * Returns round type for current round.
     *
     * @return current round type or null when no round is active
     */
    public GameMode getRoundType() {
        // Null before the first round and for any index outside roundTypes.
        return roundIndex >= 0 && roundIndex < roundTypes.length ? roundTypes[roundIndex] : null;
    }

    /**
     * @return dictionary
     */
    public WordDictionary getDictionary() {
        return dictionary;
    }

    public TileBoard getLetterPool() {
        return letterPool;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public GameState getState() {
        return state;
    }

    /**
     * Gets elapsed time in current state accounting for pauses.
     * @return          elapsed time
    */
    public long getElapsed() {
        long elapsed;
        // While paused, the elapsed time stays fixed at the moment the pause began.
        if (pauseStart == 0) {
            elapsed = System.currentTimeMillis() - stateStartTime - pausedTime;
        } else {
            // Paused: the value is frozen at the time between entering the state and the start of
            // the pause.
            elapsed = pauseStart - stateStartTime;
        }
        return elapsed;
    }
    public int getPhase() {
        return phase;
    }
    public Player getPlayer(int index) {
        // Indexes past the end return null.
        return index < players.length ? players[index] : null;
    }

    public Player[] getPlayers() {
        return players;
    }
    public Submission getLastSubmission() {
        return lastSubmission;
    }
    public int getRoundIndex() {
        return roundIndex;
    }

    /**
     * @param player player whose score we need in current round
     * @return current round score
     */
    public int getRoundScore(Player player) { return scores[player.getPlayerId()][roundIndex]; }
    public int getScoreInRound(Player player, int roundIndex) { return scores[player.getPlayerId()][roundIndex]; }
    public GameMode[] getRoundTypes() {
        return roundTypes;
    }
    public CharGrid getMask() { return mask; }

    public List getSubmissions() { return submissions; }
    public Stopwatch getClock(int playerId){ return clocks[playerId]; }
    public Stopwatch getLocalClock() { return clocks[localPlayer]; }

    public List getWords() {
        return validWords;
    }
}
