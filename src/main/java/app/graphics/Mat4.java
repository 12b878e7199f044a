/*
 * Builds and applies 4x4 float transforms held in one 16-entry array. The setters overwrite the
 * matrix with identity, translation, scale, a single-axis rotation, an Euler rotation picked by an
 * order code, or a perspective projection. multiply composes two matrices through Android's
 * Matrix.multiplyMM. transformPoint applies the matrix to a point and divides by the resulting w.
 * toRotationOrder is a separate static mapping of small ints.
 */
package app.graphics;

import android.opengl.Matrix;

public final class Mat4 {

    /**
     * Maps 1 through 5 to one more than the input, and every other value, including 0 and
     * negatives, to 1; for example 3 gives 4 and 9 gives 1.
     */
    public static int toRotationOrder(int e) {
        int mask;

        switch (e) {
            case 1 : mask = 2;
                     break;
            case 2 : mask = 3;
                     break;
            case 3 : mask = 4;
                     break;
            case 4 : mask = 5;
                     break;
            case 5 : mask = 6;
                     break;
            default: mask = 1;
        }

        return mask;
    }

    /**
     * transformPoint reads values[4*i .. 4*i+3] as the row that produces output i (x, y, z, then
     * w), so each setter source line below, listing indices i, i+4, i+8, i+12, is one column in
     * that reading.
     */
    public final float values[] = new float[4 * 4];

    public final void copyFrom(Mat4 other) {
        for (int i = 0; i < 16; ++i) {
            values[i] = other.values[i];
        }
    }

    public final void setIdentity() {
        values[0] = 1.0f; values[4] = 0.0f; values[8] = 0.0f; values[12] = 0.0f;
        values[1] = 0.0f; values[5] = 1.0f; values[9] = 0.0f; values[13] = 0.0f;
        values[2] = 0.0f; values[6] = 0.0f; values[10] = 1.0f; values[14] = 0.0f;
        values[3] = 0.0f; values[7] = 0.0f; values[11] = 0.0f; values[15] = 1.0f;
    }

    /**
     * Stores this * left into right.
     * That product is in multiplyMM's column-major terms; read row-major, as transformPoint reads
     * it, right is left * this, so a point is moved by this first and then by left.
     */
    public final void multiply(Mat4 left, Mat4 right) {
        Matrix.multiplyMM(right.values, 0, values, 0, left.values, 0);
    }

    /**
     * Example: setTranslation(2, 3, 4) then transformPoint of (1, 1, 1) with w = 1 gives (3, 4,
     * 5). Indices 3, 7 and 11 add w times the offsets, and the w row 12..15 stays 0, 0, 0, 1, so
     * the divide changes nothing.
     */
    public final void setTranslation(float x, float y, float z) {
        values[0] = 1.0f; values[4] = 0.0f; values[8]  = 0.0f; values[12] = 0.0f;
        values[1] = 0.0f; values[5] = 1.0f; values[9]  = 0.0f; values[13] = 0.0f;
        values[2] = 0.0f; values[6] = 0.0f; values[10] = 1.0f; values[14] = 0.0f;
        values[3] = x   ; values[7] = y   ; values[11] = z   ; values[15] = 1.0f;
    }

    /**
     * With w = 1 the w row stays 0, 0, 0, 1, so transformPoint returns (x*src.x, y*src.y,
     * z*src.z); a zero factor flattens that axis.
     */
    public final void setScale(float x, float y, float z) {
        values[0] = x   ; values[4] = 0.0f; values[8] = 0.0f; values[12] = 0.0f;
        values[1] = 0.0f; values[5] =    y; values[9] = 0.0f; values[13] = 0.0f;
        values[2] = 0.0f; values[6] = 0.0f; values[10] =  z; values[14] = 0.0f;
        values[3] = 0.0f; values[7] = 0.0f; values[11] = 0.0f; values[15] = 1.0f;
    }

    /**
     * Angles are radians, as Math.cos and Math.sin take them; y becomes cos*y - sin*z and z
     * becomes sin*y + cos*z, so angle pi/2 takes (0, 1, 0) to (0, 0, 1).
     */
    public final void setRotationX(float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        values[0] = 1.0f; values[4] = 0.0f; values[8]  = 0.0f; values[12] = 0.0f;
        values[1] = 0.0f; values[5] = cos ; values[9]  =  sin; values[13] = 0.0f;
        values[2] = 0.0f; values[6] =-sin ; values[10] = cos ; values[14] = 0.0f;
        values[3] = 0.0f; values[7] = 0.0f; values[11] = 0.0f; values[15] = 1.0f;
    }

    /**
     * x becomes cos*x + sin*z and z becomes cos*z - sin*x, so at pi/2 the point (0, 0, 1) goes to
     * (1, 0, 0).
     */
    public final void setRotationY(float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        values[0] = cos ; values[4] = 0.0f; values[8]  =-sin ; values[12] = 0.0f;
        values[1] = 0.0f; values[5] = 1.0f; values[9]  = 0.0f; values[13] = 0.0f;
        values[2] = sin ; values[6] = 0.0f; values[10] = cos ; values[14] = 0.0f;
        values[3] = 0.0f; values[7] = 0.0f; values[11] = 0.0f; values[15] = 1.0f;
    }

    /**
     * x becomes cos*x - sin*y and y becomes sin*x + cos*y, so at pi/2 the point (1, 0, 0) goes to
     * (0, 1, 0).
     */
    public final void setRotationZ(float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        values[0] = cos ; values[4] = sin ; values[8]  = 0.0f; values[12] = 0.0f;
        values[1] =-sin ; values[5] = cos ; values[9]  = 0.0f; values[13] = 0.0f;
        values[2] = 0.0f; values[6] = 0.0f; values[10] = 1.0f; values[14] = 0.0f;
        values[3] = 0.0f; values[7] = 0.0f; values[11] = 0.0f; values[15] = 1.0f;
    }

    /**
     * Computes each sine and cosine once, then the chosen case writes all 16 entries. In every
     * case, three zero angles give the identity. In case 0, with two angles zero, roll alone
     * equals setRotationX(roll), pitch alone setRotationY(pitch) and yaw alone setRotationZ(yaw).
     */
    public final void setEulerRotation(float roll, float pitch, float yaw, int order) {
        float cos_r = (float) Math.cos(roll );
        float cos_p = (float) Math.cos(pitch);
        float cos_y = (float) Math.cos(yaw  );

        float sin_r = (float) Math.sin(roll );
        float sin_p = (float) Math.sin(pitch);
        float sin_y = (float) Math.sin(yaw  );

        // The rotation order selects the matrix layout; unknown orders leave the matrix untouched.
        switch (SwitchMaps.ordinalOf(order)) {
            case 0: {
                values[0] = cos_p*cos_y;                     values[4] = cos_p*sin_y;                     values[8] =-sin_p;                           values[12] = 0;
                values[1] = sin_r*sin_p*cos_y - cos_r*sin_y; values[5] = cos_r*cos_y + sin_r*sin_p*sin_y; values[9] = sin_r*cos_p;                     values[13] = 0;
                values[2] = sin_r*sin_y + sin_p*cos_r*cos_y; values[6] = sin_p*cos_r*sin_y - sin_r*cos_y; values[10] = cos_r*cos_p;                    values[14] = 0;
                values[3] = 0;                               values[7] = 0;                               values[11] = 0;                              values[15] = 1;
            } break;

            // With only yaw nonzero this case also reduces to setRotationZ(yaw). Its mixed terms
            // differ from case 0 (entry 4 is sin_y here, not cos_p*sin_y), so the same nonzero
            // angles generally give different matrices per case.
            case 1: {
                values[0] = cos_p*cos_y;                     values[4] = sin_y;                           values[8] =-cos_y*sin_p;                     values[12] = 0;
                values[1] = sin_r*sin_p - cos_r*sin_y*cos_p; values[5] = cos_r*cos_y;                     values[9] = sin_r*cos_p + cos_r*sin_y*sin_p; values[13] = 0;
                values[2] = cos_r*sin_p + sin_y*sin_r*cos_p; values[6] =-sin_r*cos_y;                     values[10] = cos_r*cos_p - sin_y*sin_r*sin_p; values[14] = 0;
                values[3] = 0;                               values[7] = 0;                               values[11] = 0;                               values[15] = 1;
            } break;

            case 2: {
                values[0] = cos_p*cos_y - sin_p*sin_r*sin_y; values[4] = sin_p*sin_r*cos_y + cos_p*sin_y; values[8] =-cos_r*sin_p;                     values[12] = 0;
                values[1] =-cos_r*sin_y;                     values[5] = cos_r*cos_y;                     values[9] = sin_r;                           values[13] = 0;
                values[2] = sin_r*cos_p*sin_y + sin_p*cos_y; values[6] = sin_p*sin_y - sin_r*cos_p*cos_y; values[10] = cos_r*cos_p;                    values[14] = 0;
                values[3] = 0;                               values[7] = 0;                               values[11] = 0;                              values[15] = 1;
            } break;

            case 3: {
                values[0] = cos_p*cos_y;                     values[4] = sin_p*sin_r + cos_p*sin_y*cos_r; values[8] = cos_p*sin_y*sin_r - sin_p*cos_r; values[12] = 0;
                values[1] =-sin_y;                           values[5] = cos_r*cos_y;                     values[9] = cos_y*sin_r;                     values[13] = 0;
                values[2] = cos_y*sin_p;                     values[6] = sin_p*sin_y*cos_r - cos_p*sin_r; values[10] = cos_p*cos_r + sin_p*sin_y*sin_r; values[14] = 0;
                values[3] = 0;                               values[7] = 0;                               values[11] = 0;                               values[15] = 1;
            } break;

            case 4: {
                values[0] = sin_y*sin_r*sin_p + cos_p*cos_y; values[4] = sin_y*cos_r;                     values[8] = sin_y*sin_r*cos_p - cos_y*sin_p; values[12] = 0;
                values[1] = cos_y*sin_r*sin_p - sin_y*cos_p; values[5] = cos_y*cos_r;                     values[9] = cos_y*sin_r*cos_p + sin_y*sin_p; values[13] = 0;
                values[2] = sin_p*cos_r;                     values[6] =-sin_r;                           values[10] = cos_r*cos_p;                    values[14] = 0;
                values[3] = 0;                               values[7] = 0;                               values[11] = 0;                              values[15] = 1;
            } break;

            case 5: {
                values[0] = cos_y*cos_p;                     values[4] = cos_y*sin_p*sin_r + sin_y*cos_r; values[8] = sin_y*sin_r - cos_y*sin_p*cos_r; values[12] = 0;
                values[1] =-sin_y*cos_p;                     values[5] = cos_r*cos_y - sin_y*sin_p*sin_r; values[9] = sin_y*sin_p*cos_r + cos_y*sin_r; values[13] = 0;
                values[2] = sin_p;                           values[6] =-cos_p*sin_r;                     values[10] = cos_r*cos_p;                    values[14] = 0;
                values[3] = 0;                               values[7] = 0;                               values[11] = 0;                              values[15] = 1;
            } break;
        }
    }

    /**
     * Dp is the cotangent of half the field of view, in radians: fov = pi/2 gives Dp = 1, and
     * aspectRatio 2 then gives values[0] = 0.5. For input w = 1, transformPoint yields w = z and
     * depth far/(far-1)*(1 - 1/z). That is 0 at z = 1 and 1 at z = far. far equal to 1 divides by
     * zero.
     */
    public final void setPerspective(float fov, float aspectRatio, float far) {
        float Dp = 1.0f / (float) Math.tan(fov / 2.0f);

        values[ 0] = Dp/aspectRatio; values[ 4] = 0.0f          ; values[ 8] = 0.0f           ; values[12] = 0.0f;
        values[ 1] = 0.0f          ; values[ 5] = Dp            ; values[ 9] = 0.0f           ; values[13] = 0.0f;
        values[ 2] = 0.0f          ; values[ 6] = 0.0f          ; values[10] = far / (far-1.0f); values[14] = 1.0f;
        values[ 3] = 0.0f          ; values[ 7] = 0.0f          ; values[11] =-far / (far-1.0f); values[15] = 0.0f;
    }

    /**
     * Overwrites the w argument with the transformed w and divides x, y and z by it unless it is
     * exactly 0, in which case out keeps the undivided values. out must not be the same object as
     * src, because out.x is written before src.x is read again for out.y.
     */
    public final void transformPoint(Vec3 src, Vec3 out, float w) {
        out.x = src.x*values[ 0] + src.y*values[ 1] + src.z*values[ 2] + w*values[ 3];
        out.y = src.x*values[ 4] + src.y*values[ 5] + src.z*values[ 6] + w*values[ 7];
        out.z = src.x*values[ 8] + src.y*values[ 9] + src.z*values[10] + w*values[11];
        w     = src.x*values[12] + src.y*values[13] + src.z*values[14] + w*values[15];

        if (w != 0.0f) {
            out.x /= w;
            out.y /= w;
            out.z /= w;
        }
    }
}
