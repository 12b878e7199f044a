/*
 * A chain of effect frames, each with a texture, two end points, timing values and a weight array.
 */
package app.graphics;

/**
 * next links frames into a chain; the public fields have no checks.
 */
public final class EffectQuad
{
  public Texture texture;
  public float elapsed;
  public Vec3 start;
  public Vec3 end;
  public int count;
  public float duration;
  public float[] weights;
  public EffectQuad next;
}
