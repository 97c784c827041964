package ui.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * ProgressBar with the platform default indeterminate style.
 */
public class SpinnerProgressBar extends ProgressBar {

    // Constructor for the spinner progress bar
    public SpinnerProgressBar(Context context) {
        this(context, null, android.R.attr.progressBarStyle);
    }

    public SpinnerProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initIndeterminate(context);
    }

    // Only reads the indeterminate drawable; the result is not used
    private void initIndeterminate(Context context) {
        getIndeterminateDrawable();
    }

}
