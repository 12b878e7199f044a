package app.render;

import app.graphics.Vec3;

/**
 * Projectile reads type as its kind and count as its shotId.
 */
public final class SpawnConfig {
    public int slot;
    public int type;
    public int team;
    public int index;
    public int count;
    public long seed;
    public Vec3 from;
    public Vec3 to;
}
