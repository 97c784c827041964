package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.json.JsonUtils;

import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the settings list screens: one text row per key of getOptionsArray, localized, below the
 * nav bar. A tap on a row reaches onItemSelected and then onOptionSelected with the row id.
 */
public class SettingsDimens extends NavBarMenuView {
    public static int rowHeight = 56;
    public static int sectionMargin = 56;

    protected LinearLayout optionsList;
    protected JSONArray optionsData;
    protected JSONArray optionsJson;
    protected boolean lastSeparatorVisible;

    public SettingsDimens(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        optionsList = new LinearLayout(context);
        optionsList.setOrientation(LinearLayout.VERTICAL);
        addView(optionsList);
        configureOptions(true);
        applyLayoutParams();
    }

    public String[] getOptionsArray() {
        return null;
    }

    public String getTitle() {
        return "";
    }

    public void onItemSelected(String key) {
        onOptionSelected(key);
    }

    public void onOptionSelected(String key) {
    }

    /**
     * With lastSeparator false the last row is drawn without its bottom separator.
     */
    protected void configureOptions(boolean lastSeparator) {
        lastSeparatorVisible = lastSeparator;
        populateOptions();
    }

    protected void populateOptions() {
        reloadOptions();
    }

    protected void reloadOptions() {
        if (getOptionsArray() == null) return;
        optionsData = new JSONArray();
        for (String key : getOptionsArray()) {
            JSONObject option = new JSONObject();
            JsonUtils.putString(option, "id", key);
            JsonUtils.putString(option, "name", localize(key));
            optionsData.put(option);
        }
        setListVisible(true);
        setDataSource(optionsData);
    }

    protected void prepareDataSource() {
        optionsList.removeAllViews();
    }

    public void setDataSource(JSONArray data) {
        prepareDataSource();
        if (data == null) return;
        int count = data.length();
        for (int i = 0; i < count; i++) {
            JSONObject option = data.optJSONObject(i);
            if (option == null) continue;
            if (i == count - 1 && !lastSeparatorVisible) JsonUtils.putObject(option, "hide_separator", true);
            SettingsTextRowView row = new SettingsTextRowView(getContext());
            optionsList.addView(row);
            row.setData(option);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, row.getLayoutParams().height));
            final String id = option.optString("id");
            if (!id.equals("separator")) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemSelected(id);
                    }
                });
            }
        }
    }

    protected void setListVisible(boolean visible) {
        optionsList.setVisibility(visible ? VISIBLE : GONE);
    }

    protected void applyLayoutParams() {
        applyLayoutMargins();
    }

    protected void applyLayoutMargins() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(56);
        optionsList.setLayoutParams(params);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(getTitle(), true);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        for (int i = 0; i < optionsList.getChildCount(); i++) {
            View row = optionsList.getChildAt(i);
            if (row instanceof SettingsTextRowView) ((SettingsTextRowView) row).onThemeChanged(theme);
        }
    }
}
