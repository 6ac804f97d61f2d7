/**
 * Inherits every GameData field and allocation; the constructor only forwards the GameState owner.
 */
final class PlayerState extends GameData {

    GameData data;

    PlayerState(GameState gameState) {
        super(gameState);
    }
}
