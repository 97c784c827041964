package jpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xmp.XmpDataSource;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Copies a JPEG from in to out with the XMP packet as an APP1 segment right after SOI. */
    public static void copy(InputStream in, OutputStream out, XmpDataSource xmp) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
        byte[] jpeg = buffer.toByteArray();
        if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("Not a JPEG stream");
        }
        byte[] data = xmp.getSegmentData();
        new JpegSegment(pixy.image.jpeg.Marker.SOI, 0, null).write(out);
        new JpegSegment(pixy.image.jpeg.Marker.APP1, data.length + 2, data).write(out);
        out.write(jpeg, 2, jpeg.length - 2);
    }
}
