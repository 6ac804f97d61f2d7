import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a fighter that a hit catches in the air is knocked down: it is thrown up and back, falls to the ground and fights on. */
public class KnockdownTest {
    @Test
    public void aHitInTheAirKnocksTheFighterDown() throws Exception {
        GameCanvas c = Game.fight(0, 1);
        FighterState p = c.player1;
        int ground = p.posY >> 16;
        // The player jumps until a CPU attack catches it in the air (reaction 8).
        boolean caught = false;
        for (int i = 0; i < 20 && !caught; i++) {
            Game.waitUntil(() -> p.state == 0, 3000);
            c.keyPressed(Game.UP);
            // Polled without a pause, so that the height is read in the hit stop, before the lift.
            for (long end = System.currentTimeMillis() + 1500; !caught && System.currentTimeMillis() < end; Thread.yield()) {
                caught = p.state == 7 && p.reaction == 8;
            }
            c.keyReleased(Game.UP);
        }
        assertTrue("caught in the air", caught);
        int hitAt = p.posY >> 16;
        assertTrue("thrown up", Game.waitUntil(() -> (p.posY >> 16) > hitAt + 8, 1000));
        assertTrue("falls to the ground and fights on",
                Game.waitUntil(() -> (p.posY >> 16) == ground && (p.state != 7 || p.reaction != 8), 4000));
    }
}
