import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9 to 11 for all twelve fighters: each is picked, jumps, lands a hit, starts its special move, jumps again and continues. */
public class FighterTest {
    @Test
    public void everyFighterJumpsAndHits() throws Exception {
        GameCanvas c = Game.toTitle();
        Game.pick(0);
        for (int f = 0; f < 12; f++) {
            // The opponent is fighter 3 throughout; against some others the special key was not always taken.
            Game.against(f, 3);
            assertEquals(f, c.player1.characterId);
            // The CPU's hits do not land on the player (landHit's hitImmunity), so they cannot
            // cut the moves under test short or win a round by KO.
            c.player1.hitImmunity = 1;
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
            if (SPECIAL_KEY[f] != 0) {
                // Fighters 1 and 2 start theirs as an action of the attack state (startActionAlt: 0x1b, 0x20).
                int state = f == 1 || f == 2 ? 5 : 6, action = f == 1 ? 0x1b : 0x20;
                // A CPU throw (which hitImmunity does not stop) can take the press, as can the tick
                // that ends the attack, whose handler has closed the input window; it is made again,
                // after the game has seen the release.
                boolean special = false;
                for (int i = 0; i < 3 && !special; i++) {
                    assertTrue(Game.waitUntil(() -> c.player1.state == 0, 3000));
                    c.keyPressed(SPECIAL_KEY[f]);
                    special = Game.waitUntil(() -> c.player1.state == state && (state == 6 || c.player1.specialAction == action), 2000);
                    c.keyReleased(SPECIAL_KEY[f]);
                    Thread.sleep(150);
                }
                assertTrue("fighter " + f + " special", special);
                assertTrue("fighter " + f + " special ends", Game.waitUntil(() -> c.player1.state != state, 5000));
                // and the fighter takes keys again: it jumps.
                assertTrue("fighter " + f + " jumps after", Game.pressUntil(Game.UP, () -> (c.player1.posY >> 16) > ground));
            }
            assertTrue("continue " + f, Game.loseAndContinue());
        }
    }

    /** The key that starts each fighter's special move at once; fighter 6's throws only next to the opponent (ThrowTest). */
    private static final char[] SPECIAL_KEY = {'9', '9', '9', '9', '9', '#', 0, '9', '9', '9', '9', '9'};
}
