/*
 * Turns each property into a form field and starts a "saveproperties" request on its own thread.
 */
package app.hiscore;

import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

/**
 * Sends the user's properties to the server as form fields; it keeps the user.* ones for that
 * user.
 */
public class PropertiesSaver {
	private URL server;
	private String app;
	private String version;
	private ResponseListener listener;

	public PropertiesSaver(URL server, String app, String version, ResponseListener listener) {
		this.server = server;
		this.app = app;
		this.version = version;
		this.listener = listener;
	}

	public void save(PlayerProfile profile, Properties properties) {
		ServerRequest request = new ServerRequest(server, "saveproperties", listener);
		// stringPropertyNames covers the String keys with String values, including the defaults.
		for (Iterator i = properties.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String) i.next();
			request.add(key, properties.getProperty(key));
		}
		// Added after the properties, so these fields replace any property of the same name.
		// profile must not be null, as addProfile reads it.
		request.add("app", app).add("version", version).addProfile(profile).start();
	}
}
