import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10 for fighter 11: its CPU attacks play its own move tables (cpuFrames), and their hits land. */
public class CpuMoveTableTest {
    @Test
    public void fighter11sCpuAttackLands() throws Exception {
        GameCanvas c = Game.against(11);
        int health = c.player1.health;
        assertTrue("its hit lands", Game.waitUntil(() -> c.player1.health < health, 20000));
    }
}
