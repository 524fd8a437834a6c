/*
 * Drives GameCore on a headless emulated device with no display. Each test builds a new game and
 * runs it by calling tick and then paint by hand, as the run loop does. Keys are fed through
 * keyPressed and keyReleased, and the tests check screens, positions, health and lives. The
 * helpers build on each other: choose picks a main-menu item, play opens the play screen, hit
 * fires until damage lands, and gameOver reaches the offer. GameCore.projectiles and
 * StreamReader.paid are static, so tests that touch them clear or reset them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class GameCoreTest {
    GameCore game;

    @BeforeClass
    public static void device() throws Exception {
        // Headless keeps its emulator in a private field, so reflection is used to set up the
        // default device. This must happen before the first GameCore is built, because GameCore's
        // static fields ask Font for its height and its constructor reads the screen size.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(new Headless());
        c.initParams(new ArrayList(), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    @Before
    public void start() {
        // endStage reads the game from iApp.game, so the new game is stored there too. The first
        // tick opens the main menu, since nextScreen starts at 6 and screen at 0.
        game = iApp.game = new GameCore(null);
        ticks(10);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
            game.paint(Image.createImage(GameCore.screenWidth, GameCore.screenHeight).getGraphics());
        }
    }

    void choose(int item) {
        ticks(10);
        // The main menu has four items that wrap, so at most four presses of right reach any item.
        for (int i = 0; i < 4 && game.menu.selected != item; i++) {
            game.keyPressed(-4);
        }
        // On screen 6, keyPressed sets the menu's target from the current selection before passing
        // the key on, so select opens the item shown.
        game.keyPressed(-5);
        ticks(10);
    }

    @Test
    public void mainMenuWrapsAndOpensTheChosenScreen() {
        // Left from item 0 wraps to item 3; the test expects '6' to act as right and wrap back to
        // 0.
        game.keyPressed(-3);
        assertEquals(3, game.menu.selected);
        game.keyPressed('6');
        assertEquals(0, game.menu.selected);
        choose(1);
        assertEquals(7, game.screen);
    }

    @Test
    public void helpScrollsThenSelectClosesIt() {
        choose(1);
        // A select pressed while the help is still coming in leaves the screen on 7.
        game.keyPressed(-5);
        ticks(10);
        assertEquals(7, game.screen);
        ticks(100);
        game.keyPressed(-5);
        ticks(20);
        assertEquals(6, game.screen);
    }

    @Test
    public void archiveGivesRawAndCompressedEntriesAndNullForAMissingName() throws Exception {
        ResourceArchive archive = new ResourceArchive("/test.dat");
        assertArrayEquals("stored as it is".getBytes(), archive.find("/raw.txt"));
        assertArrayEquals("abcabcabcabc-xyz".getBytes(), archive.find("/lz.txt"));
        assertNull(archive.find("/none.txt"));
        // a stream that gives fewer bytes than asked for, as a jar's stream may
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try {
                    // Classes under target/classes are defined by this loader itself, so the
                    // ResourceArchive made at 610 belongs to it; any other class falls back to the
                    // parent.
                    byte[] b = Files.readAllBytes(Paths.get("target/classes/" + name + ".class"));
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    return super.loadClass(name, resolve);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Every read hands back at most one byte, however many were asked for.
                        return super.read(b, off, 1);
                    }
                };
            }
        };
        // The class from this loader is not the test's ResourceArchive, so it is reached by
        // reflection instead of a cast.
        Object shortRead = loader.loadClass("ResourceArchive").getConstructor(String.class)
                .newInstance("/test.dat");
        assertArrayEquals("abcabcabcabc-xyz".getBytes(),
                (byte[]) shortRead.getClass().getMethod("find", String.class).invoke(shortRead, "/lz.txt"));
    }

    /** Opens the play screen from the main menu and moves actor i 40 pixels right of the player. */
    Actor play(int i) {
        choose(0);
        Actor actor = (Actor) game.actors.elementAt(i);
        // Actors 1 to 3 are enemies and the last is the boss. The player faces right once play
        // opens, so a shot fired now flies into the actor.
        actor.x = game.player.x + 40;
        actor.y = game.player.y;
        return actor;
    }

    /** Presses the key and returns the health the target loses on the first hit. */
    int hit(Actor target, int key) {
        int health = target.health;
        game.keyPressed(key);
        game.keyReleased(key);
        // The key is released at once, so control clears it after a single shot; up to 20 ticks
        // are allowed for the shot to land.
        for (int i = 0; i < 20 && target.health == health; i++) {
            ticks(1);
        }
        return health - target.health;
    }

    @Test
    public void playerMovesTurnsAndStaysInsideTheMap() {
        choose(0);
        game.keyPressed(-3);
        // Left moves the player 4 pixels a tick from x 32, so x reaches 0 after 8 ticks. From then
        // on canMoveTo refuses a negative x, and the camera stays clamped at 0.
        ticks(20);
        assertEquals(0, game.player.x);
        assertEquals(3, game.player.facing);
        assertEquals(0, game.cameraX);
        game.keyPressed('8');
        game.keyReleased('8');
        // Down is pressed and released, so the player moves only once: y goes from 32 to 36.
        ticks(3);
        assertEquals(36, game.player.y);
        assertEquals(2, game.player.facing);
    }

    @Test
    public void shotDamagesKillsAndTheBossKillEndsTheStage() {
        Actor enemy = play(1);
        assertEquals(10 - enemy.armor, hit(enemy, -5));
        enemy.armor = 99;
        // '5' maps to select, the same shot. With armor 99 the test still expects 1 damage.
        assertEquals(1, hit(enemy, '5'));
        enemy.health = 0;
        hit(enemy, -5);
        assertFalse(game.actors.contains(enemy));
        Actor boss = (Actor) game.actors.lastElement();
        boss.x = enemy.x;
        boss.y = enemy.y;
        boss.health = 0;
        hit(boss, -5);
        // The boss's fall goes through endStage(-1): the stage becomes 2 and the next tick opens
        // the stage panel.
        assertEquals(2, game.stage);
        ticks(1);
        assertEquals(11, game.screen);
    }

    @Test
    public void weakShotDoesAFifth() {
        Actor enemy = play(2);
        // At stage 1 the enemy's armor is 0, so the expected damage is (10 - 0) / 5 = 2.
        assertEquals((10 - enemy.armor) / 5, hit(enemy, '0'));
    }

    @Test
    public void fireHurtsAndTurnsThePlayerAndAFallSpendsALife() {
        play(1);
        Actor player = game.player;
        player.facing = 1;
        // An enemy fires with a 1 in 40 chance per tick, hence up to 1000 ticks. The enemy 40
        // pixels to the right fires left, and its fire does 5 damage.
        for (int i = 0; i < 1000 && player.health == 100; i++) {
            ticks(1);
        }
        assertEquals(95, player.health);
        assertEquals(4, player.facing);
        player.health = 0;
        ticks(10);
        assertEquals(2, game.lives);
        assertEquals(11, game.screen);
    }

    @Test
    public void effectsFinishAndAreRemoved() {
        Actor enemy = play(1);
        // Only the player and this enemy are kept. Removing the enemy after the hit stops new
        // fire, so only the impact effects are left to run out.
        game.actors.setSize(1);
        game.actors.addElement(enemy);
        GameCore.projectiles.removeAllElements();
        hit(enemy, -5);
        assertFalse(GameCore.projectiles.isEmpty());
        game.removeActor(enemy);
        ticks(45);
        assertTrue(GameCore.projectiles.isEmpty());
    }

    @Test
    public void unpaidStepsChangeNothing() {
        new StepRunnable(game).run();
        new StepThread(game).run();
        assertEquals(3, game.lives);
        assertFalse(game.readerDone || game.threadDone);
        assertEquals(0, game.stepCount + game.threadStepCount);
    }

    void waitForLives(int lives) throws InterruptedException {
        // The payment runs on its own thread, so the lives are polled. The extra 50 ms wait lets a
        // second, unwanted addition show up.
        for (int i = 0; i < 100 && game.lives != lives; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        assertEquals(lives, game.lives);
    }

    /** Ends the game from the play screen and answers the offer with the key. */
    void gameOver(int key) {
        choose(0);
        game.lives = 0;
        // With no lives left, endStage(0) resets the stage and opens the offer, screen 12.
        GameCore.endStage(0);
        ticks(100);
        assertEquals(12, game.screen);
        game.keyPressed(key);
        ticks(20);
        assertEquals(6, game.screen);
    }

    @Test
    public void paidBuyAndGameOverOfferAddThreeLivesOnce() throws Exception {
        // paid is static, so the finally block sets it back for the other tests.
        StreamReader.paid = true;
        try {
            choose(2);
            waitForLives(6);
            // A second buy adds nothing more.
            choose(2);
            waitForLives(6);
            // Right soft declines the offer, so no lives are added.
            gameOver(-7);
            waitForLives(0);
            gameOver(-5);
            waitForLives(3);
            // A second accepted offer adds nothing more.
            gameOver(-5);
            waitForLives(0);
        } finally {
            StreamReader.paid = false;
        }
    }
}
