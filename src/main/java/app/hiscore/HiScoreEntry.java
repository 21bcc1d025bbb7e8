/*
 * Holds the values of one row as read from a table line; everything except rank is fixed at
 * construction.
 */
package app.hiscore;

import java.util.Date;

/**
 * One row of a hi-score table. The computer tables keep the opponent's skill as the score and the
 * result as the nickname; the ranking keeps the ratingmod as the score and the stars as the
 * nickname.
 */
public class HiScoreEntry {
	/**
	 * Package-visible so that HiScoreTable.load can number the rows after sorting them; each row
	 * is created with 0.
	 */
	int rank;
	private String name;
	private String nickname;
	private int score;
	private Date date;
	private String country;

	public HiScoreEntry(int rank, String name, String nickname, int score, Date date, String country) {
		this.rank = rank;
		this.name = name;
		this.nickname = nickname;
		this.score = score;
		this.date = date;
		this.country = country;
	}

	public int getRank() {
		return rank;
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
	}

	public int getScore() {
		return score;
	}

	public Date getDate() {
		return date;
	}

	public String getCountry() {
		return country;
	}
}
