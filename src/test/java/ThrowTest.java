import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: fighter 6's command throw, its key next to the opponent, grabs the CPU and takes off health. */
public class ThrowTest {
    @Test
    public void theKeyNextToTheOpponentThrowsIt() throws Exception {
        GameCanvas c = Game.fightUnhurt(6, 1);
        c.keyPressed(Game.RIGHT);
        assertTrue(Game.waitUntil(() -> Math.abs((c.player1.posX >> 16) - (c.player2.posX >> 16)) < 40, 3000));
        c.keyReleased(Game.RIGHT);
        int health = c.player2.health;
        // The throw box (boxX to boxHeight) and the CPU's grab width and height (grabHalfWidth, grabOffsetY) meet.
        assertTrue("grabbed", Game.pressUntil('9', () -> c.player1.state == 6 && c.player2.throwRole == -1));
        assertTrue("thrown", Game.waitUntil(() -> c.player2.health < health, 3000));
    }
}
