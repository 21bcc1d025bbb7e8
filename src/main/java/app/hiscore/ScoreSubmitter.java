/*
 * Builds one "submit" request from the player, score, ratingmod, word and type and starts it on
 * its own thread; the listener receives the reply.
 */
package app.hiscore;

import java.net.URL;

/**
 * Sends a score to the score server's table of its app and type; the server answers with the
 * score's rank.
 */
public class ScoreSubmitter {
	private URL server;
	private String app;
	private String version;
	private ResponseListener listener;
	private boolean overwrite;

	public ScoreSubmitter(URL server, String app, String version, ResponseListener listener) {
		this.server = server;
		this.app = app;
		this.version = version;
		this.listener = listener;
	}

	/**
	 * With overwrite set, the score replaces the user's earlier one in its table.
	 */
	public void setOverwrite(boolean overwrite) {
		// Applies to later submits; it is sent as "true" or "false".
		this.overwrite = overwrite;
	}

	public void submit(PlayerProfile profile, int score, int ratingMod, String word, int type) {
		// Each call makes a new request, so several submits can run side by side.
		new ServerRequest(server, "submit", listener).add("app", app).add("version", version)
			.addProfile(profile).add("score", score).add("ratingmod", ratingMod).add("word", word)
			.add("type", type).add("overwrite", overwrite).start();
	}
}
