/*
 * Holds one quad's vertex data and a matrix, and draws it by filling Engine.renderContext and
 * handing off to the shader. initQuad must run before draw so that vertexBuffer exists, and shader
 * must be set.
 */
package app.graphics;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class SpriteBatch
{
  public final Mat4 matrix = new Mat4();
  public Renderer shader;
  public Mat4 projection;
  public FloatBuffer vertexBuffer;
  public int primitiveType = GLES20.GL_TRIANGLES;
  public int vertexCount = 0;

  public final void initQuad()
  {
    this.primitiveType = GLES20.GL_TRIANGLE_STRIP;
    this.vertexCount = 4;
    // Four vertices of five floats each: a position in -0.5..0.5 at z 1, then a pair in 0..1. They
    // are ordered for a triangle strip.
    float[] vertices = {-0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 0.5F, 0.5F, 1.0F, 1.0F, 0.0F, -0.5F, -0.5F, 1.0F, 0.0F, 1.0F, 0.5F, -0.5F, 1.0F, 1.0F, 1.0F};
    ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    this.vertexBuffer = vbb.asFloatBuffer();
    this.vertexBuffer.put(vertices);
    ((Buffer) this.vertexBuffer).position(0);
  }

  public final void setOrtho(float width)
  {
    float[] m = this.matrix.values;
    // Only m[0] depends on width; for example width 4 gives 0.5. The other entries are fixed.
    m[0] = 2.0F / width;
    m[1] = 0.0F;
    m[2] = 0.0F;
    m[3] = 0.0F;

    m[4] = 0.0F;
    m[5] = 2.0F;
    m[6] = 0.0F;
    m[7] = 0.0F;

    m[8] = 0.0F;
    m[9] = 0.0F;
    m[10] = 0.02F;
    m[11] = -0.0F;

    m[12] = 0.0F;
    m[13] = 0.0F;
    m[14] = 0.0F;
    m[15] = 1.0F;
  }

  public final void draw()
  {
    RenderState rc = Engine.renderContext;
    rc.worldMatrix = this.projection;
    rc.modelMatrix = this.matrix;
    rc.mvpMatrix.copyFrom(rc.modelMatrix);
    rc.vertexBuffer = this.vertexBuffer;
    this.shader.draw();
    GLES20.glDrawArrays(this.primitiveType, 0, this.vertexCount);
  }
}
