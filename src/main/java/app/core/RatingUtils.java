package app.core;

public abstract class RatingUtils {
	/**
	 * Below 38 games played, 16 is deducted per missing game: 30 games and 1500 give 1372.
	 */
	public static int ratingMod(int gamesPlayed, int rating) {
		return
			(gamesPlayed < 38) ? (rating - (38 - gamesPlayed) * 32 / 2) : rating;
	}

	/**
	 * One star per 200 above 700, clamped to 0..7: 1372 gives 3.
	 */
	public static int starsForRating(int ratingMod) {
		int numStars = (ratingMod - 700) / 200;
		return (numStars < 0) ? 0 : (numStars > 7) ? 7 : numStars; 
	}
}
