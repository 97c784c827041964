package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

/**
 * View that dims while pressed and reports a tap only when the finger is lifted inside the bounds
 * it had at touch-down.
 */
public class TappableView extends BaseView {

    protected LabeledButton.ButtonTapListener tapListener;
    protected Rect pressedBounds;

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        // Uses a touch listener instead of a click listener so press feedback can start on
        // ACTION_DOWN.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });

        setClickable(true);
    }

    protected boolean handleTouch(View v, MotionEvent event) {


        switch (event.getAction()) {

            // The bounds are in parent coordinates, so the hit test on ACTION_UP adds the view's
            // own left and top to the event point.
            case MotionEvent.ACTION_DOWN:
                // When detected that the user is pressing on the cell, we make the app seem responsive
                // so we trigger this method as soon as possible to give an illusion of speed.

                pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                pressDown();

                // We return true here because we want to catch all the other events from this touch action.
                return true;

            case MotionEvent.ACTION_UP:
                releasePress();

                // We check if the user is still pressing where the ACTION_DOWN event occurred here because they can
                // drag their finger away and trigger a mistaken action.
                if(pressedBounds != null && pressedBounds.contains(
                        v.getLeft()  + (int) event.getX(),
                        v.getTop() + (int) event.getY()))
                {
                    fireTap();
                }

                // We may return false here because we the user took their finger away and there won't be
                // any other event for this action.
                return false;

            // Only restores the alpha; a cancelled gesture never fires a tap.
            case MotionEvent.ACTION_CANCEL:
                releasePress();
                break;

        }
        return true;
    }

    /**
     * Dims only while clickable, so a non-clickable view gives no press feedback.
     */
    protected void pressDown()
    {
        if (isClickable()) {
            this.setAlpha(0.5f);
        }
    }

    protected void releasePress()
    {
        if (isClickable()) {
            this.setAlpha(1.0f);
        }
    }

    public TappableView(@NonNull Context context) {
        super(context);
    }

    protected void fireTap()
    {
        if (this.tapListener != null) {
            tapListener.onTap(this);
        }
    }

    public void setOnTapListener(LabeledButton.ButtonTapListener listener)
    {
        this.tapListener = listener;
    }
}
