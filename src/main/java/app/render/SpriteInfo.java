/*
 * Mutable record of a sprite's time, kind, path phase, row and x/y offsets.
 */
package app.render;

public final class SpriteInfo {
    public long time;
    public int kind;
    public int pathPhase;
    public int row;
    public float offsetX;
    public float offsetY;
}
