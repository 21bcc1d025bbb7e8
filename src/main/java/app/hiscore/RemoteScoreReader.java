/*
 * Starts a "scores" request with the table's app, version, type and count; the reply text goes to
 * HiScoreTable.load.
 */
package app.hiscore;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

/**
 * Fills a top table or the ranking from the score server.
 */
public class RemoteScoreReader {
	private URL server;
	private HiScoreTable table;
	private ResponseListener listener;

	public RemoteScoreReader(URL server, HiScoreTable table, ResponseListener listener) {
		this.server = server;
		this.table = table;
		this.listener = listener;
	}

	public void fetch() {
		new ServerRequest(server, "scores", listener) {
			void received(String response) throws IOException {
				// If load throws, run catches it and failed runs as well.
				table.load(new StringReader(response));
			}

			void failed() {
				// Runs on the request thread, before onError is posted.
				table.markFailed();
			}
		}.add("app", table.getAppName()).add("version", table.version).add("type", table.getType())
			.add("count", table.count).start();
	}
}
