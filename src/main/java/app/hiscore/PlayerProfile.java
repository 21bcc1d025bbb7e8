/*
 * Holds the player's id and name; the name can change later, while the id and the registered flag
 * never do.
 */
package app.hiscore;

/**
 * The player that the hi-score readers and writers are handed: a user id and a name. Only the
 * constructor with the email, which a registered player has, makes a registered profile.
 */
public class PlayerProfile {
	private long userId;
	private String name;
	private boolean registered;

	public PlayerProfile(long userId, String name, String email) {
		// The email is not kept; it only makes the profile registered.
		this(userId, name);
		this.registered = true;
	}

	public PlayerProfile(long userId, String name) {
		this.userId = userId;
		this.name = name;
	}

	public long getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public boolean hasName() {
		// Null and "" count as no name; "  " counts as a name unless setName trimmed it.
		return name != null && name.length() > 0;
	}

	/**
	 * With trim set, the white space around the typed name is dropped.
	 */
	public void setName(String name, boolean trim) {
		this.name = trim ? name.trim() : name;
	}

	public boolean isRegistered() {
		return registered;
	}
}
