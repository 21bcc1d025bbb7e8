/*
 * Passes the stream to HiScoreTable.load and reports to the listener on the same, calling thread.
 */
package app.hiscore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fills a personal table from the local score file, on the caller's thread: the file is small.
 */
public class LocalScoreReader {
	private InputStream in;
	private HiScoreTable table;
	private ResponseListener listener;

	public LocalScoreReader(InputStream in, HiScoreTable table, ResponseListener listener) {
		this.in = in;
		this.table = table;
		this.listener = listener;
	}

	public void read() {
		try {
			// load closes the reader, and with it the stream.
			table.load(new InputStreamReader(in, "UTF-8"));
			if (listener != null) {
				// No response text: the rows are already in the table.
				listener.onComplete(null);
			}
		} catch (IOException e) {
			// Only a read failure marks the table FAILED; bad lines are skipped inside load.
			table.markFailed();
			if (listener != null) {
				listener.onError(e);
			}
		}
	}
}
