// Stand-in for the video trimmer library's range slider (not served): a track with two draggable thumbs that reports where they stand.
package slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class RangeSlider extends View {

    public interface RangeChangeListener {
        void onRangeChange(RangeSlider view, int leftPinIndex, int rightPinIndex, float leftX, float rightX);
    }

    private static final int TICK_COUNT = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RangeChangeListener listener;
    private float leftX;
    private float rightX = -1;
    private boolean draggingLeft;

    public RangeSlider(Context context) {
        super(context);
        trackPaint.setColor(Color.LTGRAY);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setRangeChangeListener(RangeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (rightX < 0 || rightX > w) rightX = w;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(getWidth(), event.getX()));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggingLeft = Math.abs(x - leftX) <= Math.abs(x - rightX);
        }
        if (draggingLeft) {
            leftX = Math.min(x, rightX);
        } else {
            rightX = Math.max(x, leftX);
        }
        invalidate();
        if (listener != null && getWidth() > 0) {
            listener.onRangeChange(this, Math.round(leftX / getWidth() * TICK_COUNT), Math.round(rightX / getWidth() * TICK_COUNT), leftX, rightX);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float mid = getHeight() / 2f;
        canvas.drawRect(0, mid - 2, getWidth(), mid + 2, trackPaint);
        float radius = Math.min(getHeight() / 2f, 24);
        canvas.drawCircle(leftX, mid, radius, thumbPaint);
        canvas.drawCircle(rightX < 0 ? getWidth() : rightX, mid, radius, thumbPaint);
    }
}
