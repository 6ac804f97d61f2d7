import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Job 10: a special move by its motion, down then toward the opponent and a punch, whichever side the opponent stands, by its key after damage, the charge motions of fighters 3 and 1, back then forward and a punch, and of fighter 5, down then up and a kick, and fighter 7's back then forward and a punch twice. */
public class SpecialTest {
    @Test
    public void downForwardAndPunchStartsTheSpecialMove() throws Exception {
        GameCanvas c = Game.toTitle();
        // The CPU's strikes do not land (runFight's attackFlags), so a hit cannot cut the motion
        // short.
        c.attackFlags = 1;
        Game.pick(0);
        Game.against(9, 3);
        assertTrue(Game.waitUntil(() -> c.player1.state == 0, 3000));
        int forward = c.player2.posX > c.player1.posX ? Game.RIGHT : Game.LEFT;
        c.keyPressed(Game.DOWN);
        Thread.sleep(150);
        c.keyPressed(forward);
        c.keyReleased(Game.DOWN);
        Thread.sleep(150);
        c.keyPressed('3');
        assertTrue("special", Game.waitUntil(() -> c.player1.state == 6, 1000));
        c.keyReleased('3');
        c.keyReleased(forward);
        assertTrue("it ends", Game.waitUntil(() -> c.player1.state != 6, 5000));
        // After damage the fighter acts again once its health bar has caught up (checkCanAct).
        c.player1.health -= 16;
        assertTrue(Game.waitUntil(() -> c.player1.state == 0 && c.player1.shownHealth == c.player1.health, 5000));
        c.keyPressed('9');
        assertTrue("special after damage", Game.waitUntil(() -> c.player1.state == 6, 3000));
        c.keyReleased('9');
        assertTrue(Game.loseAndContinue());
        // Fighter 3's charge: back held, then forward and a punch (updateGuardState reads stickDir).
        Game.against(3, 3);
        c.attackFlags = 1;
        assertTrue("charge special", motion(c, false, 300, '3', () -> c.player1.state == 6));
        assertTrue(Game.loseAndContinue());
        // Fighter 1's charge, back for a second and more, then forward and a punch, starts the dash
        // (canStartMove sees the punch in heldKeys in the tick it is pressed).
        Game.against(1, 3);
        c.attackFlags = 1;
        assertTrue("dash", motion(c, false, 2000, '3', () -> c.player1.specialAction == 0x1e));
        assertTrue(Game.loseAndContinue());
        // Fighter 5's: down held, then up and a kick together (detectDownUpCommand).
        Game.against(5, 3);
        c.attackFlags = 1;
        assertTrue("up and kick", motion(c, true, 400, '6', () -> c.player1.state == 6));
        assertTrue(Game.loseAndContinue());
        // Fighter 7's back, forward and a punch, twice: the second takes the effect slot that the
        // first released (updateChildState steps on actorPhase, which releaseEntity clears).
        Game.against(7, 3);
        c.attackFlags = 1;
        for (int n = 0; n < 2; n++) {
            assertTrue("back, forward and punch " + n, motion(c, false, 120, '3', () -> c.player1.state == 6));
        }
        assertTrue("it ends", Game.waitUntil(() -> c.player1.state == 0, 5000));
    }

    /** Once the player stands, holds back (down if downUp) for holdMillis, then presses forward (up) and the button; three tries at most. */
    private static boolean motion(GameCanvas c, boolean downUp, int holdMillis, char button, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 3; i++) {
            assertTrue(Game.waitUntil(() -> c.player1.state == 0, 3000));
            int toward = c.player2.posX > c.player1.posX ? Game.RIGHT : Game.LEFT;
            int hold = downUp ? Game.DOWN : toward == Game.RIGHT ? Game.LEFT : Game.RIGHT, then = downUp ? Game.UP : toward;
            c.keyPressed(hold);
            Thread.sleep(holdMillis);
            c.keyReleased(hold);
            // Up and the kick go in one tick after the release (detectDownUpCommand), the punch a tick after forward.
            Thread.sleep(downUp ? 60 : 0);
            c.keyPressed(then);
            Thread.sleep(downUp ? 0 : 60);
            c.keyPressed(button);
            boolean started = Game.waitUntil(done, 1000);
            c.keyReleased(button);
            c.keyReleased(then);
            if (started) {
                return true;
            }
        }
        return false;
    }
}
