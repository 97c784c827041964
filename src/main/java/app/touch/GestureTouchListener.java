/*
 * Turns raw touches on a view into tap, double-tap, long-press and four-direction swipe callbacks,
 * using a GestureDetector and an inner listener. The public callbacks are empty hooks that
 * subclasses override, and touches are routed to them by passing each event into the detector.
 */
package app.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    private GestureDetector detector;

    public GestureTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Empty hooks; a subclass overrides only the gestures it cares about.
     */
    public void onSingleTap(MotionEvent e) {

    }

    public void onDoubleTap2() {

    }

    public void onLongPress2() {

    }

    public void onSwipeDown() {

    }

    public void onSwipeLeft() {

    }

    public void onSwipeRight() {

    }

    public void onSwipeUp() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view's touch result comes from the detector, so the stream is kept only while the
        // detector reports it handled.
        return detector.onTouchEvent(event);
    }


    /**
     * Minimum distance in pixels and minimum fling speed in pixels per second for a fling to count
     * as a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTap2();
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPress2();
            super.onLongPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down claims the touch stream; otherwise later events, including
            // flings and taps, would not reach the detector.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap(e);
            return super.onSingleTapUp(e);
        }
    }
}
