package app.graphics;

// Camera: orbit camera for 3D rendering
public final class Camera {
    // view matrix
    public Mat4 viewMatrix;

    // projection matrix
    public Mat4 projectionMatrix;

    // camera up axis (for orbiting)
    public Vec3 axis;

    // camera target
    public Vec3 target;

    // camera eye position
    public Vec3 eye;

    // compute the view direction vector (target - eye)
    public final void getDirection(Vec3 direction) {
        direction.x = this.target.x - this.eye.x;
        direction.y = this.target.y - this.eye.y;
        direction.z = this.target.z - this.eye.z;
    }

    // compute position on sphere for orbiting
    public final void orbit(Vec3 target, float x, float y, float radius) {
        // A negative radius is mirrored to its absolute value.
        if (radius < 0.0f) {
            radius = -radius;
        }

        // spherical coordinates to Cartesian
        double theta = x;
        // x and y are angles in radians. With x = 0, y = 0 and radius 10, the eye sits at target +
        // (0, 0, 10).
        float cosTheta = (float) Math.cos(theta);
        float sinTheta = (float) Math.sin(theta);
        double phi = y;
        float cosPhi = (float) Math.cos(phi);
        float sinPhi = (float) Math.sin(phi);

        // set eye position
        float distFromXZ = radius * cosPhi;
        this.eye.x = (distFromXZ * sinTheta) + target.x;
        // A positive y angle moves the eye below the target.
        this.eye.y = target.y - (radius * sinPhi);
        this.eye.z = (distFromXZ * cosTheta) + target.z;

        // camera axis
        this.axis.x = sinTheta * sinPhi;
        this.axis.y = cosPhi;
        this.axis.z = cosTheta * sinPhi;

        // update target
        this.target.copy(target);
    }

    // Recalculate the view matrix based on current camera settings
    public final void updateViewMatrix() {
        Mat4 viewMatrix = this.viewMatrix;
        // Throws NullPointerException right here if viewMatrix is null.
        viewMatrix.getClass();
        Vec3 right = new Vec3();
        Vec3 direction = new Vec3();

        // direction 
        direction.x = this.target.x - this.eye.x;
        direction.y = this.target.y - this.eye.y;
        direction.z = this.target.z - this.eye.z;
        direction.normalize();

        // right
        this.axis.cross(direction, right);
        right.normalize();

        // up
        float upX = (direction.y * right.z) - (direction.z * right.y);
        float upY = (direction.z * right.x) - (direction.x * right.z);
        float upZ = (direction.x * right.y) - (direction.y * right.x);

        // matrix
        float[] m = viewMatrix.values;
        m[0] = right.x;
        m[4] = upX;
        m[8] = direction.x;
        m[12] = 0.0f;
        m[1] = right.y;
        m[5] = upY;
        m[9] = direction.y;
        m[13] = 0.0f;
        m[2] = right.z;
        m[6] = upZ;
        m[10] = direction.z;
        m[14] = 0.0f;

        // translate
        m[3] = -right.dot(this.eye);
        m[7] = -(upZ * this.eye.z + (upY * this.eye.y + upX * this.eye.x));
        m[11] = -direction.dot(this.eye);
        m[15] = 1.0f;

        // multiply by projection matrix and store
        RenderState rs = Engine.renderContext;
        rs.modelMatrix = this.projectionMatrix;
        rs.viewMatrix = viewMatrix;
        // mvpMatrix is rebuilt only here, so it must be recomputed after projectionMatrix changes.
        viewMatrix.multiply(rs.modelMatrix, rs.mvpMatrix);
    }
}
