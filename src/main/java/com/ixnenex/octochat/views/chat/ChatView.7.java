package com.ixnenex.octochat.views.chat;

import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import util.MessageFactory;
import app.util.ForegroundTicker;
import app.util.Logger2;
import app.error.DebugLog;
import app.chat.send.ChatController;
import app.chat.mapping.MessageMapper;
import analytics.EventTracker;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import media.MediaHelper;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.PaymentModel;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageStatusView;
import com.ixnenex.octochat.views.settings.WallpaperSettings;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonProvider;
import com.ixnenex.utils.QueueRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener, ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener,
        MessagesListAdapter.d_2<Message>, MessagesListAdapter.h_2, MessagesListAdapter.e_2<Message>,
        MessagesListAdapter.c_2, AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener, InstantMessageManager.InstantMessageListener, Core.MessagesObserver, SearchNavigationBar.ToggleListener,
        MessagesListAdapter.i_2 {
    public static String HIGHLIGHTED_TEXT;
    private static final String TAG = ChatView.class.getSimpleName();
    protected String chatId;
    protected String chatUserId;
    protected AChat currentChat;
    protected HashMap<com.ixnenex.model.Message, Message> messageMapping;
    protected List<com.ixnenex.model.Message> dbMessages;
    protected List<com.ixnenex.model.Message> dbMessages2;
    protected List<Integer> selectedPositions;

    public ChatMessagesAdapter messagesAdapter;
    protected MessageStatusView dialogHelper;
    protected ChatModel chatModel;
    protected Author author;
    protected Author contactAuthor;
    protected LinkPreview attachmentPanel;
    protected FrameLayout container;
    public HashMap<String, Message> messagesById;
    protected HashMap<String, Message> messageCache = new HashMap<>();
    protected ChatInputBar inputBar;
    public List<Message> messages;
    protected Handler handler;
    public Integer mSelectedIndex = 0;
    protected ArrayList<Message> selectedMessages;
    protected String copiedText;
    protected JSONObject extraData;
    protected Message pendingMessage;
    public SendMessageDelegate mSendMessageDelegate;
    private List<JSONObject> pendingFiles;
    protected boolean isLoaded;
    public long lastSeenTime;
    protected JSONObject pendingOptions;
    protected Runnable postedTask;
    protected Runnable pendingAction;
    protected HashMap<String, JSONObject> bodyCache;
    protected TreeMap<Long, List<com.ixnenex.model.Message>> messagesByDate;
    protected Toast toast;
    protected boolean popOverShown;
    FrameLayout bottomFrame;
    private MediaHelper mediaHelper;
    private Thread backgroundThread = null;
    private Thread lastSeenThread = null;
    protected MediaRecorder mediaRecorder;
    protected String audioFilePath;
    private Call fetchCall;
    Call historyCall;
    protected com.ixnenex.model.Message declinedMessage;



    /**
     * Returns true only for a personal chat whose contact is currently blocked. The blocked flag
     * is refreshed from ChatManager and written back into the chat on every call.
     */
    protected boolean checkBlockedContact(boolean z, boolean z2) {
        ChatModel chatModel = this.chatModel;
        if (chatModel != null && chatModel.isPersonalChat()) {
            Contact contact = this.chatModel.getContact();
            if (contact != null) {
                boolean isContactBlocked = ChatManager.getInstance().isContactBlocked(contact.getId());
                contact.setIsBlocked(isContactBlocked);
                ((Chat) this.chatModel.mChat).setContact(contact);
                if (isContactBlocked) {
                    String displayNameById = ChatContactManager.getInstance().getDisplayNameById(contact.getId());
                    if (displayNameById != null && !displayNameById.isEmpty()) {
                        // If no display name is found, null is passed and the popup gets no
                        // personalized text.
                        displayNameById = localize("unblock_to_message").replace("$contactName", displayNameById);
                    } else {
                        displayNameById = null;
                    }
                    // The popup appears once per load unless z forces it; z2 suppresses the
                    // automatic first showing. isLoaded is set so it is not shown again.
                    if ((!isLoaded && !z2) || z) {
                        ChatActionController.getInstance().showBlockedContactPopup(contact, z, this, null, displayNameById);
                        this.isLoaded = true;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    protected void trackSentMessage(com.ixnenex.model.Message message) {
        prepareMessageForSend(message, this.contactAuthor);
        FireEventsManager manager = FireEventsManager.getInstance();
        ChatModel chatModel = this.chatModel;
        manager.trackMessageEvent(chatModel.mChat, chatModel.getMessageType(message), FireEventsManager.MediaSource.UNKNOWN);
    }

    /**
     * Parsing runs on the background executor; null or empty input does nothing.
     */
    protected void processJsonMessages(JSONArray jSONArray) {
        if (jSONArray == null || jSONArray.length() == 0) {
            return;
        }
        ChatActionController.backgroundExecutor.execute(() -> {
            parseJsonMessages(jSONArray);
        });
    }

    @Override
    protected boolean dismissPopup(String str, JSONObject jSONObject) {
        // The superclass runs first for every action, including a null one.
        super.dismissPopup(str, jSONObject);
        if (str == null) {
            return false;
        }
        // These aliases are folded into one action before the switch, so group and broadcast info
        // open the profile and both mute directions run the same toggle.
        if (str.equals("group_info") || str.equals("broad_info")) {
            str = "view_contact";
        }
        if (str.equals("mute_notifications") || str.equals("unmute_notifications")) {
            str = "mute_notifications";
        }
        switch (str) {
            case "wallpaper_option":
            case "wallpaper":
                pushView(new WallpaperSettings(getContext()), true);
                EventTracker.getInstance().trackEvent("OPEN_CHAT_WALLPAPER");
                return false;

            case "view_channel_info":
                JSONObject jsonObject = new JSONObject();
                JsonUtils.putString(jsonObject, "chatId", this.chatModel.mChat.getId());
                AChat chat = this.chatModel.mChat;
                if (chat instanceof ChannelChat) {
                    JsonUtils.putObject(jsonObject, "channel", ((ChannelChat) chat).getChannel());
                }
                NotificationHub.dispatch("VIEW_PROFILE_INFO", jsonObject);
                return false;
            case "view_polls":
                com.ixnenex.octochat.views.chat.polls.PollsView pollsView = new com.ixnenex.octochat.views.chat.polls.PollsView(getContext());
                pollsView.setChatModel(this.chatModel);
                pollsView.loadPollsForChat(this.chatModel.getId());
                pushView(pollsView, true);
                EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_VIEW_POLLS", this.chatId, new String[]{this.chatUserId}, getChatType());
                return false;
            case "view_contact":
                openProfile();
                break;
            case "share_channel":
                if (this.chatModel.isChannel()) {
                    ChatActionController.getInstance().shareChannel(((ChannelChat) this.chatModel.mChat).getChannel());
                    return false;
                }
                return false;
            case "delete":
                showDeleteMessagesPopup();
                return false;
            case "clear_chats":
                showClearChatPopup();
                break;
            case "delete_chat":
            case "delete_group":
            case "exit_group":
                confirmDeleteChat();
                break;
            case "go_chat_gpt_info":
                JSONObject jsonObject2 = new JSONObject();
                JsonUtils.putString(jsonObject2, "chatId", this.chatModel.mChat.getId());
                AChat chat2 = this.chatModel.mChat;
                if (chat2 instanceof BotChat) {
                    JsonUtils.putObject(jsonObject2, "bot", ((BotChat) chat2).getBot());
                }
                NotificationHub.dispatch("VIEW_PROFILE_INFO", jsonObject2);
                return false;
            case "search":
                enterSearchMode();
                return false;
            case "archived_chat":
                showArchiveDialog();
                break;
            case "leave_channel":
            case "join_channel":
                if (this.chatModel.isChannel()) {
                    onBeforeLoad();
                    return false;
                }
                return false;
            case "pin_chat":
            case "unpin_chat":
                ChatModel chatModel = this.chatModel;
                if (chatModel == null || chatModel.getId() == null) {
                    return false;
                }
                String id = this.chatModel.getId();
                ChatActionController.getInstance().togglePinChat(this.chatModel.mChat, id);
                return false;
            case "unblock":
                NotificationHub.dispatch("TOGGLE_BLOCK_CONTACT", this.chatModel.getContact());
                break;
            case "copy":
                copySelectedMessages();
                break;
            case "info":
                getInfoSelectedMessage();
                break;
            case "block":
                NotificationHub.dispatch("TOGGLE_BLOCK_CONTACT", this.chatModel.getContact());
                break;
            case "media":
            case "group_media":
                ChatMessageManager.getInstance().openMediaView(this.chatModel);
                EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_OPEN_MEDIA", this.chatId, new String[]{this.chatUserId}, getChatType());
                return false;
            case "share":
                forwardSelectedMessages();
                return false;
            case "new_poll":
                com.ixnenex.octochat.views.chat.polls.PollCreateView pollCreateView = new com.ixnenex.octochat.views.chat.polls.PollCreateView(getContext());
                pollCreateView.setChatID(this.chatModel.getId());
                pollCreateView.listener = new com.ixnenex.octochat.views.chat.polls.PollCreateView.PollListener() {
                    @Override
                    public void onPollCreated(PollMessage pollMessage) {
                        Date date = new Date();
                        com.ixnenex.model.Message message = MessageFactory.create(Core.INSTANCE.getMessageId(), ChatView.this.chatModel.getId());
                        MessageDetail messageDetail = new MessageDetail();
                        PollMessageModel pollMessageModel = pollMessage.getPollMessage();
                        messageDetail.setPollCreator(AppPreferences.instance.getUsername());
                        messageDetail.setPollMessage(pollMessage.getPollMessage());
                        // Date.getTime() is in milliseconds; times 1000 gives the value in
                        // microseconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000,000,000.
                        messageDetail.setPollCreationDate(String.valueOf(date.getTime() * 1000L));
                        messageDetail.setPollMultiVote(pollMessage.getAllowMultiVote());
                        messageDetail.setPollEndDate(pollMessage.getPollEndDate());
                        messageDetail.setPollAddNewOptions(pollMessage.getAllowNewOptions());
                        messageDetail.setPollMessage(pollMessageModel);
                        message.setStatus("N");
                        message.setMsgType("poll_message");
                        messageDetail.setMessageType("poll_message");
                        // Flagged as the local user's outgoing message, so the list renders it on
                        // the sender side.
                        message.setIsSender(Boolean.TRUE);
                        message.setChatType(ChatView.this.chatModel.getTrueChatType());
                        message.setMsgBody(GsonProvider.getGson().toJson(messageDetail));
                        message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
                        // The poll is sent first and only then pushed into the list, so the view
                        // shows the same message object that was handed to the sender.
                        ChatManager.getInstance().sendMessageDefault(message, ChatView.this.chatModel.mChat, null);
                        ChatView.this.pushPollMessage(ChatView.this.chatModel.mChat, message, false);
                        EventTracker eventTracker = EventTracker.getInstance();
                        String str2 = ChatView.this.chatId;
                        String[] strArr = new String[2];
                        strArr[0] = pollMessage.getId();
                        strArr[1] = ChatView.this.chatUserId;
                        eventTracker.trackEventWithChatType("OPEN_CHAT_CREATE_POLL", str2, strArr, ChatView.this.getChatType());
                    }

                    @Override
                    public void onPollFailed() {
                        LoaderPopupView.getInstance().hide();
                        App.instance.showAlertPopup(ChatView.this.localize("failed_to_create_poll"));
                        EventTracker eventTracker = EventTracker.getInstance();
                        String str2 = ChatView.this.chatId;
                        String[] strArr = new String[1];
                        strArr[0] = ChatView.this.chatUserId;
                        eventTracker.trackEventWithChatType("OPEN_CHAT_CREATE_POLL_FAILED", str2, strArr, ChatView.this.getChatType());
                    }
                };
                pushView(pollCreateView, true);
                return false;
            case "unarchive_chat":
                showUnarchivePopup();
                return false;
            case "mute_notifications":
                toggleChatMute();
                break;
        }

        return false;
    }

    protected void navigateBack() {
        // While selection mode is on, going back only ends the selection and leaves the chat open.
        if (ChatContactManager.getInstance().isSelectionEnabled()) {
            ChatContactManager.getInstance().setSelectionEnabled(false);
            setNavigationFlag(true);
        } else {
            if (this.mNavigationView != null && this.chatModel != null) {
                AChat aChat = this.chatModel.mChat;
                // An archived chat returns to the chats list if it is on the navigation stack;
                // otherwise it falls through to the normal path.
                if (aChat != null && aChat.isArchived()) {
                    BaseView findViewByClass = this.mNavigationView.findViewByClass(ChatsView.class);
                    if (findViewByClass != null) {
                        this.mNavigationView.setNavigationViewItem(findViewByClass, true);
                        return;
                    }
                }
            }
            ChatBaseView chatListView = ChatActionController.getInstance().getChatListView();
            // The contacts tab is left as it is; any other tab except chats is switched to chats.
            if (!(chatListView == null || "chats".equals(chatListView.currentTab))) {
                if (!"contacts".equals(chatListView.currentTab)) {
                    chatListView.selectChatsTab();
                }
            }
            ChatActionController.getInstance().restoreOpenedChatSessions();
        }
    }

    /**
     * Non-object entries in the array are skipped. The pending work runs right away only when the
     * navigation view is resumed; otherwise the files stay queued in pendingFiles.
     */
    protected void appendJsonMessages(Object obj) {
        if ((obj instanceof JSONArray) && ((JSONArray) obj).length() > 0) {
            if (this.pendingFiles == null) {
                this.pendingFiles = new ArrayList<>();
            }
            JSONArray jSONArray = (JSONArray) obj;
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject optJSONObject = jSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                   pendingFiles.add(optJSONObject);
                }
            }
            if (this.mNavigationView != null && this.mNavigationView.isResumed()) {
                // postedTask must be set before a non-empty array arrives while resumed.
                postedTask.run();
            }
        }
    }

    @Override
    public void backToChat() {
        inputBar.hideReplyMessage();
        resetSelection();
        notifyDataSetChanged();
    }

    protected void sendLocation(double d, double d2, String str) {
        com.ixnenex.model.Message message = MessageFactory.create(Core.INSTANCE.getMessageId(), this.chatModel.getId());
        LocationMessage locationMessage = new LocationMessage();
        locationMessage.setLatitude(d);
        locationMessage.setLongitude(d2);
        locationMessage.setLocationName(str);
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.setLocation(locationMessage);
        message.setMsgType("location");
        messageDetail.setMessageType("location");
        message.setIsSender(Boolean.TRUE);
        message.setChatType(this.chatModel.getTrueChatType());
        message.setMsgBody(GsonProvider.getGson().toJson(messageDetail));
        ChatInputBar chatInputBar = this.inputBar;
        // The reply id is written both on the message and inside its serialized detail. The body
        // is serialized before this, so the detail's replyTo does not reach the sent body.
        if (!(chatInputBar == null || chatInputBar.getReplyID() == null)) {
            message.setReplyTo(this.inputBar.getReplyID());
            messageDetail.setReplyTo(this.inputBar.getReplyID());
        }
        message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
        // The message is added to the list before it is sent.
        buildLocationMessage(this.chatModel.mChat, message, false, false);
        prepareMessageForSend(message, this.contactAuthor);
        FireEventsManager manager = FireEventsManager.getInstance();
        ChatModel chatModel = this.chatModel;
        manager.trackMessageEvent(chatModel.mChat, chatModel.getMessageType(message), FireEventsManager.MediaSource.UNKNOWN);
        EventTracker eventTracker = EventTracker.getInstance();
        String str2 = this.chatId;
        eventTracker.trackEventWithChatType("OPEN_CHAT_SEND_LOCATION", str2, new String[]{message.getMid(), this.chatUserId}, getChatType());
    }

    public void checkForNewMessage() {
        if (this.currentChat != null) {
            ChatActionController.getInstance().runOnMainThread(() -> loadDatabaseMessages());
        }
    }

    public void checkLastSeen() {
        ChatModel chatModel = this.chatModel;
        // Last-seen applies only to one-to-one chats; groups, broadcasts, channels and bots skip
        // the lookup.
        if (chatModel == null || (!chatModel.isGroup() && !this.chatModel.isBroadcast() && !this.chatModel.isChannel() && !this.chatModel.isBot())) {
            ChatActionController.backgroundExecutor.execute(() -> {
                loadContactLastSeen();
            });
        }
    }

    public void clearInputText() {
         inputBar.messageInput.setText("");
        inputBar.messageInput.getInputField().clearFocus();
    }

    @Override
    public void closeKeyboard(boolean z) {
        if (z) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
            restoreScrollPosition();
        }
    }

    /**
     * The values are read on the calling thread and the send is queued on the global queue, so it
     * runs after whatever is already queued there.
     */
    protected void sendHashedMessage(com.ixnenex.model.Message message, String str) {
        String mid = message.getMid();
        String chatUser = message.getChatUser();
        String receiptLabel = MessageMapper.getReceiptLabel(str);
        QueueRegistry.globalQueue.post(() -> {
            sendPendingMessage(chatUser, mid, receiptLabel, message);
        });
    }

    /**
     * Releases list data, cancels in-flight network calls and interrupts worker threads, so
     * callbacks that finish later do not touch a torn-down view.
     */
    @Override
    public void dealloc() {
        super.dealloc();
        this.messages = null;
        this.dbMessages = null;
        this.dbMessages2 = null;
        this.selectedPositions = null;
        this.messageMapping = null;
        this.messagesById = null;
        this.bodyCache = null;
        this.messagesByDate = null;
        ChatController.getInstance().clearListeners();
        // Scheduled removal of ticker tasks tagged poll and event ties their periodic refresh to
        // this view's life.
        ForegroundTicker.getInstance().scheduleRemovalByTag("poll");
        ForegroundTicker.getInstance().scheduleRemovalByTag("event");
        if (this.fetchCall != null) {
            this.fetchCall.cancel();
            this.fetchCall = null;
        }
        if (this.historyCall != null) {
            this.historyCall.cancel();
            this.historyCall = null;
        }
        if (this.backgroundThread != null) {
            this.backgroundThread.interrupt();
            this.backgroundThread = null;
        }
        if (this.lastSeenThread != null) {
            this.lastSeenThread.interrupt();
            this.lastSeenThread = null;
        }
    }

    /**
     * Works on a clone, so the original message stays unchanged until the decline is actually
     * sent; prepareMessageForSend later consumes declinedMessage.
     */
    public void declinePayment(com.ixnenex.model.Message message) {
        if (message != null) {
            com.ixnenex.model.Message cloneMessage = message.cloneMessage();
            // Only payment messages can be declined; for any other type nothing happens and reply
            // mode is left off.
            if ("payment_message".equals(message.getMsgType())) {
                MessageDetail messageDetail = GsonProvider.getGson().fromJson(cloneMessage.getMsgBody(), MessageDetail.class);
                if (messageDetail != null) {
                    PaymentModel paymentDetails = messageDetail.getPaymentDetails();
                    if (paymentDetails != null) {
                        paymentDetails.setPaymentStatus("DECLINED");
                        paymentDetails.setPaymentType("SEND_MONEY");
                    }
                }
                cloneMessage.setPaymentStatus("DECLINED");
                this.declinedMessage = cloneMessage;
                this.inputBar.setReplyMode(true);
                replyNow(this.declinedMessage);
            }
        }
    }

    public void dismissAttachmentPopup() {
        scheduleRefresh2();
        ChatInputBar chatInputBar = this.inputBar;
        if (chatInputBar != null && chatInputBar.isAttachmentPopupShown()) {
            this.inputBar.hideAttachmentPopup();
        }
    }

    /**
     * Does nothing if the pop-over frame was never created.
     */
    public void dismissPopOver() {
        FrameLayout frameLayout = this.bottomFrame;
        if (frameLayout != null) {
            this.popOverShown = false;
            frameLayout.removeAllViews();
            removeViewFromParent(this.bottomFrame);
        }
    }

    /**
     * An empty result clears the highlight and the query, shows the no-results state, and
     * refreshes the pending message if there is one.
     */
    public void displaySearchedMessages(List<com.ixnenex.model.Message> list, String str, String str2) {
        if (list == null || list.size() == 0) {
            HIGHLIGHTED_TEXT = null;
            this.dbMessages2 = list;
            ChatContactManager.getInstance().setCurrentQuery(null);
            showNoSearchResults();
            Message message = this.pendingMessage;
            if (message != null) {
                this.messagesAdapter.update(message);
                return;
            }
            return;
        }
        HIGHLIGHTED_TEXT = str;
        int size = list.size();
        notifyDataSetChanged();
        this.dbMessages2 = list;
        if (this.dbMessages2.size() == 0) {
            showNoSearchResults();
            return;
        }

        // Without an explicit target id, it jumps to the first match and the counter starts at 0
        // of size.
        String str3 = str2 == null ? this.dbMessages2.get(0).getMid() : str2;
        this.mSelectedIndex = 0;
        updateMatchesText(0, size);
        HashMap<String, Message> hashMap = this.messagesById;
        // A match that is already loaded is scrolled to directly; otherwise it is loaded first.
        if (hashMap != null && hashMap.containsKey(str3)) {
            Message message2 = this.messagesById.get(str3);
            int messagePositionById = this.messagesAdapter.getMessagePositionById(str3);
            // Guards against a stale id whose adapter position is missing (negative) or out of
            // range.
            if (messagePositionById >= 0 && messagePositionById < this.messagesAdapter.getItemCount()) {
                scrollToMessage(messagePositionById, message2);
                EventTracker eventTracker = EventTracker.getInstance();
                String str4 = this.chatId;
                eventTracker.trackEventWithChatType("OPEN_CHAT_MAKE_SEARCH_FOUND_RESAULT", str4, new String[]{message2.getId(), this.chatUserId}, getChatType());
            }
        } else {
            loadAndScrollToMessage(str3);
        }
        Toast toast2 = this.toast;
        if (toast2 != null) {
            toast2.cancel();
            this.toast = null;
        }
    }

    @Override
    public void download() {
        ArrayList<Message> arrayList = this.selectedMessages;
        // Only the first selected message is downloaded.
        if (arrayList != null && arrayList.size() > 0) {
            Message message = this.selectedMessages.get(0);
            if (!(message == null || message.getOriginalDbMessage() == null)) {
                downloadMedia(message.getOriginalDbMessage());
            }
        }
    }

    /**
     * The recorded file is deleted before the recorder stops. stop() can throw if nothing was
     * recorded, so the recorder is nulled in finally either way.
     */
    protected void cancelVoiceRecording() {
        if (this.audioFilePath != null && this.mediaRecorder != null) {
            File file = new File(this.audioFilePath);
            if (file.exists()) {
                Logger2.debug(TAG, "voice note deleted =" + file.delete());
            }
            try {
                this.mediaRecorder.stop();
                this.mediaRecorder.release();
            } catch (Exception e) {
                DebugLog.logError(e);
            } finally {
                this.mediaRecorder = null;
            }
            EventTracker eventTracker = EventTracker.getInstance();
            String str = this.chatId;
            eventTracker.trackEventWithChatType("OPEN_CHAT_CANCEL_RECORDING", str, new String[]{this.chatUserId}, getChatType());
        }
        // Clears the keep-screen-on window flag (value 128) and gives back audio focus even when
        // no recording was active.
        Window window = ((MainActivity) getContext()).getWindow();
        if (window != null) {
            window.clearFlags(128);
        }
        AudioRouter.getInstance().releaseAudioFocus();
    }

    /**
     * Fills in chat type, sender, status and chat user only where they are still unset, applies a
     * pending payment decline, and then sends. The reply bar is hidden before sending, whatever
     * the outcome.
     */
    protected void prepareMessageForSend(com.ixnenex.model.Message message, Author author) {
        if (this.chatModel != null && (message.getChatType() == null || message.getChatType().isEmpty())) {
            message.setChatType(this.chatModel.getTrueChatType());
        }
        this.inputBar.hideReplyMessage();
        if (message.getGroupChatSender() == null) {
            message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
        }
        // A pending decline is consumed by exactly one outgoing message: the replied-to payment is
        // marked DECLINED in the database and in the on-screen list, then declinedMessage is
        // cleared at the end of this block.
        if (this.declinedMessage != null) {
            this.declinedMessage.setPaymentStatus("DECLINED");
            String replyTo = message.getReplyTo();
            // Without a replyTo id there is no original payment to update, and only the in-memory
            // flag above changes.
            if (replyTo != null && !replyTo.isEmpty()) {
                MessageRepository messageRepository = DatabaseHub.userRepository;
                com.ixnenex.model.Message findMessageById = messageRepository.findMessageById(replyTo);
                if (findMessageById != null) {
                    String msgBody = findMessageById.getMsgBody();
                    if (!(msgBody == null || msgBody.isEmpty())) {
                            JSONObject parseJsonObject = JsonUtils.parseJsonObject(msgBody);
                        if (parseJsonObject != null) {
                            JSONObject optJSONObject = parseJsonObject.optJSONObject("payment_message");
                            if (optJSONObject != null) {
                                JsonUtils.putString(optJSONObject, "payment_status", "DECLINED");
                                // The updated payment_message object from the original is copied
                                // into the outgoing body, so both messages carry the DECLINED
                                // status.
                                String msgBody2 = message.getMsgBody();
                                if (msgBody2 != null && !msgBody2.isEmpty()) {
                                    JSONObject parseJsonObject2 = JsonUtils.parseJsonObject(msgBody2);
                                    if (parseJsonObject2 != null) {
                                        JsonUtils.putJsonObject(parseJsonObject2, "payment_message", optJSONObject);
                                        message.setMsgBody(parseJsonObject2.toString());
                                    }
                                }
                            }
                            // The original's body is rewritten even when it has no payment_message
                            // key; the re-serialized JSON is then stored back.
                            findMessageById.setMsgBody(parseJsonObject.toString());
                        }
                        messageRepository.updateMessage(findMessageById);
                    }
                }
                // The database copy and the adapter's copy are separate objects, so both must be
                // updated or the list would keep showing the old payment status until it reloads.
                if (this.messagesById != null && this.messagesById.containsKey(replyTo)) {
                    Message message2 = this.messagesById.get(replyTo);
                    if (message2 != null) {
                        com.ixnenex.model.Message originalDbMessage = message2.getOriginalDbMessage();
                        if (originalDbMessage != null) {
                            if ("payment_message".equals(originalDbMessage.getMsgType())) {
                                JSONObject parseJsonObject3 = JsonUtils.parseJsonObject(originalDbMessage.getMsgBody());
                                if (parseJsonObject3 != null) {
                                    JSONObject optJSONObject2 = parseJsonObject3.optJSONObject("payment_message");
                                    if (optJSONObject2 != null) {
                                        JsonUtils.putString(optJSONObject2, "payment_status", "DECLINED");
                                    }
                                        originalDbMessage.setMsgBody(parseJsonObject3.toString());
                                }
                            }
                        }
                        this.messagesAdapter.update(message2);
                    }
                }
            }
            this.declinedMessage = null;
        } else {
            // Any message sent without a pending decline gets an empty payment status, not a stale
            // one.
            message.setPaymentStatus("");
        }
        if (message.getStatus() == null) {
            message.setStatus("N");
        }
        if (this.chatModel != null) {
            message.setChatUser(this.chatModel.getId());
        }
        if (this.mSendMessageDelegate != null) {
            this.mSendMessageDelegate.onMessageReady(message);
        }
        // Incremented once per message handed to the sender.
        this.lastSeenTime++;
        // The send result arrives in the callback and is passed to replyMessage together with the
        // message it belongs to.
        ChatManager.getInstance().sendMessageToAuthorDefault(message, author, (z, coreResult, errorResponse) -> {
            replyMessage(message, z, coreResult, errorResponse);
        });
        stopCallIfNeeded();
    }

    public interface SendMessageDelegate {
        void onMessageReady(com.ixnenex.model.Message message);
    }
}
