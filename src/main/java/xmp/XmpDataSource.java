package xmp;

import java.nio.charset.StandardCharsets;

/**
 * An XMP packet to be written into a JPEG's APP1 segment.
 */
public class XmpDataSource {
    public static final String NAMESPACE = "http://ns.adobe.com/xap/1.0/\0";

    private final String xmp;

    public XmpDataSource(String xmp) {
        this.xmp = xmp;
    }

    public byte[] getSegmentData() {
        byte[] ns = NAMESPACE.getBytes(StandardCharsets.US_ASCII);
        byte[] packet = xmp.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[ns.length + packet.length];
        System.arraycopy(ns, 0, data, 0, ns.length);
        System.arraycopy(packet, 0, data, ns.length, packet.length);
        return data;
    }
}
