import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM in MicroEmulator without a window, and presses its keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "NewFighter"})).start();
            waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 20000);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** Holds the key for a few frames, as a player's press does. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(250);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** A record of the game's store "sf2cerec". */
    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("sf2cerec", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The next round runs out of time with player 1 or 2 behind on health. */
    static boolean timeOver(int behind) throws InterruptedException {
        boolean round = waitUntil(() -> canvas.menuStep == 5 && canvas.pauseFlag == 0, 60000);
        (behind == 1 ? canvas.player1 : canvas.player2).health = 10;
        canvas.difficulty = 1;
        canvas.blocked = 1;
        return round && waitUntil(() -> canvas.pauseFlag != 0, 2000);
    }

    /** Moves the title menu to item n; LEFT steps to the next item. */
    static void select(int n) throws InterruptedException {
        while (canvas.titleIdx != n) {
            press(LEFT);
        }
    }

    static void pick(int n) throws InterruptedException {
        select(n);
        press(FIRE);
    }

    static boolean atTitle() {
        return canvas.gameState == 1 && canvas.menuState == 0 && canvas.menuStep == 1;
    }

    /** From the fighter select to a fight as fighter f; the grid has 0-3, 10 and 11 on the top row, 4-9 below. */
    static boolean fighter(int f) throws InterruptedException {
        if (!waitUntil(() -> canvas.menuState == 0 && canvas.menuStep == 4, 30000)) {
            return false;
        }
        while (canvas.titleIdx != f) {
            press(lowerRow(canvas.titleIdx) != lowerRow(f) ? DOWN : RIGHT);
        }
        while (canvas.menuState == 0) {
            press(FIRE);
        }
        return waitUntil(() -> canvas.menuStep == 5 && canvas.pauseFlag == 0, 60000);
    }

    private static boolean lowerRow(int cell) {
        return (cell & 4) != 0 || cell == 8 || cell == 9;
    }

    /** From the title: a new game, the first fighter, the roulette and VS, to the fight. */
    static GameCanvas toFight() throws InterruptedException {
        GameCanvas c = toTitle();
        pick(0);
        waitUntil(() -> c.menuStep == 4, 10000);
        while (c.menuState == 0) {
            press(FIRE);
        }
        waitUntil(() -> c.menuState == 2 && c.menuStep == 5, 60000);
        return c;
    }

    /** Language, splash and loading to the title menu. */
    static GameCanvas toTitle() throws InterruptedException {
        GameCanvas c = start();
        if (waitUntil(() -> c.gameState == 100 && c.phase == 1, 20000)) {
            press(FIRE);
        }
        waitUntil(Game::atTitle, 90000);
        return c;
    }

    /**
     * Rounds are lost by time over until the match is lost, and it is continued, to the fighter select; false if a
     * round or the continue does not come. A round the player wins all the same (the CPU already as low) is played again.
     */
    static boolean loseAndContinue() throws InterruptedException {
        for (int round = 0; round < 4; round++) {
            if (!waitUntil(() -> canvas.menuState == 4 || canvas.menuStep == 5 && canvas.pauseFlag == 0, 60000)) {
                return false;
            }
            if (canvas.menuState == 4) {
                while (canvas.menuState == 4) {
                    press(FIRE);
                }
                return true;
            }
            timeOver(1);
        }
        return false;
    }

    /** From the title, a new game and fighter f against the given opponent. */
    static GameCanvas fight(int f, int opponent) throws Exception {
        toTitle();
        pick(0);
        against(f, opponent);
        return canvas;
    }

    /** As fight, with the CPU's hits kept from landing (attackFlags, hitImmunity), so that a move under test runs to its end. */
    static GameCanvas fightUnhurt(int f, int opponent) throws Exception {
        fight(f, opponent);
        canvas.attackFlags = 1;
        canvas.player1.hitImmunity = 1;
        return canvas;
    }

    /** Once the player stands (state 0), presses the key until done holds within 2 s, three times at most: a CPU throw can take a press. */
    static boolean pressUntil(int key, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            assertTrue(waitUntil(() -> canvas.player1.state == 0, 3000));
            press(key);
            if (waitUntil(done, 2000)) {
                return true;
            }
        }
        return false;
    }

    /** From the fighter select, fighter f against the given opponent, forced through the opponent order that is drawn at random. */
    static void against(int f, int opponent) throws Exception {
        assertTrue(waitUntil(() -> canvas.menuStep == 4, 30000));
        Thread order = new Thread(() -> {
            while (canvas.menuStep != 5) {
                Arrays.fill(canvas.fighterXPos, opponent);
                Thread.yield();
            }
        });
        order.start();
        assertTrue(fighter(f));
        order.join();
        assertEquals(opponent, canvas.player2.characterId);
    }
}
