package multiplayer;

public class MultiplayerGame {
	private long userId;
	private String username;
	private int stars;
	private int rating;
	private String roundTypes;
	private String version;

	public MultiplayerGame(long userId, String username, int stars, int rating, String roundTypes, String version) {
		this.userId = userId;
		this.username = username;
		this.stars = stars;
		this.rating = rating;
		this.roundTypes = roundTypes;
		this.version = version;
	}

	public void setSettings(GameSettings settings) {
	}

	public String getDescription() {
		return username;
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public int getStars() {
		return stars;
	}

	public int getRating() {
		return rating;
	}

	public static String createGameTag(MultiplayerGame[] games) {
		return games[0].version;
	}
}
