import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 11: the match start after every third won match goes back to the title, which loads again in the image slots it had. */
public class ThirdMatchTest {
    @Test
    public void theMatchAfterTheThirdWinGoesBackToTheTitle() throws Exception {
        GameCanvas c = Game.toTitle();
        int held = imagesHeld(c);
        Game.pick(0);
        assertTrue(Game.waitUntil(() -> c.menuStep == 4, 30000));
        // three opponents beaten and the player's own fighter: four nonzero entries
        Arrays.fill(c.fighterYPos, 9, 12, 1);
        while (c.menuState == 0) {
            Game.press(Game.FIRE);
        }
        assertTrue("back to the title", Game.waitUntil(() -> c.menuState == 0, 30000));
        assertTrue("the title loads", Game.waitUntil(Game::atTitle, 60000));
        assertEquals("image slots held", held, imagesHeld(c));
    }

    private static int imagesHeld(GameCanvas c) {
        return (int) Arrays.stream(c.imageFlags).filter(f -> f != 0).count();
    }
}
