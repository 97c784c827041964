/*
 * A 56dp search bar for searching inside a chat, with a back button at the start, a single-line
 * EditText in the middle and a clear button at the end; initContext builds them and layoutChildren
 * places them. Each text change shows or hides the clear button and asks the listener to run
 * searchInChat, and the keyboard's Done or Next action calls onSubmitSearch. The back button runs
 * dismissSearch, which hides the bar, empties the field, then calls closeKeyboard and
 * onSearchBack. Every listener call is null-checked, so events are dropped while no listener is
 * set, and a theme change reapplies colours and icons.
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

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

public class InChatSearchBar extends BaseView implements IconButton.OnTapListener, View.OnClickListener, TextWatcher {

    public InChatSearchBar(@NonNull Context context) {
        super(context);
    }

    /** Listener for search bar events */
    public interface InChatSearchListener {
        void searchInChat();
        void onSearchBack();
        void closeKeyboard(boolean animate);
        void onSubmitSearch();
    }

    /**
     * Receives all search events; it may stay null, since every call site checks it first.
     */
    public InChatSearchListener listener;

    public EditText searchField;
    public IconButton clearButton;
    protected IconButton backButton;

    /**
     * Dereferences both buttons without null checks, so it may run only after initContext has
     * created them.
     */
    private void refreshIcons() {
        backButton.setIconResource(ThemeHelper.getThemedIcon("navbar_back"), 0);
        clearButton.setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
    }

    /**
     * Null-guarded, unlike refreshIcons, so it does no harm if run before the children exist.
     */
    private void setColors() {
        if (backButton != null) {
            backButton.setFilterColor(getColor("navigation_back_bg"));
        }
        setBackgroundColor(getColor("app_bg"));
        if (searchField != null) {
            searchField.setBackgroundColor(getColor("app_bg"));
            searchField.setHintTextColor(getColor("about_color"));
            searchField.setTextColor(getColor("settings_title"));
        }
    }

    /**
     * Children are added in back, field, clear order. The clear button starts hidden because the
     * field starts empty. refreshIcons runs only after both buttons exist.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        setElevation(dpToPx(15));

        backButton = new IconButton(context);
        backButton.setOnTapListener(this);

        addView(backButton);

        searchField = new EditText(context);
        searchField.setHint(localize("search_in_chat"));
        searchField.setSingleLine(true);
        searchField.setMaxLines(2);
        searchField.addTextChangedListener(this);
        searchField.setOnClickListener(this);
        searchField.setLetterSpacing(0.01f);
        searchField.setPaddingRelative(0, dpToPx(18), 0, dpToPx(16));
        //Keyboard action listener
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Next both count as a submit; returning true consumes the action, and
                // any other action returns false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (listener != null) {
                        listener.onSubmitSearch();
                    }
                    return true;
                }
                return false;
            }
        });

        applyFont(searchField, 0, 16, getColor("settings_title"));

        addView(searchField);

        clearButton = new IconButton(context);
        clearButton.setOnTapListener(this);

        clearButton.hide();

        addView(clearButton);

        refreshIcons();
        setColors();

        layoutChildren();
    } // initContext

    /**
     * Clearing the text fires onTextChanged, so searchInChat runs once with an empty field before
     * closeKeyboard and onSearchBack are called.
     */
    public void dismissSearch() {
        setVisibility(View.GONE);
        searchField.setText("");

        if(listener != null) {
            listener.closeKeyboard(true);
            listener.onSearchBack();
        }
    }

    /**
     * Worked sizes: the back button is 40dp wide at the start; the field gets a 16+40=56dp start
     * margin and a 40dp end margin so it never sits under either button; the clear button takes
     * the last 40dp. The bar's own layout params are replaced with a full-width, 56dp-high
     * FrameLayout size.
     */
    public void layoutChildren() {
        int buttonWidth = dpToPx(40);
        int iconSize = dpToPx(24);
        int clearIconSize = dpToPx(18);
        int margin = dpToPx(16);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        backButton.setLayoutParams(params);
        backButton.layoutIconWithGravity(iconSize, iconSize, margin, Gravity.START | Gravity.CENTER_VERTICAL);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMarginStart(margin + buttonWidth);
        params.setMarginEnd(buttonWidth);
        params.gravity = Gravity.CENTER_VERTICAL;
        searchField.setLayoutParams(params);
        searchField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        params = new FrameLayout.LayoutParams(buttonWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;

        clearButton.setLayoutParams(params);
        clearButton.setIconSize(clearIconSize, clearIconSize, Gravity.CENTER);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(56) );
        this.setLayoutParams(params);

    }

    @Override
    public void onTap(BaseView sender) {
        // The two checks are independent; a sender matching neither button is ignored.
        if (sender.equals(backButton)) {
            dismissSearch();
        }

        if (sender.equals(clearButton)) {
            if (searchField != null) {
                searchField.setText("");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field itself rather than the s argument; an empty field hides the clear
        // button.
        if (searchField.getText().toString().length() > 0) {
            clearButton.show();
        } else {
            clearButton.hide();
        }

        if(listener != null) {
            listener.searchInChat();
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

    @Override
    public void onClick(View view) {

    }

}
