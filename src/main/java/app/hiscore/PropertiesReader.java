/*
 * Builds a "properties" request with app, version and market, and with the player when one is
 * given, then starts it; fetch returns at once.
 */
package app.hiscore;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Properties;

/**
 * Fetches the server properties (java.util.Properties text) into the given Properties before the
 * listener hears of it.
 */
public class PropertiesReader {
	private URL server;
	private String app;
	private String version;
	private String market;
	private PlayerProfile profile;
	private Properties properties;
	private ResponseListener listener;

	public PropertiesReader(URL server, String app, String version, String market, PlayerProfile profile, Properties properties, ResponseListener listener) {
		this.server = server;
		this.app = app;
		this.version = version;
		this.market = market;
		this.profile = profile;
		this.properties = properties;
		this.listener = listener;
	}

	public void fetch() {
		ServerRequest request = new ServerRequest(server, "properties", listener) {
			void received(String response) throws IOException {
				// Runs on the request thread before the listener is posted to the main thread, so
				// the Properties are already filled when onComplete arrives. load adds to what the
				// object already holds, replacing keys that repeat.
				properties.load(new StringReader(response));
			}
		}.add("app", app).add("version", version).add("market", market);
		// Only with the profile does the server send back the user.* properties saved for it.
		if (profile != null) {
			request.addProfile(profile);
		}
		// start runs the request on its own thread.
		request.start();
	}
}
