package app.graphics;

public final class Layer
{
  public Mat4 worldMatrix;
  public Mat4 localMatrix;
  public String name;
  public boolean visible;
  public Layer next;
  public Layer child;
  public Mesh mesh;
}
