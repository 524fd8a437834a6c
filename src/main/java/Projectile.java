/*
 * Moving screen effects that double as hit tests. Each instance owns an array of particles: update
 * moves them by dx and dy, ages them and sets finished once none is alive. draw renders each live
 * particle as a filled circle (bursts with no image), as a transformed shot or fire sprite chosen
 * by frame row and direction, or as a cycling column of a sprite strip (frame -1). Shots (kind 1)
 * are tested against an Actor by hitByLeftShot, hitByRightShot or hitByFire. These apply damage,
 * knockback, stun or death and queue a hit animation or burst through GameCore.addProjectile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile {
    private Image image = null;
    /**
     * Set by update when no particle was alive at the start of a pass, and by a row 0 shot on its
     * first hit; the hit methods skip finished projectiles.
     */
    boolean finished = false;
    static boolean paused = false;
    private Particle[] particles;
    private int baseDamage;
    /**
     * 1 only for the shot constructor; every hit method returns at once for any other kind.
     */
    private byte kind;
    /**
     * Number of equal-width frames side by side in the image; draw shows frameWidth / columns
     * pixels of it at a time.
     */
    private int columns;
    /**
     * Column of the strip currently shown, recomputed by update while mode is 1.
     */
    private byte drawOffset;
    /**
     * The burst constructor leaves this 0, so its columns of 0 never reaches the modulo in update.
     */
    private byte mode;
    /**
     * -1 for strip animations, 0..5 for shots and 10..15 for fire; draw and the hit methods split
     * shots from fire at 10. Bursts keep 0, but with no image they never reach the sprite
     * branches.
     */
    private int frame;
    private int direction;
    private int frameWidth;
    private int frameHeight;

    /**
     * Burst of 25 image-less particles starting at (srcX, srcY). Java's remainder keeps the sign
     * of nextInt, so dx and dy fall in -19..19 and the particles scatter in all directions. The
     * shifted values are non-negative, which gives life 0..3 and size 0..4.
     */
    private Projectile(int effectType, int srcX, int srcY, int dstX, int dstY,
                       int baseSpeed, int spread) {
        kind = 0;

        particles = new Particle[25];

        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
            int randAngle = GameCore.random.nextInt();
            int randMass = GameCore.random.nextInt();
            int randSpeed = GameCore.random.nextInt() >>> 1;

            particles[i].x = srcX;
            particles[i].y = srcY;
            particles[i].dx = randAngle % 20;
            particles[i].dy = randMass % 20;
            particles[i].life = randSpeed % 4;

            // image is still null in this constructor, so every particle gets a size.
            if (image == null) {
                int radius = GameCore.random.nextInt() >>> 1;
                particles[i].size = radius % 5;
            }
        }
    }

    /**
     * Strip animation: one motionless particle at (srcX, srcY) with lifetime life, showing one of
     * frames columns of srcImage chosen from GameCore.tickCount. The hit methods build it with 2
     * columns as a hit flash.
     */
    public Projectile(int context, Image srcImage, int frames, int srcX,
                      int srcY, int centerX, int centerY, int life,
                      int extra, byte srcType, byte particleCount) {
        frame = -1;
        kind = 0;

        columns = frames;
        baseDamage = 0;
        image = srcImage;

        particles = new Particle[1];
        particles[0] = new Particle(srcX, srcY, 0, 0, life);

        frameWidth = image.getWidth();
        frameHeight = image.getHeight();
        mode = 1;
    }

    /**
     * Shot constructor. row picks the rotation row, where 0..5 are shots and 10..15 are fire.
     * direction is 1..4, and the particle moves dx, dy each update for life updates.
     */
    public Projectile(int row, Image projectileImage, int renderType,
                      int startX, int startY, int dx, int dy,
                      int life, int baseDamage, byte dirX, byte dirY,
                      int direction) {
        // The shot row in frame also selects the table rows used for clipping and transforms in
        // draw and for hit boxes in the hit methods.
        frame = row;
        kind = 1;

        // A single column keeps drawOffset at 0 in update.
        columns = 1;
        this.baseDamage = baseDamage;
        image = projectileImage;

        particles = new Particle[1];
        particles[0] = new Particle(startX, startY, dx, dy, life);

        frameWidth = image.getWidth();
        frameHeight = image.getHeight();
        mode = 1;
        this.direction = direction;
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        // clip sizes and drawRegion transforms per frame row and direction
        int[][] effectWidths = new int[][]{{frameHeight, frameHeight, frameWidth, frameWidth},
                {frameHeight, frameHeight, frameWidth, frameWidth},
                {frameWidth, frameWidth, frameHeight, frameHeight},
                {frameHeight, frameHeight, frameWidth, frameWidth},
                {frameHeight, frameHeight, frameWidth, frameWidth},
                {frameHeight, frameHeight, frameWidth, frameWidth}};
        // Pairs with effectWidths: both are indexed [row][direction - 1] and give the clip box of
        // the transformed image, so an entry frameHeight wide is frameWidth tall. The hit methods
        // rebuild the same two tables for their overlap box, so all copies must change together.
        int[][] effectHeights = new int[][]{{frameWidth, frameWidth, frameHeight, frameHeight},
                {frameWidth, frameWidth, frameHeight, frameHeight},
                {frameHeight, frameHeight, frameWidth, frameWidth},
                {frameWidth, frameWidth, frameHeight, frameHeight},
                {frameWidth, frameWidth, frameHeight, frameHeight},
                {frameWidth, frameWidth, frameHeight, frameHeight}};
        // drawRegion transform per [row][direction - 1]; each entry must agree with the width and
        // height pair above, or the clip cuts the drawn sprite.
        int[][] frameOffsets = new int[6][];
        frameOffsets[0] = new int[]{7, 4, 2, 0};
        frameOffsets[1] = new int[]{7, 4, 2, 0};
        frameOffsets[2] = new int[]{0, 1, 4, 7};
        frameOffsets[3] = new int[]{6, 5, 3, 1};
        frameOffsets[4] = new int[]{7, 4, 2, 0};
        frameOffsets[5] = new int[]{6, 5, 3, 1};

        // Each sprite particle replaces the Graphics clip and leaves it set, so whatever is drawn
        // next must set its own clip.
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                if (image == null) {
                    g.fillArc(particles[i].x + offsetX, particles[i].y + offsetY,
                            particles[i].size, particles[i].size, 0, 360);
                } else {
                    // Shot rows 0..5: the four direction cases are identical, and a direction
                    // outside 1..4 draws nothing. A row of 6..9 would index past the six table
                    // rows.
                    if (frame >= 0 && frame < 10) {
                        switch (direction) {
                            case 1:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame][direction - 1],
                                        effectHeights[frame][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                                break;
                            case 2:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame][direction - 1],
                                        effectHeights[frame][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                                break;
                            case 3:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame][direction - 1],
                                        effectHeights[frame][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                                break;
                            case 4:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame][direction - 1],
                                        effectHeights[frame][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                        }
                    }

                    // Fire rows reuse table rows 0..5 through frame - 10, so fire row 12 is
                    // clipped and transformed like shot row 2.
                    if (frame >= 10) {
                        switch (direction) {
                            case 1:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame - 10][direction - 1],
                                        effectHeights[frame - 10][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame - 10][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                                break;
                            case 2:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame - 10][direction - 1],
                                        effectHeights[frame - 10][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame - 10][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                                break;
                            case 3:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame - 10][direction - 1],
                                        effectHeights[frame - 10][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame - 10][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                                break;
                            case 4:
                                g.setClip(particles[i].x + offsetX,
                                        particles[i].y + offsetY,
                                        effectWidths[frame - 10][direction - 1],
                                        effectHeights[frame - 10][direction - 1]);
                                g.drawRegion(image, 0, 0, frameWidth, frameHeight,
                                        frameOffsets[frame - 10][direction - 1],
                                        particles[i].x + offsetX,
                                        particles[i].y + offsetY, 0);
                        }
                    }

                    // The clip is one column wide and the whole image is shifted left by
                    // drawOffset columns. For example a 64-pixel image with 2 columns shows 32
                    // pixels, and drawOffset 1 draws the image 32 pixels further left so its
                    // second column fills the clip.
                    if (frame == -1) {
                        g.setClip(particles[i].x + offsetX, particles[i].y + offsetY,
                                frameWidth / columns, frameHeight);
                        g.drawImage(image, particles[i].x + offsetX - drawOffset
                                        * (frameWidth / columns),
                                particles[i].y + offsetY, 20);
                    }
                }
            }
        }
    }

    /**
     * A particle marked dead during a pass still counts as active in that pass, so finished
     * becomes true on the following update.
     */
    public final void update() {
        int activeCount = 0;

        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                particles[i].x += particles[i].dx;
                particles[i].y += particles[i].dy;
                particles[i].age++;

                if (particles[i].age > particles[i].life) {
                    particles[i].dead = true;
                }

                activeCount++;
                switch (mode) {
                    case 1:
                        // drawOffset follows the shared GameCore.tickCount, so all strip
                        // animations with the same column count show the same column at once.
                        drawOffset = (byte) (GameCore.tickCount % columns);
                    default:
                }
            }
        }

        if (activeCount == 0) {
            finished = true;
        }
    }

    /**
     * Uses the same clip-size tables as draw for each particle's overlap box, acts on the first
     * overlapping particle only, and then returns.
     */
    public final void hitByLeftShot(Actor target) {
        if (frame < 10 && !finished && kind == 1) {
            for (int i = 0; i < particles.length; i++) {
                int x = particles[i].x;
                int y = particles[i].y;
                int[][] effectWidths = new int[][]{{frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth}};

                int[][] effectHeights = new int[][]{{frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight}};

                if (!target.overlaps(x, y, effectWidths[frame][direction - 1],
                        effectHeights[frame][direction - 1]) || frame >= 10) {
                    continue;
                }

                // Only actor types 1..10 and above 20 can be hit. An overlapping actor of any
                // other type ends the check with no effect and leaves the shot in flight.
                if (!(target.type > 0 && target.type < 11) && !(target.type > 20)) {
                    return;
                }

                // Row 0 shots stop on their first hit; other rows keep going and can hit again on
                // later checks.
                if (frame == 0) {
                    finished = true;
                }

                // Every hit does at least 1 damage. For example, baseDamage 8 against armor 10 still
                // removes 1 health.
                int damage = baseDamage - target.armor;
                if (damage <= 0) {
                    damage = 1;
                }

                target.health -= damage;
                GameCore.shotFlag = true;
                // Knockback by the shot's own step applies only when the actor lies inside the map
                // with a 16-pixel margin on the right and bottom, and canMoveTo can undo it. For
                // example with mapCols 20, mapCols << 4 is 320, so the actor's right edge must be
                // below 304.
                if (target.x > 0
                        && target.x + target.width < (iApp.game.mapCols << 4)
                        - 16 && target.y > 0
                        && target.y + target.height < (iApp.game.mapRows << 4)
                        - 16) {
                    target.x += particles[i].dx;
                    target.y += particles[i].dy;

                    if (!iApp.game.canMoveTo(target)) {
                        target.x -= particles[i].dx;
                        target.y -= particles[i].dy;
                    }
                }

                // Health of exactly 0 survives; only a negative result kills. A kill on stage 5
                // also costs a life, and killing type 23 ends the stage with -1. A survivor gets
                // stun equal to the damage dealt and a fresh stunTick.
                if (target.health < 0) {
                    target.health = 0;
                    target.dead = true;
                    if (iApp.game.stage == 5) {
                        iApp.game.lives--;
                    }

                    iApp.game.removeActor(target);
                    if (target.type == 23) {
                        GameCore.endStage(-1);
                    }
                } else {
                    target.stun = damage;
                    target.stunTick = 0;
                }

                // Queues a two-column hit flash with life 2, centred on the actor: one column is
                // half the image, so subtracting a quarter of the full width centres it
                // horizontally. Type 23 variant 1 is placed 43 pixels further left.
                GameCore.addProjectile(new Projectile(-1,
                        Actor.shotImages[0], 2,
                        target.x + target.width / 2
                                - Actor.shotImages[0].getWidth() / 4
                                - (target.type == 23 && target.variant == 1 ? 43 : 0),
                        target.y + target.height / 2
                                - Actor.shotImages[0].getHeight() / 2, 0, 0, 2, 0,
                        (byte) 1, (byte) 0));
                return;
            }
        }
    }

    /**
     * Same flow as hitByLeftShot, but it clears GameCore.shotFlag, uses the second hit image, and
     * divides the damage by 5 for both health and stun. For example baseDamage 12 against armor 3
     * gives 9 / 5 = 1 health lost, and any hit below 5 takes none.
     */
    public final void hitByRightShot(Actor target) {
        if (frame < 10 && !finished && kind == 1) {
            for (int i = 0; i < particles.length; i++) {
                int x = particles[i].x;
                int y = particles[i].y;
                int[][] effectWidths = new int[][]{{frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth}};

                int[][] effectHeights = new int[][]{{frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight}};

                if (!target.overlaps(x, y, effectWidths[frame][direction - 1],
                        effectHeights[frame][direction - 1]) || frame >= 10) {
                    continue;
                }

                if (!(target.type > 0 && target.type < 11) && !(target.type > 20)) {
                    return;
                }

                if (frame == 0) {
                    finished = true;
                }

                int damage = baseDamage - target.armor;
                if (damage <= 0) {
                    damage = 1;
                }

                target.health -= damage / 5;
                GameCore.shotFlag = false;
                if (target.x > 0
                        && target.x + target.width < (iApp.game.mapCols << 4)
                        - 16 && target.y > 0
                        && target.y + target.height < (iApp.game.mapRows << 4)
                        - 16) {
                    target.x += particles[i].dx;
                    target.y += particles[i].dy;

                    if (!iApp.game.canMoveTo(target)) {
                        target.x -= particles[i].dx;
                        target.y -= particles[i].dy;
                    }
                }

                if (target.health < 0) {
                    target.health = 0;
                    target.dead = true;
                    if (iApp.game.stage == 5) {
                        iApp.game.lives--;
                    }

                    iApp.game.removeActor(target);
                    if (target.type == 23) {
                        GameCore.endStage(-1);
                    }
                } else {
                    target.stun = damage / 5;
                    target.stunTick = 0;
                }

                GameCore.addProjectile(new Projectile(-1,
                        Actor.shotImages[1], 2,
                        target.x + target.width / 2
                                - Actor.shotImages[1].getWidth() / 4
                                - (target.type == 23 && target.variant == 1 ? 43 : 0),
                        target.y + target.height / 2
                                - Actor.shotImages[1].getHeight() / 2, 0, 0, 2, 0,
                        (byte) 1, (byte) 0));
                return;
            }
        }
    }

    /**
     * Fire rows affect only actor type 0; an overlap with any other type returns with nothing
     * done. Fire is not marked finished here, so it can hit on every later check while it
     * overlaps.
     */
    public final void hitByFire(Actor target) {
        if (frame >= 10 && !finished && kind == 1) {
            for (int i = 0; i < particles.length; i++) {
                int x = particles[i].x;
                int y = particles[i].y;
                int[][] effectWidths = new int[][]{{frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameHeight, frameHeight, frameWidth, frameWidth}};

                int[][] effectHeights = new int[][]{{frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameHeight, frameHeight, frameWidth, frameWidth},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight},
                        {frameWidth, frameWidth, frameHeight, frameHeight}};

                if (!target.overlaps(x, y, effectWidths[frame - 10][direction - 1],
                        effectHeights[frame - 10][direction - 1])) {
                    continue;
                }

                // Fire always removes 5 health regardless of baseDamage and armor; baseDamage
                // serves only as the stun value below.
                if (target.type == 0) {
                    target.health -= 5;
                    GameCore.fireFlag = true;
                    if (target.x > 0
                            && target.x + target.width < (iApp.game.mapCols << 4)
                            - 16 && target.y > 0
                            && target.y + target.height < (iApp.game.mapRows << 4)
                            - 16) {
                        // Position and camera are saved before the facing change so both can be
                        // restored if canMoveTo rejects the actor's resulting position.
                        int shiftedX = target.x;
                        int shiftedY = target.y;
                        int shiftX = iApp.game.cameraX;
                        int shiftY = iApp.game.cameraY;

                        // The actor is turned against the fire's direction: 1 and 2 swap, as do 3
                        // and 4.
                        switch (direction) {
                            case 1:
                                target.facing = 2;
                                iApp.game.setFacing(2);
                                break;
                            case 2:
                                target.facing = 1;
                                iApp.game.setFacing(1);
                                break;
                            case 3:
                                target.facing = 4;
                                iApp.game.setFacing(4);
                                break;
                            case 4:
                                target.facing = 3;
                                iApp.game.setFacing(3);
                        }

                        if (!iApp.game.canMoveTo(target)) {
                            iApp.game.cameraX = shiftX;
                            iApp.game.cameraY = shiftY;
                            target.x = shiftedX;
                            target.y = shiftedY;
                        }
                    }

                    // A kill here ends the stage with 0 instead of removing the actor.
                    if (target.health < 0) {
                        target.health = 0;
                        target.dead = true;
                        GameCore.endStage(0);
                    } else {
                        target.stun = baseDamage;
                        target.stunTick = 0;
                    }

                    // Queues a 25-particle burst at the actor's centre.
                    GameCore.addProjectile(new Projectile(5, target.x + target.width
                            / 2, target.y + target.height / 2, 20, 20, 25, 4));
                    return;
                }

                return;
            }
        }
    }
}
