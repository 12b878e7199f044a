package app.render;

/**
 * tick is explicitly 0, and the other fields also default to zero.
 */
public final class PlayerStats {
    public long roundEnd;
    public long nextTick;
    public long tick = 0;
    public int level;
    public int hits;
    public int misses;
    public int score;
    public float fieldHalfLength;
}
