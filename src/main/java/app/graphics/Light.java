package app.graphics;

// Light: joint data with an index, per-channel arrays and two vectors
public final class Light {
    // joint index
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
