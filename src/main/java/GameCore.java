import java.util.Random;
import java.util.Vector;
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
    // shots, fire and effects; the weak shots are kept apart in weakShots
    static Vector projectiles = new Vector();
    // the screens the main menu items open: play, help, buy, exit
    private static byte[] ITEM_SCREENS = new byte[]{8, 7, 9, 10};
    private static String[] HELP = new String[]{"2 4 6 8: move", "5: shoot", "0: weak shot",
            "5: back to menu"};
    private static String[] OFFER = new String[]{"GAME OVER", "5: buy 3 lives", "right soft: menu"};
    boolean showText = true;
    int cameraX;
    int cameraY;
    /**
     * The map is 30 by 40 tiles of 16 pixels, 480 by 640 pixels; canMoveTo and the camera clamp
     * use it.
     */
    int mapCols = 30;
    int mapRows = 40;
    int stage = 1;
    int lives = 3;
    StreamReader reader;
    boolean readerDone;
    int stepCount;
    boolean threadDone;
    int threadStepCount;
    // the payment message's number and text
    String paramA = "00000";
    String paramB = "LIVES3";
    Vector actors = new Vector();
    Vector weakShots = new Vector();
    Actor player;
    Menu menu;
    int screen;
    private int key;
    private boolean keyHeld;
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
        // Each name must be in the archive: find gives null for a missing one, and bytes.length
        // then throws.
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
        // Any other code, such as '0' or -7, comes back unchanged.
        return keyCode;
    }

    static int readInt(byte[] b) {
        // Big-endian from the first four bytes; & 255 stops sign extension, so {0, 0, 1, 0xFF}
        // gives 511, not -1.
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    static void addProjectile(Projectile projectile) {
        projectiles.addElement(projectile);
    }

    /**
     * -1: the boss fell, the stage panel hands on to the next stage, or after stage 5 to the main
     * menu. 0: the player fell, a life is spent and the stage starts again; with none left the
     * game is over and three lives are offered.
     */
    static void endStage(int result) {
        // Reads the canvas through iApp.game, so that must be set first.
        GameCore game = iApp.game;
        nextScreen = 11;
        if (result < 0) {
            game.stage++;
        } else if (game.lives > 0) {
            game.lives--;
        } else {
            // Lives stay 0 here; only a purchase on the offer screen adds three.
            game.stage = 1;
            nextScreen = 12;
        }
        // After the stage-5 boss, stage 6 wraps to 1 and the main menu replaces the panel.
        if (game.stage > 5) {
            game.stage = 1;
            nextScreen = 6;
        }
    }

    public final void run() {
        // Ends once screen 10 has opened; the 60 ms sleep plus the tick time sets the pace.
        while (screen != 10) {
            tick();
            // repaint only queues a paint; tick and paint are both synchronized, so a paint never
            // sees a half-done tick.
            repaint();
            try {
                Thread.sleep(60);
            } catch (InterruptedException ignored) {
            }
        }
    }

    final synchronized void tick() {
        tickCount++;
        // A change asked for by a menu or endStage takes effect here, at the start of a tick.
        if (nextScreen != screen) {
            open(nextScreen);
        }
        if (menu != null) {
            menu.update();
        }
        if (screen == 8) {
            play();
        }
    }

    private void play() {
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            // A stunned actor spends its turn counting stunTick up to stun.
            if (actor.stunTick < actor.stun) {
                actor.stunTick++;
            } else if (actor == player) {
                control(readKey(key));
            } else if (random.nextInt(40) == 0) {
                // fire along the axis on which the player is farther off
                int dx = player.x - actor.x;
                int dy = player.y - actor.y;
                // Fire flies 5 pixels a tick for 40 ticks and does 4 damage; directions are 1 up,
                // 2 down, 3 left, 4 right, and a tie goes vertical.
                addProjectile(shot(actor, 10, fireImage, Math.abs(dx) > Math.abs(dy)
                        ? (dx > 0 ? 4 : 3) : (dy > 0 ? 2 : 1), 5, 40, 4));
            }
        }
        move(projectiles, false);
        move(weakShots, true);
    }

    private void control(int k) {
        // -1 to -4 give direction -k: 1 up, 2 down, 3 left, 4 right.
        if (k <= -1 && k >= -4) {
            player.x += 4 * stepX(-k);
            player.y += 4 * stepY(-k);
            // A blocked step is undone whole, so the player moves 4 pixels or not at all; the
            // camera still recentres.
            if (!canMoveTo(player)) {
                player.x -= 4 * stepX(-k);
                player.y -= 4 * stepY(-k);
            }
            setFacing(-k);
        } else if (k == -5) {
            // Both shots fly 8 pixels a tick for 20 ticks, 160 pixels, with 10 damage; only the
            // row and the list differ.
            addProjectile(shot(player, 0, shotImage, player.facing, 8, 20, 10));
        } else if (k == '0') {
            weakShots.addElement(shot(player, 1, shotImage, player.facing, 8, 20, 10));
        }
        // a key moves while it is held and fires once a press; a short press still counts once
        if (!keyHeld || k == -5 || k == '0') {
            key = 0;
        }
    }

    private static int stepX(int direction) {
        // A direction outside 1 to 4 gives 0 here and in stepY, so such a shot stands still.
        return direction == 4 ? 1 : direction == 3 ? -1 : 0;
    }

    private static int stepY(int direction) {
        return direction == 2 ? 1 : direction == 1 ? -1 : 0;
    }

    /**
     * A shot or fire from the actor's centre in the direction 1..4, moving step pixels a tick for
     * life ticks.
     */
    private static Projectile shot(Actor from, int row, Image image, int direction, int step,
                                   int life, int damage) {
        // Starts at the actor's centre: a 16 by 16 actor at 32, 32 shoots from 40, 40.
        return new Projectile(row, image, 0, from.x + from.width / 2, from.y + from.height / 2,
                stepX(direction) * step, stepY(direction) * step, life, damage, (byte) 0,
                (byte) 0, direction);
    }

    /**
     * Updates every projectile, tests each live one against every live actor, then removes the
     * finished ones.
     */
    private void move(Vector list, boolean weak) {
        // size() is read each pass, so anything added to the list during the pass is updated this
        // tick too.
        for (int i = 0; i < list.size(); i++) {
            Projectile projectile = (Projectile) list.elementAt(i);
            projectile.update();
            for (int j = actors.size() - 1; j >= 0 && !projectile.finished; j--) {
                Actor actor = (Actor) actors.elementAt(j);
                if (actor.dead) {
                    continue;
                }
                if (weak) {
                    projectile.hitByRightShot(actor);
                } else {
                    projectile.hitByLeftShot(actor);
                    projectile.hitByFire(actor);
                }
            }
        }
        // Removal runs backwards so removeElementAt never shifts an unchecked element into an
        // index already passed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (((Projectile) list.elementAt(i)).finished) {
                list.removeElementAt(i);
            }
        }
    }

    /**
     * Switches to screen id at once; the check on the old screen 12 must come before menu is
     * cleared.
     */
    private void open(int id) {
        // the game-over offer slides out only when select takes it
        if (screen == 12 && menu.done) {
            new StepThread(this).start();
        }
        screen = id;
        nextScreen = (byte) id;
        // Clearing key stops a press made on the old screen from acting on the new one.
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
            case 8:
                // projectiles is static, so shots from an earlier stage would otherwise stay.
                projectiles.removeAllElements();
                weakShots.removeAllElements();
                actors.removeAllElements();
                player = new Actor(0, 32, 32, 16, 16, 100, 0);
                actors.addElement(player);
                // Enemies take type and armor from the stage and sit at 150, 120; 240, 270; 330,
                // 420.
                for (int i = 0; i < 3; i++) {
                    actors.addElement(new Actor(stage, 150 + i * 90, 120 + i * 150, 16, 16, 20,
                            stage - 1));
                }
                // Type 23 marks the boss, drawn purple; on stage 5 it is 96 wide.
                Actor boss = new Actor(23, 200, 520, stage == 5 ? 96 : 32, 32, 60, 4);
                boss.variant = stage == 5 ? 1 : 0;
                actors.addElement(boss);
                // Turns the new player right and centres the camera on it.
                setFacing(4);
                break;
            case 9:
                // The payment runs on its own thread so the loop isn't held; nextScreen sends the
                // next tick back to the main menu.
                new Thread(new StepRunnable(this)).start();
                nextScreen = 6;
                break;
            case 10:
                // run's loop then ends, as screen is 10.
                app.notifyDestroyed();
                break;
            case 11:
                menu = new Menu(frameImages, null, 0, -screenHeight, 0, 0, 0, 1, 0, (byte) 2);
                // Once slid out, the panel opens play.
                menu.target = 8;
                break;
            case 12:
                menu = new Menu(null, OFFER, 0, screenHeight, 0, 10, 0, -1, 0, (byte) 0);
        }
        if (menu != null) {
            menu.activate();
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        if (screen == 6) {
            // The target comes from the item selected before onKey sees this key, so select opens
            // the highlighted item.
            menu.target = ITEM_SCREENS[menu.selected];
        }
        if (menu != null) {
            menu.onKey(keyCode);
        }
        // -7, the right soft key, leaves the offer for the main menu.
        if (screen == 12 && keyCode == -7) {
            nextScreen = 6;
        }
        // The raw code is kept; play maps it through readKey each tick.
        key = keyCode;
        keyHeld = true;
    }

    protected final synchronized void keyReleased(int keyCode) {
        keyHeld = false;
    }

    protected final synchronized void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screen == 8) {
            drawStage(g);
        }
        if (menu != null) {
            menu.draw(g);
        }
    }

    /**
     * The map as a tile grid, actors as filled rectangles and the projectiles, all less the camera.
     */
    private void drawStage(Graphics g) {
        g.setColor(0x204020);
        // Grid lines scroll with the camera: cameraX 20 puts the first one at x -4.
        for (int x = -(cameraX % 16); x < screenWidth; x += 16) {
            g.drawLine(x, 0, x, screenHeight);
        }
        for (int y = -(cameraY % 16); y < screenHeight; y += 16) {
            g.drawLine(0, y, screenWidth, y);
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            g.setColor(actor.type == 0 ? 0x00FF00 : actor.type == 23 ? 0xC000C0 : 0xFF0000);
            g.fillRect(actor.x - cameraX, actor.y - cameraY, actor.width, actor.height);
        }
        drawAll(g, projectiles);
        drawAll(g, weakShots);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        // Anchor 20 is TOP | LEFT.
        g.drawString("STAGE " + stage + "  LIVES " + lives, 2, 2, 20);
    }

    private void drawAll(Graphics g, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            // Clip and colour are set before every draw, so nothing one projectile leaves carries
            // to the next.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFF80);
            ((Projectile) list.elementAt(i)).draw(g, -cameraX, -cameraY);
        }
    }

    final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x203060);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        // drawRect covers w + 1 by h + 1, one pixel past the fill on the right and bottom.
        g.drawRect(x, y, w, h);
    }

    /**
     * The stage panel: the frame image along the top and bottom edges and the stage number.
     */
    final void drawFrame(Graphics g, Image[] images, int x, int y, int w, int h) {
        g.setColor(0x000040);
        g.fillRect(x, y, w, h);
        // Tiles across in steps of the image width; the last tile may run past w.
        for (int i = 0; i < w; i += images[0].getWidth()) {
            g.drawImage(images[0], x + i, y, 20);
            // Anchor 36, BOTTOM | LEFT, makes the lower row end at y + h.
            g.drawImage(images[0], x + i, y + h, 36);
        }
        g.setColor(0xFFFFFF);
        // Anchor 17 is TOP | HCENTER: centred across, top at mid-height.
        g.drawString("STAGE " + stage, x + w / 2, y + h / 2, 17);
    }

    /**
     * The player turns that way and the camera centres on the player, kept inside the map.
     */
    final void setFacing(int direction) {
        player.facing = direction;
        // Clamped to 0 up to map width less screen width: on a 240-wide screen the player at x 32
        // gives 32 + 8 - 120 = -80, so 0.
        cameraX = Math.max(0, Math.min(player.x + player.width / 2 - screenWidth / 2,
                (mapCols << 4) - screenWidth));
        cameraY = Math.max(0, Math.min(player.y + player.height / 2 - screenHeight / 2,
                (mapRows << 4) - screenHeight));
    }

    /**
     * True when the actor lies inside the map and overlaps no other live actor.
     */
    final boolean canMoveTo(Actor actor) {
        // The far edge may touch the border: x + width of exactly 480 is still allowed.
        if (actor.x < 0 || actor.y < 0 || actor.x + actor.width > mapCols << 4
                || actor.y + actor.height > mapRows << 4) {
            return false;
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor other = (Actor) actors.elementAt(i);
            // Dead actors and the actor itself never block.
            if (other != actor && !other.dead
                    && other.overlaps(actor.x, actor.y, actor.width, actor.height)) {
                return false;
            }
        }
        return true;
    }

    final void removeActor(Actor actor) {
        actors.removeElement(actor);
    }

    /**
     * Run once a payment went through: three extra lives.
     */
    final void update() {
        lives += 3;
    }
}
