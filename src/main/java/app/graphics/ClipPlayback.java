/*
 * Plain fields with no methods, so nothing keeps loopStart below loopEnd or blendWeight in any
 * range.
 */
package app.graphics;

/**
 * One clip playing in a Timeline: width is its rate, height its time, shape the clip, solid caps the time.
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
