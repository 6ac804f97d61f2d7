import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 10, 11 and 13: a hit lowers health, a KO and time over decide rounds, two wins end the match, the next match's music replaces its own. */
public class RoundTest {
    private static final int KEY_3 = '3';

    @Test
    public void hitsKnockOutAndTimeOverDecideRoundsAndTwoWinsEndTheMatch() throws Exception {
        GameCanvas c = Game.toFight();
        // Its script walks it to 48 px from the player, within the reach of the player's attacks.
        assertTrue("the CPU walks up", Game.waitUntil(
                () -> Math.abs((c.player1.posX >> 16) - (c.player2.posX >> 16)) < 56, 10000));
        int health = c.player2.health;
        for (int i = 0; i < 10 && c.player2.health == health; i++) {
            Game.press(KEY_3);
        }
        assertTrue("a hit lowers health", c.player2.health < health);

        // The hit knocked the CPU away; once it has walked up again, the next hit knocks it out.
        c.player2.health = 1;
        for (int i = 0; i < 10 && c.pauseFlag == 0; i++) {
            Game.waitUntil(() -> Math.abs((c.player1.posX >> 16) - (c.player2.posX >> 16)) < 56, 10000);
            Game.press(KEY_3);
        }
        assertEquals("a KO wins the round", 1, c.player1.roundsWon);

        assertTrue("next round ends in time over", Game.timeOver(2));
        assertEquals("the healthier fighter wins", 2, c.player1.roundsWon);
        assertTrue("match won", Game.waitUntil(() -> c.menuStep == 9, 30000));
        int score = c.player1.score;
        assertTrue("next opponent", Game.waitUntil(() -> c.menuState == 0 && c.menuStep == 4, 30000));
        assertTrue(c.player1.score >= score);

        Field bgm = SoundManager.class.getDeclaredField("bgmPlayer");
        bgm.setAccessible(true);
        Player music = (Player) bgm.get(null);
        assertNotNull(music);
        for (int i = 0; i < 100 && bgm.get(null) == music; i++) {
            Game.press(Game.FIRE);
        }
        assertNotSame("the next match's music", music, bgm.get(null));
        assertEquals("the last match's music is closed", Player.CLOSED, music.getState());
    }
}
