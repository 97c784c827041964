/*
 * Builds the gallery header. initContext creates a back button, a single-line title and a
 * multi-selection icon, then calls layoutChildren to place them with frame layout params. The
 * title can be changed later through setTitle. Both buttons are public so that an owning view can
 * attach tap listeners to them.
 */
package app.gallery;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

public class GalleryToolbar extends BaseView {

    public IconButton selectIcon;
    public IconButton backButton;
    protected TextView titleView;

    @Override
    protected void initContext(Context context) {

        super.initContext(context);

        // The three children are created and added before layoutChildren runs, because it sets
        // layout params on all three and needs each field assigned.
        backButton = new IconButton(context);
        backButton.setIconResource(ThemeHelper.getThemedIcon("navbar_back"), 0);
        backButton.setFilterColor(getColor("navigation_back_bg"));
        this.addView(backButton);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(localize("gallery"));
        applyFont(titleView, 10, 16, getColor("navigation_title"));
        this.addView(titleView);

        selectIcon = new IconButton(context);
        selectIcon.setIconResource(ThemeHelper.getThemedIcon("multiple_selection_icon"), 0);
        selectIcon.setFilterColor(getColor("gochat_orange"));
        this.addView(selectIcon);

        layoutChildren();
    }

    // back button at the start, title in between, selection icon at the end
    public void layoutChildren() {
        int buttonSize = dpToPx(40);
        int iconSize = dpToPx(24);
        int gap = dpToPx(16);

        // Every child fills the toolbar's full height, and the back button gets a fixed 40dp-wide
        // slot pinned to the start edge.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START;
        backButton.setLayoutParams(lp);
        backButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START;
        // Start and end margins equal to the 40dp button width keep the title clear of the
        // buttons, and a long title is cut with an ellipsis at that boundary.
        lp.setMarginStart(buttonSize);
        lp.setMarginEnd(buttonSize);
        titleView.setLayoutParams(lp);
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        lp = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END;
        // gap/2 is 8dp, so the select icon's 40dp slot is inset 8dp from the end edge.
        lp.setMarginEnd(gap/2);
        selectIcon.setLayoutParams(lp);

        selectIcon.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
    }

    public GalleryToolbar(@NonNull Context context) {
        super(context);
    }

    /**
     * Replaces the initial localized gallery title; SelectableGalleryView calls this whenever the
     * selection state changes.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

}
