package com.ixnenex.octochat.views.chat;

import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import analytics.EventTracker;
import audio.AudioPlayer;
import app.callback.CompletionCallback;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.cells.chat.CounterCell;
import com.ixnenex.octochat.core.components.CellListBase;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AsyncRunner;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.GsonProvider;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;

import app.contacts3.ChannelRepository;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import json.JsonUtils;
import app.listener.VcardListListener;
import media.MediaHelper;
import parser.JsonParser;
import resources.Localizer;
import app.sort.MessageSorter;
import app.ui.AttachmentContainer;
import app.util.CommonUtils;
import app.util.ForegroundTicker;
import app.util.Logger2;
import util.MessageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener,
        InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener,
        ChatInputBar.InputActionListener,
        MessagesListAdapter.MessageSelectionListener<Message>,
        MessagesListAdapter.MessageClickListener,
        MessagesListAdapter.MessageViewHolderListener<Message>,
        MessagesListAdapter.MessageLongClickListener,
        AttachmentMenu2.OnAttachmentPressListener,
        ChatEventManager.ChatEventListener,
        InstantMessageManager.MessageListener,
        Core.MessagesObserver,
        CellListBase.SearchListener,
        MessagesListAdapter.MessageSwipeListener {

    public HashMap<String, Message> messagesById;
    protected HashMap<String, JSONObject> bodyCache;
    protected Author author;
    protected Author contactAuthor;
    protected Message pendingMessage;
    protected ChatModel chatModel;
    private MediaHelper mediaHelper;
    protected CounterCell bottomBar;
    protected boolean isReady;
    protected String lastText;
    protected JSONObject pendingOptions;
    protected Handler handler;
    private Call pendingCall;
    protected ArrayList<Message> selectedMessages;
    protected boolean cameraPending;
    protected boolean isActive2;
    protected LinearLayout contentLayout;
    protected ChatInputBar inputBar;
    protected FrameLayout container;
    protected LinkPreview attachmentPanel;
    public ChatMessagesAdapter messagesAdapter;
    protected String chatId;
    protected String chatUserId;
    PopupFactory.PopupCallback popupCallback;
    protected Timer refreshTimer = null;
    private boolean hasPendingChanges = false;
    private boolean pendingRefresh = false;
    protected Runnable pendingRunnable;
    protected Runnable pendingAction;

    /**
     * Deletes every selected message, along with any ids listed in its relative group, from the
     * local message, media and status stores, then removes the same ids from the list. Must run on
     * a non-empty selection; the loop skips null messages and messages without an id.
     */
    protected void deleteSelectedMessagesForAll() {
        // The loop below still reads selectedMessages after this call, so resetSelection is
        // expected to clear the UI selection state without emptying that list.
        resetSelection();
        String id = chatModel.getId();
        JSONArray array = new JSONArray();
        new ArrayList<>();
        List<String> list = new ArrayList<>();
        String ids = "";
        for (int i = 0; i < selectedMessages.size(); i++) {
            Message message = selectedMessages.get(i);
            if (message != null && message.getId() != null) {
                String messageId = message.getId();
                // ids is a joined string of every deleted id, including group members, and it is
                // sent as the second tracking parameter.
                ids = CommonUtils.append(ids, messageId);
                array.put(messageId);
                list.add(messageId);
                com.ixnenex.model.Message originalDbMessage = message.getOriginalDbMessage();
                String relativeGroupIds = message.getMessageRelativeGroupIDs();
                String lastMessageId = null;
                if (relativeGroupIds != null) {
                    JSONArray groupIds = JsonUtils.parseArray(message.getMessageRelativeGroupIDs());
                    if (groupIds != null && groupIds.length() > 0) {
                        int length = groupIds.length();
                        for (int j = 0; j < length; j++) {
                            String groupId = groupIds.optString(j);
                            // Skips blank entries and the message's own id so it is not queued
                            // twice. The comparison ignores case.
                            if (!groupId.isEmpty() && !groupId.equalsIgnoreCase(messageId)) {
                                array.put(groupId);
                                list.add(groupId);
                                ids = CommonUtils.append(ids, groupId);
                            }
                        }
                        // Clears the group ids on the in-memory message so a later pass does not
                        // expand the same group again.
                        message.setMessageRelativeGroupIDs(null);
                    }
                }
                // Stop playback if the deleted audio message is the one playing
                if ("audio".equals(originalDbMessage.getMsgType()) && AudioPlayer.getInstance().isPlaying(originalDbMessage.getMid())) {
                    AudioPlayer.getInstance().clearCells();
                    AudioPlayer.getInstance().stopPlayer(true);
                }
                // Unread ("N") channel messages are removed directly from the channel repository,
                // and the channel's last-message pointer is recomputed from the stored last
                // message's "mid".
                if (chatModel.isChannel() && "N".equals(originalDbMessage.getStatus())) {
                    ChannelRepository channels = DatabaseHub.channels;
                    channels.removeMessage(messageId);
                    Channel channel = channels.getChannel(chatModel.getId());
                    if (channel != null) {
                        JSONObject lastMessage = JsonParser.parseObject(channel.getLastMessage());
                        if (lastMessage != null) {
                            lastMessageId = lastMessage.optString("mid");
                        }
                    }
                    updateChannelLastMessage(new JSONArray().put(messageId), channel, lastMessageId);
                    // Drops the last id appended to array, so the batch delete below skips it.
                    // When group ids were added after messageId, the id dropped is the last group
                    // id, not messageId.
                    array.remove(array.length() - 1);
                } else if (chatModel.isBot() && "N".equals(originalDbMessage.getStatus())) {
                    // Deleting an unread bot message changes the unread total, so the bot badge
                    // count is refreshed.
                    ServiceManager.getInstance().botManager.refreshUnreadCount();
                }
            }
        }
        // array and list can differ in the channel case above, so the message store and the media
        // and status stores may receive different id sets.
        DatabaseHub.messages.deleteMessages(array);
        DatabaseHub.mediaStore.removeAll(list);
        DatabaseHub.statusStore.removeAll(list);
        String[] params = {id, ids};
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_ALL", chatId, params, getChatType());
        removeMessagesFromList(array);
    }

    /**
     * Opens the media preview for the chosen items; a null array does nothing. Any text already
     * typed becomes the preview caption, and it is cleared from the input bar once the items are
     * sent.
     */
    protected void openMediaPreview(JSONArray array) {
        if (array == null) {
            return;
        }
        List<ChatModel> chats = new ArrayList<>();
        chats.add(chatModel);
        MediaPreviewView preview = new MediaPreviewView(getContext());
        ChatManager.getInstance().loadParticipants(chatModel.getId(), new VcardListListener() {
            @Override
            public void onLoaded(List<Vcard> vcards) {
                preview.setupTaggingLayout(vcards);
            }
        });
        // Captured before the preview opens, so the send callback compares against the text as it
        // was at open time.
        String inputText = getInputText();
        preview.chats = chats;
        preview.setMediaItems(array);
        preview.sendListener = new MediaPreviewView.OnSendListener() {
            @Override
            public void onSend(JSONArray items) {
                if (!inputText.isEmpty()) {
                    ChatView.this.clearInputText();
                }
                List<com.ixnenex.model.Message> sentMessages = new ArrayList<>();
                JSONArray messageIds = new JSONArray();
                JSONObject groupedMedia = new JSONObject();
                long time = new Date().getTime();
                // Group ids are derived from milliseconds × 1000. For example, time 1700000000000
                // gives "1700000000000000".
                String groupMediaId = String.valueOf(time * 1000L);
                int length = items.length();
                int i = 0;
                int groupedCount = 0;
                int totalSize = 0;
                // Assign ids, timestamps and media groups to the selected items
                while (i < length) {
                    JSONObject item = items.optJSONObject(i);
                    String messageId = Core.INSTANCE.getMessageId();
                    String caption = item.optString("caption");
                    item.optJSONObject("tags");
                    JsonUtils.putString(item, "messageId", messageId);
                    int previousIndex = i - 1;
                    JSONObject previousItem;
                    if (previousIndex >= 0) {
                        previousItem = items.optJSONObject(previousIndex);
                    } else {
                        previousItem = null;
                    }
                    // Only uncaptioned items in a batch of more than 3 are grouped. A captioned
                    // item ends the current group, and the next group gets a new id one second
                    // later.
                    if (caption.isEmpty() && length > 3) {
                        groupedCount++;
                        if (previousItem != null && !previousItem.optString("caption").isEmpty()) {
                            // A captioned predecessor starts a new group, so time moves forward
                            // 1000 ms to give it a distinct groupMediaId and millis.
                            time += 1000L;
                            groupMediaId = String.valueOf(time * 1000L);
                        }
                        JsonUtils.putString(item, "groupMediaId", groupMediaId);
                        JsonUtils.putObject(groupedMedia, messageId, item);
                    } else {
                        // Resets the collected group when it holds 3 or fewer entries, so small
                        // runs are sent as single items.
                        if (groupedMedia.length() <= 3) {
                            groupedMedia = new JSONObject();
                        }
                        JsonUtils.putLong(item, "millis", time);
                        // Bumping time after an uncaptioned predecessor keeps this item's millis
                        // and the next group id later than the previous group.
                        if (previousItem != null && previousItem.optString("caption").isEmpty()) {
                            time += 1000L;
                        }
                        groupMediaId = String.valueOf(time * 1000L);
                    }
                    JsonUtils.putLong(item, "millis", time);
                    String path = item.optString("image");
                    String trimmedPath;
                    if (item.has("trimmedUri")) {
                        trimmedPath = item.optString("trimmedUri");
                    } else {
                        trimmedPath = path;
                    }
                    // For videos with a trimmed copy, the size is measured on the trimmed file,
                    // since that copy is what gets sent.
                    if (ChatView.this.isVideoFile(path) && !trimmedPath.isEmpty()) {
                        path = trimmedPath;
                    }
                    long fileSize = new File(path).length();
                    JsonUtils.putString(item, "fileSize", String.valueOf(fileSize));
                    messageIds.put(messageId);
                    i++;
                    // The total is kept as an int, so the sum wraps around once the combined size
                    // passes about 2 GB.
                    totalSize = (int) (totalSize + fileSize);
                }
                new Date().getTime();
                for (int j = 0; j < length; j++) {
                    JSONObject item = items.optJSONObject(j);
                    String imagePath = item.optString("image");
                    String localPath;
                    if (item.has("internalPath") && !item.optString("internalPath").isEmpty()) {
                        localPath = item.optString("internalPath");
                    } else {
                        localPath = imagePath;
                    }
                    String caption = item.optString("caption");
                    String trimmedPath;
                    if (item.has("trimmedUri")) {
                        trimmedPath = item.optString("trimmedUri");
                    } else {
                        trimmedPath = imagePath;
                    }
                    String messageId = item.optString("messageId");
                    com.ixnenex.model.Message message = MessageFactory.create(messageId, ChatView.this.chatModel.getId());
                    MessageDetail detail = new MessageDetail();
                    MediaDetail mediaDetail = new MediaDetail();
                    boolean isVideo;
                    // Corrupted trimmed videos are skipped with continue. They get no message and
                    // no tracking event, though their id is already in messageIds.
                    if (ChatView.this.isVideoFile(imagePath) && !trimmedPath.isEmpty()) {
                        if (ChatView.this.isVideoFileCorrupted(trimmedPath)) {
                            continue;
                        }
                        message.setMsgType("video");
                        detail.setMessageType("video");
                        message.setLocalPath(localPath);
                        mediaDetail.setLocalPath(localPath);
                        String fileType = MediaFileHelper.getFileType(Uri.parse(localPath));
                        message.setFileType(fileType);
                        mediaDetail.setFileType(fileType);
                        message.setOriginalLocalPath(imagePath);
                        message.setCompressedLocalPath(item.optString("compressionPath"));
                        // Upload states differ here: videos start at 6 and images at 1.
                        message.setIsUploading(6);
                        mediaDetail.setIsUploading(6);
                        if (item.has("duration_millis")) {
                            item.optLong("duration_millis");
                            String duration = DurationFormatter.format(item.optLong("duration_millis"));
                            message.setDuration(duration);
                            mediaDetail.setDuration(duration);
                        }
                        isVideo = true;
                    } else {
                        String image = item.optString("image");
                        message.setMsgType("image");
                        detail.setMessageType("image");
                        message.setLocalPath(image);
                        mediaDetail.setLocalPath(image);
                        String fileType = MediaFileHelper.getFileType(Uri.parse(image));
                        message.setFileType(fileType);
                        mediaDetail.setFileType(fileType);
                        message.setIsUploading(1);
                        isVideo = false;
                    }
                    Boolean isSender = Boolean.TRUE;
                    message.setIsSender(isSender);
                    message.setChatType(ChatView.this.chatModel.getTrueChatType());
                    // This value is the batch total and is overwritten two lines later by the
                    // item's own size, so the per-item size is what is kept.
                    mediaDetail.setFileSize(String.valueOf(totalSize));
                    message.setFileSize(item.optString("fileSize"));
                    mediaDetail.setFileSize(item.optString("fileSize"));
                    ChatInputBar bar = ChatView.this.inputBar;
                    if (bar != null && bar.getReplyID() != null) {
                        message.setReplyTo(ChatView.this.inputBar.getReplyID());
                        detail.setReplyTo(ChatView.this.inputBar.getReplyID());
                    }
                    message.setCaption(caption);
                    mediaDetail.setCaption(caption);
                    detail.setMessageGroupingIDs(null);
                    // Only items that were collected into groupedMedia carry the group id, and so
                    // are shown as a grouped album.
                    if (groupedMedia.has(messageId)) {
                        message.setMsgGroupIDs(item.optString("groupMediaId"));
                        detail.setMediaGroupId(item.optString("groupMediaId"));
                    }
                    detail.setMedia(mediaDetail);
                    message.setIsSender(isSender);
                    message.setChatType(ChatView.this.chatModel.getTrueChatType());
                    message.setMsgBody(GsonProvider.getGson().toJson(detail));
                    message.setGroupChatSender(ChatContactManager.getInstance().getCurrentUser().getId());
                    if (isVideo) {
                        ChatView.this.sendVideoMessage(ChatView.this.chatModel.mChat, message, false, false);
                    } else {
                        ChatView.this.sendImageMessage(ChatView.this.chatModel.mChat, message, false, false);
                    }
                    // Each message is added to the chat's stored messages only after its send call
                    // has been issued.
                    ChatView.this.chatModel.mChat.addDbMessage(message);
                    sentMessages.add(message);
                }
                int size = sentMessages.size();
                for (int j = 0; j < size; j++) {
                    com.ixnenex.model.Message message = sentMessages.get(j);
                    if ("video".equals(message.getMsgType())) {
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_VIDEO", ChatView.this.chatId,
                                new String[]{message.getMid(), ChatView.this.chatUserId}, ChatView.this.getChatType());
                    } else {
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_PICTURE", ChatView.this.chatId,
                                new String[]{message.getMid(), ChatView.this.chatUserId}, ChatView.this.getChatType());
                    }
                    ChatView.this.addOutgoingMessage(message, ChatView.this.contactAuthor);
                }
                // The preview is popped on the main thread after every message has been queued.
                ChatView.this.postToMainThread(() -> ChatView.this.popView(ChatView.this, true));
            }
        };
        pushView(preview, true);
        if (!inputText.isEmpty()) {
            preview.setLegendText(inputText);
        }
    }

    /**
     * Builds the forward list from the given messages. Media is included only if it is downloaded
     * or is a sticker, and the result is sorted before the forward screen opens.
     */
    protected void forwardMessages(List<com.ixnenex.model.Message> list) {
        if (list == null) {
            return;
        }
        ArrayList<com.ixnenex.model.Message> messages = new ArrayList<>();
        List<String> params = new ArrayList<>();
        String ids = "";
        for (int i = 0; i < list.size(); i++) {
            com.ixnenex.model.Message message = list.get(i);
            if (MessageBodyHelper.isMediaMessage(message)) {
                // With a single selection whose media file is missing, the selection is cleared,
                // an error is shown and nothing is forwarded.
                if (selectedMessages.size() == 1 && !MediaFileUtils.exists(message.getLocalPath())) {
                    resetSelection();
                    ChatActionController.getInstance().showError(Localizer.getString("media_not_exist_message"));
                    return;
                }
                if (MessageBodyHelper.isMediaDownloaded(message) || "sticker".equals(message.getMsgType())) {
                    messages.add(message);
                }
            } else if (message != null) {
                messages.add(message);
            }
            // Runs for every entry, including skipped media, so the tracking ids can list messages
            // that are not forwarded. A null entry throws here.
            ids = CommonUtils.append(ids, message.getMid());
        }
        params.add(ids);
        String userId = chatUserId;
        if (userId != null && !userId.isEmpty()) {
            params.add(chatUserId);
        }
        new MessageSorter().sort(messages);
        openForwardScreen(messages, params);
    }

    /**
     * Clears the chat's notification right away and marks messages as read on the background
     * queue. Does nothing without a chat id.
     */
    public void updateBackgroundMessagesStatus() {
        ChatModel model = chatModel;
        if (model != null && model.getId() != null) {
            ETNotificationManager.INSTANCE.removeMessageNotification(chatModel.getId());
            AsyncRunner.globalQueue.post(() -> markMessagesAsRead());
        }
    }

    public void updateEventMessages(EventMessageModel model, List<String> list) {
        // A null or empty id list posts nothing.
        if (list != null && list.size() != 0) {
            postToMainThread(() -> applyEventMessages(list, model));
        }
    }

    /**
     * Swaps the stored database message on the cached UI message for this id. Ids that are not
     * cached are ignored.
     */
    public void updateMessageWith(com.ixnenex.model.Message message, boolean refresh) {
        HashMap<String, Message> map = messagesById;
        if (map != null && map.containsKey(message.getMid())) {
            Message cached = messagesById.get(message.getMid());
            if (cached != null) {
                // Keeps the cached creation time, converted from milliseconds to microseconds
                // (1700000000000 becomes "1700000000000000"), so the updated message keeps its
                // place in the list.
                message.setMsgTime(String.valueOf(cached.getCreatedAt().getTime() * 1000L));
                cached.setOriginalDbMessage(message);
                postToMainThread(() -> refreshUpdatedMessage(cached, refresh, message));
            }
        }
    }

    protected void deleteChat() {
        // Groups use their own delete popup; every other chat type gets the confirmation built
        // here.
        if (chatModel.getChatType().equals(ChatModel.ChatType.GROUP)) {
            ChatActionController.getInstance().showDeleteGroupPopup(chatModel, getContext(), this);
        } else {
            String title = localize("delete_chat_popup");
            String confirm = localize("delete");
            String text = localize("delete_chat_confirmation");
            PopupFactory.Popup popup = PopupFactory.create(getContext()).setContent(title, text, confirm, Localizer.getString("cancel")).setStyle(0).setButtonLayout(1, 20, 1)
                    .setConfirmColor(Localizer.getColor("delete_button")).setListener(new PopupFactory.PopupListener() {
                @Override
                public void onConfirm(PopupFactory.Popup confirmed) {
                    FireEventsManager.getInstance().onChatDeleted(ChatView.this.chatModel.mChat);
                    ChatView.this.chatModel.getId();
                    ChatActionController.getInstance().dismissPopup();
                    ChatManager.getInstance().deleteChat(ChatView.this.chatModel.mChat, new CompletionCallback() {
                        @Override
                        public void onError(int code) {
                            ChatView.this.postToMainThread(() -> {
                                App.instance.showToast(ChatView.this.localize("delete_chat_error"));
                                EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_CHAT_ERROR", ChatView.this.chatId,
                                        new String[]{ChatView.this.chatUserId}, ChatView.this.getChatType());
                            });
                        }

                        @Override
                        public void onSuccess() {
                            ChatView.this.postToMainThread(() -> {
                                // The chat is removed from local state only after the server
                                // confirms the delete, and then the chat list is reloaded.
                                ChatManager.getInstance().removeChat(ChatView.this.chatModel.mChat);
                                ChatManager.getInstance().loadChats(chats -> {
                                    ChatActionController.getInstance().updateChatList(chats);
                                    NotificationHub.post("OPEN_CHAT_BASE");
                                });
                                EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_CHAT_SUCCESS", ChatView.this.chatId,
                                        new String[]{ChatView.this.chatUserId}, ChatView.this.getChatType());
                            });
                        }
                    });
                }

                @Override
                public void onCancel(PopupFactory.Popup cancelled) {
                    ChatActionController.getInstance().dismissPopup();
                }
            });
            // The popup is the screen width minus 40 dp on each side, centred.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getScreenWidth(true) - dpToPx(40) * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            ChatActionController.getInstance().showPopup(popup, this, params);
        }
    }

    protected void startAudioCall() {
        NotificationHub.dispatch("OUTGOING_AUDIO_CALL", chatModel.getContact());
        App.instance.logMissedCallEvent("Start_Audio_Call");
    }

    /**
     * Prepares the screen every time it becomes visible. animated is false on the first open,
     * which also starts the presence timer, stops audio and opens the session; a true value is
     * treated as a return to the screen.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        Date start = new Date();
        super.viewWillAppear(animated);

        mNavigationView.resetMenu();
        mNavigationView.updateTitle();
        mNavigationView.refreshMenuState();
        mNavigationView.hideOverflow();

        ForegroundTicker.getInstance().onForeground("ChatView");
        if (chatModel.isTyping()) {
            clearTypingStatusLater();
        }
        mNavigationView.bindChat(chatModel);
        mNavigationView.showChatActions(chatModel);

        prepareChatScreen();
        isActive2 = true;
        isReady = true;
        // Both ready flags are set before the refresh is scheduled, so the refresh sees the screen
        // as active.
        scheduleRefresh2();
        if (chatModel.getId() != null) {
            ChatManager.getInstance().removePendingChat(chatModel.getId());
            // Presence polling applies only to one-to-one chats; group, broadcast and bot chats
            // skip it.
            if (!chatModel.isGroup() && !chatModel.isBroadcast() && !chatModel.isBot()) {
                Handler currentHandler = handler;
                if (currentHandler != null) {
                    // Cancels any pending action before a new refresh is scheduled.
                    currentHandler.removeCallbacks(pendingAction);
                }
                mNavigationView.setBackButtonVisible(true);
                scheduleRefresh();
                if (!animated) {
                    // Refresh the contact's presence every 10 seconds
                    (refreshTimer = new Timer()).scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            ChatView.this.scheduleRefresh();
                        }
                    }, 0L, 10000L);
                }
            }
            // The badge is reduced by this chat's unread count before that count is reset to zero;
            // swapping the two would consume nothing.
            ChatManager.getInstance().consumeBadge(chatModel.mChat.getUnreadCount());
            chatModel.mChat.setUnreadCount(0);
            AsyncRunner.globalQueue.post(() -> clearChatData());
        }

        if (!animated) {
            // Registers this view as the open chat only on the first open.
            ChatContactManager.getInstance().chatView = this;
            // Stop the audio player when the chat opens
            AudioPlayer.getInstance().clearCells();
            AudioPlayer.getInstance().stopPlayer(true);
            openChatSession();
        }

        App.instance.logMissedCallEvent("ViewChatScreen");

        // Observers and the chat event listener are added on every appearance.
        registerObservers();

        ChatActionController.getInstance().addChatEventListener(this);

        if (animated) {
            updateBackgroundMessagesStatus();
            resetSelection();
        }
        ChatInputBar bar = inputBar;
        if (bar != null) {
            AttachmentContainer attachmentContainer = bar.attachmentContainer;
            if (attachmentContainer != null) {
                attachmentContainer.registerLayoutListener();
                inputBar.attachmentContainer.saveKeyboardHeight();
                inputBar.attachmentContainer.setOnSoftKeyboardOpenCloseListener(new AttachmentContainer.SoftKeyboardListener() {
                    @Override
                    public void onKeyboardOpened(int keyboardHeight) {
                        ChatContactManager.getInstance().setKeyboardHeight(keyboardHeight);
                    }

                    @Override
                    public void onKeyboardClosed() {}
                });
            }
        }
        // The navigation title text is used as the active search query; when it is non-empty,
        // earlier search results are shown again.
        String currentSearchText = mNavigationView.menu.header.titleView.getText().toString();
        ChatModel model = chatModel;
        if (model != null && model.mChat != null && !currentSearchText.isEmpty()) {
            List<com.ixnenex.model.Message> searchedMessages = chatModel.mChat.getSearchedMessages();
            String searchedMessageID = chatModel.mChat.getSearchedMessageID();
            if (searchedMessages != null && searchedMessages.size() > 0) {
                displaySearchedMessages(searchedMessages, currentSearchText, searchedMessageID);
            }
        }
        Logger2.logTiming(start, "viewwillAppear inside ChatView!!!!");

        ChatModel current = chatModel;
        // A search that was left open is re-entered only outside group and channel chats, and the
        // flag is cleared first so it does not reopen twice.
        if (current != null && current.mChat != null && !current.isGroup() && !chatModel.isChannel() && chatModel.mChat.isSearchShown()) {
            chatModel.mChat.showSearch(false);
            enterSearchMode();
        }

        // inputBar is assumed to be non-null here, although the keyboard setup above checks it for
        // null.
        inputBar.setActive(true);

        inputBar.layoutViews();
        if (animated) {
            inputBar.attachmentContainer.reloadAttachments();
        }
    }
}
