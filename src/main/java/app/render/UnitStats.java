/*
 * Mutable per-unit numbers with one check that depends on the current side.
 */
package app.render;

public final class UnitStats {
    public int kind;
    public int level;
    public int cost;
    public int damage;
    public int range;
    public int reload;
    public int hp;
    public int armor;
    public int speed;
    public int ammo;
    public int cooldown;
    public int bonus;
    public int count;
    public float scale;

    /**
     * True for kinds 10 or 13 when the current side is leftSide, and for kinds 11 or 14 when it is
     * rightSide. Any other combination, including an id matching neither side, gives false.
     */
    public final boolean isSpecialKind() {
        if (GameEngine.current.state.id == GameEngine.leftSide.id && (this.kind == 10 || this.kind == 13) || GameEngine.current.state.id == GameEngine.rightSide.id && (this.kind == 11 || this.kind == 14)) {
            return true;
        }
        return false;
    }
}
