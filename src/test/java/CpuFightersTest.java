import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10 for the fighters whose CPU attacks run their own routines: selectMove (1 and 2) and the cpuFrames tables (11). */
public class CpuFightersTest {
    @Test
    public void theirCpuAttacksLand() throws Exception {
        GameCanvas c = Game.toTitle();
        Game.pick(0);
        for (int cpu : new int[] {1, 2, 11}) {
            Game.against(3, cpu);
            int health = c.player1.health;
            assertTrue("CPU " + cpu + " hits", Game.waitUntil(() -> c.player1.health < health, 20000));
            assertTrue(Game.loseAndContinue());
        }
    }
}
