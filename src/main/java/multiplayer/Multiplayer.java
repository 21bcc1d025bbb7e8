/*
 * Holds the connection states that MultiplayerListener receives as a player goes from connecting,
 * through proposing and accepting, to a started game.
 */
package multiplayer;

public class Multiplayer {
	/**
	 * The steps from connecting to a started game, in order. After the game starts the service is
	 * CONNECTED again, now outside the lobby.
	 */
	public enum ConnectionState {
		DISCONNECTED, CONNECTING, CONNECTED, WAITING_FOR_OPPONENT, WAITING_FOR_USER_PROPOSE, WAITING_FOR_USER_ACCEPT,
		WAITING_FOR_ACCEPT, WAITING_FOR_CONFIRM, WAITING_FOR_START
	}
}
