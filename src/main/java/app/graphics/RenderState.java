package app.graphics;

import java.nio.FloatBuffer;

/**
 * Engine.renderContext is one shared instance; Engine's static block creates its mvp and transform
 * matrices and texIds.
 */
public final class RenderState
{
  public Camera camera;
  public Mat4 modelMatrix;
  public Mat4 worldMatrix;
  public Mat4 viewMatrix;
  public Mat4 mvpMatrix;
  public Renderer shader;
  public FloatBuffer vertexBuffer;
  public Mat4 transformMatrix;
  public int flags;
  public int[] texIds;
  public Mat4[] matrices;
  public float alpha;
  public int lightCount;
  public int matrixCount;
  public Light[] sceneLights;
}
