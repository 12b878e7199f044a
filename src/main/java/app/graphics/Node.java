/*
 * The loader tests find nodes by name without regard to case.
 */
package app.graphics;

public final class Node
{
  public Mat4 worldMatrix;
  public Mat4 localMatrix;
  public String name;
  public boolean visible;
  public Node next;
  public Node child;
  public Model3D mesh;
}
