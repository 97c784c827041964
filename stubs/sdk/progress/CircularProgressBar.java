// Stand-in for the circular progress bar library view (not served): a ring with a progress arc.
package progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress = 0;
    private float strokeWidth = 4;
    private float backgroundStrokeWidth = 2;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.GRAY);
        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setColor(Color.BLACK);
        foregroundPaint.setStrokeWidth(strokeWidth);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setColor(int color) {
        foregroundPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setProgressBarWidth(float width) {
        strokeWidth = width;
        foregroundPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBackgroundProgressBarWidth(float width) {
        backgroundStrokeWidth = width;
        backgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(strokeWidth, backgroundStrokeWidth) / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(rect, backgroundPaint);
        canvas.drawArc(rect, -90, 360 * progress / 100, false, foregroundPaint);
    }
}
