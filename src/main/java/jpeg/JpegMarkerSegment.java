package jpeg;

import java.io.IOException;
import java.io.OutputStream;

public class JpegMarkerSegment extends JpegSegment {

    public short value;

    @Override
    public void write(OutputStream out) throws IOException {
        // The marker code comes first, then the length, then the data, always. Data must not be
        // null.
        util.StreamUtil.writeShortValue(out, this.value);
        util.StreamUtil.writeShortValue(out, this.length);
        out.write(this.data);

    }
    
    @Override
    public String toString() {
        // The mask stops sign extension, e.g. (short) 0xFFD8 prints ffd8, not ffffffd8.
        return this.marker.toString() + "[Marker value: 0x"
                + Integer.toHexString((int) this.value & 0xFFFF) + "]";
    }

    public JpegMarkerSegment(short value, int length, byte[] data) {
        super(pixy.image.jpeg.Marker.UNKNOWN, length, data);
        this.value = value;
    }
}
