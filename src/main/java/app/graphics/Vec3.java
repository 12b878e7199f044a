/*
 * Mutable three-float vector whose methods work in place or write into a caller-supplied output,
 * creating no objects.
 */
package app.graphics;

public final class Vec3
{
  public float x;
  public float y;
  public float z;

  public Vec3(Vec3 src)
  {
    this.x = src.x;
    this.y = src.y;
    this.z = src.z;
  }

  public Vec3()
  {
  }

  public Vec3(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void cross(Vec3 other, Vec3 output)
  {
    // output must be neither this nor other, since output.x is written before x is read for the
    // later components.
    output.x = (y * other.z - this.z * other.y);
    output.y = (other.x * this.z - other.z * this.x);
    output.z = (this.x * other.y - y * other.x);
  }

  public final float dot(Vec3 other)
  {
    return x * other.x + y * other.y + this.z * other.z;
  }

  public final void normalize()
  {
    float len = (float)Math.sqrt(x * x + y * y + this.z * this.z);
    // A zero vector is left unchanged; (3, 0, 4) becomes (0.6, 0, 0.8).
    if (len == 0)
      return;
    this.x /= len;
    this.y /= len;
    this.z /= len;
  }

  public final void set(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void copy(Vec3 src)
  {
    this.x = src.x;
    this.y = src.y;
    this.z = src.z;
  }
}
