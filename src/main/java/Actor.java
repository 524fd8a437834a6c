import javax.microedition.lcdui.Image;

/**
 * A player (type 0) or enemy on the play screen. shotImages holds the two two-frame impact strips.
 */
public final class Actor {
    static Image[] shotImages;
    int type;
    int armor;
    int health;
    int x;
    int y;
    int width;
    int height;
    boolean dead;
    int stun;
    int stunTick;
    int facing;
    int variant;

    Actor(int type, int x, int y, int width, int height, int health, int armor) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.health = health;
        this.armor = armor;
    }

    /**
     * True when the rectangle at x, y of size w, h intersects this actor's rectangle.
     */
    final boolean overlaps(int x, int y, int w, int h) {
        // Edges that only touch don't count: a 16-wide actor at x 0 and a rectangle at x 16 give
        // false.
        return x < this.x + width && this.x < x + w && y < this.y + height && this.y < y + h;
    }
}
