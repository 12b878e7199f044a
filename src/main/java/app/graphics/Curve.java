package app.graphics;

import java.util.ArrayList;

// A curve defines animation keyframes for a single property/channel
public final class Curve {
    // index written in the output array
    public int index;

    // reference to external data for the curve
    public float[] output;

    // interpolation type: linear or step
    public final int interpolation;

    // list of keyframes
    public final ArrayList keyframes;

    /**
     * sample() interpolates linearly only when interpolation is 1 and steps otherwise. apply()
     * always interpolates linearly.
     */
    public Curve(int interpolation) {
        this.output = null;
        this.interpolation = interpolation;
        this.keyframes = new ArrayList();
    }

    // Adds a keyframe to the curve at the specified time
    public final void addKeyframe(float time, float value) {
        Keyframe keyframe = new Keyframe();
        ArrayList keyframes = this.keyframes;
        int length = keyframes.size();
        int i = 0;

        // find insertion index for keyframes in ascending order
        while (i < length) {
            Keyframe k = (Keyframe) keyframes.get(i);

            // insert before the first keyframe with a time greater than the new time
            if (time < k.time) {
                // insert here
                break;
            }
            i++;
        }

        keyframe.time = time;
        keyframe.value = value;
        // Lands after keyframes of equal time, so duplicates keep insertion order. Each insert
        // scans linearly.
        keyframes.add(i, keyframe);
    }

    // clear all keyframes
    public final void clear() {
        this.keyframes.clear();
    }

    // apply animation curve to the output at the specified time
    public final void apply(float time) {
        // no output data?
        if (this.output == null) {
            return;
        }

        // nothing to apply
        ArrayList keyframes = this.keyframes;
        int count = keyframes.size();
        if (count == 0) {
            return;
        }

        // single keyframe
        if (count == 1) {
            this.output[this.index] = ((Keyframe) keyframes.get(0)).value;
            return;
        }

        // time before the first keyframe
        if (time < ((Keyframe) keyframes.get(0)).time) {
            this.output[this.index] = ((Keyframe) keyframes.get(0)).value;
            return;
        }

        // time after the last keyframe
        if (time >= ((Keyframe) keyframes.get(count - 1)).time) {
            this.output[this.index] = ((Keyframe) keyframes.get(count - 1)).value;
            return;
        }

        // find two keyframes to interpolate between
        int start = 0;
        int end = count - 1;
        while (true) {
            // Invariant: keyframes[start].time < time < keyframes[end].time. The loop ends when
            // the two are adjacent.
            if (start == end - 1) {
                break;
            }

            // binary search for the interval that contains the target time
            int mid = ((end - start) / 2) + start;
            Keyframe midFrame = (Keyframe) keyframes.get(mid);
            if (midFrame.time < time) {
                start = mid;
            } else if (midFrame.time > time) {
                end = mid;
            } else {
                this.output[this.index] = midFrame.value;
                return;
            }
        }

        Keyframe kfA = (Keyframe) keyframes.get(start);
        Keyframe kfB = (Keyframe) keyframes.get(end);

        // calculate interpolation factor between two keyframes
        float t = (time - kfA.time) / (kfB.time - kfA.time);
        this.output[this.index] = kfA.value + (t * (kfB.value - kfA.value));
    }

    // sample the curve at the specified time 
    public final float sample(float time) {
        ArrayList keyframes = this.keyframes;
        int count = keyframes.size();

        // An empty curve samples as 0.
        if (count != 0) {
            // single keyframe
            if (count == 1) {
                return ((Keyframe) keyframes.get(0)).value;
            }

            // time before the first keyframe
            if (time < ((Keyframe) keyframes.get(0)).time) {
                return ((Keyframe) keyframes.get(0)).value;
            }

            // time after the last keyframe
            if (time >= ((Keyframe) keyframes.get(count - 1)).time) {
                return ((Keyframe) keyframes.get(count - 1)).value;
            }

            // initialize interpolation range
            int low = 0;
            int high = count - 1;

            // binary search to find keyframes surrounding the time
            while (true) {
                if (low == high - 1) {
                    break;
                }
                int mid = ((high - low) / 2) + low;
                Keyframe midFrame = (Keyframe) keyframes.get(mid);

                // adjust binary search bounds
                if (midFrame.time < time) {
                    low = mid;
                } else {
                    if (!(midFrame.time > time)) {
                        return ((Keyframe) keyframes.get(mid)).value;
                    }
                    high = mid;
                }
            }

            int idxLow = low;
            int idxHigh = high;

            // step interpolation 
            if (this.interpolation != 1) {
                return ((Keyframe) keyframes.get(idxLow)).value;
            }

            Keyframe kfLow = (Keyframe) keyframes.get(idxLow);
            Keyframe kfHigh = (Keyframe) keyframes.get(idxHigh);

            // linear interpolation between two keyframes
            float fraction = (time - kfLow.time) / (kfHigh.time - kfLow.time);
            return kfLow.value + (fraction * (kfHigh.value - kfLow.value));
        }
        return 0.0f;
    }
}
