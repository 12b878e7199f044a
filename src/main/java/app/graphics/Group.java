/*
 * Plain fields with no methods; a null renderer is not caught here.
 */
package app.graphics;

/**
 * A run of triangles (first and count) drawn with one Renderer. Nothing here checks the range.
 */
public final class Group {
    public int      start;
    public int      count;
    public Renderer renderer;
}
