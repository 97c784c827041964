package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.image.RequestHandle;
import media.MediaHelper;
import app.util.CommonUtils;
import app.util.Logger2;

import analytics.EventTracker;
import app.events2.NotificationHub;

import app.json.DelayedRunner;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.MsgStatus;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.chatkit.messages.MessagesList;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.cells.chat.CounterCell;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.common.MessageStatusView;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageHelper;
import app.chat.mapping.MessageMapper;
import app.chat.send.ChatController;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageStatusManager;
import app.event.TextItem;
import app.service.message.ServiceEnvelope;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import okhttp3.Call;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener, MessagesListAdapter.OnMessageClickListener<Message>,
        MessagesListAdapter.OnLoadMoreListener, MessagesListAdapter.OnMessageLongClickListener<Message>, MessagesListAdapter.OnMessageViewClickListener,
        AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener, InstantMessageManager.InstantMessageListener, Core.MessagesObserver,
        SearchNavigationBar.ToggleListener, MessagesListAdapter.OnMessageViewLongClickListener {

    private static final String TAG = ChatView.class.getSimpleName();
    public static final String[] SENT_MESSAGES_OPTIONS = new String[]{"share", "copy", "info", "delete", "select"};
    public static final String[] RECEIVED_MESSAGES_OPTIONS = new String[]{"share", "copy", "delete", "select"};
    public static final String[] GROUP_RECEIVED_MESSAGES_OPTIONS = new String[]{"share", "copy", "delete", "message_to_user", "voice_call_to_user",
            "video_call_to_user"};

    public static String HIGHLIGHTED_TEXT;

    public Integer mSelectedIndex = 0;
    public CloseDelegate mCloseDelegate;
    public SendMessageDelegate mSendMessageDelegate;
    public List<Message> messages;
    public ChatMessagesAdapter messagesAdapter;
    public HashMap<String, Message> messagesById;
    protected Chat chat;
    Call historyCall;
    private Call fetchCall;
    private Call pendingCall;
    protected CounterCell bottomBar;
    protected ChatModel chatModel;
    protected HashMap<String, Message> messageCache = new HashMap<>();
    protected MessagesList messagesList;
    protected ChatInputBar inputBar;
    protected LinkPreview attachmentPanel;
    protected HashMap<String, com.ixnenex.model.Message> dbMessagesById;
    protected TreeMap<Long, List<com.ixnenex.model.Message>> messagesByDate;
    protected List<com.ixnenex.model.Message> dbMessages;
    protected List<com.ixnenex.model.Message> dbMessages2;
    protected ArrayList<Message> selectedMessages;
    protected Message pendingMessage;
    protected Toast toast;
    protected String chatId;
    protected String chatUserId;
    protected Author author;
    protected Author contactAuthor;
    protected Timer refreshTimer = null;
    protected JSONObject pendingOptions;
    protected MessageStatusView dialogHelper;
    protected String copiedText;
    protected boolean hasTyped;
    protected boolean isActive;
    protected JSONObject extraData;
    protected JSONObject extraData2;
    protected AChat currentChat;
    protected HashMap<com.ixnenex.model.Message, Message> messageMapping;
    protected List<Integer> selectedPositions;
    protected boolean inSelectionMode;
    protected String audioFilePath;
    protected boolean hasPendingUpload;
    protected DelayedRunner fileHelper;
    protected boolean isLoadingMessages;
    protected boolean isVisible;
    protected boolean isAtBottom;
    protected Author channelAuthor;
    protected LinearLayout contentLayout;
    protected boolean isReady;
    protected NestedScrollView scrollView;
    FrameLayout attachmentContainer;
    protected FrameLayout container;
    protected ImageView backgroundImage;
    protected boolean isScrolling;
    protected int backgroundImageHeight;
    FrameLayout bottomFrame;
    protected ChatMessageView chatMessageView;
    protected HashMap<String, JSONObject> bodyCache;
    PopupFactory.PopupBuilder popup;
    private JSONObject pendingJson;
    protected boolean isOffline;
    protected boolean popOverShown;
    protected MediaRecorder mediaRecorder;
    protected boolean chatArchived;
    protected boolean keyboardVisible;
    protected String lastText;
    protected boolean isActive2;
    protected MessageHolders.HolderConfig holderConfig;
    private List<JSONObject> pendingFiles;
    protected Handler handler;
    protected Runnable pendingAction;
    protected boolean cameraPending;
    protected Runnable pendingRunnable;
    protected Runnable postedTask;
    protected Handler mainHandler;
    protected MessageOptionsView chatCallbacks;
    protected com.ixnenex.model.Message declinedMessage;
    protected com.ixnenex.model.Message editedMessage;
    public long lastSeenTime;
    private PopupFactory.PopupBuilder popup2;
    private boolean initialized = false;
    private boolean historyLoaded = false;
    private boolean chatSessionOpened = false;
    private HttpURLConnection activeConnection;
    private Thread backgroundThread = null;
    private Thread lastSeenThread = null;
    private AttachmentMenu2 attachmentSheet;
    private Executor executor;
    private int lastSeenState;
    private MediaHelper mediaHelper;
    private RequestHandle linkFetcher;
    private JSONObject pendingJson2;
    protected int highlightIndex = -1;
    protected int highlightCount = 0;
    protected int lastScrollIndex = -1;


    public ChatView(@NonNull Context context) {
        super(context);
        pendingRunnable = () -> runPendingRefresh();
        postedTask = () -> runPostedTask();
        pendingAction = () -> runPendingAction();
    }

    private void scrollRecyclerTo(int position) {
        if (messagesList != null) {
            messagesList.scrollTo(0, position);
        }
    }


    private Message addBotWelcomeMessage(AChat chat, com.ixnenex.model.Message botDbMessage, boolean isLiveEvent, boolean shouldScroll) {
        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;

        Message botMessage = convertToMessage(botDbMessage);
        if (botMessage == null)
            return null;

        botMessage.setText(botDbMessage.getMsgText());
        botMessage.setType(ChatModel.MessageType.BOT_WELCOME_MSG);
        addMessage(botDbMessage, botMessage, isLiveEvent, shouldScroll);
        return botMessage;
    }


    /**
     * Dispatches core notification events to this chat view. Each case checks that the event
     * concerns the open chat before touching state, since events arrive for every chat. Several
     * cases cast eventData without an instanceof check, so a payload of the wrong type throws
     * ClassCastException.
     */
    private void onCoreEvent(String eventName, Object eventData) {
        switch (eventName) {
            // Any app state change first clears online and typing flags. They are only set again
            // by later presence and typing events, so stale indicators never survive a background
            // and foreground cycle.
            case "APP_STATE_CHANGED":
                String appState = (String) eventData;
                if (chatModel != null) {
                    chatModel.setIsOnline(false);
                    chatModel.mIsTyping = false;
                }
                // Only the exact string FOREGROUND, ignoring case, refreshes and marks the chat
                // read. Any other state, including null-free unknown values, takes the else
                // branch.
                if (appState.equalsIgnoreCase("FOREGROUND")) {
                    scheduleRefresh();
                    markChatAsRead();
                } else {
                    // This branch reads chatModel.mChat without the null check used above. It
                    // therefore needs chatModel to be set whenever a non-foreground state arrives.
                    ChatManager.getInstance().updateChatStatus(chatModel.mChat, false, null);
                }
                break;
            case "NETWORK_CHANGE":
                boolean isConnected = (boolean) eventData;
                if (!isConnected) {
                    isOffline = true;
                    showChatInfo();
                } else {
                    if (chatModel != null && chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                        scheduleRefresh();
                    }
                    if (inputBar != null) {
                        inputBar.refresh();
                    }
                    // The chat session is reopened only if it was never opened and the view is
                    // active. This keeps it to one open per view while active.
                    if (!chatSessionOpened && isActive2) {
                        openChatSession();
                    }
                }
                break;
            case "CONTACT_PRESENCE_CHANGED": {
                JSONObject presenceData = (JSONObject) eventData;
                String presenceContactId = presenceData.optString("contactId");
                boolean isOnline = presenceData.optBoolean("isOnline");
                Logger2.debug(TAG, "CONTACT_PRESENCE_CHANGED" + isOnline);
                // The contact id is matched ignoring case, so presence for other contacts is
                // dropped. The nav bar is set busy before the refresh that will redraw it.
                if (chatModel != null && chatModel.getContactId() != null && chatModel.getContactId().equalsIgnoreCase(presenceContactId)) {
                    chatModel.setIsOnline(isOnline);
                    Contact contact = chatModel.getContact();
                    if (contact != null) {
                        contact.setOnline(isOnline);
                    }
                    if (mNavigationView != null) {
                        mNavigationView.setNavBarBusy(true);
                    }
                    scheduleRefresh();
                }
                break;
            }
            case "UPDATE_WALLPAPER":
                // A null payload ends the whole handler, not just this case.
                if (eventData == null)
                    return;
                JSONObject modelItem = (JSONObject) eventData;
                String wallpaperType = modelItem.optString("type");
                String wallpaperPath = modelItem.optString("value");
                applyWallpaper(wallpaperType, wallpaperPath);
                break;
            case "SCROLL_IN_CHAT":
                if (eventData instanceof JSONObject) {
                    JSONObject scrollData = (JSONObject) eventData;
                    int locationY = scrollData.optInt("y");
                    Logger2.error(TAG, "-->locationY = " + locationY);
                    // The scroll is posted to the main thread because core events may arrive off
                    // the UI thread. locationY is effectively final, so the lambda captures it.
                    postToMainThread(() -> postUpdate(locationY));
                }
                break;
            case "HANDLE_CORE_RESPONSE":
                ServiceEnvelope messageContainer = (ServiceEnvelope) eventData;
                handleCoreResponse(messageContainer);
                break;
            case "REFRESH_CONTACTS_NAMES":
                if (mNavigationView != null && chatModel != null) {
                    mNavigationView.showChat(chatModel);
                }
                break;
            case "REFRESH_STICKERS":
                if (inputBar != null) {
                    inputBar.reloadStickers();
                }
                break;
            case "DELETE_CHAT":
                if (eventData != null && eventData instanceof TextItem) {
                    TextItem item = (TextItem) eventData;
                    deleteChat(item.getText());
                }
                break;
            case "CLEAR_CHAT":
                if (eventData != null && eventData instanceof TextItem) {
                    TextItem obj = (TextItem) eventData;
                    // This dereferences chatModel without a null check, unlike most other cases.
                    if (chatModel.areEquals(obj.getText()))
                        clearMessages();
                }
                break;
            case "REFRESH_CHAT_MESSAGES":
                if (eventData instanceof Message) {
                    Message message = (Message) eventData;
                    // The message is searched by list equality. The single row update is followed
                    // by a full notifyDataSetChanged, which always runs even when the payload is
                    // not a Message.
                    if (messages != null && messages.indexOf(message) != -1) {
                        int pos = messages.indexOf(message);
                        notifyItemChangedLater(pos);
                    }
                }
                notifyDataSetChanged();
                break;
            case "FAILED_TO_SEND_MESSAGE":
                if (!(eventData instanceof String))
                    return;

                String mid = (String) eventData;
                if (messagesById == null)
                    return;

                if (messagesById.containsKey(mid)) {
                    Message message = messagesById.get(mid);
                    // Only media messages are redrawn on send failure. Text messages with an
                    // unknown or absent mid are ignored.
                    if (message != null && MessageBodyHelper.isMediaMessage(message.getOriginalDbMessage())) {
                        if (messagesAdapter != null) {
                            messagesAdapter.update(message);
                        }
                    }
                }
                break;
            case "REFRESH_LAST_SEEN":
                if (!(eventData instanceof String))
                    return;

                String str = (String) eventData;
                // Both ids are normalized before comparing, so differently formatted forms of the
                // same contact match. The nav bar is only touched while the view is active.
                if (chatModel == null || chatModel.getContactId() == null)
                    return;

                String contactId = chatModel.getContactId();
                if (contactId == null)
                    return;

                contactId = CommonUtils.normalizeContact(contactId);
                String otherId = CommonUtils.normalizeContact(str);
                if (contactId.equalsIgnoreCase(otherId)) {
                    scheduleRefresh();
                    if (isActive2) {
                        mNavigationView.setNavBarChat(chatModel);
                    }
                }
                break;
            case "XMPP_CONNECTION_CHANGE":
                if (!(eventData instanceof String))
                    return;

                String state = (String) eventData;
                if (state.equalsIgnoreCase("CONNECTION_FAILURE")) {
                    if (mNavigationView != null) {
                        mNavigationView.setNavBarBusy(true);
                    }
                }
                break;
            case "XMPP_AUTHENTICATED":
                scheduleRefresh();
                markChatAsRead();
                if (!chatSessionOpened && isActive2) {
                    openChatSession();
                }
                break;
            case "NOTIFY_CHATS_CHANGED":
                // A null payload returns from the handler. The chatModel use below assumes a chat
                // is open.
                if (eventData == null)
                    return;

                if (eventData instanceof AChat) {

                    AChat chatInfo = (AChat) eventData;

                    String triggeredchatJid = chatInfo.getId();
                    Logger2.error(TAG, "Aha chatId = " + "\n" + triggeredchatJid);
                    Logger2.error(TAG, "Group chatID= " + "\n" + chatModel.getId());
                    // Channel chats are excluded from this rebuild path even when their id
                    // matches.
                    if (chatModel.areEquals(triggeredchatJid) && !(chatInfo instanceof ChannelChat)) {
                        Logger2.error(TAG, "inside NOTIFY_CHATS_CHANGED");
                        List<com.ixnenex.model.Message> messages = chatInfo.getDataBaseMessages();
                        if (messages != null && messages.size() != 0) {
                            // A chat whose only stored message is the security notice is rebuilt
                            // to show just that notice, discarding the current list.
                            if (messages.size() == 1 && "chat_security_message".equals(messages.get(0).getMsgType())) {
                                this.messages = new ArrayList<>();
                                clearMessages();
                                AChat achat = chatModel.mChat;
                                buildSecurityMessage(achat, chatInfo.getDataBaseMessages().get(0), false, false);
                                return;
                            }
                            // While XMPP is disconnected the list is rebuilt from the database. A
                            // refresh is then rescheduled 120000 ms, two minutes, later. Any
                            // earlier pending refresh is removed first, so at most one is queued.
                            // The handler is created lazily on the main looper.
                            if (!XMPPClient.INSTANCE.isXMPPConnected()) {
                                clearMessages();
                                chatInfo.sortMessages();
                                listAllChatMessages();
                                if (mainHandler != null) {
                                    mainHandler.removeCallbacks(pendingRunnable);
                                } else {
                                    mainHandler = new Handler(Looper.getMainLooper());
                                }
                                mainHandler.postDelayed(pendingRunnable, 120000);
                            } else {
                                onNewChatMessage(eventData);
                            }
                            return;
                        }
                        // An empty bot chat shows only the first stored bot message as a welcome
                        // message.
                        if (eventData instanceof BotChat) {
                            this.messages = new ArrayList<>();
                            clearMessages();
                            List<com.ixnenex.model.Message> botMessages = DatabaseHub.messageDao.getBotMessages(chatModel.getId());
                            if (botMessages != null && botMessages.size() > 0) {
                                addBotWelcomeMessage(chatModel.mChat, botMessages.get(0), false, false);
                            }
                            return;
                        }
                        // This means that this chat no longer
                        // contains any messages
                        this.messages = new ArrayList<>();
                        clearMessages();
                    }
                } else if (!chatModel.isChannel() && eventData instanceof JSONObject) {
                    onMessageStatusUpdate(eventData);
                }
                break;
            case "CONTACT_IS_TYPING":
                // Any pending delayed clear is cancelled at once, so a new typing event is not
                // wiped by an older timer.
                fileHelper.cancelPending();
                JSONObject jsonData = (JSONObject) eventData;
                String roomJid = jsonData.optString("chatId");
                String roomJid2 = MessageHelper.stripDomain(roomJid);
                boolean isTyping = jsonData.optBoolean("isTyping");
                String userJid = jsonData.optString("contactId");
                /* Avoid showing self typing status */
                if (Core.INSTANCE.getCurrentJid().equalsIgnoreCase(userJid)) {
                    return;
                }
                if (chatModel == null || (chatModel.getId() == null)) {
                    return;
                }
                // The room id is accepted either as sent or with its domain stripped. Events for
                // any other chat are dropped.
                if (!chatModel.getId().equals(roomJid)) {
                    if (!chatModel.getId().equals(roomJid2)) {
                        return;
                    }
                }

                if (chatModel != null) {
                    chatModel.mIsTyping = isTyping;
                    chatModel.mChat.setTypingUser(isTyping ? userJid : null);
                    if (!isTyping) {
                        if (chatModel.isGroup()) {
                            if (isActive2) {
                                fileHelper.cancelPending();
                                showChatInfo();
                            }
                        } else {
                            // For one-to-one chats, typing stopping triggers a full refresh.
                            // Groups only redraw the info line, and only while active.
                            scheduleRefresh();
                        }
                    } else {
                        if (isActive2) {
                            showChatInfo();
                        }
                        // Typing start schedules an automatic clear, so the indicator goes away
                        // even if no stop event arrives.
                        clearTypingStatusLater();
                    }
                }
                break;

            case "NOTIFY_FILE_SELECTED":
                appendJsonMessages(eventData);
                break;

            case "VIDEO_RECORDED":
                sendTextToChat((String) eventData);
                break;
        }
    }

    /**
     * Builds one menu entry per option in ascending key order, because TreeMap iterates sorted.
     * Null option names are skipped. Cancel is tinted blue and destructive options use the delete
     * colour. Both key and id hold the option name.
     */
    private void addMenuOptions(JSONArray menuArray, TreeMap<Integer, String> menuOptions) {
        for (Integer index : menuOptions.keySet()) {
            String key = menuOptions.get(index);

            String localized = localize(key);
            int titleColor = getColor("navigation_title");
            int separatorColor = getColor("separator_top");

            if (key != null) {
                if (key.equalsIgnoreCase("cancel_small")) {
                    titleColor = getColor("gochat_blue");
                } else if (key.equalsIgnoreCase("delete_chat")
                        || key.equalsIgnoreCase("exit_group")
                        || key.equalsIgnoreCase("delete_group")) {
                    titleColor = getColor("delete_button");
                }
            } else {
                continue;
            }

            JSONObject menuObj = new JSONObject();

            JsonUtils.putString(menuObj, "key", key);
            JsonUtils.putString(menuObj, "id", key);
            JsonUtils.putString(menuObj, "title", localized);
            JsonUtils.putInt(menuObj, "color", titleColor);
            JsonUtils.putInt(menuObj, "separator_color", separatorColor);

            menuArray.put(menuObj);
        }
    }

    /**
     * Fills extraData2 and then publishes it as the chat's profile data. extraData2, contactAuthor
     * and chatModel must already be set. For bot chats the bot picture overrides any contact
     * picture, because it is written after it.
     */
    private void updateProfileData(String phoneNumber, String lastSeen) {
        // Phone number
        JsonUtils.putString(extraData2, "phoneNumber", phoneNumber);
        // Name
        JsonUtils.putString(extraData2, "name", contactAuthor.getName());
        // Last seen
        JsonUtils.putString(extraData2, "lastSeen", lastSeen);

        Contact contact = chatModel.getContact();
        if (contact != null) {
            // Picture
            JsonUtils.putString(extraData2, "picture", contact.getPictureUrl());
            // Status
            JsonUtils.putString(extraData2, "status", contact.getPresentationSentence());
        }

        if (chatModel.mChat instanceof BotChat) {
            String url = MediaBitmapUtils.buildPictureUrl(chatModel.getBot());
            JsonUtils.putString(extraData2, "picture", url);
        }

        // Keep data updated!
        chatModel.mProfileData = extraData2;
    }

    /**
     * Picks a display name for a message sender. The current user's nickname wins when it is
     * non-empty. Otherwise a directory name is used, and finally the raw phone number.
     */
    private String resolveSenderName(Message message) {
        com.ixnenex.octochat.model.Author user = (com.ixnenex.octochat.model.Author) message.getUser();

        String senderPhoneNumber = user.getPhoneNumber();
        String senderJid = user.getId();
        if (ContactDirectory.getInstance().isCurrentUserId(senderJid)) {
            Profile currentProfile = Core.INSTANCE.getCurrentProfile();
            if (!StringUtils.isNullOrEmpty(currentProfile.getNickName())) {
                return currentProfile.getNickName();
            }
        }

        String resolvedPhoneNumber = ChatContactManager.getInstance().resolvePhoneNumber(senderJid, senderPhoneNumber);
        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
        String mMobileNumber = (dbMessage != null) ? MessageBodyHelper.getMobileNumber(dbMessage) : null;
        // If the message carries a mobile number and the resolved number belongs to the sender,
        // the message number is used instead. It is also stored back to core.
        if (mMobileNumber != null && ChatContactManager.getInstance().isSameNumber(senderJid, resolvedPhoneNumber)) {
            resolvedPhoneNumber = mMobileNumber;
            Core.INSTANCE.updateMSIDN(mMobileNumber, MessageHelper.stripDomain(senderJid));
        }

        String directoryFullName = ContactDirectory.getInstance().getDisplayNameFromDirectory(resolvedPhoneNumber);
        // Directory names made only of digits are treated as numbers and not used. The exception
        // is names of at most two characters, so "7" is kept as a name but "5551234" falls back to
        // the phone number.
        if (directoryFullName != null && !directoryFullName.isEmpty() && (!directoryFullName.matches("[0-9]+") || directoryFullName.length() <= 2)) {
            return directoryFullName;
        } else {
            return user.getPhoneNumber();
        }
    }

    private void showSearchResults(List messages, String text) {
        com.ixnenex.octochat.views.common.LoaderPopupView.getInstance().hide();
        displaySearchedMessages(messages, text, null);
    }

    /**
     * Applies a delivery status to a displayed message. Empty ids and statuses for other chats are
     * ignored, where the chat is matched by its id or a participant.
     */
    private void onMessageStatusReceived(String chatId, String mid, String statusCode) {
        Logger2.debug(TAG, "-->Received chat ID=" + chatId);
        if (mid == null || mid.isEmpty()) {
            return;
        }
        if (chatModel == null || chatModel.getId() == null) {
            return;
        }

        if ((chatModel.areEquals(chatId) || chatModel.hasParticipant(chatId))) {
            Logger2.debug(TAG, "-->Inside the correct chat! first if passed!!!!");
            String broadcastMessageId = null;
            // For broadcast lists, the aggregate status is raised to S once every participant has
            // seen the message. It is raised to D once every participant has received it. Seen is
            // checked first, so S wins when both counts are full.
            if (chatModel.isBroadcast()) {
                MessageStatusManager messageStatusManager = DatabaseHub.reactionRepository;
                MsgStatus status = messageStatusManager.getStatusByMid(mid);
                if (status != null) {
                    broadcastMessageId = status.getBroadcastMsgId();
                    if (broadcastMessageId != null && !broadcastMessageId.isEmpty()) {
                        List<Contact> participants = chatModel.getParticipants();
                        List<MsgStatus> dList = messageStatusManager.getReceivedByMessage(broadcastMessageId);
                        List<MsgStatus> sList = messageStatusManager.getSeenByMessage(broadcastMessageId);
                        if (sList != null && participants != null && sList.size() == participants.size()) {
                            statusCode = "S"; // seen
                        } else if (dList != null && participants != null && dList.size() == participants.size()) {
                            statusCode = "D";
                        }
                    }
                }
            }
            // The lookup below uses mid only. When just the broadcast id is present, get returns
            // null and the method exits.
            if (messagesById != null && (messagesById.containsKey(mid) || messagesById.containsKey(broadcastMessageId))) {
                Message m = messagesById.get(mid);
                if (m == null)
                    return;

                if (m.getOriginalDbMessage() != null) {
                    m.getOriginalDbMessage().setStatus(statusCode);
                }

                m.setStatus(MessageMapper.toMessageStatus(statusCode, false));

                Logger2.debug(TAG, "-->inside second if condition!");
                scheduleMessageDisplay(m);
            }
        }
    }


    /**
     * Queries the database on the calling thread, then shows the results on the main thread.
     */
    private void searchMessages(String query) {
        List dbMessageList = DatabaseHub.messageDao.findMessages(query, chatModel.getId());
        postToMainThread(() -> showSearchResults(dbMessageList, query));
    }


    /**
     * Each id is resent only when the network is available. Otherwise the message is marked
     * deleted. Unknown ids are skipped.
     */
    private void processPendingMessages(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                String value = jsonArray.optString(i);
                com.ixnenex.model.Message dbMessage = ChatActionController.getInstance().getDbMessage(value);
                if (dbMessage != null) {
                    if (!ChatActionController.getInstance().isNetworkAvailable()) {
                        markAsDeleted(dbMessage);
                    } else {
                        ChatController.getInstance().sendMessageToAll(dbMessage, new NoOpCallback(this), ChatActionController.getInstance().isNetworkAvailable());
                    }
                }
            }
        }
    }

    private void sendFileMessage(com.ixnenex.model.Message fileMessage) {
        createFileMessage(chatModel.mChat, fileMessage, false, false);
        prepareMessageForSend(fileMessage, contactAuthor);
        // The loader is hidden only once no JSON uploads are pending, so a batch keeps it visible
        // until the last file.
        if (pendingJson == null || pendingJson.length() == 0) {
            com.ixnenex.octochat.views.common.LoaderPopupView.getInstance().hide();
        }

        App.instance.logMissedCallEvent("Send_File");
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_FILE", chatId, new String[]{fileMessage.getMid(), chatUserId}, getChatType());
    }

    private void handleMediaCaptured(JSONObject jsonData) {
        if (jsonData != null) {
            boolean isVideo = jsonData.optBoolean("isVideo");
            if (isVideo) {
                sendVideo(jsonData.optString("data"), true, jsonData.optBoolean("isFromGalleryRow"));
            } else {
                // The image path is read with opt and a cast. A missing value returns null and
                // aborts the method, while a non-string value throws. The storage request is
                // dispatched before the preview is shown.
                String imagePath = (String) jsonData.opt("data");
                if (imagePath == null) {
                    return;
                }
                NotificationHub.dispatch("REQUEST_CAMERA_STORAGE", imagePath);
                boolean isFromGallery = jsonData.optBoolean("isFromGalleryRow");
                JSONObject imageData = new JSONObject();
                JsonUtils.putObject(imageData, "image", Uri.parse(imagePath));
                JsonUtils.putObject(imageData, "isFromGalleryRow", jsonData.optBoolean("isFromGalleryRow"));
                FireEventsManager.getInstance().onMediaSent(chatModel.mChat,
                        ChatModel.MessageType.PICTURE,
                        FireEventsManager.MediaSource.CAMERA);
                // The preview's flag is the negation of isFromGalleryRow, so camera shots and
                // gallery picks are told apart.
                showImagePreview(imageData, !isFromGallery);
            }
        }
    }

    private void openLocation() {
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_OPEN_LOCATION", chatId, new String[]{chatUserId}, getChatType());

        // The location sheet is shown only after the permission result arrives, and only when the
        // permission is granted.
        PermissionsManager.getInstance().requestLocationPermission(isGranted -> showSheetIf(isGranted));
    }

    public interface SendMessageDelegate {
        void onMessageReady(com.ixnenex.model.Message message);
    }

    public interface CloseDelegate {
        void onChatSelected(AChat chat);
    }


}
