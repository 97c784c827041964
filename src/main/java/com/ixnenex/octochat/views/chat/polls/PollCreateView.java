/*
 * Builds the screen for composing a poll: a question field, a panel of answer options and a
 * settings panel, stacked in a scrolling column, with a fixed create button below them. Edits to
 * the question and layout changes in the options panel re-run isFormValid to enable or disable the
 * button. Settings reach pollEndDate, multiVote and addOptions through PollView submit callbacks,
 * and submitPoll reads the switches again before it validates and sends the poll through the
 * contact manager. From the returned poll_id it builds a PollMessage and hands it to listener on
 * the main thread, then moves back to the chat view when one is registered.
 */
package com.ixnenex.octochat.views.chat.polls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.contacts3.DatabaseHub;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.model.GroupUser;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class PollCreateView extends NavBarMenuView {

    protected NestedScrollView scrollView;
    protected LinearLayout content;
    protected TextView title;
    protected TextInputView questionInput;
    /**
     * Kept as a field so onThemeChanged can restroke and recolour the same drawable instead of
     * building a new one.
     */
    private GradientDrawable questionBackground;
    protected PollOptionsPanel optionsList;
    protected LabeledButton settingsRow;
    protected PollView pollSettings;
    protected ThemedButton createButton;
    /**
     * Filled by setChatID with the domain-stripped JIDs of the group's members.
     */
    protected JSONArray chatMembers;

    /**
     * A null end date means the poll has no end; the created PollMessage then carries "0" as its
     * end date.
     */
    private String pollEndDate;
    /**
     * Both flags are false until a settings submit callback or submitPoll sets them.
     */
    private boolean multiVote;
    private boolean addOptions;
    /**
     * Handle of the createPoll request in flight. It is non-null from the call until the response
     * callback clears it, and submitPoll returns early while it is set, so only one creation
     * request runs at a time.
     */
    private RequestHandle pendingRequest;

    /**
     * onPollCreated receives the locally built message, and onPollFailed runs when the response is
     * null, flagged as an error or has no poll_id; both are posted to the main thread.
     */
    public interface PollListener {
        void onPollCreated(PollMessage poll);

        void onPollFailed();
    }

    public PollListener listener;

    public PollCreateView(@NonNull Context context) {
        super(context);
    }

    /**
     * Converts every dp size to pixels once, then assigns params to each child; it dereferences
     * every child view, so initContext calls it only after all of them exist.
     */
    private void applyLayoutParams() {
        int NAV_BAR_HEIGHT = 56;
        int itemHeight = 44, margin = 15, QUESTION_HEIGHT = 128;

        itemHeight = dpToPx(itemHeight);
        margin     = dpToPx(margin);
        NAV_BAR_HEIGHT = dpToPx(NAV_BAR_HEIGHT);
        QUESTION_HEIGHT = dpToPx(QUESTION_HEIGHT);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(contentParams);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The bottom inset reserves room for the create button plus a margin above and below it,
        // e.g. 44dp + 2 × 15dp = 74dp, so the last rows can scroll clear of the button.
        scrollParams.setMargins(0, NAV_BAR_HEIGHT,0,itemHeight + margin * 2);
        scrollView.setLayoutParams(scrollParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(28));
        titleParams.topMargin = margin;
        titleParams.setMarginStart(margin);
        title.setLayoutParams(titleParams);

        LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, QUESTION_HEIGHT);
        questionParams.setMarginStart(margin);
        questionParams.setMarginEnd(margin);
        questionParams.topMargin = dpToPx(8);
        // This sets gravity on the scroll view's params, which are already applied, not on
        // questionParams for the question input.
        scrollParams.gravity = Gravity.START;
        questionInput.setLayoutParams(questionParams);
        questionInput.getInputText().setGravity(Gravity.START);

        getScreenHeight();

        // The panel receives -2, the same value as WRAP_CONTENT, instead of a measured height.
        // layoutViews must run after this so the panel sizes itself to its rows.
        optionsList.setAvailableHeight(-2);
        optionsList.layoutViews();
        LinearLayout.LayoutParams optionsListParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        optionsListParams.setMarginStart(margin);
        optionsListParams.setMarginEnd(margin);
        optionsListParams.topMargin = margin;
        optionsList.setLayoutParams(optionsListParams);

        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pollSettings.setLayoutParams(settingsParams);

        // The button lives in the outer FrameLayout with bottom gravity, not in the scrolling
        // column, so it stays pinned while the content scrolls.
        FrameLayout.LayoutParams createButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        createButtonParams.setMarginStart(margin);
        createButtonParams.setMarginEnd(margin);
        createButtonParams.gravity = Gravity.BOTTOM;
        createButtonParams.bottomMargin = margin;
        createButton.setLayoutParams(createButtonParams);

    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        float radius;
        scrollView = new NestedScrollView(context);
        scrollView.setNestedScrollingEnabled(true); // Assurer que le scrolling imbriqué est activé
        addView(scrollView);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);

        title = new TextView(context);
        title.setText(localize("ask_a_question"));
        applyFont(title, 5, 20, getColor("navigation_title"));
        content.addView(title);

        questionInput = new TextInputView(context);
        questionInput.showBottomLine = Boolean.FALSE;
        // The question is capped at 70 characters.
        questionInput.setMaxLength(70);

        radius = dpToPx(12);
        questionBackground = new GradientDrawable();
        questionBackground.setStroke(dpToPx(1), getColor("edit_text_border"));
        questionBackground.setColor(getColor("app_bg"));
        questionBackground.setCornerRadius(radius);

        questionInput.setBackground(questionBackground);
        questionInput.setPlaceHolder(localize("enter_text"));
        // Multi-line input with top-start gravity, so typing begins in the upper corner of the
        // 128dp box rather than vertically centred.
        questionInput.getInputText().setSingleLine(false);
        questionInput.getInputText().setGravity(Gravity.TOP | Gravity.START);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(dpToPx(18), dpToPx(14), dpToPx(18), 0);
        questionInput.getInputText().setLayoutParams(layoutParams);
        applyFont(questionInput.getInputText(), Typeface.NORMAL, 16, getColor("settings_title"));
        questionInput.getInputText().setHintTextColor(getColor("about_color"));
        questionInput.getInputText().setGravity(Gravity.TOP | Gravity.START);
        // Each of the three callbacks re-evaluates the form, so the create button's state follows
        // the question as it is typed or cleared.
        questionInput.getInputText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                createButton.setEnabledState(isFormValid());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                createButton.setEnabledState(isFormValid());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                createButton.setEnabledState(isFormValid());
            }
        });
        content.addView(questionInput);


        optionsList = new PollOptionsPanel(context);
        content.addView(optionsList);

        // Adding or removing an option row changes the options view's bounds, so this listener is
        // how option edits re-evaluate the create button.
        optionsList.optionsView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                createButton.setEnabledState(isFormValid());
            }
        });
        settingsRow = new LabeledButton(context);
        settingsRow.setText(localize("poll_settings"));

        applyFont(settingsRow.getLabel(), Typeface.NORMAL, 18, getColor("text_color"));
        pollSettings = new PollView(getContext());
        // The inline settings panel writes its values straight into this view's fields on submit.
        pollSettings.setOnSubmitListener(new PollView.OnPollSubmitListener() {
            @Override
            public void submit(String endDate, boolean multiVote, boolean addOptions) {
                pollEndDate = endDate;
                PollCreateView.this.multiVote = multiVote;
                PollCreateView.this.addOptions = addOptions;
            }
        });
        settingsRow.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView button) {
                // The date picker is reset before the panel is shown in the popup overlay, and a
                // fresh submit listener is attached that writes the same three fields.
                pollSettings.resetDatePicker();
                PopupOverlay.getInstance().showAttachment(pollSettings.setOnSubmitListener(new PollView.OnPollSubmitListener() {
                    @Override
                    public void submit(String endDate, boolean multiVote, boolean addOptions) {
                        pollEndDate = endDate;
                        PollCreateView.this.multiVote = multiVote;
                        PollCreateView.this.addOptions = addOptions;
                    }
                }));

            }
        });
        content.addView(pollSettings);

        createButton = new ThemedButton(context);
        createButton.setText(localize("create_poll"));
        createButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView button) {

                submitPoll();
            }
        });
        // Added to this view directly, after the scroll view, so it draws above the scrolling
        // content.
        addView(createButton);

        setBackgroundColor(getColor("background_color"));
        applyLayoutParams();
    }

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);

        // nav bar item 13 opens the poll settings with the current values
        if (id != 13)
            return;

        PollView poll = new PollView(getContext());
        poll.setOnSubmitListener(new PollView.OnPollSubmitListener() {
            @Override
            public void submit(String endDate, boolean multiVote, boolean addOptions) {
                pollEndDate = endDate;
                PollCreateView.this.multiVote = multiVote;
                PollCreateView.this.addOptions = addOptions;
            }
        });
        // The current values are packed for PollView.setData so the pushed settings view opens
        // prefilled; pollEndDate may be null at this point.
        JSONObject dataObj = new JSONObject();
        JsonUtils.putString(dataObj, "pollEndDate", pollEndDate);
        JsonUtils.putObject(dataObj, "enableMultiVote", multiVote);
        JsonUtils.putObject(dataObj, "enableAddOptions", addOptions);

        poll.setData(dataObj);
        setNavigationViewItemState(poll, true);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (mNavigationView != null)
            mNavigationView.showBackButton();
        if (title != null)
            title.setTextColor(getColor("navigation_title"));
        if (questionBackground != null) {
            questionBackground.setStroke(dpToPx(1), getColor("edit_text_border"));
            questionBackground.setColor(getColor("app_bg"));
            if (questionInput != null)
                questionInput.setBackground(questionBackground);
        }
        if (questionInput != null) {
            questionInput.getInputText().setTextColor(getColor("settings_title"));
            questionInput.getInputText().setHintTextColor(getColor("about_color"));
        }
        if (settingsRow != null) {
            settingsRow.getLabel().setTextColor(getColor("text_color"));
        }
        if (optionsList != null) {
            optionsList.onThemeChanged(theme);
        }
        setBackgroundColor(getColor("background_color"));
    }

    /**
     * The switches in pollSettings override whatever the submit callbacks stored, and turning off
     * the end switch clears pollEndDate. Validation repeats isFormValid but shows an alert. Every
     * option needs a non-empty name, and one blank row aborts the whole submission: with ["Yes",
     * "", "No"] the loop stops at index 1 and no request is sent.
     */
    public void submitPoll() {
        multiVote = pollSettings.multiVoteSwitch.getSwitchValue();
        addOptions = pollSettings.addOptionsSwitch.getSwitchValue();
        if (!pollSettings.pollEndsSwitch.getSwitchValue()) {
            pollEndDate = null;
        }

        String pollName = questionInput.getText();
        if (pollName ==  null || pollName.isEmpty()) {
            App.instance.showAlertPopup(localize("poll_name_required"));
            return;
        }
        JSONArray chosenOptions = optionsList.getChosenOptions();
        if (chosenOptions == null || (chosenOptions.length() == 0)) {
            App.instance.showAlertPopup(localize("you_need_to_fill_all_options"));
            return;
        }

        int numOpt = chosenOptions.length();

        // These two lists are parallel, one entry per option at the same index; an option without
        // an image contributes an empty string to images, because optString returns "" for a
        // missing key.
        List<String> options = new ArrayList<>();
        List<String> images = new ArrayList<>();
        JSONArray pollOptionArray = new JSONArray();

        for (int i = 0; i < numOpt; i++) {
            JSONObject pollObj = chosenOptions.optJSONObject(i);
            if (pollObj != null && !pollObj.optString("name").isEmpty()) {

                JSONObject pollOptionObj = new JSONObject();
                JsonUtils.putString(pollOptionObj, "name", pollObj.optString("name"));
                JsonUtils.putString(pollOptionObj, "image", pollObj.optString("image"));
                JsonUtils.putObject(pollObj, "voters", new JSONArray());
                options.add(pollObj.optString("name"));
                images.add(pollObj.optString("image"));

                pollOptionArray.put(pollOptionObj);

            } else {
                App.instance.showAlertPopup(localize("you_need_to_fill_all_options"));
                return;
            }
        }

        // The button is disabled and the loader shown before the request, so a second tap cannot
        // start another submit from the UI.
        createButton.setEnabledState(false);
        LoaderPopupView.getInstance().showOnMainThread(new LoaderPopupView.DismissCallback() {
            @Override
            public void onTimeout() {

            }
        });

        if (pendingRequest != null)
            return;

        // Of the three settings, only multiVote is passed to the server call; the end date and the
        // add-options flag go only into the local PollMessage built from the response.
        pendingRequest = ServiceManager.getInstance().contactManager.createPoll(pollName, pollOptionArray, multiVote, new JsonObjectListener() {

            @Override
            public void onJsonObject(JSONObject data) {
                // Cleared first so that a later submit is not blocked, whatever the outcome.
                pendingRequest = null;
                if (
                        data == null ||
                                data.optBoolean("error") ||
                                data.optString("poll_id").isEmpty()
                ) {
                    postToMainThread(() -> notifyPollFailed());
                    return;
                }

                PollMessage pollMessage = new PollMessage();
                pollMessage.setPollID(data.optString("poll_id"));
                if (pollEndDate != null)
                    pollMessage.setPollEndDate(pollEndDate);
                else
                    pollMessage.setPollEndDate("0");

                // The booleans are stored as the strings "1" and "0" in the message model.
                pollMessage.setAllowNewOptions(addOptions ? "1" : "0");
                pollMessage.setAllowMultiVote(multiVote ? "1" : "0");
                pollMessage.setDate(new Date());
                pollMessage.setPollImages(images);
                // The creator is the current username with its domain stripped, the same form
                // setChatID uses for members.
                pollMessage.setPollCreator(MessageHelper.stripDomain(Core.INSTANCE.getUsername()));

                PollMessageModel pollMessageModel = new PollMessageModel();
                pollMessageModel.setPollID(data.optString("poll_id"));
                pollMessageModel.setPollOptions(options);
                pollMessageModel.setPollChoicesImages(images);
                pollMessageModel.setPollQuestion(pollName);

                pollMessage.setPollMessage(pollMessageModel);
                pollMessage.setPollType("poll_message");

                // The response callback may arrive off the main thread, so the loader, navigation
                // and listener work is posted there.
                postToMainThread(() -> {
                    notifyPollCreated(pollMessage);
                });
            }

            // Hides the loader and calls setNavigationFlag(true), the same step the success path
            // takes when no chat view is registered, before telling the listener.
            private void notifyPollFailed() {
                LoaderPopupView.getInstance().hide();
                setNavigationFlag(true);
                if (listener != null)
                    listener.onPollFailed();
            }

            // Returns to the chat view held by ChatContactManager when there is one, otherwise
            // calls setNavigationFlag(true), then delivers the message to the listener.
            private void notifyPollCreated(PollMessage pollMessage) {
                LoaderPopupView.getInstance().hide();
                ChatView chatView = ChatContactManager.getInstance().chatView;
                if (chatView != null) {
                    setNavigationViewItem(chatView, false);
                } else {
                    setNavigationFlag(true);
                }
                if (listener != null)
                    listener.onPollCreated(pollMessage);
            }
        });
    }

    /**
     * Replaces chatMembers on every call; a group with no members, or a null lookup result, leaves
     * an empty array.
     */
    public void setChatID(String groupId) {
        List<GroupUser> members = DatabaseHub.groupUserManager.findGroupUsers(groupId);
        chatMembers = new JSONArray();
        if (members != null && members.size() > 0) {
            int len = members.size();
            for (int i = 0; i < len; i++) {
                String user = members.get(i).getJid();
                chatMembers.put(MessageHelper.stripDomain(user));
            }
        }
    }

    /**
     * Runs the same checks as submitPoll without alerts: true only when the question is non-empty,
     * at least one option exists and every option has a non-empty name.
     */
    public boolean isFormValid() {
        String pollName = questionInput.getText();
        if (pollName ==  null || pollName.isEmpty()) {
            return false;
        }
        JSONArray chosenOptions = optionsList.getChosenOptions();
        if (chosenOptions == null || (chosenOptions.length() == 0)) {
            return false;
        }

        int numOpt = chosenOptions.length();

        for (int i = 0; i < numOpt; i++) {
            JSONObject pollObj = chosenOptions.optJSONObject(i);
            if (pollObj == null || pollObj.optString("name").isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("create_poll"),true);

        // On appearing, the button is shown at full opacity when the form is valid and dimmed to
        // 40% otherwise.
        if (isFormValid())
            createButton.setAlpha(1.0f);
        else
            createButton.setAlpha(0.4f);

    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Drops the keyboard listener when the screen goes away.
        removeKeyboardListener();
    }
}
