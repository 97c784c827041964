/*
 * Draws a circular progress indicator: a filled track circle and an optional square centre dot
 * painted in onDraw, with a CircularProgressBar child laid over them that shows the actual
 * progress. Ring size, stroke width and dot size are kept in dp and turned into pixel bounds by
 * updateSizes, which must run again after any of them change. show and hide call empty hooks that
 * subclasses can override to start and stop work.
 */
package ui.loader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import progress.CircularProgressBar;

public class ProgressRingView extends BaseView {

    protected Paint progressPaint, trackPaint;

    protected Rect bounds;
    /**
     * Sizes in dp: the full diameter, the side of the centre dot and the ring stroke width.
     */
    protected int size = 60;
    protected int dotSize = 12;
    protected int strokeWidth = 5;

    protected CircularProgressBar circularProgressBar;
    public boolean hideDot = false;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Set again here so that updateSizes sees these defaults even if initContext runs before
        // the field initializers.
        size = 60;
        dotSize = 12;
        strokeWidth = 5;

        circularProgressBar = new CircularProgressBar(context, null);
        circularProgressBar.setColor(getColor("gochat_orange"));
        circularProgressBar.setBackgroundColor(Color.LTGRAY);

        addView(circularProgressBar);

        progressPaint = new Paint();
        progressPaint.setColor(getColor("gochat_orange"));

        trackPaint = new Paint();
        trackPaint.setColor(getColor("bottom_sheet_bg"));

        setBackgroundColor(Color.TRANSPARENT);

        updateSizes();
    }

    protected void updateSizes() {
        int strokeSize = dpToPx(strokeWidth);
        circularProgressBar.setProgressBarWidth(strokeSize);
        circularProgressBar.setBackgroundProgressBarWidth(strokeSize);

        // Centres the dot: with size 60 and dotSize 12 it spans 24 to 36 dp on both axes. Odd
        // values lose half a dp to integer division, e.g. size 61 still starts at 24.
        int x1 = dpToPx(size / 2 - dotSize / 2);
        int y1 = dpToPx(size / 2 - dotSize / 2);
        bounds = new Rect(x1,y1,x1 + dpToPx(dotSize),y1 + dpToPx(dotSize));

        // The ring box is the diameter less one stroke on each side: 60 - 2*5 = 50 dp, centred,
        // leaving a 5 dp band of track circle around it.
        int length = dpToPx(size - (strokeWidth * 2));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(length,length);
        layoutParams.gravity = Gravity.CENTER;
        circularProgressBar.setLayoutParams(layoutParams);
    }

    public void setRingDimensions(int size, int strokeWidth, int dotSize){
        this.size = size;
        this.strokeWidth = strokeWidth;
        this.dotSize = dotSize;

        updateSizes();
    }

    @Override
    public void hide() {
        onStopProgress();
        super.hide();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle's centre and radius come from size alone, so it fills a size-dp square from
        // the view's top-left corner.
        int radius = dpToPx(size / 2);
        canvas.drawCircle(dpToPx(size / 2), dpToPx(size / 2), radius, trackPaint);

        // The progress bar child is drawn after onDraw, so it lies over both shapes.
        if (!hideDot) {
            canvas.drawRect(bounds, progressPaint);
        }
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);

        int orange = getColor("gochat_orange");
        circularProgressBar.setColor(orange);
        circularProgressBar.setBackgroundColor(Color.LTGRAY);

        progressPaint.setColor(orange);

        // Resets the track colour from the theme, replacing any colour given through
        // setCirclePaintColor.
        trackPaint.setColor(getColor("bottom_sheet_bg"));

        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void onStartProgress() {

    }

    protected void onStopProgress() {

    }

    @Override
    public void show() {
        super.show();
        onStartProgress();
    }

    public ProgressRingView(@NonNull Context context) {
        super(context);
    }

    public void setCirclePaintColor(int paintColor) {
        trackPaint.setColor(paintColor);
    }

    public void setProgress(float progress) {
        circularProgressBar.setProgress(progress);
    }

}
