/*
 * Draws a tinted layer with a transparent hole cut around an anchor view and floats a
 * PopupContentView bubble beside it, optionally laying a copy of a label over the hole. Callers
 * configure it through chained setters, then call an anchor method that records the hole bounds
 * from the anchor's window location and schedules placeAndShow 50 ms later. placeAndShow measures
 * the bubble, picks its x, y and arrow from position, and makes it visible. onDraw fills
 * backgroundColor and clears the bounds with a CLEAR xfermode on a hardware layer. setPosition
 * must be called before anchoring, because positionPopup switches on position; presentPopup hands
 * the view to ChatActionController.
 */
package com.ixnenex.octochat.views.RewardEngine.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.utils.MainThread;

import org.json.JSONObject;

import app.core.Logger2;

public class PopupOverlayView extends BaseView {
    /**
     * The bubble body; exposed so callers can reach it directly.
     */
    public PopupContentView content;

    /**
     * Wraps content so the whole bubble can be moved with setX and setY.
     */
    protected FrameLayout container;

    /**
     * Copy of the message target label, drawn over the hole.
     */
    protected LabelView messageView;

    /**
     * 8 dp gap kept from the screen edges and from the anchor's sides, and doubled in setMaxWidth.
     */
    private final float edgeMargin = dpToPx(8);

    private DismissListener dismissListener;

    private Paint clearPaint;

    /**
     * Hole rectangle in overlay coordinates; while null, onDraw draws only the tint.
     */
    private RectF bounds;

    private int backgroundColor;

    private ToolTipType toolTipType;

    private PopupPosition position;

    private Bubble.ArrowPosition arrowPosition;

    /**
     * Radius of the hole; onDraw replaces it with 1000 when rounded is true.
     */
    private float cornerRadius;

    private boolean rounded;

    private boolean hasMessage;

    /**
     * Position of messageView, set only when the message target is a LabelView.
     */
    private float anchorX;
    private float anchorY;

    public PopupOverlayView(@NonNull Context context) {
        super(context);
    }

    /**
     * Chooses an end-aligned or start-aligned x by comparing how far the bubble would spill past
     * each screen side. With screenWidth 1080 and width 600, an anchor at x 100 with w 80 gives
     * centerX 140, overLeft 0 and overRight 460, so the bubble starts at x 100. An anchor at x 900
     * gives overLeft 460 and overRight 0, so newX is 980 − 600 = 380. When both values are 0, the
     * bubble is end-aligned. edgeOffset records how far the bubble shifted, and only TOP and
     * BOTTOM pass it to the arrow.
     */
    private void positionPopup(float x, float y, float w, float h) {
        float arrowHeight = dpToPx(16);

        // Measuring with zero (unspecified) specs gives the bubble's natural size at its current
        // container width.
        container.measure(0, 0);
        int height = container.getMeasuredHeight();
        int width = container.getMeasuredWidth();

        float arrowOffset = 0;
        float edgeOffset = 0;

        float screenWidth = (float) getScreenWidth();
        float screenHeight = (float) getScreenHeight();

        float centerX = x + (w / 2);

        float newX = x;

        float newY;

        float overLeft = Math.max(centerX - screenWidth + width, 0);
        float overRight = Math.max(width - centerX, 0);
        boolean overflowLeft = overLeft < overRight;

        if (overflowLeft) {
            if (newX + width > screenWidth) {
                // Pulls the bubble back inside the right edge plus edgeMargin. For example, x 100,
                // width 1000 and screen 1080 give newX = 100 − 20 − 8 = 72.
                newX -= (newX + width - screenWidth);
                newX -= edgeMargin;
                edgeOffset = centerX - newX;
            }
        } else {
            newX = x + w - width;
            // If the end-aligned bubble would start left of the margin, it is clamped to the
            // margin and the arrow is offset by the distance to the anchor center.
            if (newX < edgeMargin) {
                edgeOffset = centerX - edgeMargin;
                newX = edgeMargin;
            }
        }

        // the arrow only follows the anchor when the bubble sits above or below it
        switch (position) {
            case TOP:
                newY = y - height - arrowHeight;
                content.setArrowSide(Bubble.ArrowSide.BOTTOM);
                arrowOffset = edgeOffset;
                break;
            case LEFT:
                // Places the LEFT bubble just left of the anchor, separated by the edge margin.
                newX = x - width - edgeMargin;
                newY = y;
                content.setArrowSide(Bubble.ArrowSide.RIGHT);
                break;
            case BOTTOM:
                newY = y + arrowHeight + h;
                content.setArrowSide(Bubble.ArrowSide.TOP);
                arrowOffset = edgeOffset;
                break;
            case RIGHT:
                newX = x + w + edgeMargin;
                newY = y;
                content.setArrowSide(Bubble.ArrowSide.LEFT);
                break;
            case CENTER_TOP:
                // Centered on the screen regardless of the anchor, with the arrow offset left at
                // 0.
                newX = (screenWidth / 2f) - (width / 2f);
                newY = y - height - arrowHeight;
                content.setArrowSide(Bubble.ArrowSide.BOTTOM);
                break;
            case CENTER_BOTTOM:
                newX = (screenWidth / 2f) - (width / 2f);
                newY = y + arrowHeight + h;
                content.setArrowSide(Bubble.ArrowSide.TOP);
                break;
            default:
                newY = y;
                arrowOffset = edgeOffset;
                break;
        }

        // set the xPosition of the arrow
        content.setPointerXPosition(arrowOffset);
        // set arrowPosition of the bubble it self
        content.setArrowPosition(this.arrowPosition);

        container.setX(newX);
        container.setY(newY);
    }


    private void placeAndShow(float x, float y, float w, float h) {
        positionPopup(x, y, w, h);
        // Runs after positioning so the bubble never shows at its unpositioned place.
        container.setVisibility(View.VISIBLE);

        if (hasMessage) {
            setMessageVisible(true);
            // anchorX and anchorY are overlay coordinates, offset by the same top inset as the
            // cutout, so the label copy lands over the original label.
            messageView.setX(anchorX);
            messageView.setY(anchorY);
        } else {
            setMessageVisible(false);
        }
    }

    private void setMessageVisible(boolean v) {
        if (v) {
            messageView.setVisibility(VISIBLE);
        } else {
            messageView.setVisibility(GONE);
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        // INVISIBLE rather than GONE; it stays hidden until placeAndShow moves it into place.
        container.setVisibility(INVISIBLE);
        addView(container);

        messageView = new LabelView(context);
        messageView.getLabel().setSingleLine(false);
        setMessageVisible(false);
        // Added after container, so the label copy draws above the bubble and above the tint drawn
        // in onDraw.
        addView(messageView);

        content = new PopupContentView(context);
        // Close taps reach onBubbleClick only while content has no delegate.
        content.closeListener = this::onBubbleClick;
        container.addView(content);

        backgroundColor = getColor("reward_overlay_transparent");

        setWillNotDraw(false);
        // The hardware layer gives the CLEAR paint its own buffer to cut through, so the hole
        // shows what lies beneath instead of black.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Making the bubble clickable lets it consume taps on itself, so they are not passed to
        // the overlay behind it.
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        setupLayoutParams();
    }

    /**
     * dismissListener is called without a null check, so it must be set before the bubble is
     * closed.
     */
    public void onBubbleClick() {
        dismissListener.onDismiss();

        ChatActionController.getInstance().hideMenu();
    }

    protected void setupLayoutParams() {
        // this applies the layout params for the messageView and container
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Both views share one params instance; anchorToViews later gives messageView its own
        // params.
        container.setLayoutParams(lp);

        messageView.setLayoutParams(lp);
    }

    /**
     * A width of zero or less is raised to 1. Positioning runs 50 ms later on the main thread, so
     * the bubble is not yet visible when this method returns.
     */
    public PopupOverlayView showDelayed(float x, float y, float w, float h) {
        invalidate();
        if (w <= 0) w = 1;

        final float ww = w;

        try {
            MainThread.INSTANCE.runDelayed(() -> placeAndShow(x, y, ww, h), 50);
            setWillNotDraw(false);
        } catch (Exception e) {
            Logger2.logException(e);
        }

        return this;
    }

    public PopupOverlayView anchorTo(View anchor) {
        // when anchored to an actual view
        // we default the anchor height calc to be padding from the status bar
        // we can override this by using anchorToViews() below if we want
        // to modify or change it
        return anchorToViews(anchor, null, false, getStatusBarHeight(), 0f);
    }

    /**
     * Window y is converted to overlay y by subtracting anchorHeight. For example, an anchor at
     * window y 300 with a 60 px offset, height 50 and customHeight 10 gives a hole from y 240 to
     * 300. When rounded is true, the hole becomes a square with the larger side, so a 200×50
     * anchor gives 200×200, but the bubble is still placed against the original width and height.
     */
    public PopupOverlayView anchorToViews(View anchor, View messageTarget, boolean rounded, float anchorHeight, float customHeight) {
        this.rounded = rounded;

        int[] position = new int[2];
        anchor.getLocationInWindow(position);

        int width = anchor.getWidth();
        int height = anchor.getHeight();

        // anchor offsets the height of the container based on the top padding
        // before being anchored to these specific points
        float x = position[0];
        float y = Math.abs(position[1] - anchorHeight);
        float dx = x + width;
        float dy = y + height + customHeight;

        if (rounded) {
            float size = Math.max(width, height);
            dx = x + size;
            dy = y + size;
        }

        bounds = new RectF(x, y, dx, dy);

        if (messageTarget != null) {
            int[] messagePosition = new int[2];
            messageTarget.getLocationInWindow(messagePosition);

            int tw = messageTarget.getWidth();
            int th = messageTarget.getHeight();

            // Moves the bubble's anchor down by the message target's height; the hole bounds were
            // already fixed above and do not move.
            y += th;

            float msgX = messagePosition[0];
            float msgY = messagePosition[1];

            if (messageTarget instanceof LabelView) {
                LabelView label = (LabelView) messageTarget;
                setMessageVisible(true);

                float textSize = label.getLabel().getTextSize();
                Typeface typeface = label.getLabel().getTypeface();
                messageView.setText(label.getText());
                messageView.setTextColor(getColor("white"));
                // The size is copied in raw pixels, so the copy matches the original regardless of
                // scaling.
                messageView.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                messageView.getLabel().setTypeface(typeface);
                messageView.setTextGravity(label.getTextGravity());

                anchorX = msgX;
                anchorY = msgY - anchorHeight;

                FrameLayout.LayoutParams troParams = new FrameLayout.LayoutParams(tw, th);
                messageView.setLayoutParams(troParams);

                hasMessage = true;
            }
        } else {
            hasMessage = false;
        }

        return showDelayed(x, y, width, height);
    }

    public PopupOverlayView anchorRounded(View anchor, boolean rounded) {
        // Applies the tighter description margins before anchoring; any later setMaxWidth call
        // restores the default margins.
        content.updateDescriptionMargins();
        return anchorToViews(anchor, null, rounded, getStatusBarHeight(), 0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        if (bounds != null) {
            if (rounded) {
                // A radius far above half of the square hole's side turns the rounded hole into a
                // circle.
                cornerRadius = 1000;
            }

            // Cleared after the tint, so the anchor area alone shows through.
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, clearPaint);
        }
    }

    /**
     * Takes dp and clamps to the screen minus both edge margins. At density 3 on a 1080 px screen,
     * 300 gives 900 px, and 400 (1200 px) is clamped to 1032.
     */
    public PopupOverlayView setMaxWidth(int width) {
        int margin = (int) (edgeMargin * 2);

        int max = getScreenWidth() - margin;

        int dw = Math.min(dpToPx(width), max);

        content.setContainerWidth(dw);

        return this;
    }

    public PopupOverlayView setArrowPosition(Bubble.ArrowPosition pos) {
        this.arrowPosition = pos;
        return this;
    }

    public PopupOverlayView setPosition(PopupPosition position) {
        this.position = position;
        return this;
    }

    public ToolTipType getToolTipType() {
        return toolTipType;
    }

    public PopupOverlayView setItemCount(int count) {
        content.setItemCount(count);
        return this;
    }

    public PopupOverlayView setSelectedDataIndex(int index) {
        content.setSelectedDataIndex(index);
        return this;
    }

    /**
     * The offset replaces the status-bar height as the value subtracted from the anchor's window
     * y.
     */
    public PopupOverlayView anchorWithOffset(View view, float offYLocation) {
        return anchorToViews(view, null, false, offYLocation, 0f);
    }

    /**
     * offH also extends the bottom of the hole by that many pixels.
     */
    public PopupOverlayView anchorWithOffsets(View view, float offY, float offH) {
        return anchorToViews(view, null, false, offY, offH);
    }

    public PopupOverlayView setNextEnabled(boolean enabled) {
        content.setNextEnabled(enabled);
        return this;
    }

    public PopupOverlayView setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * Takes effect on the next draw; showDelayed invalidates the view.
     */
    public PopupOverlayView setOverlayColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public PopupOverlayView setPopupData(JSONObject data) {
        content.setData(data);
        return this;
    }

    @Override
    public void show() {
        presentPopup(0);
    }

    public PopupOverlayView setDelegate(PopupContentView.PopupContentDelegate delegate) {
        content.setDelegate(delegate);
        return this;
    }

    public PopupOverlayView setPreviousEnabled(boolean previousEnabled) {
        content.setPreviousEnabled(previousEnabled);
        return this;
    }

    /**
     * Ignored while rounded is true, because onDraw replaces the radius.
     */
    public PopupOverlayView setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public enum ToolTipType {
        REWARD_TOOLTIP,
    }


    /**
     * TOP and BOTTOM follow the anchor horizontally, LEFT and RIGHT sit beside it, and the CENTER
     * variants center the bubble on the screen.
     */
    public enum PopupPosition {
        TOP,
        LEFT,
        BOTTOM,
        RIGHT,
        CENTER_TOP,
        CENTER_BOTTOM,
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Passes dismissListener as it is at call time, so set it before presenting.
     */
    public void presentPopup(int zIndex) {
        ChatActionController.getInstance().showOverlay(this, zIndex, dismissListener);
    }
}
