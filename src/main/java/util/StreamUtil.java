package util;

import java.io.IOException;
import java.io.OutputStream;

/** Writes JPEG segment fields, which are big-endian. */
public final class StreamUtil {

    private StreamUtil() {
    }

    public static void writeShort(OutputStream out, int value) throws IOException {
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public static void writeShortValue(OutputStream out, int value) throws IOException {
        writeShort(out, value);
    }
}
