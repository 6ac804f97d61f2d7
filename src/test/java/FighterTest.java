import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9 to 11 for all twelve fighters: each is picked, jumps, lands a hit and continues. */
public class FighterTest {
    @Test
    public void everyFighterJumpsAndHits() throws Exception {
        GameCanvas c = Game.toTitle();
        Game.pick(0);
        for (int f = 0; f < 12; f++) {
            assertTrue("select " + f, Game.waitUntil(() -> c.menuState == 0 && c.menuStep == 4, 30000));
            while (c.titleIdx != f) {
                Game.press(lowerRow(c.titleIdx) != lowerRow(f) ? Game.DOWN : Game.RIGHT);
            }
            while (c.menuState == 0) {
                Game.press(Game.FIRE);
            }
            assertTrue("fight " + f, Game.waitUntil(() -> c.menuStep == 5 && c.pauseFlag == 0, 60000));
            assertEquals(f, c.player1.characterId);
            int ground = c.player1.posY >> 16;
            c.keyPressed(Game.UP);
            assertTrue("fighter " + f + " jumps", Game.waitUntil(() -> (c.player1.posY >> 16) > ground, 2000));
            c.keyReleased(Game.UP);
            assertTrue("fighter " + f + " lands", Game.waitUntil(() -> (c.player1.posY >> 16) == ground, 3000));
            int health = c.player2.health;
            for (int i = 0; i < 10 && c.player2.health == health; i++) {
                Game.press('3');
            }
            assertTrue("fighter " + f + " hits", c.player2.health < health);
            assertTrue(Game.timeOver(1) && Game.timeOver(1));
            assertTrue("continue " + f, Game.waitUntil(() -> c.menuState == 4, 30000));
            while (c.menuState == 4) {
                Game.press(Game.FIRE);
            }
        }
    }

    /** The select grid: 0-3, 10 and 11 on the top row, 4-9 below. */
    private static boolean lowerRow(int cell) {
        return (cell & 4) != 0 || cell == 8 || cell == 9;
    }
}
