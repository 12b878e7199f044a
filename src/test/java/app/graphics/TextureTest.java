/*
 * Builds texture containers in memory and checks that Texture.decodeBitmap undoes the byte
 * scrambling of a one-frame file and returns null for more frames. It also checks that
 * loadFromStream reports distinct negative codes for a wrong magic and for a newer version. NATIVE
 * graphics mode gives real PNG encoding and real pixel reads.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The "IS Texture File" container read by Texture.decodeBitmap and Texture.loadFromStream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureTest {

    /** A container of the given version and frame count whose frames are one scrambled PNG. */
    static Bin container(int version, int frames, int color) {
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] data = png.toByteArray();
        // Only the first min(length, 100) bytes change, each by i*i with byte wraparound, so byte
        // 20 gains 400 mod 256 = 144.
        for (int i = 0; i < Math.min(data.length, 100); i++) {
            data[i] += i * i;
        }
        // Header order is the magic with its NUL, the version, 0, the float and the frame count;
        // each frame then follows as its length and its bytes.
        Bin file = new Bin().b("IS Texture File\0".getBytes())
                .i(version, 0).f(0.041f).i(frames);
        for (int k = 0; k < frames; k++) {
            file.i(data.length).b(data);
        }
        return file;
    }

    @Test
    public void decodeBitmapUnscramblesASingleFrame() {
        Bitmap bitmap = Texture.decodeBitmap(container(1, 1, 0xFF336699).stream());
        assertEquals(2, bitmap.getWidth());
        assertEquals(0xFF336699, bitmap.getPixel(1, 1));
        assertTrue(bitmap.isMutable());

        assertNull(Texture.decodeBitmap(container(1, 2, 0xFF336699).stream()));   // only one frame
    }

    @Test
    public void loadFromStreamRejectsForeignOrNewerFiles() {
        Bin foreign = new Bin().b("IS Picture File\0".getBytes()).i(1, 0, 0, 1);
        // -3 comes back for a foreign magic, and -14 for version 2, where every other container
        // here uses version 1.
        assertEquals(-3, new Texture().loadFromStream(foreign.stream()));
        assertEquals(-14, new Texture().loadFromStream(container(2, 1, 0xFF000000).stream()));
    }
}
