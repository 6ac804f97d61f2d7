import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: fighter 5's special move, a leap, leaves the ground and lands again each time its key is pressed. */
public class LeapTest {
    @Test
    public void theLeapRunsAgainAtEachPress() throws Exception {
        GameCanvas c = Game.fightUnhurt(5, 3);
        int ground = c.player1.posY >> 16;
        for (int leap = 0; leap < 2; leap++) {
            boolean up = false;
            for (int i = 0; i < 3 && !up; i++) {
                assertTrue(Game.waitUntil(() -> c.player1.state == 0, 5000));
                Game.press('#');
                up = Game.waitUntil(() -> (c.player1.posY >> 16) > ground + 20, 2000);
            }
            assertTrue("leap " + leap, up);
            assertTrue("lands " + leap, Game.waitUntil(() -> c.player1.state == 0 && (c.player1.posY >> 16) == ground, 5000));
        }
    }
}
