/*
 * Paints the whole view in the camera_overlay color and leaves a transparent rectangular hole
 * wherever setRect places it.
 */
package app.contact2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

public class ScanOverlayView extends BaseView {


    private int overlayColor = getColor("camera_overlay");
    private Rect rect ;
    private Paint paint;

    public ScanOverlayView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Makes sure onDraw runs for this view.
        setWillNotDraw(false);
        // Its own layer lets the CLEAR paint erase only this view's pixels, so whatever lies
        // beneath shows through the hole.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
        if( rect != null ) {
            canvas.drawRect(rect, paint);
        }

    }

    /**
     * Passing null removes the hole; invalidate redraws the view with the new rectangle.
     */
    public void setRect(Rect rect) {
        this.rect = rect;
        invalidate();
    }

}
