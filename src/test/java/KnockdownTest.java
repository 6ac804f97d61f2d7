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
            caught = Game.waitUntil(() -> p.state == 7 && p.reaction == 8, 1500);
            c.keyReleased(Game.UP);
        }
        assertTrue("caught in the air", caught);
        int hitAt = p.posY >> 16;
        assertTrue("thrown up", Game.waitUntil(() -> (p.posY >> 16) > hitAt + 8, 1000));
        assertTrue("falls to the ground and fights on",
                Game.waitUntil(() -> (p.posY >> 16) == ground && (p.state != 7 || p.reaction != 8), 4000));
    }
}
