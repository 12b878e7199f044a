/*
 * A plain light record: a type code, three float arrays and two vectors, with nothing checking
 * that the arrays match in length.
 */
package app.graphics;

// Light: a light with a type, per-channel colour arrays and two vectors
public final class Light {
    // light type: 1 positional (uses position), 3 directional (uses rotation as direction)
    public int lightType;

    public float[] times;

    public float[] values;

    public float[] weights;

    public Vec3 position;

    public Vec3 rotation;

    /**
     * All arrays and vectors start null; callers must allocate them.
     */
    public Light() {
    }
}
