package app.core;

/**
 * Holds four on/off preferences, all on by default; nothing in this class stores or loads them.
 */
public class ToggleSettings {
  private boolean musicOn = true;
  private boolean sfxOn = true;
  private boolean hintsOn = true;
  private boolean vibrateOn = true;

  public boolean getHintsOn() {
    return hintsOn;
  }

  public boolean getVibrateOn() {
	return vibrateOn;
  }

  public boolean getMusicOn() {
	return musicOn;
  }

  public boolean getSfxOn() {
	return sfxOn;
  }

  public void setHintsOn(final boolean hintsOn) {
	this.hintsOn = hintsOn;
  }

  public void setVibrateOn(final boolean vibrateOn) {
	this.vibrateOn = vibrateOn;
  }

  public void setMusicOn(final boolean musicOn) {
	this.musicOn = musicOn;
  }

  public void setSfxOn(final boolean sfxOn) {
	this.sfxOn = sfxOn;
  }
}
