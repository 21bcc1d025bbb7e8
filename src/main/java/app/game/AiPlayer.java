/*
 * Plays a computer opponent by running its own Game, acting as that game's view and exchanging
 * text messages through a MessageProcessor. Each update advances the game and, while playing,
 * steps through a small state machine kept in fields: capture the pool letters on the local turn,
 * load candidate words on the next update, choose a word and schedule a submit time, then submit
 * once the local clock passes that time. When the pool changes after a submission, the cached
 * letters and words are dropped so the cycle starts again. In RESULTS, once more than 2000 ms have
 * elapsed, all turn state is reset and the game advanced. The view callbacks only log.
 */
package app.game;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class AiPlayer implements GameView {

    private static final Logger LOGGER = Logger.getAnonymousLogger();

    private Game game;
    private Player computer;
    /**
     * The same processor is handed to the game in the constructor; receiveMessage feeds its
     * incoming queue and getMessage drains its outgoing one.
     */
    private MessageProcessor messages = new MessageProcessor();
    /**
     * Null means the letters must be captured on the next local turn; validWords and submitWord
     * below likewise mean that step is still to do while null.
     */
    private String poolLetters = null;
    private List validWords = null;
    private String submitWord = null;
    private long submitTime = 0L;
    /**
     * Baseline for the next schedule, so submit times build on the previous scheduled time rather
     * than on the current clock.
     */
    private long lastSubmitTime = 0L;

    public AiPlayer(Player[] players, GameMode[] rounds, int localPlayer, String version, WordDictionary dict) {
        game = new Game(this, this.messages, players, rounds, false, localPlayer, version, dict);
        // The players passed in must include a computer, since update reads its skill on every
        // choice.
        computer = Player.findComputer(game.getPlayers());
    }

    @Override
    public void refresh() {
        LOGGER.info("AI update word state");
    }

    @Override
    public void clear() {
        LOGGER.info("AI update playerdata");
    }

    @Override
    public void showSubmission(Submission submission) {
        LOGGER.info("AI update submissions");
    }

    @Override
    public void onStateChanged(Game.GameState gameState) {
        LOGGER.info("AI phase changed to " + gameState);
        if (gameState == Game.GameState.GET_READY) {
            LOGGER.info("AI round type " + game.getRoundType());
        }
    }

    public void onIdle() {
    }

    /**
     * Null yields 600000 ms so nothing is sent. Example: skill 3, 49 words (max 7), a 5-letter
     * word gives 1000 + 3000 + 0..1999 + 3000 + 1000, i.e. 8000 to 9999 ms; CHAIN scales that to
     * about 5333 to 6666 ms and REVEAL to 2000 to 2499 ms. Fewer words and lower skill give longer
     * delays.
     */
    private long computeSubmitDelay(String word, int wordCount, int skill) {
        if (word == null) {
            return 600000L;
        }
        // Capped at 10 so the (10 - max) term is never negative; e.g. 150 words gives a square
        // root of about 12.2, capped to 10, term 0.
        int max = (Math.min(10, (int)(Math.sqrt(wordCount))));
        long result = 1000 + 1000 * (6 - skill) + (long)(Math.random() * 2000) + (10 - max) * 1000 + 1000 * (word.length() - 4);
        if (game.getRoundType() == GameMode.CHAIN) {
            result = result * 2 / 3;
        } else if (game.getRoundType() == GameMode.REVEAL) {
            result = result / 4;
        }
        LOGGER.info("findSubmitDelay skill=" + skill + " validWords=" + wordCount + " submitTime=" + result);
        return result;
    }

    /**
     * Besides returning the word, arranges the letter pool tiles to spell it; returns an empty
     * string for no candidates and null when the arrangement does not match, which leaves
     * submitWord unset so the next update chooses again.
     */
    private String chooseWord(List words, int skill) {
        if (words.size() == 0) {
            return "";
        }
        TypedText word = null;
        if (game.getRoundType() == GameMode.REVEAL) {
            // With probability skill/6, e.g. 0.5 at skill 3, picks the one-letter candidate whose
            // letter has the highest frequency; if no candidate has a positive frequency, word
            // stays null and an empty string is returned below.
            if (Math.random() < (skill / 6F)) {
                LOGGER.info("AI choosing best probability submit-word");
                int bestValue = 0;
                for (Iterator it = words.iterator(); it.hasNext();) {
                    TypedText next = (TypedText)it.next();
                    LetterFactory.LetterFrequency frequency = LetterFactory.LetterFrequency.of(next.charAt(0));
                    if (frequency != null && frequency.getFrequency() > bestValue) {
                        word = next;
                        bestValue = frequency.getFrequency();
                    }
                }
            } else {
                LOGGER.info("AI choosing random submit-word");
                int idx = (int)(Math.random() * words.size());
                word = (TypedText)words.get(idx);
            }
        } else {
            // Up to three random draws to find a word no longer than skill + 4; after the third
            // draw the last word is kept even if longer, so the limit is only a preference.
            int maxWordLength = skill + 4;
            LOGGER.info("AI choosing random submit-word up to size " + maxWordLength);
            int tryCount = 0;
            do {
                int idx = (int)(Math.random() * words.size());
                word = (TypedText)words.get(idx);
                tryCount++;
            } while (tryCount < 3 && word.length() > maxWordLength);
        }
        if (word == null) {
            return "";
        }
        // Releases every tile, then for each letter in order puts the first still-unplaced tile
        // with that letter into slot i; the slot < 0 test keeps one tile from being used twice for
        // a repeated letter.
        game.getLetterPool().releaseAll();
        for (int i = 0; i < word.length(); i++) {
            for (int j = 0; j < game.getLetterPool().size(); j++) {
                TileBoard.Tile tile = game.getLetterPool().tileAt(j);
                if (word.charAt(i) == tile.getLetter() && tile.getSlot() < 0) {
                    tile.setSlot(i);
                    break;
                }
            }
        }
        if (!word.toString().equals(game.getLetterPool().orderedText())) {
            LOGGER.warning("Error: LetterPool selected word " + game.getLetterPool().orderedText()
                + " is not valid - expected " + word);
            return null;
        }
        return word.toString();
    }

    /**
     * In REVEAL each pool letter becomes its own one-byte candidate of kind 0; otherwise the
     * candidates are dictionary words of kind 1 or lower spelled from the pool, with no result
     * limit.
     */
    private List loadCandidateWords(String poolLetters) {
        List words;
        if (game.getRoundType() == GameMode.REVEAL) {
            words = new ArrayList();
            byte[] chars = game.getLetterPool().tilesText().getBytes();
            for (int i = 0; i < chars.length; i++) {
                words.add(new TypedText(new byte[]{chars[i],}, (byte)0));
            }
        } else {
            words = game.getDictionary().findDerivedWords(poolLetters, (byte)1, -1);
        }
        LOGGER.info("LetterPool has " + words.size() + " valid words");
        return words;
    }

    public void receiveMessage(String message) {
        messages.addIncoming(message);
    }

    public String getMessage() {
        return messages.getMessage();
    }

    public void update() {
        game.update();
        long elapsed = game.getElapsed();
        if (game.getState() == Game.GameState.PLAYING) {
            if (game.isLocalTurn() && poolLetters == null) {
                poolLetters = game.getLetterPool().tilesText();
                LOGGER.info("AI pool letters " + poolLetters);
                validWords = null;
            }
            // Returns right after loading, so loading and choosing happen on separate updates.
            if (poolLetters != null && validWords == null) {
                validWords = loadCandidateWords(poolLetters);
                return;
            }
            if (validWords != null && submitWord == null) {
                submitWord = chooseWord(validWords, computer.getSkill());
                // Example: lastSubmitTime 8000 and a delay of 6000 give submitTime 14000 on the
                // local clock.
                this.submitTime = lastSubmitTime + computeSubmitDelay(submitWord, validWords.size(), computer.getSkill());
                LOGGER.info("AI next submit word is " + submitWord + " " + submitTime);
            }
            long time = game.getLocalClock().elapsedMillis();
            if (submitWord != null && time > this.submitTime) {
                // In LONGEST_WORD a word no longer than the computer's current longest submission
                // is dropped unsent, and a new one is chosen on the next update.
                if (game.getRoundType() == GameMode.LONGEST_WORD) {
                    Submission sub = Submission.longestFor(game.getSubmissions(), computer);
                    if (sub != null && submitWord.length() <= sub.getWord().length()) {
                        LOGGER.info("AI ignored word " + submitWord);
                        submitWord = null;
                        return;
                    }
                }
                boolean success = game.submitWord(submitWord);
                LOGGER.info("AI submitted word " + submitWord + " success=" + success);
                submitWord = null;
                lastSubmitTime = submitTime;
                // Only a changed pool forces letters and candidates to be reloaded; with an
                // unchanged pool the same candidate list serves the next choice.
                if (!game.getLetterPool().tilesText().equals(poolLetters)) {
                    poolLetters = null;
                    validWords = null;
                }
            }
        } else if (game.getState() == Game.GameState.RESULTS && elapsed > 2000) {
            // Clears the turn state and the submit baseline so the next round schedules from zero;
            // elapsed was read after game.update, so this waits for more than 2000 ms in RESULTS.
            submitWord = null;
            lastSubmitTime = 0L;
            poolLetters = null;
            validWords = null;
            game.advance();
        }
    }

    public void setPaused(boolean paused) {
        game.setPaused(paused);
    }

}
