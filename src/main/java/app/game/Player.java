/*
 * Describes one participant: an id, name, player type, skill, rating and user id fixed at
 * construction, plus a seat number set afterwards. The static helpers scan a players array in
 * order and return the first match, or null if none matches.
 */
package app.game;

public class Player {
	public enum PlayerType { COMPUTER, HUMAN_LOCAL, HUMAN_REMOTE };
	
	/**
	 * Stays 0 until setSeat is called, because the constructor does not set it.
	 */
	private int seat;
	private int playerId;
	private String name;
	private PlayerType type;
	private int skill;
	private int rating;
	private long userId;
	
	public Player(int playerId, String name, PlayerType type, int skill, int rating, long userId) {
		this.playerId = playerId;
		this.name = name;
		this.type = type;
		this.skill = skill;
		this.rating = rating;
		this.userId = userId;
	}
	
	public static Player findById(Player [] players, int id) {
		for (Player p : players)
			if (p.getPlayerId() == id)
				return p;
		return null;
	}
	
	public static Player findComputer(Player [] players) {
		for (Player p : players)
			if (p.getType() == PlayerType.COMPUTER)
				return p;
		return null;		
	}

	public static Player findLocalHuman(Player [] players) {
		for (Player p : players)
			if (p.getType() == PlayerType.HUMAN_LOCAL)
				return p;
		return null;		
	}
	
	/**
	 * Wraps past the last element to the first, so with three players index 2 gives players[0].
	 * index + 1 must still fall inside the array or be exactly its length.
	 */
	public static Player nextAfter(Player [] players, int index) {
		int nextIndex = index+1;
		if (nextIndex >= players.length)
			nextIndex = 0;
		return players[nextIndex];
	}
	
	/**
	 * Returns the first player whose type is COMPUTER or HUMAN_REMOTE.
	 */
	public static Player findNotLocalHuman(Player [] players) {
		for (Player p : players)
			if (p.getType() != PlayerType.HUMAN_LOCAL)
				return p;
		return null;		
	}
	
	public static Player findRemoteHuman(Player [] players) {
		for (Player p : players)
			if (p.getType() == PlayerType.HUMAN_REMOTE)
				return p;
		return null;		
	}
	
	public int getSeat() {
		return seat;
	}

	public int getPlayerId() {
		return playerId;
	}

	public String getName() {
		return name;
	}

	public int getRating() {
		return rating;
	}

	public int getSkill() {
		return skill;
	}

	public PlayerType getType() {
		return this.type;
	}

	public long getUserId() {
		return this.userId;
	}

	public void setSeat(int seat) {
		this.seat = seat;
	}
}
