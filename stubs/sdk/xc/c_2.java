// Stand-in for the QRGen QR-code builder (not served; class and method names as the app's build has them), drawing with the served ZXing encoder.
package xc;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class c_2 {
    private final String text;
    private final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    private int width = 125;
    private int height = 125;
    private int onColor = 0xFF000000;
    private int offColor = 0xFFFFFFFF;

    private c_2(String text) {
        this.text = text;
    }

    /** Starts a QR code for the text. */
    public static c_2 c(String text) {
        return new c_2(text);
    }

    /** Sets the size in pixels. */
    public c_2 f(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Adds an encoding hint. */
    public c_2 e(EncodeHintType hint, Object value) {
        hints.put(hint, value);
        return this;
    }

    /** Sets the module and background colours. */
    public c_2 d(int onColor, int offColor) {
        this.onColor = onColor;
        this.offColor = offColor;
        return this;
    }

    /** Draws the code; null when the text can't be encoded. */
    public Bitmap b() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? onColor : offColor;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
