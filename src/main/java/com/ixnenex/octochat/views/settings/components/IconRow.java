/*
 * Draws a row with a 40dp icon at the start, a title and a bottom separator, filled from a JSON
 * object with name, icon and isSelected keys. It listens for the CHANGE_THEME notification,
 * handles it on the main thread and recolours the title and separator. setData resolves the icon
 * by drawable name in the app package and passes isSelected to onSelectionChanged, an empty hook
 * that subclasses override.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

public class IconRow extends BaseView implements NotificationHub.NotificationListener {
    protected ImageView iconView;
    protected TextView titleView;
    protected View separatorView;
    /**
     * This is static so other classes can size lists from it; OptionPickerPopup multiplies it by
     * the option count.
     */
    protected static int rowHeightDp = 50;

    public IconRow(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationHub.addListener("CHANGE_THEME", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the super call, so a detached row stops receiving theme
        // events.
        NotificationHub.removeListener(this);
        super.onDetachedFromWindow();
    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // The children are created before setColors and layoutViews, which both use them.
        addView(iconView = new ImageView(context));
        addView(titleView = new TextView(context));
        addView(separatorView = new View(context));

        setColors();

        // Removed while the row is off the window and added again when it is attached.
        NotificationHub.addListener("CHANGE_THEME", this);
        layoutViews();
    }

    public void hideSeparator() {
        separatorView.setVisibility(INVISIBLE);
    }

    private void setColors() {
        if(separatorView !=null) {
            separatorView.setBackgroundColor(getColor("separator_bottom"));
        }

        if(titleView !=null) {
            applyFont(titleView, 0, 16, getColor("settings_title"));
        }
    }

    @Override
    public void onNotification(String name, Object data) {
        // Handling is posted to the main thread, where onThemeChanged can touch the views.
        postToMainThread(() -> handleEvent(name));
    }

    protected void onSelectionChanged(boolean isSelected) {
    }

    private void handleEvent(String name) {
        // Only CHANGE_THEME is handled; other names are ignored.
        switch (name) {
            case "CHANGE_THEME":
                onThemeChanged(ThemeHelper.theme);
                break;
        }
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams params;
        // gap is 0, so the title and separator start right after the 40dp icon.
        int gap = 0;

        int rowHeight = dpToPx(rowHeightDp);
        int dp40 = dpToPx(40);

        params = new FrameLayout.LayoutParams(dp40, dp40);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        iconView.setLayoutParams(params);
        iconView.setScaleType(ImageView.ScaleType.CENTER);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMarginStart(gap + dp40);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(params);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        params.setMarginStart(gap + dp40);
        params.gravity = Gravity.BOTTOM;
        separatorView.setLayoutParams(params);

        // The row is fixed to rowHeightDp, which is 50dp by default.
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);

        setLayoutParams(params);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        setColors();
    }

    @Override
    public void setData(JSONObject json) {
        super.setData(json);


        if (json == null) {
            return;
        }

        data = json;

        if (data.has("name")) {
            titleView.setText(data.optString("name"));
        }

        if(data.has("icon")) {
            String iconName = data.optString("icon");
            String packageName = context.getPackageName();
            // getIdentifier returns 0 for an unknown name, so the icon then shows no image.
            int iconId = IconRow.this.getResources().getIdentifier(iconName, "drawable", packageName);

            iconView.setImageResource(iconId);
        }

        // Selection is reported only when the key exists, so rows without it keep their current
        // look.
        if(data.has("isSelected")) {
            boolean isSelected = data.optBoolean("isSelected");

            onSelectionChanged(isSelected);
        }
    }
}
