package app.graphics;

/**
 * Plain data holder; nothing keeps width and height consistent with the min and max fields.
 */
public final class Bounds
{
  public float height;
  public float width;
  public float minX;
  public float minY;
  public float maxX;
  public float maxY;

  public boolean solid;
  public AnimationClip shape;
}
