// Stand-in for the video trimmer library's progress slider (not served): a draggable thumb over a track whose reach can be capped.
package slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ProgressSlider extends View {

    public interface Delegate {
        default void onProgressChanged(float progress) {
        }
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Delegate delegate;
    private float progress;
    private float maxProgressDiff = 1f;

    public ProgressSlider(Context context) {
        super(context);
        trackPaint.setColor(Color.LTGRAY);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The largest fraction of the track, from its start, that the thumb may cover.
     */
    public void setMaxProgressDiff(float maxProgressDiff) {
        this.maxProgressDiff = Math.max(0f, Math.min(1f, maxProgressDiff));
        if (progress > this.maxProgressDiff) {
            progress = this.maxProgressDiff;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) return false;
        progress = Math.max(0f, Math.min(maxProgressDiff, event.getX() / getWidth()));
        invalidate();
        if (delegate != null) delegate.onProgressChanged(progress);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float mid = getHeight() / 2f;
        canvas.drawRect(0, mid - 2, getWidth(), mid + 2, trackPaint);
        canvas.drawCircle(progress * getWidth(), mid, Math.min(getHeight() / 2f, 24), thumbPaint);
    }
}
