package app.ui.cards;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextRow;

import org.json.JSONObject;

/**
 * A bold title with a multi-line content label placed beneath it.
 */
public class TwoLabelView extends BaseView {

    private TextRow titleView;
    private TextRow contentView;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // create title label
        titleView = new TextRow(context);
        // set label properties
        applyFont(titleView.getLabel(), 5, 16, getColor("text_color"));
        // add label to view
        addView(titleView);

        // create content label
        contentView = new TextRow(context);
        // Allows long content to wrap instead of being cut to one line.
        contentView.getLabel().setSingleLine(false);
        // set label properties
        applyFont(contentView.getLabel(), 0, 16, getColor("profile_info_title"));
        // add label to view
        addView(contentView);

        // layout our views
        layoutViews();
    }

    // layout views
    private void layoutViews() {

        // calc offsets
        int topOffset = dpToPx(24);

        // calculate dimensions
        titleView.measure(0,0);

        // calc constraints
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topOffset;

        // set layout params
        titleView.setLayoutParams(lp);

        // calc constraints
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Content starts 4dp below the title, both offset 24dp from the top.
        lp.topMargin = titleView.getMeasuredHeight() + topOffset + dpToPx(4);

        // set layout params
        contentView.setLayoutParams(lp);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // Missing keys leave the previous text in place.
        if (data != null) {

            // set the label for this row
            if (data.has("title")) {
                String title = data.optString("title");
                titleView.setText(title);
            }

            // set the content label for this row
            if (data.has("content")) {
                String content = data.optString("content");
                contentView.setText(content);
            }
        }
    }

    public TwoLabelView(@NonNull Context context) {
        super(context);
    }
}
