/*
 * Mutable record of an animation's start time, state, phase and progress.
 */
package app.render;

public final class AnimState {
    public long startTime;
    public int state;
    public int phase;
    public float progress;
}
