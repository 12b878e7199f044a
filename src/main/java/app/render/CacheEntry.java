/*
 * Mutable record pairing one cached icon texture with the kind, level, key and seed it was painted
 * for.
 */
package app.render;

import app.graphics.Texture;

public final class CacheEntry {
    public Texture icon;
    public int kind;
    public int level;
    public long key;
    public long seed;
}
