package com.ixnenex.octochat.views.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import androidx.core.widget.NestedScrollView;

import app.util.CommonUtils;
import app.util.Logger2;
import app.util.MessageAscComparator;

import audio.AudioPlayer;

import analytics.EventTracker;
import app.call.RpcManager;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.json.DateUtils2;
import app.mention.MentionParser;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.chatkit.messages.MessagesList;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.cells.chat.CounterCell;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MessageHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements 
        MessageActionBar.Listener, InChatSearchBar.Listener,
        ChatInputBar.ActionListener, ChatInputBar.InputActionListener,
        MessagesListAdapter.OnMessageClickListener<Message>,
        MessagesListAdapter.OnMessageLongClickListener,
        MessagesListAdapter.OnMessageSelectionListener<Message>,
        MessagesListAdapter.OnAvatarClickListener,
        AttachmentMenu2.OnAttachmentPressListener,
        ChatEventManager.ChatEventListener,
        SearchNavigationBar.ToggleListener,
        MessagesListAdapter.OnStatusClickListener, InstantMessageManager.InstantMessageListener, Core.MessagesObserver {

    PopupFactory.PopupBuilder popup;
    private AttachmentMenu2 attachmentSheet;
    private static final String TAG = ChatView.class.getSimpleName();
    public Integer mSelectedIndex = 0;
    public ChatMessagesAdapter messagesAdapter;
    public List<Message> messages;
    protected MessagesList messagesList;
    protected ChatInputBar inputBar;
    protected CounterCell bottomBar;
    protected LinkPreview attachmentPanel;
    protected ImageView backgroundImage;
    protected NestedScrollView scrollView;
    protected ArrayList<Message> selectedMessages;
    protected ChatModel chatModel;
    protected String chatId;
    protected String chatUserId;
    protected ChatMessageView chatMessageView;
    protected List<com.ixnenex.model.Message> dbMessages2;
    protected HashMap<String, com.ixnenex.model.Message> dbMessagesById;
    protected HashMap<com.ixnenex.model.Message, Message> messageMapping;
    protected HashMap<String, Message> messageCache = new HashMap<>();
    protected JSONObject pendingOptions;
    protected String copiedText;
    protected MessageOptionsView chatCallbacks;
    protected Handler handler;
    protected boolean hasTyped;
    protected String lastText;
    public static String HIGHLIGHTED_TEXT;
    private boolean chatSessionOpened = false;
    private Thread backgroundThread = null;
    public HashMap<String, Message> messagesById;
    protected int highlightIndex = -1;
    protected int highlightCount = 0;

    /**
     * Copies only plain text messages; any other type, or a null message, leaves the clipboard
     * untouched.
     */
    protected void copyMessageText(Message message) {
        if (message != null && message.getType() == ChatModel.MessageType.TEXT) {
            String textToCopy = message.getText();
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("message data", textToCopy);
            cm.setPrimaryClip(clipData);
        }
    }

    @Override
    public void replyToMessage() {
        if (messagesAdapter == null) {
            return;
        }
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }
        if (selectedMessages.size() <= 1) {
            Message message = selectedMessages.get(0);
            // A selected row without its stored database message cannot be quoted, so the reply is
            // abandoned.
            if (message.getOriginalDbMessage() == null) {
                Logger2.error(TAG, "SELECTED MESSAGE HAS NO AMESSAGE!!!!!!");
                return;
            }
            replyToDbMessage(message);
        }
    }

    /**
     * Copies the selected messages to the clipboard and remembers the text and merged mention tags
     * in lastText, copiedText and pendingOptions.
     */
    protected void copySelectedMessages() {
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }
        try {
            // Sorting oldest first makes a multi-message copy read in chat order whatever order
            // the rows were tapped in. If sorting throws, the error is logged and the copy goes on
            // in selection order.
            Collections.sort(selectedMessages, new MessageAscComparator());
        } catch (Exception err) {
            DebugLog.logError(err);
        }
        // Collects the mention tags of every copied message so MentionParser can render them in
        // the combined text. When two messages use the same tag key, the later one wins.
        JSONObject tError = new JSONObject();
        String messages = "";
        StringBuilder message_text = new StringBuilder();
        String lastMessage;
        // A single message is copied as its bare text, with no timestamp or sender prefix.
        if (selectedMessages.size() == 1) {
            Message message = selectedMessages.get(0);
            if (message == null) {
                return;
            }
            // Only text and bot welcome messages can be copied; any other single selection returns
            // without copying or clearing the selection.
            if (message.getType() != ChatModel.MessageType.TEXT && message.getType() != ChatModel.MessageType.BOT_WELCOME_MSG) {
                return;
            }
            com.ixnenex.model.Message aMessage = message.getOriginalDbMessage();
            lastMessage = MessageBodyHelper.getMessageText(aMessage);
        } else {
            for (int i = 0; i < selectedMessages.size(); i++) {
                Message message = selectedMessages.get(i);
                // In a multi-selection, one null or non-text message cancels the whole copy, not
                // just that entry.
                if (message == null) {
                    return;
                }
                if (message.getType() != ChatModel.MessageType.TEXT && message.getType() != ChatModel.MessageType.BOT_WELCOME_MSG) {
                    return;
                }
                com.ixnenex.model.Message aMessage = message.getOriginalDbMessage();
                if (aMessage != null) {
                    JSONObject tags = MessageBodyHelper.parseTags(aMessage);
                    if (tags != null && tags.length() > 0) {
                        Iterator<String> keys = tags.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JsonUtils.putString(tError, key, tags.optString(key));
                        }
                    }
                }
                String text = MessageBodyHelper.getMessageText(aMessage);
                // Channel lines leave out the sender name. The result looks like "[05/03, 2:07
                // PM]: hi", while other chats give "[05/03, 2:07 PM] Ann: hi".
                if (chatModel.isChannel()) {
                    message_text.append(DateUtils2.formatWithPattern(message.getCreatedAt(), "[dd/MM, h:mm aa]")).append(": ").append(text).append("\n");
                } else {
                    message_text.append(DateUtils2.formatWithPattern(message.getCreatedAt(), "[dd/MM, h:mm aa]")).append(" ").append(resolveSenderName(message)).append(": ").append(text).append("\n");
                }
                // Gathers the copied message ids for the analytics event sent at the end.
                messages = CommonUtils.appendWithAmpersand(messages, message.getId());
            }
            String data = message_text.toString();
            // Drops the trailing newline after the last line. This branch always appends at least
            // two lines, so lastIndexOf never returns -1 here.
            data = data.substring(0, data.lastIndexOf("\n"));
            lastMessage = data;
        }
        this.lastText = lastMessage;
        // The copied string is the mention-rendered text when the parser returns one, otherwise
        // the raw text.
        SpannableStringBuilder strBuilder = MentionParser.buildMentionTextSimple(lastMessage, tError, null);
        if (strBuilder != null) {
            lastMessage = strBuilder.toString();
        }
        this.pendingOptions = tError;
        this.copiedText = lastMessage;
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("message data", lastMessage);
        if (cm != null) {
            cm.setPrimaryClip(clipData);
        }
        ChatActionController.getInstance().showToast(localize("message_copied"));
        resetSelection();
        notifyDataSetChanged();
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_COPY_MESSAGE", chatId, new String[]{messages, chatUserId}, getChatType());
    }

    protected void openPictureViewer(com.ixnenex.model.Message message) {
        if (message != null) {
            PictureViewerView pictureView = new PictureViewerView(getContext());
            pictureView.chatModel = chatModel;
            pictureView.setMessage(message);
            presentView(pictureView, true);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_PICTURE", chatId, new String[]{message.getMid(), chatUserId}, getChatType());
        }
    }

    protected void openForwardPicker(Message message) {
        // The message type and database message are captured now, because the picker calls back
        // later, after the selection may have changed.
        if (message != null && message.getOriginalDbMessage() != null) {
            ChatModel.MessageType type = message.getType();
            com.ixnenex.model.Message originalDbMessage = message.getOriginalDbMessage();
            ContactPickerView contactPicker = new ContactPickerView(getContext());
            contactPicker.setTitle(localize("forward_to"));
            contactPicker.setContactsSource(true);
            contactPicker.listener = list -> forwardToContacts(type, message, originalDbMessage, list);
            presentView(contactPicker, true);
        }
    }

    public void reloadList() {
        reloadList(false);
    }

    public void replyNow(com.ixnenex.model.Message model) {
        NavigationView navigtion = this.mNavigationView;
        if (navigtion != null) {
            navigtion.navBar.overlay.hide();
        }
        resetSelection();
        notifyDataSetChanged();
        if (inputBar != null) {
            // Event messages need the input bar switched to event-reply mode before the reply
            // target is set.
            if ("event_message".equals(model.getMsgType())) {
                inputBar.setEventReply(true);
            }
            inputBar.setReplyTarget(model, chatModel);
            // A keyboard shorter than 100 px is taken as closed, so it is reset before the input
            // is focused.
            if (getKeyboardHeight() < 100) {
                closeKeyboard(false);
            }
            focusInput(true);
        }
    }

    /**
     * Forwards clones of the selected messages so the originals keep their own group ids.
     */
    protected void forwardSelectedMessages() {
        if (messagesAdapter == null) {
            return;
        }
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }
        List<com.ixnenex.model.Message> forwardList = new ArrayList<>();
        for (int i = 0; i < selectedMessages.size(); i++) {
            Message item = selectedMessages.get(i);
            com.ixnenex.model.Message aMessage = item.getOriginalDbMessage();
            com.ixnenex.model.Message forwardMessage = aMessage.cloneMessage();
            if (forwardMessage != null) {
                forwardList.add(forwardMessage);
                String aMessageId = forwardMessage.getMid();
                JSONObject jsonObject = item.getMultiMediaMap();
                // A message with a multimedia map was sent as part of a group. Its clone and all
                // sibling clones share one new group id, so the recipient sees them grouped again.
                if (jsonObject != null && jsonObject.length() > 0) {
                    Date m = new Date();
                    // The new group id is the current time in milliseconds times 1000; for example
                    // 1700000000000 becomes "1700000000000000".
                    String groupId = String.valueOf((m.getTime() * 1000l));
                    forwardMessage.setMsgGroupIDs(groupId);
                    MessageBodyHelper.setGroupId(forwardMessage, groupId);
                    Iterator<String> key = jsonObject.keys();
                    while (key.hasNext()) {
                        String k = key.next();
                        // The entry keyed by the message's own id is skipped, because its clone is
                        // already in the list and would otherwise be forwarded twice.
                        if (k.equalsIgnoreCase(aMessageId)) {
                            continue;
                        }
                        Object sMessage = jsonObject.opt(k);
                        if (sMessage instanceof com.ixnenex.model.Message) {
                            com.ixnenex.model.Message m1 = ((com.ixnenex.model.Message) sMessage).cloneMessage();
                            m1.setMsgGroupIDs(groupId);
                            MessageBodyHelper.setGroupId(m1, groupId);
                            forwardList.add(m1);
                        }
                    }
                } else {
                    // Messages outside a group have any inherited group id cleared, so they are
                    // not regrouped at the receiver.
                    MessageBodyHelper.setGroupId(forwardMessage, null);
                    forwardMessage.setMsgGroupIDs(null);
                }
            }

        }
        sendForwardedMessages(forwardList);
    }

    public void scrollToMessageId(String messageId) {
        // A message that is already loaded in the adapter is scrolled to directly.
        if (messagesById != null && messagesById.containsKey(messageId)) {
            Message adapterMessage = messagesById.get(messageId);
            int index = messagesAdapter.getMessagePositionById(messageId);
            if (index >= 0 && index < messagesAdapter.getItemCount()) {
                HIGHLIGHTED_TEXT = "blabla";
                scrollToMessage(index, adapterMessage);
            }

        } else {
            // Otherwise the message is looked up in the database, older history is loaded back to
            // its time, and the adapter is checked again.
            if (DatabaseHub.userRepository.isMessageActive(messageId)) {
                com.ixnenex.model.Message foundMsg = DatabaseHub.userRepository.findMessageById(messageId);
                if (foundMsg != null && foundMsg.getMsgTime() != null) {
                    LoaderPopupView.getInstance().show();
                    String msgTime = foundMsg.getMsgTime();
                    Date sDate = null;
                    // The stored time is divided by 1000 to get milliseconds; for example
                    // "1700000000000000" becomes Date(1700000000000). A time that is not numeric
                    // leaves sDate null for loadOlderMessages.
                    if (JsonUtils.isLong(msgTime)) {
                        long msgTime2 = Long.parseLong(msgTime);
                        sDate = new Date(msgTime2 / 1000l);
                    }
                    // The loader popup stays up only while loadOlderMessages runs on this thread.
                    loadOlderMessages(sDate);
                    LoaderPopupView.getInstance().hide();
                    if (messagesById != null && messagesById.containsKey(messageId)) {
                        Message adapterMessage = messagesById.get(messageId);
                        int index = messagesAdapter.getMessagePositionById(adapterMessage.getId());
                        if (index >= 0 && index < messagesAdapter.getItemCount()) {
                            scrollToMessage(index, adapterMessage);
                        }
                    }
                }
            }
        }
    }

    protected void showMessageOptions(final Message message, com.ixnenex.model.Message aMessage, int aPosition) {
        chatMessageView = new ChatMessageView(getContext());
        chatMessageView.setChatMessages(message, chatModel, chatId);
        // Handles the action picked in the message options view
        chatMessageView.listener = (int action, List<com.ixnenex.model.Message> messages, List<String> messageIds) -> {
            switch (action) {
                case 0:
                    if (messages == null || messages.size() == 0) {
                        return;
                    }
                    List<com.ixnenex.model.Message> nmessage = new ArrayList<>();
                    // Fewer than four messages are forwarded as clones with their group id
                    // cleared. Four or more are passed on as given, keeping their grouping.
                    if (messages.size() < 4) {
                        for (int i = 0; i < messages.size(); i++) {
                            com.ixnenex.model.Message amessage = messages.get(i).cloneMessage();
                            amessage.setMsgGroupIDs(null);
                            MessageBodyHelper.setGroupId(amessage, null);
                            nmessage.add(amessage);
                        }
                    } else {
                        nmessage = messages;
                    }
                    // In a channel the messages are forwarded at once, without the forward dialog.
                    if (chatModel.isChannel()) {
                        sendForwardedMessages(nmessage);
                        return;
                    }
                    showForwardDialog(nmessage, messageIds);
                    break;
                case 2:
                    if (messages != null && messages.size() > 0) {
                        for (com.ixnenex.model.Message amessage : messages) {
                            if (amessage != null && amessage.getMid() != null) {
                                String pid = amessage.getMid();
                                String groupId = MessageBodyHelper.getGroupId(amessage);
                                // Pending sends for each deleted message and its group are flushed
                                // before the delete goes through.
                                flushPendingMessagesFor(groupId, pid);
                            }
                        }

                        if (chatModel.isChannel()) {
                            deleteChannelMessages(messages);
                        } else {
                            reloadList();
                        }
                    }
                    break;
                case 3:
                    if (messages == null || messages.size() == 0) {
                        return;
                    }
                    // A reply always targets the first message passed in.
                    com.ixnenex.model.Message myMessage = messages.get(0);
                    replyNow(myMessage);
                    break;
                case 4:
                    handleStarMessages(messageIds);
                    break;
                case 5:
                    if (messages != null && messages.size() > 0) {
                        com.ixnenex.model.Message amessage = messages.get(0);
                        if (amessage != null) {
                            downloadMedia(amessage);
                        }
                    }
                    break;
                default:
                    break;
            }

        };
        chatMessageView.setSelectedPosition(aPosition);
        presentView(chatMessageView, true);
    }

    @Override
    public void searchInChat() {
        if (this.chatModel == null || this.chatModel.getId() == null) {
            return;
        }
        App.instance.logEvent("Search_In_Chat");
        String mQuery = mNavigationView.navBar.searchBar.searchField.getText().toString();
        // An empty query resets the match highlight and clears the shared current query, but the
        // search still runs.
        if (mQuery.isEmpty()) {
            highlightIndex = -1;
            highlightCount = 0;
            ChatContactManager.getInstance().setCurrentQuery(null);
        }
        // Only one search runs at a time; the previous thread is interrupted before a new one
        // starts.
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }
        // Searching runs off the UI thread, so the query is read into mQuery here first.
        backgroundThread = new Thread(() -> {
            searchMessages(mQuery);
        });
        backgroundThread.start();
    }


    public void searchInChatUpAndDown(boolean up) {
        Logger2.debug(TAG, "-->scrollState=" + messagesList.getScrollState());
        if (dbMessages2 != null && dbMessages2.size() > 0) {
            int size = dbMessages2.size();
            if (up) {
                // Moving up advances the match index and resets the in-message highlight. The
                // index is then clamped to 0..size-1, so stepping past either end stays on the
                // last match.
                highlightIndex = -1;
                this.mSelectedIndex++;
            } else {
                this.mSelectedIndex--;
            }

            if (this.mSelectedIndex < 0) {
                this.mSelectedIndex = 0;
            }
            if (this.mSelectedIndex >= size) {
                this.mSelectedIndex = (size - 1);
            }
            updateMatchesText(mSelectedIndex, size);
            com.ixnenex.model.Message m = dbMessages2.get(mSelectedIndex);
            String messageId = m.getMid();
            if (messagesById != null && messagesById.containsKey(messageId)) {
                Message adapterMessage = messagesById.get(messageId);
                int index = messagesAdapter.getMessagePositionById(messageId);
                if (index >= 0 && index < messagesAdapter.getItemCount()) {
                    scrollToMessage(index, adapterMessage);
                    EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_MAKE_SEARCH_MOVE_UP_OR_DOWN", chatId, new String[]{messageId, chatUserId}, getChatType());
                }
            } else {
                // A match that is not loaded yet is fetched before scrolling.
                loadAndScrollToMessage(messageId);
            }
        }
    }

    public void sendActionLinkMessage(com.ixnenex.model.Message message) {
        LoaderPopupView.getInstance().hide();
        pushActionLinkMessage(chatModel.mChat, message);
    }

    @Override
    public void onStartEditing() {
        this.scrollView.arrowScroll(View.FOCUS_DOWN);
        dismissAttachmentPopup();
        restoreScrollPosition();
        updateLinkPreviewLayout();
        inputBar.setTextEditable(true);
        inputBar.refreshLayout();
        // Focus is left alone while the delete action is showing.
        if (!inputBar.actionBar.isDeleteVisible()) {
            focusInput(true);
        }
    }

    @Override
    public void onStartRecording() {
        // When checkFlag reports true, recording does not start.
        if (checkFlag(true)) return;
        // Any audio playback is stopped first so it does not mix into the recording. Popup
        // dismissal stays locked for as long as recording lasts.
        AudioPlayer.getInstance().clearCells();
        AudioPlayer.getInstance().stopPlayer(false);
        startRecording();
        PopupOverlay.getInstance().setDismissLocked(true);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        setColors();
        // Setting the adapter again makes every visible row rebind with the new theme colours.
        messagesList.setAdapter(messagesAdapter);
        ImageLoader.loadImage(ThemeHelper.getThemedIcon("background_chat"), backgroundImage);
        bottomBar.onThemeChanged(theme);
        attachmentPanel.onThemeChanged(theme);
        inputBar.onThemeChanged(theme);

        // .attachment sheet
        if (this.attachmentSheet != null) {
            this.attachmentSheet.onThemeChanged(theme);
        }

        // .attachment popup
        if (popup != null) {
            // The attachment popup and attachment sheet share one newly built background in the
            // bottom sheet colour.
            GradientDrawable background = new GradientDrawable();
            background.setColor(getColor("bottom_sheet_bg"));
            background.setCornerRadius(dpToPx(16));

            popup.setBackground(background);
            this.attachmentSheet.setBackground(background);
        }

        // .composer popup
        PopupFactory.PopupBuilder popup = this.popupView;
        if (popup != null) {
            popup.onThemeChanged(theme);

            JSONArray options = new JSONArray();
            TreeMap<Integer, String> data = getSettingsData();
            if (data != null) {
                // update cell values
                addMenuOptions(options, data);
                if (options.length() > 0) {
                    chatCallbacks.setDataSource(options);
                }
            }
            chatCallbacks.onThemeChanged(theme);
        }
    }

    /**
     * Tells the server that this chat is open and records it in preferences.
     */
    public void openChatSession() {
        if (this.chatModel == null || this.chatModel.getId() == null) {
            return;
        }
        int chatType = -1;
        // Type codes: 1 group, 0 personal, 2 channel, 3 bot. They are checked in that order, so a
        // chat matching several kinds gets the first code. A chat matching none opens no session.
        if (chatModel.isGroup()) {
            chatType = 1;
        } else if (chatModel.isPersonalChat()) {
            chatType = 0;
        } else if (chatModel.isChannel()) {
            chatType = 2;
        } else if (chatModel.isBot()) {
            chatType = 3;
        }
        if (chatType == -1) {
            return;
        }
        String chatId = MessageHelper.stripDomain(this.chatModel.getId());
        RpcManager manager = RpcManager.getInstance();
        chatSessionOpened = false;
        // The session is saved in OPENED_CHAT_SESSION only when the emit succeeds. The saved value
        // is a JSON object mapping the chat id without its domain to the type code. Unparsable
        // saved JSON is replaced by a new object.
        if (manager.emitStatus("chat_session", chatId, chatType, "open")) {
            chatSessionOpened = true;
            AppPreferences prefs = AppPreferences.instance;
            String jsonStr = prefs.getJsonString("OPENED_CHAT_SESSION");
            JSONObject openedSession = null;
            if (jsonStr != null && !jsonStr.isEmpty()) {
                openedSession = JsonUtils.parseJsonObject(jsonStr);
            }
            if (openedSession == null) {
                openedSession = new JSONObject();
            }
            JsonUtils.putInt(openedSession, chatId, chatType);
            prefs.putString("OPENED_CHAT_SESSION", openedSession.toString());

        }
    }

    public void clearMessages() {
        if (this.messagesAdapter != null) {
            this.messagesAdapter.clear();
        }
        if (this.messageCache != null) {
            this.messageCache.clear();
        }
    }

    /*
     * Message dispatching & handling
     */
    public Message pushActionLinkMessage(AChat chat, com.ixnenex.model.Message message) {
        return pushActionLinkMessage(chat, message, false, false);
    }

    public Message pushEventMessage(AChat chat, com.ixnenex.model.Message message, boolean animate) {
        return pushEventMessage(chat, message, animate, false);
    }

    public Message pushMessage(AChat chat, com.ixnenex.model.Message message, boolean animate) {
        return pushMessage(chat, message, animate, false);
    }

    /**
     * Builds and adds the row for one database message and returns it. A message whose id is
     * already in messagesById is rejected with null, so the same message is never shown twice.
     */
    public Message pushMessageNow(AChat chat, com.ixnenex.model.Message message, boolean animate, boolean outgoing) {
        if (messagesById != null && messagesById.containsKey(message.getMid())) {
            Logger2.error(TAG, "-->message couldn't be pushed from mMessagesIdMap");
            return null;
        }

        Message jcMessage = null;
        // The message type picks the builder. Unlisted types produce no row, and null is returned.
        ChatModel.MessageType type = new ChatModel().getMessageType(message);

        switch (type) {
            case TEXT -> jcMessage = buildTextMessage(chat, message, animate, outgoing);
            case STICKER, PICTURE -> jcMessage = buildImageMessage(chat, message, animate, outgoing);
            case FILE -> jcMessage = createFileMessage(chat, message, animate, outgoing);
            case CONTACT -> jcMessage = createContactMessage(chat, message, animate, outgoing);
            case LOCATION -> jcMessage = buildLocationMessage(chat, message, animate, outgoing);
            case AUDIO -> jcMessage = pushAudioMessage(chat, message, animate, outgoing);
            case VIDEO -> jcMessage = buildVideoMessage(chat, message, animate, outgoing);
            case NOTIFICATION_MESSAGE -> jcMessage = buildContactChangedMessage(chat, message, animate, outgoing);
            case UNREAD_MESSAGES_MSG, CHAN_WELCOME_MSG, GROUP_CHANGE_NUMBER, GROUP_HEADER, GROUP_CONTACT_ADDED, GROUP_ICON_CHANGED, GROUP_DESCRIPTION_CHANGED, GROUP_TITLE_CHANGED, GROUP_CONTACT_REMOVED, GROUP_ADMIN_PRIVILEGE -> jcMessage = buildSystemMessage(chat, message, animate, outgoing);
            case CHAT_SECURITY_MESSAGE -> jcMessage = buildSecurityMessage(chat, message, animate, outgoing);
            case PAYMENT_BLOCK_SENDER_MESSAGE -> jcMessage = pushPaymentBlockMessage(chat, message, animate, outgoing);
            case POLL -> jcMessage = pushPollMessage(chat, message, animate, outgoing);
            case EVENT -> jcMessage = pushEventMessage(chat, message, animate, outgoing);
            case ACTION_LINK -> jcMessage = pushActionLinkMessage(chat, message, animate, outgoing);
            case CHAT_PAYMENT_MESSAGE -> jcMessage = buildPaymentMessage(chat, message, animate, outgoing);
            case NEW_CONTACT_JOINED -> jcMessage = buildMessage(chat, message, animate, outgoing);
            case BOT_WELCOME_MSG -> jcMessage = addBotWelcomeMessage(chat, message, animate, outgoing);
            default -> {
            }
        }
        return jcMessage;
    }

    public Message pushPollMessage(AChat chat, com.ixnenex.model.Message message, boolean animate) {
        return pushPollMessage(chat, message, animate, false);
    }
}
