package app.graphics;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class Renderable extends BillingFlag {
    public Renderer     meshRenderer = null;
    public FloatBuffer  vertexData = null;
    public int          floatsPerVertex = 3 + 2;
    public int          drawMode;
    public int          count;

    /**
     * Needs meshRenderer set, since it starts null. Fills the shared render context with worldMatrix and
     * the vertex data, calls meshRenderer.draw(), then draws count vertices from index 0.
     */
    public final void draw(Mat4 worldMatrix) {
        RenderState rs = Engine.renderContext;

        rs.worldMatrix = worldMatrix;
        rs.vertexBuffer = vertexData;

        meshRenderer.draw();

        GLES20.glDrawArrays(drawMode, 0, count);
    }
}
