/*
 * A ProgressRingView whose track circle is shrunk to the ring's inner box and whose dot is always
 * drawn.
 */
package ui.loader;

import android.content.Context;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

public class SimpleProgressView extends ProgressRingView {

    @Override
    protected void onDraw(Canvas canvas) {
        // Not calling super.onDraw skips the full-size circle and the hideDot check; with the
        // defaults, the radius is 50 / 2 = 25 dp.
        int radius = dpToPx(size - (strokeWidth * 2)) / 2;
        canvas.drawCircle(dpToPx(size / 2), dpToPx(size / 2), radius, trackPaint);
        canvas.drawRect(bounds, progressPaint);
    }

    public SimpleProgressView(@NonNull Context context) {
        super(context);
    }

}
