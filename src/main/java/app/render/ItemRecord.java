package app.render;

/**
 * No validation; price, level and index default to zero.
 */
public final class ItemRecord {
    public String name;
    public int price;
    public int level;
    public int index;
}
