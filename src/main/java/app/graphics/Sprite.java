/*
 * Holds a 2D sprite's drawing parameters and builds its local transform from scale, an optional Z
 * rotation and position. The four static scratch matrices are shared by every Sprite, so
 * updateTransform calls must not overlap.
 */
package app.graphics;

public final class Sprite
{
  public float alpha;
  public float scaleX;
  public float scaleY;
  public float uMin;
  public float vMin;
  public float uMax;
  public float vMax;
  public Renderer shader;
  public boolean dirty = false;
  public final Mat4 transform = new Mat4();
  public final Vec3 position = new Vec3();
  public Sprite parent = null;

  public int stateWord = 0;
  public int flagBits;
  public int actorId;
  public int fadeState;
  public float rotation = 0.0F;
  public boolean visible;
  public SpriteBatch batch;

  //由缩放、可选的 Z 轴旋转和位移计算局部变换矩阵
  public final void updateTransform()
  {
    float rotation = this.rotation;
    Mat4 localMatrix = this.transform;
    Mat4 scaleMatrix = tmpScale;
    Vec3 pos = this.position;
    Mat4 translateMatrix = tmpTranslate;
    // Rotations within ±0.001 skip the rotation matrix; for example 0.0005 gives scale and then
    // translation only. The z scale is always 1.
    if ((rotation < 0.001F) && (rotation > -0.001F))
    {
      translateMatrix.setTranslation(pos.x, pos.y, pos.z);
      scaleMatrix.setScale(this.scaleX, this.scaleY, 1.0F);
      scaleMatrix.multiply(translateMatrix, localMatrix);
    }
    else
    {
      translateMatrix.setTranslation(pos.x, pos.y, pos.z);
      // Here scaleMatrix receives the Z rotation while the scale goes into tmpRotScale. The order
      // is scale, rotation, translation.
      scaleMatrix.setRotationZ(this.rotation);
      Mat4 rotateScaleMatrix = tmpRotScale;
      rotateScaleMatrix.setScale(this.scaleX, this.scaleY, 1.0F);
      Mat4 tmp = tmpCombined;
      rotateScaleMatrix.multiply(scaleMatrix, tmp);
      tmp.multiply(translateMatrix, localMatrix);
    }
  }

  public static final Mat4 tmpTranslate = new Mat4();
  public static final Mat4 tmpScale = new Mat4();
  public static final Mat4 tmpRotScale = new Mat4();
  public static final Mat4 tmpCombined = new Mat4();
}
