/*
 * Icon button that shows the themed "gif_button" icon and sizes it as a centered square. It reuses
 * IconButton's press handling: it saves the pressed bounds on touch-down, dims itself while
 * pressed, and fires the tap on release only if the finger is still inside those bounds.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

public class GifButton extends IconButton {

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        setIconResource(ThemeHelper.getThemedIcon("gif_button"), 0);
    }

    /**
     * Unlike the base handler, touch-down never asks the parent to stop intercepting, so a
     * scrolling parent can still take the gesture; touch-down breaks out of the switch and reaches
     * the final return true, which keeps the event stream coming.
     */
    @Override
    protected boolean handleTouch(View v, MotionEvent event) {
        if (disabled) {
            return true;
        }

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN :
                pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                onPressed();
                break;
            case MotionEvent.ACTION_UP :
                onReleased();

                // We check if the user is still pressing where the ACTION_DOWN event occurred here because they can
                // drag their finger away and trigger a mistaken action.
                if(pressedBounds.contains(
                        v.getLeft()  + (int) event.getX(),
                        v.getTop() + (int) event.getY()))
                {
                    fireTap();
                }

                return false;
            case MotionEvent.ACTION_CANCEL:
                onReleased();
                return false;
        }

        return true;
    }

    public void setGifEnabled(boolean enabled)
    {
        // Passing true clears the icon (resource 0), and passing false restores the themed icon.
        if(enabled)
        {
            setIconResource(0, 0);
        }else{
            setIconResource(ThemeHelper.getThemedIcon("gif_button"), 0);
        }
    }

    public GifButton(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onPressed() {
        super.onPressed();
    }

    @Override
    protected void onReleased() {
        super.onReleased();
    }

    /**
     * Passes false for flipped, so this square icon is never mirrored in right-to-left layouts,
     * unlike setIconSize.
     */
    public void setSize(int widthAndHeight)
    {
        layoutIconFlipped(widthAndHeight, widthAndHeight, Gravity.CENTER, false);
    }
}
