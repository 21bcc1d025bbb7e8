/*
 * Checks the rating rules with plain JUnit: Elo updates, the rating reduced for players with few
 * games and the stars it earns, and OnlineStats entries written out and parsed back.
 */
package com.melmerel.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.RatingUtils;
import app.data.EloCalculator;
import app.data.OnlineStats;

import java.util.Date;

import org.junit.Test;

public class RatingRulesTest {
	@Test
	public void eloMovesByKTimesTheSurprise() {
		// The argument is the outcome: 2 is a win, 1 a draw, 0 a loss. Equal ratings expect 0.5,
		// so a win gives 1500 + 32 × 0.5 = 1516.
		assertEquals(1516, new EloCalculator(1500, 1500, 32).calculate(2));
		assertEquals(1500, new EloCalculator(1500, 1500, 32).calculate(1));
		assertEquals(1484, new EloCalculator(1500, 1500, 32).calculate(0));
		// The favourite gains little by winning and loses much by losing (expected 0.909).
		assertEquals(1803, new EloCalculator(1800, 1400, 32).calculate(2));
		// A draw moves the rating by 32 × (0.5 − 0.909), about −13.
		assertEquals(1787, new EloCalculator(1800, 1400, 32).calculate(1));
		assertEquals(1771, new EloCalculator(1800, 1400, 32).calculate(0));
		// The underdog's win gains 32 × 0.909, about 29.
		assertEquals(1429, new EloCalculator(1400, 1800, 32).calculate(2));
	}

	@Test
	public void starsComeFromTheRatingReducedForFewGames() {
		// The asserted pairs fit 16 points off for each game short of 38: 1516 − 37 × 16 = 924,
		// and 38 games take nothing off.
		assertEquals(924, RatingUtils.ratingMod(1, 1516));
		assertEquals(1484, RatingUtils.ratingMod(37, 1500));
		assertEquals(1500, RatingUtils.ratingMod(38, 1500));
		assertEquals(0, RatingUtils.starsForRating(899));
		assertEquals(1, RatingUtils.starsForRating(924));
		assertEquals(0, RatingUtils.starsForRating(300));
		assertEquals(7, RatingUtils.starsForRating(3000));
	}

	@Test
	public void serializedEntriesReadBackWhole() {
		OnlineStats stats = new OnlineStats();
		Date date = new Date(1300000000000L);
		// The last argument marks the entry as temporary; its value holds a comma, which the
		// read-back shows survives serialization.
		stats.set("user.note", "a,b", date, true);
		stats.set("user.pld", "3", date, false);
		OnlineStats read = new OnlineStats();
		for (int i = 0; i < stats.size(); i++) {
			read.put(stats.getPropertyAt(i).getKey(), stats.getPropertyAt(i).getSerialized());
		}
		read.put("user.server", "plain,value");
		assertEquals("a,b", read.getValue("user.note"));
		assertEquals(date, read.getProperty("user.note").getDate());
		assertEquals("plain,value", read.getValue("user.server"));
		// A value that is not a number gives the default.
		assertEquals(7, read.getInt("user.server", 7));
		// The temporary flag came back: flush drops that entry only.
		read.flush();
		assertFalse(read.contains("user.note"));
		assertTrue(read.contains("user.pld"));
		assertEquals("3", read.toProperties().getProperty("user.pld"));
	}
}
