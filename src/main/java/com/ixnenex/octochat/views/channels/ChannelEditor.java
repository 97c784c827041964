/*
 * Edits one text field of a Channel (name, description, welcome message or link), chosen by the
 * inherited `mode` string. setData copies the current value into the input, viewWillAppear sets
 * the title, label and hint for the mode, and the keyboard Done/Next action or nav bar item 1
 * starts the matching save method. A save checks the input and skips unchanged values; the update
 * method then changes the shared `channel` at once and keeps the old value. With syncEnabled it
 * posts the whole channel through sendChannelUpdate and postChannelUpdate, and a SaveCallback
 * restores the old value if the server refuses.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.events2.NotificationHub;
import app.channel.ChannelMessageSender;
import app.contacts3.DatabaseHub;
import app.listener.JsonObjectListener;
import app.util.CommonUtils;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChannelCachedModel;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.components.EditFieldView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class ChannelEditor extends EditFieldView {

    /**
     * Set by setData and changed in place before the server answers, so its getters always give
     * what the next request will send; the SaveCallback implementations roll single fields back on
     * failure.
     */
    protected Channel channel;
    /**
     * When false, updates change only the in-memory channel and the screen closes through
     * setNavigationFlag(true), with no request.
     */
    public boolean syncEnabled;

    /**
     * Sends every channel field, not just the edited one, so the field must already be set on
     * `channel` before this is called. Null description, welcome message, picture and link go out
     * as empty strings.
     */
    protected void sendChannelUpdate(String action, SaveCallback callback) {

        Channel channel = this.channel;
        // With no channel there is nothing to send, so the screen just closes and the callback is
        // never called.
        if (channel == null) {
            setNavigationFlag(true);
            return;
        }

        // The loader shown here is hidden by onSuccess or onFailure in postChannelUpdate.
        LoaderPopupView.getInstance().showOnMainThread(null);

        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "channelId", channel.getId());
        JsonUtils.putString(params, "name", channel.getName());
        JsonUtils.putString(params, "description", channel.getDescription() == null ? "" : channel.getDescription());
        JsonUtils.putString(params, "welcome_message", channel.getWelcomeMessage() == null ? "" : channel.getWelcomeMessage());
        JsonUtils.putString(params, "picture", channel.getPicture() == null ? "" : channel.getPicture());
        JsonUtils.putString(params, "link", channel.getLink() == null ? "" : channel.getLink());
        JsonUtils.putString(params, "visibility", channel.getVisibility());
        JsonUtils.putString(params, "verified", channel.getVerified());
        JsonUtils.putString(params, "appearance", channel.getAppearance());

        JSONArray actions = new JSONArray();

        // The welcome message update passes null, so its request carries an empty actions array;
        // the other updates send one tag such as "NAME".
        if (action != null && !action.isEmpty()) {
            actions.put(action);
        }

        JsonUtils.putObject(params, "actions", actions);

        postChannelUpdate(params, callback);
    }

    /**
     * Gets the server outcome on the main thread, before the loader is hidden; the update methods
     * use a false result to restore the field's previous value.
     */
    interface SaveCallback {
        void onResult(boolean success);
    }

    public ChannelEditor(Context lang) {
        super(lang);
    }

    /**
     * Used by the description and welcome message modes. These save from the nav bar's Done label
     * rather than the keyboard action, because a multi-line field (up to 8 lines here) has no
     * single-line Done key.
     */
    protected void setupMultiLineInput() {
        inputField.setSingleLine(false);
        inputField.setMaxLines(8);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START;
        inputFrame.setLayoutParams(params);
        // The frame wraps its content, so it grows with each line of text but never gets shorter
        // than 38dp.
        inputFrame.setMinimumHeight(dpToPx(38));

        mNavigationView.showDoneLabel(localize("done"));
        mNavigationView.setDoneTextColor(getColor("gochat_orange"));
    }

    protected void saveDescription() {

        Editable value = inputField.getText();
        if (value == null) return;

        String description = value.toString().trim();

        // Blank input is refused with a toast and the screen stays open.
        if (description.trim().length() == 0) {
            ChatActionController.getInstance().showToast(localize("please_enter_channel_description"));
            return;
        }

        description = CommonUtils.trimLeadingSpaces(description);

        if (channel != null) {
            // Comparing with the stored value skips a request when nothing changed and just closes
            // the screen.
            if (!description.equals(channel.getDescription())) {
                updateDescription(description);
            } else {
                setNavigationFlag(true);
            }
        }
    }

    /**
     * Does nothing when there is no channel or ensureInternetConnection returns false.
     */
    protected void updateDescription(String description) {
        if (channel != null && ChatActionController.getInstance().ensureInternetConnection()) {
            final String previous = channel.getDescription();
            // Must be set before sendChannelUpdate, which reads the value back from the channel;
            // `previous` is what the callback restores.
            channel.setDescription(description);
            if (syncEnabled) {
                String action = "DESCRIPTION";
                sendChannelUpdate(action, new SaveCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (!success) {
                            channel.setDescription(previous);
                        }
                    }
                });
            } else {
                setNavigationFlag(true);
            }
        }
    }

    /**
     * A link is refused if it is blank, contains a space or has any non-word character. Valid
     * links are first checked by verifyLink. The channel update is only sent later, from
     * LinkSaveCallback.
     */
    protected void saveLink() {

        Editable value = inputField.getText();

        if (value == null) {
            return;
        }

        // Control characters are removed before checking. For example "my link" is refused for its
        // space, and a blank value gets a different toast.
        String link = CommonUtils.removeControlChars(value.toString());

        if (link.trim().length() == 0) {
            ChatActionController.getInstance().showToast(localize("please_enter_channel_link"));
        } else if (link.contains(" ") || CommonUtils.containsNonWordCharacters(link)) {
            ChatActionController.getInstance().showToast(localize("please_enter_a_valid_channel_link"));
        } else {
            link = CommonUtils.trimLeadingSpaces(link);
            // Shown here and hidden by LinkSaveCallback once the verify response arrives; the
            // channel is changed only after that response.
            LoaderPopupView.getInstance().showOnMainThread(null);
            ServiceManager.getInstance().channelManager.verifyLink(channel.getId(),
                link, new LinkSaveCallback(this, link));
        }
    }

    protected void saveName2() {

        Editable value = inputField.getText();
        if (value == null) {
            return;
        }

        String name = CommonUtils.removeControlChars(value.toString());

        // The checks count the trimmed text, so " ab " (2 characters after trimming) is refused as
        // too short, while "abc" passes.
        if (name.trim().length() == 0) {
            ChatActionController.getInstance().showToast(localize("please_enter_channel_name"));
        } else if (name.trim().length() < 3) {
            ChatActionController.getInstance().showToast(localize("channel_name_too_short"));
        } else {

            name = CommonUtils.trimLeadingSpaces(name);

            if (channel != null) {
                if (!name.equals(channel.getName())) {
                    updateName(name);
                } else {
                    setNavigationFlag(true);
                }
            }
        }
    }

    /**
     * Same order as updateDescription: the name is set first so the snapshot sends it, and it is
     * put back to `previous` if the server refuses.
     */
    protected void updateName(String name) {
        if (channel != null && ChatActionController.getInstance().ensureInternetConnection()) {
            final String previous = channel.getName();
            channel.setName(name);
            if (syncEnabled) {
                String action = "NAME";
                sendChannelUpdate(action, new SaveCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (!success) {
                            channel.setName(previous);
                        }
                    }
                });
            } else {
                setNavigationFlag(true);
            }
        }
    }

    @Override
    protected void initContext(Context lang) {
        super.initContext(lang);

        nameLabel.setText(localize("channel_name").toUpperCase());

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only Done and Next are handled. Both save in name and link modes, and both are
                // consumed in every mode even when nothing is saved; other actions are left to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {

                    if (mode.equals("channel_name")) {
                        saveName2();
                    } else if (mode.equals("channel_link")) {
                        saveLink();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * An empty or blank message is refused with a toast. An unchanged value closes the screen
     * without sending a request.
     */
    protected void saveWelcomeMessage() {

        Editable value = inputField.getText();
        if (value == null) {
            return;
        }
        // The value is trimmed at both ends before the blank check and the comparison.
        String message = value.toString().trim();

        if (message.trim().length() == 0) {
            ChatActionController.getInstance().showToast(localize("please_enter_welcome_message"));
        } else {
            message = CommonUtils.trimLeadingSpaces(message);

            if (channel != null) {

                if (!message.equals(channel.getWelcomeMessage())) {
                    updateWelcomeMessage(message);
                } else {
                    setNavigationFlag(true);
                }
            }
        }
    }

    /**
     * The stored welcome message is a JSON object string keyed by language. Keys already in a
     * stored object are kept, and a value that does not parse is replaced by a new object. For
     * example, a stored {"en":"Hi","fr":"Salut"} with "Hello" becomes an object with en and ar set
     * to "Hello" and fr still "Salut".
     */
    protected void updateWelcomeMessage(String message) {
        if (channel == null || !ChatActionController.getInstance().ensureInternetConnection())
            return;

        JSONObject object = JsonUtils.parseJsonObject(channel.getWelcomeMessage());

        if (object == null)
            object = new JSONObject();

        // The same text is stored for both languages
        JsonUtils.putString(object, "en", message);
        JsonUtils.putString(object, "ar", message);

        final String previous = channel.getWelcomeMessage();
        // The channel now holds the JSON string, not the plain text, and the request sends that
        // string.
        channel.setWelcomeMessage(object.toString());
        if (syncEnabled) {
            sendChannelUpdate(null, new SaveCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        channel.setWelcomeMessage(previous);
                    }
                }
            });
        } else {
            setNavigationFlag(true);
        }
    }


    /**
     * Item 0 goes back. Item 1 saves only in description and welcome message modes, since name and
     * link save from the keyboard action; other items are ignored.
     */
    @Override
    public void onNavBarClick(int item, JSONObject obj) {
        switch (item) {
            case 0: {
                onBackPressed();
            }
            break;
            case 1: {

                if (mode.equals("channel_description")) {
                    saveDescription();
                } else if (mode.equals("welcome_message")) {
                    saveWelcomeMessage();
                }
            }
        }
    }

    public void setData(Channel channel) {

        // A null channel is ignored and any channel set earlier stays in place.
        if (channel == null) {
            return;
        }
        this.channel = channel;

        if (mode.equals("channel_name")) {

            String name = channel.getName();
            inputField.setText(name != null ? name : "");

        } else if (mode.equals("channel_description")) {

            String description = channel.getDescription();

            inputField.setText(description != null ? description : "");

        } else if (mode.equals("welcome_message")) {

            String message = channel.getWelcomeMessage();
            JSONObject object = JsonUtils.parseJsonObject(message);
            // A value that parses as JSON shows its "en" entry (empty if there is none); any other
            // value is shown as raw text.
            message = object == null ? message : object.optString("en");
            inputField.setText(message != null ? message : "");

        } else if (mode.equals("channel_link")) {

            String link = channel.getLink();
            inputField.setText(link != null ? link : "");
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        mNavigationView.hideAllBars();
        mNavigationView.showEditButton();

        // With a null mode the bars keep only the edit button, and the label and hint set by
        // initContext stay.
        if (mode != null) {

            if (mode.equals("channel_name")) {
                mNavigationView.setTitleWithFlag(localize("edit_channel_name"), true);
                nameLabel.setText(localize("channel_name").toUpperCase());
                inputField.setHint(localize("channel_name"));
            } else if (mode.equals("channel_description")) {
                mNavigationView.setTitleWithFlag(localize("edit_channel_description"), true);
                nameLabel.setText(localize("channel_description").toUpperCase());
                inputField.setHint(localize("channel_description"));
                setupMultiLineInput();
            } else if (mode.equals("welcome_message")) {
                mNavigationView.setTitleWithFlag(localize("edit_welcome_message"), true);
                nameLabel.setText(localize("welcome_message").toUpperCase());
                inputField.setHint(localize("welcome_message"));
                setupMultiLineInput();
            } else if (mode.equals("channel_link")) {
                mNavigationView.setTitleWithFlag(localize("edit_channel_link"), true);
                nameLabel.setText(localize("channel_link").toUpperCase());
                inputField.setHint(localize("channel_link"));
            }
        }

        inputField.requestFocus();
        NotificationHub.notifyEvent("SHOW_KEYBOARD");

        // A limit of zero hides the character counter.
        if (maxCharacters == 0) {
            counterView.setVisibility(View.GONE);
        }
    }

    /**
     * A response with status 0 is a success. The channel is saved to the local repository on the
     * thread that delivers the response; everything else, the callback included, is posted to the
     * main thread.
     */
    protected void postChannelUpdate(JSONObject params, SaveCallback callback) {

        ServiceManager.getInstance().channelManager
                .updateChannel(params, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject obj) {

                        // A null response, a missing status or any other status value all take the
                        // failure path.
                        if (obj != null && obj.has("status")
                                && obj.optInt("status") == 0) {

                            DatabaseHub.channelRepository
                                    .saveChannel(channel);

                            postToMainThread(() -> onSuccess(callback, obj));

                        } else {
                            postToMainThread(() -> onFailure(callback, obj));
                        }
                    }

                    // The callback runs first so it sees the result before the channel is cached
                    // and CHANNEL_INFO_UPDATED is sent.
                    private void onSuccess(SaveCallback callback, JSONObject obj) {
                        if (callback != null) callback.onResult(true);

                        ServiceManager.getInstance().channelManager
                                .cacheChannel(channel);

                        NotificationHub.dispatch("CHANNEL_INFO_UPDATED", channel);
                        JSONArray messages = obj.optJSONArray("relatedMessages");


                        if (messages != null && messages.length() > 0) {

                            ChannelCachedModel cache = ChannelMessageSender.getInstance()
                                    .getChatCache(channel.getId());

                            if (cache != null) {
                                // Only the first related message is stored, and only if a chat
                                // cache exists for this channel.
                                cache.saveChannelMessage(channel, messages.optJSONObject(0));
                            }
                        }

                        LoaderPopupView.getInstance().hide();
                        setNavigationFlag(true);
                    }

                    // The screen stays open so the user can edit and try again. A message from the
                    // server is shown if there is one; otherwise a generic localized alert is
                    // shown.
                    private void onFailure(SaveCallback callback, JSONObject obj) {
                        if (callback != null) callback.onResult(false);

                        LoaderPopupView.getInstance().hide();

                        if (obj != null && obj.has("message")) {
                            App.instance.showAlertPopup(obj.optString("message"));
                        } else {
                            App.instance.showAlertPopup(localize("failed_to_save_changes"));
                        }
                    }
                });
    }
}
