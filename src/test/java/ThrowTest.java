import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: fighter 6's command throw, by its key next to the opponent, grabs the CPU and takes off health, and by its motion, down, then up and a punch in the crouch before the jump. */
public class ThrowTest {
    @Test
    public void theKeyNextToTheOpponentThrowsIt() throws Exception {
        GameCanvas c = Game.fightUnhurt(6, 1);
        int health = c.player2.health;
        // The throw box (boxX to boxHeight) and the CPU's grab width and height (grabHalfWidth, grabOffsetY) meet.
        // Each try walks up first, as the CPU walks back to its distance after the approach.
        boolean grabbedByKey = false;
        for (int i = 0; i < 3 && !grabbedByKey; i++) {
            assertTrue(Game.waitUntil(() -> c.player1.state == 0, 3000));
            walkUp(c, 40);
            Game.press('9');
            grabbedByKey = Game.waitUntil(() -> c.player1.state == 6 && c.player2.throwRole == -1, 2000);
        }
        assertTrue("grabbed", grabbedByKey);
        assertTrue("thrown", Game.waitUntil(() -> c.player2.health < health, 3000));
        // The throw's own launch (startAttack's kind 1, 24 << 6 up), which the thrown fighter's state 10 takes.
        assertTrue("launched high", Game.waitUntil(() -> c.player2.launchVelY == 24 << 6, 2000));
        // The motion: updateMove sees down, then up a tick late, and the punch while the jump still crouches (airborne 0).
        boolean grabbed = false;
        for (int i = 0; i < 3 && !grabbed; i++) {
            // The CPU thrown before is up again (state 10 is its rise, which tryThrow refuses).
            assertTrue(Game.waitUntil(() -> c.player1.state == 0 && c.player2.state != 10 && c.player2.throwRole != -1, 5000));
            walkUp(c, 30);
            c.keyPressed(Game.DOWN);
            Thread.sleep(300);
            c.keyReleased(Game.DOWN);
            Thread.sleep(60);
            c.keyPressed(Game.UP);
            Thread.sleep(40);
            c.keyPressed('3');
            // Released before the jump could land on a held punch, which waitTapButton would also take.
            Thread.sleep(60);
            c.keyReleased('3');
            c.keyReleased(Game.UP);
            grabbed = Game.waitUntil(() -> c.player1.state == 6 && c.player2.throwRole == -1, 1000);
        }
        assertTrue("grabbed by the motion", grabbed);
    }

    /** Walks player 1 toward the CPU until they stand less than px apart. */
    private static void walkUp(GameCanvas c, int px) throws InterruptedException {
        int toward = c.player2.posX > c.player1.posX ? Game.RIGHT : Game.LEFT;
        c.keyPressed(toward);
        assertTrue(Game.waitUntil(() -> Math.abs((c.player1.posX >> 16) - (c.player2.posX >> 16)) < px, 3000));
        c.keyReleased(toward);
    }
}
