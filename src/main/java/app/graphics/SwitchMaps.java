/*
 * Every map subtracts a fixed offset and checks nothing, so a code below the base gives a negative
 * case.
 */
package app.graphics;

/**
 * Switch maps: each turns a 1-based code into the 0-based case its caller switches on. A code
 * outside the caller's range gives a case that no switch handles.
 */
public final class SwitchMaps {
    // Mat4.setEulerRotation: rotation order 1..6 (from Mat4.toRotationOrder) -> case 0..5.
    public static int ordinalOf(int order) {
        // Order 1 gives case 0 and order 6 gives case 5; order 0 would give -1.
        return order - 1;
    }

    // Renderer.draw: uniform type given to ShaderProgram.addUniform -> uniform role.
    public static int kindOf(int type) {
        return type - 1;
    }

    // AnimationClip.addKeyframe: channel (file channel type + 1) -> curve case; file types 1..9
    // are translate, rotate and scale x, y, z.
    public static int indexOf(int channel) {
        // Example: file type 1, translate x, is channel 2 and case 0; file type 9 is channel 10
        // and case 8.
        return channel - 2;
    }

    // Unit kind -> unit category.
    public static int categoryOf(int kind) {
        return kind - 1;
    }

    // Game state or situation code -> its case.
    public static int toIndex(int code) {
        return code - 1;
    }

    // Unit kind -> icon art case.
    public static int category(int kind) {
        return kind - 1;
    }
}
