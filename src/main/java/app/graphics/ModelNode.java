/*
 * Holds one node of a model hierarchy and builds its world matrix from its pose and parent matrix.
 * updateTransform works through Engine's shared scratch matrices, so calls must not overlap.
 */
package app.graphics;

public final class ModelNode
{
  public String name;
  public boolean useParent;
  public Mat4 worldMatrix;
  public Mat4 parentMatrix;
  public Mat4 offsetMatrix;
  public Pose pose;
  public boolean visible;
  public Pose restPose;

  public Vec3[] rotations;
  public Vec3[] scales;
  public Vec3[] translations;

  //根据姿态和父矩阵计算世界矩阵
  public final void updateTransform()
  {
    // A node without a world matrix is skipped; otherwise pose and parentMatrix must be non-null.
    if (this.worldMatrix == null)
      return;
    boolean useParent = this.useParent;
    Mat4 parentMatrix = this.parentMatrix;
    Pose pose = this.pose;
    if (useParent)
    {
      Engine.viewMatrix.setTranslation(pose.translation[0], pose.translation[1], pose.translation[2]);
      Engine.projMatrix.setEulerRotation(pose.rotation[0], pose.rotation[1], pose.rotation[2], pose.startIndex);
      Engine.tmpMatrix.setScale(pose.scale[0], pose.scale[1], pose.scale[2]);
      // The products chain scale, parent, rotation, offset and translation. tmpMatrix is reused as
      // an output only after its scale has been consumed.
      Engine.tmpMatrix.multiply(parentMatrix, Engine.tmpMatrix3);
      Engine.tmpMatrix3.multiply(Engine.projMatrix, Engine.tmpMatrix2);
      Engine.tmpMatrix2.multiply(this.offsetMatrix, Engine.tmpMatrix);
      Engine.tmpMatrix.multiply(Engine.viewMatrix, this.worldMatrix);
    }
    else
    {
      Engine.tmpMatrix.setScale(pose.scale[0], pose.scale[1], pose.scale[2]);
      Engine.projMatrix.setEulerRotation(pose.rotation[0], pose.rotation[1], pose.rotation[2], pose.startIndex);
      Engine.tmpMatrix2.setTranslation(pose.position.x, pose.position.y, pose.position.z);
      Mat4 viewMatrix = Engine.viewMatrix;
      viewMatrix.setIdentity();
      // This branch skips offsetMatrix and adds a position translation. It then writes side plus
      // translation into elements 3, 7 and 11 of an identity matrix.
      viewMatrix.values[3] = (pose.side.x + pose.translation[0]);
      viewMatrix.values[7] = (pose.side.y + pose.translation[1]);
      viewMatrix.values[11] = (pose.side.z + pose.translation[2]);
      Engine.tmpMatrix.multiply(parentMatrix, Engine.tmpMatrix3);
      Engine.tmpMatrix3.multiply(Engine.projMatrix, Engine.tmpMatrix);
      Engine.tmpMatrix.multiply(Engine.tmpMatrix2, Engine.tmpMatrix3);
      Engine.tmpMatrix3.multiply(viewMatrix, this.worldMatrix);
    }
  }
}
