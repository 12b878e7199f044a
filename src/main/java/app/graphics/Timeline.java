/*
 * Advances a list of clip playbacks and blends their poses onto the painter's bone tracks, so
 * painter.target must hold BoneTrack entries. Entry 0 is the current clip, and while blending is
 * on, the last entry is the outgoing clip. retarget starts a crossfade that update runs over
 * duration, then drops the outgoing clip. With one entry, update evaluates its clip and calls
 * applyPose. With two or three, it evaluates each clip, stores every visible bone's pose in
 * per-bone slots, and writes the weighted sum before updating transforms.
 */
package app.graphics;

import java.util.ArrayList;

/**
 * Blends up to three animation clips. Each ClipPlayback entry uses width as playback rate, height as
 * clip time, blendWeight as blend weight, loopStart..loopEnd as loop range, and solid with timeCap as a time cap.
 */
public final class Timeline {

	/**
	 * Index 0 is the current clip, and while blending, the last index is the outgoing one.
	 */
	public final ArrayList keyframes;

	/**
	 * True from retarget until elapsed reaches duration.
	 */
	public boolean blending;

	/**
	 * Crossfade length, on the same time scale as elapsed.
	 */
	public float duration;

	/**
	 * Crossfade time, advanced at entry 0's rate.
	 */
	public float elapsed;

	public final Painter painter;

	/**
	 * Reused by toArray. It stays the same array while it has room, so three entries or fewer need
	 * no allocation.
	 */
	public ClipPlayback[] keyframeSnapshot;

	public Timeline(Painter p) {
		painter = p;
		blending = false;
		keyframes = new ArrayList();
		keyframeSnapshot = new ClipPlayback[3];
	}

	/**
	 * The new entry loops over the clip's whole range at rate 1 and weight 1. During a blend it
	 * goes before the last entry, so the outgoing clip stays last: [A, old] plus C gives [A, C,
	 * old].
	 */
	public final void addKeyframe(AnimationClip clip) {
		ClipPlayback frame = new ClipPlayback();
		frame.width = 1f;
		frame.height = clip.minTime;
		frame.shape = clip;
		frame.solid = false;
		frame.blendWeight = 1f;
		frame.loopStart = clip.minTime;
		frame.loopEnd = clip.maxTime;

		if (blending) {
			keyframes.add(keyframes.size() - 1, frame);
		} else
			keyframes.add(frame);
	}

	/**
	 * Does nothing if a is already current or a blend is running, though duration is still set.
	 * Otherwise the outgoing state moves to a new last entry, entry 0 restarts on a, and a
	 * crossfade of length d begins.
	 */
	public final void retarget(AnimationClip a, float d) {
		ArrayList list = keyframes;
		ClipPlayback current = (ClipPlayback) list.get(0);
		duration = d;
		if (current.shape != a && !blending) {
			ClipPlayback tail = new ClipPlayback();
			tail.shape = a;
			list.add(tail);
			tail = (ClipPlayback) list.get(list.size() - 1);
			tail.shape = current.shape;
			tail.width = current.width;
			tail.height = current.height;
			tail.solid = current.solid;
			tail.timeCap = current.timeCap;
			tail.blendWeight = current.blendWeight;
			tail.loopEnd = current.loopEnd;
			tail.loopStart = current.loopStart;
			current.shape = a;
			current.loopStart = a.minTime;
			current.loopEnd = a.maxTime;
			current.height = a.minTime;
			current.width = 1f;
			current.solid = false;
			current.blendWeight = 1f;
			elapsed = 0f;
			blending = true;
		}
	}

	public final void reset() {
		keyframes.clear();
		blending = false;
	}

	/**
	 * Stops entry 0's time at xform from the next update onward.
	 */
	public final void limitFirst(float xform) {
		ClipPlayback current = (ClipPlayback) keyframes.get(0);
		current.solid = true;
		current.timeCap = xform;
	}

	/**
	 * Sets entry 0's clip time. Wrapping applies only on the next update.
	 */
	public final void setTime(float xform) {
		ClipPlayback current = (ClipPlayback) keyframes.get(0);
		current.height = xform;

	}

	/**
	 * Sets the clip time of the last entry, which is the outgoing clip while blending.
	 */
	public final void setLastValue(float xform) {
		ClipPlayback current = (ClipPlayback) keyframes.get(keyframes.size() - 1);
		current.height = xform;
	}

	/**
	 * An empty list does nothing. More than three entries advance their times but pose nothing.
	 */
	public final void update(float delta) {
		float xform;
		Painter painter = this.painter;
		int i, j;
		ArrayList list = keyframes;
		int kfCount = list.size();
		ClipPlayback frame;

		// blending

		if (blending) {
			frame = (ClipPlayback) list.get(0); // advance by the rate
											// of the first frame
			xform = elapsed + delta * frame.width;
			elapsed = xform;

			// Removing the last entry depends on the outgoing clip staying last, which addKeyframe
			// keeps.
			if (xform >= duration) {
				list.remove(kfCount - 1); // finished blending, remove last
										// frame
				--kfCount;
				blending = false;
			} else {
				// t = elapsed / duration. Entry 0 gets 40t and the last entry gets 40(1 − t).
				// Middle entries keep their own weight, so with weights 1 and t = 0.25, the values
				// 10, 1 and 30 normalize to about 0.24, 0.02 and 0.73.
				xform /= duration;
				frame = (ClipPlayback) list.get(0);
				frame.blendWeight = xform * 40f;
				frame = (ClipPlayback) list.get(kfCount - 1);
				frame.blendWeight = (1f - xform) * 40f;
			}
		}

		// calculate the current clip position

		for (i = 0; i < kfCount; ++i) {
			frame = (ClipPlayback) list.get(i);

			xform = frame.height;
			xform += delta * frame.width;
			frame.height = xform;
			// Capped frames stop at timeCap. Past loopEnd, time wraps back by the loop length, once per
			// call: range 0..2 and time 2.5 become 0.5.
			if (frame.solid && xform > frame.timeCap) // limited?
				frame.height = frame.timeCap;
			if (frame.height > frame.loopEnd) // jump back
				frame.height = frame.height + frame.loopStart - frame.loopEnd;
		}

		// toArray fills keyframeSnapshot if it has room and otherwise returns a larger array.
		ClipPlayback[] snapshot = (ClipPlayback[]) list.toArray(keyframeSnapshot);
		keyframeSnapshot = snapshot;
		// applyPose does the transform and the reset to rest for this single-clip case.
		if (kfCount == 1) {
			frame = snapshot[0];
			frame.shape.evaluate(frame.height);
			painter.applyPose();

		} else if (kfCount > 0 && kfCount <= 3) {
			xform = 0f;
			float[] weights = new float[3];
			ArrayList bones = (ArrayList) painter.target;
			ModelNode bone;
			Vec3 stored;
			for (i = 0; i < kfCount; ++i) {
				frame = snapshot[i];

				xform += frame.blendWeight; // total of weights
			}
			// A total within ±0.001 is not inverted, so each weight becomes that raw total times
			// its own blend weight.
			if (xform > .001f || xform < -.001f)
				xform = 1f / xform; // normalized

			// store each keyframe's pose, rotations aligned to the first

			for (i = 0, j = 0; i < kfCount; ++i, ++j) {
				frame = snapshot[i];
				frame.shape.evaluate(frame.height);
				int boneCount = bones.size();
				for (int index = 0; index < boneCount; ++index) {
					bone = ((BoneTrack) bones.get(index)).bone;
					if (!bone.visible) {
						continue;
					}
					// translations, scales and rotations need at least kfCount slots on every visible
					// bone.
					stored = bone.translations[j];
					stored.x = bone.pose.translation[0];
					stored.y = bone.pose.translation[1];
					stored.z = bone.pose.translation[2];
					stored = bone.scales[j];
					stored.x = bone.pose.scale[0];
					stored.y = bone.pose.scale[1];
					stored.z = bone.pose.scale[2];
					stored = bone.rotations[j];
					// Slot 0 keeps raw angles. Later clips are moved within half a turn of slot 0,
					// so an even blend of 3.0 and -3.0 gives about 3.14 rather than 0.
					if (j == 0) {
						// first rotation
						stored.x = bone.pose.rotation[0];
						stored.y = bone.pose.rotation[1];
						stored.z = bone.pose.rotation[2];
					} else {
						// adjust angle
						stored.x = Painter.nearestAngle(bone.rotations[0].x,
								bone.pose.rotation[0]);
						stored.y = Painter.nearestAngle(bone.rotations[0].y,
								bone.pose.rotation[1]);
						stored.z = Painter.nearestAngle(bone.rotations[0].z,
								bone.pose.rotation[2]);
					}
				}

				weights[j] = xform * frame.blendWeight; // scale the weight

				// Restoring the rest pose before the next clip is evaluated means channels that
				// clip does not animate are stored as rest values.
				for (int index = 0; index < boneCount; ++index) {
					bone = ((BoneTrack) bones.get(index)).bone;
					if (bone.visible) {

						for (int index2 = 0; index2 < 3; ++index2) {
							// reset scale
							bone.pose.scale[index2] = bone.restPose.scale[index2];

							// reset location
							bone.pose.translation[index2] = bone.restPose.translation[index2];

							// reset rotation
							bone.pose.rotation[index2] = bone.restPose.rotation[index2];
						}
					}
				}
			}

			float[] rotation;
			float[] scale;
			float[] location;
			// The pose is rebuilt as the weighted sum of the stored slots, so only the first
			// kfCount slots are read.
			for (int boneIndex = 0, boneCount2 = bones.size(); boneIndex < boneCount2; ++boneIndex) {
				bone = ((BoneTrack) bones.get(boneIndex)).bone;
				if (!bone.visible)
					continue;

				// average the rotation
				rotation = bone.pose.rotation;
				rotation[0] = bone.rotations[0].x * weights[0];
				rotation[1] = bone.rotations[0].y * weights[0];
				rotation[2] = bone.rotations[0].z * weights[0];

				// average the translation
				location = bone.pose.translation;
				location[0] = bone.translations[0].x * weights[0];
				location[1] = bone.translations[0].y * weights[0];
				location[2] = bone.translations[0].z * weights[0];

				// average the scale
				scale = bone.pose.scale;
				scale[0] = bone.scales[0].x * weights[0];
				scale[1] = bone.scales[0].y * weights[0];
				scale[2] = bone.scales[0].z * weights[0];

				// factor in the other keyframes
				for (int m = 1; m < kfCount; ++m) {
					rotation[0] += bone.rotations[m].x * weights[m];
					rotation[1] += bone.rotations[m].y * weights[m];
					rotation[2] += bone.rotations[m].z * weights[m];

					location[0] += bone.translations[m].x * weights[m];
					location[1] += bone.translations[m].y * weights[m];
					location[2] += bone.translations[m].z * weights[m];

					scale[0] += bone.scales[m].x * weights[m];
					scale[1] += bone.scales[m].y * weights[m];
					scale[2] += bone.scales[m].z * weights[m];
				}

				// The transform is built from the blended pose, and the pose is then restored to
				// rest for the next update.
				bone.updateTransform();
				for (int index3 = 0; index3 < 3; ++index3) {
					bone.pose.rotation[index3] = bone.restPose.rotation[index3];
					bone.pose.translation[index3] = bone.restPose.translation[index3];
					bone.pose.scale[index3] = bone.restPose.scale[index3];
				}
			}
		}
	}
}
