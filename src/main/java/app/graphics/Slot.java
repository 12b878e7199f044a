package app.graphics;

/**
 * Plain data holder; index, locked and enabled are never checked against each other.
 */
public final class Slot
{
  public int index;
  public boolean locked;
  public Painter child;
  public boolean animated;
}
