/*
 * Each call appends to one growing byte stream and returns this, so writes chain in file order;
 * stream() then hands the bytes to a loader.
 */
package app.graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Little-endian writer for the test files; block() wraps a payload in its signature and size. */
final class Bin {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bin i(int... values) {
        for (int v : values) out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array(), 0, 4);
        return this;
    }

    Bin f(float... values) {
        for (float v : values) i(Float.floatToIntBits(v));
        return this;
    }

    Bin d(double v) {
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array(), 0, 8);
        return this;
    }

    Bin b(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    /**
     * Writes a four-byte length counted in chars, then the bytes in the platform charset; the two
     * agree for the ASCII names used here.
     */
    Bin name(String s) {
        return i(s.length()).b(s.getBytes());
    }

    Bin block(int sig, Bin payload) {
        return i(sig, payload.out.size()).b(payload.out.toByteArray());
    }

    /**
     * The header is the signature, a zero int, the version as a double, the data size and last: 24
     * bytes in all before the data.
     */
    Bin file(int sig, double version, int last, Bin data) {
        return i(sig, 0).d(version).i(data.out.size(), last).b(data.out.toByteArray());
    }

    ByteArrayInputStream stream() {
        return new ByteArrayInputStream(out.toByteArray());
    }
}
