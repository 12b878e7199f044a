package app.graphics;

public final class Layer
{
  public Mat4 scale;
  public Mat4 offset;
  public String tag;
  public boolean visible;
  public Layer parent;
  public Layer child;
  public Mesh renderable;
}
