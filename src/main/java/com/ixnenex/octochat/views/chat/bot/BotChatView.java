/*
 * Bot conversation screen built on ChatView. It swaps in a RemainingPromptsInputView, covers the
 * content with a clickable frame and spinning loader while requests run, and adds a 41dp gradient
 * shadow strip. Sending stores the message locally, turns sending off, shows the loader and posts
 * the text through the analytics manager. That result, and later BOT_ANSWER_RECEIVED
 * notifications, update message status, the remaining-prompt label and send mode. setChat and
 * fetchBotInfo derive the input state from the bot's availability, consumable count and any
 * countdown, and every network callback is posted to the main thread before it touches views.
 */
package com.ixnenex.octochat.views.chat.bot;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import app.config.ThemeHelper;
import app.contacts3.BotRepository;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ChatView;
import ui.loader.ImageLoaderView;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageHelper;

import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class BotChatView extends ChatView {

    protected FrameLayout botFrame;
    protected ImageLoaderView loadingView;
    private View shadowView;
    private GradientDrawable shadowGradient;
    private final String logTag = BotChatView.class.getSimpleName();

    public BotChatView(Context context) {
        super(context);
    }

    /**
     * Runs on the main thread via onNotification. NETWORK_CHANGE only removes the loader.
     * NOTIFY_CHATS_CHANGED refreshes the header when a BotChat is passed and the view is on
     * screen. BOT_ANSWER_RECEIVED accepts an answer Message or a bare chat id String, and hides
     * the loader whether or not the payload matched this chat.
     */
    private void handleBotNotification(String category, Object object) {
        boolean isLoading = false;
        switch (category) {
            case "NETWORK_CHANGE":
                hideLoading();
                break;
            case "NOTIFY_CHATS_CHANGED":
                if (null != object) {
                    if(object instanceof BotChat){
                        if(isOnScreen)
                            showChatInfo();
                    }
                }
                break;
            case "BOT_ANSWER_RECEIVED":
                String chatId = null;

                // An answer counts only when its chat user, domain aside, is this chat's id. The stored bot's
                // consumable count replaces the model's only when the two differ.
                if(object instanceof Message) {
                    chatId = chatModel.mChat.getId();

                    if (chatId != null) {
                        if (chatId.equals(MessageHelper.stripDomain(((Message) object).getChatUser()))) {
                                    Bot bot = ServiceManager.getInstance().analyticsManager.getBot(chatId);
                                    if (bot != null) {
                                        int remaining = bot.getConsumable();
                                        if (remaining != chatModel.getBotConsumable()) {
                                            chatModel.getBot().setConsumable(remaining);
                                            RemainingPromptsInputView remainingPromptsInputView = (RemainingPromptsInputView) inputBar;
                                            remainingPromptsInputView.setHighlightedLabel(remaining);
                                        }
                                    }

                            // Sending is re-enabled only when prompts remain and no countdown is
                            // running for this chat. For example, consumable 3 with no countdown
                            // gives true, and consumable 0 gives false whatever the countdown.
                            isLoading = chatModel.getBot().getConsumable() > 0 && !ServiceManager.getInstance().analyticsManager.hasCountdown(chatModel.getId());
                            inputBar.setSendMode(isLoading);

                            // The answer's request id is looked up as a message id in the adapter,
                            // and that row is scheduled for redraw.
                            int selectedMsgPosition = messagesAdapter.getMessagePositionById(((Message) object).getRequestId());
                            notifyItemChangedLater(selectedMsgPosition);

                            if(isOnScreen)
                                showChatInfo();

                            showBotMessage((Message) object);
                        }
                    }
                }else if(object instanceof String){
                    // A String payload carries only a chat id. It refreshes the header and send
                    // mode without adding any message.
                    if(((String) object).equals(chatModel.mChat.getId())) {
                        showChatInfo();
                        isLoading = chatModel.getBot().getConsumable() > 0 && !ServiceManager.getInstance().analyticsManager.hasCountdown(chatModel.getId());
                        inputBar.setSendMode(isLoading);
                    }
                }

                hideLoading();
                break;

        }
    }

    /**
     * Takes the last stored message other than excludedMessageId and makes it the chat's last
     * message and the stored bot's last message. If no such message exists, neither record
     * changes.
     */
    @Override
    protected void updateLastMessageExcluding(String excludedMessageId) {

        Message deletedMessage = null;
        deletedMessage = chatModel.getLastDbMessageExcludeMessageId(excludedMessageId);

        if (deletedMessage != null) {
            // Update chat's last message
            chatModel.mChat.setLastDbMessage(deletedMessage);

            // Update bot's last message in database
            BotRepository dbProvider = DatabaseHub.botRepository;
            Bot bot = dbProvider.findById(chatModel.getId());
            if (bot != null) {
                bot.setLastMessage(deletedMessage.getAllMessageInfo());
                dbProvider.update(bot);
            }
        }
    }

    /**
     * Replaces ChatView's version without calling it: it zeroes the in-memory unread count and
     * marks the bot read in the bot repository.
     */
    @Override
    protected void markChatAsRead() {
        if (chatModel != null && chatModel.mChat != null){
            chatModel.mChat.setUnreadCount(0);
            BotRepository dbProvider = DatabaseHub.botRepository;
            dbProvider.markRead(chatModel.getId());
        }
    }

    @Override
    protected void initContext(Context context) {

        // Created before super.initContext because layoutChildren and hideLoading dereference both
        // views, so they must exist before any layout pass or hide call.
        botFrame = new FrameLayout(context);
        loadingView = new ImageLoaderView(context);
        super.initContext(context);
        // The base input bar is removed and replaced with a RemainingPromptsInputView. Code
        // throughout this class casts inputBar to that type, so the replacement has to stay.
        scrollView.removeView(inputBar);
        GradientDrawable shape = new GradientDrawable();

        this.inputBar = new RemainingPromptsInputView(context);
        styleInputBar(inputBar, shape);
        ((RemainingPromptsInputView)inputBar).setInputFieldHint(localize("ask_chat_gpt"));
        scrollView.addView(inputBar);
        // Forwards edits to this view's handlers. onTextChanged goes through onInputTextChanged2,
        // which this class overrides to re-enable the input buttons.
        inputBar.messageInput.getInputField().addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                BotChatView.this.onInputTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                BotChatView.this.onInputTextChanged2(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                BotChatView.this.onInputCleared(s);
            }
        });

        // Clickable, so touches on the loading overlay are consumed rather than passed to the chat
        // beneath. The elevation lifts it above the content.
        botFrame.setClickable(true);
        botFrame.setElevation(dpToPx(41));
        addView(botFrame);

        loadingView.setImage(ThemeHelper.getThemedIcon("go_services_loading"));
        loadingView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                // Gives the loader a 20dp rounded outline sized to the view, which shapes its
                // elevation shadow.
                outline.setRoundRect(rect, dpToPx(20));
            }
        });
        loadingView.setElevation(dpToPx(5));
        loadingView.startSpin();
        botFrame.addView(loadingView);
        // The loader starts hidden and stopped; showLoading restarts the spin each time it is
        // shown.
        hideLoading();

        shadowView = new View(context);
        // Inserted at index 1, so it sits below children with higher indexes such as botFrame,
        // which was appended earlier.
        addView(shadowView, 1);
        // Fades from the chatbot_shadow colour at the bottom to fully transparent (0) at the top.
        shadowGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{ getColor("chatbot_shadow") ,0});
        shadowGradient.setShape(GradientDrawable.RECTANGLE);
        shadowView.setBackground(shadowGradient);
    }

    @Override
    protected void registerObservers() {
        super.registerObservers();
        // Bot answers arrive under this category and are handled in handleBotNotification.
        NotificationHub.addListener("BOT_ANSWER_RECEIVED", this);

    }

    @Override
    protected void styleInputBar(ChatInputBar inputBar, GradientDrawable shape) {
        super.styleInputBar(inputBar, shape);
        // Apply stroke
        shape.setStroke(dpToPx(1), getColor("vip_border"));
    }

    /**
     * Fills in chat type, chat user, status and unanswered flag, stores the message and appends it
     * to the chat as its last message. It then turns sending off, shows the loader and sends the
     * text. The result handler runs on the main thread through postToMainThread.
     */
    @Override
    protected void prepareMessageForSend(Message message, Author author) {
        if (chatModel != null) {
            if (message.getChatType() == null || message.getChatType().isEmpty()) {
                message.setChatType(chatModel.getTrueChatType());
            }
        }
        inputBar.hideReplyMessage();
        if (chatModel != null) {
            message.setChatUser(chatModel.getId());
        }
        // A message with no status starts as N; any non-null send result changes it to A.
        if (message.getStatus() == null) {
            message.setStatus("N");
        }

        message.setIsAnswered(false);


        DatabaseHub.messageRepository.insertMessage(message);

        AChat chat = chatModel.mChat;

        chat.addDbMessage(message);
        chat.setLastDbMessage(message);
        // Sending into an archived chat unarchives it, persists the chat and broadcasts a
        // chats-changed event.
        if (chat.isArchived()) {
            chat.setIsArchived(false);
            ChatManager.getInstance().persistChat(chat);
            NotificationHub.notifyEvent("NOTIFY_CHATS_CHANGED");
        }

        // Sending stays off until the send result or an answer notification sets the new send
        // mode.
        inputBar.setSendMode(false);
        showLoading();
        ServiceManager.getInstance().analyticsManager.sendMessage(chatModel, message.getMsgText(), message.getMid(), new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject result) {
                final JSONObject finalResult = result;
                postToMainThread(()->handleSendResult(finalResult, message, chat));
            }

            // A null result only hides the loader. Otherwise the message is marked A, saved and
            // redrawn. Only a present status of 0 counts as success. Any other result re-enables
            // sending unless a countdown is running, and shows the server's message as a toast
            // when one is given.
            private void handleSendResult(JSONObject result, Message message, AChat chat) {
                hideLoading();
                if(result != null) {
                    message.setStatus("A");
                    DatabaseHub.messageRepository.updateMessage(message);
                    int messagePosition = messagesAdapter.getMessagePositionById(message.getMid());
                    notifyItemChangedLater(messagePosition);
                    boolean success = result.has("status") && result.optInt("status") == 0;

                    if (!success) {
                        inputBar.setSendMode(!ServiceManager.getInstance().analyticsManager.hasCountdown(chat.getId()));
                        if(result.has("message")) {
                            ChatActionController.getInstance().showToast(result.optString("message"));
                        }
                    } else {
                        if(isOnScreen)
                            showChatInfo();
                        // On success the label shows the model bot's count and sending stays off.
                        // For example, 0 remaining sets it off explicitly, while 2 remaining
                        // leaves it off until an answer notification turns it back on.
                        Bot bot = chatModel.getBot();
                        int remaining = bot.getConsumable();
                        RemainingPromptsInputView remainingPromptsInputView = (RemainingPromptsInputView)inputBar;
                        remainingPromptsInputView.setHighlightedLabel(remaining);
                        if (remaining == 0) {
                            inputBar.setSendMode(false);
                        }

                    }
                }
            }
        });
    }

    @Override
    protected void fetchChatMessages(String chatUserID) {
        DatabaseHub.messageRepository.getRecentMessages(chatUserID);
    }



    @Override
    protected void sendTextWithLimit(String message, JSONObject supportPath, String id) {
        super.sendTextWithLimit(message, supportPath, id);
    }

    /**
     * Does nothing for bot chats; read state is handled for the whole chat in markChatAsRead.
     */
    @Override
    protected void markMessagesRead(List<String> messageIds) {
    }

    /**
     * Uses the bot's maxText when it is positive, and otherwise the base limit. For example,
     * maxText 500 gives 500, and maxText 0 or no bot gives ChatView's default.
     */
    @Override
    protected int getMaxCharsNumber() {
        Bot bot = chatModel.getBot();
        if(bot != null){
            if(bot.getMaxText() > 0)
                return bot.getMaxText();
        }
        return super.getMaxCharsNumber();
    }

    /**
     * Writes the mute label into slot 2 of the shared ThemeHelper map itself, without copying it.
     * The entry therefore reflects the last chat that built this menu.
     */
    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        TreeMap<Integer, String> menuItems = ThemeHelper.chatGptMenuItems;
        if(chatModel != null && chatModel.isChatMuted())
            menuItems.put(2, "unmute_notifications");
        else
            menuItems.put(2, "mute_notifications");
        return menuItems;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // When the chat is shown inside navigation, the base layout is kept and none of the
        // bot-specific params below are applied.
        if(isChatVisibleInNavigation())
            return;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The content and the loading overlay both start 56dp down, leaving a 56dp band free at
        // the top.
        layoutParams.topMargin = dpToPx(56);
        contentLayout.setLayoutParams(layoutParams);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dpToPx(56);
        botFrame.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(layoutParams);

        if (shadowView != null) {
            // The shadow strip spans the full width and is 41dp tall, at the frame's default
            // top-left position.
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(41));
            shadowView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Pushes an incoming answer into the list. If the list can still scroll further down, the
     * bottom bar is shown.
     */
    protected void showBotMessage(Message message) {
        if (message != null) {
            pushMessage(chatModel.mChat, message, false, true);
            if (messagesList.canScrollVertically(1))
                bottomBar.show();
        }
    }

    /**
     * Hides the overlay and the loader and stops the spin; showLoading reverses all three.
     */
    protected void hideLoading(){
        botFrame.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.stopSpin();
    }

    /**
     * Reports the chat update, shows the loader and asks the chat manager to toggle the bot's mute
     * state. The loader is cleared in handleMuteResult on the main thread.
     */
    @Override
    protected void toggleChatMute() {

        if(chatModel == null)
            return;

        FireEventsManager.getInstance().onChatUpdated(chatModel.mChat);
        showLoading();
        ChatManager.getInstance().toggleBotMute(chatModel.mChat, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject result) {
                final JSONObject finalResult = result;
                postToMainThread(()-> handleMuteResult(finalResult));
            }
        });
    }

    /**
     * Hides the loader in every case. For a non-null result it only logs the chat's current mute
     * state.
     */
    private void handleMuteResult(JSONObject result) {
        hideLoading();
        if (result != null && chatModel.mChat != null) {
            if (chatModel.mChat.isMute())
                Log.d(logTag, "onJSONResult: muted, to unmute");
            else
                Log.d(logTag, "onJSONResult: unmuted, to mute");
        }
    }

    /**
     * true hides the text field, disables the buttons and shows bot_unavailable_msg with every
     * line centered. false restores input, shows the remaining count and turns sending off when
     * the count is 0.
     */
    private void setUnavailableState(boolean nonAvailable){
        if(nonAvailable) {
            inputBar.messageInput.hide();
            inputBar.setButtonsEnabled(false);
            String message = localize("bot_unavailable_msg");
            SpannableStringBuilder spannableString = new SpannableStringBuilder(message);
            int index = message.indexOf("\n"); // Find the index of the new line character
            int currentIndex = 0;

            // Each newline-ended line gets its own center span. For example, "ab\ncd" spans 0 to
            // 2, currentIndex becomes 3, and the span after the loop covers 3 to 5.
            while (index != -1) {
                // Apply center alignment span to the substring before the new line
                spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        currentIndex, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Update the search index
                currentIndex = index + 1;
                index = message.indexOf("\n", currentIndex);
            }

            // Apply center alignment span to the remaining part after the last new line
            spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    currentIndex, message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            RemainingPromptsInputView remainingPromptsInputView = (RemainingPromptsInputView)inputBar;
            remainingPromptsInputView.setUnavailableMessage(spannableString);
        }else{
            inputBar.messageInput.show();
            inputBar.setButtonsEnabled(true);
            RemainingPromptsInputView remainingPromptsInputView = (RemainingPromptsInputView)inputBar;
            remainingPromptsInputView.setHighlightedLabel(chatModel.getBot().getConsumable());
            if(chatModel.getBot().getConsumable() == 0){
                inputBar.setSendMode(false);
            }
        }
    }

    /**
     * Shows the overlay and restarts the spin that hideLoading stopped.
     */
    protected void showLoading(){
        botFrame.setVisibility(View.VISIBLE);
        loadingView.startSpin();
        loadingView.setVisibility(VISIBLE);
    }

    @Override
    protected void onInputTextChanged2(CharSequence s, int start, int before, int count) {
        super.onInputTextChanged2(s,start, before, count);
        // Re-enables the input buttons after every text change.
        inputBar.setButtonsEnabled(true);
    }

    @Override
    public void onNotification(String category, Object object) {
        super.onNotification(category, object);
        // The base class handles the notification first. Bot handling is posted to the main thread
        // because it updates views.
        postToMainThread(()->handleBotNotification(category, object));
    }

    /**
     * Does not call ChatView.onResume. It checks for new messages and then rebinds the current
     * chat through setChat, which refreshes bot state and lists the messages.
     */
    @Override
    public void onResume() {
        checkForNewMessage();
        setChat(chatModel.mChat);
    }

    @Override
    public void onSend(String message, String id) {
        // With no network, only an alert is shown and nothing is sent.
        if(!ChatActionController.getInstance().isNetworkAvailable()){
            App.instance.showAlertPopup(localize("no_connection_found"));
            return;
        }
        super.onSend(message, id);
        inputBar.setButtonsEnabled(true);
    }

    @Override
    public void onThemeChanged(String themedIcon) {
        super.onThemeChanged(themedIcon);
        loadingView.onThemeChanged(themedIcon);
    }

    public void prepareForMessages(){
        // Continues only when a chat model is bound; fetchBotInfo then decides whether a server
        // request is needed.
        Logger2.debug(logTag, "prepareForMessages:calling fetchMessages");
        if (chatModel == null) {
            Logger2.debug(logTag, "prepareForMessages:mChatModel=null!");
            return;
        }
        fetchBotInfo();
    }

    private void fetchBotInfo() {
        // Bot details are requested only when the model's consumable count is 0. Results with
        // status 0 are applied on the main thread, and any other result, or a null one, is
        // dropped.
        if(chatModel != null && chatModel.getBotConsumable() == 0){
            ServiceManager.getInstance().analyticsManager.getBotDetails(chatModel.getId(), true, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject result) {
                    final JSONObject finalResult = result;
                    if(finalResult != null){
                        if(finalResult.optInt("status") == 0){
                            postToMainThread(()->applyBotInfo(finalResult));
                        }
                    }
                }

                private void applyBotInfo(JSONObject result) {
                    // The data object creates a Bot when the model has none, or updates the
                    // existing one. The bot is then cached and upserted with unread counts zeroed.
                    JSONObject botJson = result.optJSONObject("data");
                    if(botJson != null){
                        Bot bot = chatModel.getBot();
                        if(bot == null){
                            bot = new Bot(botJson);
                        }else{
                            bot.updateBotObject(botJson);
                        }

                        bot.setUnreadCount(0);
                        chatModel.mChat.setUnreadCount(0);
                        ServiceManager.getInstance().analyticsManager.cacheBot(bot);
                        DatabaseHub.botRepository.upsert(bot, true);
                        // Availability must be exactly 1 to keep input usable here. For example, 0
                        // or 2 both switch to the unavailable state.
                        if(!(bot.getAvailability() == 1)){
                            setUnavailableState(true);
                        }else{
                            RemainingPromptsInputView remainingPromptsInputView = (RemainingPromptsInputView) inputBar;
                            remainingPromptsInputView.setHighlightedLabel(bot.getConsumable());
                        }

                        // The navigation header and profile are refreshed only while the
                        // navigation's current view is a bot chat.
                        if(mNavigationView!= null && mNavigationView.getCurrentView() instanceof BotChatView){
                            mNavigationView.showChat(chatModel);
                            mNavigationView.showUserProfile(chatModel);
                        }
                    }
                }
            });
        }

    }


    /**
     * For bot chats, binds the model to ChatActionController and builds a JSON summary for setData
     * from name, id, limit, consumable, availability and picture URL. It then sets the input
     * state, lists all messages and records chatUserId.
     */
    @Override
    public void setChat(AChat chat) {
        super.setChat(chat);
        if (chatModel.getChatType() == ChatModel.ChatType.BOT) {
            ChatActionController.getInstance().setChatModel(chatModel);
            String chatName  = chatModel.getSenderName();
            int limit = chatModel.getBot().getLimit();
            int consumable = chatModel.getBot().getConsumable();
            int availability = chatModel.getBot().getAvailability();
            String image = MediaBitmapUtils.buildPictureUrl(chatModel.getBot());
            String chatId = chat.getId();

            JSONObject chatGPT = new JSONObject();
            JsonUtils.putString(chatGPT, "name", chatName);
            JsonUtils.putString(chatGPT,"id", chatId);
            JsonUtils.putInt(chatGPT, "limit", limit);
            JsonUtils.putInt(chatGPT, "consumable", consumable);
            JsonUtils.putInt(chatGPT, "available", availability);
            JsonUtils.putString(chatGPT, "image", image);
            // Availability 0 locks input. Otherwise the remaining count is shown, and sending is
            // turned off when none remain or a countdown is running. For example, consumable 5
            // with a countdown still disables sending.
            if(availability == 0){
                setUnavailableState(true);
            }else{
                RemainingPromptsInputView remainingPromptsInputView = (RemainingPromptsInputView)inputBar;
                remainingPromptsInputView.setHighlightedLabel(consumable);
                if(consumable == 0)
                    inputBar.setSendMode(false);

                if(ServiceManager.getInstance().analyticsManager.hasCountdown(chat.getId()))
                    inputBar.setSendMode(false);
            }

            setData(chatGPT);
            listAllChatMessages();
            // chatUserId falls back to "N/A" when the chat has no id.
            chatUserId = "N/A";
            if (chat.getId() != null) {
                chatUserId = chat.getId();
            }

        }
    }

    @Override
    public void viewWillAppear(Boolean nav) {
        super.viewWillAppear(nav);
        // mNavigationView is dereferenced without a check, so it must be set before this runs. The
        // other bars are hidden in favour of the extra button, chat header and profile.
        mNavigationView.hideAllBars();
        mNavigationView.showExtraButton();
        mNavigationView.showChat(chatModel);
        mNavigationView.showUserProfile(chatModel);
    }
}
