/*
 * Computes a new rating from the player, opponent and k values fixed at construction, so calculate
 * can be called for each outcome without changing them.
 */
package app.data;

/**
 * Elo rating update for one game: the expected score follows the 400-point logistic curve and the
 * rating moves by k times the difference between the actual and the expected score.
 */
public class EloCalculator {
	private int rating;
	private int opponentRating;
	private int k;

	public EloCalculator(int rating, int opponentRating, int k) {
		this.rating = rating;
		this.opponentRating = opponentRating;
		this.k = k;
	}

	/**
	 * Outcome 0 is a loss, 1 a draw and 2 a win: 1500 against 1500 with k 32 gives 1484, 1500 and
	 * 1516.
	 */
	public int calculate(int outcome) {
		// Worked: 1600 against 1400 gives 1/(1+10^-0.5), about 0.76, so a win adds 32 × 0.24 and
		// rounds to 1608.
		double expected = 1.0 / (1.0 + Math.pow(10.0, (opponentRating - rating) / 400.0));
		// outcome / 2.0 maps 0, 1 and 2 to the actual scores 0, 0.5 and 1.
		return (int) Math.round(rating + k * (outcome / 2.0 - expected));
	}
}
