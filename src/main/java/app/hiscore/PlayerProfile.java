package app.hiscore;

/**
 * The player that the hi-score readers and writers are handed: a user id, a name and, for a
 * registered player, an email. Only the three-argument constructor makes a registered profile.
 */
public class PlayerProfile {
	private long userId;
	private String name;
	private String email;
	private boolean registered;

	public PlayerProfile(long userId, String name, String email) {
		this(userId, name);
		this.email = email;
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

	public String getEmail() {
		return email;
	}

	public boolean hasName() {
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
