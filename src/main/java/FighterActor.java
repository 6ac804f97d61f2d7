/**
 * A FighterState that also holds the game canvas and an owning fighter.
 */
class FighterActor extends FighterState {

    /**
     * Stays null until assigned, since the constructor never sets it.
     */
    FighterState owner;
    private final GameCanvas game;

    FighterActor(GameCanvas gameCanvas) {
        super(gameCanvas);
        this.game = gameCanvas;
    }
}
