package multiplayer;

public class GameSettings {
}
