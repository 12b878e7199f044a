/*
 * Holds one pose: four direction vectors, per-axis translation, rotation and scale, and three
 * ints. copyFrom copies every field in place, so the arrays and vectors stay the same objects and
 * anyone else holding them sees the change.
 */
package app.graphics;

public final class Pose
{
  public final Vec3 position = new Vec3();
  public final Vec3 look = new Vec3();
  public final Vec3 up = new Vec3();
  public final Vec3 side = new Vec3();

  public final float[] translation = new float[3];
  public final float[] rotation = new float[3];
  public final float[] scale = new float[3];

  public int kind;
  public int startIndex;
  public int endIndex;

  public final void copyFrom(Pose other)
  {
    for (int i = 0; i < 3; i++)
    {
      this.translation[i] = other.translation[i];
      this.rotation[i] = other.rotation[i];
      this.scale[i] = other.scale[i];
    }
    this.position.copy(other.position);
    this.look.copy(other.look);
    this.up.copy(other.up);
    this.side.copy(other.side);
    this.startIndex = other.startIndex;
    this.endIndex = other.endIndex;
    this.kind = other.kind;
  }
}
