/*
 * Runs one animated screen panel: the constructor picks the slide direction from startSpeed, and
 * update accelerates the panel each tick until it snaps to its rest position. The confirm key in
 * onKey reverses the motion, so later updates carry the panel back off screen, mark it done and
 * set GameCore.nextScreen to target. While resting, the panel made current by activate scrolls its
 * text lines. draw renders a text box, an image with a cursor, or a frame according to type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    private byte type = 0;
    private static byte TYPE_MENU = 0;
    private static byte TYPE_LIST = 1;
    private byte mode = 0;
    private int x;
    private int y;
    private int restX;
    private int restY;
    private int speed;
    private int velocity;
    private int verticalAcceleration;
    private int acceleration;
    public byte state = -1;
    /**
     * Copies state while it is still -1, so a negative startSpeed leaves both at -1 and the panel
     * slides in upward.
     */
    private byte direction = state;
    public boolean acceptsKeys = false;
    public boolean done = false;
    public byte target = 6;
    public int selected;
    /**
     * Read once when the class loads, so later changes to GameCore.lineStep do not reach it;
     * maxScroll also sets the height of the text window in draw.
     */
    private static int lineSpacing = GameCore.lineStep;
    private static int maxScroll = 2 * lineSpacing;
    private Image[] images;
    private String[] lines;
    private int scroll;
    private int tick;
    private int lineGap;
    private static Menu current;

    Menu(Image[] imagesOrNull, String[] labels, int itemWidth, int startY,
         int minimum, int restY, int maximum, int startSpeed,
         int direction, byte type) {
        images = imagesOrNull;
        lines = labels;
        mode = imagesOrNull == null ? TYPE_LIST : TYPE_MENU;
        x = 0;
        this.y = startY;
        restX = 0;
        this.restY = restY;
        velocity = 0;
        this.speed = startSpeed;
        lineGap = 20;
        this.type = type;
        done = false;
        // Positive startSpeed slides down with acceleration 20. For example startY -100, restY 20
        // and startSpeed 5 give y -95, -70, -25, then 40, which update snaps back to 20.
        if (this.speed < 0) {
            verticalAcceleration = -3;
        } else if (this.speed > 0) {
            verticalAcceleration = 20;
            state = 1;
            this.direction = 1;
        }
        if (velocity < 0) {
            acceleration = -20;
            state = -2;
            this.direction = -2;
        } else if (velocity > 0) {
            acceleration = 20;
            state = 2;
            this.direction = 2;
        }
    }

    public final void update() {
        if (!done) {
            switch (state) {
                case -2:
                case 2:
                    x += velocity;
                    velocity += acceleration;
                    // A state equal to direction is the slide-in, which stops at the rest
                    // position. The reversed state set by onKey is the slide-out, which
                    // accelerates back against the entry direction until the panel is past the
                    // screen edge.
                    if (direction == -2) {
                        if (state == direction) {
                            if (x < restX) {
                                x = restX;
                                state = 0;
                            }
                        } else if (x > GameCore.screenWidth) {
                            x = GameCore.screenWidth;
                            done = true;
                            GameCore.nextScreen = target;
                        }
                    } else if (state == direction) {
                        if (x > restX) {
                            x = restX;
                            state = 0;
                        }
                    } else if (x < -GameCore.screenWidth) {
                        x = -GameCore.screenWidth;
                        done = true;
                        GameCore.nextScreen = target;
                    }
                break;
                case -1:
                case 1:
                    y += speed;
                    speed += verticalAcceleration;
                    // Both arrival and exit clear GameCore.inputLocked, which onKey may have set,
                    // and turn acceptsKeys off until the resting state turns it on again.
                    if (direction == -1) {
                        if (state == direction) {
                            if (y < restY) {
                                y = restY;
                                state = 0;
                                GameCore.inputLocked = false;
                                acceptsKeys = false;
                            }
                        } else if (y > GameCore.screenHeight + lineGap) {
                            y = GameCore.screenHeight + lineGap;
                            done = true;
                            GameCore.nextScreen = target;
                            GameCore.inputLocked = false;
                            acceptsKeys = false;
                        }
                    } else if (state == direction) {
                        if (y > restY) {
                            y = restY;
                            state = 0;
                            GameCore.inputLocked = false;
                            acceptsKeys = false;
                        }
                    } else if (y < -lineGap) {
                        y = -lineGap;
                        done = true;
                        GameCore.nextScreen = target;
                        GameCore.inputLocked = false;
                        acceptsKeys = false;
                    }
                break;
                case 0:
                    ++tick;
                    if (lines == null) {
                        acceptsKeys = true;
                        break;
                    }
                    if (current == this) {
                        // Scroll moves up two pixels per tick. Text shorter than maxScroll holds
                        // at -maxScroll, because each tick's extra 2 is added back. Longer text is
                        // clamped once its full height has passed; for example lineSpacing 12 with
                        // five lines stops at -60. List panels then accept keys.
                        scroll -= 2;

                        if (-scroll > maxScroll) {
                            if (lines.length * lineSpacing < maxScroll) {
                                if (mode == TYPE_LIST) {
                                    acceptsKeys = true;
                                }

                                scroll += 2;
                            } else {
                                if (-scroll > lines.length * lineSpacing) {
                                    scroll = -lines.length * lineSpacing;
                                    if (mode == TYPE_LIST) {
                                        acceptsKeys = true;
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Does nothing after done, while GameCore.inputLocked is set, or before acceptsKeys is on. Key
     * -5 from GameCore.readKey reverses the slide: speeds restart at 0 and both accelerations flip
     * sign.
     */
    public final void onKey(int key) {
        if (!done && !GameCore.inputLocked) {
            if (acceptsKeys) {
                switch (GameCore.readKey(key)) {
                    case -5:
                        acceptsKeys = false;
                        // The lock lasts until update finishes the exit.
                        if (GameCore.nextScreen != 8) {
                            GameCore.inputLocked = true;
                        }
                        state = (byte) (-direction);
                        speed = 0;
                        velocity = 0;
                        verticalAcceleration = -verticalAcceleration;
                        acceleration = -acceleration;
                }

                // Layout 1 cycles selected through 0..3 with wrap-around, even on the same call
                // that confirmed.
                if (type == 1) {
                    switch (GameCore.readKey(key)) {
                        case -4:
                            ++selected;
                            if (selected > 3) {
                                selected = 0;
                            }
                            break;
                        case -3:
                            --selected;
                            if (selected < 0) {
                                selected = 3;
                            }
                    }
                }
            }

        }
    }

    /**
     * current is shared by all panels, so activating one stops the previous panel's text scroll.
     */
    public final void activate() {
        current = this;
    }

    public final void draw(Graphics g) {
        if (!done) {
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            switch (type) {
                case 0:
                    iApp.game.drawBox(g, 78, 20, 88, 30);
                    g.setColor(13434624);
                    // Lines are drawn lineSpacing apart and offset by scroll inside a window
                    // maxScroll tall, so lowering scroll moves them up through it.
                    g.setClip(5, y + 10, 170, maxScroll);
                    if (iApp.game.showText) {
                        for (int i = 0; i < lines.length; i++) {
                            g.drawString(
                                    lines[i],
                                    25,
                                    43 + y + scroll + i
                                            * lineSpacing, 20);
                        }
                    }
                    break;
                case 1:
                    g.setClip(x, y, images[0].getWidth(), images[0].getHeight());
                    g.drawImage(images[0], x, y, 20);

                    // The cursor marks the selected slot, with slots 60 pixels apart. It shifts by
                    // tick / 2 % 2, which gives 0, 0, 1, 1, ... for a one-pixel wobble.
                    for (int i = 0; i < 5; i++) {
                        int iconY = y + 8;
                        if (i == 2) {
                            iconY = y + 8;
                        } else {
                            if (i == 3 && selected == i) {
                                iconY += tick / 2 % 2;
                            }
                        }

                        if (selected == i) {
                            g.drawImage(GameCore.cursorImage,
                                    x + i * 60 + 20 - 16 + tick / 2 % 2,
                                    iconY + 5, 20);
                        }
                    }
                    break;
                case 2:
                    iApp.game.drawFrame(g, images, x, y, GameCore.screenWidth,
                            GameCore.screenHeight);
            }
        }
    }
}
