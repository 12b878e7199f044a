package app.graphics;

/**
 * Plain holder of three matrices and a name, with no methods.
 */
public final class Material
{
  public Mat4 ambient;
  public Mat4 diffuse;
  public Mat4 specular;
  public String name;
}
