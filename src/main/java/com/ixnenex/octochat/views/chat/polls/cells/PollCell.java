/*
 * Base view for one poll answer row: a rounded container holding a text label and a check mark,
 * sized by layoutViews and filled from a JSON object by setData. initContext builds the views and
 * then calls layoutViews, so a subclass that overrides layoutViews runs it before its own fields
 * exist. setCellSize and setData store state that later layoutViews and setupSkin calls read, and
 * onThemeChanged re-reads the colors and the icon. Subclasses reuse the container, label and check
 * icon, and setTotalVotersCount is an empty hook they can override.
 */
package com.ixnenex.octochat.views.chat.polls.cells;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.polls.VoteCellFactory;

import org.json.JSONObject;

public class PollCell extends BaseView {

    FrameLayout container;
    protected TextView label;
    protected ImageView checkIcon;
    protected GradientDrawable background;

    /**
     * Explicit width and height in pixels from setCellSize; null means full parent width and the
     * 44dp default height.
     */
    protected Point cellSize;

    /**
     * Read only by subclasses, which pick image variants from it in their setData, so it has to be
     * set before setData.
     */
    protected VoteCellFactory.CellType cellType;

    public PollCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        addView(container);

        label = new TextView(context);
        applyFont(label, Typeface.NORMAL, 16, getColor("yalla_light_gray_text"));
        container.addView(label);

        checkIcon = new ImageView(context);
        checkIcon.setImageResource(ThemeHelper.getThemedIcon("check_icon"));
        container.addView(checkIcon);

        background = new GradientDrawable();
        background.setCornerRadius(dpToPx(12));
        background.setColor(getColor("app_bg"));
        container.setBackground(background);

        // cellSize is still null here, so the first layout uses full width and the default height.
        layoutViews();
    }

    protected void layoutViews() {
        // container
        int labelHorizontalPadding = dpToPx(15);
        int checkSize = dpToPx(15);
        int horizontalMargin = dpToPx(12);

        int defaultHeight = getDefaultLabelHeight();
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = defaultHeight;

        if (cellSize != null) {
            width = cellSize.x;
            height = cellSize.y;
        }

        // The container keeps the 44dp default height and is pushed to the bottom of a taller
        // cell: a cell 60dp high gives a 16dp top margin.
        int offsetFromBottom = height - defaultHeight;
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(width, defaultHeight);
        containerLayoutParams.topMargin = offsetFromBottom;
        container.setLayoutParams(containerLayoutParams);

        // label
        FrameLayout.LayoutParams labelLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        labelLayoutParams.setMarginStart(labelHorizontalPadding);
        label.setLayoutParams(labelLayoutParams);
        label.setGravity(Gravity.CENTER_VERTICAL);

        // check icon
        FrameLayout.LayoutParams checkIconLayoutParams = new FrameLayout.LayoutParams(checkSize, horizontalMargin);
        checkIconLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        checkIconLayoutParams.setMarginEnd(labelHorizontalPadding);
        checkIcon.setLayoutParams(checkIconLayoutParams);

        // self
        FrameLayout.LayoutParams self = new FrameLayout.LayoutParams(width, height);
        // The cell takes the full size, with the gap below it between stacked cells supplied by
        // VoteCellFactory.
        self.bottomMargin = VoteCellFactory.getCellMargin(this);
        setLayoutParams(self);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        label.setTextColor(getColor("yalla_light_gray_text"));
        background.setColor(getColor("app_bg"));
        // Setting the drawable again puts the gradient back on the container, so a subclass that
        // swaps in a flat color has to reapply it after this call.
        container.setBackground(background);

        checkIcon.setImageResource(ThemeHelper.getThemedIcon("check_icon"));
    }

    public void setCellSize(Point s) {
        cellSize = s;
        layoutViews();
    }

    public int getDefaultLabelHeight() {
        return dpToPx(44);
    }

    public void setCellType(VoteCellFactory.CellType cellType) {
        this.cellType = cellType;
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Null data or a missing isChecked key counts as unchecked and hides the check mark.
        setupSkin(data != null && data.optBoolean("isChecked"));

        // An empty or missing name leaves the label's earlier text in place.
        if (data != null && !data.optString("name").isEmpty()) {
            String labelText = data.optString("name");
            // HIGHLIGHTED_TEXT is shared static state; while it holds a non-empty query, the
            // matching parts of the name are marked by ChatMessageManager.
            if (ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty()) {
                SpannableStringBuilder s = ChatMessageManager.getInstance().highlightMatches(ChatView.HIGHLIGHTED_TEXT, labelText);
                label.setText(s);
            } else {
                label.setText(labelText);
            }
        }
    }

    private void setupSkin(boolean isChecked) {
        if (isChecked)
            checkIcon.setVisibility(VISIBLE);
        else {
            checkIcon.setVisibility(GONE);
        }
    }

    /**
     * No-op here; PollResultCell overrides it to size its vote bar.
     */
    public void setTotalVotersCount(int totalCount) {}
}
