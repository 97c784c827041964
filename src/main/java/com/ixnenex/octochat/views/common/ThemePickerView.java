/*
 * Repurposes the VipPlansView bottom sheet as a theme chooser: the plan list shows one toggle row
 * per theme key, and the proceed button applies the chosen one. loadThemeOptions builds JSON rows,
 * each holding a localized title, an id and an isSelected flag, and marks the id stored under
 * ThemeHelper.themePrefKey. It hands these rows to ThemeOptionAdapter, whose selected field tracks
 * the chosen row. Apply saves that id to preferences, calls App.instance.applyTheme, logs an event
 * and calls the delegate's onStart. On a theme change the sheet recolors itself and rebuilds the
 * adapter, keeping the rows and the selection.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.json.JsonUtils;
import analytics.EventTracker;
import app.config.ThemeHelper;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.settings.components.OptionToggleView;
import com.ixnenex.octochat.views.vip.VipPlansView;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemePickerView extends VipPlansView
{
    /**
     * Shared by all instances. loadThemeOptions narrows it to two keys on API levels below 28, and
     * the first key is the default when nothing is stored.
     */
    static protected String[] themeKeys = new String[] {"system_default", "dark", "light"};
    protected View separator;
    protected ThemeOptionAdapter themeAdapter;

    public ThemePickerView(Context context) {
        super(context);
    }

    @Override
    public void initContext(Context context) {
        super.initContext(context);
        // The plans sheet's terms checkbox is removed, and a separator line is added to the header
        // instead.
        termsCheckBox.removeFromParent();
        separator = new View(context);
        headerLayout.addView(separator);
        titleView.setText(this.localize("choose_theme"));
        this.applyFont(titleView, 18, this.pxToDp(17), this.getColor("shortcut_bg_selected"));
        proceedButton.setText(this.localize("apply"));
        proceedButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView target)
            {
                // Reads the id of whichever row the adapter last marked selected. That id is both
                // the stored preference value and the theme passed to applyTheme.
                String option = themeAdapter.selected.optString("id");
                AppPreferences.instance.putString(ThemeHelper.themePrefKey, option);
                App.instance.applyTheme(option, true);
                EventTracker.trackThemePopup("Change", option);
                delegate.onStart();
            }
        });
        // Order matters: the adapter must exist before loadThemeOptions fills it, and
        // applyBackground runs last so the separator added above gets its color.
        this.refreshPlanList();
        this.loadThemeOptions();
        this.applyBackground();
    }

    @Override
    protected void applyBackground() {
        // Each view is null-checked, so this can run before those views exist.
        if (separator != null) {
            separator.setBackgroundColor(this.getColor("vip_border"));
        }
        sheetBackground = new GradientDrawable();
        sheetBackground.setColor(this.getColor("bottom_sheet_bg"));
        // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top two corners are rounded, by 40px.
        sheetBackground.setCornerRadii(new float[]{40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f});
        if (headerLayout != null) {
            headerLayout.setBackground(sheetBackground);
        }
        if (titleView != null) {
            titleView.setTextColor(this.getColor("shortcut_bg_selected"));
        }
        if (proceedButton != null) {
            // The apply button is enabled whenever the background is applied.
            proceedButton.setEnabledState(true);
        }
    }

    @Override
    public void layoutViews() {
        // The header is 68dp tall. The title sits centered 13dp above its bottom, the cancel
        // button 13dp in from the bottom-end corner, and the separator along its bottom edge.
        int height = dpToPx(68);
        int gap = dpToPx(13);
        int margin = dpToPx(16);
        int planSize = dpToPx(24);
        int buttonHeight = dpToPx(50);
        int splitHeight = this.getSeparatorHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.TOP;
        headerLayout.setLayoutParams(params);
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParam.bottomMargin = gap;
        frameParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(frameParam);
        frameParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParam.bottomMargin = gap;
        frameParam.setMarginEnd(gap);
        frameParam.gravity = Gravity.BOTTOM | Gravity.END;
        cancelButton.setLayoutParams(frameParam);
        if (separator != null) {
            frameParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, splitHeight);
            frameParam.gravity = Gravity.BOTTOM;
            separator.setLayoutParams(frameParam);
        }
        // measure(0, 0) passes UNSPECIFIED specs, so the list and the sheet take their natural
        // content size. getViewHeight relies on the measured height from the final call.
        planList.measure(0, 0);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;
        planList.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The 50dp-high apply button is inset 24dp on both sides, with 16dp below it.
        params.setMarginStart(planSize);
        params.setMarginEnd(planSize);
        params.bottomMargin = margin;
        proceedButton.setLayoutParams(params);
        this.measure(0, 0);
        this.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    protected void refreshPlanList()
    {
        themeAdapter = new ThemeOptionAdapter();
        planList.setAdapter(themeAdapter);
    }

    /**
     * Cells read their separator colors once, when built, so after a theme change a new adapter is
     * set and given the old rows and selected object. Nothing happens before options are loaded.
     */
    protected void restoreAdapter() {
        if (themeAdapter != null) {
            JSONArray options = themeAdapter.options;
            if (options != null) {
                JSONObject selected = themeAdapter.selected;
                this.refreshPlanList();
                themeAdapter.options = options;
                themeAdapter.selected = selected;
                themeAdapter.notifyDataSetChanged();
            }
        }
    }

    protected void loadThemeOptions()
    {
        int version = Build.VERSION.SDK_INT;
        // On API levels below 28 the system_default key is dropped, leaving "light" first.
        if (version < 28) {
            themeKeys = new String[] {"light", "dark"};
        }
        JSONArray options = new JSONArray();
        String selected = AppPreferences.instance.getJsonString(ThemeHelper.themePrefKey);
        // A missing or empty stored value falls back to themeKeys[0]: "system_default" on API 28
        // and later, "light" below.
        if (selected == null || selected.isEmpty()) {
            selected = themeKeys[0];
        }
        for (String themeId : themeKeys)
        {
            JSONObject object = new JSONObject();
            JsonUtils.putString(object, "title", this.localize(themeId));
            JsonUtils.putString(object, "id", themeId);
            // Only the row whose id equals the stored value is flagged and kept as selected. For
            // example, a stored "dark" marks the second row on API 28 and later.
            if (themeId.equals(selected)) {
                JsonUtils.putObject(object, "isSelected",  true);
                themeAdapter.selected = object;
            } else {
                JsonUtils.putObject(object, "isSelected",  false);
            }
            JsonUtils.appendObject(options, object);
        }
        themeAdapter.options = options;
        themeAdapter.notifyDataSetChanged();
        // Relays out now that the list has rows, so the sheet's measured height includes them.
        this.layoutViews();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        this.applyBackground();
        this.restoreAdapter();
    }

    @Override
    public int getViewHeight() {
        // Meaningful only after layoutViews has measured the sheet.
        return this.getMeasuredHeight();
    }

    class ThemeOptionAdapter extends RecyclerView.Adapter<ThemeOptionAdapter.ThemeOptionViewHolder>
    {
        /**
         * The row array. selected points to one object inside it, so changing that object's flag
         * changes what its row shows on the next bind.
         */
        public JSONArray options;
        JSONObject selected;

        @NonNull
        @Override
        public ThemeOptionAdapter.ThemeOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            ThemeOptionCell view = new ThemeOptionCell(context);
            return new ThemeOptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ThemeOptionAdapter.ThemeOptionViewHolder holder, int position)
        {
            JSONObject data = options.optJSONObject(position);
            boolean value = data.optBoolean("isSelected");
            holder.cell.setData(data);
            holder.cell.titleView.setSelected(value);
            ThemeOptionAdapter adapter = this;
            // The listener is set on the toggle's title view and replaced on every bind, capturing
            // this row's object.
            holder.cell.titleView.setOnClickListener((view) -> adapter.select(data, view));
        }

        @Override
        public int getItemCount()
        {
            if (options != null) {
                return options.length();
            }
            return 0;
        }

        class ThemeOptionViewHolder extends RecyclerView.ViewHolder
        {
            protected ThemeOptionCell cell;

            public ThemeOptionViewHolder(View itemView)
            {
                super(itemView);
                cell = (ThemeOptionCell) itemView;
            }
        }

        /**
         * Clears the flag on the previous selection, sets it on the new one and rebinds every row
         * so the toggles redraw.
         */
        private void select(JSONObject selection, View view)
        {
            JsonUtils.putObject(selected, "isSelected", false);
            JsonUtils.putObject(selection, "isSelected",  true);
            selected = selection;

            this.notifyDataSetChanged();
        }
    }

    class ThemeOptionCell extends BaseView
    {
        protected OptionToggleView titleView;
        protected View separatorLine;

        public ThemeOptionCell(@NonNull Context context)
        {
            super(context);
            titleView = new OptionToggleView(context);
            this.addView(titleView);
            separatorLine = new View(context);
            // The gradient colors are taken once, here, when the cell is built.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor("separator_top"), getColor("separator_bottom")});
            separatorLine.setBackground(drawable);
            this.addView(separatorLine);
            this.layoutCell();
        }

        protected void layoutCell()
        {
            // The 24dp value is both the toggle's height and the separator's side inset. The cell
            // itself is 56dp tall, with the toggle centered vertically.
            int margin = dpToPx(24);
            int height = dpToPx(56);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, margin);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            titleView.setLayoutParams(params);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.getSeparatorHeight());
            params.gravity = Gravity.BOTTOM;
            params.setMarginStart(margin);
            params.setMarginEnd(margin);
            separatorLine.setLayoutParams(params);
            this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            // Each key is applied only when present, so data missing a key leaves that field as it
            // was.
            if (data.has("title")) {
                titleView.setText(data.optString("title"));
            }
            if (data.has("isSelected")) {
                titleView.setSelected(data.optBoolean("isSelected"));
            }
        }
    }
}
