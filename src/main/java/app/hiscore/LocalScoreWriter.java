package app.hiscore;

public class LocalScoreWriter {
	public LocalScoreWriter(java.io.OutputStream out, ResponseListener listener) {
	}

	public void write(PlayerProfile profile, int score, int ratingMod, String word, int type) {
	}
}
