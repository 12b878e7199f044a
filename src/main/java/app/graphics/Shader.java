/*
 * Wraps one OpenGL ES 2.0 shader object. compile creates, sources and compiles it, and sets
 * compiled only on success. compileVertex and compileFragment do nothing once compiled is set.
 * release deletes the object and clears both fields so a new compile can follow.
 */
package app.graphics;

import android.opengl.GLES20;

public final class Shader {
    public int     handle;
    public boolean compiled;

    public Shader() {
        handle = 0;
        compiled = false;
    }

    public final boolean compile(int shaderType, String source) {
        handle = GLES20.glCreateShader(shaderType);

        if (handle == 0) {
            return false;
        }

        GLES20.glShaderSource(handle, source);
        GLES20.glCompileShader(handle);

        int shaderStatus[] = new int[1];
        GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, shaderStatus, 0);

        // On failure the shader is deleted, but handle keeps the deleted name; compiled stays
        // false, so release will not delete it again.
        if (shaderStatus[0] == 0) {
            GLES20.glGetShaderInfoLog(handle);

            // Shader compilation failed.
            GLES20.glDeleteShader(handle);

            return false;
        }

        compiled = true;
        return true;
    }

    public final void compileVertex(String text) {
        // After a successful compile this is a no-op, whatever the source or shader type.
        if (compiled) {
            return;
        }

        compile(GLES20.GL_VERTEX_SHADER, text);
    }

    public final void compileFragment(String text) {
        if (compiled) {
            return;
        }

        compile(GLES20.GL_FRAGMENT_SHADER, text);
    }

    public final void release() {
        if (compiled) {
            GLES20.glDeleteShader(handle);

            compiled = false;
            handle = 0;
        }
    }
}
