package app.graphics;

// Keyframe: holds time and value of a single animation keyframe
public final class Keyframe {
    // time of the keyframe
    public float time;

    // value of the keyframe
    public float value;

    /**
     * Curve keeps these ordered by time; don't change time after insertion.
     */
    public Keyframe() {
    }
}
