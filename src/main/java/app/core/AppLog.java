/*
 * Static logging helpers that take a tag and a message; the error-level calls pass both, with an
 * optional throwable, to Android's Log.e.
 */
package app.core;

import android.util.Log;

public abstract class AppLog {
  public static void logInfo(String tag, String msg) {
  }

  public static void logVerbose(String tag, String msg) {
  }

  public static void logWarning(String tag, String msg) {
  }

  public static void logWarningWithCause(String tag, String msg, Throwable cause) {
  }

  public static void logDebug(String tag, String msg) {
  }

  public static void logError(String tag, String msg) {
    Log.e(tag, msg);
  }

  /**
   * The throwable's stack trace is logged after the message.
   */
  public static void logErrorWithCause(String tag, String msg, Throwable cause) {
	Log.e(tag, msg, cause);
  }
}
