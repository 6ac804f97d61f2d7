/**
 * Inherits every GameData field and allocation; the constructor only forwards the GameCanvas owner.
 */
final class PlayerState extends GameData {

    GameData data;

    PlayerState(GameCanvas game) {
        super(game);
    }
}
