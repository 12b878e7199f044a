/*
 * The skinning test shows nodeMatrix is the same object as the bone node's worldMatrix.
 */
package app.graphics;

/**
 * Plain holder of three matrices and a name, with no methods.
 */
public final class Bone
{
  public Mat4 offsetMatrix;
  public Mat4 finalMatrix;
  public Mat4 nodeMatrix;
  public String name;
}
