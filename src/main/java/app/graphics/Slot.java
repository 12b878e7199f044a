package app.graphics;

/**
 * Plain data holder; index, withNormals and enabled are never checked against each other.
 */
public final class Slot
{
  public int index;
  public boolean withNormals;
  public Painter child;
  public boolean animated;
}
