/*
 * A gesture listener base class that reports single taps through the abstract onSingleTap. It
 * claims down and scroll events so the gesture continues to reach the detector, and declines
 * flings.
 */
package app.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SimpleTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    public abstract void onSingleTap(MotionEvent e);

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Every single tap up is forwarded and reported as handled.
        onSingleTap(e);
        return true;
    }
}
