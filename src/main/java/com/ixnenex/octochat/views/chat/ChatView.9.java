package com.ixnenex.octochat.views.chat;

import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;

import app.callback.CompletionCallback;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.image.RequestHandle;
import app.link.LinkFetcher;
import app.listener.VcardListListener;
import app.service.message.ServiceMessages;
import app.util.CommonUtils;
import app.util.Logger2;
import app.util.MessageFactory;
import app.util.PrefsStore;
import analytics.EventTracker;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.chatkit.messages.MessagesList;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.signup.GetStartedView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.GsonFactory;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChatView extends NavBarMenuView   implements        MessageActionBar.MessageActionListener,
        InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener,
        ChatInputBar.InputActionListener, MessagesListAdapter.OnMessageClickListener<Message>, MessagesListAdapter.OnLoadMoreListener,
        MessagesListAdapter.OnMessageLongClickListener<Message>,
        MessagesListAdapter.SelectionListener,
        AttachmentMenu2.OnAttachmentPressListener,
        ChatEventManager.ChatEventListener,
        InstantMessageManager.MessageListener,
        Core.MessagesObserver,
        SearchNavigationBar.ToggleListener,
        MessagesListAdapter.OnListScrollListener {

    private static final String TAG = ChatView.class.getSimpleName();
    public HashMap<String, Message> messagesById;
    protected HashMap<String, JSONObject> jsonDataById;
    protected Author author;
    protected Author channelAuthor;
    protected Author contactAuthor;
    private LinkFetcher linkFetcher;
    protected ChatModel chatModel;
    protected JSONObject chatJson;
    private RequestHandle mediaHelper;
    protected boolean hasTyped;
    protected String lastText;
    protected com.ixnenex.model.Message declinedMessage;
    protected JSONObject extraData;
    protected Handler handler;
    protected Toast toast;
    protected ImageView imageView;
    protected NestedScrollView scrollView;
    protected ChatInputBar inputBar;
    protected FrameLayout container;
    protected LinkPreview attachmentPanel;
    protected MessagesList messagesList;
    public ChatMessagesAdapter messagesAdapter;
    public List<Message> messages;
    protected String chatId;
    protected List<com.ixnenex.model.Message> dbMessages;
    protected String chatUserId;
    protected List<com.ixnenex.model.Message> dbMessages2;
    PopupFactory.PopupHandler popupHandler;
    protected List<Integer> selectedPositions;
    protected Runnable pendingTask;

    @Override
    public boolean isConsumingMessageReceived(AChat chat, com.ixnenex.model.Message message) {
        // A deleted account makes this view take every incoming message, so the caller does no
        // further handling for it.
        if (PrefsStore.getBoolean2("ACCOUNT_DELETED")) return true;
        // While the get-started screen is showing, incoming messages are also taken here and never
        // reach the chat logic below.
        if (mNavigationView != null && mNavigationView.getRootView()!=null &&
                mNavigationView.getRootView() instanceof GetStartedView) {
            return true;
        }
        // Messages are matched to this chat only while the app is in the foreground and no call is
        // running in the background. Otherwise false is returned so the caller handles the
        // message.
        if (!App.instance.isAppInBackground() && !App.instance.isCallActiveInBackground()) {
            if (chatModel != null && chat != null) {
                // A message belongs to this chat if the chat ids are equal, or if it comes from a
                // group chat whose id is one of this chat's participants.
                if (chatModel.getId().equals(chat.getId()) ||
                        (chat instanceof GroupChat && chatModel.hasParticipant(chat.getId()))) {
                    Contact from = getContactFromMessage(message);
                    // The "S" status is sent back only for real messages from another contact.
                    // Group events, unknown senders, our own messages and skipped status updates
                    // get no reply, but the message is still taken.
                    if (!ChatActionController.getInstance().shouldSkipStatusUpdate() &&
                            !MessageBodyHelper.isGroupEvent(message) && from != null && !chatModel.isSelf(from)) {
                        sendHashedMessage(message, "S");
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true as soon as one loaded message is a chat security message. With no list loaded,
     * or no such message, it returns false.
     */
    public boolean isSecurityExsit() {
        if (messages == null) return false;
        int s1 = messages.size();
        for (int i2 = 0; i2 < s1; ++i2) {
            if ((messages.get(i2)).getType() == ChatModel.MessageType.CHAT_SECURITY_MESSAGE)
                return true;
        }
        return false;
    }

    protected void loadOlderMessages(Date endDate) {
        // Newer messages are loaded relative to the last non-null entry in the list. If the list
        // is empty, every entry is null, or the last entry has no date, nothing is loaded.
        if (messages == null || messages.size() == 0) return;

        Message last = null;
        for (int i = messages.size() -1; i >= 0; i--) {
            last = messages.get(i);
            if (last != null) break;
        }
        if (last == null) return;
        Date lastDate = last.getCreatedAt();
        if (lastDate == null) return;
        if (messagesById == null) {
            messagesById = new HashMap<>();
        }

        List<com.ixnenex.model.Message> dbMessages;
        // A null end date loads everything after the last message. Otherwise only messages between
        // the last message and the end date are loaded.
        if (endDate == null) {
            dbMessages = DatabaseHub.MessageDao2.getMessagesAfter(chatModel.getId(), lastDate);
        }
        else {
            dbMessages = DatabaseHub.MessageDao2.getMessagesBetween(chatModel.getId(), lastDate, endDate);
        }
        if (dbMessages == null) return;
        List<Message> messageList = new ArrayList<>();
        if (messages == null) {
            messages = new ArrayList<>();
        }
        if (this.dbMessages == null) {
            this.dbMessages = new ArrayList<>();
        }

        org.json.JSONObject newIdMap = new org.json.JSONObject();

        for (com.ixnenex.model.Message dbMessage: dbMessages) {
            String msgId = dbMessage.getMid();
            // Ids already shown are skipped, and newIdMap also drops ids that appear twice in this
            // same database result.
            if ((messagesById != null && messagesById.containsKey(msgId)) ||
                    newIdMap.has(msgId)) continue;
            JsonUtils.putObject(newIdMap, msgId, dbMessage);

            // Group ids are cleared before the message is pushed. The group id used for media
            // tracking is read through the body helper instead.
            dbMessage.setMsgGroupIDs(null);
            String groupId = MessageBodyHelper.getGroupId(dbMessage);
            trackMediaMessage(dbMessage, groupId);
            Message message = pushMessage(chatModel.mChat, dbMessage, true, false);
            // Messages without a creation date still go into the message list but not into
            // messageList. They are neither grouped nor appended to the view.
            if (message != null && !messages.contains(message)) {
                messages.add(message);
            }
            if (message != null && message.getCreatedAt() != null) {
                messageList.add(message);
                // Only media messages are kept in this.dbMessages.
                if (MessageBodyHelper.isMediaMessage(dbMessage)) {
                    this.dbMessages.add(dbMessage);
                }
            }
        }
        // Media is grouped before the batch is appended, so grouped items are appended already
        // combined.
        groupMultiMediaMessages(messageList);
        addMessagesToEnd(messageList, false);
    }


    /**
     * Builds the local message and its database record, shows it, then hands it off for sending.
     * Empty text is sent only when a pending event message exists.
     */
    protected void sendTextMessage(String text, org.json.JSONObject tagsData, String replyTo) {
        Date date = new Date();
        Message message = new Message();
        String messageId = Core.INSTANCE.getMessageId();
        com.ixnenex.model.Message dbMessage = MessageFactory.create(messageId, chatModel.getId());
        MessageDetail messageBody = new MessageDetail();
        ChatModel.MessageType messageType = ChatModel.MessageType.TEXT;
        JSONObject linkData = attachmentPanel.getData();
        List<String> lines = CommonUtils.splitByLines(text);
        if (lines != null && lines.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {
                // replace swaps every occurrence of the line's text in the whole message, not just
                // this line. A line repeated twice is cleaned in both places.
                String str = lines.get(i);
                text = text.replace(str, CommonUtils.removeControlChars(str));
            }
        }
        // Link preview fields are copied only when the attachment panel holds preview data.
        if (linkData != null) {
            String image = linkData.optString("image");
            String url = linkData.optString("url");
            String description = linkData.optString("description");
            String title = linkData.optString("title");
            String originalAddress = linkData.optString("original_address");
            messageBody.setOriginalLink(originalAddress);
            messageBody.setLinkImage(image);
            messageBody.setLinkAddress(url);
            messageBody.setLinkDescription(description);
            messageBody.setLinkTitle(title);
        }
        boolean hasEvent = inputBar.pendingMessage != null && MessageBodyHelper.isEventMessage(inputBar.pendingMessage);
        if (!text.isEmpty() || hasEvent) {
            message.setId(messageId);
            dbMessage.setMsgText(text);
            messageBody.setMessage(text);
            message.setText(text);
            message.setAuthor(this.author);
            // In a channel the message is shown under the channel author, fetched once and then
            // cached.
            if (chatModel.isChannel()) {
                if (channelAuthor == null) {
                    channelAuthor = getChannelAuthor();
                }
                message.setAuthor(channelAuthor);
            }
            // New outgoing messages start with status "N". The body JSON is serialized after the
            // link fields and text are set, so it includes them.
            dbMessage.setStatus("N");
            dbMessage.setMsgType("text");
            messageBody.setMessageType("text");
            Gson gson = GsonFactory.createGson();
            String json = gson.toJson(messageBody);
            dbMessage.setMsgBody(json);
            dbMessage.setAllTags(tagsData);
            dbMessage.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
            dbMessage.setIsSender(true);
            dbMessage.setChatType(chatModel.getTrueChatType());
            message.setCreatedAt(date);
            message.setType(messageType);
            message.setOriginalDbMessage(dbMessage);
            // The reply id is set on messageBody only after the body has already been serialized
            // into dbMessage. The stored JSON keeps the reply id only through
            // dbMessage.setReplyTo.
            if (replyTo != null) {
                dbMessage.setReplyTo(replyTo);
                messageBody.setReplyTo(replyTo);
            }
            addMessage(dbMessage, message, false, false);
            prepareMessageForSend(dbMessage, contactAuthor);
            if (inputBar.inputPanel != null) {
                inputBar.inputPanel.setText("");
            }
            FireEventsManager.getInstance().onMediaSent(chatModel.mChat, chatModel.getMessageType(dbMessage), FireEventsManager.MediaSource.UNKNOWN);
            ChatManager.getInstance().updateChatStatus(chatModel.mChat, false, null);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_TEXT", this.chatId,
                    new String[]{message.getId(), this.chatUserId}, getChatType());
            declinedMessage = null;
            inputBar.toggleKeyboard(false);
            // Send stays enabled after sending only in bot chats. Elsewhere it stays off until new
            // text is typed.
            if (!(chatModel.mChat instanceof BotChat)) {
                inputBar.setSendEnabled(false);
            }
        }
    }

    protected void searchChatMessages(String inputText) {
        if (inputText == null || inputText.isEmpty()) {
            return;
        }

        if (mNavigationView == null || mNavigationView.navBar == null ||
                mNavigationView.navBar.secondaryView == null || mNavigationView.navBar.secondaryView.searchField == null) {
            return;
        }
        String input = mNavigationView.navBar.secondaryView.searchField.getText().toString();
        // The search runs only when the search field itself is non-empty, even if inputText is
        // not.
        if (input.isEmpty()) return;

        // Starting a new search interrupts the previous worker thread. Interruption only signals
        // that thread, so it must check for it to stop.
        if (lastSeenThread != null) {
            lastSeenThread.interrupt();
            lastSeenThread = null;
        }
        // Matching runs off the main thread, so scrollToSearchMatch must post any UI change back
        // to the main thread.
        lastSeenThread = new Thread(() -> scrollToSearchMatch(inputText, input));
        lastSeenThread.start();
    }


    protected void scrollToMessage(String id) {
        if (dbMessages2==null || dbMessages2.size() == 0) return;
        int size = dbMessages2.size();
        com.ixnenex.model.Message message = dbMessages2.get(size-1);
        String timeStamp = message.getMsgTime();
        // A timestamp that is not a long aborts the scroll. Parsing it is therefore safe.
        if (!JsonUtils.isLong(timeStamp)) return;
        // The stored time is divided by 1000 and then passed to Date, which takes milliseconds. A
        // stored "5000" becomes a Date 5 ms after the epoch.
        long time = Long.parseLong(timeStamp)/1000;
        Date lastDate = new Date(time);

        // The loader is shown and hidden around a load that runs on this same thread.
        com.ixnenex.octochat.views.common.LoaderPopupView.getInstance().show();
        loadOlderMessages(lastDate);
        com.ixnenex.octochat.views.common.LoaderPopupView.getInstance().hide();
        if (messagesById != null && messagesById.containsKey(id)) {
            Message msg= messagesById.get(id);
            int position = messagesAdapter.getMessagePositionById(msg.getId());
            // The position is checked against the adapter bounds, because a missing id gives a
            // negative position.
            if (position >=0 && position < messagesAdapter.getItemCount()) {
                messagesList.scrollToPosition(position);
            }
        }
    }

    // Switches the chat between muted and unmuted
    protected void toggleChatMute() {
        if (chatModel == null) return;
        FireEventsManager.getInstance().onChatClosed(chatModel.mChat);

        // Posts the opposite of the current mute state. The change lands when the bus action is
        // handled, not here.
        BusSingleton.INSTANCE.postAction(ServiceMessages.muteUnmuteChat(chatModel.mChat, !chatModel.isChatMuted()));
    }

    protected void sendVideo(String uri, boolean deleteMedia, boolean saveMedia) {
        if (uri == null) return;
        try {
            Uri videoUri = Uri.parse(uri);
            // The editor opens for the selected video. The message is built only when the editor
            // calls send.
            ImageEditView chatView = ChatActionController.getInstance().createChatView(getContext(), chatModel);
            // In group chats, participants load asynchronously so the editor can offer tagging
            // once they arrive.
            if(chatModel!=null && chatModel.isGroup()) {
                ChatManager.getInstance().loadGroupParticipantsAsync(chatModel.getId(), new VcardListListener() {
                    @Override
                    public void onVcardsLoaded(List<Vcard> contacts) {
                        chatView.setupTaggingLayout(contacts);
                    }
                });
            }
            chatView.sendCallback = new ImageEditView.SendCallback() {
                @Override
                public void send(String text, org.json.JSONObject tagsData, String localPath, org.json.JSONObject mediaInfo,
                                 boolean fromDialog) {
                    // When the user has moved away from the chat, the navigation flag is set
                    // before the message is built.
                    if (mNavigationView != null && !(mNavigationView.getCurrentView() instanceof ChatView)) {
                        setNavigationFlag(true);
                    }

                    com.ixnenex.model.Message dbMessage = MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());

                    MessageDetail messageBody = new MessageDetail();
                    MediaDetail media = new MediaDetail();
                    media.setLocalPath(localPath);

                    String ext = MediaFileHelper.getUriExtension(videoUri);
                    dbMessage.setFileType(ext);
                    media.setFileType(ext);

                    // A new upload starts with zero bytes transferred, zero progress, and the
                    // uploading flag set to 1 on both the media and the database record.
                    media.setDataTransferred("0");
                    media.setProgressStatus("0");
                    media.setIsUploading(1);
                    // The duration is set only when the editor reports duration_millis. It is
                    // stored as formatted text.
                    if (mediaInfo != null && mediaInfo.has("duration_millis")) {
                        long duration = mediaInfo.optLong("duration_millis");
                        String durationFormatted = DurationFormatter.formatDuration(duration);
                        dbMessage.setDuration(durationFormatted);
                        media.setDuration(durationFormatted);
                    }

                    dbMessage.setLocalPath(localPath);
                    dbMessage.setOriginalLocalPath(localPath);
                    dbMessage.setMsgType("video");
                    messageBody.setMessageType("video");
                    dbMessage.setIsSender(true);
                    dbMessage.setChatType(chatModel.getTrueChatType());
                    messageBody.setTagsData(tagsData);

                    dbMessage.setIsUploading(1);
                    dbMessage.setCaption(text);
                    media.setCaption(text);
                    if (inputBar!= null && inputBar.getReplyID()!=null) {
                        dbMessage.setReplyTo(inputBar.getReplyID());
                        messageBody.setReplyTo(inputBar.getReplyID());
                    }

                    messageBody.setMedia(media);

                    dbMessage.setMsgBody(GsonFactory.createGson().toJson(messageBody));
                    dbMessage.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

                    buildVideoMessage(chatModel.mChat, dbMessage, false, false);

                    PermissionsManager.getInstance().addImageToGalleryDefault(localPath, chatModel.getId());
                    // The send handoff and its analytics event run on the main thread.
                    postToMainThread(() -> {
                        finishSend(dbMessage);
                    });
                    FireEventsManager.getInstance().onMediaSent(chatModel.mChat,
                            chatModel.getMessageType(dbMessage), FireEventsManager.MediaSource.CAMERA);
                }

                private void finishSend(com.ixnenex.model.Message dbMessage) {
                    prepareMessageForSend(dbMessage, contactAuthor);
                    EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_VIDEO", chatId,
                            new String[]{dbMessage.getMid(), chatUserId}, getChatType());
                }


                @Override
                public void onDismiss() {
                    // The source file is removed on dismiss only when deleteMedia is true and
                    // saveMedia is false. With scoped storage it is deleted through the content
                    // resolver by URI, otherwise through its file path.
                    if (deleteMedia && videoUri != null && !saveMedia) {
                        if (MediaFileHelper.isScopedStorage()) {
                            int result = getContext().getContentResolver().delete(videoUri, null, null);
                            Logger2.debug(TAG, "-->chat deleted media =" + result);
                        }
                        else {
                            File file = new File(videoUri.getPath());
                            if (file.exists()) {
                                boolean isDeleted = file.delete();
                                Logger2.debug(TAG, "-->isDeleted=" + isDeleted);
                            }
                        }
                    }
                }
            };
            chatView.setVideoUri(videoUri);
            setNavigationViewItemState(chatView, true);

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }


    }

    private Thread lastSeenThread = null;
    public void listAllChatMessages() {
        if (chatModel == null) return;

        // The last-seen state loads on the global queue, while the database messages load on the
        // calling thread.
        QueueRegistry.globalQueue.postRunnable(this::loadLastSeen);

        loadDbMessages();
    }

    protected void sendTextWithLimit(String text, org.json.JSONObject tagsData, String replyTo) {
        int maxL = getMaxCharsNumber();
        // Over-long text needs confirmation. Confirming sends only the first maxL characters: with
        // a limit of 1000, a 1200-character text sends characters 0 to 999. Cancel sends nothing.
        if (text.length() > maxL) {
            String s = localize("exceeds_max_char");
            s = s.replace("$numChars", String.valueOf(maxL));
                PopupOverlay.getInstance().showAttachment(PopupFactory.getBuilder(getContext())
                        .setTexts(localize("alert"), s, localize("send_cap"), localize("cancel"))
                        .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem item) {
                        String send = text.substring(0, maxL);
                        sendTextMessage(send, tagsData, replyTo);
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem item) {

                    }
                }));
        }
        else {
            sendTextMessage(text, tagsData, replyTo);
        }
    }

    protected void showNoSearchResults() {
        // A non-null toast means a no-results notice is already pending, so repeated empty
        // searches are not re-tracked.
        if (toast != null) {
            return;
        }
        updateMatchesText(-1, 0);
        toast = Toast.makeText(getContext(), localize("not_results_found"), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The stored toast is cancelled after five seconds.
        postDelayed(() -> cancelToast(), 5000);
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_MAKE_SEARCH_NO_RESULTS", chatId,
                new String[]{chatUserId}, getChatType());
    }

    protected void updateMatchesText(int currentPosition, int size) {
        EditText box = null;
        if (mNavigationView != null && mNavigationView.navBar != null &&
                mNavigationView.navBar.secondaryView != null) {
            box = mNavigationView.navBar.secondaryView.searchField;
        }
        boolean hasQuery = box != null && box.getText() != null && !box.getText().toString().isEmpty();
        // The counter is shown only for a non-empty query with matches. The position is
        // zero-based, so index 2 of 5 reads as occurrence 3 of total 5.
        if (size != 0 && hasQuery) {
            String text = localize("item_occurrence");
            text = text.replace("$occurrence", String.valueOf((currentPosition + 1)));
            text = text.replace("$total", String.valueOf(size));
            if (inputBar!=null) inputBar.setMatchesText(text);
            return;
        }
        if (inputBar!=null) {
            inputBar.setMatchesText(localize("no_matches"));
            // With no query, the matches label is hidden instead of showing "no matches".
            if (inputBar.searchNavigationBar != null) inputBar.searchNavigationBar.setMatchesHidden(!hasQuery);
        }
    }

    public void notifyDBMessageDeleted(com.ixnenex.model.Message message) {
        notifyDBMessageDeleted(message, false);
    }

    public void notifyDataSetChanged() {
        // The adapter cannot be notified while the list is computing layout, so the refresh is
        // posted to run after the layout pass.
        if (messagesList.isComputingLayout()) {
            messagesList.post(this::notifyAdapterChanged);
        }
        else {
            postToMainThread(this::refreshAllItems);
        }
    }

    public void notifyItemRemoved(com.ixnenex.model.Message message) {
        if (message == null) return;
        String messageId = message.getMid();
        String groupId = MessageBodyHelper.getGroupId(message);

        // Only a displayed message outside any media group is removed directly. A grouped message
        // updates its group, so the group item stays consistent.
        if (messagesAdapter.isMessageDisplayed(messageId) && StringHelper.isNullOrEmptyString(groupId)) {
            messagesAdapter.deleteById(messageId);
        }
        else {
            updateMultiMediaMessage(groupId, messageId);
        }
    }

    protected void showClearChatPopup() {
        PopupFactory.PopupItem item = PopupFactory.createConfirmDialog(getContext()).setTexts(localize("clear_chats_popup"),
                        localize("sure_clear_chats"), localize("clear"), ThemeHelper.getText("cancel")).
                setContentPadding(dpToPx(40)).setTextGravity(Gravity.CENTER_HORIZONTAL, 20,
                        Gravity.CENTER_HORIZONTAL).
                setPositiveColor(ThemeHelper.getColor("delete_button")).
                setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem item) {
                        // Confirming calls openChat on the chat and logs the clear event.
                        ChatManager.getInstance().openChat(chatModel.mChat);
                        App.instance.logMissedCallEvent("Clear_Chat");

                        EventTracker.getInstance().trackEventWithChatType(
                                "OPEN_CHAT_CLEAR_CHATS", chatId,
                                new String[]{chatUserId}, getChatType());
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem item) {

                    }
                });
        PopupOverlay.getInstance().showAttachment(item);
    }

    protected void onInputTextChanged2(CharSequence s, int start, int before, int count) {
        scrollView.arrowScroll(View.FOCUS_DOWN);
        // Send is enabled only when the trimmed text is non-empty, so whitespace alone cannot be
        // sent.
        inputBar.setSendEnabled(inputBar.inputPanel.getInputField().getText().toString().trim().length() > 0);
        if (chatModel != null) {
            // The draft is saved on every keystroke, including when the text becomes empty.
            ChatManager.getInstance().setDraftMessage(chatModel.getId(), s.toString());
        }
        // The typing status is sent at most once per window. hasTyped turns true on success and
        // clears after five seconds, or immediately on error.
        if ((chatModel!=null) && chatModel.mChat != null && !this.hasTyped) {
            ChatManager.getInstance().updateChatStatus(chatModel.mChat, true,
                    new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            hasTyped = true;
                            postDelayed(() -> clearTypingFlag(), 5000);
                        }

                        private void clearTypingFlag() {
                            hasTyped = false;
                        }

                        @Override
                        public void onError(int errorCode) {
                            hasTyped = false;
                        }
                    });
            postDelayed(() -> clearSendingFlag(), 5000);
        }

        String txt = s.toString();
        // A preview fetch starts only when no fetch is in progress. Only the first clean line of
        // the text is checked for a link.
        if (txt.length() > 0 && linkFetcher == null) {
            txt = CommonUtils.getFirstCleanLine(txt);
            if (txt == null) return;

            txt = txt.trim();
            txt = CommonUtils.removeControlChars(txt);
            String link = txt;
            if (!link.toLowerCase().startsWith("http") && !link.toLowerCase().startsWith("https")) {
                if (!link.toLowerCase().startsWith("rtsp") && !link.toLowerCase().startsWith("ftp")) {
                    link = "https://" + link;
                }
            }
            else {
                link = link.replaceAll("(?i)http", "http");
                link = link.replace("http:", "https:");
            }
            if (CommonUtils.isLink(link)) {
                fetchLinkPreview(link);
            }
            else {
                // Text that is not a link clears the preview data and closes the bottom panel if
                // it is open.
                attachmentPanel.setData(null);
                if (attachmentPanel.isPreviewVisible()) updateBottomPanel(false);
            }
        }
        else if (txt.length() == 0) {

            // Clearing the input cancels any pending link or image fetch and removes the preview,
            // so no late result can refill it.
            if (linkFetcher != null) {
                linkFetcher.cancel();
                linkFetcher = null;
            }
            if (mediaHelper != null) {
                mediaHelper.cancel();
                mediaHelper = null;
            }
            attachmentPanel.setData(null);
            if (attachmentPanel.isPreviewVisible()) updateBottomPanel(false);
        }
    }

}
