import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a special move's projectile is thrown at its release frame, flies and is removed once it leaves the stage, or once it hits the CPU. */
public class ProjectileTest {
    @Test
    public void theProjectileFliesAndIsRemoved() throws Exception {
        GameCanvas c = Game.fightUnhurt(3, 3);
        assertTrue("thrown", Game.pressUntil('9', () -> c.player1.actor != null));
        FighterActor shot = c.player1.actor;
        int x = shot.posX >> 16;
        assertTrue("it flies", Game.waitUntil(() -> Math.abs((shot.posX >> 16) - x) > 40, 2000));
        assertTrue("removed", Game.waitUntil(() -> c.player1.actor == null && shot.active == 0, 10000));
        assertTrue("the fighter acts again", Game.waitUntil(() -> c.player1.state == 0, 3000));
        // With the player's strikes on (attackFlags 0), a projectile that hits the CPU takes off one
        // hit's health and is removed (fireNeighbor marks it with health -2).
        assertTrue(Game.loseAndContinue());
        Game.against(0, 3);
        c.attackFlags = 0;
        c.player1.hitImmunity = 1;
        int health = c.player2.health;
        assertTrue("it hits", Game.pressUntil('9', () -> c.player2.health < health));
        assertTrue("removed on the hit", Game.waitUntil(() -> c.player1.actor == null, 2000));
        Thread.sleep(1000);
        // At most the move's own frame and the shot, 8 each (the generated damage table), where a
        // shot that stayed hit every other tick to a KO.
        assertTrue("one hit", c.player2.health >= health - 16);
    }
}
