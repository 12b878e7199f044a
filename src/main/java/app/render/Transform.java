/*
 * Mutable record tying a renderer sprite to a position matrix and a depth value.
 */
package app.render;

import app.graphics.Mat4;
import app.graphics.Renderer;

public final class Transform {
    public Renderer sprite;
    public Mat4 position;
    public float depth;
}
