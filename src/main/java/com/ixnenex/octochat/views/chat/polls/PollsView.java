/*
 * Shows the polls of one group chat as a screen with an open/closed tab pair, a poll list, an
 * empty-state view, a floating button that starts poll creation, and a label shown after a
 * deletion. loadPollsForChat records the group id, reads that group's polls from the poll store
 * into allPolls and calls reloadPolls. reloadPolls splits the polls by end date into open and
 * closed lists, builds a message-id index, picks which state to show and re-runs the layout. The
 * message, notification and participant callbacks registered in initContext feed back into that
 * path: new or updated poll messages reload from the store, and deletions remove the poll from the
 * store and from allPolls. The observers are removed in viewWillDisappear only when the view is
 * leaving, not when it goes to the background.
 */
package com.ixnenex.octochat.views.chat.polls;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.core.DbUtils;
import app.events2.NotificationHub;
import app.contacts3.DatabaseHub;
import app.json.JsonUtils;
import app.util.ForegroundTicker;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.model.Message;
import com.ixnenex.model.Poll;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ListUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollsView extends NavBarMenuView implements Core.MessagesObserver, Core.ParticipantsObserver {
    /**
     * Maps message id to Poll and is rebuilt on every reloadPolls; the delete and update handlers
     * use it to tell whether an incoming message belongs to a poll on this screen.
     */
    private JSONObject pollsByMessageId;
    /**
     * The polls as last read from the store; openPolls and closedPolls are derived from it and
     * replaced on each reload.
     */
    private List<Poll> allPolls;
    private List<Poll> openPolls;
    private List<Poll> closedPolls;
    protected PollTabButton openTab;
    protected PollTabButton closedTab;
    protected FrameLayout tabContainer;
    protected PollsView2 pollList;
    protected ContactsPermissionView emptyView;
    protected IconButton newPollButton;
    /**
     * Either "open" or "closed", set by showOpenPolls and showClosedPolls; reloadPolls treats null
     * (before any tab was shown) as open.
     */
    protected String currentFilter;
    private String groupId;
    private ChatModel chatModel;
    protected TextView deletedLabel;
    /**
     * Set from the REFRESH_POLLS parameter, read by reloadPolls to show or hide deletedLabel, and
     * cleared in viewWillDisappear.
     */
    private boolean showDeletedLabel;
    /**
     * Told about each poll after it has been saved locally, before the list reloads.
     */
    public PollCreateView.PollListener createPollListener;


    /**
     * The nav bar gets an 8dp shadow only while the tab strip is hidden; with the strip visible
     * its elevation is 0, so the bar and the strip sit at one level.
     */
    private void updateNavigationElevation(){
        if (tabContainer.getVisibility() != View.VISIBLE) {
            if (mNavigationView != null) {
                mNavigationView.navBar.setElevation(dpToPx(8));
            }
        } else {
            if (mNavigationView != null) {
                mNavigationView.navBar.setElevation(0);
            }
        }
    }

    /**
     * Lays out every child from the current visibility of tabContainer and deletedLabel, so it
     * must run again after either changes, as reloadPolls does. At density 1 on a 360px-wide phone
     * each tab is (360 - 45) / 2 = 157px wide and the closed tab starts at 15 + 15 + 157 = 187px;
     * on a tablet of width 800 the tabs are 156px each and the pair is centred at (800 - 312 - 15)
     * / 2 = 236px.
     */
    private void layoutViews() {
        int navHeight = dpToPx(56);
        int width = getScreenWidth(isPortrait());
        int tabButtonHeight = dpToPx(28);
        int tabHeight = dpToPx(56);
        int spacing = dpToPx(15);
        int xOffset = spacing;
        int tabButtonWidth = (width - (spacing * 3)) / 2;

        if (isTablet()) {
            tabButtonWidth = dpToPx(156);
            xOffset = (width - tabButtonWidth * 2 - spacing) / 2;
        }

        int paddingBottom = 0;
        int yOffset = navHeight;

        // The tab strip sits directly under the 56dp nav bar; when it is hidden tabHeight becomes
        // 0, so the list starts right under the nav bar.
        if (tabContainer.getVisibility() == View.VISIBLE) {
            tabHeight = dpToPx(52);
            FrameLayout.LayoutParams tabContainerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, tabHeight);
            tabContainerParams.topMargin = navHeight;
            tabContainer.setLayoutParams(tabContainerParams);

        } else {
            tabHeight = 0;
        }

        FrameLayout.LayoutParams openPollsParams = new FrameLayout.LayoutParams(tabButtonWidth, tabButtonHeight);
        openPollsParams.setMarginStart(xOffset);
        openPollsParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        openTab.setLayoutParams(openPollsParams);
        FrameLayout.LayoutParams closedPollsParams = new FrameLayout.LayoutParams(tabButtonWidth, tabButtonHeight);
        closedPollsParams.setMarginStart(xOffset+ spacing + tabButtonWidth);
        closedPollsParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        closedTab.setLayoutParams(closedPollsParams);

        // While the deleted label is shown, the list keeps an extra 30dp clear at its bottom edge,
        // where the label sits.
        if (deletedLabel != null && deletedLabel.getVisibility()== View.VISIBLE){
            paddingBottom = dpToPx(30);
        }

        FrameLayout.LayoutParams pollsListParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pollsListParams.topMargin = yOffset + tabHeight;
        pollsListParams.bottomMargin = spacing + paddingBottom;

        pollList.setLayoutParams(pollsListParams);

        int fabSize = dpToPx(70);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(fabSize, fabSize);
        buttonParams.gravity = Gravity.END | Gravity.BOTTOM;
        buttonParams.setMarginEnd(spacing);
        buttonParams.bottomMargin = spacing;
        newPollButton.setLayoutParams(buttonParams);
        newPollButton.setIconSize(fabSize, fabSize, Gravity.CENTER);

        FrameLayout.LayoutParams itemPollDeleted = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,dpToPx(20));
        itemPollDeleted.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        itemPollDeleted.bottomMargin = spacing * 2;
        deletedLabel.setLayoutParams(itemPollDeleted);

    }

    /**
     * Tab toggle drawn as a rounded GradientDrawable behind its label; selection is kept in its
     * own flag and returned from isFocused, so the tap handlers and theme refresh read selection
     * that way instead of through Android focus, and press dimming is turned off.
     */
    public class PollTabButton  extends LabeledButton{

        private GradientDrawable backgroundDrawable;

        private View backgroundView;
        private boolean selected;
        public PollTabButton(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context){
            // The background view is added before the parent initialisation runs, so it is added
            // ahead of the views added later and draws beneath them.
            backgroundView = new View(context);
            backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setCornerRadius(dpToPx(10));
            backgroundDrawable.setStroke(dpToPx(1), getColor("secondary_btn"));
            backgroundView.setBackground(backgroundDrawable);
            addView(backgroundView);
            super.initContext(context);

            applyFont(label, 2, 14, getColor("gochat_blue"));
            selected = false;
        }

        /**
         * Both the background and the label are raised by 10dp, so they keep their relative
         * drawing order; raising only the background would let it draw over the label.
         */
        public void showSelected() {
            backgroundDrawable.setColor(getColor("primary_btn"));
            backgroundDrawable.setStroke(dpToPx(1), getColor("primary_btn"));
            label.setTextColor(getColor("white"));
            selected = true;
            backgroundView.setElevation(dpToPx(10));
            label.setElevation(dpToPx(10));
        }

        public void showUnselected() {
            backgroundDrawable.setColor(getColor("app_bg"));
            backgroundDrawable.setStroke(dpToPx(1), getColor("secondary_btn_text"));
            label.setTextColor(getColor("secondary_btn_text"));
            selected = false;
            backgroundView.setElevation(0);
            label.setElevation(0);
        }

        /**
         * Colours are read at the time of each call, so the current state is painted again after a
         * theme change.
         */
        @Override
        public void onThemeChanged(String type) {
            super.onThemeChanged(type);

            if(isFocused()){
                showSelected();
            } else{
                showUnselected();
            }
        }

        @Override
        protected void dimOnPress() {
        }

        @Override
        protected void restoreOnRelease() {
        }

        /**
         * Reports the tab's own selection flag rather than input focus.
         */
        @Override
        public boolean isFocused() {
            return selected;
        }
    }

    public PollsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Children are added in the order tabs, list, empty view, button, label, which sets their
     * drawing order, so the new-poll button and the label draw over the list. The tab strip starts
     * hidden and appears only once reloadPolls finds polls.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        showDeletedLabel = false;
        tabContainer = new FrameLayout(context);
        tabContainer.setBackgroundColor(getColor("app_bg"));
        addView(tabContainer);

        openTab = new PollTabButton(context);
        openTab.setText(localize("open_polls"));
        openTab.showSelected();
        // Each tap handler clears the other tab and selects its own, so exactly one tab looks
        // selected, then shows the matching list.
        openTab.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                if (closedTab.isFocused()){
                    closedTab.showUnselected();
                }

                if (!openTab.isFocused()){
                    openTab.showSelected();
                }

                showOpenPolls();

            }
        });


        tabContainer.addView(openTab);

        closedTab = new PollTabButton(context);
        closedTab.showUnselected();
        closedTab.setText(localize("closed_polls"));
        closedTab.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                if (openTab.isFocused()){
                    openTab.showUnselected();
                }

                if (!closedTab.isFocused()){
                    closedTab.showSelected();
                }

                showClosedPolls();
            }
        });

        tabContainer.addView(closedTab);
        tabContainer.setVisibility(GONE);

        pollList = new PollsView2(context);
        addView(pollList);

        emptyView = new ContactsPermissionView(context);
        emptyView.button.hide();
        emptyView.setTitleDescription(localize("no_polls"), localize("no_polls_description"));
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("no_polls"));
        emptyView.setDescriptionTextStyle(getColor("about_color"), 13);
        emptyView.setTitleTopMargin(dpToPx(50));
        emptyView.getTitleLabel().setGravity(Gravity.CENTER);
        addView(emptyView);

        newPollButton = new IconButton(context);
        newPollButton.setIconResource(ThemeHelper.getThemedIcon("new_field"), 0);
        newPollButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView sender) {
                // Creation needs setChatModel to have been called and the user to still be a
                // participant; otherwise only an alert is shown.
                if (chatModel != null && chatModel.isParticipant()){
                    PollCreateView pollCreateView = new PollCreateView(getContext());
                    pollCreateView.setChatID(groupId);
                    pollCreateView.listener = new PollCreateView.PollListener() {
                        @Override
                        public void onPollFailed() {
                            LoaderPopupView loader = LoaderPopupView.getInstance();
                            loader.hide();
                            App.instance.showAlertPopup(localize("failed_to_create_poll"));
                        }

                        @Override
                        public void onPollCreated(PollMessage pollMessage) {
                            Date now = new Date();
                            LoaderPopupView loader = LoaderPopupView.getInstance();
                            loader.hide();

                            pollMessage.setGroupID(groupId);
                            pollMessage.setPollSender(AppPreferences.instance.getUsername());
                            pollMessage.setDate(now);
                            pollMessage.setPollCreationDate(now);
                            pollMessage.setId(Core.INSTANCE.getMessageId());
                            pollMessage.setStatus(AMessage.MessageStatus.NONE);
                            pollMessage.setTime(now.getTime());
                            pollMessage.setOwner(ChatContactManager.getInstance().getOwnContact());
                            pollMessage.setStatus(AMessage.MessageStatus.NONE);
                            DatabaseHub.pollManager.savePollMessage(pollMessage);
                            if (createPollListener != null) {
                                createPollListener.onPollCreated(pollMessage);
                            }

                            loadPollsForChat(groupId);
                        }
                    };

                    setNavigationViewItemState(pollCreateView, true);
                } else {
                    //No longer a group participant
                    App.instance.showAlertPopup(localize("no_longer_group_participant"));
                }
            }
        });

        addView(newPollButton);

        deletedLabel = new TextView(context);
        deletedLabel.setText(localize("poll_deleted_successfully"));
        // setLineHeight exists only from API 28; older devices keep the default line height.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            deletedLabel.setLineHeight(spToPx(20));
        }

        deletedLabel.setLineSpacing(-spToPx(0.24f), 1);
        applyFontWithSPSizeUnit(deletedLabel, Typeface.NORMAL, 15, getColor("grey_color"));
        addView(deletedLabel);
        deletedLabel.setVisibility(GONE);

        // These registrations are undone in viewWillDisappear when the view is not going to the
        // background.
        Core.INSTANCE.addMessagesObserver(this);

        NotificationHub.addListener("POLL_UPDATE", this);
        NotificationHub.addListener("REFRESH_POLLS", this);
        Core.INSTANCE.addParticipantsObserver(this);

        this.setBackgroundColor(getColor("background_color"));

        layoutViews();
    }

    /**
     * Three cases: no polls at all shows the general empty state, polls but none closed shows a
     * closed-only message with no description, and otherwise the closed list. Tab highlighting is
     * not changed here; the tap handlers do that first.
     */
    public void showClosedPolls(){
        currentFilter = "closed";
        if (allPolls == null || allPolls.size() == 0){
            pollList.showEmptyState(localize("no_polls"), localize("no_polls_description"));
        }else if (closedPolls == null || closedPolls.size() == 0){
            pollList.showEmptyState(localize("no_closed_polls"), "");
        } else {
            pollList.setPolls(closedPolls);
        }

        pollList.show();
    }

    /**
     * Same three cases as showClosedPolls, except the no-open-polls message keeps the general
     * description.
     */
    public void showOpenPolls(){
        currentFilter = "open";
        if (allPolls == null || allPolls.size() == 0){
            pollList.showEmptyState(localize("no_polls"), localize("no_polls_description"));
        } else if (openPolls == null || openPolls.size() == 0) {
            pollList.showEmptyState(localize("no_open_polls"), localize("no_polls_description"));
        } else {
            pollList.setPolls(openPolls);
        }

        pollList.show();
    }

    /**
     * Works only on allPolls in memory and does not read the store. An empty or null end date
     * counts as "0", meaning no end, so the poll is open. A decimal such as "1500.75" is cut to
     * "1500" and written back into the poll. With now = 1000, an end of 0 or 1001 is open and an
     * end of 1000 is closed. An end date that is not numeric puts the poll in neither list,
     * although it is still indexed.
     */
    private void reloadPolls() {
        if(showDeletedLabel){
            deletedLabel.setVisibility(VISIBLE);
        }else{
            deletedLabel.setVisibility(GONE);
        }

        openPolls = new ArrayList<>();
        closedPolls = new ArrayList<>();
        pollsByMessageId = new JSONObject();

        if (allPolls != null && allPolls.size() > 0){
            int count = allPolls.size();
            long now = new Date().getTime();

            for (int i = 0; i < count; i++){
                Poll poll = allPolls.get(i);
                String messageId = poll.getMessageID();

                // Every poll is indexed here, including those that are later left out of both
                // lists.
                JsonUtils.putObject(pollsByMessageId, messageId, poll);
                String endDateString = poll.getPollEndDate();

                if(endDateString == null || endDateString.isEmpty()) {
                    endDateString = "0";
                }

                // The normalised value is written back and read again, so the poll keeps an
                // integer string for later comparisons.
                if(JsonUtils.isDouble(endDateString)){
                    endDateString = String.valueOf(Double.valueOf(endDateString).longValue());
                    poll.setPollEndDate(endDateString);
                    endDateString = poll.getPollEndDate();
                }

                if (JsonUtils.isLong(endDateString)) {
                    long endTime = Long.valueOf(endDateString);
                    // Compared with Date.getTime(), so end dates are expected as epoch
                    // milliseconds.
                    if (endTime == 0 || endTime > now) {
                        openPolls.add(poll);
                    } else {
                        closedPolls.add(poll);
                    }
                }
            }
        }

        // When both lists are empty the empty view shows and the tabs hide, which also happens
        // when every poll has a non-numeric end date.
        if (ListUtils.isListEmpty(openPolls) && ListUtils.isListEmpty(closedPolls)){
            emptyView.show();
            tabContainer.setVisibility(GONE);
        } else {
            emptyView.hide();
            tabContainer.setVisibility(VISIBLE);

            // Keeps the tab that was last shown; any filter other than "open" shows the closed
            // list.
            if (currentFilter != null && !currentFilter.equalsIgnoreCase("open")){
                showClosedPolls();
            } else {
                showOpenPolls();
            }
        }

        // Tab and label visibility may have changed above, so the layout is run again.
        layoutViews();
    }

    /**
     * Wrapper used as a method reference for postToMainThread after a deletion; it re-partitions
     * from memory.
     */
    private void reloadPollsLater() {
        reloadPolls();
    }

    /**
     * Wrapper posted after a new poll message; it reloads from the store using the current
     * groupId.
     */
    private void reloadOnNewPoll(){
        loadPollsForChat(groupId);
    }

    /**
     * Wrapper posted 500ms after a poll update; it reloads from the store.
     */
    private void reloadDelayed(){
        loadPollsForChat(groupId);
    }

    /**
     * Puts the screen into a loading state (list hidden, empty view shown, tabs hidden), then
     * reads the store synchronously, and reloadPolls decides the final state. The groupId set here
     * is what the message observer and poll creation use; until this runs, groupId is null and no
     * incoming poll message matches.
     */
    public void loadPollsForChat(String groupId) {
        this.groupId = groupId;
        pollList.hide();
        emptyView.show();
        tabContainer.setVisibility(GONE);
        allPolls = DatabaseHub.pollManager.getPollsByGroup(groupId);

        reloadPolls();
        updateNavigationElevation();
    }

    @Override
    public void onNewMessageReceived(Message message) {
        ChatMessageManager.getInstance().parseEventMessage(message);

        if (message != null && message.getMid() != null) {
            String messageId = message.getMid();
            String messageType = message.getMsgType();
            String senderId = message.getChatUser();

            if (messageType != null && messageType.equalsIgnoreCase("poll_message") && groupId != null && groupId.equalsIgnoreCase(senderId)) {
                if (DatabaseHub.pollManager.getPollByMessageId(messageId) != null) {
                    postToMainThread(this::reloadOnNewPoll);
                }
            }
        }
    }

    @Override
    public void onCallMessageReceived(Call message, String event) {

    }

    @Override
    public void onDeleteMessageReceived(String groupId, JSONArray messageIds) {

    }

    @Override
    public void onDeleteMessageReceived(String event, Message eventMessage) {
        if (eventMessage != null && eventMessage.getMid() != null) {
            if (pollsByMessageId != null && pollsByMessageId.has(eventMessage.getMid())) {
                String messageId = eventMessage.getMid();
                Poll poll = (Poll) pollsByMessageId.opt(messageId);
                if (poll != null) {
                    String pollId = poll.getPollID();
                    DatabaseHub.pollManager.deletePoll(pollId);

                    if (allPolls != null && allPolls.size() > 0){
                        int count = allPolls.size();
                        Poll matchPoll = null;

                        for (int i = 0; i < count; i++){
                            Poll p = allPolls.get(i);
                            if (p != null && p.getPollID() != null && p.getPollID().equals(pollId)){
                                matchPoll = p;
                                break;
                            }
                        }

                        if (matchPoll != null){
                            allPolls.remove(matchPoll);
                        }
                    }

                    postToMainThread(this::reloadPollsLater);
                }
            }
        }
    }

    @Override
    public void onMessageUpdateReceived(Message message) {
    }

    @Override
    public void onNotification(String eventName, Object params) {
        super.onNotification(eventName, params);
        if (eventName != null && eventName.equalsIgnoreCase("POLL_UPDATE")) {

            if (params instanceof Message){
                Message eventMessage = (Message) params;

                if (eventMessage.getMid() != null && pollsByMessageId != null && pollsByMessageId.has(eventMessage.getMid())) {
                    MessageDetail detail = DbUtils.createGson().fromJson(eventMessage.getMsgBody(), MessageDetail.class);
                    String messageId = eventMessage.getMid();
                    Poll poll = (Poll) pollsByMessageId.opt(messageId);
                    String pollEndDate = detail.getPollEndDate();

                    if (poll != null) {
                        if (pollEndDate != null && !pollEndDate.isEmpty()) {
                            poll.setPollEndDate(pollEndDate);
                            String msgTime = detail.getPollCreationDate();

                            // An empty creation time falls back to the message time. An integral
                            // string is kept but normalised, so "007" becomes "7"; a decimal such
                            // as "12.9" is cut to "12"; anything else also falls back to the
                            // message time.
                            if (msgTime == null || msgTime.isEmpty()) {
                                msgTime = eventMessage.getMsgTime();
                            } else {
                                if (JsonUtils.isLong(msgTime)) {
                                    msgTime = String.valueOf(Long.parseLong(msgTime));
                                } else if (JsonUtils.isFloat(msgTime)) {
                                    msgTime = String.valueOf(Double.valueOf(msgTime).longValue());
                                } else {
                                    msgTime = eventMessage.getMsgTime();
                                }
                            }


                            DatabaseHub.pollManager.savePollFromDetail(eventMessage.getChatUser(), eventMessage.getGroupChatSender(), eventMessage.getMid(), msgTime, detail);
                        }

                        postDelayed(this::reloadDelayed, 500);
                    }
                }
            }
        } else if (eventName != null && eventName.equalsIgnoreCase("REFRESH_POLLS")) {
            showDeletedLabel = false;

            // The parameter must be a Boolean when it is not null.
            if(params != null) {
                showDeletedLabel = (Boolean) params;
            }

            loadPollsForChat(groupId);
        }
    }

    @Override
    public void onParticipantsChanged(String chatId, List<Contact> owners, List<Contact> participants) {
        if (chatModel != null && chatModel.mChat instanceof GroupChat) {
            if (chatId != null && !chatId.isEmpty()) {
                if (chatId.equals(chatModel.getId())) {
                    if (chatModel.mChat instanceof GroupChat) {
                        GroupChat gc2 = (GroupChat) chatModel.mChat;
                        // GroupManager passes all members second and the admins third, so owners
                        // holds the members and participants the admins.
                        gc2.setAdministrators(participants);
                        gc2.setParticipants(owners);
                        chatModel.mChat = gc2;

                        ChatView cv = ChatContactManager.getInstance().chatView;
                        if (cv != null) {
                            ChatModel cm2 = cv.getChatModel();

                            if (cm2 != null && chatId.equals(cm2.getId())) {
                                cm2.mChat = gc2;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Schedules removal of the foreground ticker work tagged "poll" whenever the screen
        // pauses.
        ForegroundTicker.getInstance().scheduleRemovalByTag("poll");
    }

    @Override
    public void onThemeChanged(String type) {
        super.onThemeChanged(type);

        if (mNavigationView !=null){
            mNavigationView.showBackButton();
        }

        tabContainer.setBackgroundColor(getColor("app_bg"));

        if (emptyView != null) {
            emptyView.setDescriptionTextStyle(getColor("about_color"), 13);
            emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("no_polls"));
        }

        if (openTab != null) {
            openTab.onThemeChanged(type);
        }

        if (closedTab != null){
            closedTab.onThemeChanged(type);
        }

        deletedLabel.setTextColor(getColor("grey_color"));

        this.setBackgroundColor(getColor("background_color"));
        pollList.onThemeChanged(type);
    }

    @Override
    public void viewWillAppear(Boolean isRestoring) {
        super.viewWillAppear(isRestoring);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("polls"), true);

        updateNavigationElevation();
        if (isRestoring){
            reloadPolls();
        }
    }

    @Override
    public void viewWillDisappear(Boolean isBackground) {
        super.viewWillDisappear(isBackground);

        if (!isBackground) {
            Core.INSTANCE.removeObserver(this);
            NotificationHub.removeListener(this);
            pollList.dealloc();
            Core.INSTANCE.removeParticipantsObserver(this);
        }

        ForegroundTicker.getInstance().scheduleRemovalByTag("event");
        showDeletedLabel = false;
    }

    /**
     * The model is needed both for the participant check on poll creation and for the participant
     * updates; while it is null, both are skipped.
     */
    public void setChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }
}
