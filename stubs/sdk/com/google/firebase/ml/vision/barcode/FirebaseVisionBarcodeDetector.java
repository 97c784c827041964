// Stand-in for Firebase ML Vision (not served): decodes QR and Aztec codes in a Bitmap with ZXing, off the main thread.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseVisionBarcodeDetector {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final int formats;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        formats = options == null ? FirebaseVisionBarcode.FORMAT_ALL_FORMATS : options.getFormats();
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return Tasks.call(EXECUTOR, () -> detect(image.getBitmap()));
    }

    public void close() throws IOException {
    }

    private List<FirebaseVisionBarcode> detect(Bitmap bitmap) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        if (bitmap == null) {
            return barcodes;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> wanted = new ArrayList<>();
        if (formats == FirebaseVisionBarcode.FORMAT_ALL_FORMATS || (formats & FirebaseVisionBarcode.FORMAT_QR_CODE) != 0) {
            wanted.add(BarcodeFormat.QR_CODE);
        }
        if (formats == FirebaseVisionBarcode.FORMAT_ALL_FORMATS || (formats & FirebaseVisionBarcode.FORMAT_AZTEC) != 0) {
            wanted.add(BarcodeFormat.AZTEC);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            int format = result.getBarcodeFormat() == BarcodeFormat.AZTEC
                    ? FirebaseVisionBarcode.FORMAT_AZTEC : FirebaseVisionBarcode.FORMAT_QR_CODE;
            barcodes.add(new FirebaseVisionBarcode(result.getText(), format));
        } catch (NotFoundException e) {
            return barcodes;
        }
        return barcodes;
    }
}
