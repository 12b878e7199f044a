/*
 * Builds model and clip files byte by byte with Bin and loads them through ModelLoader and
 * AnimationClip. The checks cover vertex layout, bounds, bone binding, pose and clip parsing, each
 * against values worked out by hand. Model files use the signature 0x10AC0000 and clips
 * 0x10AC0010. Version 1.2 model data starts with one extra int, written as 0, and its materials
 * end with one extra int. settings builds the Slot the loader reads, with bones only for skinned
 * loads.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Model files (ModelLoader) and animation clips (AnimationClip) built here in their formats. */
@RunWith(RobolectricTestRunner.class)
public class ModelLoaderTest {

    /**
     * These are block signatures; block() writes each one before its payload size.
     */
    static final int NODE = 0x10AC0004, BONE_NODE = 0x10AC000A, NAME = 0x10AC0009, MATRIX = 0x10AC0005,
            MESH = 0x10AC0001, POSITIONS = 0x10AC0002, NORMALS = 0x10AC0007, TEXCOORDS = 0x10AC0006,
            FACES = 0x10AC0003, MATERIALS = 0x10AC0008, WEIGHTS = 0x10AC000B, EULER = 0x10AC000D;

    // Column-major, as the file stores it: the translation is floats 12..14.
    static Bin matrix(float tx, float ty, float tz) {
        return new Bin().f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, tx, ty, tz, 1);
    }

    static Bin material(boolean v12) {
        // Version 1.2 materials are four bytes longer than version 1.0 ones.
        Bin m = new Bin().i(1, 1, 0).name("m").b(new byte[68]);
        return v12 ? m.i(0) : m;
    }

    static Slot settings(Painter bones, boolean normals) {
        Slot s = new Slot();
        s.index = 3;
        s.animated = bones != null;
        s.child = bones;
        s.withNormals = normals;
        return s;
    }

    /** A v1.0 file with one named node holding a textured quad, moved by its matrix. */
    static Bin quad(float tx, int lastCorner) {
        return new Bin().file(0x10AC0000, 1.0, 0, new Bin().block(NODE, node("quad", tx, quadMesh(lastCorner))));
    }

    static Bin quadMesh(int lastCorner) {
        // Four corners in the x-z plane at y 0 and one four-corner face; lastCorner picks the
        // fourth corner's vertex, so 3 closes the quad and a value past 3, such as the 9 used
        // below, names no vertex.
        return new Bin()
                .block(POSITIONS, new Bin().i(4).f(-1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1))
                .block(TEXCOORDS, new Bin().i(4).f(0, 0, 1, 0, 1, 1, 0, 1))
                .block(FACES, new Bin().i(1, 4, 0, 1, 2, lastCorner))
                .block(MATERIALS, material(false));
    }

    static Bin node(String name, float tx, Bin mesh) {
        return new Bin().block(NAME, new Bin().name(name)).block(MATRIX, matrix(tx, 0, 0)).block(MESH, mesh);
    }

    /** A triangle with the given texture coordinates block. */
    static Bin triangle(Bin texcoords, boolean v12) {
        return new Bin()
                .block(POSITIONS, new Bin().i(3).f(0, 0, 0, 1, 0, 0, 0, 1, 0))
                .block(TEXCOORDS, texcoords)
                .block(FACES, new Bin().i(1, 3, 0, 1, 2))
                .block(MATERIALS, material(v12));
    }

    @Test
    public void staticModelLoadsItsNodeMeshAndBounds() {
        ModelLoader model = new ModelLoader();
        model.load(quad(2, 3).stream(), settings(null, false));

        assertSame(model.root, model.findNode("QUAD"));
        Model3D mesh = model.root.mesh;
        assertEquals(5, mesh.stride);          // position + uv
        assertEquals(2, mesh.triangleCount);            // the quad is fanned into two triangles
        assertEquals(1, model.countDrawCalls());
        float[] vertex2 = new float[5];
        mesh.vertexBuffer.position(2 * mesh.stride);
        mesh.vertexBuffer.get(vertex2);
        // Vertex 2 is position (1, 0, 1) followed by uv (1, 1), stored before the node's move is
        // applied.
        assertEquals("1.0,0.0,1.0,1.0,1.0", join(vertex2));
        // The file's column-major translation moves the bounds by 2 on x.
        assertEquals(1, model.bboxMin.x, 1e-6);
        assertEquals(3, model.bboxMax.x, 1e-6);
        assertEquals(1, model.bboxMax.z, 1e-6);

        ModelLoader broken = new ModelLoader();
        broken.load(quad(0, 9).stream(), settings(null, false));   // corner 9 names no vertex
        // A face that names a missing vertex makes the whole load yield no root.
        assertNull(broken.root);

        // Two meshes: the later quad's corner lies farthest from the center, and its point is kept.
        Bin data = new Bin().block(NODE, node("tri", 0, triangle(new Bin().i(3).f(0, 0, 1, 0, 0, 1), false)))
                .block(NODE, node("quad", 10, quadMesh(3)));
        ModelLoader two = new ModelLoader();
        two.load(new Bin().file(0x10AC0000, 1.0, 0, data).stream(), settings(null, false));
        // The quad's corners land at x 9 to 11, and the expected point is its second corner (1, 0,
        // -1) moved by 10 on x.
        assertEquals("11.0,0.0,-1.0", join(new float[] {two.extents.x, two.extents.y, two.extents.z}));
    }

    @Test
    public void twoTextureLayersEachGetTheirPair() {
        // Three vertices with two layers each: the first layer's six floats come first, then the
        // second's, so vertex 1 takes (1, 0) and (7, 8).
        Bin uv = new Bin().i(3, 2).f(0, 0, 1, 0, 0, 1).f(5, 6, 7, 8, 9, 9);
        ModelLoader model = new ModelLoader();
        model.load(new Bin().file(0x10AC0000, 1.2, 0, new Bin().i(0).block(NODE, node("tri", 0, triangle(uv, true)))).stream(),
                settings(null, false));
        Model3D mesh = model.root.mesh;
        assertEquals(7, mesh.stride);          // position, then the first and the second uv
        float[] vertex1 = new float[7];
        mesh.vertexBuffer.position(mesh.stride);
        mesh.vertexBuffer.get(vertex1);
        assertEquals("1.0,0.0,0.0,1.0,0.0,7.0,8.0", join(vertex1));
    }

    @Test
    public void skinnedModelBindsBonesThatAClipMoves() {
        // In the weights block, b1 lists two vertices, 0 and 1, and b2 lists one, vertex 2, each
        // with weight 1.
        Bin mesh = new Bin()
                .block(POSITIONS, new Bin().i(3).f(0, 0, 0, 1, 0, 0, 0, 1, 0))
                .block(NORMALS, new Bin().i(3).f(0, 0, 1, 0, 0, 1, 0, 0, 1))
                .block(TEXCOORDS, new Bin().i(3, 1).f(0, 0, 1, 0, 0, 1))
                .block(FACES, new Bin().i(1, 3, 0, 1, 2))
                .block(MATERIALS, material(true))
                .block(WEIGHTS, new Bin().i(3, 2, 1)
                        .i(0, 0).name("b1").i(2, 0).f(1).i(1).f(1)
                        .i(0, 0).name("b2").i(1, 2).f(1));
        Bin body = new Bin().block(NAME, new Bin().name("body")).block(MATRIX, matrix(0, 0, 0)).block(MESH, mesh);
        Bin data = new Bin().i(0).block(NODE, body);
        for (String bone : new String[] {"b1", "b2"}) {
            // Both bone nodes carry an identity matrix and the same euler block.
            Bin euler = new Bin().f(1, 1, 1, 0, 0, 0).i(0).f(0, 0, 0).i(0).f(0, 0, 0).i(0).f(1, 1, 1, 0, 0, 0);
            data.block(BONE_NODE, new Bin().block(NAME, new Bin().name(bone)).block(MATRIX, matrix(0, 0, 0)).block(EULER, euler));
        }
        Painter bones = new Painter(0);
        ModelLoader model = new ModelLoader();
        model.load(new Bin().file(0x10AC0000, 1.2, 0, data).stream(), settings(bones, true));

        Model3D skinned = model.findNode("body").mesh;
        assertTrue(skinned.skinned);
        assertEquals(14, skinned.stride);      // position, 3 weights, 3 indices, normal, uv
        assertEquals(2, skinned.boneCount);           // bones bound by name
        // Node lookup ignores case: B2 finds the node named b2, and bone 1 reads that node's world
        // matrix as the same object.
        assertSame(model.findNode("B2").worldMatrix, skinned.bones[1].nodeMatrix);
        ModelNode b1 = bones.findBone("b1");
        // Loading with settings(bones, true) also registered the bone names in the Painter.
        assertNotNull(b1);

        // One track "b1": translate x from 0 at t=0 to 2 at t=1.
        Bin curve = new Bin().i(1, 2).f(0, 1, 0, 2);
        Bin track = new Bin().name("b1").block(0x10AC0012, curve);
        AnimationClip clip = new AnimationClip();
        clip.load(new Bin().file(0x10AC0010, 1.0, 1, new Bin().block(0x10AC0011, track)).stream());
        assertEquals(1, clip.maxTime, 0);
        bones.applyClip(clip);
        // Halfway between the key values 0 and 2 gives x = 1.
        clip.evaluate(0.5f);
        bones.applyPose();

        // The node's local matrix is the rest scale (1) with the animated translation (1, 0, 0).
        float[] local = model.findNode("b1").localMatrix.values;
        assertEquals(1, local[0], 1e-6);
        // Mat4 keeps the translation at values 3, 7 and 11, not at 12 to 14 as the file does; the
        // z move of 4 checked at values[11] below agrees.
        assertEquals(1, local[3], 1e-6);
        assertEquals(0, b1.pose.translation[0], 0);  // the pose is back at rest afterwards

        // Drawing puts the world matrix in the render context.
        Renderer material = new Renderer();
        material.program = new ShaderProgram();
        Renderable quad = new Renderable();
        quad.meshRenderer = material;
        Mat4 world = new Mat4();
        // draw records the very object passed, not a copy.
        quad.draw(world);
        assertSame(world, Engine.renderContext.worldMatrix);

        // Without bone nodes no bone is bound; drawing leaves each bone at rest with its mesh.
        ModelLoader unbound = new ModelLoader();
        unbound.load(new Bin().file(0x10AC0000, 1.2, 0, new Bin().i(0).block(NODE, body)).stream(), settings(new Painter(0), true));
        unbound.setTextures(new Renderer[] {material});
        Mat4 moved = new Mat4();
        moved.setTranslation(0, 0, 4);
        // setTextures above gives the draw its material; moving by 4 on z must carry each resting
        // bone's final matrix along with the mesh.
        unbound.draw(moved);
        Model3D mesh2 = unbound.findNode("body").mesh;
        // The two bones still come from the mesh's weights even with no bone node to bind them to.
        assertEquals(2, mesh2.boneCount);
        assertEquals(4, mesh2.bones[1].finalMatrix.values[11], 1e-6);
    }

    @Test
    public void clipSkipsOtherSegmentsAndTakesLongBoneNames() {
        String longName = "Armature_Root_Spine_Neck_Head_Jaw_Lower_Tip";   // 43 bytes
        Bin curve = new Bin().i(1, 1).f(0, 3);
        Bin other = new Bin().block(0x10AC0011, new Bin().name("zz").block(0x10AC0012, curve));
        // The 0x10AC0020 block wraps a whole track, zz, that the loader must skip; only the
        // long-named track after it counts.
        Bin data = new Bin().block(0x10AC0020, other).block(0x10AC0011, new Bin().name(longName).block(0x10AC0012, curve));
        AnimationClip clip = new AnimationClip();
        clip.load(new Bin().file(0x10AC0010, 1.0, 1, data).stream());
        assertEquals(1, clip.tracks.size());
        assertEquals(longName, ((BoneBinding) clip.tracks.get(0)).boneName);
        // Its curve has one key, at time 0 with value 3.
        assertEquals(1, clip.keyframeCount);
    }

    static String join(float[] values) {
        StringBuilder sb = new StringBuilder();
        // Float.toString formats each value, so 1 shows as 1.0, and a comma goes only between
        // values.
        for (float v : values) sb.append(sb.length() > 0 ? "," : "").append(v);
        return sb.toString();
    }
}
