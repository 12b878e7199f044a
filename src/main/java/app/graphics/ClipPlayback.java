package app.graphics;

/**
 * Plain data holder; nothing keeps width and height consistent with the min and max fields.
 */
public final class ClipPlayback
{
  public float height;
  public float width;
  public float timeCap;
  public float blendWeight;
  public float loopEnd;
  public float loopStart;

  public boolean solid;
  public AnimationClip shape;
}
