/*
 * ServerRequest calls it on the main thread, the local reader and writer on their caller's thread.
 */
package app.hiscore;

/**
 * Told how a request to the score server ended.
 */
public interface ResponseListener {
	void onComplete(String response);

	void onError(Exception e);

	/**
	 * For a server request, the status code and text, such as "200 OK", just before onComplete.
	 */
	void onMessage(String message);
}
