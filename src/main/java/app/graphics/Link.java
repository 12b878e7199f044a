package app.graphics;

/**
 * A start/end pair plus a Renderer. Nothing here checks that start <= end.
 */
public final class Link {
    public int      start;
    public int      end;
    public Renderer node;
}
