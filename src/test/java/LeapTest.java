import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: fighter 5's special move, a leap, leaves the ground and lands again each time its key is pressed. */
public class LeapTest {
    @Test
    public void theLeapRunsAgainAtEachPress() throws Exception {
        GameCanvas c = Game.fightUnhurt(5, 3);
        int ground = c.player1.posY >> 16;
        for (int leap = 0; leap < 2; leap++) {
            assertTrue("leap " + leap, Game.pressUntil('#', () -> (c.player1.posY >> 16) > ground + 20));
            assertTrue("lands " + leap, Game.waitUntil(() -> c.player1.state == 0 && (c.player1.posY >> 16) == ground, 5000));
        }
    }
}
