package app.hiscore;

public class ScoreSubmitter {
	public ScoreSubmitter(java.net.URL url, String app, String version, ResponseListener listener) {
	}

	public void setOverwrite(boolean overwrite) {
	}

	public void submit(PlayerProfile profile, int score, int ratingMod, String word, int type) {
	}
}
