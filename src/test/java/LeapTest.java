import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: fighter 5's special move, a leap, leaves the ground and lands again each time its key is pressed; its wall jump. */
public class LeapTest {
    @Test
    public void theLeapRunsAgainAtEachPress() throws Exception {
        GameCanvas c = Game.fightUnhurt(5, 3);
        int ground = c.player1.posY >> 16;
        for (int leap = 0; leap < 2; leap++) {
            assertTrue("leap " + leap, Game.pressUntil('#', () -> (c.player1.posY >> 16) > ground + 20));
            assertTrue("lands " + leap, Game.waitUntil(() -> c.player1.state == 0 && (c.player1.posY >> 16) == ground, 5000));
        }
        // Its wall jump: a jump back to the stage's left end, then forward while it touches it high up.
        c.keyPressed(Game.LEFT);
        assertTrue("at the wall", Game.waitUntil(() -> c.player1.wallContact == 1, 10000));
        c.keyPressed(Game.UP);
        assertTrue("high up", Game.waitUntil(() -> (c.player1.posY >> 16) >= 104, 3000));
        c.keyReleased(Game.UP);
        c.keyReleased(Game.LEFT);
        c.keyPressed(Game.RIGHT);
        assertTrue("clings and jumps off", Game.waitUntil(() -> c.player1.wallJump != 0, 2000));
        c.keyReleased(Game.RIGHT);
    }
}
