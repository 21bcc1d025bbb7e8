/*
 * Callbacks through which the multiplayer service hands connection states, proposal outcomes, game
 * and status messages, and errors back to the app, so that the game screen and the service stay
 * separate.
 */
package multiplayer;

/**
 * What MultiplayerService reports; it calls these on the main thread.
 */
public interface MultiplayerListener {
	void onError(Exception e);

	void onOpponentLeft();

	void onGameMessage(String gameMessage);

	void onConnectionStateChanged(Multiplayer.ConnectionState state);

	/**
	 * @param games the two players, in the same order on both sides (the proposer first)
	 * @param roundTypesCsv the round types both players accept
	 */
	void onGameStart(MultiplayerGame[] games, String roundTypesCsv);

	/**
	 * A proposal ended without a game (declined or not answered in time).
	 *
	 * @param state the state the proposal was in
	 * @param sender whether this side proposed
	 */
	void onInviteStateChanged(Multiplayer.ConnectionState state, boolean sender);

	void onStatusMessage(String statusMessage);
}
