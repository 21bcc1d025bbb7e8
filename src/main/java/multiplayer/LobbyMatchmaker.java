/*
 * Picks an opponent from the lobby's nickname list by a rule every client shares: the smallest
 * nickname other than one's own, so two waiting players choose each other.
 */
package multiplayer;

import java.util.List;

/**
 * The matchmaking strategy the service is named (mpf.c): it picks an opponent among the players
 * waiting in the lobby. Every player applies the same rule, so two players waiting pick each other.
 */
public class LobbyMatchmaker {
	/**
	 * @return the first nickname in sort order other than one's own, or null when nobody else waits
	 */
	public String choose(List nicknames, String own) {
		String chosen = null;
		for (Object nickname : nicknames) {
			// Keeps the smallest other nickname seen so far; e.g. ["bob", "amy", "cat"] with own
			// "amy" gives "bob". An empty list, or one holding only one's own name, leaves null.
			if (!nickname.equals(own) && (chosen == null || ((String) nickname).compareTo(chosen) < 0)) {
				chosen = (String) nickname;
			}
		}
		return chosen;
	}
}
