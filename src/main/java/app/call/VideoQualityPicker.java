/*
 * Turns a quality name into width, height and bitrate settings through qualityFor. It also keeps a
 * fixed list of six capture formats, from 1280x720 down to 256x144, and a comparator that orders
 * formats by the frame rate the bandwidth field would allow, then by pixel area.
 */
package app.call;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid;

public class VideoQualityPicker {

    private double bandwidth;

    private final List<CameraEnumerationAndroid.CaptureFormat> captureFormats = Arrays.asList(
            new CameraEnumerationAndroid.CaptureFormat(1280, 720, 0, 30000), // 720P
            new CameraEnumerationAndroid.CaptureFormat(960, 540, 0, 30000), // 540P
            new CameraEnumerationAndroid.CaptureFormat(640, 480, 0, 30000), // 480P
            new CameraEnumerationAndroid.CaptureFormat(480, 360, 0, 30000), // 360P
            new CameraEnumerationAndroid.CaptureFormat(320, 240, 0, 30000), // 240P
            new CameraEnumerationAndroid.CaptureFormat(256, 144, 0, 30000) // 144P
    );

    /**
     * Compares by estimated frame rate only when the two estimates differ and at least one is
     * under 15 fps; the lower rate sorts first. Otherwise it compares by area, smaller first, so
     * 960x540 (518400) sorts before 1280x720 (921600).
     */
    private final Comparator<CameraEnumerationAndroid.CaptureFormat> formatOrder = new Comparator<CameraEnumerationAndroid.CaptureFormat>() {
        @Override
        public int compare(CameraEnumerationAndroid.CaptureFormat b1, CameraEnumerationAndroid.CaptureFormat b2) {

            int fps1 = framesPerSecond(bandwidth, b1);
            int fps2 = framesPerSecond(bandwidth, b2);

            if ( (fps1 < 15 || fps2 < 15) && fps1 != fps2 )
                return fps1-fps2;

            double uncrop1 = b1.width * b1.height;
            double uncrop2 = b2.width * b2.height;

            return (int)(uncrop1 - uncrop2);
        }

    };

    /**
     * Divides bandwidth by the pixel count and caps the result at the format's max framerate,
     * 30000 for every listed format. It then divides by 1000 and rounds. For example, bandwidth
     * 4,608,000,000 with 640x480 (307200 pixels) gives 15000, which becomes 15 fps; a bandwidth of
     * 0 gives 0 fps.
     */
    private int framesPerSecond(double bandwidth, CameraEnumerationAndroid.CaptureFormat format) {
        int pixelRate = (int) Math.round(bandwidth / (format.width * format.height));
        int minFramerate = Math.min(format.framerate.max, pixelRate);

        return (int) Math.round((double) minFramerate / 1000.0);
    }

    public class QualitySettings {
        public int width;
        public int height;
        public int bitrate;

        QualitySettings(int w, int h, int br) {
            width = w;
            height = h;
            bitrate = br;
        }
    };

    /**
     * A null name returns the 360 settings; any unlisted name falls to the default of width 480,
     * height 640, bitrate 24.
     */
    public QualitySettings qualityFor(String quality) {
        if ( quality == null )
            return new QualitySettings(480, 360, 19);
        switch (quality) {
            case "quality_144":
                return new QualitySettings(256, 144, 14);
            case "quality_240":
                return new QualitySettings(320, 240, 16);
            case "quality_360":
                return new QualitySettings(480, 360, 19);
            case "quality_480":
                return new QualitySettings(640, 480, 24);
            case "quality_540":
                return new QualitySettings(960, 540, 20);
            case "quality_720":
                return new QualitySettings(1280, 720, 30);
            default:
                return new QualitySettings(480, 640, 24);
        }

    }
}
