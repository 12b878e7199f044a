/*
 * Readers must cast first and second back to whatever type was stored.
 */
package app.graphics;

/**
 * Holds two untyped references and an int tag. Nothing here ties the tag to what is stored.
 */
public final class CountedPair {
    public int    count;
    public Object first;
    public Object second;
}
