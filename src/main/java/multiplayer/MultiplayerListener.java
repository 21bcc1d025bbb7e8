package multiplayer;

public interface MultiplayerListener {
	void onError(Exception e);

	void onOpponentLeft();

	void onGameMessage(String gameMessage);

	void onConnectionStateChanged(Multiplayer.ConnectionState state);

	void onGameStart(MultiplayerGame[] games, String roundTypesCsv);

	void onInviteStateChanged(Multiplayer.ConnectionState state, boolean sender);

	void onStatusMessage(String statusMessage);
}
