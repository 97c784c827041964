/*
 * Shows one poll as a screen: it binds a poll message, or builds one from a stored Poll record in
 * setPoll, fetches the current choices and voters from the backend, and lets the user vote, add
 * options, share, end or delete the poll. setMessage picks the cell type and which buttons show.
 * loadPollFromServer and the vote and add-option requests refill choices, and refreshVotes turns
 * choices into selectedVotesMap, rewrites stored poll messages and rebinds. Network callbacks hop
 * back through postToMainThread before touching views, and pollRequest stays non-null while a
 * fetch or vote is pending, which blocks new ones.
 */
package com.ixnenex.octochat.views.chat.polls;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.CompletionCallback;
import app.call.RpcManager;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.chat.send.ChatController;
import app.image.RequestHandle;
import app.core.DbUtils;
import app.config.ThemeHelper;
import app.touch.RecyclerTouchListener;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.Poll;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.polls.cells.PollCell;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Poll voting screen view.
 * Responsible for loading poll data, rendering vote options,
 * and allowing the current user to submit their votes.
 */
public class PollChatView extends NavBarMenuView implements Core.MessagesObserver {

    /**
     * Root content frame holding the options list, the add-option, submit and done buttons and the
     * status text; hidePollContent sets it GONE during loading and showPollContent makes it
     * visible again only when loadFailed is false.
     */
    protected FrameLayout container;
    /**
     * Options list; it keeps its own set of tapped votes (getSelectedVotes), separate from
     * selectedVotesMap, which holds the choices the server already records for the current user.
     */
    protected PollView2 optionsView;
    /**
     * Option-entry view whose limits and height are set from remainingOptionSlots in layoutViews
     * and getAvailableHeight; setMessage hides it on every bind.
     */
    protected PollOptionsView imageOptionsView;
    protected ThemedButton addOptionButton;
    protected ThemedButton submitButton;
    protected ThemedButton doneButton;
    protected TextView statusText;

    /**
     * Cell size for the current cellType, set in setMessage from VoteCellFactory; while it is null
     * getAvailableHeight returns 0.
     */
    private Size cellSize;
    private int optionSpacing;
    private VoteCellFactory.CellType cellType;
    /**
     * Handle of the pending fetch or vote request, set when the request starts and cleared first
     * thing in its listener. While non-null, submitVote returns early and viewWillAppear skips its
     * fetch; the add-option request does not set it.
     */
    private RequestHandle pollRequest;
    /**
     * One-shot flag: set after a successful vote or when the shown poll is deleted, then the next
     * setMessage shows statusText and resets it to false.
     */
    private boolean hasVoted;
    /**
     * Free option slots, ten minus the options already present, recomputed in layoutViews and
     * getAvailableHeight.
     */
    private int remainingOptionSlots;
    private Message pollMessage;
    private Poll poll;
    /**
     * True when the body has poll_multivote equal to "1"; when false, a tap clears the list's
     * earlier selection before toggling the tapped option.
     */
    private boolean allowMultipleVotes;
    /**
     * When true, setMessage treats the poll as ended and shows result cells.
     */
    private boolean showResults;

    /**
     * Choice objects the current user has voted for, rebuilt from selectedVotesMap at the end of
     * refreshVotes and handed to the options list.
     */
    private JSONArray selectedChoices;
    /**
     * Server-side choice objects, each with name, image and a voters array of user ids; replaced
     * wholesale by every fetch or vote response and edited in place by submitVotes.
     */
    private JSONArray choices;
    /**
     * Choices the server records a vote for by the current user, keyed by choice name. Once
     * non-empty, taps on the list are ignored and setMessage switches to results mode.
     */
    private JSONObject selectedVotesMap;
    /**
     * Set when the last fetch returned an error or an unparsable data field; keeps the container
     * hidden and lets retryLoadIfNeeded apply the navigation flag.
     */
    private boolean loadFailed;
    /**
     * True when poll_addNewOptions is "1", then forced false by setMessage for ended polls or when
     * the current user is not the poll creator.
     */
    private boolean allowNewOptions;
    private AChat currentChat;
    private ChatModel chatModel;
    /**
     * Title from setTitle; viewWillAppear falls back to the localized "vote" text when it is null
     * or empty.
     */
    private String customTitle;

    /**
     * @brief Constructs the poll view.
     *
     * @param context Android context used to create UI components.
     */
    public PollChatView(@NonNull Context context) {
        super(context);
    }

    /**
     * @brief Adds a selected vote to the local cache if it is not already
     *        present.
     *
     * This keeps track of the user’s chosen option during the current session.
     *
     * @param vote JSON representation of the selected vote.
     */
    private void addSelectedVote(JSONObject vote) {
        // The map is created lazily so the has() check below works even before refreshVotes has
        // reset it. When two votes share a name, only the first one is kept.
        if (selectedVotesMap == null) {
            selectedVotesMap = new JSONObject();
        }

        // Votes without a name are dropped because the name is the map key.
        if (vote == null || vote.optString("name").isEmpty()) {
            return;
        }

        String name = vote.optString("name");
        if (!selectedVotesMap.has(name)) {
            JsonUtils.putJsonObject(selectedVotesMap, name, vote);
        }
    }

    /**
     * @brief Recomputes poll choices and local selections from current message
     * state.
     *
     * When {@code updateServer} is true, other stored messages of the same poll
     * also receive the updated options and images.
     *
     * @param updateServer True to propagate options to other stored poll messages.
     */
    private void refreshVotes(boolean updateServer) {
        // Both are reset before the empty check, so a poll with no choices ends with no local
        // selection; the early return also skips syncing the list at the end.
        selectedChoices = new JSONArray();
        selectedVotesMap = new JSONObject();

        if (choices == null || choices.length() <= 0) {
            return;
        }

        int count = choices.length();
        // Each voter id is matched against this raw preference username, ignoring case, and one
        // matching entry marks the whole choice as selected.
        String currentUserId = AppPreferences.instance.getUsername();

        List<String> options = new ArrayList<>();
        List<String> choicesImages = new ArrayList<>();

        // Example: choices [{name:"A",voters:["bob"]},{name:"B",voters:[]}] with current user bob
        // give options ["A","B"], images ["",""] and a map holding only A. Items with no name are
        // left out of options, images and the map alike, so options and images stay the same
        // length.
        for (int i = 0; i < count; i++) {
            JSONObject voteJSONItem = choices.optJSONObject(i);
            if (voteJSONItem == null || voteJSONItem.optString("name").isEmpty()) {
                continue;
            }
            String name = voteJSONItem.optString("name");
            options.add(name);
            choicesImages.add(voteJSONItem.optString("image"));

            JSONArray votersArray = voteJSONItem.optJSONArray("voters");
            if (votersArray != null && votersArray.length() > 0) {
                int votersCount = votersArray.length();
                for (int j = 0; j < votersCount; j++) {
                    String voteId = votersArray.optString(j);
                    if (currentUserId != null && currentUserId.equalsIgnoreCase(voteId)) {
                        addSelectedVote(voteJSONItem);
                    }
                }
            } else {
                // The map was reset at the start, so this removal only drops an entry added by an
                // earlier item of the same name.
                if (selectedVotesMap != null && selectedVotesMap.has(voteJSONItem.optString("name"))) {
                    selectedVotesMap.remove(voteJSONItem.optString("name"));
                }
            }
        }

        // Synchronize poll message JSON body with the refreshed options.
        MessageDetail pollMessageDetail = MessageBodyHelper.parseMessageDetail(pollMessage);

        // The parsed detail is written back with the new option names and images, then setMessage
        // rebinds so cell type, buttons and results mode follow the just rebuilt selectedVotesMap.
        if (pollMessage != null && pollMessageDetail != null) {
            String poll_id = pollMessageDetail.getPollMessage().getPollID();
            pollMessageDetail.getPollMessage().setPollOptions(options);
            pollMessageDetail.getPollMessage().setPollChoicesImages(choicesImages);
            pollMessage.setMsgBody(MessageFactory.createGson().toJson(pollMessageDetail));

            setMessage(pollMessage);

            // The chat id falls back to chatModel when the message has no chat user;
            // savePollFromDetail then stores the poll under that id.
            String currentChatID = pollMessage.getChatUser();
            if (currentChatID == null && chatModel != null) {
                currentChatID = chatModel.getId();
            }

            DatabaseHub.pollManager.savePollFromDetail(currentChatID, pollMessageDetail.getPollCreator(), pollMessage.getMid(), pollMessage.getMsgTime(), pollMessageDetail);

            // Only when a current chat is set: the stored copy of this message is reread to
            // recover the poll creator, the body is reserialized with it and saved, and the open
            // chat view, if any, updates that message.
            if (currentChat != null) {
                Message pollMsg = DatabaseHub.messageRepository
                        .findMessageById(pollMessage.getMid());
                String poll_username = ChatMessageManager.getInstance().getPollCreator(pollMsg);

                if (poll_username != null && !poll_username.isEmpty()) {
                    pollMessageDetail.setPollCreator(poll_username);
                }

                pollMessage.setMsgBody(MessageFactory.createGson().toJson(pollMessageDetail));
                DatabaseHub.messageRepository.updateMessage(pollMessage);

                if (ChatContactManager.getInstance().chatView != null) {
                    ChatContactManager.getInstance().chatView.updateMessageWith(pollMessage, true);
                }
            }

            // Propagate options to other stored messages of the same poll.
            if (updateServer) {
                // Only the add-option path passes true. Every other stored poll_message in the
                // chat carrying the same poll id, with a type of poll_message or poll_update, gets
                // the same options and images, is saved and redrawn; the bound message is skipped
                // by id because it was already written above.
                String chatId = pollMessage.getChatUser();
                if (chatId == null && poll != null) {
                    chatId = poll.getGroupID();
                }

                List<Message> messages = DatabaseHub.messageRepository
                        .getMessagesOfType(chatId, "poll_message");
                if (messages != null && messages.size() > 0) {
                    for (Message msg : messages) {
                        String msgID = msg.getMid();
                        if (msgID != null && msgID.equals(pollMessage.getMid())) {
                            continue;
                        }
                        // Bodies that do not parse, or have no poll part, are skipped so one bad
                        // message does not stop the loop.
                        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
                        if (detail == null) {
                            continue;
                        }
                        PollMessageModel pollMessageModel = detail.getPollMessage();
                        if (pollMessageModel == null) {
                            continue;
                        }
                        String mPollId = pollMessageModel.getPollID();
                        if (mPollId != null && mPollId.equals(poll_id) && msg.getBodyObject() != null
                                && ("poll_message".equalsIgnoreCase(msg.getMsgType())
                                || "poll_update".equalsIgnoreCase(msg.getMsgType()))) {
                            pollMessageModel.setPollChoicesImages(choicesImages);
                            pollMessageModel.setPollOptions(options);
                            msg.setMsgBody(MessageFactory.createGson().toJson(detail, MessageDetail.class));
                            DatabaseHub.messageRepository.updateMessage(msg);
                            if (ChatContactManager.getInstance().chatView != null) {
                                ChatContactManager.getInstance().chatView.updateMessageWith(msg, true);
                            }
                        }
                    }
                }
            }
        }

        // Runs even when the message could not be parsed, so the list selection always reflects
        // the rebuilt map before the adapter redraws.
        selectedChoices = getSelectedChoicesFromVotesMap();
        optionsView.setSelectedItems(selectedChoices);
        optionsView.getAdapter().notifyDataSetChanged();
    }

    /**
     * @brief Loads the latest poll definition and votes from the backend.
     *
     * On success, updates local state and refreshes poll rendering.
     * On failure, marks the load as failed and applies the navigation flag.
     */
    private void loadPollFromServer() {
        // The flag is cleared and the content hidden behind the loader before the request starts;
        // both outcomes below bring the loader down again through scheduleShowContent.
        loadFailed = false;
        scheduleHideContent();

        // The poll id is read from the bound message body, so pollMessage must be set before this
        // runs.
        JSONObject msgJSONBody = MessageBodyHelper.getPollMessage(pollMessage);
        pollRequest = ServiceManager.getInstance().contactManager.getPoll(
                msgJSONBody.optString("poll_id"),
                new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        // Cleared before anything else so submitVote and the next viewWillAppear
                        // can start requests again, even after a failure.
                        pollRequest = null;
                        loadFailed = false;

                        // Error or missing response: loadFailed makes showPollContent hide the
                        // loader but keep the container hidden, and the navigation flag is
                        // applied.
                        if (jsonObject == null || jsonObject.optBoolean("error")) {
                            loadFailed = true;
                            scheduleShowContent();
                            setNavigationFlag(true);
                            return;
                        }

                        // The payload sits as a JSON string under data, so it is parsed a second
                        // time; a parse failure is handled like an error response.
                        JSONObject pollJSON = JsonUtils.parseJsonObject(jsonObject.optString("data"));
                        if (pollJSON == null) {
                            loadFailed = true;
                            scheduleShowContent();
                            setNavigationFlag(true);
                            return;
                        }

                        // A missing choices key leaves null here, which makes refreshVotes clear
                        // the local selection.
                        choices = pollJSON.optJSONArray("choices");
                        // The listener may run off the main thread, so the view work is posted.
                        PollChatView.this.postToMainThread(() -> onPollRefreshed());
                    }

                    /**
                     * @brief Applies the latest fetched vote state and rebuilds
                     *        options rendering.
                     */
                    private void onPollRefreshed() {
                        // Passing false keeps the rewrite to this message only. When the fetched
                        // choices show the user already voted, setMessage runs again so result
                        // cells and the done button take over, then layout and visibility follow.
                        PollChatView.this.refreshVotes(false);

                        if (selectedVotesMap != null && selectedVotesMap.length() > 0) {
                            PollChatView.this.setMessage(pollMessage);
                        }

                        PollChatView.this.layoutViews();
                        scheduleShowContent();
                    }
                });
    }

    /**
     * @brief Determines whether poll voting has ended.
     *
     * @param strPollEndDate Poll end date in millis string.
     * @return True when the poll is no longer accepting votes.
     */
    private boolean isPollEnded(String strPollEndDate) {
        // Two end dates are checked: the string passed in, from the message body, and the stored
        // Poll record's date. Either being a positive millisecond time before now marks the poll
        // ended; zero, negative or non-numeric values mean no end. A value accepted as a double is
        // parsed as one and truncated, so "1500.9" becomes 1500.
        boolean isPollEnded = false;

        boolean isDouble = JsonUtils.isDouble(strPollEndDate);
        boolean isLong = JsonUtils.isLong(strPollEndDate);

        if (isLong || isDouble) {
            long endDate;

            if (isDouble) {
                endDate = Double.valueOf(strPollEndDate).longValue();
            } else {
                endDate = Long.valueOf(strPollEndDate).longValue();
            }

            if (endDate > 0 && endDate < (new Date()).getTime()) {
                isPollEnded = true;
            }
        }

        // The stored record can only turn the result to ended, never back, because the flag is
        // never reset to false.
        if (poll != null) {
            strPollEndDate = poll.getPollEndDate();

            isDouble = JsonUtils.isDouble(strPollEndDate);
            isLong = JsonUtils.isLong(strPollEndDate);

            if (isLong || isDouble) {
                long endDate;

                if (isDouble) {
                    endDate = Double.valueOf(strPollEndDate).longValue();
                } else {
                    endDate = Long.valueOf(strPollEndDate).longValue();
                }

                if (endDate > 0 && endDate < (new Date()).getTime()) {
                    isPollEnded = true;
                }
            }
        }

        return isPollEnded;
    }

    /**
     * @brief Displays loaded poll content and hides loader overlays.
     */
    private void showPollContent() {
        // The loader is always hidden; a failed load leaves the container hidden so no stale
        // options show.
        LoaderPopupView.getInstance().hide();
        if (!loadFailed) {
            container.setVisibility(VISIBLE);
        }
    }

    /**
     * @brief Refreshes poll list state after destructive operations.
     */
    private void onPollsRefreshed() {
        // Used when a delete found nothing to resend: hides the loader, asks listeners to refresh
        // poll lists and applies the navigation flag.
        LoaderPopupView.getInstance().hide();
        NotificationHub.dispatch("REFRESH_POLLS", true);
        setNavigationFlag(true);
    }

    /**
     * @brief Marks current poll view as deleted when incoming event targets same
     *        poll id.
     *
     * @param pollId Current poll id.
     * @param pollIdToDelete Poll id from deletion event.
     */
    private void markPollDeleted(String pollId, String pollIdToDelete) {
        // Only acts when the deleted poll is the one shown. hasVoted is set so the next setMessage
        // keeps the deletion text visible.
        if (pollId != null && pollId.equals(pollIdToDelete)) {
            submitButton.setEnabledState(false);
            statusText.setText(localize("poll_was_deleted"));
            statusText.setVisibility(View.VISIBLE);
            hasVoted = true;
        }
    }

    /**
     * @brief Hides poll content area while loader overlay is shown.
     */
    private void hidePollContent() {
        // Reached through scheduleHideContent, so it runs on the main thread even when a fetch
        // starts from a notification.
        container.setVisibility(GONE);
        LoaderPopupView.getInstance().showOnMainThread(null);
    }

    /**
     * @brief Applies the navigation flag when the first load failed and no
     *        request is currently active.
     */
    private void retryLoadIfNeeded() {
        // Runs 500 ms after viewWillAppear; it starts no request and only applies the navigation
        // flag when the earlier fetch already finished and failed.
        if (loadFailed && pollRequest == null) {
            setNavigationFlag(true);
        }
    }

    /**
     * @brief Lays out content view and vote action buttons.
     */
    private void layoutViews() {
        // All sizes are pixels converted from dp: a 15 dp margin, 50 dp button rows, and a
        // container top offset of 71 dp, the 56 dp bar plus one margin.
        int margin = dpToPx(15);
        int buttonHeight = dpToPx(50);
        int topContainer = margin + dpToPx(56);

        // Setting up container layout.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        containerParams.topMargin = topContainer;

        container.setLayoutParams(containerParams);

        // Poll options list.
        FrameLayout.LayoutParams pollOptionsParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The list reserves one button row (margin plus button, 65 dp) at the bottom, or two rows
        // (130 dp) when the add-option button shows together with a visible submit button or a
        // visible done button.
        pollOptionsParams.bottomMargin = margin + buttonHeight;

        if (addOptionButton != null && !addOptionButton.isHidden()) {
            if (submitButton != null && submitButton.isHidden()) {
                pollOptionsParams.bottomMargin = margin + buttonHeight;
            } else {
                pollOptionsParams.bottomMargin = (margin + buttonHeight) * 2;
            }
            if (doneButton != null && !doneButton.isHidden()) {
                pollOptionsParams.bottomMargin = (margin + buttonHeight) * 2;
            }
        }

        optionsView.setMargins(optionSpacing, dpToPx(16));
        optionsView.setLayoutParams(pollOptionsParams);

        int availableHeight = getAvailableHeight();
        int height = 0;
        int cHeight = 0;
        JSONObject currentPoll = MessageBodyHelper.getPollMessage(pollMessage);

        // Runs only when the body carries poll_images and new options are allowed. Example: 4
        // images with a 60 dp cell height add 240 dp to topContainer, capped at the available
        // height, leave 6 free slots and give the option view 480 dp. With 10 or more images no
        // slots remain and height stays 0.
        if (currentPoll != null && currentPoll.has("poll_images") && allowNewOptions) {
            JSONArray images = currentPoll.optJSONArray("poll_images");
            int count = images.length();
            cHeight = dpToPx(cellSize.getHeight()) * count;

            if (availableHeight < cHeight) {
                topContainer = topContainer + availableHeight;
            } else {
                topContainer = topContainer + cHeight;
            }

            remainingOptionSlots = 10 - count;
            if (remainingOptionSlots > 0) {
                imageOptionsView.setLimits(1, remainingOptionSlots);
                height = dpToPx(80) * remainingOptionSlots;
                imageOptionsView.setAvailableHeight(height);
            }

        }

        // Height is 0 when the image block above was skipped or left no free slots.
        FrameLayout.LayoutParams imageOptionsParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);

        imageOptionsParams.topMargin = topContainer;
        imageOptionsParams.leftMargin = margin;
        imageOptionsParams.rightMargin = margin;

        if (!addOptionButton.isHidden()) {
            dpToPx(80);
        }

        FrameLayout.LayoutParams addOptionButtonParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);

        addOptionButtonParams.bottomMargin = margin;
        addOptionButtonParams.leftMargin = margin;
        addOptionButtonParams.rightMargin = margin;
        addOptionButtonParams.gravity = Gravity.BOTTOM;

        addOptionButton.setLayoutParams(addOptionButtonParams);
        addOptionButton.getLabel().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams submitButtonParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
        submitButtonParams.gravity = Gravity.BOTTOM;

        // Submit sits above the add-option row when that button shows, 15 + 50 + 15 = 80 dp from
        // the bottom, otherwise 15 dp. The done button shares the same params, so it takes the
        // same spot.
        if (addOptionButton != null && !addOptionButton.isHidden()) {
            submitButtonParams.bottomMargin = margin + buttonHeight + margin;
        } else {
            submitButtonParams.bottomMargin = margin;
        }

        submitButtonParams.leftMargin = margin;
        submitButtonParams.rightMargin = margin;

        submitButton.setLayoutParams(submitButtonParams);
        doneButton.setLayoutParams(submitButtonParams);

        // margin is reused as the submit button's bottom offset so the status text sits one button
        // height above it, e.g. 80 + 50 = 130 dp when add-option shows.
        margin = submitButtonParams.bottomMargin;

        // Setting Status Text Layout and Params
        FrameLayout.LayoutParams statusTextParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);

        statusTextParams.gravity = Gravity.BOTTOM;
        statusTextParams.bottomMargin = margin + buttonHeight;
        statusTextParams.leftMargin = dpToPx(15);
        statusTextParams.rightMargin = dpToPx(15);

        statusText.setLayoutParams(statusTextParams);
        statusText.setGravity(Gravity.CENTER);
    }

    /**
     * @brief Applies vote response payload and refreshes options display.
     *
     * @param jsonObject Server vote response.
     * @param updateServer True to propagate options to other stored poll messages.
     */
    private void applyVoteResponse(JSONObject jsonObject, boolean updateServer) {
        // Error responses are ignored silently; the data field holds the poll as a JSON string, as
        // in loadPollFromServer.
        if (jsonObject == null || jsonObject.optBoolean("error")) {
            return;
        }

        JSONObject pollJSON = JsonUtils.parseJsonObject(jsonObject.optString("data"));
        if (pollJSON == null) {
            return;
        }

        // choices is replaced before refreshVotes, which rebuilds the selection, rewrites stored
        // messages and rebinds; layoutViews then repositions the buttons that setMessage may have
        // shown or hidden.
        choices = pollJSON.optJSONArray("choices");
        refreshVotes(updateServer);
        layoutViews();
    }

    /**
     * @brief Submits selected votes to backend and syncs local poll state.
     *
     * @param selection Selected vote objects.
     */
    private void submitVotes(JSONArray selection) {
        // An empty selection only hides the loader that submitVote showed.
        if (selection == null || selection.length() == 0) {
            LoaderPopupView.getInstance().hide();
            return;
        }


        int selectedAmount = selection.length();
        // Selected names go into a map so each choice below can test membership with one lookup;
        // objects without a name are skipped.
        JSONObject selectionMap = new JSONObject();
        for (int i = 0; i < selectedAmount; i++) {
            JSONObject selectedObject = selection.optJSONObject(i);
            if (selectedObject != null && selectedObject.has("name")) {
                JsonUtils.putJsonObject(selectionMap, selectedObject.optString("name"), selectedObject);
            }
        }

        // The full choice list is resent with only the current user's entries changed. Example: A
        // voters ["x"], B voters ["me"], selection {A}: A becomes ["x","me"] and B becomes []. A
        // choice already holding the user is not added twice. Choice objects are edited in place,
        // so choices mirrors the request before any response arrives.
        JSONArray choicesArray = new JSONArray();
        if (choices != null && choices.length() > 0) {
            int amount = choices.length();
            for (int i = 0; i < amount; i++) {
                JSONObject jsonObject = choices.optJSONObject(i);
                if (jsonObject != null) {
                    String choiceName = jsonObject.optString("name");
                    JSONArray votersJSONArray = jsonObject.optJSONArray("voters");
                    if (votersJSONArray == null) {
                        votersJSONArray = new JSONArray();
                    }
                    boolean found = false;
                    int votersAmount = votersJSONArray.length();
                    // The username is stripped of its domain before it is matched and stored as a
                    // voter.
                    String currentUser = MessageHelper.stripDomain(AppPreferences.instance.getUsername());

                    for (int j = 0; j < votersAmount; j++) {
                        if (votersJSONArray.optString(j).equalsIgnoreCase(currentUser)) {
                            found = true;
                            break;
                        }
                    }

                    if (selectionMap.has(choiceName)) {
                        if (!found) {
                            votersJSONArray.put(currentUser);
                        }
                    } else {
                        if (found) {
                            votersJSONArray = JsonUtils.removeString(votersJSONArray, currentUser);
                        }
                    }

                    JsonUtils.putObject(jsonObject, "voters", votersJSONArray);
                    choicesArray.put(jsonObject);
                }
            }
        }

        // The parsed detail supplies the poll id, question and multi-vote flag, and is reused in
        // the response handler.
        MessageDetail pollMessageDetail = MessageBodyHelper.parseMessageDetail(pollMessage);

        PollMessageModel pollMessageModel = pollMessageDetail.getPollMessage();
        String pollId = pollMessageModel.getPollID();

        JSONObject jsonPoll = new JSONObject();

        JsonUtils.putString(jsonPoll, "name", pollMessageModel.getPollQuestion());
        JsonUtils.putObject(jsonPoll, "choices", choicesArray);

        // Get allow multiple votes
        boolean isMultiple = "1".equalsIgnoreCase(pollMessageDetail.getPollMultiVote());
        JsonUtils.putObject(jsonPoll, "isMultiple", isMultiple);
        LoaderPopupView.getInstance().showOnMainThread(null);

        // Storing the handle makes submitVote ignore further taps until the response clears it.
        pollRequest = ServiceManager.getInstance().contactManager.updatePoll(
                pollId,
                jsonPoll,
                new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        pollRequest = null;
                        PollChatView.this.postToMainThread(() -> onVoteResponse(jsonObject, pollMessageDetail));
                    }

                    /**
                     * @brief Processes vote submission response and syncs poll
                     *        message state.
                     *
                     * @param jsonObject Server response for vote submission.
                     * @param pollMessageDetail Message detail model updated after
                     *        vote.
                     */
                    private void onVoteResponse(JSONObject jsonObject, MessageDetail pollMessageDetail) {
                        // The loader shown by submitVote is hidden on any outcome; an error ends
                        // here with no further changes.
                        LoaderPopupView.getInstance().hide();

                        if (jsonObject == null || jsonObject.optBoolean("error")) {
                            return;
                        }

                        // hasVoted is set before applyVoteResponse because that path reaches
                        // setMessage, which consumes the flag to show the thanks text. Passing
                        // false limits the rewrite to this message.
                        PollChatView.this.hasVoted = true;
                        statusText.setText(localize("thanks_for_voting"));
                        applyVoteResponse(jsonObject, false);

                        // The body is marked poll_update using the detail parsed before the
                        // request, and a clone of the message is sent to the chat.
                        pollMessageDetail.setMessage("poll_update");
                        PollChatView.this.pollMessage.setMsgBody(MessageFactory.createGson().toJson(pollMessageDetail));

                        Message msg = pollMessage.cloneMessage();
                        ChatManager.getInstance().sendMessage(msg, currentChat, null, null, false);
                    }
                });
    }

    /**
     * @brief Computes vertical space available for poll options list.
     *
     * @return Available content height in pixels.
     */
    private int getAvailableHeight() {
        // Without a cell size there is nothing to fit, so 0 is returned.
        if (cellSize == null) {
            return 0;
        }

        // The result is the screen height minus the status bar, the 56 dp bar, a 15 dp gap, 80 dp
        // per reserved option row and the 15 + 50 + 15 dp button area.
        int availableBelow = getStatusBarHeight();
        int amountBelow = 0;

        // With new options allowed, the stored comma list sets the free slots, and any free slot
        // reserves a single 80 dp row. Example: "A,B,C" gives 7 slots and one row. At exactly 10
        // choices no row is reserved; above 10 the negative count adds height back, e.g. 12
        // choices give -2 rows, plus 160 dp.
        if (allowNewOptions && poll != null) {
            String choices = poll.getPollChoices();
            if (choices != null) {
                String[] choicesArray = choices.split(",");
                int length = choicesArray != null ? choicesArray.length : 0;
                remainingOptionSlots = 10 - length;
                amountBelow = remainingOptionSlots;

                if (remainingOptionSlots > 0) {
                    imageOptionsView.setLimits(1, remainingOptionSlots);
                    amountBelow = 1;
                }
            }
        }

        availableBelow += dpToPx(56);
        availableBelow += amountBelow * dpToPx(80);
        availableBelow += dpToPx(15);

        return (getScreenHeight(isPortrait()) - availableBelow) - dpToPx(15) - dpToPx(50) - dpToPx(15);
    }

    /**
     * @brief Returns JSON array of currently selected vote objects.
     *
     * @return Selected choice array from local state map.
     */
    private JSONArray getSelectedChoicesFromVotesMap() {
        // Collects the vote objects from selectedVotesMap in the order its keys iterate; a null or
        // empty map gives an empty array.
        JSONArray selectedChoices = new JSONArray();

        if (selectedVotesMap != null && selectedVotesMap.length() > 0) {
            Iterator<String> iterator = selectedVotesMap.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject vote = selectedVotesMap.optJSONObject(key);
                if (vote != null) {
                    selectedChoices.put(vote);
                }
            }
        }

        return selectedChoices;
    }

    /**
     * @brief Applies poll cell mode and hides header for chat cell modes.
     *
     * @param type Selected poll cell type.
     */
    private void setCellType(VoteCellFactory.CellType type) {
        // Only the two chat cell types hide the header; other types leave the header setting
        // unchanged.
        cellType = type;
        if (type == VoteCellFactory.CellType.VOTE_CHAT_CELL || type == VoteCellFactory.CellType.VOTE_CHAT_IMAGE_CELL) {
            optionsView.setHeaderHidden(true);
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Builds every widget once and wires its taps; setMessage later decides which ones show.
        loadFailed = false;
        container = new FrameLayout(context);
        addView(container);

        optionsView = new PollView2(context);
        RecyclerView pollOptionsList = optionsView.getPollOptionsList();
        // Taps toggle an option's isChecked flag on the adapter item itself and mirror it into the
        // list's own selected votes.
        pollOptionsList.addOnItemTouchListener(new RecyclerTouchListener(context, pollOptionsList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View targetView, int position) {
                // Votes already cast: selection is locked.
                if (selectedVotesMap != null && selectedVotesMap.length() > 0) {
                    return;
                }

                // Only taps landing on a poll cell toggle; the bounds check guards positions
                // beyond the adapter's items.
                if (targetView instanceof PollCell) {
                    JSONArray jsonArray = optionsView.getAdapter().items;
                    JSONObject vote = null;

                    if (jsonArray != null && position < jsonArray.length()) {
                        vote = jsonArray.optJSONObject(position);
                    }

                    if (vote != null) {
                        boolean isChecked = vote.optBoolean("isChecked");
                        // In single-choice mode the list's selection is cleared first so the
                        // tapped option replaces any earlier pick.
                        if (!allowMultipleVotes) {
                            optionsView.clearSelection();
                        }
                        JsonUtils.putObject(vote, "isChecked", !isChecked);

                        if (vote.optBoolean("isChecked")) {
                            optionsView.addSelectedVote(vote);
                        } else {
                            optionsView.removeSelectedVote(vote);
                        }
                        optionsView.getAdapter().notifyDataSetChanged();
                    }
                }
                // Submit is enabled whenever the list holds at least one selected vote,
                // re-evaluated on every tap, including taps that missed a cell.
                JSONArray selectedItems = optionsView.getSelectedVotes();
                submitButton.setEnabledState(selectedItems != null && selectedItems.length() > 0);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        container.addView(optionsView);

        imageOptionsView = new PollOptionsView(context);

        addOptionButton = new ThemedButton(context);
        addOptionButton.setText(localize("add_option"));
        addOptionButton.applyColors(Color.TRANSPARENT, Color.WHITE, getColor("gochat_blue"));
        addOptionButton.setStroke(getColor("gochat_blue"));
        addOptionButton.setTextColors(getColor("gochat_blue"),
                getColor("gochat_blue"));
        addOptionButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                // Opens an option editor fed with the option names from the stored body; pollModel
                // stays null when the body does not parse.
                PollOptionView optionsView = new PollOptionView(getContext());
                MessageDetail msgDetail = DbUtils.createGson().fromJson(pollMessage.getMsgBody(), MessageDetail.class);
                PollMessageModel pollModel = null;
                List<String> otherOptions = null;

                if (msgDetail != null) {
                    pollModel = msgDetail.getPollMessage();
                    if (pollModel != null) {
                        otherOptions = pollModel.getPollOptions();
                    }
                }

                optionsView.setOtherOptions(otherOptions);

                PollMessageModel currentPoll = pollModel;
                optionsView.listener = new PollOptionView.OptionListener() {
                    @Override
                    public void onOptionSaved(JSONObject object) {
                        // Nothing is sent unless the poll model and fetched choices both exist.
                        // Each existing choice gets an empty voters array if it lacks one, the new
                        // option is appended with no voters, and the whole poll goes to
                        // updatePoll; this request is not kept in pollRequest.
                        if (currentPoll != null && PollChatView.this.choices != null) {
                            JSONArray choiceJSONArray = new JSONArray();

                            if (choices != null && choices.length() > 0) {
                                int length = choices.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject choiceJSONObject = choices.optJSONObject(i);
                                    if (!choiceJSONObject.has("voters")) {
                                        JsonUtils.putObject(choiceJSONObject, "voters", new JSONArray());
                                    }

                                    choiceJSONArray.put(choiceJSONObject);
                                }
                            }

                            String pollId = currentPoll.getPollID();
                            JsonUtils.putObject(object, "voters", new JSONArray());

                            choiceJSONArray.put(object);
                            JSONObject jsonPoll = new JSONObject();
                            JsonUtils.putString(jsonPoll, "name", currentPoll.getPollQuestion());
                            JsonUtils.putObject(jsonPoll, "choices", choiceJSONArray);
                            // Add isMultiple key
                            JsonUtils.putObject(jsonPoll, "isMultiple", "1".equals(msgDetail.getPollMultiVote()));

                            LoaderPopupView.getInstance().showOnMainThread(null);
                            ServiceManager.getInstance().contactManager.updatePoll(
                                    pollId,
                                    jsonPoll,
                                    new JsonObjectListener() {
                                        @Override
                                        public void onJsonObject(JSONObject jsonObject) {
                                            PollChatView.this.postToMainThread(() -> onVoteResponse(jsonObject));
                                        }

                                        private void onVoteResponse(JSONObject jsonObject) {
                                            LoaderPopupView.getInstance().hide();

                                            if (jsonObject == null || jsonObject.optBoolean("error")) {
                                                return;
                                            }

                                            // Passing true spreads the new option list to every
                                            // stored copy of the poll; the body is then marked
                                            // poll_update and the message is sent to the chat.
                                            applyVoteResponse(jsonObject, true);

                                            JSONObject msgJSONBody = MessageBodyHelper.parseBody(PollChatView.this.pollMessage);
                                            if (msgJSONBody != null) {
                                                JsonUtils.putString(msgJSONBody, "message", "poll_update");
                                                PollChatView.this.pollMessage.setMsgBody(msgJSONBody.toString());
                                            }

                                            ChatManager.getInstance().sendMessageDefault(PollChatView.this.pollMessage, currentChat, null);
                                        }
                                    });
                        }
                    }
                };
                // Shows the option editor through the navigation view.
                setNavigationViewItemState(optionsView, true);
            }
        });
        container.addView(addOptionButton);

        submitButton = new ThemedButton(context);
        submitButton.setText(localize("submit_vote"));
        submitButton.setStroke(getColor("gochat_blue"));
        submitButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                submitVote();
            }
        });
        container.addView(submitButton);

        statusText = new TextView(context);
        // setLineHeight exists only from API 28, so older devices keep the default line height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            statusText.setLineHeight(spToPx(20));
        }
        statusText.setLineSpacing(-spToPx(0.24f), 1);
        applyFontWithSPSizeUnit(statusText, Typeface.NORMAL, 15, getColor("grey_color"));
        container.addView(statusText);

        doneButton = new ThemedButton(context);
        doneButton.setText(localize("done"));
        doneButton.setStroke(getColor("gochat_blue"));
        doneButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                setNavigationFlag(true);
            }
        });
        container.addView(doneButton);

        setBackgroundColor(getColor("background_color"));
        // Layout runs once here with no message bound, then again on each bind.
        layoutViews();
        // Registers for POLL_UPDATE events; viewWillDisappear removes the listener when pop is
        // false.
        NotificationHub.addListener("POLL_UPDATE", this);
    }

    @Override
    public void onMessageUpdateReceived(Message message) {
    }

    /**
     * @brief Handles delete propagation across local messages sharing the
     *        same poll ID.
     *
     * @param chatID Chat identifier containing the message.
     * @param deleteMessage Deleted message payload.
     */
    @Override
    public void onDeleteMessageReceived(String chatID, Message deleteMessage) {
        // Reacts only to deleted poll_message messages with a non-empty poll id. Every stored
        // poll_message in that chat with the same id is marked deleted, flagged "1" in its body
        // and resent. The callbacks list is a countdown: each completion removes one entry, and
        // the one that empties it picks the done or failed handler. Example: three matches fill
        // three entries; the third completion empties the list and the finish handler runs on the
        // main thread.
        if (deleteMessage != null) {
            String mid = deleteMessage.getMid();
            String type = deleteMessage.getMsgType();
            String body = deleteMessage.getMsgBody();

            if (type != null && type.equalsIgnoreCase("poll_message")) {
                MessageDetail msgDetail = MessageFactory.createGson().fromJson(body, MessageDetail.class);
                if (msgDetail != null) {
                    String poll_id = msgDetail.getPollMessage().getPollID();

                    boolean isPollIdEmpty = true;
                    if (poll_id != null && !poll_id.isEmpty()) {
                        isPollIdEmpty = false;
                    }

                    if (!isPollIdEmpty) {
                        String chatId = deleteMessage.getChatUser();
                        List<Message> messages = DatabaseHub.messageRepository
                                .getMessagesOfType(chatId, "poll_message");

                        if (messages != null && messages.size() > 0) {
                            List<CompletionCallback> callbacks = new ArrayList<>();

                            LoaderPopupView.getInstance().showOnMainThread(null);

                            int amount = messages.size();
                            for (int i = 0; i < amount; i++) {
                                Message msg = messages.get(i);
                                MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);

                                if (detail == null) {
                                    continue;
                                }

                                PollMessageModel pollMessageModel = detail.getPollMessage();
                                if (pollMessageModel == null) {
                                    continue;
                                }

                                String mPollId = pollMessageModel.getPollID();
                                if (mPollId == null || !mPollId.equals(poll_id)) {
                                    continue;
                                }

                                msg.setMarkDeleted(true);
                                detail.setDeletedMessage("1");
                                msg.setMsgBody(MessageFactory.createGson().toJson(detail));
                                CompletionCallback completionCallbacks = new CompletionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        callbacks.remove(0);

                                        if (callbacks.size() == 0) {
                                            PollChatView.this.postToMainThread(() -> onDeleteDone());
                                        }
                                    }

                                    /**
                                     * @brief Finalizes local post-delete flow after
                                     *        all callbacks complete.
                                     */
                                    private void onDeleteDone() {
                                        LoaderPopupView.getInstance().hide();
                                        NotificationHub.dispatch("REFRESH_POLLS", true);
                                        PollChatView.this.setNavigationFlag(true);
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        callbacks.remove(0);

                                        if (callbacks.size() == 0) {
                                            PollChatView.this.postToMainThread(() -> onDeleteFailed());
                                        }
                                    }

                                    /**
                                     * @brief Handles poll update setting failure after
                                     *        delete completion.
                                     */
                                    private void onDeleteFailed() {
                                        LoaderPopupView.getInstance().hide();
                                        NotificationHub.dispatch("REFRESH_POLLS", true);
                                        App.instance.showAlertPopup(localize(""));
                                    }
                                };

                                callbacks.add(completionCallbacks);
                                ChatController.getInstance().sendMessage(msg, completionCallbacks);
                            }

                            // No matching message means no callback will fire, so the loader is
                            // cleared here instead.
                            if (callbacks.size() == 0) {
                                PollChatView.this.postToMainThread(() -> PollChatView.this.onPollsRefreshed());
                            }
                        }

                        // If the shown poll has the deleted id, the screen switches to the deleted
                        // state on the main thread.
                        if (poll != null) {
                            String currentPollID = poll.getPollID();
                            PollChatView.this.postToMainThread(() -> markPollDeleted(currentPollID, poll_id));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCallMessageReceived(Call call, String status) {
    }

    @Override
    public void onDeleteMessageReceived(String chatID, JSONArray deletedMessages) {
    }

    @Override
    public void onNavBarClick(int index, JSONObject data) {
        super.onNavBarClick(index, data);
    }

    @Override
    public void onNewMessageReceived(Message message) {
        // New messages are handed to ChatMessageManager for event parsing; this view does not
        // redraw from them directly.
        ChatMessageManager.getInstance().parseEventMessage(message);
    }

    @Override
    public void onNotification(String event, @Nullable Object data) {
        super.onNotification(event, data);

        // Only POLL_UPDATE is handled. The bound message is replaced when the event carries a
        // message for the same poll id, ignoring case, and the poll is refetched in every case,
        // even when the data did not match.
        if (event == null || !event.equalsIgnoreCase("POLL_UPDATE")) {
            return;
        }

        if (data instanceof Message) {
            Message message = (Message) data;
            MessageDetail msgDetail = MessageBodyHelper.parseMessageDetail(message);
            if (msgDetail != null && poll != null) {
                String pollId = msgDetail.getPollMessage().getPollID();

                String currentPollID = poll.getPollID();

                if (currentPollID != null && currentPollID.equalsIgnoreCase(pollId)) {
                    this.pollMessage = message;
                }
            }
        }
        loadPollFromServer();
    }

    protected boolean onPopupOptionSelected(String resourceId, @Nullable JSONObject jsonObject) {
        // Guards run before any action: without a bound message, or for a user no longer in the
        // group, the popup is dismissed and nothing else happens. The end and delete handlers
        // dismiss the popup themselves, and the method always returns false.
        if (pollMessage == null) {
            dismissPopup();
            return false;
        }

        if (chatModel != null && !chatModel.isParticipant()) {
            dismissPopup();
            App.instance.showAlertPopup(localize("no_longer_group_participant"));
            return false;
        }

        // A null resource id becomes an empty string so the switch never sees null; unknown ids do
        // nothing.
        switch (resourceId != null ? resourceId : "") {
            case "share_in_group":
                dismissPopup();
                handleShareInGroupAction();
                break;
            case "end_poll":
                handleEndPollAction();
                break;
            case "delete_poll":
                handleDeletePollAction();
                break;
            case "cancel_small":
                dismissPopup();
                break;
        }

        return false;
    }

    /**
     * @brief Shows the poll action popup with actions based on user role.
     */
    @Override
    protected void showPopupMenu() {
        // Menu entries depend on the creator and end state: a non-creator sees share and cancel;
        // the creator sees share, end, delete and cancel, with end left out once the poll has
        // ended. optString returns an empty string for a missing creator, so that case still goes
        // through isCurrentUserId.
        JSONArray dataSource = new JSONArray();
        String[] resourceIds = new String[]{"share_in_group", "end_poll", "delete_poll", "cancel_small"};
        String[] exceptList = new String[]{"share_in_group", "cancel_small"};

        JSONObject jsonObjMsg = MessageBodyHelper.parseBody(pollMessage);
        if (jsonObjMsg == null) {
            return;
        }

        String messageCreator = jsonObjMsg.optString("poll_creator");
        if (messageCreator != null && !ChatContactManager.getInstance().isCurrentUserId(messageCreator)) {
            resourceIds = exceptList;
        } else if (isPollEnded(jsonObjMsg.optString("poll_endDate"))) {
            resourceIds = new String[]{"share_in_group", "delete_poll", "cancel_small"};
        }

        int len = resourceIds.length;
        for (int i = 0; i < len; i++) {
            String resId = resourceIds[i];
            String strTitle = localize(resId);
            // Cancel uses the blue theme color and delete the delete color; all other entries use
            // the navigation title color.
            int intColor = PollChatView.this.getColor("navigation_title");
            int intColorSep = PollChatView.this.getColor("separator_top");

            if (resId != null) {
                if (resId.equalsIgnoreCase("cancel_small")) {
                    intColor = PollChatView.this.getColor("gochat_blue");
                } else if (resId.equalsIgnoreCase("delete_poll")) {
                    intColor = PollChatView.this.getColor("delete_button");
                }

                JSONObject jSONObject = new JSONObject();
                JsonUtils.putString(jSONObject, "key", resId);
                JsonUtils.putString(jSONObject, "id", resId);
                JsonUtils.putString(jSONObject, "title", strTitle);
                JsonUtils.putInt(jSONObject, "color", intColor);
                JsonUtils.putInt(jSONObject, "separator_color", intColorSep);
                dataSource.put(jSONObject);
            }
        }

        if (dataSource.length() > 0) {
            MessageOptionsView messageOptionsView = new MessageOptionsView(PollChatView.this.getContext());
            messageOptionsView.setDataSource(dataSource);
            messageOptionsView.listener = new MessageOptionsView.OptionSelectedListener() {
                @Override
                public void onOptionSelected(String resourceId1, JSONObject jsonObject1) {
                    PollChatView.this.onPopupOptionSelected(resourceId1, jsonObject1);
                }
            };
            // The builder is kept in popup so dismissPopup can close it later.
            popup = new PopupFactory.PopupBuilder(PollChatView.this.getContext());
            popup.setContent(messageOptionsView);
            PopupOverlay.getInstance().showPopup(popup.getView());
        }
    }

    /**
     * @brief Handles "Share in Group" popup action by forwarding poll message to
     *        the group.
     */
    private void handleShareInGroupAction() {
        // With no connection the action does nothing; the popup was already dismissed by the
        // caller.
        if (!RpcManager.getInstance().isConnected()) {
            return;
        }

        Message pollMsg = pollMessage.cloneMessage();
        if (pollMsg == null) {
            dismissPopup();
            return;
        }

        // The copy gets a fresh id, the current user as sender and a time in microseconds,
        // milliseconds times 1000, e.g. 2000 ms becomes "2000000", so it reads as a new message
        // from this user.
        long timestampInMsg = (new Date()).getTime() * 1000L;
        pollMsg.setMsgTime(String.valueOf(timestampInMsg));
        pollMsg.setMid(Core.INSTANCE.getMessageId());
        pollMsg.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
        JSONObject bodyObject = MessageBodyHelper.parseBody(pollMsg);
        pollMsg.setIsSender(true);

        // Mark as a shared poll and send it to the group.
        JsonUtils.putString(bodyObject, "message", "poll_share");
        pollMsg.setMsgBody(bodyObject.toString());

        ChatManager.getInstance().sendMessageDefault(pollMsg, currentChat, null);

        // Show poll in chatView
        if (ChatContactManager.getInstance().chatView != null) {
            // The shared copy is pushed into the open chat view locally so it appears right away.
            ChatContactManager.getInstance().chatView.pushMessage(currentChat, pollMsg, false);
        }

        setNavigationFlag(true);
    }

    /**
     * @brief Handles "End Poll" popup action by finalizing voting and
     *        broadcasting the updated poll state.
     */
    private void handleEndPollAction() {
        // Any open popup is closed before the confirmation dialog is shown.
        dismissPopup();
        PopupOverlay.getInstance().hideAll();
        PopupFactory.PopupItem endPoll = PopupFactory.createConfirmPopup(getContext())
                .setTexts(localize("end_the_poll_now"), localize("end_poll_description"), localize("end"), localize("cancel"))
                .setConfirmColor(ThemeHelper.getColor("delete_button"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem item) {
                        if (RpcManager.getInstance().isConnected()) {
                            // The end date is one second in the past because isPollEnded needs a
                            // time strictly before now; a value equal to now could still read as
                            // open.
                            String timeInMsToday = String.valueOf((new Date()).getTime() - 1000L);
                            JSONObject jsonObjMsg = MessageBodyHelper.parseBody(pollMessage);
                            JsonUtils.putString(jsonObjMsg, "message", "poll_update");
                            JsonUtils.putString(jsonObjMsg, "poll_endDate", timeInMsToday);

                            // This local name shadows the field, which is why the field is reached
                            // through PollChatView.this below. The stored Poll record is refreshed
                            // by id when found, and when neither it nor an earlier poll exists the
                            // action stops.
                            JSONObject pollMessage = jsonObjMsg.optJSONObject("poll_message");
                            if (pollMessage != null) {
                                String pollID = pollMessage.optString("poll_id");
                                Poll storedPoll = DatabaseHub.pollManager.getPollByPollId(pollID);
                                if (storedPoll != null) {
                                    poll = storedPoll;
                                }
                            }

                            if (poll == null) {
                                return;
                            }

                            String chatId = PollChatView.this.pollMessage.getChatUser();

                            if (chatId == null) {
                                chatId = poll.getGroupID();
                            }

                            // Scans the chat's stored poll messages: the one whose id equals the
                            // poll's message id is remembered for handlePollUpdate before any
                            // filtering, and every same-poll message of type poll_message or
                            // poll_update gets the new end date, is saved and redrawn.
                            List<Message> pollMessages = DatabaseHub.messageRepository
                                    .getMessagesOfType(chatId, "poll_message");
                            Message ogPollMessage = null;
                            if (pollMessages != null && pollMessages.size() > 0) {
                                for (Message msg : pollMessages) {
                                    String msgId = msg.getMid();
                                    if (msgId != null && msgId.equals(poll.getMessageID())) {
                                        ogPollMessage = msg;
                                    }

                                    JSONObject jsonBodyObject = MessageBodyHelper.parseBody(msg);

                                    if (jsonBodyObject == null) {
                                        continue;
                                    }

                                    JSONObject msgJSON = jsonBodyObject.optJSONObject("poll_message");
                                    if (msgJSON == null) {
                                        continue;
                                    }

                                    String mPollId = msgJSON.optString("poll_id");
                                    if (mPollId == null || !mPollId.equals(poll.getPollID())) {
                                        continue;
                                    }

                                    if (!"poll_message".equalsIgnoreCase(msg.getMsgType()) && !"poll_update".equalsIgnoreCase(msg.getMsgType())) {
                                        continue;
                                    }

                                    JsonUtils.putString(jsonBodyObject, "poll_endDate", timeInMsToday);
                                    msg.setMsgBody(jsonBodyObject.toString());
                                    DatabaseHub.messageRepository.updateMessage(msg);

                                    if (ChatContactManager.getInstance().chatView != null) {
                                        ChatContactManager.getInstance().chatView.updateMessageWith(msg, true);
                                    }
                                }
                            }

                            // The Poll record, then the bound message, receive the end date; the
                            // message is sent, the chat view and poll lists are told to refresh,
                            // and setMessage rebinds so the view switches to results.
                            poll.setPollEndDate(timeInMsToday);
                            DatabaseHub.pollManager.updatePoll(poll);

                            PollChatView.this.pollMessage.setMsgBody(jsonObjMsg.toString());

                            ChatManager.getInstance().sendMessageDefault(PollChatView.this.pollMessage, currentChat, null);

                            if (ChatContactManager.getInstance().chatView != null) {
                                ChatContactManager.getInstance().chatView.notifyDataSetChanged();
                                ChatContactManager.getInstance().chatView.handlePollUpdate(ogPollMessage, true);
                            }

                            NotificationHub.notifyEvent("REFRESH_POLLS");
                            setMessage(PollChatView.this.pollMessage);
                        }
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem popupItem) {
                        PopupOverlay.getInstance().hideAll();
                    }
                });
        PopupOverlay.getInstance().showPopup(endPoll.getView());
    }

    /**
     * @brief Handles "Delete Poll" popup action by deleting related poll
     *        control messages and removing poll metadata.
     */
    private void handleDeletePollAction() {
        dismissPopup();
        PopupOverlay.getInstance().hideAll();
        PopupFactory.PopupItem endPoll = PopupFactory.createConfirmPopup(getContext())
                .setTexts(localize("delete_poll_capital"), localize("delete_poll_confirmation"), localize("delete"), localize("cancel"))
                .setConfirmColor(ThemeHelper.getColor("delete_button"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem item) {
                        if (RpcManager.getInstance().isConnected()) {
                            // The chat id falls back from the message's chat user to the poll's
                            // group id and then to chatModel.
                            String chatId = PollChatView.this.pollMessage.getChatUser();

                            if (chatId == null && poll != null) {
                                chatId = poll.getGroupID();
                            }

                            if (chatId == null) {
                                chatId = chatModel.getId();
                            }

                            // The poll id comes from the Poll record when present, otherwise from
                            // the message body; it stays empty when neither has one.
                            String poll_id = "";

                            if (poll != null) {
                                poll_id = poll.getPollID();
                            } else {
                                JSONObject pollJSON = MessageBodyHelper.getPollMessage(pollMessage);
                                if (pollJSON != null) {
                                    poll_id = pollJSON.optString("poll_id");
                                }
                            }

                            List<Message> messages = DatabaseHub.messageRepository
                                    .getMessagesOfType(chatId, "poll_message");

                            // Each stored message of the same poll is marked deleted, gets
                            // Deleted_message set to true in its body and is resent. The callbacks
                            // list counts down as in onDeleteMessageReceived, and the last
                            // completion picks the done or failed handler.
                            if (messages != null && messages.size() > 0) {
                                List<CompletionCallback> callbacks = new ArrayList<>();

                                LoaderPopupView.getInstance().showOnMainThread(null);

                                int amount = messages.size();
                                for (int i = 0; i < amount; i++) {
                                    Message message2 = messages.get(i);
                                    JSONObject msgJSON = MessageBodyHelper.parseBody(message2);

                                    if (msgJSON == null) {
                                        continue;
                                    }

                                    JSONObject pollJSON = msgJSON.optJSONObject("poll_message");
                                    if (pollJSON == null) {
                                        continue;
                                    }

                                    String mPollId = pollJSON.optString("poll_id");
                                    if (mPollId == null || !mPollId.equals(poll_id)) {
                                        continue;
                                    }

                                    // Mark the message as deleted.
                                    message2.setMarkDeleted(true);
                                    JsonUtils.putObject(msgJSON, "Deleted_message", true);
                                    message2.setMsgBody(msgJSON.toString());

                                    CompletionCallback completionCallbacks = new CompletionCallback() {
                                        @Override
                                        public void onSuccess() {
                                            callbacks.remove(0);

                                            if (callbacks.size() == 0) {
                                                postToMainThread(() -> onDeleteDone());
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            callbacks.remove(0);

                                            if (callbacks.size() == 0) {
                                                postToMainThread(() -> onDeleteFailed());
                                            }
                                        }

                                        /**
                                         * @brief Finalizes successful poll deletion and
                                         *        returns to list view.
                                         */
                                        private void onDeleteDone() {
                                            LoaderPopupView.getInstance().hide();
                                            NotificationHub.dispatch("REFRESH_POLLS", true);
                                            PollChatView.this.setNavigationFlag(true);
                                        }

                                        /**
                                         * @brief Handles poll update setting failure after
                                         *        delete completion.
                                         */
                                        private void onDeleteFailed() {
                                            LoaderPopupView.getInstance().hide();
                                            NotificationHub.dispatch("REFRESH_POLLS", true);
                                            App.instance.showAlertPopup(localize(""));
                                        }
                                    };

                                    callbacks.add(completionCallbacks);
                                    ChatController.getInstance().sendMessage(message2, completionCallbacks);
                                }

                                // With no matching message no callback fires, so the loader is
                                // cleared here.
                                if (callbacks.size() == 0) {
                                    PollChatView.this.postToMainThread(() -> PollChatView.this.onPollsRefreshed());
                                }

                                // The stored poll record is removed right after the sends start,
                                // without waiting for their results; when the chat has no stored
                                // poll messages this branch is skipped and the record is kept.
                                DatabaseHub.pollManager.deletePoll(poll_id);
                            }
                        }
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem popupItem) {
                        PopupOverlay.getInstance().hideAll();
                    }
                });
        PopupOverlay.getInstance().showPopup(endPoll.getView());
    }

    public void submitVote() {
        // Guards: non-participants get an alert, and nothing is sent without a bound message or
        // while another request is pending.
        if (chatModel != null && !chatModel.isParticipant()) {
            App.instance.showAlertPopup(localize("no_longer_group_participant"));
            return;
        }

        JSONArray selectedChoices = optionsView.getSelectedVotes();

        if (pollMessage == null) {
            return;
        }

        if (pollRequest != null) {
            return;
        }

        boolean hasItems = true;

        // When the list has no fresh taps, the choices already recorded for the user are resent as
        // {name} objects; with neither, nothing is sent and no loader appears. Example: map {A, C}
        // with no taps sends [{name:"A"},{name:"C"}].
        if (selectedChoices == null || selectedChoices.length() == 0) {
            if (selectedChoices == null) {
                selectedChoices = new JSONArray();
            }
            if (selectedVotesMap == null || selectedVotesMap.length() <= 0) {
                hasItems = false;
            } else {
                Iterator<String> iterator = selectedVotesMap.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject item = new JSONObject();
                    JsonUtils.putString(item, "name", key);
                    selectedChoices.put(item);
                }
            }
        }

        if (!hasItems) {
            return;
        }

        // The loader shown here is hidden by submitVotes on empty input or by the response
        // handler.
        LoaderPopupView.getInstance().showOnMainThread(null);
        submitVotes(selectedChoices);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        // Colors are reread from the theme and reapplied to each widget, each one null-checked
        // before use.
        int primaryBtnText = getColor("primary_btn_text");
        int goChatBlue = getColor("gochat_blue");

        setBackgroundColor(getColor("background_color"));

        if (addOptionButton != null) {
            addOptionButton.applyColors(Color.TRANSPARENT, Color.WHITE, getColor("gochat_blue"));
            addOptionButton.setStroke(getColor("gochat_blue"));
            addOptionButton.setTextColors(getColor("gochat_blue"),
                    getColor("gochat_blue"));
        }

        if (optionsView != null) {
            optionsView.onThemeChanged(theme);
        }

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }

        if (submitButton != null) {
            submitButton.onThemeChanged(theme);
        }

        if (statusText != null) {
            statusText.setTextColor(getColor("grey_color"));
        }

        if (doneButton != null) {
            doneButton.setStroke(goChatBlue);
        }

        if (imageOptionsView != null) {
            imageOptionsView.onThemeChanged(theme);
        }
    }

    /**
     * @brief Binds a poll message to the view.
     *
     * @param message Poll-message payload.
     */
    public void setMessage(Message message) {
        // A null message or unparsable body leaves the view unchanged; the body is expected to
        // contain a poll_message object.
        if (message == null) {
            return;
        }

        JSONObject body = MessageBodyHelper.parseBody(message);
        if (body == null) {
            return;
        }
        JSONObject pollMsg = body.optJSONObject("poll_message");

        String pollID = pollMsg.optString("poll_id");
        // The stored Poll record replaces the field only when found, so an earlier poll stays
        // otherwise.
        Poll poll = DatabaseHub.pollManager.getPollByPollId(pollID);
        if (poll != null) {
            this.poll = poll;
        }

        // hasVoted is consumed here: the status text shows once after a vote or deletion, then the
        // flag resets.
        if (hasVoted) {
            statusText.setVisibility(View.VISIBLE);
            hasVoted = false;
        } else {
            statusText.setVisibility(View.GONE);
        }

        doneButton.hide();
        submitButton.setText(localize("submit_vote"));

        // Results mode applies when the poll has ended, the showResults field is set, or the user
        // already has recorded votes; it hides submit and shows done.
        boolean isEnded = isPollEnded(body.optString("poll_endDate")) || this.showResults;

        boolean showResults = false;
        if ((selectedVotesMap != null && selectedVotesMap.length() > 0) || isEnded) {
            showResults = true;
        }

        this.allowMultipleVotes = "1".equals(body.optString("poll_multivote"));

        if (showResults) {
            submitButton.hide();
            doneButton.show();
        }

        JSONArray selectedVotes = optionsView.getSelectedVotes();
        // Submit starts enabled only if the list already holds selected votes.
        submitButton.setEnabledState(!(selectedVotes == null || selectedVotes.length() <= 0));
        optionsView.setHeaderEnabled(true);

        this.pollMessage = message;

        optionSpacing = dpToPx(16);

        // Check if the poll has images
        if (pollMsg.has("poll_images") && pollMsg.optJSONArray("poll_images").length() > 0) {
            // Cell type matrix: any non-empty image string selects image cells, and results mode
            // selects result cells. Example: images ["", "a.png"] while voting give the image
            // picker with zero option spacing; images ["",""] fall back to plain cells.
            JSONArray images = pollMsg.optJSONArray("poll_images");
            boolean hasImages = false;

            for (int i = 0; i < images.length(); i++) {
                String image = images.optString(i);
                if (image != null && !image.isEmpty()) {
                    hasImages = true;
                    break;
                }
            }

            if (hasImages) {
                if (showResults) {
                    setCellType(VoteCellFactory.CellType.VOTE_RESULT_IMAGE_CELL);
                } else {
                    optionSpacing = 0;
                    setCellType(VoteCellFactory.CellType.VOTE_PICKER_IMAGE_CELL);
                }
            } else {
                if (showResults) {
                    setCellType(VoteCellFactory.CellType.VOTE_RESULT_CELL);
                } else {
                    setCellType(VoteCellFactory.CellType.VOTE_PICKER_CELL);
                }
            }
        } else {
            if (showResults) {
                setCellType(VoteCellFactory.CellType.VOTE_RESULT_CELL);
            } else {
                setCellType(VoteCellFactory.CellType.VOTE_PICKER_CELL);
            }
        }

        this.pollMessage = message;

        // The member count shown with results comes from the chat's stored group users; it is left
        // unset when none are stored.
        String chatId = message.getChatUser();
        if (chatId != null) {
            List<GroupUser> participants = DatabaseHub.groupUserManager.findGroupUsers(chatId);
            if (participants != null && participants.size() > 0) {
                optionsView.setPollMembersCount(participants.size());
            }
        }

        // cellSize must be set before getAvailableHeight, which returns 0 without it.
        cellSize = VoteCellFactory.getCellSize(cellType);
        optionsView.setCellType(cellType);

        int availableHeight = getAvailableHeight();

        optionsView.bindMessage(message);

        // In results mode the list gets the fetched choices with their voters; otherwise it gets
        // the height it may fill.
        if (showResults) {
            optionsView.setChoices(choices);
        } else {
            optionsView.setAvailableHeight(availableHeight);
        }

        // Add-option shows only when allowed, the poll has not ended, the current user created it,
        // and fewer than ten options exist; e.g. 10 options keep it hidden.
        allowNewOptions = "1".equals(body.optString("poll_addNewOptions"));
        JSONArray availableOptions = pollMsg.optJSONArray("poll_options");
        int amountInMsg = availableOptions != null ? availableOptions.length() : 0;

        addOptionButton.hide();
        imageOptionsView.hide();

        String messageCreator = body.optString("poll_creator");
        if (isEnded || (messageCreator != null && !ChatContactManager.getInstance().isCurrentUserId(messageCreator))) {
            allowNewOptions = false;
        }

        if (allowNewOptions && amountInMsg < 10) {
            addOptionButton.show();
        }

        optionsView.setPaddingRelative(dpToPx(1), 0, dpToPx(1), 0);

        // Layout runs last so margins follow the button visibility just decided.
        layoutViews();
    }

    /**
     * @brief Configures Message from poll model, complete pollMessage.
     *
     * This method sets up the Message and MessageDetail objects with poll question,
     * options, images, and metadata from the Poll model.
     *
     * @param poll Poll model containing poll data.
     */
    public void setPoll(Poll poll) {
        // Builds a complete poll message from the stored record and binds it with setMessage. With
        // a null poll only an empty poll_message shell is created and nothing is bound.
        this.poll = poll;

        this.pollMessage = new Message();
        MessageDetail messageDetail = new MessageDetail();

        // Set message type
        this.pollMessage.setMsgType("poll_message");
        messageDetail.setMessageType("poll_message");

        if (poll != null) {
            Message pollMsgToUpdate = DatabaseHub.messageRepository
                    .findMessageById(poll.getMessageID());

            // Boolean settings become "1" or "0" strings, the form setMessage reads back.
            messageDetail.setPollMultiVote(poll.isAllowMultipleVotes() ? "1" : "0");
            messageDetail.setPollAddNewOptions(poll.isAllowToAddOptions() ? "1" : "0");
            messageDetail.setPollEndDate(poll.getPollEndDate());

            messageDetail.setPollCreator(poll.getPollUser());

            messageDetail.setPollCreator(poll.getPollCreator());

            // Deleted state copies the stored message when found, otherwise it follows whether
            // that message id is still active.
            if (pollMsgToUpdate != null) {
                pollMessage.setIsDeleted(pollMsgToUpdate.getIsDeleted());
            } else {
                pollMessage.setIsDeleted(!DatabaseHub.messageRepository
                        .isMessageActive(poll.getMessageID()));
            }

            // The sender is the own contact for the current user; otherwise a Contact is built
            // from the jid of the domain-stripped username and, when known, its phone number.
            String poll_user = poll.getPollUser();
            if (poll_user != null) {
                poll_user = MessageHelper.stripDomain(poll_user);
                String jid = Core.INSTANCE.usernameToJid(poll_user);
                AItem userItem;

                if (ChatContactManager.getInstance().isCurrentUserId(poll.getPollUser())) {
                    userItem = ChatContactManager.getInstance().getOwnContact();
                } else {
                    Contact contact = new Contact();
                    contact.setId(jid);

                    String number = Core.INSTANCE.getPhoneNumberWithUsername(poll.getPollUser());
                    if (number != null && !number.isEmpty()) {
                        contact.setMobileNumber(number);
                    }
                    userItem = contact;
                }
                this.pollMessage.setGroupChatSender(userItem.getId());
            }

            // Poll
            PollMessageModel pollMessageModel = new PollMessageModel();
            pollMessageModel.setPollID(poll.getPollID());

            // Choices and images are comma lists aligned by index, and missing images become empty
            // strings. Example: "A,B,C" with "x.png" gives options ["A","B","C"] and images
            // ["x.png","",""].
            String choicesStr = poll.getPollChoices();
            String imagesStr = poll.getPollImages();

            if (imagesStr == null) {
                imagesStr = "";
            }

            List<String> options = new ArrayList<>();
            List<String> choicesImages = new ArrayList<>();

            if (choicesStr != null && !choicesStr.isEmpty()) {
                String[] choicesArray = choicesStr.split(",");
                String[] imagesArray = imagesStr.split(",");

                // Number of images in the string
                int imagesIndex = imagesArray.length;

                // Loop through the available options
                for (int i = 0; i < choicesArray.length; i++) {
                    String choice = choicesArray[i];
                    String imagePath = "";

                    if (i < imagesIndex) {
                        imagePath = imagesArray[i];
                        choicesImages.add(imagePath);
                    } else {
                        choicesImages.add("");
                    }
                    options.add(choice);
                }
            }
            pollMessageModel.setPollOptions(options);
            pollMessageModel.setPollChoicesImages(choicesImages);
            pollMessageModel.setPollQuestion(poll.getPollName());

            messageDetail.setMessage("poll_message");
            messageDetail.setPollEndDate(poll.getPollEndDate());

            this.pollMessage.setMid(poll.getMessageID());
            this.pollMessage.setChatUser(poll.getGroupID());

            // Creation time is divided by 1000 and multiplied back, which truncates to whole
            // thousands: "1234567" becomes 1234 and then "1234000"; null or non-numeric values
            // give "0".
            String pollCreationDateStr = poll.getPollCreationDate();
            long pollCreationDate = 0;

            if (pollCreationDateStr != null) {
                if (JsonUtils.isLong(pollCreationDateStr)) {
                    pollCreationDate = Long.valueOf(pollCreationDateStr) / 1000;
                } else if (JsonUtils.isDouble(pollCreationDateStr)) {
                    pollCreationDate = Double.valueOf(pollCreationDateStr).longValue() / 1000;
                }
            }

            // The message time prefers the stored message's time and otherwise uses the truncated
            // creation time.
            if (pollMsgToUpdate != null) {
                if (pollMsgToUpdate.getMsgTime() != null) {
                    this.pollMessage.setMsgTime(pollMsgToUpdate.getMsgTime());
                } else {
                    this.pollMessage.setMsgTime(String.valueOf(pollCreationDate * 1000));
                }
            } else {
                this.pollMessage.setMsgTime(String.valueOf(pollCreationDate * 1000));
            }

            messageDetail.setPollCreationDate(String.valueOf(pollCreationDate * 1000));

            messageDetail.setPollMessage(pollMessageModel);
            this.pollMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

            setMessage(this.pollMessage);
        }
    }

    /**
     * @brief Sets the current chat used when sending poll messages.
     *
     * @param chat Chat model for the current conversation.
     */
    public void setCurrentChat(AChat chat) {
        this.currentChat = chat;
    }

    /**
     * @brief Sets the custom navigation title.
     */
    public void setTitle(String title) {
        customTitle = title;
    }

    /**
     * @brief Sets current chat model, used for checking if the user is
     *        still a participant.
     *
     * @param chat ChatModel for the current conversation.
     */
    public void setChatModel(ChatModel chat) {
        this.chatModel = chat;
    }

    /**
     * @brief Prepares navigation UI and triggers initial fetch when view
     *        becomes visible.
     */
    @Override
    public void viewWillAppear(Boolean pop) {
        // The title falls back to the localized "vote" text. The fetch starts only when pop is
        // false, a message is bound and no request is pending; the messages observer is added
        // under the same pop condition and removed under it in viewWillDisappear.
        super.viewWillAppear(pop);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        String defaultTitle = localize("vote");
        String customTitle = this.customTitle;
        if (customTitle == null || customTitle.isEmpty()) {
            customTitle = defaultTitle;
        }
        mNavigationView.setTitleWithFlag(customTitle, true);
        mNavigationView.showExtraButton();

        if (pollMessage != null && pollRequest == null && !pop) {
            loadPollFromServer();
        }

        // The check runs after 500 ms so a fetch that has already failed can apply the navigation
        // flag.
        postDelayed(() -> retryLoadIfNeeded(), 500);

        if (!pop) {
            Core.INSTANCE.addMessagesObserver(this);
        }
    }

    @Override
    public void viewWillDisappear(Boolean pop) {
        super.viewWillDisappear(pop);

        // Both listeners are dropped only when pop is false, matching how viewWillAppear added the
        // observer.
        if (!pop) {
            NotificationHub.removeListener(this);
            Core.INSTANCE.removeObserver(this);
        }
    }

    /**
     * @brief Dismisses the currently visible popup menu.
     *
     * Hides the popup by initiating its disappearance animation and
     * removing it from the popup overlay once the animation completes.
     *
     * This method assumes that {@code popup} is not null.
     */
    private void dismissPopup() {
        // Assumes popup was set by showPopupMenu.
        popup.dismiss(new PopupFactory.PopupAnimationListener() {
            /**
             * @brief Invoked after the popup disappearance animation completes.
             *
             * Removes the popup from the overlay.
             */
            @Override
            public void onAnimationEnd() {
                PopupOverlay.getInstance().removePopup(popup);
            }
        });
    }

    /**
     * @brief Schedules showing the poll content on the main thread.
     */
    private void scheduleShowContent() {
        postToMainThread(() -> PollChatView.this.showPollContent());
    }

    /**
     * @brief Schedules hiding the poll content on the main thread.
     */
    private void scheduleHideContent() {
        postToMainThread(() -> PollChatView.this.hidePollContent());
    }
}
