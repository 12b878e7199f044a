/*
 * Mutable record of a unit's target sprite, time, start phase, owner, id, position and starting
 * heading.
 */
package app.render;

public final class Unit {
    public Sprite target;
    public long time;
    public int startPhase;
    public int ownerSideId;
    public int unitId;
    public float posX;
    public float posY;
    public float startZ;
    public float startHeading;
}
