/*
 * Shows the launcher icons listed in the JSON array from App.instance.getAppIconsJson. A header
 * cell shows the currently active icon, and one AppIconCell per entry follows below it. The active
 * alias comes from the "active_icon_name" preference and falls back to the first array entry. For
 * VIP users, tapping a cell's button disables the launcher components of the current alias, stores
 * the new alias and date in AppPreferences, rebuilds the list through refreshIcons, then enables
 * the new component through PackageManager. The outer view and its inner cell class share isVip,
 * activeIconCell and the icons container, so initContext must set these before any cell is built.
 */
package com.ixnenex.octochat.views.vip;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.emoji.widget.EmojiTextView;

import app.config.ThemeHelper;
import app.json.DateUtils2;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipAppIconsView extends NavBarMenuView {
    /**
     * Alias of the first JSON entry and the fallback for getNameFromPreference, so it must be
     * assigned before that method is first called.
     */
    private String defaultAlias;
    /**
     * Icon entries; each object may carry "alias", "name", "date" and "image", read by
     * addIconCells and AppIconCell.setData.
     */
    private JSONArray aliasesArray;
    /**
     * Read once in initContext before any cell exists; each AppIconCell checks it while building
     * to choose between a working set button and a lock image.
     */
    private boolean isVip;
    /**
     * Compared case-insensitively against each entry's alias to pick the row that is mirrored into
     * the header and loses its tap.
     */
    private String activeAlias;
    private NestedScrollView scrollView;
    private EmojiTextView titleView;
    private LinearLayout iconsContainer;
    /**
     * Header cell for the active icon; prepareActive strips its button row and divider, and
     * addIconCells overwrites its data on each rebuild.
     */
    private AppIconCell activeIconCell;
    /**
     * Kept as a field so refreshIcons can re-add it as the first child after clearing the
     * container.
     */
    private LinearLayout headerLayout;

    /**
     * An unset or empty stored name is treated as no choice made, so the default alias is
     * reported.
     */
    private String getNameFromPreference() {
        String activeIconName = AppPreferences.instance.getJsonString("active_icon_name");
        return (activeIconName == null || activeIconName.isEmpty()) ? defaultAlias : activeIconName;
    }

    /**
     * Builds the "active since" text, always in dd/MM/yyyy. It starts from the current time as
     * returned by DateUtils2.getCurrentMillis. A stored date of 0 is treated as never set, so the
     * app's first install time is used instead. Any non-zero stored value is formatted directly.
     */
    private String getActiveIconDate(Context context) {
        long activeIconDate = AppPreferences.instance.getJsonLong("active_icon_date");
        String pattern = "dd/MM/yyyy";
        String activeSince = DateUtils2.formatDateLocalized(
                DateUtils2.fromMillis(DateUtils2.getCurrentMillis(pattern)), pattern);
        if (activeIconDate == 0) {
            try {
                activeSince = DateUtils2.formatDateLocalized(
                        DateUtils2.fromMillis(
                                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime
                        ), "dd/MM/yyyy"
                );
            } catch (PackageManager.NameNotFoundException e) {
                // Only logged; activeSince then keeps the current-date value assigned above.
                e.printStackTrace();
            }
        } else {
            activeSince = DateUtils2.formatDateLocalized(DateUtils2.fromMillis(activeIconDate), "dd/MM/yyyy");
        }
        return activeSince;
    }

    /**
     * Appends one cell per JSON entry after the header. The entry whose alias matches activeAlias,
     * ignoring case, gets its tap disabled and is also copied into activeIconCell. Its date text
     * is the localized "active_since" string with "$date" replaced by getActiveIconDate. If no
     * entry matches, the header keeps whatever data it had before.
     */
    private void addIconCells(Context context) {
        int activeCellIndex = -1;
        for (int i = 0; i < this.aliasesArray.length(); i++) {
            AppIconCell cell = new AppIconCell(context);
            if (aliasesArray.optJSONObject(i).optString("alias").equalsIgnoreCase(activeAlias)) {
                activeCellIndex = i;
                cell.disableTap();
                activeIconCell.setData(aliasesArray.optJSONObject(activeCellIndex));
                String formatDateLocalized = getActiveIconDate(context);
                activeIconCell.dateText.setText(localize("active_since").replace("$date", formatDateLocalized));
            }
            // The row is filled even when it is the active one, so the active icon appears both in
            // the header and in the list.
            cell.setData(aliasesArray.optJSONObject(i));
            iconsContainer.addView(cell);
        }
    }
    /**
     * Reloads the alias first so a just-saved preference takes effect. It then empties the
     * container and re-adds the header before the cells so the header stays first. The header cell
     * is reused, not recreated.
     */
    private void refreshIcons() {
        activeAlias = getNameFromPreference();
        iconsContainer.removeAllViews();
        iconsContainer.addView(headerLayout);
        addIconCells(getContext());
    }

    /**
     * Builds the tree: scroll view, then a vertical container, then the header (title plus active
     * cell), then the icon cells. Order matters here. isVip is read before any cell is
     * constructed. defaultAlias is set from entry 0 before getNameFromPreference, whose fallback
     * depends on it. The header is added before addIconCells so it sits at index 0.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        isVip = Core.INSTANCE.isVIPUser();
        scrollView = new NestedScrollView(context);
        headerLayout = new LinearLayout(context);
        titleView = new EmojiTextView(context);
        activeIconCell = new AppIconCell(context);
        iconsContainer = new LinearLayout(context);
        // Runs before the header is populated so the active cell shows only icon, name and date,
        // with no button or divider.
        activeIconCell.prepareActive();
        iconsContainer.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setBackgroundColor(getColor("vip_header"));
        applyFont(titleView, 12, 16, getColor("navigation_title"));
        titleView.setText(localize("active_icon_text"));
        aliasesArray = App.instance.getAppIconsJson();
        defaultAlias = aliasesArray.optJSONObject(0).optString("alias");  //We assume that our first element in appIcon json is the default icon
        activeAlias = getNameFromPreference();
        headerLayout.addView(titleView);
        headerLayout.addView(activeIconCell);
        iconsContainer.addView(headerLayout);
        addIconCells(context);
        scrollView.addView(iconsContainer);
        addView(scrollView);
        layoutViews();
    }

    /**
     * The header is a fixed 120dp tall with a 24dp gap below it, and the scroll view is pushed
     * 56dp down from the top of this view. The 14.5dp title margin is truncated when cast to int.
     */
    protected void layoutViews() {
        int dpToPx = dpToPx(16);
        float dpToPx2 = dpToPx(14.5f);
        int dpToPx3 = dpToPx(56);
        int dpToPx4 = dpToPx(120);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParams.setMarginStart(dpToPx);
        layoutParams.topMargin = (int) dpToPx2;
        titleView.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx4);
        layoutParams2.bottomMargin = dpToPx(24);
        headerLayout.setLayoutParams(layoutParams2);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        iconsContainer.setLayoutParams(layoutParams3);
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        layoutParams4.topMargin = dpToPx3;
        scrollView.setLayoutParams(layoutParams4);
    }

    /**
     * The list cells are rebuilt through refreshIcons and pick up the new theme as they are
     * constructed. The reused header cell, header background and title are recolored explicitly.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        refreshIcons();
        activeIconCell.onThemeChanged(theme);
        headerLayout.setBackgroundColor(getColor("vip_header"));
        titleView.setTextColor(getColor("navigation_title"));
    }

    /**
     * Each time the view is about to show, it hides the navigation bars, sets the content
     * background, the title and its font, and shows a back button.
     */
    @Override
    public void viewWillAppear(Boolean keyboardOpen) {
        super.viewWillAppear(keyboardOpen);
        mNavigationView.hideAllBars();
        mNavigationView.contentContainer.setBackgroundColor(getColor("app_bg"));
        mNavigationView.setTitleWithFlag(localize("app_icons_title"), true);
        mNavigationView.setTitleFont(10, 16);
        mNavigationView.showBackButton();
    }

    public VipAppIconsView(@NonNull Context context) {
        super(context);
    }

    /**
     * One row holding an icon image and a column with the title, a date text that starts hidden, a
     * button row and a divider. As an inner class it reads the outer isVip and
     * getNameFromPreference, and calls refreshIcons after an icon change.
     */
    private class AppIconCell extends BaseView {
        private ImageView iconImage;
        private LinearLayout iconRow;
        private LinearLayout textColumn;
        private TextView titleText;
        private TextView dateText;
        private ThemedButton setButton;
        private LinearLayout buttonRow;
        private ImageView lockImage;
        private View divider;

        public AppIconCell(@NonNull Context context) {
            super(context);
        }

        /**
         * Order matters here. disableAliases reads the stored alias, so it must run before
         * "active_icon_name" is overwritten, or it would disable the new alias instead of the old
         * one. The preferences are written before refreshIcons so the rebuilt list marks this
         * entry active. The enabled component name is the package prefix followed by the alias.
         * DONT_KILL_APP keeps the process running while the component state changes.
         */
        private void applyIcon(Context context) {
            PackageManager packageManager = context.getPackageManager();
            String concat = "com.ixnenex.octochat".concat(data.optString("alias"));
            disableAliases(context, "com.ixnenex.octochat", packageManager);
            AppPreferences.instance.putLong("active_icon_date", DateUtils2.getCurrentMillis("dd/MM/yyyy"));
            AppPreferences.instance.putString("active_icon_name", data.optString("alias"));
            refreshIcons();
            packageManager.setComponentEnabledSetting(new ComponentName(context, concat), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            ChatActionController.getInstance().showToast(localize("icon_changed"));
        }

        /**
         * Used for the active row and for non-VIP users; the button is both shown disabled and
         * left without a listener.
         */
        private void disableTap() {
            setButton.setEnabledState(false);
            setButton.setOnTapListener(null);
        }

        /**
         * Disables two components for the currently stored alias: the alias itself, and the same
         * name with "Calls" appended. For example, the stored name ".activites.MainActivity" maps
         * to ".Default", so "com.ixnenex.octochat.Default" and "com.ixnenex.octochat.DefaultCalls"
         * are disabled.
         */
        private void disableAliases(Context context, String packageName, PackageManager packageManager) {
            String nameFromPreference = getNameFromPreference();
            String aliasName = packageName.concat(nameFromPreference.equals(".activites.MainActivity") ? ".Default" : nameFromPreference);
            String concat = aliasName.concat("Calls");
            packageManager.setComponentEnabledSetting(new ComponentName(context, aliasName), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, concat), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        /**
         * Without VIP the tap listener is cleared and a lock icon is placed beside the disabled
         * button; with VIP a tap applies this cell's icon.
         */
        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            iconRow = new LinearLayout(context);
            iconRow.setOrientation(LinearLayout.HORIZONTAL);
            addView(iconRow);
            iconImage = new ImageView(context);
            iconRow.addView(iconImage);
            textColumn = new LinearLayout(context);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            iconRow.addView(textColumn);
            titleText = new TextView(context);
            applyFont(titleText, 6, 16, getColor("text_color"));
            textColumn.addView(titleText);
            dateText = new TextView(context);
            applyFont(dateText, 6, 10, getColor("grey_color"));
            dateText.setVisibility(GONE);
            textColumn.addView(dateText);
            buttonRow = new LinearLayout(context);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            textColumn.addView(buttonRow);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getColor("gochat_blue"));
            drawable.setCornerRadius(dpToPx(5));
            setButton = new ThemedButton(context);
            setButton.setFont(12, 12, getColor("white"));
            setButton.setText(localize("set_app_icon"));
            setButton.setBackground(drawable);
            buttonRow.addView(setButton);
            AppIconCell cell = this;
            // isVip is already set here, because the outer initContext assigns it before creating
            // any cell.
            if (isVip) {
                setButton.setOnTapListener(b -> cell.onSetClicked(context, b));
            } else {
                lockImage = new ImageView(context);
                ImageView image = lockImage;
                ThemeHelper.setIconWithTint(image, ThemeHelper.getThemedIcon("lock_icon"), getColor("white_icon"));
                setButton.setOnTapListener(null);
                disableTap();
                buttonRow.addView(image);
            }
            divider = new View(context);
            divider.setBackgroundColor(getColor("border_color_chat"));
            textColumn.addView(divider);
            layoutViews();
        }

        /**
         * Fixed sizes: the icon is 62dp square with 8dp bottom and end margins, and the button is
         * 110x24dp. The button row is 24dp tall and sits 7dp below the date, and the divider sits
         * 10dp below that. The whole cell is 80dp tall with an 8dp bottom margin.
         */
        protected void layoutViews() {
            int dpToPx = dpToPx(62);
            int dpToPx2 = dpToPx(16);
            int dpToPx3 = dpToPx(10);
            int dpToPx4 = dpToPx(7);
            int dpToPx5 = dpToPx(8);
            int dpToPx6 = dpToPx(24);
            int dpToPx7 = dpToPx(80);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx, dpToPx);
            layoutParams.bottomMargin = dpToPx5;
            layoutParams.setMarginEnd(dpToPx5);
            iconImage.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            titleText.setLayoutParams(layoutParams2);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            dateText.setLayoutParams(layoutParams3);
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(dpToPx(110), dpToPx6);
            setButton.setLayoutParams(layoutParams4);
            // lockImage exists only when isVip is false, so this guard matches the one in
            // initContext.
            if (!isVip) {
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(dpToPx6, dpToPx6);
                layoutParams5.setMarginStart(dpToPx2);
                layoutParams5.gravity = Gravity.CENTER_VERTICAL;
                lockImage.setLayoutParams(layoutParams5);
            }
            LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(WRAP_CONTENT, dpToPx6);
            layoutParams6.topMargin = dpToPx4;
            buttonRow.setLayoutParams(layoutParams6);
            LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            layoutParams7.gravity = Gravity.CENTER_VERTICAL;
            textColumn.setLayoutParams(layoutParams7);
            LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(MATCH_PARENT, getSeparatorHeight());
            layoutParams8.topMargin = dpToPx3;
            divider.setLayoutParams(layoutParams8);
            FrameLayout.LayoutParams layoutParams9 = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            layoutParams9.setMarginStart(dpToPx2);
            layoutParams9.topMargin = dpToPx5;
            iconRow.setLayoutParams(layoutParams9);
            FrameLayout.LayoutParams layoutParams10 = new FrameLayout.LayoutParams(MATCH_PARENT, dpToPx7);
            layoutParams10.bottomMargin = dpToPx5;
            setLayoutParams(layoutParams10);
        }

        /**
         * Turns a normal cell into the header form by removing the button row and divider from the
         * tree and giving the title a 4dp gap below it.
         */
        public void prepareActive() {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            layoutParams.bottomMargin = dpToPx(4);
            titleText.setLayoutParams(layoutParams);
            textColumn.removeView(buttonRow);
            textColumn.removeView(divider);
            textColumn.setGravity(Gravity.CENTER_VERTICAL);
        }

        /**
         * Builds a new GradientDrawable rather than recoloring the old one. The lock tint is
         * reapplied only when a lock image exists.
         */
        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            titleText.setTextColor(getColor("text_color"));
            dateText.setTextColor(getColor("grey_color"));
            setButton.setTextColor(getColor("white"));
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getColor("gochat_blue"));
            drawable.setCornerRadius(dpToPx(5));
            setButton.setBackground(drawable);
            if (!isVip) {
                ImageView image = lockImage;
                ThemeHelper.setIconWithTint(image, ThemeHelper.getThemedIcon("lock_icon"), getColor("white_icon"));
            }
            divider.setBackgroundColor(getColor("border_color_chat"));
        }

        /**
         * Only keys present in the object are applied, so a missing "name", "date" or "image"
         * leaves the previous value shown. The image name is resolved as a drawable in the app
         * package. Resources.getIdentifier returns 0 when nothing matches, and
         * setBackgroundResource treats 0 as no background.
         */
        @Override
        public void setData(JSONObject jSONObject) {
            super.setData(jSONObject);
            if (jSONObject.has("name")) {
                titleText.setText(jSONObject.optString("name"));
            }
            if (jSONObject.has("date")) {
                dateText.setText(jSONObject.optString("date"));
            }
            if (jSONObject.has("image")) {
                iconImage.setBackgroundResource(getResources().getIdentifier(jSONObject.optString("image"), "drawable", App.instance.getPackageName()));
            }
        }

        private void onSetClicked(Context context, BaseView view) {
            applyIcon(context);
        }
    }
}
