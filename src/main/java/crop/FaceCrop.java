package crop;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.fenvabex.mfl.face.model.FeedbackMessage;

/**
 * A best-shot image of the liveness capture and the face cropped out of it.
 */
public class FaceCrop {
    public byte[] imageBytes;
    public Rect sourceRect;
    public float padding;
    public Bitmap croppedBitmap;
    public float scale;
    public FaceDetector.Face face;
    public PointF leftEye;
    public PointF rightEye;
    public FeedbackMessage[] feedbackMessages;
    public float distanceFromPhone = -1f;
}
