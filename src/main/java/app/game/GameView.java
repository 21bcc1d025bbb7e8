package app.game;

/*
 * Interface allowing the game to interact with the client without depending on it.
 */
public interface GameView {
    /**
     * Updates the UI status of components to reflect current game state
     */
    void refresh();

    /**
     * Clears contents of UI components if needed
     */
    void clear();

    /**
     * Handles a word submitted by any player
     * @param submission submission with details
     */
    void showSubmission(Submission submission);

    /**
     * View-specific handling of state transition
     * @param state new state
     */
    void onStateChanged(Game.GameState state);
}
