class FighterActor extends FighterState {

    FighterState owner;
    /**
     * Keeps its own canvas reference because the superclass field is private.
     */
    private final GameCanvas t;

    FighterActor(GameCanvas gameCanvas) {
        super(gameCanvas);
        this.t = gameCanvas;
    }
}
