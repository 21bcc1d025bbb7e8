/*
 * Holds four in-memory on/off settings for sound, vibration, auto-submit and internal
 * notifications, each starting on; it has only getters and setters and saves nothing itself.
 */
package app.core;

public class ToggleSettings {
  /**
   * These defaults apply to each new instance until a setter changes them.
   */
  private boolean soundOn = true;
  private boolean vibrateOn = true;
  private boolean autoSubmitOn = true;
  private boolean internalNotificationOn = true;

  public boolean getAutoSubmitOn() {
    return autoSubmitOn;
  }

  public boolean getInternalNotificationOn() {
	return internalNotificationOn;
  }

  public boolean getSoundOn() {
	return soundOn;
  }

  public boolean getVibrateOn() {
	return vibrateOn;
  }

  public void setAutoSubmitOn(final boolean autoSubmitOn) {
	this.autoSubmitOn = autoSubmitOn;
  }

  public void setInternalNotificationOn(final boolean internalNotificationOn) {
	this.internalNotificationOn = internalNotificationOn;
  }

  public void setSoundOn(final boolean soundOn) {
	this.soundOn = soundOn;
  }

  public void setVibrateOn(final boolean vibrateOn) {
	this.vibrateOn = vibrateOn;
  }
}
