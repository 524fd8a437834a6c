import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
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
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(new Headless());
        c.initParams(new ArrayList(), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    @Before
    public void start() {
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
        while (game.menu.selected != item) {
            game.keyPressed(-4);
        }
        game.keyPressed(-5);
        ticks(10);
    }

    @Test
    public void mainMenuWrapsAndOpensTheChosenScreen() {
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
        game.keyPressed(-5);
        ticks(10);
        assertEquals(7, game.screen);
        ticks(100);
        game.keyPressed(-5);
        ticks(20);
        assertEquals(6, game.screen);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void archiveGivesRawAndCompressedEntriesAndThrowsOnAMissingName() {
        ResourceArchive archive = new ResourceArchive("/test.dat");
        assertArrayEquals("stored as it is".getBytes(), archive.find("/raw.txt"));
        assertArrayEquals("abcabcabcabc-xyz".getBytes(), archive.find("/lz.txt"));
        archive.find("/none.txt");
    }
}
