/*
 * Mutable holder for call metrics, frame sizes, rates, position and display strings, with public
 * fields plus package-private kind, modulus, exponent and scale. String fields start empty rather
 * than null, so readers can use them without a null check.
 */
package app.call;

import java.math.BigInteger;

public class ConnectionStats {
    String kind = "";
    BigInteger modulus;
    BigInteger exponent;
    public long timeoutMs = 0L;
    public long packetsSent;
    public long packetsLost;
    public float gain;
    public double rate;
    public BigInteger bytesSent;
    public BigInteger headerBytesSent;
    public double timestampUs;
    public double bitrate;
    public String bitrateText = "";
    public long frameWidth;
    public long frameHeight;
    public double framesPerSecond;
    public float packetLossPercentage;
    public int targetWidth;
    public int targetHeight;
    public String targetBitrateText = "";
    public String title = "";
    public String subtitle = "";
    public double latitude = 0.0;
    public long bytesReceived;
    double scale = 0.0;
    public long retryCount = 0L;
    public double longitude = 0.0;

    /**
     * Stores the tag in kind and returns this same instance, so the call can be chained straight
     * after construction.
     */
    ConnectionStats setTag(String tg) {
        kind = tg;
        return this;
    }
}
