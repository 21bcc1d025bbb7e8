/*
 * A request collects form fields through add, then start runs run on a new thread. That thread
 * posts the URL-encoded fields to path under the server URL, reads the whole reply as UTF-8, calls
 * received with it and posts the listener calls. Subclasses override received and failed to put
 * the reply or the failure into their own objects.
 */
package app.hiscore;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * One form-encoded POST to the score server, made on a thread of its own so the UI never waits on
 * the network. The listener, if any, hears the outcome on the main thread, where the callers
 * touch the screens; received and failed run first, still on this thread.
 */
class ServerRequest extends Thread {
	/**
	 * Bound to the main looper, so the request can be created on any thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private URL server;
	private String path;
	private ResponseListener listener;
	/**
	 * A Properties, so adding a name twice keeps the last value.
	 */
	private Properties form = new Properties();

	ServerRequest(URL server, String path, ResponseListener listener) {
		this.server = server;
		this.path = path;
		this.listener = listener;
	}

	ServerRequest add(String name, Object value) {
		// Null becomes "", since Properties rejects null values.
		form.setProperty(name, value != null ? value.toString() : "");
		return this;
	}

	/**
	 * The device's country goes with the player, so the server can show their flag.
	 */
	ServerRequest addProfile(PlayerProfile profile) {
		return add("userid", profile.getUserId()).add("name", profile.getName())
			.add("country", Locale.getDefault().getCountry());
	}

	void received(String response) throws IOException {
	}

	void failed() {
	}

	public void run() {
		try {
			StringBuilder body = new StringBuilder();
			// Each name and value is encoded, so "a b" and "x&y" give "a+b=x%26y". Field order
			// follows stringPropertyNames, which has no set order.
			for (Iterator i = form.stringPropertyNames().iterator(); i.hasNext();) {
				String name = (String) i.next();
				body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8"))
					.append('=').append(URLEncoder.encode(form.getProperty(name), "UTF-8"));
			}
			// Resolved against the server URL: with a base ending in "/api/", the path "scores"
			// gives ".../api/scores"; without that last slash, "api" would be replaced.
			HttpURLConnection connection = (HttpURLConnection) new URL(server, path).openConnection();
			// Writing a body turns the request into a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Read before the body, so the status can go to the listener with the reply.
			final String message = connection.getResponseCode() + " " + connection.getResponseMessage();
			// getInputStream throws for an error status, which then counts as a failure.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the reply; 4096 bytes are taken at a time.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			final String response = bytes.toString("UTF-8");
			// Runs before the post, so the subclass's data is in place when the listener runs; an
			// exception here counts as a failure.
			received(response);
			if (listener != null) {
				mainHandler.post(new Runnable() {
					public void run() {
						// One runnable keeps onMessage ahead of onComplete.
						listener.onMessage(message);
						listener.onComplete(response);
					}
				});
			}
		} catch (final Exception e) {
			// Called for any exception, from building the body to received.
			failed();
			if (listener != null) {
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onError(e);
					}
				});
			}
		}
	}
}
