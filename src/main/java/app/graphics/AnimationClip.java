/*
 * Reads a binary animation file into per-bone tracks and replays them at a given time. load checks
 * a 24-byte header, reads the payload, and walks its segments; each segment names a bone, and its
 * curve blocks feed keyframes through getOrAddTrack and then addKeyframe. addKeyframe creates a
 * channel's Curve on first use and widens the clip's time range. evaluate applies each curve of
 * every track whose bone is set, and Curve.apply writes only when the curve's output array has
 * been assigned, so bones and outputs must be bound before evaluate has any effect.
 */
package app.graphics;

import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

// Animation clip: holds tracks of bone animations and can evaluate the pose at any time
public final class AnimationClip {
    // maximum time of all keyframes in the clip
    public float maxTime;

    // minimum time of all keyframes in the clip
    public float minTime;

    // number of keyframes in the clip
    public int keyframeCount;

    /**
     * Holds BoneBinding entries, one per bone name compared case-insensitively; the code here only
     * appends, so indices returned by getOrAddTrack stay valid for addKeyframe.
     */
    public final ArrayList tracks;

    // find a track by bone name, or create a new one if it doesn't exist
    public final int getOrAddTrack(String boneName) {
        // Linear scan, so "Hip" and "HIP" resolve to the same track index.
        ArrayList arrayList = this.tracks;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            if (((BoneBinding) arrayList.get(i)).boneName.equalsIgnoreCase(boneName)) {
                return i;
            }
        }

        // A new track starts with every channel curve null, and addKeyframe creates them lazily;
        // with bone null, evaluate skips this track until a bone is attached.
        BoneBinding boneBinding = new BoneBinding();
        boneBinding.boneName = boneName;
        boneBinding.bone = null;
        boneBinding.translateZ = null;
        boneBinding.translateY = null;
        boneBinding.translateX = null;
        boneBinding.rotateZ = null;
        boneBinding.rotateY = null;
        boneBinding.rotateX = null;
        boneBinding.scaleZ = null;
        boneBinding.scaleY = null;
        boneBinding.scaleX = null;
        arrayList.add(boneBinding);
        return arrayList.size() - 1;
    }

    /**
     * minTime and maxTime stay 0 only until the first keyframe, which overwrites both.
     */
    public AnimationClip() {
        this.maxTime = 0.0f;
        this.minTime = 0.0f;
        this.keyframeCount = 0;
        this.tracks = new ArrayList();
    }

    // load animation clip data from an input stream
    public final void load(InputStream inputStream) {
        // A rejected header closes the stream and returns, leaving the clip as it was; an
        // IOException also ends in a close.
        try {
            byte[] headerBytes = new byte[24];
            // readFully, since one read may return fewer bytes than asked for.
            DataInputStream fullReader = new DataInputStream(inputStream);
            fullReader.readFully(headerBytes, 0, 24);
            // Header layout: int tag at byte 0, double version at 8, int payload size at 16, int
            // clip count at 20. Native byte order means the file must match the device's
            // endianness.
            ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes).order(ByteOrder.nativeOrder());
            int magic = headerBuffer.getInt(0);

            // check magic number
            if (magic != 279707664) {
                inputStream.close();
                return;
            }

            double version = headerBuffer.getDouble(8);
            // Any version up to and including 1.1 is accepted.
            if (version > 1.1d) {
                inputStream.close();
                return;
            }

            int dataSize = headerBuffer.getInt(16);
            int clipCount = headerBuffer.getInt(20);
            if (clipCount != 1) {
                inputStream.close();
                return;
            }

            byte[] dataBytes = new byte[dataSize];
            fullReader.readFully(dataBytes, 0, dataSize);
            inputStream.close();

            // The getInt and getFloat calls use absolute indices and leave the position alone;
            // only the name read below uses the position.
            ByteBuffer dataBuffer = ByteBuffer.wrap(dataBytes).order(ByteOrder.nativeOrder());
            byte[] nameBuffer = new byte[40];
            int offset = 0;

            // parse clip segments
            while (offset < dataSize) {
                // Each segment is an int type and an int size, followed by a body of that size at
                // offset + 8.
                int segmentType = dataBuffer.getInt(offset);
                int segmentSize = dataBuffer.getInt(offset + 4);
                int dataOffset = offset + 8;

                // look for animation clip segment; any other segment is skipped whole
                if (segmentType != 279707665) {
                    // The skip moves past header and body: offset 0 with size 16 moves to 24.
                    offset = dataOffset + segmentSize;
                    continue;
                }

                // read bone name
                int boneNameLen = dataBuffer.getInt(dataOffset);
                // Skips the 8-byte segment header and the 4-byte name length, landing on the first
                // name byte.
                offset += 12;
                // nameBuffer grows for a name of 40 bytes or more. The name is decoded with the
                // platform default charset.
                if (boneNameLen >= nameBuffer.length) {
                    nameBuffer = new byte[boneNameLen + 1];
                }
                // The String below is built from the explicit length, so this zero byte is not
                // part of the decoded name.
                nameBuffer[boneNameLen] = 0;
                dataBuffer.position(offset);
                dataBuffer.get(nameBuffer, 0, boneNameLen);
                String boneName = new String(nameBuffer, 0, boneNameLen);
                offset += boneNameLen;

                // find or create track for this bone
                int trackIndex = this.getOrAddTrack(boneName);
                // Counts body bytes consumed so far: the 4-byte length plus the name, so "hip"
                // gives 7. Curve blocks are read until this reaches segmentSize.
                int bytesRead = boneNameLen + 4;

                // parse curve data for this bone
                while (bytesRead < segmentSize) {
                    // read channel info
                    int curveType = dataBuffer.getInt(offset);
                    // A curve block has the same shape as a segment: int type, int size, then a
                    // body at offset + 8.
                    int curveSize = dataBuffer.getInt(offset + 4);
                    int channelOffset = offset + 8;
                    bytesRead += 8;

                    // look for animation curve
                    if (curveType != 279707666) {
                        // Unrecognised blocks are skipped by their declared size, and that size
                        // still counts toward bytesRead.
                        offset = channelOffset + curveSize;
                        bytesRead += curveSize;
                        continue;
                    }

                    // map channel type
                    int channelType = dataBuffer.getInt(channelOffset);
                    // Stored types 0 to 11 become channels 1 to 12; any other type falls back to
                    // 1, the same as type 0.
                    int channel = 1;
                    switch (channelType) {
                        case 1: channel = 2; break;
                        case 2: channel = 3; break;
                        case 3: channel = 4; break;
                        case 4: channel = 5; break;
                        case 5: channel = 6; break;
                        case 6: channel = 7; break;
                        case 7: channel = 8; break;
                        case 8: channel = 9; break;
                        case 9: channel = 10; break;
                        case 10: channel = 11; break;
                        case 11: channel = 12; break;
                    }

                    // read keyframe count and keyframe data
                    int count = dataBuffer.getInt(channelOffset + 4);
                    // 16 = 8 bytes of block header + 4 for the channel type + 4 for the count.
                    int keyframeOffset = offset + 16;
                    for (int i = 0; i < count; i++) {
                        float time = dataBuffer.getFloat((i * 4) + keyframeOffset);
                        // With count 3, times sit at keyframeOffset + 0, 4 and 8, and values at +
                        // 12, 16 and 20.
                        float value = dataBuffer.getFloat((count + i) * 4 + keyframeOffset);
                        this.addKeyframe(time, value, trackIndex, channel);
                    }
                    // The next block starts right after the two float arrays, 8 bytes per
                    // keyframe.
                    offset = keyframeOffset + count * 8;
                    bytesRead += curveSize;
                }
            }
        } catch (IOException | Resources.NotFoundException e) {
            // ignore read errors; the stream is closed all the same
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    // add a keyframe to the clip
    public final void addKeyframe(float time, float value, int trackIndex, int channel) {
        // trackIndex must come from getOrAddTrack; any other value throws
        // IndexOutOfBoundsException.
        BoneBinding boneBinding = (BoneBinding) this.tracks.get(trackIndex);
        // SwitchMaps.indexOf results 0 to 8 select the nine curves in translate, rotate, scale
        // order, x then y then z. Any other result returns here, before the time range and
        // keyframeCount are touched.
        switch (SwitchMaps.indexOf(channel)) {
            case 0: {
                // translate x
                if (boneBinding.translateX == null) {
                    // Interpolation 1 is the linear branch of Curve.sample. Curve.addKeyframe
                    // keeps keys sorted by time, and a key equal to an existing time goes after
                    // it.
                    boneBinding.translateX = new Curve(1);
                }
                boneBinding.translateX.addKeyframe(time, value);
                break;
            }
            case 1: {
                // translate y
                if (boneBinding.translateY == null) {
                    boneBinding.translateY = new Curve(1);
                }
                boneBinding.translateY.addKeyframe(time, value);
                break;
            }
            case 2: {
                // translate z
                if (boneBinding.translateZ == null) {
                    boneBinding.translateZ = new Curve(1);
                }
                boneBinding.translateZ.addKeyframe(time, value);
                break;
            }
            case 3: {
                // rotate x
                if (boneBinding.rotateX == null) {
                    boneBinding.rotateX = new Curve(1);
                }
                boneBinding.rotateX.addKeyframe(time, value);
                break;
            }
            case 4: {
                // rotate y
                if (boneBinding.rotateY == null) {
                    boneBinding.rotateY = new Curve(1);
                }
                boneBinding.rotateY.addKeyframe(time, value);
                break;
            }
            case 5: {
                // rotate z
                if (boneBinding.rotateZ == null) {
                    boneBinding.rotateZ = new Curve(1);
                }
                boneBinding.rotateZ.addKeyframe(time, value);
                break;
            }
            case 6: {
                // scale x
                if (boneBinding.scaleX == null) {
                    boneBinding.scaleX = new Curve(1);
                }
                boneBinding.scaleX.addKeyframe(time, value);
                break;
            }
            case 7: {
                // scale y
                if (boneBinding.scaleY == null) {
                    boneBinding.scaleY = new Curve(1);
                }
                boneBinding.scaleY.addKeyframe(time, value);
                break;
            }
            case 8: {
                // scale z
                if (boneBinding.scaleZ == null) {
                    boneBinding.scaleZ = new Curve(1);
                }
                boneBinding.scaleZ.addKeyframe(time, value);
                break;
            }
            default:
                return;
        }

        // update minTime, maxTime and keyframeCount
        int currentKeyFrameCount = this.keyframeCount;
        // The first key seeds both bounds so the initial zeros do not leak in: keys at 2.0 then
        // 5.0 give min 2 and max 5, where min would otherwise stay 0.
        if (currentKeyFrameCount == 0) {
            this.maxTime = time;
            this.minTime = time;
        }
        // Counts accepted keys across all tracks and channels, not per curve.
        this.keyframeCount = currentKeyFrameCount + 1;
        if (time < this.minTime) {
            this.minTime = time;
        }
        if (time > this.maxTime) {
            this.maxTime = time;
        }
    }

    // evaluate the clip at a time
    public final void evaluate(float time) {
        // Each existing curve writes into its own output array at its index. Before the first key
        // it holds the first value, and at or after the last key it holds the last value.
        ArrayList tracks = this.tracks;
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            BoneBinding boneBinding = (BoneBinding) tracks.get(i);
            // Tracks without a bone are skipped even when they hold curves.
            if (boneBinding.bone != null) {
                Curve curve = boneBinding.translateX;
                if (curve != null) {
                    // apply interpolates linearly between the two keys around the time, whatever
                    // the curve's interpolation value, and writes nothing while its output is
                    // null.
                    curve.apply(time);
                }
                curve = boneBinding.translateY;
                if (curve != null) {
                    curve.apply(time);
                }
                curve = boneBinding.translateZ;
                if (curve != null) {
                    curve.apply(time);
                }
                curve = boneBinding.rotateX;
                if (curve != null) {
                    curve.apply(time);
                }
                curve = boneBinding.rotateY;
                if (curve != null) {
                    curve.apply(time);
                }
                curve = boneBinding.rotateZ;
                if (curve != null) {
                    curve.apply(time);
                }
                curve = boneBinding.scaleX;
                if (curve != null) {
                    curve.apply(time);
                }
                curve = boneBinding.scaleY;
                if (curve != null) {
                    curve.apply(time);
                }
                curve = boneBinding.scaleZ;
                if (curve != null) {
                    curve.apply(time);
                }
            }
        }
    }
}
