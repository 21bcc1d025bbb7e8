package app.hiscore;

import java.util.Date;

/**
 * One row of a hi-score table. The computer tables keep the opponent's skill as the score and the
 * result as the nickname; the ranking keeps the ratingmod as the score and the stars as the
 * nickname. The photo key is the player's country.
 */
public class HiScoreEntry {
	int rank;
	private String name;
	private String nickname;
	private int score;
	private Date date;
	private String photoKey;

	public HiScoreEntry(int rank, String name, String nickname, int score, Date date, String photoKey) {
		this.rank = rank;
		this.name = name;
		this.nickname = nickname;
		this.score = score;
		this.date = date;
		this.photoKey = photoKey;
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

	public String getPhotoKey() {
		return photoKey;
	}
}
