/*
 * Carries one player's game offer and turns it to and from a single pipe-separated line. serialize
 * writes six fields with the name last, and parse reads them back in that order. lowestVersion
 * settles which app version both players follow. The settings set after construction never enter
 * the text, so a parsed game has none.
 */
package multiplayer;

/**
 * One player's offer of an online game: who plays (user id, name, stars, rating), the round types
 * the player accepts and the app version that plays it. It travels in the proposal as text.
 */
public class MultiplayerGame {
	private long userId;
	private String username;
	private int stars;
	private int rating;
	private String roundTypes;
	private String version;
	private GameSettings settings;

	public MultiplayerGame(long userId, String username, int stars, int rating, String roundTypes, String version) {
		this.userId = userId;
		this.username = username;
		this.stars = stars;
		this.rating = rating;
		this.roundTypes = roundTypes;
		this.version = version;
	}

	public void setSettings(GameSettings settings) {
		this.settings = settings;
	}

	public String getDescription() {
		// Gives text such as "name (1500)": the rating stands in brackets after the name.
		return username + " (" + rating + ")";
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

	public String getRoundTypes() {
		return roundTypes;
	}

	/**
	 * The name goes last, so whatever it holds cannot shift the other fields.
	 */
	public String serialize() {
		return userId + "|" + stars + "|" + rating + "|" + roundTypes + "|" + version + "|" + username;
	}

	public static MultiplayerGame parse(String text) {
		// The limit of 6 leaves every pipe after the fifth inside the last field; e.g.
		// "7|2|1500|A,B|1.06|x|y" gives the name "x|y". The round types and the version must
		// therefore hold no pipe.
		String[] fields = text.split("\\|", 6);
		// fields[5] is the name, passed as the constructor's second argument; a non-numeric id,
		// star count or rating throws NumberFormatException.
		return new MultiplayerGame(Long.parseLong(fields[0]), fields[5], Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), fields[3], fields[4]);
	}

	/**
	 * The lower of the players' versions (compared as strings, as MainActivity compares them), so
	 * both sides play by the rules of the older app.
	 */
	public static String lowestVersion(MultiplayerGame[] games) {
		// Starts from the first game, so an empty array throws; e.g. versions "1.07" and "1.06"
		// give "1.06".
		String version = games[0].version;
		for (MultiplayerGame game : games) {
			if (game.version.compareTo(version) < 0) {
				version = game.version;
			}
		}
		return version;
	}
}
