/*
 * Value holder for video call settings: width, height, frame rate and bitrate are public mutable
 * ints set in the constructor, and toString prints all four for logging.
 */
package com.ixnenex.core.sample.model;

public class RTCConfig {
    public int videoWidth;
    public int videoHeight;
    public int frameRate;
    public int bitrate;

    public RTCConfig(int videoWidth, int videoHeight, int frameRate, int bitrate){
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "RTCConfig{" +
                "videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                ", frameRate=" + frameRate +
                ", bitrate=" + bitrate +
                '}';
    }
}
