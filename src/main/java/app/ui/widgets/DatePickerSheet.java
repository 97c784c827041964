/*
 * Builds a sheet holding a spinner-style DatePicker and a full-width done button in a vertical
 * layout, with the picker trimmed to month and year. initContext creates the views and then calls
 * layoutViews, which needs those views to exist. slideIn and slideOut move the whole sheet
 * vertically by one screen height over 500 ms. The picker and button are public fields, and this
 * code attaches no listener to the button.
 */
package app.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.ThemedButton;

public class DatePickerSheet extends BaseView {

    public LinearLayout contentLayout;
    public DatePicker datePicker;
    public ThemedButton doneButton;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        datePicker = new DatePicker(new ContextWrapper(getContext()));
        datePicker.setSpinnersShown(true);
        // Hide the day spinner so only month and year can be picked
        int id = Resources.getSystem().getIdentifier("day", "id", "android");
        // getIdentifier returns 0 when the system has no such id, and findViewById returns null
        // when this picker's layout lacks that view. In either case the step is skipped, and the
        // day spinner stays visible.
        if (id != 0) {
            View v = datePicker.findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        // Month and year are set VISIBLE explicitly, in case the layout starts them hidden, so
        // that only the day column disappears.
        id = Resources.getSystem().getIdentifier("month", "id", "android");
        if (id != 0) {
            View v = datePicker.findViewById(id);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        id = Resources.getSystem().getIdentifier("year", "id", "android");
        if (id != 0) {
            View v = datePicker.findViewById(id);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        contentLayout.addView(datePicker);

        doneButton = new ThemedButton(context);
        doneButton.setText(localize("done").toUpperCase());
        contentLayout.addView(doneButton);

        contentLayout.setBackgroundColor(getColor("bottom_sheet_bg"));

        // This must come after every child is created, because layoutViews assigns LayoutParams to
        // the picker and the button.
        layoutViews();
    }

    private void layoutViews() {
        // Sizes are converted from dp: the button is 50 dp tall, and a 15 dp margin sits above the
        // picker and on all four sides of the button.
        int buttonHeight = dpToPx(50);
        int margin = dpToPx(15);

        LinearLayout.LayoutParams dateRP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dateRP.topMargin = margin;
        dateRP.gravity = Gravity.CENTER;
        datePicker.setLayoutParams(dateRP);

        LinearLayout.LayoutParams buttonRP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                buttonHeight);
        buttonRP.setMargins(margin, margin, margin, margin);
        doneButton.setLayoutParams(buttonRP);

        FrameLayout.LayoutParams llRP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(llRP);
    }

    public void slideIn() {
        // The sheet starts a full screen height below its resting place and ends at offset 0.
        // setFillAfter keeps the final position once the animation finishes.
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                getScreenHeight(),  // fromYDelta
                0);                // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        startAnimation(animate);
    }

    public void slideOut(Animation.AnimationListener listener) {
        // The movement is the reverse of slideIn, ending one screen height down. setFillAfter
        // leaves the sheet off screen, and the listener lets the caller act when the slide ends.
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,                 // fromYDelta
                getScreenHeight());  // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        animate.setAnimationListener(listener);
        startAnimation(animate);

    }

    public DatePickerSheet(@NonNull Context context) {
        super(context);
    }
}
