// Stand-in for the JPEG segment marker enum of the pixymeta image library (not served): the marker codes a segment
// writer needs, and UNKNOWN for a marker segment that carries its own code.
package pixy.image.jpeg;

public enum Marker {
    SOI((short) 0xFFD8), APP0((short) 0xFFE0), APP1((short) 0xFFE1), DQT((short) 0xFFDB), SOF0((short) 0xFFC0),
    DHT((short) 0xFFC4), SOS((short) 0xFFDA), COM((short) 0xFFFE), EOI((short) 0xFFD9), UNKNOWN((short) 0x0000);

    public final short value;

    Marker(short code) {
        this.value = code;
    }
}
