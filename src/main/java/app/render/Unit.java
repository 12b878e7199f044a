package app.render;

/**
 * target holds a Sprite reference, which is null until assigned.
 */
public final class Unit {
    public Sprite target;
    public long time;
    public int team;
    public int index;
    public int mode;
    public float posX;
    public float posY;
    public float angle;
    public float speed;
}
