package com.ixnenex.octochat.views.RewardEngine.overlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import app.util.CommonUtils;

/**
 * A bubble Drawable that may have one arrow on one of its sides.
 */
public class Bubble extends Drawable {
    /**
     * Arrow side, meaning which side the arrow will be located
     */
    public enum ArrowSide {
        /**
         * The arrow will be drawn on the top of the bubble
         */
        TOP,
        /**
         * The arrow will be drawn on the left side of the bubble
         */
        LEFT,
        /**
         * The arrow will be drawn on the bottom side of the bubble
         */
        BOTTOM,
        /**
         * The arrow will be drawn on the right side of the bubble
         */
        RIGHT
    }

    /**
     * Arrow position, meaning where along its side the arrow is drawn
     */
    public enum ArrowPosition {
        /**
         * The arrow will be drawn at the START position of the ArrowSide of the bubble. That is, if the {@link ArrowSide}
         * is {@link ArrowSide#LEFT} or {@link ArrowSide#RIGHT}, it will be at the top of the bubble, and if the ArrowSide is
         * {@link ArrowSide#TOP} or {@link ArrowSide#BOTTOM}, it will be at the left of the bubble
         */
        START,
        /**
         * The arrow will be drawn at the CENTER position of the ArrowSide of the bubble. The same preemise as {@link #START}
         * applies.
         */
        CENTER,
        /**
         * The arrow will be drawn at the END position of the arrow side of the bubble. The same preemise as {@link #START}
         * applies.
         */
        END
    }

    private ArrowPosition arrowPosition;
    private ArrowSide arrowSide;
    private int width;
    private int height;
    private int arrowWidth;
    private int arrowHeight;
    private Paint paint;
    private float cornerRadius;
    private int color;
    private Path path;

    private Point origin;
    private Point firstEdge;
    private Point secondEdge;
    private Point thirdEdge;
    private float arrowOffset;
    private final Rect paddingRect = new Rect();

    public Bubble(@NonNull ArrowPosition arrowPosition, int color) {
        this.color = color;
        setArrowPosition(arrowPosition);
        initialize();
    }

    /**
     * Initialize the default values for the Bubble
     */
    private void initialize() {

        int defaultWidth = CommonUtils.dpIntToPx(15);
        int defaultHeight = CommonUtils.dpIntToPx(10);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        cornerRadius = 0;
        setArrowWidth(defaultWidth);
        setArrowHeight(defaultHeight);
    }

    /**
     * Gives the left x of the arrow's base along a top or bottom side. With width 200, arrow width
     * 30 and CENTER, that is 100 - 15 = 85.
     */
    private float computeHorizontalOffset() {
        float offset = 0;
        switch (arrowPosition) {
            case START:
                offset = cornerRadius;
                break;
            case CENTER:
                offset = width / 2f - arrowWidth / 2f;
                break;
            case END:
                offset = width - cornerRadius - arrowWidth;
                break;
        }
        // A non-zero offset overrides the position; it marks the arrow's centre, so half the arrow
        // width is taken off. The division is integer, so an odd width loses half a pixel.
        if (arrowOffset != 0)
            offset = arrowOffset - arrowWidth / 2;
        return offset;
    }

    private float computeVerticalOffset() {
        float offset = 0;
        switch (arrowPosition) {
            case START:
                offset = cornerRadius;
                break;
            case CENTER:
                offset = height / 2f - arrowHeight / 2f;
                break;
            case END:
                offset = height - cornerRadius - arrowHeight;
                break;
        }
        return offset;
    }

    /**
     * Builds a closed triangle: from the origin along the base, out to the tip, and back.
     */
    private void buildPath() {
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(origin.x, origin.y);
        path.rLineTo(firstEdge.x, firstEdge.y);
        path.rLineTo(secondEdge.x, secondEdge.y);
        path.rLineTo(thirdEdge.x, thirdEdge.y);
        path.close();
    }

    /**
     * Edges are relative steps from the origin. The bottom arrow starts at the body's lower edge
     * (height) and points down into the space kept by onBoundsChange.
     */
    private void computePoints() {
        switch (arrowSide) {
            case BOTTOM:
                origin = new Point((int) computeHorizontalOffset(), height);
                firstEdge = new Point(arrowWidth, 0);
                secondEdge = new Point(-(arrowWidth / 2), arrowHeight);
                thirdEdge = new Point(-(arrowWidth / 2), -arrowHeight);
                break;
            case RIGHT:
                origin = new Point(width, (int) computeVerticalOffset());
                firstEdge = new Point(0, arrowHeight);
                secondEdge = new Point(arrowWidth, -(arrowHeight / 2));
                thirdEdge = new Point(-arrowWidth, -(arrowHeight / 2));
                break;
            case TOP:
                // The bottom arrow mirrored: the base lies on the body's upper edge (arrowHeight)
                // and the tip points up to the top of the bounds.
                origin = new Point((int) computeHorizontalOffset(), arrowHeight);
                firstEdge = new Point(arrowWidth, 0);
                secondEdge = new Point(-(arrowWidth / 2), -arrowHeight);
                thirdEdge = new Point(-(arrowWidth / 2), arrowHeight);
                break;
            case LEFT:
                origin = new Point(arrowWidth, (int) computeVerticalOffset());
                firstEdge = new Point(0, -arrowHeight);
                secondEdge = new Point(-arrowWidth, arrowHeight / 2);
                thirdEdge = new Point(arrowWidth, arrowHeight / 2);
                break;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // For TOP and LEFT the body is shifted by the arrow size so the arrow fits inside the
        // bounds. Only the height is cut down in onBoundsChange, so a LEFT body is narrower by
        // arrowWidth.
        float top = arrowSide == ArrowSide.TOP ? arrowHeight : 0f,
                left = arrowSide == ArrowSide.LEFT ? arrowWidth : 0f;
        RectF rectF = new RectF(left, top, width, height);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // Points are recomputed on every draw, so side, position, offset and size changes take
        // effect at the next invalidate.
        computePoints();
        buildPath();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        // The padding is always an empty rect, so content is not pushed away from the arrow.
        padding.set(paddingRect);
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Reads getBounds(), which already holds the new bounds by the time this runs. The body
        // height leaves out arrowHeight on every side, not only TOP and BOTTOM.
        this.width = getBounds().width();
        this.height = getBounds().height() - arrowHeight;
        super.onBoundsChange(bounds);
    }

    /**
     * Set the radius for the curves in the corners of the bubble
     *
     * @param radius the radius, in pixels
     */
    public void setCornerRadius(float radius) {
        cornerRadius = radius;
    }

    /**
     * Set the arrow position in respect to the arrow side. If the {@link #arrowSide} is
     * either {@link ArrowSide#TOP} or {@link ArrowSide#BOTTOM}, the position is relative to left (START),
     * center(CENTER) or right (END) of the bubble. If the {@link #arrowSide} is either
     * {@link ArrowSide#LEFT} or {@link ArrowSide#RIGHT}, it is relative to top (START), middle (CENTER)
     * or bottom (END) of the bubble.
     *
     * @param arrowPosition - the position of the arrow. Can be {@link ArrowPosition#START},
     *                      {@link ArrowPosition#CENTER} or {@link ArrowPosition#END}
     */
    public void setArrowPosition(ArrowPosition arrowPosition) {
        this.arrowPosition = arrowPosition;
    }

    /**
     * Set the arrow side. The arrow side can be either:
     * <ul>
     * <li> {@link ArrowSide#BOTTOM} - when the arrow is located and points to the anchor view that is below this bubble</li>
     * <li> {@link ArrowSide#TOP} - when the arrow si located and pointes to the anchor view that is on the top of this bubble</li>
     * <li> {@link ArrowSide#RIGHT} - when the arrow is located an points to the anchor view that is on the right of this bubble</li>
     * <li> {@link ArrowSide#LEFT} - when the arrow is located and points to the anchor view that is on the left of this bubble</li>
     * </ul>
     *
     * @param arrowSide - the side where the arrow is located and pointing to the anchor view
     */
    public void setArrowSide(ArrowSide arrowSide) {
        this.arrowSide = arrowSide;
    }

    /**
     * Set the horizontal position of the arrow's center on a top or bottom side. When zero, the arrow is placed
     * according to the {@link ArrowPosition}.
     */
    public void setArrowOffset(float arrowOffset) {
        this.arrowOffset = arrowOffset;
    }

    /**
     * Set the height of the bubble's arrow
     *
     * @param height the height, in pixels
     */
    public void setArrowHeight(int height) {
        this.arrowHeight = height;
    }

    /**
     * Set the width of the bubble's arrow
     *
     * @param arrowWidth the width, in pixels
     */
    public void setArrowWidth(int arrowWidth) {
        this.arrowWidth = arrowWidth;
    }
}
