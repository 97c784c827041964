/*
 * A settings text row that can show a leading icon and a trailing arrow, with a hint text placed
 * before the arrow. setData reads the icon, header flag and cell height from the JSON, then passes
 * the object to the parent. layoutViews uses those fields and the "showArrow" and "icon" keys of
 * data to size and place every child, so setData must run before it.
 */
package app.cells;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import org.json.JSONObject;

public class IconArrowCell extends SettingsTextRowView {

    protected boolean isHeader;
    protected ImageView icon;
    protected ImageView arrow;
    protected int cellHeight;

    public IconArrowCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        icon = new ImageView(context);
        addView(icon);

        arrow = new ImageView(context);
        // The arrow is mirrored in right-to-left layouts so that it still points toward the end
        // edge.
        arrow.setImageResource(ThemeHelper.getThemedIcon("country_picker_arrow"));
        if (isRtlLayout()) arrow.setScaleX(-1f);
        addView(arrow);

        applyFontWithSPSizeUnit(
                hintView,
                0,
                16,
                getColor("settings_title")
        );

        hintView.setLetterSpacing(0.03f);
        // setLineHeight needs API 28, so older devices only get the line spacing set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            hintView.setLineHeight(spToPx(24));
        }
        hintView.setLineSpacing(spToPx(8), 1f);
    }

    @Override
    protected void hideViews() {
        super.hideViews();
        icon.setVisibility(INVISIBLE);
        arrow.setVisibility(INVISIBLE);
    }

    @Override
    protected void layoutViews() {

        int margin = dpToPx(16);
        // measure(0, 0) asks for the natural, unconstrained width, so the title's end margin
        // leaves room for the whole hint.
        hintView.measure(0, 0);
        int hintWidth = hintView.getMeasuredWidth();

        int arrowSize = 0;
        int gap = 0;
        // Without an arrow the title stops hintWidth + 16dp from the end. With an arrow it stops
        // hintWidth + 26dp (12dp arrow + 14dp gap), so with an 80px hint at density 1 that is 96px
        // or 106px.
        int textEndMargin = hintWidth + margin;
        if (data.optBoolean("showArrow")) {
            arrowSize = dpToPx(12);
            gap = dpToPx(14);
            textEndMargin = hintWidth + (arrowSize + gap);
            arrow.setVisibility(VISIBLE);
        } else {
            arrow.setVisibility(INVISIBLE);
        }

        // The icon stays hidden unless data has an "icon" key, even when showViews made it
        // visible.
        icon.setVisibility(INVISIBLE);
        int iconSize = 0;
        int startMargin = margin;
        if (data.has("icon")) {
            if (isHeader) iconSize = dpToPx(38);
            else iconSize = dpToPx(29);
            // The title starts after the icon with 16dp on each side: 16 + 29 + 16 = 61dp for a
            // normal row, or 16 + 38 + 16 = 70dp for a header.
            startMargin = margin + iconSize + margin;
            icon.setVisibility(VISIBLE);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.setMarginStart(margin);
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(startMargin);
        params.setMarginEnd(textEndMargin);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(params);
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // arrowSize stays 0 without "showArrow", so the arrow takes no space.
        params = new FrameLayout.LayoutParams(arrowSize, arrowSize);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.setMarginEnd(margin);
        arrow.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The hint ends half the arrow gap before the arrow: 16 + 12 + 7 = 35dp from the end, or
        // just 16dp when there is no arrow (arrowSize and gap are 0).
        params.setMarginEnd(margin + arrowSize + (gap / 2));
        hintView.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        params.setMarginStart(margin);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        separatorView.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight);
        if (isHeader) {
            params.bottomMargin = dpToPx(1);
        }
        setLayoutParams(params);
    }

    @Override
    protected void showViews() {
        super.showViews();
        icon.setVisibility(VISIBLE);
        arrow.setVisibility(VISIBLE);
    }

    @Override
    public void setData(JSONObject object) {
        // isHeader only changes when the key is present, so a reused cell keeps the previous
        // header flag if the new object lacks it.
        if (object.has("icon")) icon.setImageResource(ThemeHelper.getThemedIcon(object.optString("icon")));
        if (object.has("isHeaderCell")) isHeader = object.optBoolean("isHeaderCell");

        // A given "cellHeight" is used as pixels as it stands, while the defaults are converted
        // from dp. The defaults depend on isHeader, so it must be read first.
        if (object.has("cellHeight")) {
            cellHeight = object.optInt("cellHeight");
        } else {
            if (isHeader) {
                cellHeight = dpToPx(61);
            } else {
                cellHeight = dpToPx(44);
            }
        }

        // The parent is called last, so that the icon, header flag and height are already set when
        // it runs.
        super.setData(object);
    }
}
