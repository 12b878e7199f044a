/*
 * Checks two things against worked numbers: the order in which Mat4.multiply composes two
 * transforms, and the view and projection matrices that Camera.updateViewMatrix leaves in
 * Engine.renderContext.
 */
package app.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The composition order of Mat4 and the view and projection the camera puts in the context. */
@RunWith(RobolectricTestRunner.class)
public class MatrixCameraTest {

    @Test
    public void multiplyAppliesItselfFirstAndEulerOrderOneIsXThenYThenZ() {
        Mat4 move = new Mat4();
        move.setTranslation(1, 0, 0);
        Mat4 turn = new Mat4();
        turn.setRotationZ((float) (Math.PI / 2));
        Mat4 both = new Mat4();
        // The origin is moved to (1, 0, 0) and then turned 90 degrees about z to (0, 1, 0); the
        // reverse order would give (1, 0, 0).
        move.multiply(turn, both);
        Vec3 p = new Vec3();
        both.transformPoint(new Vec3(), p, 1);
        assertEquals(0, p.x, 1e-6);
        assertEquals(1, p.y, 1e-6);

        // File order 0 becomes order 1, the rotation about x, then y, then z.
        Mat4 euler = new Mat4();
        euler.setEulerRotation(0.3f, 0.5f, 0.7f, Mat4.toRotationOrder(0));
        Mat4 x = new Mat4(), y = new Mat4(), z = new Mat4(), xy = new Mat4(), xyz = new Mat4();
        x.setRotationX(0.3f);
        y.setRotationY(0.5f);
        z.setRotationZ(0.7f);
        x.multiply(y, xy);
        xy.multiply(z, xyz);
        assertArrayEquals(xyz.values, euler.values, 1e-5f);
    }

    @Test
    public void orbitCameraPutsTheTargetAheadInTheDepthRange() {
        Camera camera = new Camera();
        camera.viewMatrix = new Mat4();
        camera.projectionMatrix = new Mat4();
        camera.projectionMatrix.setPerspective(0.7f, 1.5f, 50);
        camera.axis = new Vec3();
        camera.target = new Vec3();
        camera.eye = new Vec3();
        Vec3 target = new Vec3(2, 0, 3);
        camera.orbit(target, 0, 0, 10);
        // With both angles 0, the eye sits the distance 10 beyond the target on z: 3 + 10.
        assertEquals(13, camera.eye.z, 1e-5);

        camera.updateViewMatrix();
        RenderState context = Engine.renderContext;
        assertEquals(camera.viewMatrix, context.viewMatrix);
        Vec3 view = new Vec3(), screen = new Vec3(), farther = new Vec3();
        context.viewMatrix.transformPoint(target, view, 1);
        assertEquals(10, view.z, 1e-5);              // the camera looks along +z of view space
        context.mvpMatrix.transformPoint(target, screen, 1);
        context.mvpMatrix.transformPoint(new Vec3(2, 0, -20), farther, 1);
        assertEquals(0, screen.x, 1e-5);
        assertEquals(0, screen.y, 1e-5);
        // For view depth 10, with depth 1 mapping to 0 and depth 50 to 1, the expected value is
        // 450 / 490, about 0.918.
        assertEquals(50f * 9 / (49 * 10), screen.z, 1e-5);   // z = 1 maps to 0, z = far to 1
        // The point at z -20 lies 33 ahead of the eye, so its depth, about 0.989 by the same rule,
        // is larger yet still under 1.
        assertEquals(true, farther.z > screen.z && farther.z < 1);
    }
}
