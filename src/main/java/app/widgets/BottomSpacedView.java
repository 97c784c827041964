/*
 * Adds full-width layout params 94 dp tall, with 16 dp end and bottom margins, to the points view
 * once the parent's own setup has run.
 */
package app.widgets;

import android.content.Context;
import android.widget.FrameLayout;

public class BottomSpacedView extends SmilesPointsView {
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(94));
        int margin = dpToPx(16);
        lp.setMarginEnd(margin);
        lp.bottomMargin = margin;
        setLayoutParams(lp);
    }

    public BottomSpacedView(Context context) {
        super(context);
    }
}
