import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a special move's projectile is thrown at its release frame, flies and is removed once it leaves the stage. */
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
    }
}
