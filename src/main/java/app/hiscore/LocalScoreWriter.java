/*
 * Formats one score as a line that HiScoreTable.load can read, and reports the result to the
 * listener on the caller's thread.
 */
package app.hiscore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * Writes one line to the local score file in the tables' line format. The caller opens the file
 * per type, so type and ratingMod are not kept.
 */
public class LocalScoreWriter {
	private OutputStream out;
	private ResponseListener listener;

	public LocalScoreWriter(OutputStream out, ResponseListener listener) {
		this.out = out;
		this.listener = listener;
	}

	public void write(PlayerProfile profile, int score, int ratingMod, String word, int type) {
		try {
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			// Fields in load's order: name, then the word in the nickname slot, score, the time in
			// ms and the device's country.
			writer.write(profile.getName() + "\t" + word + "\t" + score + "\t" + System.currentTimeMillis()
				+ "\t" + Locale.getDefault().getCountry() + "\n");
			// Closing the writer flushes it and closes the stream too, so each writer is used for
			// one line only.
			writer.close();
			if (listener != null) {
				listener.onComplete(null);
			}
		} catch (IOException e) {
			if (listener != null) {
				listener.onError(e);
			}
		}
	}
}
