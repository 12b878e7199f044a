/*
 * Holds one mesh: an interleaved float vertex buffer with stride floats per vertex, its index
 * data, and skinning data made of bones, bone matrices and weights per vertex. The two queries
 * read the first three floats of each vertex as its position and push it through a transform.
 * findFarthestVertex keeps the vertex farthest from a point, and findBounds keeps the box around
 * all of them. Both move vertexBuffer's position, so anything reading the buffer afterwards must
 * set the position again.
 */
package app.graphics;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public final class Model3D extends BillingFlag {
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;

    /**
     * Counted in floats, not bytes: vertex i starts at float stride * i. The loader tests give 5
     * for position and uv, 7 with two uv layers, and 14 when skinned.
     */
    public int  stride;
    public int  vertexCount;
    public int  boneCount;
    public int  vertexFormat;
    public int  triangleCount;
    public int  weightsPerVertex;
    public boolean skinned;

    /**
     * A raw list, so readers must cast its elements.
     */
    public ArrayList groups;

    public Vec3[] vertices;
    public short[] indices;
    public Mat4[]  boneMatrices;
    public Bone[] bones;

    /**
     * Puts in result the transformed vertex farthest from origin. Vertex 0 is read even when
     * vertexCount is 0, so the buffer must hold at least three floats. Ties keep the earlier
     * vertex, and vertexBuffer's position is left moved.
     */
    public final void findFarthestVertex(Mat4 transform, Vec3 origin, Vec3 result) {
        // Fresh temporaries are made on each call, unlike the shared static scratch vectors below.
        Vec3    tmp     = new Vec3();
        Vec3    tmp1    = new Vec3();

        ((Buffer) vertexBuffer).position(0);
        tmp.x = vertexBuffer.get();
        tmp.y = vertexBuffer.get();
        tmp.z = vertexBuffer.get();

        // result = transform * v0 :
        transform.transformPoint(tmp, result, 1.0f);

        float dx = result.x - origin.x;
        float dy = result.y - origin.y;
        float dz = result.z - origin.z;
        // Example: vertex 0 at (3, 4, 0) with the origin at 0 gives maxDist 5.
        float maxDist = (float) Math.sqrt(dz * dz + (dy * dy + dx * dx));

        for (int i = 1; i < vertexCount; ++i) {
            ((Buffer) vertexBuffer).position(stride * i);
            tmp.x = vertexBuffer.get();
            tmp.y = vertexBuffer.get();
            tmp.z = vertexBuffer.get();

            // tmp1 = transform * tmp :
            transform.transformPoint(tmp, tmp1, 1.0f);

            float ddx = tmp1.x - origin.x;
            float ddy = tmp1.y - origin.y;
            float ddz = tmp1.z - origin.z;
            float dist = (float) Math.sqrt(ddz * ddz + (ddy * ddy + ddx * ddx));

            if (dist > maxDist) {
                result.x = tmp1.x;
                result.y = tmp1.y;
                result.z = tmp1.z;
                maxDist = dist;
            }
        }
    }

    /**
     * Axis-aligned box of the transformed vertices, using the same buffer layout and vertex-0 rule
     * as findFarthestVertex. min and max must be distinct objects. With the identity, vertices
     * (0,0,0) and (2,-1,3) give min (0,-1,0) and max (2,0,3).
     */
    public final void findBounds(Mat4 transform, Vec3 min, Vec3 max) {
        Vec3 tmp  = new Vec3();
        Vec3 tmp1 = new Vec3();

        // Get the first point :
        ((Buffer) vertexBuffer).position(0);
        tmp.x = vertexBuffer.get();
        tmp.y = vertexBuffer.get();
        tmp.z = vertexBuffer.get();

        // min = transform * tmp :
        transform.transformPoint(tmp, min, 1.0f);

        // max copies min's values rather than sharing the object, so the two corners can move
        // apart.
        max.x = min.x;
        max.y = min.y;
        max.z = min.z;

        for (int i = 1; i < vertexCount; ++i) {
            ((Buffer) vertexBuffer).position(stride * i);
            tmp.x = vertexBuffer.get();
            tmp.y = vertexBuffer.get();
            tmp.z = vertexBuffer.get();

            // tmp1 = transform * tmp :
            transform.transformPoint(tmp, tmp1, 1.0f);

            // Each axis is tracked on its own, so a corner need not be a vertex: vertices (0, 2,
            // 0) and (2, 0, 0) give max (2, 2, 0).
            if (tmp1.x > max.x) max.x = tmp1.x;
            if (tmp1.x < min.x) min.x = tmp1.x;

            if (tmp1.y > max.y) max.y = tmp1.y;
            if (tmp1.y < min.y) min.y = tmp1.y;

            if (tmp1.z > max.z) max.z = tmp1.z;
            if (tmp1.z < min.z) min.z = tmp1.z;
        }
    }

    public boolean culling;

    /**
     * Static and final, so all meshes and all threads share these six vectors; only their contents
     * can change.
     */
    public static final Vec3     scratchPoint0;
    public static final Vec3     scratchPoint1;
    public static final Vec3     scratchPoint2;
    public static final Vec3     scratchPoint3;
    public static final Vec3     scratchPoint4;
    public static final Vec3     scratchPoint5;

    static {
        new Mat4();
        scratchPoint0 = new Vec3();
        scratchPoint1 = new Vec3();
        scratchPoint2 = new Vec3();
        scratchPoint3 = new Vec3();
        scratchPoint4 = new Vec3();
        scratchPoint5 = new Vec3();
    }
}
