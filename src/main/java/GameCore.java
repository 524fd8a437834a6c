import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and its loop. Screens: 6 main menu, 7 help, 8 play, 9 buy, 10 exit, 11 stage
 * panel, 12 game-over offer. nextScreen names the screen to open next; a Menu sets it once it has
 * slid out.
 */
public final class GameCore extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    static int lineStep = Font.getDefaultFont().getHeight();
    static byte nextScreen;
    static boolean inputLocked;
    static Image cursorImage;
    static Random random = new Random();
    static int tickCount;
    static boolean shotFlag;
    static boolean fireFlag;
    // the screens the main menu items open: play, help, buy, exit
    private static byte[] ITEM_SCREENS = new byte[]{8, 7, 9, 10};
    private static String[] HELP = new String[]{"2 4 6 8: move", "5: shoot", "0: weak shot",
            "5: back to menu"};
    boolean showText = true;
    int cameraX;
    int cameraZ;
    int mapCols = 30;
    int mapRows = 40;
    int stage = 1;
    int lives = 3;
    StreamReader reader;
    boolean readerDone;
    int stepCount;
    boolean threadDone;
    int threadStepCount;
    String paramA;
    String paramB;
    Menu menu;
    int screen;
    private int key;
    private MIDlet app;
    private Image listImage;
    private Image[] frameImages;
    private Image shotImage;
    private Image fireImage;

    GameCore(MIDlet midlet) {
        app = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        nextScreen = 6;
        inputLocked = false;
        ResourceArchive archive = new ResourceArchive("/game.dat");
        cursorImage = load(archive, "/cursor.png");
        listImage = load(archive, "/list.png");
        frameImages = new Image[]{load(archive, "/frame.png")};
        shotImage = load(archive, "/shot.png");
        fireImage = load(archive, "/fire.png");
        Actor.shotImages = new Image[]{load(archive, "/hit0.png"), load(archive, "/hit1.png")};
        archive.release();
    }

    private static Image load(ResourceArchive archive, String name) {
        byte[] bytes = archive.find(name);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Maps the number keys 2, 8, 4, 6 and 5 to the codes of up, down, left, right and select.
     */
    static int readKey(int keyCode) {
        switch (keyCode) {
            case '2':
                return -1;
            case '8':
                return -2;
            case '4':
                return -3;
            case '6':
                return -4;
            case '5':
                return -5;
        }
        return keyCode;
    }

    static int readInt(byte[] b) {
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    static void addProjectile(Projectile projectile) {
    }

    static void endStage(int result) {
    }

    public final void run() {
        while (screen != 10) {
            tick();
            repaint();
            try {
                Thread.sleep(60);
            } catch (InterruptedException ignored) {
            }
        }
    }

    final synchronized void tick() {
        tickCount++;
        if (nextScreen != screen) {
            open(nextScreen);
        }
        if (menu != null) {
            menu.update();
        }
    }

    private void open(int id) {
        screen = id;
        nextScreen = (byte) id;
        key = 0;
        menu = null;
        switch (id) {
            case 6:
                menu = new Menu(new Image[]{listImage}, null, 0, -listImage.getHeight(), 0,
                        screenHeight / 2, 0, 1, 0, (byte) 1);
                break;
            case 7:
                menu = new Menu(null, HELP, 0, screenHeight, 0, 10, 0, -1, 0, (byte) 0);
                break;
            case 10:
                app.notifyDestroyed();
        }
        if (menu != null) {
            menu.activate();
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        if (screen == 6) {
            menu.target = ITEM_SCREENS[menu.selected];
        }
        if (menu != null) {
            menu.onKey(keyCode);
        }
        key = keyCode;
    }

    protected final synchronized void keyReleased(int keyCode) {
        key = 0;
    }

    protected final synchronized void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (menu != null) {
            menu.draw(g);
        }
    }

    final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x203060);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
    }

    /**
     * The stage panel: the frame image along the top and bottom edges and the stage number.
     */
    final void drawFrame(Graphics g, Image[] images, int x, int y, int w, int h) {
        g.setColor(0x000040);
        g.fillRect(x, y, w, h);
        for (int i = 0; i < w; i += images[0].getWidth()) {
            g.drawImage(images[0], x + i, y, 20);
            g.drawImage(images[0], x + i, y + h, 36);
        }
        g.setColor(0xFFFFFF);
        g.drawString("STAGE " + stage, x + w / 2, y + h / 2, 17);
    }

    final void setFacing(int direction) {
    }

    final boolean canMoveTo(Actor actor) {
        return false;
    }

    final void removeActor(Actor actor) {
    }

    final void update() {
    }
}
