package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean scrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // When locked, a touch-down is not consumed, so this view gets no further moves of that
        // gesture.
        if(ev.getAction()==MotionEvent.ACTION_DOWN) {

            // if we can scroll pass the event to the superclass
            return scrollable && super.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        return scrollable && super.onInterceptTouchEvent(ev);


    }

    /**
     * Takes effect from the next touch event; a scroll already in progress is not stopped.
     */
    public void setScrollingEnabled(boolean enabled){
        scrollable = enabled;
    }
}
