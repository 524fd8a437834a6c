/**
 * One moving point of a Projectile: it moves dx, dy each update and dies once age passes life.
 */
final class Particle {
    int x;
    int y;
    int dx;
    int dy;
    int life;
    /**
     * Neither constructor sets size or age, so both start at zero.
     */
    int size;
    int age;
    boolean dead;

    Particle() {
    }

    Particle(int x, int y, int dx, int dy, int life) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.life = life;
    }
}
