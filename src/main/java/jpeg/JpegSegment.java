/*
 * Represents one JPEG segment and writes it out as its marker code, followed by the length and the
 * data bytes only when the length is positive.
 */
package jpeg;

import java.io.IOException;
import java.io.OutputStream;

public class JpegSegment {

    public pixy.image.jpeg.Marker marker;
    public int length;
    public byte[] data;

    public void write(OutputStream out) throws IOException {
        util.StreamUtil.writeShort(out, this.marker.value);
        // A length of zero or less writes the marker alone, with no length and no data.
        if (this.length > 0) {
            util.StreamUtil.writeShort(out, this.length);
            // The whole data array is written whatever the length says, so whoever builds the
            // segment must keep the two consistent.
            out.write(this.data);
        } //else we have neither length nor data
    }

    public JpegSegment(pixy.image.jpeg.Marker marker, int length, byte[] data) {
        this.marker = marker;
        this.length = length;
        this.data = data;
    }
    
    @Override
    public String toString() {
        return this.marker.toString();
    }
}
