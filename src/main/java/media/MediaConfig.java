package media;

/**
 * Media settings of a call session: whether video may be sent and the capture size and frame rate.
 */
public class MediaConfig {
    public boolean videoAllowed;
    public int width;
    public int height;
    public int fps;

    public MediaConfig(boolean videoAllowed, boolean loopback, int width, int height, int fps, int maxBitrate, String videoCodec,
                       boolean hwCodec, int audioBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump,
                       boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC) {
        this.videoAllowed = videoAllowed;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
