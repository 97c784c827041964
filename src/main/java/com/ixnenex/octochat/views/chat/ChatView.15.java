package com.ixnenex.octochat.views.chat;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import analytics.EventTracker;
import audio.AudioPlayer;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.events2.NotificationHub;
import json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.listener.PermissionCallback;
import app.call2.MediaTransfer;
import app.chat.send.ChatController;
import parsing.JsonHelper;
import app.payments.EWalletTransactionDetailView;
import app.util.CommonUtils;
import util.Logger;
import app.util.MessageAscComparator;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Poll;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.cells.chat.CounterCell;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.AttachmentPanel;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.contacts.ContactListView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executor;

import okhttp3.Call;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener, MessagesListAdapter.OnMessageClickListener<Message>,
        MessagesListAdapter.OnMessageLongClickListener, MessagesListAdapter.OnMessageViewClickListener<Message>, MessagesListAdapter.OnAvatarClickListener, AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener, InstantMessageManager.InstantMessageListener, Core.MessagesObserver, SearchNavigationBar.SearchListener, MessagesListAdapter.OnMessageViewLongClickListener {
    private static final String TAG = ChatView.class.getSimpleName();
    public HashMap<String, Message> messagesById;
    protected JSONObject pendingOptions;
    public static String HIGHLIGHTED_TEXT;
    protected ChatModel chatModel;
    public ChatMessagesAdapter messagesAdapter;
    protected Timer refreshTimer = null;
    protected Handler handler;
    protected Chat chat;
    protected boolean isActive2;
    protected boolean isLoaded;
    protected boolean isOffline;
    protected JSONObject extraData, extraData2;
    protected String chatUserId;
    protected String chatId;
    protected CounterCell bottomBar;
    protected Author author, contactAuthor;
    protected List<com.ixnenex.model.Message> dbMessages;
    protected HashMap<com.ixnenex.model.Message, Message> messageMapping;
    public List<Message> messages;

    protected Handler mainHandler;
    protected com.ixnenex.model.Message declinedMessage;
    protected boolean hasTyped;
    public ChatView.CloseDelegate mCloseDelegate;
    protected MessageOptionsView chatCallbacks;
    protected ImageView backgroundView;
    protected ChatInputBar inputBar;
    protected FrameLayout containerLayout;
    protected AttachmentPanel attachmentPanel;
    private Executor executor;
    private boolean closing = false;
    protected Runnable pendingAction;

    private Call pendingCall;

    public interface CloseDelegate {
        void onChatSelected(AChat chat);
    }

    @Override
    public void viewWillDisappear(Boolean delayed) {
        super.viewWillDisappear(delayed);
        dismissAttachmentPopup();
        chatModel.mChat.showSearch(false);

        markChatAsRead();

        mNavigationView.hideAllBars();
        mNavigationView.navBar.menuBar.closeMenu();

        isActive2 = false;
        isOffline = false;

        // A delayed disappearance keeps audio, the refresh timer, listeners, observers and the
        // adapter registration alive; only a full close releases them.
        if(!delayed) {
            AudioPlayer.getInstance().clearCells();
            AudioPlayer.getInstance().stopPlayer(true);

            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            ChatActionController.getInstance().removeChatEventListener(this);
            NotificationHub.removeListener(this);

            ChatContactManager.getInstance().chatView = null;
            ChatContactManager.getInstance().messagesAdapter = null;

            Core.INSTANCE.removeObserver(this);

            // removeCallbacks with a null pendingAction removes nothing, so this only cancels an
            // action that was set.
            if (handler != null)
                handler.removeCallbacks(pendingAction);

            if (mCloseDelegate != null && chatModel != null)
                mCloseDelegate.onChatSelected(chatModel.mChat);

            Core.INSTANCE.removeAllProgressObservers();
            MediaTransfer.getInstance().clearListeners();
        }

        InstantMessageManager.INSTANCE.unregister(this);
        isLoaded = false;

        // chatModel is dereferenced here before the null check below, so it must be non-null by
        // now.
        boolean hasRecent = DatabaseHub.recentRepository.hasChat(chatModel.mChat.getId());

        // A chat with no recent entry is dropped from the lists unless it is pinned or a channel;
        // a chat with a recent entry keeps being observed.
        if (!hasRecent && !ChatManager.getInstance().isPinned(chatModel.mChat.getId()) && !chatModel.isChannel())
            ChatManager.getInstance().removeChatFromLists(chatModel.mChat);
        else if (hasRecent)
            ChatActionController.getInstance().observeChatList(chatModel.mChat);

        if (chatModel != null) {
            ChatManager.getInstance().removePendingChat(chatModel.getId());
            // closing is set before clear so work still running can tell the view is shutting
            // down.
            closing = true;
            chatModel.clear();

        }
        if(!delayed && chatModel != null && chatModel.mChat != null) {
            chatModel.mChat.setSearchedMessageID(null);
            chatModel.mChat.setSearchedMessages(null);
        }
        // Any network call still in progress is cancelled so its reply does not reach a closed
        // view.
        if(pendingCall!=null) {
            pendingCall.cancel();
            pendingCall = null;
        }
        if (!delayed) {
            ChatActionController.getInstance().setChatModel(null);
            dealloc();
            ChatActionController.getInstance().restoreOpenedChatSessions();
            executor = null;
        }
        ChatController.getInstance().clearListeners();

        // Leaving while in search mode runs the normal search exit; otherwise the shared
        // highlighted text is reset here.
        if (inputBar.isSearchMode())
            onSearchBack();
        else
            HIGHLIGHTED_TEXT = null;

        ChatManager.getInstance().trimFrequentChats();
    }

    protected void startVideoCall() {
        NotificationHub.dispatch("VIDEO_CALL", chatModel.getContact());
        App.instance.logMissedCallEvent("Start_Video_Call");
    }

    protected void enterSearchMode() {
        mNavigationView.hideNavBarAllItems();
        mNavigationView.navBar.searchBar.searchField.requestFocus();
        closeKeyboard(false);
        mNavigationView.navBar.searchBar.searchListener = this;
        showSearchCover(true);
    }

    protected void requestLastSeen() {
        // Without a contact author there is no phone number to ask for.
        if(contactAuthor == null) return;
        extraData2 = new JSONObject();
        final String phoneNumber = contactAuthor.getPhoneNumber();

        JsonUtils.putString(extraData2,"phoneNumber",phoneNumber);
        JsonUtils.putObject(extraData2,"isGroup", false);
        // chatModel is copied to a local so the null check and the call use the same instance.
        ChatModel model = chatModel;
        if (model != null)
        {
            model.getAsyncLastSeen(status -> updateProfileData(phoneNumber, status));
        }

    }

    protected void showChatInfo() {
        if (mNavigationView != null)
            mNavigationView.showChat(chatModel);
    }

    /**
     * Scrolling is posted so it runs after the pending layout pass has placed the new item.
     */
    private void postUpdate(final int position) {
        final ChatView view = ChatView.this;
        view.post(() -> scrollRecyclerTo(position));
    }

    public Message pushEventMessage(final AChat chat, final com.ixnenex.model.Message message, final boolean fromDB, boolean scroll) {
        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;

        // Event messages are added only for group chats; in other chats this returns null and adds
        // nothing.
        if (chatModel.isGroup()) {
            Message msg = convertToMessage(message);

            if (msg == null)
                return null;
            msg.setType(ChatModel.MessageType.EVENT);

            addMessage(message, msg, fromDB, scroll);
            return msg;
        }
        return null;
    }

    public Message pushPollMessage(AChat chat, final com.ixnenex.model.Message message, final boolean fromDB, boolean scroll) {
        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;
        ChatModel.MessageType type = chatModel.getMessageType(message);

        // Poll messages are shown only in group chats; the computed type is not used.
        if ( chatModel.isGroup()) {
            Message msg = convertToMessage(message);

            if (msg == null)
                return null;
            msg.setType(ChatModel.MessageType.POLL);
            addMessage(message, msg, fromDB, scroll);
            return msg;

        }
        return null;
    }

    public Message pushMessage(final AChat chat, final com.ixnenex.model.Message message, final boolean fromDB, boolean scroll) {
        if (chat == null || message == null)
            return null;

        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;

        // A personal chat with no contact cannot show a message, so it is logged and dropped.
        if (chatModel.isPersonalChat() && chatModel.getContact() == null) {
            Logger.error(TAG, "-->message couldn't be pushed");
            return null;
        }

        return pushMessageNow(chat, message, fromDB, scroll);
    }

    public Message pushActionLinkMessage(final AChat chat, final com.ixnenex.model.Message message, final boolean fromDB, boolean scroll) {
        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;
        // Action link messages are added for any chat type; the local chatModel is not used.
        Message msg = convertToMessage(message);
        if (msg == null)
            return null;
        msg.setType(ChatModel.MessageType.ACTION_LINK);
        addMessage(message, msg, fromDB, scroll);
        return msg;
    }

    protected Message pushAudioMessage(final AChat chat, final com.ixnenex.model.Message message, final boolean fromDB, boolean scroll) {
        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;
        ChatModel.MessageType type = chatModel.getMessageType(message);

        // Allowed when the chat is not personal or has a contact; only AUDIO messages are added,
        // anything else returns null.
        if (!chatModel.isPersonalChat() || chatModel.getContact() != null) {
            if (type == ChatModel.MessageType.AUDIO) {
                Message msg = convertToMessage(message);

                if (msg == null)
                    return null;

                msg.setFileSize(MessageBodyHelper.getFileSize(message));
                msg.setType(ChatModel.MessageType.AUDIO);
                msg.setAudioPath(MessageBodyHelper.getAudioPath(message));

                // Messages that did not come from the database are recorded in dbMessages before
                // display.
                if (!fromDB)
                    dbMessages.add(message);

                addMessage(message, msg, fromDB, scroll);
                return msg;
            }
        }
        return null;
    }

    protected Message pushPaymentBlockMessage(final AChat chat, final com.ixnenex.model.Message message, final boolean fromDB, boolean scroll) {
        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;
        ChatModel.MessageType type = chatModel.getMessageType(message);

        // Same contact rule as audio; the computed type is not used and every converted message
        // becomes a payment block.
        if (!chatModel.isPersonalChat() || chatModel.getContact() != null) {
            Message msg = convertToMessage(message);

            if (msg == null)
                return null;

            msg.setType(ChatModel.MessageType.PAYMENT_BLOCK_SENDER_MESSAGE);

            addMessage(message, msg, fromDB, scroll);
            return msg;
        }
        return null;
    }



    public void notifyDBMessageDeleted(final com.ixnenex.model.Message message, final boolean fromReceived) {
        if(message == null)
            return;

        JSONObject obj = null;

        if (message.getMsgBody() != null)
            obj = message.getBodyObject();

        if (obj == null)
            return;

        // Without the id map nothing is shown yet, so there is nothing to mark or reload.
        if (messagesById == null)
            return;

            Message messageToDelete = messagesById.get(message.getMid());
            if (messageToDelete != null && messageToDelete.getOriginalDbMessage() != null)
                messageToDelete.getOriginalDbMessage().setMarkDeleted(true);

            // Only messages whose body has a "groupid" key count as group deletions; an empty
            // groupId is still passed to flushPendingMessagesFor when the key is missing.
            final boolean isGroup = obj.has("groupid");
            final String groupId = obj.optString("groupid");
            this.flushPendingMessagesFor(groupId, message.getMid());
            // A deletion received for a personal chat skips the reload; local deletions and group
            // deletions always rebuild the list.
            if (!fromReceived || isGroup)
                reloadList(fromReceived);

    }

    @Override
    public void onDeleteMessageReceived(final String from, final com.ixnenex.model.Message message) {
        if (from == null || message == null)
            return;

        if (chatModel == null || chatModel.getId() == null)
            return;

        String to = MessageHelper.extractUserId(chatModel.getId());
        String fromId = MessageHelper.extractUserId(from);

        // The deleted message is applied to this view only when its sender is this chat's user;
        // removal from the message manager and the search refresh always run.
        if (to != null && to.equalsIgnoreCase(fromId))
            notifyDBMessageDeleted(message, true);

        ChatMessageManager.getInstance().removeMessage(message);

        searchChatMessages(message.getMid());
    }

    private void clearSendingFlag() {
        hasTyped = false;
    }

    public void reloadList(boolean fromReceived) {

        if(messages==null||messages.size()==0) return;
        int count = messages.size();
        List<Message> temp = new ArrayList<>();
        JSONObject obj = new JSONObject();

        for (int i = 0; i < count; i++) {
            Message m = messages.get(i);

            if (m == null) continue;

            String temp_id = m.getId();

            // When fromReceived is true every non-null message is kept, duplicates and deleted
            // ones included; otherwise the first message per id is kept, and only if its db
            // message exists and is not deleted.
            if (fromReceived || (!obj.has(temp_id) && (m.getOriginalDbMessage() != null && !m.getOriginalDbMessage().getIsDeleted()))) {
                temp.add(m);
                // The JSONObject is used only as a seen-id set for the duplicate check; the stored
                // value is never read back.
                JsonUtils.putObject(obj,temp_id, m);
            }
        }

        // messages is replaced before clearMessages so the filtered list survives the clear and is
        // re-added below.
        messages = temp;
        clearMessages();

        // A failing comparator must not stop the reload; on error the list is re-added in its
        // filtered, unsorted order.
        try {
            Collections.sort(messages, new MessageAscComparator());
        }
        catch(Exception e){
            DebugLog.logError(e);
        }
        addMessagesToEnd(messages, true);
    }

    private void openChatDetails() {
        showChatInfo();
    }

    private void refreshChatList() {
        refreshLastSeen();
    }

    private void syncMessages() {
        restoreScrollPosition();
    }

    protected void deleteMessagesForAll(List<com.ixnenex.model.Message> messages) {
        resetSelection();
        String chatJid = chatModel.getId();
        JSONArray mid_persons_jArray = new JSONArray();
        ArrayList<Message> selectedMessages = new ArrayList<Message>();

        ArrayList<String> allMessagesIds = new ArrayList<String>();
        String messages_ids = "";
        for (int i = 0; i < messages.size(); ++i) {
            String mid, gid;
            com.ixnenex.model.Message dbMessage = messages.get(i);

            if (dbMessage != null) {
                if (dbMessage.getMid() != null) {
                    mid = dbMessage.getMid();

                    // messages_ids is an ampersand-joined string of every mid and relative id,
                    // used only for the tracked event below.
                    messages_ids = CommonUtils.appendWithAmpersand(messages_ids, mid);
                    mid_persons_jArray.put(mid);
                    allMessagesIds.add(mid);


                    Message msg = messagesAdapter.getMessageById(mid);
                    if(msg!=null) {
                        msg.getMultiMediaMap();
                    }

                    String channelPreviousMid = null;

                    if (msg != null && msg.getMessageRelativeGroupIDs() != null) {
                        JSONArray jsonArray = JsonUtils.parseJsonArray(msg.getMessageRelativeGroupIDs());

                        if (jsonArray != null && jsonArray.length() > 0) {
                            int len = jsonArray.length();

                            for (int j = 0; j < len; ++j) {
                                gid = jsonArray.optString(j);

                                // Relative ids that are empty or equal to the message's own mid
                                // are skipped so the mid is not listed twice.
                                if ((!gid.isEmpty()) && !gid.equalsIgnoreCase(mid)) {
                                    mid_persons_jArray.put(gid);
                                    allMessagesIds.add(gid);
                                    messages_ids = CommonUtils.appendWithAmpersand(messages_ids, gid);
                                }
                            }
                            // Relative group ids are cleared after being collected so a later pass
                            // over the same adapter message does not add them again.
                            msg.setMessageRelativeGroupIDs(null);
                        }
                    }


                    // getStatus() is dereferenced directly, so a db message with a mid but a null
                    // status throws here.
                    if (dbMessage.getStatus().equals("N")) {
                        DatabaseHub.channelRepository.deleteUnsentMessage(mid);
                        Channel channel = DatabaseHub.channelRepository.getChannelById(chatModel.getId());

                        if (channel != null) {
                            JSONObject pmObj = JsonHelper.parseObject(channel.getLastMessage());
                            if (pmObj != null)
                                channelPreviousMid = pmObj.optString("mid");
                        }


                        JSONArray temp = new JSONArray();
                        temp.put(mid);
                        handleChannelArray(temp, channel, channelPreviousMid);
                        // Unsent ("N") messages are handled locally through handleChannelArray, so
                        // the last entry is popped from the array sent to processJsonMessages.
                        // This removes the last id put, which is a relative group id rather than
                        // mid when the message had any.
                        mid_persons_jArray.remove(mid_persons_jArray.length() - 1);

                    }
                }
            }

        }
        String parameters1[] = {messages_ids, chatJid};
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_ALL", chatId, parameters1, getChatType());

        processJsonMessages(mid_persons_jArray);
    }
    protected void updateBottomPanel(boolean update) {
        if (attachmentPanel == null) {
            return;
        }

        // Only the height of these params changes when hiding, and they are never applied to a
        // view; the panel's own slide methods control what is shown.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getScreenWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;

        if (update) {
            attachmentPanel.slideIn();
        }
        else {
            layoutParams.height = 0;
            attachmentPanel.slideOut();
        }

    }
    @Override
    public void onMessageClick(final Message message) {
        // Taps from the adapter have no position, so 0 is passed.
        onMessageClick(message, 0);
    }

    @Override
    public void onMessageLongClick(final Message message) {
        onMessageLongClick(message, 0);
    }

    public void onMessageClick(final Message message, final  int position) {

        // The current query is cleared on every tap, even one that is then ignored.
        ChatContactManager.getInstance().setCurrentQuery(null);

        if (message == null || message.getType() == null) {
            return;
        }

        final com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();

        if(dbMessage == null)
            return;

        String groupIds = message.getMessageRelativeGroupIDs();

        // A deleted message still reacts to taps if it carries relative group ids, since the group
        // may have items that were not deleted.
        if(!((groupIds != null && !groupIds.isEmpty())) && (message.isMarkDeleted() || dbMessage.getIsDeleted() || dbMessage.isMarkDeleted()))
            return;

        JSONArray relativeIds = JsonUtils.parseJsonArray(groupIds);

        // The check repeats on the parsed array because a non-empty string may still parse to null
        // or to an empty array.
        if((relativeIds == null || relativeIds.length()==0) && (message.isMarkDeleted() || dbMessage.getIsDeleted() || dbMessage.isMarkDeleted()))
            return;

        switch (message.getType()) {
            case PICTURE:
                if (chatModel.isChannel()) {
                    // In channels a message held by the controller takes priority over the adapter
                    // copy and is shown directly.
                    if (!ChatActionController.getInstance().isHolderEmpty()) {
                        final com.ixnenex.model.Message dbMessageInHolder = ChatActionController.getInstance().getHolderMessage(message.getId());
                        if (dbMessageInHolder != null) {
                            showPicture(dbMessageInHolder);
                            return;
                        }
                    }
                    if (ChatMessageManager.getInstance().hasLargeGroup(message)) {
                        JSONObject multiMediaMap = message.getMultiMediaMap();
                        // For large grouped media, options open only when every relative id has an
                        // entry in the multimedia map, that is once all items are known; otherwise
                        // the tap is ignored.
                        if (relativeIds != null && multiMediaMap != null && relativeIds.length() == multiMediaMap.length()) {
                            showMessageOptions(message, dbMessage, position);
                        }
                        return;
                    }

                    showPicture(message.getOriginalDbMessage());
                } else {
                    boolean largeMap = ChatMessageManager.getInstance().hasLargeGroup(message);

                    // In non-channel chats a single picture opens only once its media is
                    // downloaded; large groups are handled below without that check.
                    if (!largeMap && !MessageBodyHelper.isMediaDownloaded(dbMessage))
                        return;

                    if (largeMap) {
                        JSONObject multiMediaMap = message.getMultiMediaMap();
                        if (relativeIds != null && multiMediaMap != null && relativeIds.length() == multiMediaMap.length()) {
                            showMessageOptions(message, dbMessage, position);
                        }
                        return;
                    }
                    PermissionsManager.getInstance().requestStoragePermission(new PermissionCallback()

                                                                   {
                                @Override
                                public void onPermissionResult (boolean granted){
                                    if (granted) {
                                        if (!MediaFileUtils.exists(dbMessage.getLocalPath()))
                                            ChatActionController.getInstance().showAlert(ThemeHelper.localize("media_not_exist_message"));
                                        else {
                                            showPicture(message.getOriginalDbMessage());

                                        }
                                    }
                                }
                            }

                    );
                }
                break;

            case VIDEO:
                if (chatModel.isChannel()) {
                    if (!ChatActionController.getInstance().isHolderEmpty()) {
                        final com.ixnenex.model.Message dbMessageInHolder = ChatActionController.getInstance().getHolderMessage(message.getId());
                        if (dbMessageInHolder != null) {
                            showVideoMessage(dbMessageInHolder);
                            return;
                        }
                    }
                    if (ChatMessageManager.getInstance().hasLargeGroup(message)) {
                        JSONObject multiMediaMap = message.getMultiMediaMap();
                        if (relativeIds != null && multiMediaMap != null && relativeIds.length() == multiMediaMap.length()) {
                            showMessageOptions(message, dbMessage, position);
                        }
                        return;
                    }

                    showVideoMessage(message.getOriginalDbMessage());
                } else {
                    boolean largeMap = ChatMessageManager.getInstance().hasLargeGroup(message);

                    if (largeMap || MessageBodyHelper.isMediaDownloaded(dbMessage)) {
                        String localPath = dbMessage.getLocalPath();
                        String originalLocalPath = dbMessage.getOriginalLocalPath();
                        // The local copy is checked first; if it cannot be played the original
                        // path is tried, and when that one works it becomes the message's local
                        // path.
                        boolean videoFileCorrupted = isVideoFileCorrupted(localPath);

                        // fall back to the original file when the local copy can't be played
                        if (videoFileCorrupted) {
                            videoFileCorrupted = isVideoFileCorrupted(originalLocalPath);
                            if (!videoFileCorrupted)
                                dbMessage.setLocalPath(originalLocalPath);
                        }

                        // Large groups go on to the options check even when both files are
                        // unplayable; only single videos show the alert.
                        if (videoFileCorrupted && !largeMap) {
                            App.instance.showAlertPopup(localize("video_not_available"));
                            return;
                        }

                        if (largeMap) {
                            JSONObject multiMediaMap = message.getMultiMediaMap();
                            if (relativeIds != null && multiMediaMap != null && relativeIds.length() == multiMediaMap.length()) {
                                showMessageOptions(message, dbMessage, position);
                            }
                            return;
                        }
                        PermissionsManager.getInstance().requestStoragePermission(new PermissionCallback()

                                                                       {
                                    @Override
                                    public void onPermissionResult (boolean granted){
                                        if (granted) {
                                            if (!MediaFileUtils.exists(dbMessage.getLocalPath()))
                                                ChatActionController.getInstance().showAlert(ThemeHelper.localize("media_not_exist_message"));
                                            else {
                                                showVideoMessage(message.getOriginalDbMessage());

                                            }
                                        }
                                    }
                                }

                        );
                    }
                }
                break;

            case POLL:
                JSONObject jsonBody = MessageBodyHelper.getBodyJson(dbMessage);
                if (jsonBody != null) {
                    Poll poll = DatabaseHub.mediaRepository.getPoll(jsonBody.optString("poll_id"));
                    if (poll != null) {
                        ChatActionController.getInstance().openPoll(poll,chatModel);
                    }
                }
                break;


            case FILE:

                PermissionsManager.getInstance().requestStoragePermission(new PermissionCallback()

                                                               {
                            @Override
                            public void onPermissionResult (boolean granted){
                                if (granted) {
                                    if (message.getOriginalDbMessage() != null) {
                                        ChatActionController.getInstance().openFileMessage(message.getOriginalDbMessage(), chatUserId,chatId);
                                    }
                                }
                            }
                        }

                );
                break;
            case STICKER:
                closeKeyboard(true);
                showMessagePopup(message);

                break;

            case LOCATION:

                 PermissionsManager.getInstance().requestLocationPermission(new PermissionCallback()

                                                                {
                                 @Override
                                 public void onPermissionResult(boolean granted) {
                                     if (granted)
                                     {
                                         double[] coordinates = message.getLocationCoordinates();
                                         // getLocationCoordinates is assumed to return at least
                                         // two values, latitude then longitude.
                                         ChatActionController.getInstance().openLocation(coordinates[0], coordinates[1]);
                                         EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_LOCATION",chatId,new String[]{message.getId(),chatUserId},getChatType());
                                     }
                                 }
                             }

                );
                break;

            case CHAT_PAYMENT_MESSAGE:
                boolean pinValidated = ChatContactManager.getInstance().isPinValidated();
                // A validated PIN opens the transaction details at once; otherwise the PIN view is
                // shown first and popped before the details are presented.
                if(pinValidated) {
                    EWalletTransactionDetailView transactionsDetailsView = new EWalletTransactionDetailView(getContext());
                    transactionsDetailsView.setPaymentMessage(dbMessage);
                    presentView(transactionsDetailsView, true);
                }
                else {
                    ChatActionController.getInstance().requestPinVerification(new EWalletPinActionTextListener() {
                        @Override
                        public void handleActionText(VerifyEWalletPinView.ActionType actionType, String actionText) {
                            ChatActionController.getInstance().getNavigation().popView(ChatView.this,false);

                            EWalletTransactionDetailView transactionsDetailsView = new EWalletTransactionDetailView(getContext());
                            transactionsDetailsView.setPaymentMessage(dbMessage);
                            presentView(transactionsDetailsView, true);
                        }
                    });
                }
                break;

            case CONTACT://OpenContactView


                if (message.getOriginalDbMessage() != null) {
                    final com.ixnenex.model.Message myMessage = message.getOriginalDbMessage();
                    ContactListView contactListView = new ContactListView(getContext());
                    contactListView.setMessage(myMessage);
                    MessageDetail content = MessageFactory.getGson().fromJson(myMessage.getMsgBody(), MessageDetail.class);
                    // The contact view opens only when the body parses to at least one contact,
                    // either a single contact or a non-empty list.
                    if (content != null && (content.getContact() != null || content.getContacts() != null && content.getContacts().size() > 0)) {
                        presentView(contactListView, true);
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_CONTACT", chatId, new String[]{message.getId(),chatUserId}, getChatType());
                    }
                }
                break;

            default:
                break;
        }


    }

    public void onMessageLongClick(final Message message, final int positionTap) {
        // A long tap only shows the tapped position as a toast.
        ChatActionController.getInstance().showToast(String.valueOf(positionTap));
    }

}
