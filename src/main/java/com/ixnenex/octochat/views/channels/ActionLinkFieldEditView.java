/*
 * Edits one string field of the JSON object passed to setData, and mode names that field: "url",
 * "button_label" or "description". setData loads the field's current value into the input, and
 * viewWillAppear sets the title, label and hint to match mode. The keyboard's next or done action
 * runs saveValue, which writes the text back into the same data object under the mode key. In
 * "url" mode the text must pass CommonUtils.isLink first, otherwise a toast is shown and nothing
 * is saved.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.json.JsonUtils;
import app.util.CommonUtils;
import com.ixnenex.octochat.activites.ChatActionController;

import org.json.JSONObject;

/**
 * Editor for one action-link field chosen by mode ("url", "button_label" or "description"); a
 * value is saved only from the keyboard's next or done action.
 */
public class ActionLinkFieldEditView extends ChannelEditor {

    public ActionLinkFieldEditView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // The label starts with the "url" title; viewWillAppear replaces it for the other two
        // modes.
        nameLabel.setText(localize("url").toUpperCase());
        counterView.setVisibility(GONE);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next and done are always reported as handled, even when a URL is rejected or
                // mode matches none of the three keys; any other action returns false and gets the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mode.equals("url")) {
                        String url = inputField.getText().toString();
                        if (!url.isEmpty() && CommonUtils.isLink(url)) {
                            saveValue();
                        } else {
                            ChatActionController.getInstance().showToast(localize("invalid_url"));
                        }
                    } else if (mode.equals("button_label")) {
                        saveValue();
                    } else if (mode.equals("description")) {
                        saveValue();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Writes the current input text into this.data under the mode key, so whoever holds that
     * object sees the new value. The navigation flag is set even when data is null and nothing was
     * written.
     */
    protected void saveValue() {
        if (this.data != null) {
            JsonUtils.putString(this.data, this.mode, this.inputField.getText().toString());
        }
        this.setNavigationFlag(true);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            // optString gives "" for a missing key, so a new field starts empty rather than
            // showing "null".
            this.inputField.setText(data.optString(mode));
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        this.mNavigationView.hideAllBars();
        this.mNavigationView.showBackButton();

        // The title and hint follow mode; any other key keeps the "url" title set when the
        // view was built.
        if (this.mode != null) {
            String title;
            if (mode.equals("url")) {
                title = localize("url").toUpperCase();
                this.mNavigationView.setTitleWithFlag(title, true);
                nameLabel.setText(title);
                inputField.setHint(title);
            } else if (mode.equals("button_label")) {
                title = localize("button_label").toUpperCase();
                this.mNavigationView.setTitleWithFlag(title, true);
                nameLabel.setText(title);
                inputField.setHint(title);
            } else if (mode.equals("description")) {
                title = localize("description").toUpperCase();
                this.mNavigationView.setTitleWithFlag(title, true);
                nameLabel.setText(title);
                inputField.setHint(title);
            }
        }
    }
}
