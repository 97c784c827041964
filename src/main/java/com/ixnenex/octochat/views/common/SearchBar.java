/*
 * A general search bar with a back button, a search field and a clear button, reporting to two
 * optional listeners. SearchBarListener gets query changes and active-state updates, and
 * SearchBarSubmitListener gets keyboard submits and dismissal. Each text change shows the clear
 * button (unless suppressClear is set) and reports the active state and the full query. The back
 * button runs dismissSearch, which calls close to hide and empty the bar and post CLOSE_KEYBOARD,
 * then notifies both listeners. layoutChildren shifts the field left when the back button is
 * hidden.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

public class SearchBar extends BaseView implements IconButton.OnTapListener, View.OnClickListener, TextWatcher {
    /**
     * When true, setClearVisible never shows the clear button.
     */
    public boolean suppressClear = false;

    public SearchBar(@NonNull Context context) {
        super(context);
    }

    /** Listener for search bar events */
    public interface SearchBarListener {
        void onQueryChanged(String query);
        void onSearchBack();
        void setSearchActive(boolean active);
        void onSearchSubmit(boolean animate);
    }

    /** Listener for submit event from keyboard */
    public interface SearchBarSubmitListener {
        void onSearchSubmitted(String query);
        void onSearchDismissed();
    }

    public SearchBarListener listener;
    public SearchBarSubmitListener submitListener;

    public EditText searchField;
    public IconButton clearButton;
    public IconButton backButton;

    private void refreshIcons() {
        backButton.setIconResource(ThemeHelper.getThemedIcon("navbar_back"), 0);
        clearButton.setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
    }

    private void setColors() {
        this.setBackgroundColor(getColor("app_bg"));
        if (searchField != null) {
            searchField.setHintTextColor(getColor("about_color"));
            searchField.setBackgroundColor(getColor("app_bg"));
            searchField.setTextColor(getColor("settings_title"));
        }
        if (backButton != null) {
            backButton.setFilterColor(getColor("navigation_back_bg"));
        }
    }

    /**
     * backButton and searchField both exist when setColors runs. layoutChildren reads
     * backButton.isHidden, so it must come after the back button is created.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.setBackgroundColor(getColor("app_bg"));

        setElevation(dpToPx(15));

        backButton = new IconButton(context);
        backButton.setIconResource(ThemeHelper.getThemedIcon("navbar_back"), 0);
        backButton.setOnTapListener(this);

        addView(backButton);

        searchField = new EditText(context);
        searchField.setHint(localize("search"));
        searchField.setHintTextColor(getColor("about_color"));
        searchField.setBackgroundColor(getColor("app_bg"));
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        applyFont(searchField, 0, 16, getColor("settings_title"));
        setLineHeight(searchField,  22);

        setColors();

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Search both pass the field text to submitListener; only Search also
                // calls listener.onSearchSubmit(true). Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (submitListener != null) {
                        Editable etext = searchField.getText();
                        if (etext != null) {
                            submitListener.onSearchSubmitted(etext.toString());
                        }
                    }
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (listener != null) {
                            listener.onSearchSubmit(true);
                        }

                    }

                    return true;
                }
                return false;
            }
        });

        searchField.addTextChangedListener(this);
        searchField.setOnClickListener(this);

        addView(searchField);

        clearButton = new IconButton(context);
        clearButton.setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
        clearButton.setOnTapListener(this);

        addView(clearButton);

        clearButton.hide();

        layoutChildren();
        setClearVisible(false);
    } // initContext

    /**
     * Only the bar's background changes; the field keeps app_bg.
     */
    public void setBarColor(int color) {
        setBackgroundColor(color);
        searchField.setBackgroundColor(getColor("app_bg"));

    }

    /**
     * close runs first, so the listener sees the empty query from the cleared field before it gets
     * onSearchBack, onSearchSubmit(true) and setSearchActive(true), in that order.
     * onSearchDismissed comes last.
     */
    public void dismissSearch() {
        close();
        if(listener != null) {
            listener.onSearchBack();
            listener.onSearchSubmit(true);
            listener.setSearchActive(true);
        }

        if(submitListener != null) {
            submitListener.onSearchDismissed();
        }
    }

    public void close() {
        this.setVisibility(View.GONE);
        // This fires onTextChanged, which shows the clear button, so the next line hides it again.
        searchField.setText("");
        setClearVisible(false);
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
    }

    @Override
    public void onTap(BaseView sender) {
        if (sender.equals(backButton)) {
            dismissSearch();
        }

        // setText("") first triggers onTextChanged, which reports setSearchActive(true) and an
        // empty query. This branch then reports onSearchBack and setSearchActive(false), so the
        // last state reported is inactive.
        if (sender.equals(clearButton)) {
            searchField.setText("");
            if (listener != null) {
               listener.onSearchBack();
               listener.setSearchActive(false);
            }
        }
    }

    /**
     * With the back button visible, it is 40dp wide and the field starts 16+40=56dp in; when
     * hidden, its width becomes 0 and the field starts 16dp in. The field's 24+16=40dp end margin
     * leaves room for the 24dp clear button and its 16dp end margin.
     */
    public void layoutChildren() {
        int buttonWidth = dpToPx(40);
        int iconSize = dpToPx(24);
        int margin = dpToPx(16);

        int searchFieldOffset = margin;
        if (!backButton.isHidden()) {
            searchFieldOffset += buttonWidth;
        } else {
            buttonWidth = 0;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        backButton.setLayoutParams(params);
        backButton.layoutIconWithGravity(iconSize, iconSize, margin, Gravity.START | Gravity.CENTER_VERTICAL);

        params = new FrameLayout.LayoutParams(iconSize, iconSize);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.setMarginEnd(margin);

        clearButton.setLayoutParams(params);
        clearButton.setIconSize(dpToPx(18), dpToPx(18), Gravity.CENTER);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMarginStart(searchFieldOffset);
        params.setMarginEnd(iconSize + margin);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        searchField.setLayoutParams(params);
        searchField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(56) );
        this.setLayoutParams(params);
    }

    /**
     * Boxed Boolean, so a null argument throws on unboxing.
     */
    public void setClearVisible(Boolean visible) {
        if (visible && !suppressClear) {
            clearButton.show();
        } else {
            clearButton.hide();
        }
    }

    public void clearText() {
        searchField.setText("");
    }

    @Override
    public void onClick(View view) {
        // Tapping the field while it is empty reports the search as inactive.
        if (searchField.getText().toString().isEmpty()) {
            if (listener != null) {
                listener.setSearchActive(false);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the clear button on every change, even when the field has just been emptied,
        // unless suppressClear is set.
        setClearVisible(true);
        if (listener != null && searchField != null) {
            listener.setSearchActive(true);
            listener.onQueryChanged(searchField.getText().toString());
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        setColors();
        refreshIcons();
    }

    public boolean isSearchActive() {
        // True only when isHidden reports false, the field is VISIBLE and its text is non-empty.
        return !this.isHidden() && this.searchField.getVisibility() == VISIBLE && !searchField.getText().toString().isEmpty();
    }

    public String getText() { return searchField.getText().toString(); }
}
