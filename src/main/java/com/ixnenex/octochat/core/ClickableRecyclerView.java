/*
 * A RecyclerView that treats a finger release as a click: onTouchEvent stores the ACTION_UP event
 * and calls performClick, which hands that stored event to the onClickEvent hook for subclasses.
 */
package com.ixnenex.octochat.core;

import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ClickableRecyclerView extends RecyclerView {
    MotionEvent lastTouchEvent;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        boolean flag = false;
        switch (event.getAction()) {

            // With no break, ACTION_UP falls through to the ACTION_DOWN case, so both return true
            // and every other action returns false.
            case MotionEvent.ACTION_UP:
                lastTouchEvent = event;
                performClick();

            case MotionEvent.ACTION_DOWN:
                flag = true;
        }

        return flag;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        onClickEvent(lastTouchEvent);
        return true;
    }

    /**
     * Empty by default; event is the last ACTION_UP, or null if performClick runs before any
     * release has been seen.
     */
    public void onClickEvent(MotionEvent event) {

    }

    public ClickableRecyclerView(@NonNull Context context) {
        super(context);
    }
}
