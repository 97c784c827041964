/*
 * Draws a filled, anti-aliased triangle pointing in the direction given by pathType, sized from
 * the view's own width and height. Each path builder takes half the width and half the height and
 * spans twice those values, so the triangle fills the view. The color comes from colorCode, and
 * onDraw stores the last path in the public path field.
 */
package app.popover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.ixnenex.octochat.core.popup.PopupFactory;

public class ArrowView extends View {

    private int colorCode = Color.WHITE;
    public PopupFactory.PopOverView.PathType pathType = PopupFactory.PopOverView.PathType.UNKNOWN;
    public Path path;

    public ArrowView(Context context) {
        super(context);
        if (this.isInEditMode()) { return; }
    }

    /**
     * For a 20×10 view the arguments are 10 and 5: the triangle has its base along the top, from
     * (0,0) to (20,0), and its tip at (10,10).
     */
    public Path createBottomPath(int width, int height) {
        Path mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(width, height * 2);
        mPath.lineTo(width * 2, 0);
        mPath.lineTo(0, 0);
        return mPath;
    }

    /**
     * Base along the right edge, tip at the middle of the left edge; for a 20×10 view the tip is
     * at (0,5).
     */
    public Path createLeftPath(int width, int height) {
        Path mPath = new Path();
        mPath.moveTo(width * 2, 0);
        mPath.lineTo(0, height);
        mPath.lineTo(width * 2, height * 2);
        mPath.lineTo(width * 2, 0);
        return mPath;
    }

    /**
     * Base along the left edge, tip at the middle of the right edge; for a 20×10 view the tip is
     * at (20,5).
     */
    public Path createRightPath(int width, int height) {
        Path mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(width * 2, height);
        mPath.lineTo(0, height * 2);
        mPath.lineTo(0, 0);
        return mPath;
    }

    /**
     * Base along the bottom edge, tip at the top center; for a 20×10 view the tip is at (10,0).
     */
    public Path createUpPath(int width, int height) {
        Path mPath = new Path();
        mPath.moveTo(0, height * 2);
        mPath.lineTo(width, 0);
        mPath.lineTo(width * 2, height * 2);
        mPath.lineTo(0, height * 2);
        return mPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = this.getWidth() / 2;
        int y = this.getHeight() / 2;

        // For UNKNOWN or any other type the previous path is drawn again; before any path has been
        // built the field is null and nothing is drawn.
        switch (this.pathType) {
            case UP: path = this.createUpPath(x, y); break;
            case LEFT: path = this.createLeftPath(x, y); break;
            case RIGHT: path = this.createRightPath(x, y); break;
            case BOTTOM: path = this.createBottomPath(x, y); break;
            default: break;
        }

        Paint mPaint = new Paint();
        mPaint.setColor(this.colorCode);
        mPaint.setAntiAlias(true);
        if (path != null) {
            canvas.drawPath(path, mPaint);
        }
    }

    public int getColorCode() {
        return colorCode;
    }

    /**
     * The new color is read when onDraw next runs.
     */
    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }
}
