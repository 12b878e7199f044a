/*
 * Parses a binary scene file into a tree of nodes with optional triangle meshes, binds skin bones
 * to nodes, measures the model's bounds and draws the meshes with OpenGL ES 2.0. `load` reads a
 * fixed header from the stream, copies the payload into a native-order `ByteBuffer` and passes
 * each top-level node block to `loadNode`. `loadNode` recurses into nested node blocks and builds
 * a `Model3D` for each mesh block. After parsing, `updateWorldMatrices` and `gatherNodes` flatten
 * the tree into `nodes`, which `draw`, `findNode`, `countDrawCalls` and `setTextures` then walk.
 * `options` carries the load settings into `loadNode`, so it must be set before parsing starts.
 */
package app.graphics;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Holds one loaded model: its node tree, the flattened node list, a skeleton flag and its bounds.
 * `load` fills an instance, and the drawing and lookup methods read it. The parse state in
 * `version` and `options` belongs to the instance, so two loads on one instance must not run at
 * the same time.
 */
public final class ModelLoader extends BillingFlag {

    //------------------------------
    // Blocksignaturen.
    private static final int SIG_FILEHEADER = 0x10AC0000;
    /**
     * Every block starts with one of these signature ints, followed by an int giving the byte size
     * of its payload. `SIG_FILEHEADER` is checked only in the file header; the others tag node
     * blocks, mesh blocks and their sub-blocks. A block whose signature is not handled where it
     * appears is skipped by its declared size.
     */
    private static final int SIG_MESH = 0x10AC0001;
    private static final int SIG_POSITIONS = 0x10AC0002;
    private static final int SIG_FACES = 0x10AC0003;
    private static final int SIG_NODE = 0x10AC0004;
    private static final int SIG_MATRIX = 0x10AC0005;
    private static final int SIG_TEXCOORDS = 0x10AC0006;
    private static final int SIG_NORMALS = 0x10AC0007;
    private static final int SIG_MATERIALS = 0x10AC0008;
    private static final int SIG_NAME = 0x10AC0009;
    private static final int SIG_BONE_NODE = 0x10AC000A;
    private static final int SIG_WEIGHTS = 0x10AC000B;
    private static final int SIG_TRANSFORM_EULER = 0x10AC000D;
    private static final int SIG_TRANSFORM_LOOKAT = 0x10AC000E;
    /**
     * Culling is read only inside a mesh block; at node level this signature falls to the default
     * branch and is skipped.
     */
    private static final int SIG_CULLING = 0x10AC000F;

    //------------------------------
    public static final ArrayList<Object> defaultItems = new ArrayList<>();
    /**
     * File version taken from the header's double at byte 8. Values above 1.2 stop the load, and
     * the thresholds 1.0 and 1.1 switch block layouts in `loadNode`.
     */
    public double version;
    /**
     * Load settings for the parse in progress. `loadNode` reads `animated`, `index`, `withNormals`
     * and `child` from it.
     */
    public Slot options;
    // Wurzel der geladenen Knotenstruktur.
    public Node root = null;
    /**
     * Set when any bone-node block is parsed, whether at top level or nested. It gates the bone
     * binding pass in `load`.
     */
    public boolean hasSkeleton = false;
    /**
     * Flat pre-order list of every node, filled by `gatherNodes`. Draw order, name lookup and
     * texture assignment all follow this order.
     */
    public final ArrayList<Node> nodes = new ArrayList<>();
    /**
     * Axis-aligned bounds of all meshes in world space after a complete load. They stay unchanged
     * when no node has a mesh.
     */
    public final Vec3 bboxMin = new Vec3();
    public final Vec3 bboxMax = new Vec3();
    /**
     * Holds the world-space coordinates of the single vertex farthest from the centre of the
     * bounds, as reported by `findFarthestVertex`.
     */
    public final Vec3 extents = new Vec3();

    // Weltmatrizen rekursiv aus den lokalen Matrizen berechnen.
    public static void updateWorldMatrices(Node node, Mat4 parent) {
        node.localMatrix.multiply(parent, node.worldMatrix);
        Node next = node.next;
        if (next != null) {
            updateWorldMatrices(next, parent);
        }
        Node child = node.child;
        if (child != null) {
            updateWorldMatrices(child, node.worldMatrix);
        }
    }

    /**
     * Checks that `count` elements of `elementSize` bytes fit between `start` and the buffer
     * limit. It divides the free space rather than multiplying `count`, so a huge count cannot
     * overflow. For example, with limit 100, start 40 and 12-byte elements, at most 60 / 12 = 5
     * elements pass. Negative counts and starts past the limit fail.
     */
    private static boolean fits(ByteBuffer buffer, int start, long count, int elementSize) {
        return start >= 0 && start <= buffer.limit() && count >= 0
                && count <= (buffer.limit() - start) / elementSize;
    }

    /**
     * Accepts a name of `length` bytes at `start` only if it lies inside the buffer and is shorter
     * than `target`. This leaves room for the zero later written at `target[length]`. With the
     * 260-byte mesh scratch buffer that allows 259 bytes; with the 40-byte node buffer it allows
     * 39.
     */
    private static boolean nameFits(ByteBuffer buffer, int start, int length, byte[] target) {
        return length >= 0 && length < target.length && fits(buffer, start, length, 1);
    }

    /**
     * Reads up to `length` bytes in 8 KiB chunks and stops early at end of stream, so the result
     * can be shorter than requested. Callers must use the returned array's length. The initial
     * capacity is capped at 64 KiB, so a large declared length does not reserve that much memory
     * up front.
     */
    private static byte[] readData(InputStream stream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 65536));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int count = stream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                break;
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * Parses one node block whose payload starts at `position` and spans `length` bytes, and
     * stores the new node in `result[0]`. It returns the position after the last block it read, or
     * a negative status: -1 for a bad size or range, -5 for bad mesh data, -6 for an unsupported
     * weight count and -13 for a bad weight layout. Callers treat any value below 1 as failure.
     * The node's mesh, name, matrix and transform come from its sub-blocks in file order. It reads
     * `options`, so it only works while `load` has set it.
     */
    public final int loadNode(ByteBuffer buffer, int position, Node[] result, int length) {
        // Node names are limited to 39 bytes by this buffer; see `nameFits`.
        byte[] nameData = new byte[40];
        Node node = new Node();
        result[0] = node;
        node.visible = true;
        node.mesh = null;
        node.next = null;
        node.child = null;
        node.localMatrix = new Mat4();
        node.worldMatrix = new Mat4();
        // One-slot array reused as the out parameter of every recursive call made for this node's
        // children.
        Node[] childResult = new Node[1];
        // `eulerMode` and `placement` remember the last transform block seen, so a later transform
        // block replaces an earlier one. After the loop they decide whether, and how, a camera
        // entry is registered.
        boolean eulerMode = false;
        Pose placement = null;
        // Counts each block's 8-byte header plus its declared payload size against `length`. It
        // advances by the declared size even when a case moves `position` by a different amount.
        int consumed = 0;
        while (consumed < length) {
            int signature = buffer.getInt(position);

            // Blockgröße ermitteln.
            int blockSize = buffer.getInt(position + 4);
            // A negative size would move backwards through the buffer, so parsing aborts with -1.
            if (blockSize < 0) {
                return -1;
            }
            int dataStart = position + 8;
            consumed += 8;
            switch (signature) {
                case SIG_MESH: {
                    // Builds a fresh mesh with every field reset, then fills it from the
                    // sub-blocks that follow. Parsed arrays stay local until all sub-blocks are
                    // read, because the vertex layout depends on which of them appeared.
                    Model3D created = new Model3D();
                    ArrayList<?> createdGroups = created.groups = new ArrayList<>();
                    created.culling = true;
                    created.vertexBuffer = null;
                    created.indexBuffer = null;
                    created.vertexCount = 0;
                    created.triangleCount = 0;
                    created.vertexFormat = 0;
                    created.stride = 0;
                    created.boneCount = 0;
                    created.weightsPerVertex = 0;
                    created.skinned = false;
                    created.bones = null;
                    created.boneMatrices = null;
                    created.vertices = null;
                    created.indices = null;
                    createdGroups.clear();
                    node.mesh = created;
                    Model3D mesh = node.mesh;
                    Slot settings = options;
                    double fileVersion = version;
                    // Scratch buffer for group, bone and mesh names, allowing names of up to 259
                    // bytes.
                    byte[] nameBuffer = new byte[260];
                    int vertexCount = 0;
                    int layerCount = 0;
                    int boneCount = 0;
                    int fileWeights = 0;
                    float[] positions = null;
                    float[] normals = null;
                    CountedPair[] vertexWeights = null;
                    String[] boneNames = null;
                    Renderer[] renderers = null;
                    float[][] texU = null;
                    float[][] texV = null;
                    Integer[] faceIndices = null;
                    Integer[] faceMaterials = null;
                    int groupCount = 0;
                    int faceCount = 0;
                    // `offset` walks the sub-blocks. Each case either sets it exactly past its own
                    // data and continues, or breaks so that the step after the switch jumps by the
                    // declared `subSize`.
                    int offset = dataStart;
                    int read = 0;
                    // `read` sums the header and declared size of each sub-block, so the loop ends
                    // after `blockSize` bytes of declared sub-blocks, whatever the cases did to
                    // `offset`.
                    while (read < blockSize) {
                        int subSignature = buffer.getInt(offset);
                        int subSize = buffer.getInt(offset + 4);
                        if (subSize < 0) {
                            return -1;
                        }
                        int subData = offset + 8;
                        read += 8 + subSize;
                        switch (subSignature) {
                            case SIG_POSITIONS: {
                                // Layout: an int count at `subData`, then three floats per vertex.
                                // The count also sets `vertexCount`, which a later normals or
                                // weights block overwrites.
                                vertexCount = buffer.getInt(subData);
                                int start = offset + 12;
                                if (!fits(buffer, start, vertexCount, 12)) {
                                    return -1;
                                }
                                int floatCount = vertexCount * 3;
                                positions = new float[floatCount];
                                ((Buffer) buffer).position(start);
                                // The float view starts at the byte buffer's current position and
                                // keeps its native byte order, which is why the position is set
                                // just before.
                                buffer.asFloatBuffer().get(positions, 0, floatCount);
                                // Moves past 12 bytes per vertex; for example, 10 vertices
                                // starting at byte 200 end at byte 320.
                                offset = vertexCount * 12 + start;
                                continue;
                            }
                            case SIG_FACES: {
                                // The payload is a face count followed by a flat int list. In that
                                // list, each face is its corner count followed by that many vertex
                                // indices. The list length comes from the block size, as (subSize
                                // - 4) / 4 ints, not from the face count.
                                faceCount = buffer.getInt(subData);
                                offset += 12;
                                int indexCount = (subSize - 4) / 4;
                                if (!fits(buffer, offset, indexCount, 4)) {
                                    return -1;
                                }
                                faceIndices = new Integer[indexCount];
                                for (int k = 0; k < indexCount; k++) {
                                    faceIndices[k] = buffer.getInt(offset);
                                    offset += 4;
                                }
                                continue;
                            }
                            case SIG_TEXCOORDS: {
                                // Layout: an int UV count per layer; then, for files newer than
                                // 1.1, an int layer count; then each layer's UV pairs stored one
                                // layer after another, 8 bytes per pair.
                                int count = buffer.getInt(subData);
                                int start = offset + 12;
                                // Ältere Versionen kennen nur einen Satz Texturkoordinaten.
                                if (fileVersion > 1.1) {
                                    layerCount = buffer.getInt(start);
                                    start = offset + 16;
                                } else {
                                    layerCount = 1;
                                }
                                // The product is computed as a long, so a large layer count times
                                // UV count cannot overflow before the range check.
                                if (count < 0 || layerCount < 0
                                        || !fits(buffer, start, (long) layerCount * count, 8)) {
                                    return -1;
                                }
                                texU = new float[layerCount][count];
                                texV = new float[layerCount][count];
                                for (int layer = 0; layer < layerCount; layer++) {
                                    for (int k = 0; k < count; k++) {
                                        texU[layer][k] = buffer.getFloat(start);
                                        texV[layer][k] = buffer.getFloat(start + 4);
                                        start += 8;
                                    }
                                }
                                offset = start;
                                continue;
                            }
                            case SIG_NORMALS: {
                                // Same layout as the positions block: a count, then three floats
                                // per vertex.
                                vertexCount = buffer.getInt(subData);
                                int start = offset + 12;
                                if (!fits(buffer, start, vertexCount, 12)) {
                                    return -1;
                                }
                                int floatCount = vertexCount * 3;
                                normals = new float[floatCount];
                                ((Buffer) buffer).position(start);
                                buffer.asFloatBuffer().get(normals, 0, floatCount);
                                offset = vertexCount * 12 + start;
                                continue;
                            }
                            case SIG_MATERIALS:
                                // Layout: an int face count, an int group count, one material int
                                // per face, then for each group a length-prefixed name followed by
                                // 68 bytes that are skipped. Files newer than 1.1 add, after those
                                // 68 bytes, an int count of extra length-prefixed names.
                                faceCount = buffer.getInt(subData);
                                groupCount = buffer.getInt(offset + 12);
                                offset += 16;
                                if (!fits(buffer, offset, faceCount, 4)) {
                                    return -1;
                                }
                                faceMaterials = new Integer[faceCount];
                                for (int k = 0; k < faceCount; k++) {
                                    faceMaterials[k] = buffer.getInt(offset);
                                    offset += 4;
                                }
                                if (groupCount > 0) {
                                    // 72 bytes per group is the least a group can take (a 4-byte
                                    // name length plus 68 bytes). This rejects group counts that
                                    // cannot fit before any group is read.
                                    if (!fits(buffer, offset, groupCount, 72)) {
                                        return -1;
                                    }
                                    renderers = new Renderer[groupCount];
                                    for (int k = 0; k < groupCount; k++) {
                                        int nameLength = buffer.getInt(offset);
                                        offset += 4;
                                        if (!nameFits(buffer, offset, nameLength, nameBuffer)) {
                                            return -1;
                                        }
                                        nameBuffer[nameLength] = 0;
                                        ((Buffer) buffer).position(offset);
                                        buffer.get(nameBuffer, 0, nameLength);
                                        offset += nameLength;
                                        ArrayList<?> loaded = TextureLoader.bitmapTextures;
                                        // Each group gets the first cached renderer, or null while
                                        // `TextureLoader.bitmapTextures` is empty.
                                        renderers[k] = loaded.size() > 0 ? (Renderer) loaded.get(0) : null;
                                        // Points past the 68 skipped bytes; only newer files store
                                        // the extra-name count there.
                                        int afterProperties = offset + 68;
                                        if (fileVersion > 1.1) {
                                            int extraCount = buffer.getInt(afterProperties);
                                            offset += 72;
                                            if (!fits(buffer, offset, extraCount, 4)) {
                                                return -1;
                                            }
                                            // Zusätzliche Namen überspringen.
                                            for (int j = 0; j < extraCount; j++) {
                                                int extraLength = buffer.getInt(offset);
                                                offset += 4;
                                                if (!nameFits(buffer, offset, extraLength, nameBuffer)) {
                                                    return -1;
                                                }
                                                nameBuffer[extraLength] = 0;
                                                ((Buffer) buffer).position(offset);
                                                buffer.get(nameBuffer, 0, extraLength);
                                                offset += extraLength;
                                            }
                                        } else {
                                            offset = afterProperties;
                                        }
                                    }
                                }
                                continue;
                            // Layout: an int length, then the name bytes. The bytes go into the
                            // scratch buffer and the offset moves past them.
                            case SIG_NAME: {
                                int nameLength = buffer.getInt(subData);
                                int start = offset + 12;
                                if (!nameFits(buffer, start, nameLength, nameBuffer)) {
                                    return -1;
                                }
                                nameBuffer[nameLength] = 0;
                                ((Buffer) buffer).position(start);
                                buffer.get(nameBuffer, 0, nameLength);
                                new String(nameBuffer, 0, nameLength);
                                offset = start + nameLength;
                                continue;
                            }
                            case SIG_WEIGHTS:
                                // Weights are parsed only for animated loads. Otherwise the break
                                // falls through to skipping the block by its declared size.
                                if (!settings.animated) {
                                    break;
                                }
                                // Layout: vertex count, bone count and weights-per-vertex ints.
                                // Then, for each bone: two ints that are not kept, a
                                // length-prefixed name, an influence count and 8-byte (vertex,
                                // weight) pairs.
                                vertexCount = buffer.getInt(subData);
                                boneCount = buffer.getInt(offset + 12);
                                fileWeights = buffer.getInt(offset + 16);
                                offset += 20;
                                if (!fits(buffer, 0, vertexCount, 12) || !fits(buffer, offset, boneCount, 16)) {
                                    return -1;
                                }
                                // Each vertex gets four weight slots and four bone-index slots,
                                // all zero, filled in order as influences arrive.
                                vertexWeights = new CountedPair[vertexCount];
                                for (int k = 0; k < vertexCount; k++) {
                                    CountedPair weight = new CountedPair();
                                    weight.first = new float[4];
                                    weight.second = new byte[4];
                                    weight.count = 0;
                                    for (int j = 0; j < 4; j++) {
                                        ((float[]) weight.first)[j] = 0.0F;
                                        ((byte[]) weight.second)[j] = 0;
                                    }
                                    vertexWeights[k] = weight;
                                }
                                boneNames = new String[boneCount];
                                for (int k = 0; k < boneCount; k++) {
                                    buffer.getInt(offset);
                                    buffer.getInt(offset + 4);
                                    int nameLength = buffer.getInt(offset + 8);
                                    offset += 12;
                                    if (!nameFits(buffer, offset, nameLength, nameBuffer)) {
                                        return -1;
                                    }
                                    nameBuffer[nameLength] = 0;
                                    ((Buffer) buffer).position(offset);
                                    buffer.get(nameBuffer, 0, nameLength);
                                    boneNames[k] = new String(nameBuffer, 0, nameLength);
                                    int afterName = offset + nameLength;
                                    int influenceCount = buffer.getInt(afterName);
                                    offset = afterName + 4;
                                    if (!fits(buffer, offset, influenceCount, 8)) {
                                        return -1;
                                    }
                                    for (int j = 0; j < influenceCount; j++) {
                                        int vertex = buffer.getInt(offset);
                                        float weightValue = buffer.getFloat(offset + 4);
                                        offset += 8;
                                        // An influence must name a vertex inside the declared
                                        // vertex count, and a vertex may collect at most four
                                        // influences; a fifth aborts with -1.
                                        if (vertex < 0 || vertex >= vertexWeights.length) {
                                            return -1;
                                        }
                                        CountedPair weight = vertexWeights[vertex];
                                        float[] weights = (float[]) weight.first;
                                        int slot = weight.count;
                                        if (slot >= weights.length) {
                                            return -1;
                                        }
                                        // The slot records the bone by its position in this block,
                                        // which is the same order as `boneNames`.
                                        weights[slot] = weightValue;
                                        ((byte[]) weight.second)[slot] = (byte) k;
                                        weight.count = slot + 1;
                                    }
                                }
                                continue;
                            case SIG_CULLING: {
                                // Layout: one byte, and culling stays on only when it is zero. The
                                // offset moves past the 8-byte header and that byte.
                                byte value = buffer.get(subData);
                                offset += 9;
                                mesh.culling = value == 0;
                                continue;
                            }
                            default:
                                break;
                        }
                        // Reached by `break`, this skips unhandled or ignored sub-blocks by their
                        // declared size.
                        offset = subData + subSize;
                    }

                    int status;
                    // A mesh needs positions, faces and materials; if any of them is missing, the
                    // node fails with -5.
                    if (positions != null && faceIndices != null && faceMaterials != null) {
                        // Flächen in Dreiecke zerlegen.
                        ArrayList<Integer> indexList = new ArrayList<>();
                        ArrayList<Integer> materialList = new ArrayList<>();
                        // `cursor` walks the flat face list and `materialCursor` walks the
                        // per-face materials. Each face contributes corners - 2 triangles, each
                        // tagged with that face's material.
                        int face = 0;
                        int cursor = 0;
                        int materialCursor = 0;
                        boolean complete = true;
                        while (face < faceCount) {
                            if (cursor >= faceIndices.length || materialCursor >= faceMaterials.length) {
                                complete = false;
                                break;
                            }
                            int corners = faceIndices[cursor];
                            // A face whose corner count would run past the end of the list stops
                            // the walk. Faces with fewer than three corners fail further below.
                            if (corners >= 3 && corners > faceIndices.length - 1 - cursor) {
                                complete = false;
                                break;
                            }
                            // Faces with more than three corners are split as a fan around the
                            // first corner. For example, a quad at cursor c with indices a, b, d,
                            // e becomes (a, b, d) and (a, d, e), and the cursor then jumps to c +
                            // 5, past the count and its four indices.
                            if (corners > 3) {
                                int first = cursor + 1;
                                cursor += 2;
                                for (int k = 0; k < corners - 2; k++) {
                                    indexList.add(faceIndices[first]);
                                    indexList.add(faceIndices[cursor]);
                                    cursor++;
                                    indexList.add(faceIndices[cursor]);
                                    materialList.add(faceMaterials[materialCursor]);
                                }
                                materialCursor++;
                                cursor = first + corners;
                                face++;
                            } else if (corners == 3) {
                                indexList.add(faceIndices[cursor + 1]);
                                indexList.add(faceIndices[cursor + 2]);
                                indexList.add(faceIndices[cursor + 3]);
                                materialList.add(faceMaterials[materialCursor]);
                                cursor += 4;
                                materialCursor++;
                                face++;
                            } else {
                                complete = false;
                                break;
                            }
                        }
                        // Every triangle index must address a parsed vertex; otherwise the
                        // triangle list is dropped and the mesh fails with -5 below.
                        for (int k = 0; complete && k < indexList.size(); k++) {
                            int index = indexList.get(k);
                            if (index < 0 || index >= vertexCount) {
                                complete = false;
                            }
                        }
                        CountedPair triangles = null;
                        if (complete) {
                            triangles = new CountedPair();
                            triangles.first = null;
                            triangles.second = null;
                            triangles.count = 0;
                            // The triangle count is the index count divided by three, and the
                            // material list holds one entry per triangle.
                            triangles.count = indexList.size() / 3;
                            triangles.first = indexList.toArray(new Integer[indexList.size()]);
                            triangles.second = materialList.toArray(new Integer[indexList.size()]);
                        }

                        // The steps below run in a fixed order and each one sets `status`. Any
                        // status below 1 leaves the block through `break build`, and the status is
                        // then returned to the caller.
                        build: {
                            // Vertexformat bestimmen.
                            int weightCount;
                            int format;
                            if (vertexWeights != null) {
                                // A settings value above 1 overrides the file's
                                // weights-per-vertex. Only 2, 3 or 4 are supported; any other
                                // count yields -6.
                                weightCount = settings.index;
                                if (weightCount <= 1) {
                                    weightCount = fileWeights;
                                }
                                int base;
                                if (weightCount == 2) {
                                    base = 3;
                                } else if (weightCount == 3) {
                                    base = 5;
                                } else if (weightCount == 4) {
                                    base = 9;
                                } else {
                                    status = -6;
                                    break build;
                                }
                                // Bit 0x10 marks skinned vertices, and the base value picks the
                                // weight layout. The size table below then gives 28, 36 or 44
                                // bytes for 2, 3 or 4 weights: 12 bytes of position, then the
                                // weights and the bone indices, both as floats.
                                format = base | 0x10;
                            } else {
                                weightCount = fileWeights;
                                format = 1;
                            }
                            // Each UV bit set here adds an 8-byte pair to the vertex size computed
                            // below.
                            if (layerCount == 1) {
                                format |= 0x100;
                            } else if (layerCount == 2) {
                                // Two layers hold both the first and the second UV pair.
                                format |= 0x300;
                            }
                            // Normals go in only when the file has them and the settings ask for
                            // them; bit 0x20 adds 12 bytes.
                            if (normals != null && settings.withNormals) {
                                format |= 0x20;
                            }
                            // Rejects the mesh with -5 when triangulation failed, or when any
                            // parsed array holds fewer entries than `vertexCount`, since the
                            // copies below index up to that count.
                            if (triangles == null || positions.length < vertexCount * 3L
                                    || (normals != null && normals.length < vertexCount * 3L)
                                    || (texU != null && texU.length > 0 && texU[0].length < vertexCount)
                                    || (vertexWeights != null && vertexWeights.length < vertexCount)) {
                                status = -5;
                                break build;
                            }
                            int triangleCount = triangles.count;

                            // Puffer anlegen.
                            if (mesh.vertexBuffer == null && mesh.indexBuffer == null) {
                                // Example: an unskinned mesh with normals and one UV layer has
                                // format 0x121, which gives 12 + 12 + 8 = 32 bytes per vertex and
                                // a stride of 8 floats.
                                int vertexBytes;
                                if ((format & 2) > 0) {
                                    if ((format & 0x10) <= 0) {
                                        vertexBytes = 20;
                                    } else {
                                        vertexBytes = 28;
                                    }
                                } else if ((format & 4) > 0) {
                                    if ((format & 0x10) > 0) {
                                        vertexBytes = 36;
                                    } else {
                                        vertexBytes = 24;
                                    }
                                } else if ((format & 8) <= 0) {
                                    vertexBytes = 12;
                                } else if ((format & 0x10) > 0) {
                                    vertexBytes = 44;
                                } else {
                                    vertexBytes = 28;
                                }
                                if ((format & 0x20) > 0) {
                                    vertexBytes += 12;
                                }
                                if ((format & 0x100) > 0) {
                                    vertexBytes += 8;
                                }
                                if ((format & 0x200) > 0) {
                                    vertexBytes += 8;
                                }
                                // `stride` is measured in floats because vertex data is written
                                // through a float view. The index buffer takes 6 bytes per
                                // triangle: three 16-bit indices.
                                mesh.stride = vertexBytes / 4;
                                mesh.vertexCount = vertexCount;
                                mesh.triangleCount = triangleCount;
                                // Direct, native-order buffers are what the GLES20 client-side
                                // array calls in `draw` read from.
                                mesh.vertexBuffer = ByteBuffer.allocateDirect(vertexCount * vertexBytes)
                                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                                mesh.indexBuffer = ByteBuffer.allocateDirect(triangleCount * 6)
                                        .order(ByteOrder.nativeOrder()).asShortBuffer();
                                mesh.vertexFormat = format;
                                status = 1;
                            } else {
                                status = -1;
                            }
                            if (status < 1) {
                                break build;
                            }

                            // Positionen übernehmen.
                            if (mesh.vertexBuffer == null) {
                                status = -1;
                            } else {
                                // Each vertex starts at `stride * k` floats, and its first three
                                // floats are the position.
                                for (int k = 0; k < mesh.vertexCount; k++) {
                                    ((Buffer) mesh.vertexBuffer).position(mesh.stride * k);
                                    mesh.vertexBuffer.put(positions, k * 3, 3);
                                }
                                status = 1;
                            }
                            if (status < 1) {
                                break build;
                            }

                            // Normalen übernehmen.
                            if (normals != null && settings.withNormals) {
                                if (mesh.vertexBuffer == null) {
                                    status = -1;
                                } else {
                                    // The value from `Engine.attributeOffset` is divided by 4
                                    // before being used as a float index, so it is treated as a
                                    // byte offset within one vertex.
                                    int normalOffset = Engine.attributeOffset(mesh.vertexFormat, 32) / 4;
                                    for (int k = 0; k < mesh.vertexCount; k++) {
                                        ((Buffer) mesh.vertexBuffer).position(mesh.stride * k + normalOffset);
                                        mesh.vertexBuffer.put(normals, k * 3, 3);
                                    }
                                    status = 1;
                                }
                                if (status < 1) {
                                    break build;
                                }
                            }

                            // Texturkoordinaten übernehmen.
                            for (int layer = 0; layer < layerCount; layer++) {
                                // Layer 0 goes to the slot for bit 256 (0x100) and every other
                                // layer to the slot for 512 (0x200). U and V land in two
                                // consecutive floats.
                                float[] layerU = texU[layer];
                                float[] layerV = texV[layer];
                                if (mesh.vertexBuffer == null) {
                                    status = -1;
                                } else {
                                    int texOffset = (layer == 0
                                            ? Engine.attributeOffset(mesh.vertexFormat, 256)
                                            : Engine.attributeOffset(mesh.vertexFormat, 512)) / 4;
                                    for (int k = 0; k < mesh.vertexCount; k++) {
                                        ((Buffer) mesh.vertexBuffer).position(mesh.stride * k + texOffset);
                                        mesh.vertexBuffer.put(layerU, k, 1);
                                        mesh.vertexBuffer.put(layerV, k, 1);
                                    }
                                    status = 1;
                                }
                                if (status < 1) {
                                    break build;
                                }
                            }

                            // Knochen und Gewichte übernehmen.
                            if (vertexWeights != null && boneNames != null) {
                                // Creates one bone per bone name, each with its own offset and
                                // final matrices. `boneMatrices` holds references to the final
                                // matrices, so refreshing a bone's final matrix in `draw` also
                                // changes what the render context receives.
                                if (weightCount <= 4) {
                                    mesh.boneCount = boneCount;
                                    mesh.bones = new Bone[boneCount];
                                    for (int k = 0; k < mesh.boneCount; k++) {
                                        Bone bone = new Bone();
                                        bone.offsetMatrix = new Mat4();
                                        bone.finalMatrix = new Mat4();
                                        mesh.bones[k] = bone;
                                        bone.name = null;
                                        bone.nodeMatrix = null;
                                    }
                                    mesh.weightsPerVertex = weightCount;
                                    mesh.skinned = true;
                                    mesh.boneMatrices = new Mat4[mesh.boneCount];
                                    for (int k = 0; k < mesh.boneCount; k++) {
                                        mesh.boneMatrices[k] = mesh.bones[k].finalMatrix;
                                    }
                                    status = 1;
                                } else {
                                    status = -6;
                                }
                                if (status < 1) {
                                    break build;
                                }
                                // Bone names are copied in block order, which matches the bone
                                // indices stored with the weights.
                                if (mesh.bones != null && mesh.skinned) {
                                    for (int k = 0; k < mesh.boneCount; k++) {
                                        mesh.bones[k].name = boneNames[k];
                                    }
                                    status = 1;
                                } else {
                                    status = -1;
                                }
                                if (status < 1) {
                                    break build;
                                }
                                if (mesh.vertexBuffer == null) {
                                    status = -1;
                                } else {
                                    // With two weights, the weights sit right after the 12-byte
                                    // position; for three and four weights the offset comes from
                                    // `Engine.attributeOffset`. The weights are written first,
                                    // then the bone indices converted to floats,
                                    // `weightsPerVertex` of each.
                                    int weightOffset;
                                    int perVertex = mesh.weightsPerVertex;
                                    if (perVertex == 2) {
                                        weightOffset = 12;
                                    } else if (perVertex == 3) {
                                        weightOffset = Engine.attributeOffset(mesh.vertexFormat, 4);
                                    } else if (perVertex == 4) {
                                        weightOffset = Engine.attributeOffset(mesh.vertexFormat, 8);
                                    } else {
                                        status = -13;
                                        break build;
                                    }
                                    float[] boneIndices = new float[mesh.weightsPerVertex];
                                    int floatOffset = weightOffset / 4;
                                    for (int vertex = 0; vertex < mesh.vertexCount; vertex++) {
                                        CountedPair entry = vertexWeights[vertex];
                                        // Only a vertex with more influences than slots is
                                        // trimmed. Its influences are sorted by descending weight,
                                        // the first `weightsPerVertex` are kept and the shortfall
                                        // is spread evenly. Example with two slots and weights
                                        // 0.5, 0.3, 0.2: the kept sum is 0.8, the correction is
                                        // 0.1, giving 0.6 and 0.4.
                                        if (entry.count > mesh.weightsPerVertex) {
                                            // Einflüsse absteigend nach Gewicht sortieren.
                                            for (int k = 1; k < entry.count; k++) {
                                                float weight = ((float[]) entry.first)[k];
                                                byte bone = ((byte[]) entry.second)[k];
                                                int slot;
                                                // Insertion step: moves the weight left past smaller
                                                // ones and carries its bone index along with it.
                                                for (slot = k; slot != 0; slot--) {
                                                    float[] weights = (float[]) entry.first;
                                                    float previous = weights[slot - 1];
                                                    if (!(previous < weight)) {
                                                        break;
                                                    }
                                                    weights[slot] = previous;
                                                    byte[] bones = (byte[]) entry.second;
                                                    bones[slot] = bones[slot - 1];
                                                }
                                                ((float[]) entry.first)[slot] = weight;
                                                ((byte[]) entry.second)[slot] = bone;
                                            }
                                            // Verbleibende Gewichte auf Summe 1 ausgleichen.
                                            float sum = 0.0F;
                                            for (int k = 0; k < mesh.weightsPerVertex; k++) {
                                                sum += ((float[]) entry.first)[k];
                                            }
                                            float correction = (1.0F - sum) / mesh.weightsPerVertex;
                                            for (int k = 0; k < mesh.weightsPerVertex; k++) {
                                                ((float[]) entry.first)[k] += correction;
                                            }
                                        }
                                        ((Buffer) mesh.vertexBuffer).position(mesh.stride * vertex + floatOffset);
                                        mesh.vertexBuffer.put((float[]) entry.first, 0, mesh.weightsPerVertex);
                                        for (int k = 0; k < mesh.weightsPerVertex; k++) {
                                            boneIndices[k] = ((byte[]) entry.second)[k];
                                        }
                                        // Vertices with fewer influences keep zeros in their
                                        // unused slots, which read as weight 0 for bone 0.
                                        mesh.vertexBuffer.put(boneIndices, 0, mesh.weightsPerVertex);
                                    }
                                    status = 1;
                                }
                                if (status < 1) {
                                    break build;
                                }
                            }

                            // Indizes nach Material gruppiert übernehmen.
                            Integer[] triangleIndices = (Integer[]) triangles.first;
                            Integer[] triangleMaterials = (Integer[]) triangles.second;
                            // `triangles` is non-null here, because the -5 check above rejects a
                            // null list.
                            if (mesh.indexBuffer != null) {
                                int total = mesh.triangleCount;
                                short[] indices = new short[total * 3];
                                ArrayList<Group> meshGroups = mesh.groups;
                                // With one material group, every triangle goes to that group in
                                // file order and the per-triangle materials are not consulted.
                                // `renderers[0]` exists because `groupCount` is 1.
                                if (groupCount == 1) {
                                    Group group = new Group();
                                    group.renderer = renderers[0];
                                    group.count = total;
                                    group.start = 0;
                                    meshGroups.add(group);
                                    for (int k = 0; k < mesh.triangleCount; k++) {
                                        int base = k * 3;
                                        // `shortValue` keeps the low 16 bits, so when read back as
                                        // GL_UNSIGNED_SHORT, vertex indices up to 65535 come out
                                        // unchanged.
                                        indices[base] = triangleIndices[base].shortValue();
                                        indices[base + 1] = triangleIndices[base + 1].shortValue();
                                        indices[base + 2] = triangleIndices[base + 2].shortValue();
                                    }
                                    ShortBuffer indexBuffer = mesh.indexBuffer;
                                    if (indexBuffer != null) {
                                        ((Buffer) indexBuffer).position(0);
                                        mesh.indexBuffer.put(indices, 0, mesh.triangleCount * 3);
                                    }
                                } else {
                                    // Otherwise triangles are regrouped by material index, 0 to
                                    // groupCount - 1, so each group's triangles are contiguous
                                    // from its `start`. For example, materials [1, 0, 1] with two
                                    // groups give group 0 start 0 count 1 and group 1 start 1
                                    // count 2. A triangle whose material falls outside that range
                                    // is written to no group.
                                    int written = 0;
                                    for (int material = 0; material < groupCount; material++) {
                                        Group group = new Group();
                                        group.renderer = renderers[material];
                                        group.start = written;
                                        for (int k = 0; k < mesh.triangleCount; k++) {
                                            if (triangleMaterials[k].intValue() == material) {
                                                int target = written * 3;
                                                int source = k * 3;
                                                indices[target] = triangleIndices[source].shortValue();
                                                indices[target + 1] = triangleIndices[source + 1].shortValue();
                                                indices[target + 2] = triangleIndices[source + 2].shortValue();
                                                written++;
                                            }
                                        }
                                        group.count = written - group.start;
                                        meshGroups.add(group);
                                    }
                                    ShortBuffer indexBuffer = mesh.indexBuffer;
                                    if (indexBuffer != null) {
                                        ((Buffer) indexBuffer).position(0);
                                        mesh.indexBuffer.put(indices, 0, mesh.triangleCount * 3);
                                    }
                                }
                            }
                        }
                    } else {
                        status = -5;
                    }
                    if (status < 1) {
                        return status;
                    }
                    // The next block of this node starts where the mesh's last sub-block ended.
                    position = offset;
                    break;
                }
                // Nested node blocks become children. The first is stored in `child`, and later
                // ones are appended to the end of that child's sibling chain, so children keep
                // file order. The recursive call returns the position after the child's blocks.
                case SIG_NODE: {
                    Node last = node.child;
                    // Bereits ein Kind vorhanden.
                    if (last != null) {
                        // Letzten Nachbarknoten suchen.
                        while (last.next != null) {
                            last = last.next;
                        }
                        position = loadNode(buffer, dataStart, childResult, blockSize);
                        if (position < 1) {
                            return position;
                        }
                        last.next = childResult[0];
                        break;
                    }
                    // Erstgeborenen Kindknoten erzeugen und Baum aufbauen.
                    position = loadNode(buffer, dataStart, childResult, blockSize);
                    if (position < 1) {
                        return position;
                    }
                    node.child = childResult[0];
                    break;
                }
                // The first four floats fill indices 0, 4, 8, 12, the next four fill 1, 5, 9, 13,
                // and so on, so the file order is transposed into the array. `position + 12`
                // equals `dataStart + 4`, and the whole block takes 8 + 64 = 72 bytes.
                case SIG_MATRIX: {
                    float[] values = node.localMatrix.values;
                    values[0] = buffer.getFloat(dataStart);
                    values[4] = buffer.getFloat(position + 12);
                    values[8] = buffer.getFloat(position + 16);
                    values[12] = buffer.getFloat(position + 20);
                    values[1] = buffer.getFloat(position + 24);
                    values[5] = buffer.getFloat(position + 28);
                    values[9] = buffer.getFloat(position + 32);
                    values[13] = buffer.getFloat(position + 36);
                    values[2] = buffer.getFloat(position + 40);
                    values[6] = buffer.getFloat(position + 44);
                    values[10] = buffer.getFloat(position + 48);
                    values[14] = buffer.getFloat(position + 52);
                    values[3] = buffer.getFloat(position + 56);
                    values[7] = buffer.getFloat(position + 60);
                    values[11] = buffer.getFloat(position + 64);
                    values[15] = buffer.getFloat(position + 68);
                    position += 72;
                    break;
                }
                case SIG_NAME: {
                    // Layout: an int length at `dataStart`, then the name bytes from `position +
                    // 12`. Names of 40 bytes or more abort with -1.
                    int nameLength = buffer.getInt(dataStart);
                    position += 12;
                    if (!nameFits(buffer, position, nameLength, nameData)) {
                        return -1;
                    }
                    nameData[nameLength] = 0;
                    ((Buffer) buffer).position(position);
                    buffer.get(nameData, 0, nameLength);
                    node.name = new String(nameData, 0, nameLength);
                    position += nameLength;
                    break;
                }
                // Handled like a nested node block, and in addition marks the model as having a
                // skeleton.
                case SIG_BONE_NODE: {
                    Node last = node.child;
                    if (last != null) {
                        while (last.next != null) {
                            last = last.next;
                        }
                        position = loadNode(buffer, dataStart, childResult, blockSize);
                        if (position < 1) {
                            return position;
                        }
                        last.next = childResult[0];
                    } else {
                        position = loadNode(buffer, dataStart, childResult, blockSize);
                        if (position < 1) {
                            return position;
                        }
                        node.child = childResult[0];
                    }
                    hasSkeleton = true;
                    break;
                }
                // Layout after the header: three scale floats, three position floats, an order
                // int, three rotation floats, an order int, three `up` floats and an order int.
                // Then, for files newer than 1.0, three `look` floats (otherwise 1, 1, 1), and
                // finally three translation floats. The order ints pass through
                // `Mat4.toRotationOrder`.
                case SIG_TRANSFORM_EULER: {
                    placement = new Pose();
                    Vec3 tint = placement.look;
                    placement.scale[0] = buffer.getFloat(dataStart);
                    placement.scale[1] = buffer.getFloat(position + 12);
                    placement.scale[2] = buffer.getFloat(position + 16);
                    placement.position.x = buffer.getFloat(position + 20);
                    placement.position.y = buffer.getFloat(position + 24);
                    placement.position.z = buffer.getFloat(position + 28);
                    placement.kind = Mat4.toRotationOrder(buffer.getInt(position + 32));
                    placement.rotation[0] = buffer.getFloat(position + 36);
                    placement.rotation[1] = buffer.getFloat(position + 40);
                    placement.rotation[2] = buffer.getFloat(position + 44);
                    placement.startIndex = Mat4.toRotationOrder(buffer.getInt(position + 48));
                    placement.up.x = buffer.getFloat(position + 52);
                    placement.up.y = buffer.getFloat(position + 56);
                    placement.up.z = buffer.getFloat(position + 60);
                    int order = buffer.getInt(position + 64);
                    int next = position + 68;
                    placement.endIndex = Mat4.toRotationOrder(order);
                    if (version > 1.0) {
                        tint.x = buffer.getFloat(next);
                        tint.y = buffer.getFloat(position + 72);
                        tint.z = buffer.getFloat(position + 76);
                        next = position + 80;
                    } else {
                        tint.set(1.0F, 1.0F, 1.0F);
                    }
                    placement.translation[0] = buffer.getFloat(next);
                    placement.translation[1] = buffer.getFloat(next + 4);
                    placement.translation[2] = buffer.getFloat(next + 8);
                    next += 12;
                    placement.side.set(0.0F, 0.0F, 0.0F);
                    position = next;
                    eulerMode = true;
                    break;
                }
                // Layout after the header: three scale floats, three rotation floats, an order
                // int, three translation floats, three position floats, three `up` floats, an
                // order int and three `side` floats, 80 bytes in all. `kind` is fixed at 1.
                case SIG_TRANSFORM_LOOKAT: {
                    placement = new Pose();
                    Vec3 eye = placement.position;
                    float[] origin = placement.translation;
                    float[] angles = placement.rotation;
                    float[] scale = placement.scale;
                    scale[0] = buffer.getFloat(dataStart);
                    scale[1] = buffer.getFloat(position + 12);
                    scale[2] = buffer.getFloat(position + 16);
                    angles[0] = buffer.getFloat(position + 20);
                    angles[1] = buffer.getFloat(position + 24);
                    angles[2] = buffer.getFloat(position + 28);
                    placement.startIndex = Mat4.toRotationOrder(buffer.getInt(position + 32));
                    origin[0] = buffer.getFloat(position + 36);
                    origin[1] = buffer.getFloat(position + 40);
                    origin[2] = buffer.getFloat(position + 44);
                    eye.x = buffer.getFloat(position + 48);
                    eye.y = buffer.getFloat(position + 52);
                    eye.z = buffer.getFloat(position + 56);
                    placement.up.x = buffer.getFloat(position + 60);
                    placement.up.y = buffer.getFloat(position + 64);
                    placement.up.z = buffer.getFloat(position + 68);
                    placement.endIndex = Mat4.toRotationOrder(buffer.getInt(position + 72));
                    placement.side.x = buffer.getFloat(position + 76);
                    placement.side.y = buffer.getFloat(position + 80);
                    placement.side.z = buffer.getFloat(position + 84);
                    position += 88;
                    placement.kind = 1;
                    eulerMode = false;
                    break;
                }
                default:
                    // Node sub-blocks with other signatures are skipped by their declared size.
                    position = dataStart + blockSize;
                    break;
            }
            consumed += blockSize;
        }

        // Kamera des Knotens registrieren, sofern noch nicht vorhanden.
        Slot settings = options;
        // Only animated loads whose node had a transform block add an entry to the list held in
        // `settings.child.target`. An existing entry with the same node name, compared ignoring
        // case, makes the method return without adding another.
        if (settings.animated && placement != null) {
            Painter cameras = settings.child;
            String name = node.name;
            Mat4 localMatrix = node.localMatrix;
            @SuppressWarnings("unchecked")
            ArrayList<BoneTrack> entries = (ArrayList<BoneTrack>) cameras.target;
            int size = entries.size();
            for (int k = 0; k < size; k++) {
                if (entries.get(k).bone.name.equalsIgnoreCase(name)) {
                    return position;
                }
            }
            // Builds the entry's node with three rotation, scale and translation vectors, a
            // current pose and a rest pose. The current pose is reset to zero offsets and unit
            // scale, then overwritten from `placement`, and the rest pose copies the result.
            BoneTrack entry = new BoneTrack();
            ModelNode camera = new ModelNode();
            camera.rotations = new Vec3[3];
            camera.scales = new Vec3[3];
            camera.translations = new Vec3[3];
            for (int k = 0; k < 3; k++) {
                camera.rotations[k] = new Vec3();
                camera.scales[k] = new Vec3();
                camera.translations[k] = new Vec3();
            }
            Pose current = new Pose();
            camera.pose = current;
            Pose initial = camera.restPose = new Pose();
            Mat4 positionMatrix = new Mat4();
            camera.parentMatrix = positionMatrix;
            Mat4 rotationMatrix = new Mat4();
            camera.offsetMatrix = rotationMatrix;
            camera.name = null;
            camera.worldMatrix = null;
            camera.useParent = true;
            camera.visible = false;
            float[] origin = current.translation;
            origin[2] = 0.0F;
            origin[1] = 0.0F;
            origin[0] = 0.0F;
            float[] scale = current.scale;
            scale[2] = 1.0F;
            scale[1] = 1.0F;
            scale[0] = 1.0F;
            float[] angles = current.rotation;
            angles[2] = 0.0F;
            angles[1] = 0.0F;
            angles[0] = 0.0F;
            Vec3 rotation = current.up;
            rotation.z = 0.0F;
            rotation.y = 0.0F;
            rotation.x = 0.0F;
            Vec3 eye = current.position;
            eye.z = 0.0F;
            eye.y = 0.0F;
            eye.x = 0.0F;
            current.startIndex = 1;
            current.endIndex = 1;
            current.kind = 1;
            entry.bone = camera;
            camera.name = name;
            current.copyFrom(placement);
            initial.copyFrom(current);
            // The assignment stores `eulerMode` in `useParent` and branches on it. In Euler mode,
            // `parentMatrix` is built from the pose position as Euler angles in order `kind`, and
            // `offsetMatrix` from `up` in order `endIndex`.
            if (camera.useParent = eulerMode) {
                Vec3 currentPosition = current.position;
                positionMatrix.setEulerRotation(currentPosition.x, currentPosition.y, currentPosition.z, current.kind);
                Vec3 currentRotation = current.up;
                rotationMatrix.setEulerRotation(currentRotation.x, currentRotation.y, currentRotation.z, current.endIndex);
            } else {
                // This branch writes through the shared `Engine.viewMatrix`. It sets a translation
                // from the pose position, replaces the matrix with its inverse when `invertM`
                // succeeds, and combines it with the rotation into `parentMatrix`. The changed
                // view matrix stays in `Engine` afterwards.
                Mat4 view = Engine.viewMatrix;
                Vec3 currentPosition = current.position;
                view.setTranslation(currentPosition.x, currentPosition.y, currentPosition.z);
                Vec3 currentRotation = current.up;
                rotationMatrix.setEulerRotation(currentRotation.x, currentRotation.y, currentRotation.z, current.endIndex);
                float[] inverse = new float[16];
                float[] values = view.values;
                if (Matrix.invertM(inverse, 0, values, 0)) {
                    for (int k = 0; k < 16; k++) {
                        values[k] = inverse[k];
                    }
                }
                Engine.viewMatrix.multiply(rotationMatrix, positionMatrix);
            }
            // The entry's `worldMatrix` refers to the node's local matrix object itself, not to a
            // copy.
            entry.bone.worldMatrix = localMatrix;
            entries.add(entry);
            return position;
        }
        return position;
    }

    /**
     * Recomputes world matrices from `matrix`. Then, for each visible node with a mesh, it
     * publishes the node's world matrix and vertex buffer in `Engine.renderContext`, refreshes the
     * skin matrices and issues one indexed draw per group. It needs a loaded `root`, and draws
     * happen in the order of `nodes`.
     */
    public final void draw(Mat4 matrix) {
        ArrayList<Node> list = nodes;
        int size = list.size();

        // Transformationen anwenden.
        updateWorldMatrices(root, matrix);

        for (int i = 0; i < size; i++) {
            Node node = list.get(i);
            Model3D mesh = node.mesh;

            // Nur sichtbare Knoten mit Mesh darstellen.
            if (mesh != null && node.visible) {
                Mat4 worldMatrix = node.worldMatrix;
                RenderState currentState = Engine.renderContext;

                // Matrix und Vertexdaten in RenderState übernehmen.
                currentState.worldMatrix = worldMatrix;
                currentState.vertexBuffer = mesh.vertexBuffer;

                ArrayList<?> groups = mesh.groups;
                int groupCount = groups.size();

                // Knochenmatrizen berechnen und übergeben.
                if (mesh.skinned) {
                    for (int k = 0; k < mesh.boneCount; k++) {
                        Bone bone = mesh.bones[k];
                        // Each bone's final matrix combines its bind offset with the current world
                        // matrix of the node it is bound to. A bone that no node matched stays at
                        // rest with the mesh's node.
                        if (bone.nodeMatrix == null) {
                            bone.finalMatrix.copyFrom(worldMatrix);
                        } else {
                            bone.offsetMatrix.multiply(bone.nodeMatrix, bone.finalMatrix);
                        }
                    }
                    RenderState skinState = Engine.renderContext;
                    // The context receives the mesh's own array of bone final matrices, which the
                    // loop above has just refreshed in place.
                    skinState.matrixCount = mesh.boneCount;
                    skinState.matrices = mesh.boneMatrices;
                }

                for (int j = 0; j < groupCount; j++) {
                    // Each group covers `count` triangles starting at triangle `start`. The index
                    // buffer is therefore positioned at `start * 3` shorts, and `count * 3`
                    // indices are drawn after the group's renderer has run.
                    Group group = (Group) mesh.groups.get(j);

                    // Renderer binden und Indexpuffer positionieren.
                    group.renderer.draw();
                    ((Buffer) mesh.indexBuffer).position(group.start * 3);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, group.count * 3, GLES20.GL_UNSIGNED_SHORT,
                            mesh.indexBuffer);
                }
            }
        }
    }

    /**
     * Collects the tree in pre-order: a node before its children, and its children before its
     * later siblings. The list is emptied only when the call is made with `root`, so calling it on
     * another node appends to the existing list.
     */
    public final void gatherNodes(Node node) {
        ArrayList<Node> list = nodes;

        // Knotenstruktur iterieren.
        if (node == root) {
            list.clear();
        }
        list.add(node);

        Node child = node.child;
        if (child != null) {
            gatherNodes(child);
        }
        Node next = node.next;
        if (next != null) {
            gatherNodes(next);
        }
    }

    /**
     * Linear, case-insensitive search over `nodes` that returns the first match in pre-order, or
     * null. `pName` must not be null; nodes without a name simply do not match.
     */
    public final Node findNode(String pName) {
        ArrayList<Node> list = nodes;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (pName.equalsIgnoreCase(list.get(i).name)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Sums the group counts of all meshes, visible or not. With every node visible, this equals
     * the number of `glDrawElements` calls in one `draw`, and it is the minimum array length that
     * `setTextures` needs.
     */
    public final int countDrawCalls() {
        ArrayList<Node> list = nodes;
        int size = list.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (list.get(i).mesh != null) {
                count = list.get(i).mesh.groups.size() + count;
            }
        }
        return count;
    }

    /**
     * Reads a whole model from `stream`. A rejected header, or a caught exception, closes the
     * stream and returns at once. Only a complete parse goes on to world matrices, bone binding
     * and bounds.
     */
    public final void load(InputStream stream, Slot settings) {
        ArrayList<Object> items = defaultItems;
        items.clear();
        try {
            // Dateikopf einlesen.
            byte[] header = new byte[24];
            // Header layout: a signature int at byte 0, a version double at byte 8 and a payload
            // length int at byte 16, all read in native byte order.
            stream.read(header, 0, 24);
            ByteBuffer headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());

            // Dateiformat prüfen.
            if (headerBuffer.getInt(0) != SIG_FILEHEADER) {
                stream.close();
                return;
            }

            // Versionen über 1.2 werden nicht unterstützt.
            version = headerBuffer.getDouble(8);
            if (version > 1.2) {
                stream.close();
                return;
            }

            // Länge der folgenden Daten ermitteln und Daten einlesen.
            int dataLength = headerBuffer.getInt(16);
            if (dataLength < 0) {
                stream.close();
                return;
            }
            // The payload may come back shorter than declared if the stream ends early, so the
            // parse loop uses the number of bytes actually read.
            byte[] data = readData(stream, dataLength);
            dataLength = data.length;
            stream.close();
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());

            hasSkeleton = false;
            // `loadNode` reads the settings from `options`, so they must be set before
            // parsing. They are cleared at the end of a successful load.
            options = settings;

            // Neuere Versionen beginnen mit vier zusätzlichen Bytes.
            int position;
            if (version > 1.1) {
                position = 4;
            } else {
                position = 0;
            }
            Node[] result = new Node[1];
            // Top-level node blocks, plus bone-node blocks in animated loads only, are appended in
            // file order to the sibling chain that starts at `root`. Any other block is skipped by
            // its size.
            while (position < dataLength) {

                // Sektor und Länge ermitteln.
                int signature = buffer.getInt(position);
                int blockSize = buffer.getInt(position + 4);
                // A negative top-level size ends the load at once.
                if (blockSize < 0) {
                    return;
                }
                position += 8;
                if (signature != SIG_NODE) {
                    if (signature != SIG_BONE_NODE || !settings.animated) {
                        position += blockSize;
                        continue;
                    }
                    Node last = root;
                    if (last != null) {
                        while (last.next != null) {
                            last = last.next;
                        }
                        position = loadNode(buffer, position, result, blockSize);
                        if (position < 1) {
                            return;
                        }
                        last.next = result[0];
                    } else {
                        position = loadNode(buffer, position, result, blockSize);
                        if (position < 1) {
                            return;
                        }
                        root = result[0];
                    }
                    hasSkeleton = true;
                    continue;
                }
                Node last = root;
                if (last != null) {
                    while (last.next != null) {
                        last = last.next;
                    }
                    position = loadNode(buffer, position, result, blockSize);
                    if (position < 1) {
                        return;
                    }
                    last.next = result[0];
                    continue;
                }
                position = loadNode(buffer, position, result, blockSize);
                if (position < 1) {
                    return;
                }
                root = result[0];
            }
        } catch (IOException | IndexOutOfBoundsException | BufferUnderflowException
                | Resources.NotFoundException e) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            return;
        }

        // Knotenstruktur auslesen.
        Mat4 matrix = new Mat4();
        // An identity parent gives each node its world matrix in model space, which both the bone
        // binding and the bounds below rely on.
        matrix.setIdentity();
        updateWorldMatrices(root, matrix);
        gatherNodes(root);

        ArrayList<Node> list = nodes;

        // Knochen an die Knoten binden.
        if (hasSkeleton) {
            // Binding runs in two passes. First, every bone of every mesh takes the world matrix
            // of the node that owns the mesh as its offset. Then, for each skinned mesh, a bone
            // whose name matches a node (ignoring case) gets that node's world matrix as
            // `nodeMatrix`, and its offset is multiplied by the inverse of that world matrix.
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Model3D mesh = list.get(i).mesh;
                if (mesh != null) {
                    for (int k = 0; k < mesh.boneCount; k++) {
                        mesh.bones[k].offsetMatrix.copyFrom(list.get(i).worldMatrix);
                    }
                }
            }
            int nodeCount = list.size();
            float[] inverse = new float[16];
            for (int i = 0; i < nodeCount; i++) {
                Node node = list.get(i);
                Model3D mesh = node.mesh;
                if (mesh != null && mesh.skinned) {
                    // Each node is compared with the mesh's bones, and only the first bone
                    // carrying the node's name is bound. A bone whose name matches no node keeps
                    // `nodeMatrix` null, which `draw` handles.
                    for (int j = 0; j < nodeCount; j++) {
                        Node other = list.get(j);
                        String otherName = other.name;
                        Mat4 otherWorld = other.worldMatrix;
                        Matrix.invertM(inverse, 0, otherWorld.values, 0);
                        Model3D skinnedMesh = node.mesh;
                        if (skinnedMesh.bones != null && skinnedMesh.skinned) {
                            for (int k = 0; k < skinnedMesh.boneCount; k++) {
                                if (skinnedMesh.bones[k].name.equalsIgnoreCase(otherName)) {
                                    float[] product = new float[16];
                                    Bone bone = skinnedMesh.bones[k];
                                    // The bone keeps a reference to the node's world matrix, so
                                    // later `updateWorldMatrices` calls move it.
                                    bone.nodeMatrix = otherWorld;
                                    // Android's `multiplyMM` writes lhs × rhs, here the mesh world
                                    // matrix times the inverse node world, into `product`;
                                    // `product` is then copied over the offset.
                                    Matrix.multiplyMM(product, 0, bone.offsetMatrix.values, 0, inverse, 0);
                                    Mat4 offsetMatrix = skinnedMesh.bones[k].offsetMatrix;
                                    for (int l = 0; l < 16; l++) {
                                        offsetMatrix.values[l] = product[l];
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Begrenzungsquader berechnen.
        int size = list.size();
        updateWorldMatrices(root, matrix);
        boolean first = true;
        Vec3 max = bboxMax;
        Vec3 min = bboxMin;
        for (int i = 0; i < size; i++) {
            Node node = list.get(i);
            Model3D mesh = node.mesh;
            // The first mesh writes its bounds straight into `bboxMin` and `bboxMax`, and each
            // later mesh's bounds widen them axis by axis.
            if (mesh != null) {
                if (first) {
                    mesh.findBounds(node.worldMatrix, min, max);
                    first = false;
                } else {
                    Vec3 low = new Vec3();
                    Vec3 high = new Vec3();
                    mesh.findBounds(node.worldMatrix, low, high);
                    if (high.x > max.x) {
                        max.x = high.x;
                    }
                    if (low.x < min.x) {
                        min.x = low.x;
                    }
                    if (high.y > max.y) {
                        max.y = high.y;
                    }
                    if (low.y < min.y) {
                        min.y = low.y;
                    }
                    if (high.z > max.z) {
                        max.z = high.z;
                    }
                    if (low.z < min.z) {
                        min.z = low.z;
                    }
                }
            }
        }

        // Zentrum berechnen.
        Vec3 center = new Vec3();
        // Example: min (-1, 0, 2) and max (3, 4, 2) give centre (1, 2, 2).
        center.x = (min.x + max.x) * 0.5F;
        center.y = (min.y + max.y) * 0.5F;
        center.z = (min.z + max.z) * 0.5F;

        // Weitesten Punkt ermitteln.
        boolean firstExtent = true;
        // Each mesh reports its vertex farthest from the centre, and the vertex at the greater
        // Euclidean distance wins; on a tie the earlier one stays.
        for (int i = 0; i < size; i++) {
            Node node = list.get(i);
            Model3D mesh = node.mesh;
            if (mesh != null) {
                Vec3 farthest = extents;
                if (firstExtent) {
                    mesh.findFarthestVertex(node.worldMatrix, center, farthest);
                    firstExtent = false;
                } else {
                    Vec3 candidate = new Vec3();
                    mesh.findFarthestVertex(node.worldMatrix, center, candidate);
                    float dx = candidate.x - center.x;
                    float dy = candidate.y - center.y;
                    float dz = candidate.z - center.z;
                    float candidateDistance = (float) Math.sqrt(dz * dz + (dy * dy + dx * dx));
                    float ex = farthest.x - center.x;
                    float ey = farthest.y - center.y;
                    float ez = farthest.z - center.z;
                    float currentDistance = (float) Math.sqrt(ez * ez + (ey * ey + ex * ex));
                    // The farther point's coordinates are kept, not its distance.
                    if (candidateDistance > currentDistance) {
                        farthest.x = candidate.x;
                        farthest.y = candidate.y;
                        farthest.z = candidate.z;
                    }
                }
            }
        }

        // Only a load that reaches this point resets `options` and empties the shared static
        // `defaultItems` list again. Returns taken after `options` was assigned leave it set.
        options = null;
        items.clear();
    }

    /**
     * Hands out `textures` in order to every group of every mesh, following `nodes` and then group
     * order. The array must hold at least `countDrawCalls()` entries, and extra entries are
     * ignored. This replaces the renderer chosen for each group at load time.
     */
    public final void setTextures(Renderer[] textures) {
        ArrayList<Node> list = nodes;
        int size = list.size();
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (list.get(i).mesh != null) {
                ArrayList<?> groups = list.get(i).mesh.groups;
                int groupCount = groups.size();
                for (int k = 0; k < groupCount; k++) {

                    // Renderer der Gruppe zuweisen.
                    ((Group) groups.get(k)).renderer = textures[index];
                    index++;
                }
            }
        }
    }
}
