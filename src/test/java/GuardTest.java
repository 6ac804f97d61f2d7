import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the player who holds back, away from the CPU, guards its attacks standing and, holding down too, crouching, and takes no damage. */
public class GuardTest {
    @Test
    public void holdingBackGuardsTheCpusAttacks() throws Exception {
        GameCanvas c = Game.fight(3, 1);
        int back = c.player2.posX > c.player1.posX ? Game.LEFT : Game.RIGHT;
        c.keyPressed(back);
        assertTrue("a guarded hit", Game.waitUntil(() -> c.player1.blocking != 0, 20000));
        Thread.sleep(3000);
        assertEquals(144, c.player1.health);
        c.keyPressed(Game.DOWN);
        assertTrue("the crouching guard (state 4, step 2)",
                Game.waitUntil(() -> c.player1.state == 4 && c.player1.moveState == 2, 2000));
        Thread.sleep(3000);
        assertEquals(144, c.player1.health);
        c.keyReleased(Game.DOWN);
        c.keyReleased(back);
    }
}
