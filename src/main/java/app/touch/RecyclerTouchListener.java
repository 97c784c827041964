/*
 * Detects taps and long presses on RecyclerView rows and reports the row view and its adapter
 * position to an ItemClickListener. It watches events during intercept, so the RecyclerView still
 * scrolls normally.
 */
package app.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger2;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private static final String TAG = "d";
    private ItemClickListener listener;
    private GestureDetector detector;
    /**
     * Set through onRequestDisallowInterceptTouchEvent; while true, taps do not fire item clicks.
     */
    protected boolean disallowIntercept;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener itemListener) {
        listener = itemListener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override

            public void onLongPress(MotionEvent e) {
                try {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Logger2.error(TAG, "onLongPress");
                }
            }


            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Every event is fed to the detector, but a click fires only when a row is under the
        // pointer, a listener is set, the detector reports true and intercept is not disallowed.
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        if (child != null && listener != null && this.detector.onTouchEvent(motionEvent)) {
            if (!disallowIntercept) {
                try {
                    listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error(TAG, "onItemClick");
                }
            }
        }
        // Never intercepts, so scrolling and the children's own touch handling continue unchanged.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
        disallowIntercept = disallow;
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

}
