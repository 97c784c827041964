/*
 * Shows a go-service entry as a label with an icon in one of two layouts. Items with an icon get a
 * remote icon 40dp wide, centered beside the text; items without one get a 14dp themed star pinned
 * to the top start. setData picks the layout from the icon field, loads the image keyed to the
 * current hour and sets Arabic or English text. removeIcon only hides the icon, and
 * layoutTitleAndIcon reads that visibility to decide whether the label leaves room for it.
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.image.ImageLoader;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.IconLabelView2;
import app.config.ThemeHelper;
import app.json.DateUtils2;

import java.util.Date;

import org.json.JSONObject;

public class GoServiceLabelCell extends IconLabelView2 {

    /**
     * Realigns the label to start and vertical center after the parent places it; the cast
     * requires the label to already carry FrameLayout params.
     */
    @Override
    public void showTitle(int height, int fontSize, int textColor, String title) {
        super.showTitle(height, fontSize, textColor, title);

        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) label.getLayoutParams();
        l.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        label.setLayoutParams(l);

    }
    /**
     * Star layout: a 14dp icon at the top start, 4dp down, with the label's existing params
     * shifted by 14dp + 8dp = 22dp so the text clears it.
     */
    protected void layoutIconAndBadge() {

        int size = dpToPx(14);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.topMargin = dpToPx(4);

        icon.setLayoutParams(layoutParams);

        layoutParams = (FrameLayout.LayoutParams) label.getLayoutParams();
        layoutParams.setMarginStart(size + dpToPx(8));
        label.setLayoutParams(layoutParams);

    }
    /**
     * Large-icon layout: a 40dp icon at start, the label filling the cell with a 40dp start inset
     * only while the icon is visible, and the cell wrapping its content with a 16dp bottom margin.
     */
    public void layoutTitleAndIcon() {

        int margin = dpToPx(16);
        int size = dpToPx(40);

        int iconSize = size;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        layoutParams.topMargin = dpToPx(4);
        icon.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        if (icon.getVisibility() == View.VISIBLE) {
            layoutParams.setMarginStart(iconSize);
        }

        label.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = margin;
        setLayoutParams(layoutParams);

    }
    /**
     * The parent handles the item first; a null item stops there and keeps the previous icon and
     * text.
     */
    @Override
    public void setData(JSONObject json) {
        super.setData(json);

        if (json == null) {
            return;
        }

        // Remote icon when the icon field is non-empty; the hour-truncated time keeps the load key
        // constant within an hour.
        if (!json.optString("icon").isEmpty()) {

            Date now = DateUtils2.truncateToHour(new Date());

            String imageUrl = ServiceManager.getInstance().messageStore.getIconUrl(json);
            ImageLoader.loadKeepingCurrent(imageUrl, icon.getIcon(), String.valueOf(now.getTime()));

            icon.setVisibility(View.VISIBLE);
            // titleLabel may be absent; when present it is hidden in the large-icon layout.
            if(titleLabel!=null){
                titleLabel.setVisibility(View.GONE);

            }
            layoutTitleAndIcon();


        } else {

            int iconName = ThemeHelper.getThemedIcon("star_orange");
            ImageLoader.loadResource(iconName, icon.getIcon());

            icon.setVisibility(View.VISIBLE);
            layoutIconAndBadge();

        }

        String text = null;

        // Right-to-left layouts try the Arabic text and force right-to-left direction; when that
        // is empty, or outside RTL, the English text is used.
        if (isRtlLayout()) {
            text = json.optString("ar");
            label.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        if (text == null || text.isEmpty()) {
            text = json.optString("en");
        }

        label.setText(text);
    }

    /**
     * Hides rather than removes the icon, so layoutTitleAndIcon sees it gone and drops the label's
     * start inset.
     */
    @Override
    protected void removeIcon() {

        icon.setVisibility(View.GONE);

    }

    public GoServiceLabelCell(Context context) {
        super(context);
    }

    /**
     * Lets the label wrap to several lines without ellipsis before the large-icon layout is
     * applied as the default.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        label.getLabel().setSingleLine(false);
        label.getLabel().setEllipsize(null);
        label.applyLabelFont(0, 15, this.getColor("navigation_title"));
        layoutTitleAndIcon();
    }

}
