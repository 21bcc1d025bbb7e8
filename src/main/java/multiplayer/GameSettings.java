package multiplayer;

/**
 * Settings a player attaches to an offered game; the app offers none beyond the game itself.
 */
public class GameSettings {
}
