package com.ixnenex.octochat.views.chat;
import android.content.res.Configuration;
import android.view.MenuItem;

import app.call2.GroupManager;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.util.ForegroundTicker;
import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Event;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements
        MessageActionBar.MessageActionListener,
        InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener,
        ChatInputBar.InputActionListener,
        MessagesListAdapter.OnMessageClickListener<Message>,
        MessagesListAdapter.OnLoadMoreListener,
        MessagesListAdapter.OnMessageLongClickListener<Message>,
        MessagesListAdapter.OnAvatarClickListener,
        AttachmentMenu2.OnAttachmentPressListener,
        ChatEventManager.ChatEventListener,
        InstantMessageManager.InstantMessageListener,
        Core.MessagesObserver,
        SearchNavigationBar.ToggleListener,
        MessagesListAdapter.SelectionListener {

    private static final String TAG = ChatView.class.getSimpleName();
    public static String HIGHLIGHTED_TEXT;
    public HashMap<String, Message> messagesById;
    public ChatMessagesAdapter messagesAdapter;
    public List<Message> messages;
    public long lastSeenTime;
    protected Author author;
    protected Author contactAuthor;
    protected List<Integer> selectedPositions;
    protected int highlightIndex = -1;
    protected int highlightCount = 0;
    protected int backgroundImageHeight;
    protected Runnable pendingAction;
    protected Runnable pendingRunnable;
    protected boolean inSelectionMode;
    protected ArrayList<Message> selectedMessages;
    protected AChat currentChat;
    protected ChatModel chatModel;
    protected boolean isActive;
    protected boolean popOverShown;
    protected ChatInputBar inputBar;
    private boolean closing = false;
    private JSONObject menuJson;
    private boolean hasPendingChanges = false;

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A height of 0 makes the layout measure the background again for the new configuration.
        backgroundImageHeight = 0;
        layoutChildren();
        if (inputBar != null) {
            inputBar.refreshConfiguration();
        }
    }

    @Override
    public void onDeleteMessageReceived(String chatId, JSONArray json) {
        // Deletions are ignored unless a chat is open, and unless the event's chat id matches it
        // after stripping the domain, compared ignoring case.
        if (null == chatId || null == json || null == chatModel || null == chatModel.getId()) return;
        String currentChatID = MessageHelper.stripDomain(chatModel.getId());
        String messageChatID = MessageHelper.stripDomain(chatId);
        if (null == currentChatID || !currentChatID.equalsIgnoreCase(messageChatID)) return;
        for (int i = 0, l = json.length(); i < l; ++i) {
            String messageId = json.optString(i);
            if (messagesById != null && messagesById.containsKey(messageId)) {
                Message deletedMsg = messagesById.get(messageId);
                // The message is captured for each pass, and the adapter update is posted to the
                // main thread. Ids that are not in messagesById are skipped.
                postToMainThread(() -> updateMessageInAdapter(deletedMsg));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
        dealloc();
    }

    @Override
    public void onFinishRecording(long duration, String path) {
        // The duration is scaled by 1000 before stopRecording, so 3 becomes 3000. The file is
        // played only when stopRecording returns true, and dismissal is unlocked either way.
        if (stopRecording(duration * 1000, true)) playAudioFile(path);
        PopupOverlay.getInstance().setDismissLocked(false);
    }

    @Override
    public void onLoadMore(int page, int total) {
        Logger2.info("TAG", "onLoadMore: " + page + " " + total);
        // More history is requested only while total is below lastSeenTime and a message list
        // exists.
        if (total < lastSeenTime) {
            if (messages != null) loadOlderMessages(null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (popupMenu != null) popupMenu.dismiss();
        if (menuItem != null) {
            int itemId = menuItem.getItemId();
            String itemTag = getSettingsData().get(itemId);
            return dismissPopup(itemTag, null);
        }
        return false;
    }

    @Override
    public void onMessageReceived(AChat sender, com.ixnenex.model.Message msg) {
        if (null != chatModel && null != sender) {
            // A message counts for this chat if it comes from the open chat itself, or from a
            // group that has the open chat's id as a participant.
            if (chatModel.getId().equals(sender.getId()) || (sender instanceof GroupChat && chatModel.hasParticipant(sender.getId()))) {
                Contact contact = getContactFromMessage(msg);
                // Nothing is sent while actions are suppressed, for group events, for the user's
                // own messages, for unknown senders or while a call runs in the background.
                if (!ChatActionController.getInstance().isSuppressed() && !MessageBodyHelper.isGroupEvent(msg) &&
                        null != contact && !chatModel.isSelf(contact) && !App.instance.isCallActiveInBackground()) {
                    sendHashedMessage(msg, "S");
                }
            }
        }
    }

    @Override
    public void onMessageUpdateReceived(com.ixnenex.model.Message message) {
        if (null == message) return;
        String msgType = message.getMsgType();
        if (null != msgType) {
            if (msgType.equalsIgnoreCase("poll_message")
                    || msgType.equalsIgnoreCase("poll_update")) {
                handlePollUpdate(message, false);
            } else if (msgType.equalsIgnoreCase("event_message")
                    || msgType.equalsIgnoreCase("event_update")) {
                handleEventUpdate(message);
            }
        }
    }

    @Override
    public void onNavBarClick(int item, JSONObject jItem) {
        Date mark = new Date();
        dismissAttachmentPopup();
        closeKeyboard(true);
        mark = Logger2.logTiming(mark, "onNavBarClick");
        // Item 0 is back. It leaves selection mode and updates the chat status. Items 4 and 5
        // start audio and video calls after the base handling.
        if (item == 0) {
            navigateBack();
            Logger2.logTiming(mark, "NavigationBar.BACK");
            messagesAdapter.disableSelectionMode();
            dismissAttachmentPopup();
            ChatManager.getInstance().updateChatStatus(chatModel.mChat, false, null);
        } else {
            super.onNavBarClick(item, jItem);
            switch (item) {
                case 4:
                    startAudioCall();
                    break;

                case 5:
                    startVideoCall();
                    break;
            }
        }
    }

    @Override
    public void onNavigationEnd() {
        super.onNavigationEnd();
        // The chat list is observed again only when the view was closing. The flag is cleared at
        // every navigation end.
        if (closing && null != chatModel && null != chatModel.mChat)
            ChatActionController.getInstance().observeChatList(chatModel.mChat);
        closing = false;
    }

    @Override
    public void onNewMessageReceived(com.ixnenex.model.Message message) {
        if (null == message) return;

        EventMessageModel eventMessageModel = ChatMessageManager.getInstance().parseEventMessage(message);
        if (null != eventMessageModel) {
            Event event = DatabaseHub.syncRepository.getEvent(eventMessageModel.getEventID());
            if (null != event) {
                updateEventMessages(eventMessageModel, event.getMessageIdsList());
            }
        }

        String sentTime = message.getMsgTime();
        String id = message.getMid();
        JSONObject body = JsonUtils.parseJsonObject(message.getMsgBody());
        if (null != body) {
            Logger2.error(TAG, "message id= " + id);
            Logger2.error(TAG, "time= " + sentTime);
            Logger2.error(TAG, "message= " + body.optString("message"));
        }
        // A number-change message rebuilds the notice only when it comes from the open chat's id,
        // compared ignoring case.
        boolean isNumberChange = message.getMsgType().equalsIgnoreCase("user_change_number");
        if (isNumberChange) {
            String senderNumber = message.getChatUser();
            if (null != chatModel) {
                if (null != chatModel.getId() && chatModel.getId().equalsIgnoreCase(senderNumber)) {
                    buildUserChangeNumberMessage(chatModel.mChat, message, false, false);
                }
            }
        }

        if (null != chatModel && null != chatModel.mChat) {
            String chatId = chatModel.mChat.getId();
            String senderId = message.getChatUser();
            boolean isCurrentChat = (null != chatId) && chatId.equals(senderId);
            if (isCurrentChat) {
                List<com.ixnenex.model.Message> dMessages = chatModel.mChat.getDataBaseMessages();
                if (null == dMessages) {
                    dMessages = new ArrayList<>();
                    chatModel.mChat.setDataBaseMessages(dMessages);
                }
                // contains() keeps the cached database list from receiving the same message twice.
                if (!dMessages.contains(message)) dMessages.add(message);
            }
        }
    }

    @Override
    public void onNotification(final String name, final Object body) {
        super.onNotification(name, body);
        // Core events are handled on the main thread, after the base class has seen them.
        postToMainThread(() -> onCoreEvent(name, body));
    }

    @Override
    public void onPause() {
        super.onPause();
        inputBar.pauseInput();
        // Poll and event tickers are removed by tag so that they stop while the view is paused.
        ForegroundTicker.getInstance().scheduleRemovalByTag("poll");
        ForegroundTicker.getInstance().scheduleRemovalByTag("event");
    }

    @Override
    public void onRequestRecording() {
        if (checkFlag(true)) return;
        if (PermissionsManager.getInstance().canRecordWithStorage()) {
            // The recording panel is 144dp high, converted to pixels for the screen. Without
            // permission, audio permission is requested instead.
            int cIH = dpToPx(144);
            inputBar.setRecordingHeight(cIH);
        } else PermissionsManager.getInstance().requestAudioPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForNewMessage();
        // Group chats are reloaded on resume, so that the member list and nav bar match the
        // server.
        if (null != currentChat) if (currentChat instanceof GroupChat) {
            setChat(currentChat);
            mNavigationView.showChat(chatModel);
            GroupManager.getInstance().retrieveGroupMembers(currentChat.getId(), currentChat, false);
        }
        resetSelection();
        if (isActive) isActive = false;

        boolean isFlagSet = ChatActionController.getInstance().isActivityFlagSet();
        // The activity flag is consumed once. When it is set, this resume skips the sync.
        if (isFlagSet) {
            ChatActionController.getInstance().setActivityFlag(false);
            return;
        }

        // The sync runs 250 ms after resume instead of inline.
        postDelayed(this::syncMessages, 250);

    }

    @Override
    public void onSearchBack() {
        // Leaving search clears the highlight text, the query and the match index, with -1 meaning
        // no match.
        HIGHLIGHTED_TEXT = null;
        showSearchCover(false);
        ChatContactManager.getInstance().setCurrentQuery(null);
        highlightIndex = -1;
        highlightCount = 0;
    }

    @Override
    public void onSelectionChanged(int count) {
        ChatContactManager.getInstance().setCurrentQuery(null);
        // A count of zero leaves selection mode, closes the popover and restores the left nav bar.
        if (0 == count) {
            inSelectionMode = false;
            popOverShown = false;
            dismissPopOver();
            notifyDataSetChanged();
            if (null != mNavigationView) mNavigationView.showNavBarLeft();
            hasPendingChanges = false;
        } else {
            boolean isChannel = chatModel.isChannel();
            boolean isChatBot = chatModel.isBot();
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
            selectedMessages = messagesAdapter.getSelectedMessages();
            menuJson = new JSONObject();
            ArrayList<Message> tempList = new ArrayList<>();
            List<ChatModel.MessageType> prohibitedOptions = new ArrayList<ChatModel.MessageType>() {{
                add(ChatModel.MessageType.GROUP_HEADER);
                add(ChatModel.MessageType.GROUP_CONTACT_ADDED);
                add(ChatModel.MessageType.GROUP_CONTACT_REMOVED);
                add(ChatModel.MessageType.GROUP_ICON_CHANGED);
                add(ChatModel.MessageType.GROUP_TITLE_CHANGED);
                add(ChatModel.MessageType.GROUP_DESCRIPTION_CHANGED);
                add(ChatModel.MessageType.CHAT_SECURITY_MESSAGE);
                add(ChatModel.MessageType.NOTIFICATION_MESSAGE);
                add(ChatModel.MessageType.PAYMENT_BLOCK_SENDER_MESSAGE);
                add(ChatModel.MessageType.UNREAD_MESSAGES_MSG);
                add(ChatModel.MessageType.BOT_WELCOME_MSG);

            }};
            String[] optionsArr = new String[]{
                    "info",
                    "reply",
                    "share",
                    "copy",
                    "delete"
            };
            List<String> moptions = new ArrayList<>();
            Collections.addAll(moptions, optionsArr);
            boolean isChannelRestrictedUser = chatModel.isChannelUser() && !chatModel.isAdminOrOwner();
            boolean enableDelete = true;
            boolean enableForward = true;
            List<com.ixnenex.model.Message> shareMessages = new ArrayList<>();
            boolean containsVipMessage = false;
            boolean showStar = true;
            boolean containsPoll = false;
            boolean containsDeleted = false;
            boolean needsDownload = false;
            boolean containsEvent = false;
            boolean isAllReplyable = true;
            boolean hasPaid = false;
            boolean hasPaidSticker = false;
            JSONObject stickerInfo, stickerPackage, body;
            boolean showCopy = true;
            boolean hasUploading = false;

            if (null != selectedMessages && selectedMessages.size() > 0) {
                hasPendingChanges = true;
                for (int i = 0, l = selectedMessages.size(); i < l; i++) {
                    Message message = selectedMessages.get(i);
                    com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
                    if (dbMessage != null && dbMessage.getMsgBody() != null) {
                        body = JsonUtils.parseJsonObject(dbMessage.getMsgBody());
                    } else body = null;
                    ChatModel.MessageType type = message.getType();
                    if (type == ChatModel.MessageType.STICKER) {
                        stickerInfo = ServiceManager.getInstance().userManager.getStickerInfo(dbMessage.getFileName());
                        if (null != stickerInfo) {
                            stickerPackage = stickerInfo.optJSONObject("package");
                            boolean needsPurchase = stickerPackage != null && !stickerPackage.optString("product_id").isEmpty();
                            if (needsPurchase) {
                                // A sticker counts as paid only if its price is above zero, it is
                                // not redeemed and the product is not owned.
                                boolean isPaid = stickerPackage.optInt("price") > 0 &&
                                        !stickerPackage.optBoolean("is_redeemed") &&
                                        !ServiceManager.getInstance().chatListManager.isProductOwned(stickerPackage.optString("product_id"));
                                // A restricted channel user's paid sticker is deselected and
                                // skipped. It never reaches tempList, so it adds nothing to the
                                // count or the menu.
                                if (isChannelRestrictedUser && isPaid) {
                                    messagesAdapter.unSelectedMessage(message.getId(), false);
                                    continue;
                                } else {
                                    hasPaidSticker = hasPaidSticker || isPaid;
                                }
                                if ("VIP".equals(stickerPackage.optString("type"))) {
                                    containsVipMessage = true;
                                }
                            }
                        }
                    }
                    if (type == ChatModel.MessageType.POLL) {
                        if (!containsPoll) containsPoll = true;
                    }
                    if (type == ChatModel.MessageType.EVENT) {
                        if (!containsEvent) containsEvent = true;
                    }
                    if (type == ChatModel.MessageType.CHAT_PAYMENT_MESSAGE) {
                        if (!hasPaid) hasPaid = true;
                    }
                    if (null != dbMessage && dbMessage.getIsUploading() == 8) {
                        if (!hasUploading) hasUploading = true;
                    }
                    if (null != body && body.has("payment_message")) {
                        JSONObject paymentMsg = body.optJSONObject("payment_message");
                        if (paymentMsg != null && paymentMsg.has("payment_status")
                                && paymentMsg.has("payment_type")) {
                            if (!hasPaid) hasPaid = true;
                        }
                    }
                    if (!containsDeleted && message.isMarkDeleted()) containsDeleted = true;
                    // showStar stays true only while every selected message so far is a favourite.
                    // One non-favourite makes it false for the rest of the loop.
                    if (showStar && dbMessage.getFavourite()) showStar = true;
                    else
                        showStar = false;

                    if (enableDelete) {
                        // enableDelete never turns back on once false. containsPoll carries over
                        // from earlier messages, so one poll anywhere before this message disables
                        // delete.
                        if (null != dbMessage && (containsPoll || dbMessage.getIsDeleted() || dbMessage.isMarkDeleted() || ChatMessageManager.getInstance().hasLargeGroup(message))) {
                            enableDelete = false;
                        }
                    }
                    if (chatModel.isMediaMessage(type) && type != ChatModel.MessageType.STICKER) {
                        boolean isDownloaded = MessageBodyHelper.isMediaDownloaded(dbMessage);
                        if (!isDownloaded) needsDownload = true;
                        else {
                            boolean mediaIsAvailable = MediaFileUtils.mediaExists(dbMessage.getLocalPath());
                            // enableForward is sticky too. A single downloaded media message whose
                            // file is missing, or that is marked deleted, blocks forwarding for
                            // the whole selection.
                            if (enableForward) enableForward = mediaIsAvailable && !message.isMarkDeleted();
                            if (mediaIsAvailable && !message.isMarkDeleted()) {
                                String groupId = MessageBodyHelper.getGroupId(dbMessage);
                                boolean isGroup = null != groupId && !groupId.isEmpty();
                                // Only non-group media with an existing local file is collected,
                                // and the share button appears only when exactly one such message
                                // is selected.
                                if (!isGroup && MessageBodyHelper.isMediaMessage(dbMessage))
                                    shareMessages.add(dbMessage);
                            }
                            // Reaching a downloaded media message clears needsDownload, so the
                            // flag reflects the latest media message the loop saw, not all of
                            // them.
                            needsDownload = false;
                        }
                    }
                    // showCopy stays true only while every message is text, a bot welcome or a
                    // group event. Any other type turns it off for good.
                    if (showCopy &&
                            (type == ChatModel.MessageType.TEXT || type == ChatModel.MessageType.BOT_WELCOME_MSG || MessageBodyHelper.isGroupEvent(dbMessage))) {
                        showCopy = true;
                    } else
                        showCopy = false;

                    // Reply is disabled for the whole selection once a poll has been seen, or a
                    // message has no database record, or a message has status "N".
                    if (containsPoll || null == dbMessage || "N".equals(dbMessage.getStatus()))
                        isAllReplyable = false;

                    // Header, system, notice and welcome types can be selected but are left out of
                    // tempList and menuJson. Actions apply only to ordinary messages.
                    if (!prohibitedOptions.contains(type)) {
                        JsonUtils.putObject(menuJson, message.getId(), message);
                        tempList.add(message);
                    }
                }
            }
            // After the loop, containsVipMessage is true only when a VIP sticker is selected and
            // the current user is not VIP.
            if (containsVipMessage && !Core.INSTANCE.isVIPUser()) containsVipMessage = true;
            else containsVipMessage = false;
            // Starring is offered when at least one selected message is not a favourite and none
            // is a payment message.
            boolean canStar = !showStar && !hasPaid;

            // This is the path when every selected item was filtered out or deselected above, for
            // example two group-header rows.
            if (tempList.size() == 0) {
                // If there are no suitable messages selected, select none
                resetSelection();
                notifyDataSetChanged();
                mNavigationView.showNavBarLeft();
            } else {
                // The earlier mode is kept so the list is redrawn only when selection mode is
                // first entered.
                boolean isSelectMode = inSelectionMode;
                inSelectionMode = true;
                int count1 = tempList.size();
                // use tempList instead
                selectedMessages = tempList;
                Author author = null;
                // Every action button is hidden first, except delete, and the rules below show the
                // ones that apply. The order matters: a show placed before this block would be
                // undone.
                mNavigationView.navBar.messageActionBar.listener = this;
                mNavigationView.navBar.messageActionBar.infoButton.hide();
                mNavigationView.navBar.messageActionBar.copyButton.hide();
                mNavigationView.navBar.messageActionBar.replyButton.hide();
                mNavigationView.navBar.messageActionBar.forwardButton.hide();
                mNavigationView.navBar.messageActionBar.moreButton.hide();
                mNavigationView.navBar.messageActionBar.shareButton.hide();
                mNavigationView.navBar.messageActionBar.deleteButton.show();
                mNavigationView.navBar.messageActionBar.setStarred(canStar);
                if (count1 == 1) {
                    author = (Author) tempList.get(0).getUser();
                    mNavigationView.setNavBarSearchMode(true);
                    // A lone group header cannot be acted on, so the selection is cleared.
                    if (tempList.get(0).getType().equals(ChatModel.MessageType.GROUP_HEADER)) {
                        resetSelection();
                        notifyDataSetChanged();
                        return;
                    }
                    // For a message from someone else, info is never offered. Copy, forward and
                    // share depend on the media being downloaded, except in channels.
                    if (null != author && !author.getId().equals(this.author.getId())) {
                        moptions.remove("info");
                        if (!needsDownload || isChannel) {
                            if (showCopy) mNavigationView.navBar.messageActionBar.copyButton.show();
                            else
                                moptions.remove("copy");
                            if (!containsPoll && !containsEvent &&
                                    !hasPaidSticker && !containsVipMessage
                                    && !hasPaid && !hasUploading) {
                                mNavigationView.navBar.messageActionBar.forwardButton.show();
                                if (1 == shareMessages.size())
                                    mNavigationView.navBar.messageActionBar.shareButton.show();
                            }
                        } else {
                            moptions.remove("share");
                        }
                    } else if (!needsDownload) {
                        if (!containsPoll && !containsEvent &&
                                !hasPaidSticker && !containsVipMessage
                                && !hasPaid && !hasUploading) {
                            mNavigationView.navBar.messageActionBar.forwardButton.show();
                            if (1 == shareMessages.size())
                                mNavigationView.navBar.messageActionBar.shareButton.show();
                        }
                        // tempList holds only non-prohibited messages, so this is the single
                        // message that remains after filtering.
                        com.ixnenex.model.Message dbMessage = tempList.get(0).getOriginalDbMessage();
                        // do not show info menu when channel message is selected
                        if (!ChatMessageManager.getInstance().hasLargeGroup(tempList.get(0)) && !"event_message".equals(dbMessage.getMsgType()) && !isChannel && !isChatBot) {
                            mNavigationView.navBar.messageActionBar.infoButton.show();
                        }
                        if (containsPoll || containsEvent || hasPaid || !showCopy) {
                            moptions.remove("copy");
                        } else mNavigationView.navBar.messageActionBar.copyButton.show();
                    }
                    if (!containsPoll && !hasPaid && isAllReplyable && !isChannel && !isChatBot) {
                        mNavigationView.navBar.messageActionBar.replyButton.show();
                    } else {
                        moptions.remove("reply");
                    }
                    Message selected1 = selectedMessages.get(0);
                    if (null != selected1) {
                        com.ixnenex.model.Message dbMessage = selected1.getOriginalDbMessage();
                        boolean isMedia = MessageBodyHelper.isMediaMessage(dbMessage);
                        // Media messages never offer copy, whatever the earlier checks decided.
                        if (isMedia) moptions.remove("copy");
                    }
                    // A message marked deleted loses every popover option and keeps only delete,
                    // with star shown under the delete conditions.
                    if (null != selected1 && selected1.isMarkDeleted()) {
                        moptions = new ArrayList<>();
                        mNavigationView.navBar.messageActionBar.infoButton.hide();
                        mNavigationView.navBar.messageActionBar.copyButton.hide();
                        mNavigationView.navBar.messageActionBar.replyButton.hide();
                        mNavigationView.navBar.messageActionBar.forwardButton.hide();
                        mNavigationView.navBar.messageActionBar.deleteButton.show();
                        mNavigationView.navBar.messageActionBar.setStarShown(enableDelete && !containsPoll && !hasPaid);
                    }
                    // The popover is used only if at least one option survives the removals above.
                    if (moptions.size() > 0 && null != selected1) {
                        popOverShown = true;
                        selected1.setSelectionOptions(moptions);
                    }
                    if (isChannel && !isReplyAllowed())
                        mNavigationView.navBar.messageActionBar.deleteButton.hide();
                    if (isChannel && needsDownload) mNavigationView.navBar.messageActionBar.downloadButton.show();
                    else mNavigationView.navBar.messageActionBar.downloadButton.hide();
                    if (!isSelectMode) notifyDataSetChanged();

                }
                if (null != mNavigationView) {
                    // The star control is shown only for deletable selections in plain chats.
                    // Channels, bots, polls, deleted messages and payments hide it.
                    boolean canShowDeleteButton = enableDelete && !containsPoll && !containsDeleted && !hasPaid && !isChannel && !isChatBot;
                    mNavigationView.navBar.messageActionBar.setStarShown(canShowDeleteButton);
                    if (containsDeleted) mNavigationView.navBar.messageActionBar.forwardButton.hide();
                }

                // A multi-selection never shows the per-message popover or the download button.
                // Forward needs every message downloaded and free of paid, VIP, uploading, poll
                // and event content.
                if (count1 > 1) {
                    popOverShown = false;
                    hideSelectionOptions();
                    dismissPopOver();
                    if (null != mNavigationView) {
                        mNavigationView.navBar.messageActionBar.downloadButton.hide();
                        if (!needsDownload && !containsDeleted && !containsVipMessage &&
                                !hasPaidSticker && !hasPaid && !hasUploading) {
                            mNavigationView.navBar.messageActionBar.forwardButton.show();
                        }
                        if (!enableForward || containsPoll || containsEvent || hasPaid || hasUploading)
                            mNavigationView.navBar.messageActionBar.forwardButton.hide();
                        if (isChannel) {
                            if (!isReplyAllowed())
                                mNavigationView.navBar.messageActionBar.deleteButton.hide();
                            // In a channel, forward is shown again for a multi-selection unless it
                            // holds paid or VIP stickers. This overrides the hide just above.
                            if (!hasPaidSticker && !containsVipMessage)
                                mNavigationView.navBar.messageActionBar.forwardButton.show();
                        } else if (!isChatBot) {
                            mNavigationView.navBar.messageActionBar.setStarShown(canShowDeleteButton(enableDelete, containsPoll, containsDeleted, hasPaid, isChannel, isChatBot));
                        }
                        mNavigationView.setNavBarSearchMode(true);
                        if (showCopy && !containsPoll && !containsEvent && !containsDeleted && !hasPaid)
                            mNavigationView.navBar.messageActionBar.copyButton.show();
                    }
                }
                // A poll anywhere in the selection always hides the star control, after all the
                // earlier rules.
                if (containsPoll)
                    if (null != mNavigationView) mNavigationView.navBar.messageActionBar.setStarShown(false);
                // The title fills "$count" with the filtered count. For example, three ordinary
                // messages plus one header gives "3".
                String title = localize("selected_items_count").replace("$count", CommonUtils.formatInt(tempList.size()));
                mNavigationView.navBar.messageActionBar.titleView.setText(title);
                // For a single message from another group member, the more button replaces copy,
                // unless it is a poll, an event or a payment.
                if (chatModel.isGroup() && count1 == 1 && null != author && !author.getId().equals(this.author.getId()) && !containsPoll && !containsEvent && !hasPaid) {
                    mNavigationView.navBar.messageActionBar.copyButton.hide();
                    mNavigationView.navBar.messageActionBar.moreButton.show();

                }
                // Buttons are laid out last, once every show and hide has been applied.
                mNavigationView.navBar.messageActionBar.layoutButtons();
            }
        }
    }

}
