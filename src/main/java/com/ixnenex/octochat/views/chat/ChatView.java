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
import com.ixnenex.core.sample.manager.ContactEventManager;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.StringHelper;
import app.event.CoreResult;
import app.event.ErrorResponse;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import app.call2.ContactApi;
import app.call2.MediaTransfer;
import app.callback.CompletionCallback;
import app.error.DebugLog;
import linkpreview.LinkMetadata;
import linkpreview.LinkPreviewCallback;
import linkpreview.LinkPreviewFetcher;
import app.listener.JsonObjectListener;
import app.util.MessageFactory;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.views.chat.components.StickerMenuView;
import com.ixnenex.octochat.views.common.LocationPickerView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.GsonHelper;
import com.ixnenex.utils.MediaFileHelper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import app.util.MessageDescComparator;
import app.core.DbUtils;
import app.listener.MessageActionListener;
import app.events2.LocalNotifier;
import audio.AudioPlayer;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.utils.GsonProvider;
import com.ixnenex.utils.MediaFileUtils;
import java.util.Collections;
import java.util.Iterator;
import android.graphics.Point;
import android.view.View;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.model.Recent;
import com.ixnenex.utils.QueueRegistry;
import app.contacts.ContactDisplay;
import app.contacts3.RecentChatManager;
import app.service.message.ServiceMessages;
import java.util.Set;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import chat.ChatMessage2;
import app.config.ThemeHelper;
import app.listener.PermissionCallback;
import app.mention.TagEditText;
import app.account2.AccountManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonFactory;
import com.ixnenex.utils.MediaStorageUtils;
import java.util.concurrent.Executors;
import app.contacts3.MessageRepository;
import app.util.ForegroundTicker;
import com.ixnenex.core.sample.model.PaymentModel;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.octochat.views.settings.WallpaperSettings;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.utils.GsonProvider;
import android.content.ContentResolver;
import androidx.core.view.GravityCompat;
import app.event.MessageSummary;
import app.event.TimestampItem;
import app.event.WallpaperResponse;
import app.util.MessageAscComparator;
import com.ixnenex.model.Event;
import com.ixnenex.model.Roster;
import com.ixnenex.octochat.views.chat.holders.DateHeaderHolder;
import com.ixnenex.octochat.views.chat.holders.IncomingMessageHolder;
import com.ixnenex.octochat.views.chat.holders.OutGoingMessageHolder;
import android.widget.EditText;
import com.google.gson.Gson;
import app.listener.VcardListListener;
import app.util.PrefsStore;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.octochat.views.signup.GetStartedView;
import com.ixnenex.utils.DurationFormatter;
import android.graphics.Color;
import app.image.ImageLoader;
import app.listener.JsonArrayListener;
import app.payments.PaymentsView;
import com.ixnenex.octochat.core.components.AttachmentView;
import com.ixnenex.octochat.views.chat.events.EventCreateView;
import com.ixnenex.octochat.views.chat.events.EventsView;
import com.ixnenex.octochat.views.chat.polls.PollCreateView;
import com.ixnenex.octochat.views.channels.ActionLinkPreviewView;
import com.ixnenex.octochat.views.channels.ActionLinkSettingsView;
import com.ixnenex.octochat.views.common.AlbumGalleryView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.contacts.ShareContactsView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import android.content.res.Configuration;
import android.view.MenuItem;
import app.call2.GroupManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.SpannableStringBuilder;
import app.call.RpcManager;
import app.json.DateUtils2;
import app.mention.MentionParser;
import com.ixnenex.octochat.core.navigation.NavigationView;
import android.content.Intent;
import app.call2.CallApi;
import app.call2.VideoUploadManager;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.model.Channel;
import com.ixnenex.utils.AsyncRunner;
import app.contacts3.ChannelRepository;
import app.sort.MessageSorter;
import app.ui.AttachmentContainer;
import java.util.TimerTask;
import app.listener.EWalletPinActionTextListener;
import app.payments.EWalletTransactionDetailView;
import com.ixnenex.model.Poll;
import com.ixnenex.octochat.views.contacts.ContactListView;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener, MessagesListAdapter.OnMessageClickListener<Message>,
        MessagesListAdapter.OnLoadMoreListener, MessagesListAdapter.OnMessageLongClickListener<Message>, MessagesListAdapter.SelectionListener,
        AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener, InstantMessageManager.MessageListener, Core.MessagesObserver,
        SearchNavigationBar.ToggleListener, MessagesListAdapter.VisibleItemChangeListener {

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
    protected List<com.ixnenex.model.Message> searchResults;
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
    protected JSONObject profileData;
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


    // chat bottom panel components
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
    protected boolean isOnScreen;
    protected MessageHolders.ContentChecker holderConfig;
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
    private PopupFactory.PopupBuilder optionsPopup;
    private boolean initialized = false;
    private boolean historyLoaded = false;
    private boolean chatSessionOpened = false;
    private HttpURLConnection activeConnection;
    private Thread backgroundThread = null;
    private Thread lastSeenThread = null;
    private AttachmentMenu2 attachmentSheet;
    private Executor executor;
    private int lastSeenState;
    private LinkPreviewFetcher mediaHelper;
    private RequestHandle linkFetcher;
    private JSONObject pendingJson2;
    /**
     * -1 means no search hit is highlighted.
     */
    protected int highlightIndex = -1;
    protected int highlightCount = 0;

    /**
     * -1 means no position is recorded yet.
     */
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
                    ChatManager.getInstance().clearChatHistory(chatModel.mChat, false, null);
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
                        inputBar.updateAttachmentState();
                    }
                    // The chat session is reopened only if it was never opened and the view is
                    // active. This keeps it to one open per view while active.
                    if (!chatSessionOpened && isOnScreen) {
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
                // dropped. The nav bar's chat status is hidden before the refresh that redraws it.
                if (chatModel != null && chatModel.getContactId() != null && chatModel.getContactId().equalsIgnoreCase(presenceContactId)) {
                    chatModel.setIsOnline(isOnline);
                    Contact contact = chatModel.getContact();
                    if (contact != null) {
                        contact.setOnline(isOnline);
                    }
                    if (mNavigationView != null) {
                        mNavigationView.setChatStatusHidden(true);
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
                    inputBar.attachmentContainer.hideStickerPanel();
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
                    TextItem item = (TextItem) eventData;
                    // This dereferences chatModel without a null check, unlike most other cases.
                    if (chatModel.areEquals(item.getText()))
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

                String refreshedContactId = (String) eventData;
                // Both ids are normalized before comparing, so differently formatted forms of the
                // same contact match. The nav bar is only touched while the view is active.
                if (chatModel == null || chatModel.getContactId() == null)
                    return;

                String contactId = chatModel.getContactId();
                if (contactId == null)
                    return;

                contactId = CommonUtils.normalizeContact(contactId);
                String otherId = CommonUtils.normalizeContact(refreshedContactId);
                if (contactId.equalsIgnoreCase(otherId)) {
                    scheduleRefresh();
                    if (isOnScreen) {
                        mNavigationView.showUserProfile(chatModel);
                    }
                }
                break;
            case "XMPP_CONNECTION_CHANGE":
                if (!(eventData instanceof String))
                    return;

                String state = (String) eventData;
                if (state.equalsIgnoreCase("CONNECTION_FAILURE")) {
                    if (mNavigationView != null) {
                        mNavigationView.setChatStatusHidden(true);
                    }
                }
                break;
            case "XMPP_AUTHENTICATED":
                scheduleRefresh();
                markChatAsRead();
                if (!chatSessionOpened && isOnScreen) {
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
                            List<com.ixnenex.model.Message> botMessages = DatabaseHub.messageRepository.getUnansweredBotMessages(chatModel.getId());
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
                String bareRoomJid = MessageHelper.stripDomain(roomJid);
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
                    if (!chatModel.getId().equals(bareRoomJid)) {
                        return;
                    }
                }

                if (chatModel != null) {
                    chatModel.mIsTyping = isTyping;
                    chatModel.mChat.setTypingUser(isTyping ? userJid : null);
                    if (!isTyping) {
                        if (chatModel.isGroup()) {
                            if (isOnScreen) {
                                fileHelper.cancelPending();
                                showChatInfo();
                            }
                        } else {
                            // For one-to-one chats, typing stopping triggers a full refresh.
                            // Groups only redraw the info line, and only while active.
                            scheduleRefresh();
                        }
                    } else {
                        if (isOnScreen) {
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
                sendVideo((String) eventData, false, false);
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
     * Fills profileData and then publishes it as the chat's profile data. profileData, contactAuthor
     * and chatModel must already be set. For bot chats the bot picture overrides any contact
     * picture, because it is written after it.
     */
    private void updateProfileData(String phoneNumber, String lastSeen) {
        // Phone number
        JsonUtils.putString(profileData, "phoneNumber", phoneNumber);
        // Name
        JsonUtils.putString(profileData, "name", contactAuthor.getName());
        // Last seen
        JsonUtils.putString(profileData, "lastSeen", lastSeen);

        Contact contact = chatModel.getContact();
        if (contact != null) {
            // Picture
            JsonUtils.putString(profileData, "picture", contact.getPictureUrl());
            // Status
            JsonUtils.putString(profileData, "status", contact.getPresentationSentence());
        }

        if (chatModel.mChat instanceof BotChat) {
            String url = MediaBitmapUtils.buildPictureUrl(chatModel.getBot());
            JsonUtils.putString(profileData, "picture", url);
        }

        // Keep data updated!
        chatModel.mProfileData = profileData;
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

        String resolvedPhoneNumber = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().resolvePhoneNumber(senderJid, senderPhoneNumber);
        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
        String mMobileNumber = (dbMessage != null) ? MessageBodyHelper.getMobileNumber(dbMessage) : null;
        // If the message carries a mobile number and the resolved number belongs to the sender,
        // the message number is used instead. It is also stored back to core.
        if (mMobileNumber != null && com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(senderJid, resolvedPhoneNumber)) {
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
                MessageStatusManager messageStatusManager = DatabaseHub.messageStatusManager;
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
        List dbMessageList = DatabaseHub.messageRepository.searchInChat(query, chatModel.getId());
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

    private void openMediaPreview(ChatModel.MessageType type, Message message,
                                  com.ixnenex.model.Message dbObject, List<Contact> contacts) {
        // Pictures and videos open in the editor with a callback that sends the edited media.
        // Other types are forwarded to the contacts at once.
        if (type == ChatModel.MessageType.PICTURE || type == ChatModel.MessageType.VIDEO) {
            setNavigationFlag(false);
            ImageEditView imageEditView = ChatActionController.getInstance().createChatView(getContext(), chatModel);
            if(type == ChatModel.MessageType.PICTURE) {
                Uri imageUri = Uri.parse(message.getImageUrl());
                imageEditView.setImageUri(imageUri);
            } else {
                Uri videoUri = Uri.parse(message.getVideoPath());
                imageEditView.setVideoUri(videoUri);
            }
            imageEditView.sendCallback = new MediaUpdateCallback(this, dbObject, type, contacts);
            setNavigationViewItemState(imageEditView, true);
        } else {
            ChatActionController.getInstance().shareMessageTo(dbObject, contacts);
            setNavigationFlag(true);
        }
    }
    
    private void shareMessages(List messages, List<String> chatIds, List<Contact> contacts) {
        setNavigationFlag(false);
        // Only a single picture or video goes through the editor before sharing. Anything else is
        // forwarded directly and tracked.
        if (messages.size() == 1 && ("image".equals(((com.ixnenex.model.Message) messages.get(0)).getMsgType())
                                    || "video".equals(((com.ixnenex.model.Message) messages.get(0)).getMsgType()))) {
            List<ChatModel> chatModels = new ArrayList<>();
            for (int i = 0; i < contacts.size()  ; i++) {
                AChat chat = null;
                Contact contact = contacts.get(i);
                ChatModel chatModel = new ChatModel();
                chat = ChatManager.getInstance().getChat(contact.getId());
                // When no chat exists yet, one is built from the contact record. If that lookup
                // also fails, chat stays null and a ChatModel without a chat is still added.
                if (chat == null) {
                    contact = ChatContactManager.getInstance().getContactById(contact.getId());
                    if (contact != null) {
                        chat = new Chat();
                        chat.setId(contact.getId());
                        ((Chat) chat).setContact(contact);
                    }
                }
                chatModel.mChat = chat;
                chatModels.add(chatModel);
            }
            ImageEditView imageEditView = ChatActionController.getInstance().createChatViewForList(getContext(), chatModels);
            com.ixnenex.model.Message dbMessage = (com.ixnenex.model.Message) messages.get(0);
            ChatModel.MessageType messageType = chatModel.getMessageType(dbMessage);
            String localUri = MessageBodyHelper.getLocalPath(dbMessage);
            // A bare local storage path gets a file scheme so Uri.parse yields a usable file URI.
            // When there is no local path, the remote file URL is used instead.
            if (localUri != null && localUri.startsWith("/storage")) {
                localUri = "file://" + localUri;
            }
            if (StringHelper.isNullOrEmptyString(localUri)) {
                localUri = MessageBodyHelper.getFileUrl(dbMessage);
            }
            if ("video".equals(dbMessage.getMsgType())) {
                imageEditView.setVideoUri(Uri.parse(localUri));
            } else {
                imageEditView.setImageUri(Uri.parse(localUri));
            }
            imageEditView.sendCallback = new ShareMessageCallback(this, dbMessage, messageType, messages, contacts, chatIds);
            setNavigationViewItemState(imageEditView, true);
        } else {
            FireEventsManager.getInstance().onMessagesLoaded(chatModel.mChat, messages);
            ChatActionController.getInstance().sendMessages(messages, contacts);
            ArrayList<String> cat_name = new ArrayList<>();
            for (Contact contact : contacts) {
                // The part of each contact id before the first "@" is used as the tracked chat id
                // when no chat ids were passed in.
                String[] splitString = contact.getId().split("@");
                cat_name.add(splitString[0]);
            }
            if (chatIds == null) {chatIds = cat_name;}
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SHARE_MESSAGE",
                    chatId, chatIds.toArray(new String[0]), getChatType());
        }
    }
    
    private void replyPrivately(String toId, String toName, String contactName, Message message) {
        Contact contact = ChatContactManager.getInstance().getContactById(toId);
        if (contact == null) {
            String jid = MessageHelper.stripDomain(toId);
            contact = DatabaseHub.goChatContactRepository.getFirstContact(jid);
        }
        // Falls back to a bare contact from the given id. The second setName call overwrites
        // toName with contactName.
        if (contact == null || contact.getId() == null) {
            contact = new Contact();
            contact.setId(toId);
            contact.setName(toName);
            contact.setName(contactName);
        }
        updateMessageForContact(message, toName, contact);
    }


    final void postDismissPopup() {
        // Dismisses the popup only while the attachment container is attached to a parent. The
        // dismissal is posted to the main thread.
        if (attachmentContainer != null && attachmentContainer.getParent() != null) {
            postToMainThread(() -> {
                dismissPopup();
            });
        }
    }

    private void openChatWithMessage(Message message, AChat chat) {
        setNavigationFlag(false);
        ChatActionController.getInstance().openChat(chat);
        ChatView chatView = ChatActionController.getInstance().getChatView();
        if (chatView != null) {
            // The reply is delayed 250 ms, so the newly selected chat view can finish setting up
            // before it receives the message.
            MainThread.INSTANCE.runDelayed(() -> {
                replyFromView(chatView, message);
            }, 250);
        }
    }
    
    private void openChatView(AChat chat) {
        setNavigationFlag(false);
        NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
    }
    
    
    private void handleMenuAction(Contact contact, Message message, String text, JSONObject data) {
        switch (text) {
            case "message":
                dismissPopupWithAnimation();
                ChatManager.getInstance().getOrCreateChat(contact, this::openChatView);
                break;
            
            case "reply_privately":
                dismissPopupWithAnimation();
                ChatManager.getInstance().getOrCreateChat(contact, (chat) -> openChatWithMessage(message, chat));
                break;
            
            case "copy_message":
                dismissPopupWithAnimation();
                copySelectedMessages();
                break;
            
            case "cancel_small":
                dismissPopupWithAnimation();
                break;
        }
    }
    
    private void showMessageMenu(Contact contact, String number, Message message) {
        String[] menuItems = new String[]{"reply_privately", "message", "cancel_small"};
        
        // The menu depends only on the first selected message. Text adds a copy entry, and a
        // message marked deleted reduces the menu to message and cancel. selectedMessages must not
        // be empty.
        if (selectedMessages.get(0).getType() == ChatModel.MessageType.TEXT) {
            menuItems = new String[]{"reply_privately", "message", "copy_message", "cancel_small"};
        }
        
        if (selectedMessages.get(0).isMarkDeleted()) {
            menuItems = new String[]{"message", "cancel_small"};
        }
        
        MessageOptionsView  menu = new MessageOptionsView(getContext());

        JSONArray data = new JSONArray();
        
        int count = menuItems.length;
        int separatorColor = getColor("separator_top");
        
        for (int i = 0; i < count; i++) {
            JSONObject item = new JSONObject();
            
            // Add menu item
            String item_key = menuItems[i];
            JsonUtils.putString(item, "key", item_key);
            String item_str = localize(item_key);
            
            // Add separator
            JsonUtils.putInt(item, "separator_color", separatorColor);
            
            if (item_key.equalsIgnoreCase("cancel_small")) {
                JsonUtils.putInt(item, "color", getColor("gochat_blue"));
                // The cancel entry is styled apart from the others and gets no separator line.
                JsonUtils.putInt(item, "separator_color", 0);
                JsonUtils.putInt(item, "fontFamily", 1);
            } else if (item_key.equalsIgnoreCase("message")) {
                // The message entry shows the contact number after its localized title.
                item_str += " " + number;
            }
            JsonUtils.putString(item, "title", item_str);
            
            data.put(item);
        }
        
        menu.listener = (action, options) -> {
            ChatView.this.handleMenuAction(contact, message, action, options);
        };
        menu.setDataSource(data);
    
        optionsPopup = new PopupFactory.PopupBuilder(getContext());
        optionsPopup.setContent(menu);
        PopupOverlay.getInstance().showAttachment(optionsPopup.build());
    }

    private void unfavouriteMessages(List<String> mids) {
        if (mids != null && mids.size() > 0) {
            for (String id : mids) {
                if (messagesById != null && messagesById.containsKey(id)) {
                    Message message = messagesById.get(id);
                    if (message != null) {
                        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
                        if (dbMessage != null) {
                            dbMessage.setFavourite(false);
                            if (messagesAdapter != null) {
                                messagesAdapter.update(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collapses a deleted message out of its media group. Only the first entry of dbMessages found
     * in messagesById is used as the displayed group message; if none is found, nothing changes.
     */
    private void markMessagesDeleted(List dbMessages, String mid) {
        if (dbMessages != null && dbMessages.size() > 0) {
            int count = dbMessages.size();
            String id = null;
            Message message = null;
            for (int i = 0; i < count; i++) {
                id = ((com.ixnenex.model.Message) dbMessages.get(i)).getMid();
                if (messagesById.containsKey(id)) {
                    message = messagesById.get(id);
                    break;
                }
            }
            
            if (message != null && messagesAdapter != null) {
                id = message.getId();
                int position = messages.indexOf(message);
                JSONObject map = message.getMultiMediaMap();
                com.ixnenex.model.Message oldMessage = message.getOriginalDbMessage();
                // The group links are cleared before the adapter update, so the row redraws as a
                // single message rather than a group.
                message.setMessageRelativeGroupIDs(null);
                message.setMultiMediaMap(null);
                if (oldMessage != null) {
                    // Only the shown message whose id matches mid (compared ignoring case) is
                    // flagged deleted, on both the view model and its database record.
                    if (id != null && id.equalsIgnoreCase(mid)) {
                        message.setMarkDeleted(true);
                        oldMessage.setMarkDeleted(true);
                    }
                    messagesAdapter.update(message);
                }
                // Split the remaining group members back into standalone messages
                if (map != null && map.length() > 0) {
                    // Each other group member found in the media map is detached from the group
                    // and re-added as its own row, and its old row is removed from the adapter,
                    // the list and the id index first, so no id appears twice.
                    for (int i = 0; i < count; i++) {
                        id = ((com.ixnenex.model.Message) dbMessages.get(i)).getMid();
                        if (id != null && !id.equalsIgnoreCase(message.getId())) {
                            com.ixnenex.model.Message dbMessage = (com.ixnenex.model.Message) map.opt(id);
                            if (dbMessage != null) {
                                MessageBodyHelper.setGroupId(dbMessage, null);
                                dbMessage.setMsgGroupIDs(null);
                                if (messagesById != null) {
                                    Message deletedMessage = messagesById.get(id);
                                    messagesAdapter.delete(deletedMessage);
                                    if (messages != null) {
                                        messages.remove(deletedMessage);
                                    }
                                    messagesById.remove(id);
                                }
                                Message newMessage = pushMessage(chatModel.mChat, dbMessage, true, false);
                                if (newMessage != null && messages != null) {
                                    if (id.equalsIgnoreCase(mid)) {
                                        newMessage.setMarkDeleted(true);
                                        dbMessage.setMarkDeleted(true);
                                    }
                                    // The pre-increment places each split-out message right after
                                    // the previous one, so the members keep their order below the
                                    // original row. If indexOf returned -1, the first insert lands
                                    // at index 0.
                                    messages.add(++position, newMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void sendUnsentMessages() {
        List<com.ixnenex.model.Message> messages = chatModel.getDBMessages();
        if (messages != null && messages.size() != 0) {
            // Walks from the newest record back to the oldest and resends each one that is not yet
            // marked "S". The guard skips group events, records without a mid or sender, and
            // records from self.
            for (int i = messages.size() - 1; i >= 0; i--) {
                com.ixnenex.model.Message message = messages.get(i);
                String status = message.getStatus();
                String mid = message.getMid();
                Contact from = MessageBodyHelper.resolveSender(message);
                boolean isGroupEvent = MessageBodyHelper.isGroupEvent(message);
                if (!isGroupEvent && mid != null && from != null && !"S".equals(status) && !chatModel.isSelf(from)) {
                    ChatActionController.getInstance().runOnMainThread(() -> {
                        sendMessageWithType(message);
                    });
                } else if (!isGroupEvent && mid != null && from != null && "S".equals(status) && !chatModel.isSelf(from)) {
                    // Stop at the newest own message that was already sent
                    return;
                }
            }
        }
    }

    private void updateEventMessagesOnMainThread(List<String> mids, EventMessageModel model) {
        for (String mid : mids) {
            if (messagesById != null && messagesById.containsKey(mid)) {
                Message shownMessage = messagesById.get(mid);
                if (shownMessage != null) {
                    com.ixnenex.model.Message dbMessage = shownMessage.getOriginalDbMessage();
                    // Only event messages are rewritten. The stored body is parsed from JSON, the
                    // event model is updated and written back, then the row redraws.
                    if ("event_message".equals(dbMessage.getMsgType()) ) {
                        MessageDetail details = com.ixnenex.utils.MessageFactory.createGson().fromJson(dbMessage.getMsgBody(), MessageDetail.class);
                        if (details != null) {
                            details.getEventMessage().updateModel(model);
                        }
                        // When parsing yields null, this stores the serialized form of null.
                        dbMessage.setMsgBody(com.ixnenex.utils.MessageFactory.createGson().toJson(details));
                        messagesAdapter.update(shownMessage);
                    }
                }
            }
        }
    }
    
    private void updateScrollState(Message message) {
        boolean atBottom;
        boolean received = true;
        
        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
        Contact contact = getContactFromMessage(dbMessage);
        
        // A message with no resolvable sender is treated like one's own.
        if (dbMessage != null && (contact == null || ChatContactManager.getInstance().isCurrentUser(contact))) {
            received = false;
        }
        
        // Counts as at bottom unless the list can scroll further down and the message came from
        // someone else. Own messages always snap to the bottom; incoming ones while scrolled up
        // bump the counter instead.
        atBottom = !(messagesList.canScrollVertically(1) && received);
        if (atBottom) {
            bottomBar.hide();
            isAtBottom = true;
        } else {
            bottomBar.increment();
            isAtBottom = false;
        }
        
        addMessageToStart(message, atBottom);
    }


    private void resetPicture(String imageID) {
        if(messagesById!=null && messagesById.containsKey(imageID)){
            Message  m = messagesById.get(imageID);
            if(m!=null){
                // The reset flag is set only for the duration of this update call, so only this
                // redraw picks it up.
                m.setResetPicture(true);
                messagesAdapter.update(m);
                m.setResetPicture(false);
            }
        }
    }

    private void resetChatState() {
        pendingJson=null;
        pendingFiles=null;
        isActive =true;
        ChatActionController.getInstance().requestPermissions();
    }
    

    private void loadDatabaseMessages() {
        List<com.ixnenex.model.Message> list = DatabaseHub.messageRepository.getRecentMessages(currentChat.getId());

        // The chat is registered only when it has stored messages, so an empty chat is not added
        // to the chat list.
        if (list != null && !list.isEmpty()) {
            com.ixnenex.octochat.backend.managers.ChatManager.getInstance().addChatIfMissing(chatModel.mChat);
        }
        
        currentChat.setDataBaseMessages(list);
    }

    
    private void updateMessageSafely(Message message) {
        if (message != null && message.getId() != null) {
            if (messagesAdapter != null) {
                messagesAdapter.update(message);
            }
        } else {
            Logger2.error(TAG, "Cannot update message with null Id!!!");
        }
    }

    
    private void updatePollMessage(Message message, boolean reactionsOnly, com.ixnenex.model.Message dbMessage) {
        messagesAdapter.update(message);
        if (!reactionsOnly) {
            NotificationHub.dispatch("POLL_UPDATE", dbMessage);
        }
    }

    private void scrollToSearchMatch(String text, String key) {
        com.ixnenex.model.Message message = DatabaseHub.messageRepository.findMessageById(text);
        if (message != null) {
            text = message.getMsgText();
            if (text != null && !text.isEmpty()) {
                // Submits the search only when the stored message text contains the key, ignoring
                // case.
                if (text.toLowerCase().contains(key.toLowerCase())) {
                    postToMainThread(() -> {submitSearch();});
                }
            }
        }
    }

    private void updateMultiMediaMessage(String groupId, String exclude) {
        if (groupId != null && exclude != null && messagesById != null) {
            Long id = null;
            if (JsonUtils.isLong(groupId)) {
                id = Long.parseLong(groupId);
            }
            
            // The group id is used as a numeric key into messagesByDate. A non-numeric id, or one
            // with no entry, only removes the excluded row if it is still displayed.
            if (id != null && messagesByDate != null && messagesByDate.containsKey(id)) {
                List<com.ixnenex.model.Message> messages = messagesByDate.get(id);
                // Above four items the group row stays and is rebuilt without the excluded id. At
                // four or fewer, pending messages for the group are flushed and the whole list
                // reloads.
                if (messages.size() > 4) {
                    // Assumes the first record in the date bucket is the displayed group row. Its
                    // map and id list are replaced with the remaining members.
                    Message message = messagesAdapter.getMessageById(messages.get(0).getMid());
                    JSONArray array = new JSONArray();
                    JSONObject mappings = new JSONObject();
                    for (int i = 0; i < messages.size(); i++) {
                        com.ixnenex.model.Message eachMessage = messages.get(i);
                        if (eachMessage != null && exclude .equals(eachMessage.getMid())) {
                            // Stepping the index back after the removal keeps the loop from
                            // skipping the element that shifts into this slot.
                            messages.remove(eachMessage);
                            i -= 1;
                        } else {
                            JsonUtils.putObject(mappings, eachMessage.getMid(), eachMessage);
                            array.put(eachMessage.getMid());
                        }
                    }
                    
                    message.setMultiMediaMap(mappings);
                    message.setMessageRelativeGroupIDs(array.toString());
                    notifyItemChangedLater(messagesAdapter.getMessagePositionById(message.getId()));
                } else {
                    flushPendingMessagesFor(groupId, exclude);
                    reloadList(false);
                }
            } else if (messagesAdapter.isMessageDisplayed(exclude)) {
                messagesAdapter.deleteById(exclude);
            }
        }
    }


    private void loadContactLastSeen() {
        // Marks a last-seen request as pending before the asynchronous query starts.
        lastSeenState = 1;
        ContactEventManager.INSTANCE.getContactLastSeen( chatModel.getId(), new NavigationCallback(this));
    }

    
    private String getChatCategory() {
        if (chatModel == null) {
            return null;
        } else {
            String category;
            if (chatModel.getChatType().equals(ChatModel.ChatType.BROADCAST)) {
                category = "Broadcast";
            } else if (chatModel.getChatType().equals(ChatModel.ChatType.GROUP)) {
                category = "Group";
            } else {
                category = "Chat";
            }
            
            return category;
        }
    }

    /**
     * Merges a media-group record into the row already shown for its group. Returns null when the
     * record has no group, is deleted, or no earlier member is displayed; the caller then shows it
     * on its own.
     */
    private Message mergeMultiMediaMessage(com.ixnenex.model.Message dbMessage) {
        Message mergedMessage = null;
        if (dbMessage != null) {
            String mid = dbMessage.getMid();
            String groupId = MessageBodyHelper.getGroupId(dbMessage);
            
            if (groupId != null
                    && !groupId.isEmpty()
                    && !dbMessage.getIsDeleted()
                    && !dbMessage.isMarkDeleted()) {
                JSONArray ids = JsonUtils.parseJsonArray(groupId);
                
                if (ids != null && ids.length() > 0) {
                    // The first grouped record seen starts the cache and always returns null, so
                    // it is shown as its own row.
                    if (bodyCache == null) {
                        bodyCache = new HashMap<>();
                        
                        JSONObject mappings = new JSONObject();
                        JsonUtils.putObject(mappings, mid, dbMessage);
                        bodyCache.put(mid, mappings);
                    } else {
                        int count = ids.length();
                        JSONObject cachedMappings = null;
                        String previousId = null;
                        // The group's shared map is stored only under the id of the first member
                        // cached. Later members are found by scanning the group ids for any id
                        // already in the cache.
                        for (int i = 0; i < count; i++) {
                            String id = ids.optString(i);
                            if (bodyCache.containsKey(id)) {
                                previousId = id;
                                cachedMappings = bodyCache.get(id);
                                break;
                            }
                        }
                        
                        if (cachedMappings == null) {
                            cachedMappings = new JSONObject();
                            JsonUtils.putObject(cachedMappings, mid, dbMessage);
                            bodyCache.put(mid, cachedMappings);
                        } else {
                            JsonUtils.putObject(cachedMappings, mid, dbMessage);
                        }
                        
                        // previousId is still null when no member was cached; the merge is then
                        // skipped and null is returned.
                        if (messagesById.containsKey(previousId)) {
                            mergedMessage = messagesById.get(previousId);
                            
                            if (mergedMessage != null) {
                                mapMessage(dbMessage, mergedMessage);
                                mergedMessage.setMultiMediaMap(cachedMappings);
                            }
                        }
                    }
                }
            }
        }

        return mergedMessage;
    }
    private void onDeleteResult(boolean result, CoreResult coreResult, ErrorResponse errorResponse) {
        if (result) {
            // On success, all selected rows are removed. On failure, the selection stays and a
            // localized error toast is shown.
            messagesAdapter.delete(selectedMessages);
        } else {
            ChatActionController.getInstance().showToast(localize("delete_message_error"));
        }
    }
    PopupFactory.PopupBuilder attachmentPopup;

    /**
     * Rebuilds the whole in-memory message list from the database copy of this chat. A null or
     * empty result returns before anything is cleared, so an empty load leaves the messages
     * already shown in place.
     */
    private void loadDbMessages() {
        List<com.ixnenex.model.Message> dbMessages = chatModel.getDBMessages();
        List<String> contactIds = new ArrayList<>();
        if (dbMessages == null || dbMessages.size() <= 0) {
            return;
        }
        clearMessages();
        messages = new ArrayList<>();
        if (messagesById != null) {
            messagesById.clear();
        }
        if (messageMapping != null) {
            messageMapping.clear();
        }

        if (dbMessagesById == null) {
            dbMessagesById = new HashMap<String, com.ixnenex.model.Message>();
        }

        int i = 0;
        com.ixnenex.model.Message securityMessage = null, groupCreationMessage = null, firstRegularMessage = null;
        List<com.ixnenex.model.Message> messages2Check = new ArrayList<>();
        JSONArray jsonSeenArray = new JSONArray();
        int messageSize = dbMessages.size();
        messagesByDate = new TreeMap<>();
        // If the first message is an uncaptioned, undeleted image or video with a "groupid" in its
        // body, the other items of that media group are pulled in ahead of it, so the whole group
        // is loaded together.
        if (messageSize > 0) {
            com.ixnenex.model.Message firstMessage = dbMessages.get(0);
            if (firstMessage != null) {
                String msgType = firstMessage.getMsgType();
                if (msgType != null && (msgType.equalsIgnoreCase("image") || msgType.equalsIgnoreCase("video"))) {
                    String caption = firstMessage.getCaption();
                    String pMessageID = firstMessage.getMid();
                    if (caption == null || caption.isEmpty()) {
                        if (!firstMessage.isMarkDeleted() && !firstMessage.getIsDeleted()) {
                            JSONObject jsonObject = firstMessage.getBodyObject();
                            if (jsonObject != null && !jsonObject.optString("groupid").isEmpty()) {
                                String groupid = jsonObject.optString("groupid");
                                String mgTime = firstMessage.getMsgTime();
                                if (JsonUtils.isLong(mgTime)) {
                                    long msgTime = Long.parseLong(mgTime);
                                    // The stored message time is divided by 1000 before it becomes
                                    // a Date, so it is kept in microseconds. For example,
                                    // 1700000000000000 becomes 1700000000000 ms.
                                    Date sinceDate = new Date(msgTime / 1000L);
                                    List<com.ixnenex.model.Message> groupMessages = DatabaseHub.messageRepository.getMessagesBefore(chatModel.getId(), sinceDate);
                                    if (groupMessages != null) {
                                        if (groupMessages.size() > 0) {
                                            // Walking backwards while inserting at index 0 keeps
                                            // the fetched order. The fetched items end up in their
                                            // original sequence in front of the first message.
                                            for (int j = groupMessages.size() - 1; j >= 0; j--) {
                                                com.ixnenex.model.Message groupMessage = groupMessages.get(j);
                                                if (groupMessage != null) {
                                                    String messageID = groupMessage.getMid();
                                                    // The first message itself is skipped here because
                                                    // it is already in the list. Rows with a null id are
                                                    // not skipped.
                                                    if (messageID == null || !messageID.equalsIgnoreCase(pMessageID)) {
                                                        String mTypeGroup = groupMessage.getMsgType();
                                                        if (mTypeGroup != null && (mTypeGroup.equalsIgnoreCase("image") || mTypeGroup.equalsIgnoreCase("video"))) {
                                                            JSONObject body = groupMessage.getBodyObject();
                                                            if (body != null) {
                                                                String myGroupid = body.optString("groupid");
                                                                if (myGroupid.equalsIgnoreCase(groupid)) {
                                                                    dbMessages.add(0, groupMessage);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The size is read again because the group expansion above may have grown the list.
        int size = dbMessages.size();
        JSONObject jAllMsgs = new JSONObject();
        for (i = 0; i < size; i++) {
            com.ixnenex.model.Message dbMsg = dbMessages.get(i);
            // Clearing the body object means each body is built again from the stored body, so a
            // cached object is not reused.
            dbMsg.setBodyObject(null);
            String msgID = dbMsg.getMid();
            // Duplicate ids, such as a group item that was also in the original result, are
            // handled only once. The first occurrence wins.
            if (jAllMsgs.has(msgID))
                continue;
            JsonUtils.putObject(jAllMsgs, msgID, dbMsg);
            String groupId = MessageBodyHelper.getGroupId(dbMsg);
            trackMediaMessage(dbMsg, groupId);
            if (!dbMsg.getIsDeleted()) {
                String msgType = dbMsg.getMsgType();
                // The first non-deleted message that is not a security notice becomes the anchor
                // for placing the security notice below.
                if (firstRegularMessage == null && !"chat_security_message".equals(msgType)) {
                    firstRegularMessage = dbMsg;
                }
                // Group ids are reset here and assigned again by groupMultiMediaMessages after the
                // loop.
                dbMsg.setMsgGroupIDs(null);
                messages2Check.add(dbMsg);
                String status = dbMsg.getStatus();
                Contact contact = null;
                contact = MessageBodyHelper.resolveSender(dbMsg);
                JSONArray contactsJson = ChatMessageManager.getInstance().getContactIdsForSharing(contact);
                if (contactsJson != null && contactsJson.length() > 0) {
                    for (int j = 0; j < contactsJson.length(); j++) {
                        String contactID = contactsJson.optString(j);
                        contactIds.add(contactID);
                    }
                }
                // Only non-event messages with an id and a resolved sender are considered. Of
                // those, any not yet seen and not sent by this account are marked "S" locally.
                if (!MessageBodyHelper.isGroupEvent(dbMsg) && dbMsg.getMid() != null && contact != null) {
                    if (!"S".equals(status) && (!chatModel.isSelf(contact))) {
                        JSONObject jSingleMsg = new JSONObject();
                        JsonUtils.putString(jSingleMsg, "messageID", dbMsg.getMid());
                        JsonUtils.putString(jSingleMsg, "status", "seen");
                        JsonUtils.putString(jSingleMsg, "chatID", contact.getId());
                        jsonSeenArray.put(jSingleMsg);
                        dbMsg.setStatus("S");
                    }
                }

                Message message = null;
                Date mamMSTime = new Date();
                message = pushMessage(chatModel.mChat, dbMsg, true, false);
                Logger2.debug("TIMING", "pushMessage.time: " + (new Date().getTime() - mamMSTime.getTime()));

                if (message != null && message.getCreatedAt() != null) {

                    // security notices are placed just before the first regular message
                    if (i != 0 && "chat_security_message".equals(msgType) && firstRegularMessage != null) {
                        String mamTime = firstRegularMessage.getMsgTime();
                        Date anchorTime = null;
                        if (JsonUtils.isLong(mamTime)) {
                            anchorTime = new Date(Long.parseLong(mamTime) / 1000);
                        }
                        if (anchorTime != null) {
                            // The notice is timed one second before the anchor and stored back in
                            // microseconds. An anchor of 1700000000000000 gives 1699999999000 ms,
                            // which is stored as "1699999999000000".
                            long mStamp = anchorTime.getTime() - 1000;
                            message.setCreatedAt(new Date(mStamp));
                            String timeStamp = String.valueOf(mStamp * 1000l);
                            dbMsg.setMsgTime(timeStamp);
                            securityMessage = dbMsg;
                        }
                        // The notice goes to the front of the list even when the anchor time could
                        // not be parsed. In that case its own time is kept.
                        messages.add(0, message);
                    } else if (i != 1 && "group_creation".equals(msgType) && messages.size() > 0) {
                        Date createdAt = messages.get(0).getCreatedAt();
                        if (createdAt != null) {
                            long mStamp = createdAt.getTime() - 1000;
                            message.setCreatedAt(new Date(mStamp));
                            String timeStamp = String.valueOf(mStamp * 1000l);
                            dbMsg.setMsgTime(timeStamp);
                            messages.add(1, message);
                            groupCreationMessage = dbMsg;
                        } else messages.add(message);
                    } else {
                        messages.add(message);
                    }
                    //check if has photo or video
                    if (MessageBodyHelper.isMediaMessage(dbMsg)) {
                        // This adds to the field, not to the local list of the same name, so the
                        // field collects the media messages for the gallery view.
                        this.dbMessages.add(dbMsg);
                    }
                }
            }
        }
        // Grouping runs after all messages are added, because it needs the complete list.
        groupMultiMediaMessages(null);
        // The adapter is updated on the main thread. The database writes below stay on the calling
        // thread.
        postToMainThread(() -> refreshMessages());
        markChatAsRead();

        if (contactIds.size() > 0) {
            markMessagesRead(contactIds);
        }
        // The adjusted times of the moved notices are written back so they keep their place on the
        // next load.
        if (securityMessage != null) {
            DatabaseHub.messageRepository.updateMessage(securityMessage);
        }
        if (groupCreationMessage != null) {
            DatabaseHub.messageRepository.updateMessage(groupCreationMessage);
        }
        if (chatModel != null) {
            AChat mChat = chatModel.mChat;
            // The last message is only filled in when the chat has none yet. An existing value is
            // never replaced.
            if (mChat != null && mChat.getLastDbMessage() == null) {
                com.ixnenex.model.Message lastDbMessage = chatModel.getLastDbMessageFromMessages();
                if (lastDbMessage != null) {
                    chatModel.mChat.setLastDbMessage(lastDbMessage);
                }
            }
        }
    }

    /**
     * The result is always null. The page count is reported only through the media object. The
     * listener is called only when the path does not end in "pdf".
     */
    private String readPdfPageCount(RequestHandle.ResultListener listener, String filePath, MediaDetail media) {
        // The check is a plain suffix test, so a name such as "xpdf" also passes.
        if (filePath != null && filePath.endsWith("pdf")) {
            File file = new File(filePath);
            ParcelFileDescriptor descriptor;
            try {
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                DebugLog.logError(e);
                return null;
            }
            try {
                PdfRenderer renderer = new PdfRenderer(descriptor);
                int pageCount = renderer.getPageCount();
                if (pageCount > 0) {
                    media.setFilePages(String.valueOf(pageCount));
                    // Opening and closing page 0 makes the renderer actually parse the first page,
                    // in addition to reading the count.
                    renderer.openPage(0).close();
                    renderer.close();
                }
                return null;
            } catch (SecurityException e) {
                DebugLog.logError(e);
                return null;
            } catch (IOException e) {
                DebugLog.logError(e);
                return null;
            } catch (Exception e) {
                DebugLog.logError(e);
                return null;
            }
        }
        if (listener != null) {
            listener.onResult(null);
        }
        return null;
    }

    /**
     * The stored vcard and user record are shown first on the main thread. A fresh profile is then
     * requested, whose callback receives the same stored user info.
     */
    private void loadVcard(String contactJID) {
        //try to find in database
        Vcard vCard = DatabaseHub.vcardRepository.findVcardByJid(contactJID);
        // User records are keyed by the id without its domain, so the lookup and the inner object
        // both use the stripped id.
        String bareJid = MessageHelper.stripDomain(contactJID);
        JSONObject userJson = DatabaseHub.goChatContactRepository.getContactJson(bareJid);
        JSONObject userInfo = null;
        if (userJson != null) {
            userInfo = userJson.optJSONObject(bareJid);
        }
        JSONObject finalUserInfo = userInfo;
        postToMainThread(() -> applyVcard(vCard, finalUserInfo));
        com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().requestProfile(contactJID, new VCardLookupCallback(this, userInfo, contactJID));
    }

    private void showSheetIf(boolean showMap) {
        if (showMap) {
            LocationPickerView locationV = new LocationPickerView(getContext());
            locationV.locationSelectedListener = new LocationPickCallback(this);
            setNavigationViewItemState(locationV, true);
        }
    }

    /**
     * If the panel already holds a preview for this exact URL (case-insensitive), no new fetch
     * starts. The panel is only shown again if it is hidden.
     */
    private void fetchLinkPreview(String potentialUrl) {
        if (attachmentPanel != null) {
            JSONObject data = attachmentPanel.getData();
            if (data != null) {
                String fetchedUrl = data.optString("original_address");
                if (fetchedUrl.equalsIgnoreCase(potentialUrl)) {
                    Logger2.debug("aha_link", "already fetched!, link=" + potentialUrl);
                    if (!attachmentPanel.isPreviewShown()) {
                        updateBottomPanel(true);
                    }
                    return;
                }
            }

        }
        fetchLinkMetadata(potentialUrl, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject info) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result means the fetch failed or the page had no title. The
                        // pending handles and the panel data are cleared, and a visible panel is
                        // hidden.
                        if (info == null) {
                            linkFetcher = null;
                            mediaHelper = null;
                            attachmentPanel.setData(null);
                            if (attachmentPanel.isPreviewShown()) {
                                updateBottomPanel(false);
                            }
                        } else {

                            String url = info.optString("original_address");
                            if (url == null || url.isEmpty()) {
                                if (editedMessage != null && "text".equals(editedMessage.getMsgType())) {
                                    editedMessage = null;
                                }
                            }
                            // The typed URL replaces "original_address" so the same-link check
                            // above compares against what the user entered, not the resolved
                            // address.
                            JsonUtils.putString(info, "original_address", potentialUrl);
                            if (!info.optString("title").isEmpty()) {
                                attachmentPanel.setData(info);
                                // The panel is shown only while the fetch handle is still set. A
                                // result that arrives after the handle was cleared updates the
                                // data without showing it.
                                if (!attachmentPanel.isPreviewShown() && linkFetcher != null) {
                                    updateBottomPanel(true);
                                }
                            }
                            linkFetcher = null;
                            mediaHelper = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * Any fetcher still running is cancelled first, so only the most recent URL can deliver a
     * preview.
     */
    private void fetchLinkMetadata(String potentialUrl, JsonObjectListener jsonObjectListener) {
        linkFetcher = new RequestHandle();
        if (mediaHelper != null) {
            mediaHelper.cancel();
            mediaHelper = null;
        }
        mediaHelper = new LinkPreviewFetcher(new LinkPreviewCallback() {
            @Override
            public void onMetadata(LinkMetadata linkMetadata) {
                String title = linkMetadata.getTitle();
                String description = linkMetadata.getDescription();
                String url = linkMetadata.getUrl();
                String previewUrl = null;
                // If no canonical URL is reported, the typed URL is used for "url".
                // "original_address" still gets the raw reported value, which may be empty.
                if (url == null || url.isEmpty()) {
                    previewUrl = potentialUrl;
                } else {
                    previewUrl = url;
                }

                String imageUrl = linkMetadata.getImageUrl();
                linkMetadata.getMediaType();
                linkMetadata.getWidth();
                // A preview without a title counts as no preview, and the listener receives null,
                // the same as on an error.
                if (title != null && !title.isEmpty()) {
                    JSONObject info = new JSONObject();
                    JsonUtils.putString(info, "title", title);
                    JsonUtils.putString(info, "description", description);
                    JsonUtils.putString(info, "url", previewUrl);
                    JsonUtils.putString(info, "image", imageUrl);
                    JsonUtils.putString(info, "original_address", url);
                    if (jsonObjectListener != null) {
                        jsonObjectListener.onJsonObject(info);
                    }
                } else {
                    if (jsonObjectListener != null) {
                        jsonObjectListener.onJsonObject(null);
                    }
                }
            }

            @Override
            public void onError(String err) {
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(null);
                }
            }
        }, true, potentialUrl, null);
        mediaHelper.start();


    }

    private void sendSticker(StickerPanel stickerView, JSONObject sticker) {
        if (sticker == null) {
            return;
        }
        // When the sticker carries no package id, the user's sticker packages are searched by file
        // name. The first match's "id" is used if it is not empty.
        String packageID = sticker.optString("packageId");
        String fileName = sticker.optString("name");
        if (sticker.optString("packageId").isEmpty()) {
            JSONObject jStickerInPackage = ServiceManager.getInstance().userManager.findStickerByPath(fileName);
            if (jStickerInPackage != null) {
                String packageId = jStickerInPackage.optString("id");
                if (packageId != null && !packageId.isEmpty()) {
                    packageID = packageId;
                }
            }
        }

        String url = sticker.optString("url");
        String messageId = Core.INSTANCE.getMessageId();
        com.ixnenex.model.Message dbMessage = MessageFactory.create(messageId, chatModel.getId());
        MessageDetail detailMessage = new MessageDetail();

        MediaDetail media = new MediaDetail();
        media.setStickerPackage(packageID);
        String caption = "";
        media.setCaption(caption);
        dbMessage.setCaption(caption);
        dbMessage.setIsSender(true);
        dbMessage.setChatType(chatModel.getTrueChatType());
        dbMessage.setThumbImage(null);
        dbMessage.setFileName(fileName);
        media.setFileName(fileName);
        if (inputBar != null && inputBar.getReplyID() != null) {
            dbMessage.setReplyTo(inputBar.getReplyID());
            detailMessage.setReplyTo(inputBar.getReplyID());
        }
        // The event is logged before the message type is set. It records the new message id and
        // the chat user id.
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_STICKER", chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());
        dbMessage.setMsgType("sticker");
        detailMessage.setMessageType("sticker");
        detailMessage.setMedia(media);
        String body = GsonHelper.getGson().toJson(detailMessage);
        dbMessage.setMsgBody(body);
        // The own contact id is set as the sender, so group chats show this account as the author.
        String admin_name = ChatContactManager.getInstance().getOwnContact().getId();
        dbMessage.setGroupChatSender(admin_name);

        // The message is added to the visible list and prepared for sending before its local file
        // is resolved below.
        buildImageMessage(chatModel.mChat, dbMessage, false, false);

        prepareMessageForSend(dbMessage, contactAuthor);
        ServiceManager.getInstance().userManager.addRecent(sticker);

        File stickerFolder = MediaFileHelper.getTypedFile(url, "sticker", true);
        boolean stickerFileExists = stickerFolder != null && stickerFolder.exists();
        File fileFrom = MediaFileHelper.getTypedFile(url, "sticker", false);
        boolean sourceFileExists = fileFrom != null && fileFrom.exists();
        // Neither sticker file is stored locally, so the remote sticker URL becomes the local path
        // and the download callback takes over.
        if (!stickerFileExists && !sourceFileExists) {
            dbMessage.setLocalPath(ApiUrls.resolveStickersUrl(url));
            media.setLocalPath(ApiUrls.resolveStickersUrl(url));
            ChatManager.getInstance().startMessageDownload(dbMessage, true, new MediaDownloadCallback(this, messageId, dbMessage, media));
        } else if (stickerFileExists && PermissionsManager.getInstance().hasImageStorageAccess()) {
            dbMessage.setLocalPath(stickerFolder.getAbsolutePath());
            media.setLocalPath(stickerFolder.getAbsolutePath());
        } else if (PermissionsManager.getInstance().hasImageStorageAccess()) {
            dbMessage.setLocalPath(fileFrom.getAbsolutePath());
            media.setLocalPath(fileFrom.getAbsolutePath());
        }
    }

    private void removePopupView() {
        // Removal happens only while the container is still attached, so a second call after
        // removal does nothing.
        if (attachmentContainer.getParent() != null) {
            attachmentContainer.removeView(attachmentPopup);
            container.removeView(attachmentContainer);
        }
    }

    private void dismissPopup() {
        if (attachmentPopup != null) {
            inputBar.tintIcons();
            attachmentPopup.animateOut(new PopupAnimationEndListener(this));
            // The delay of 600 ms gives the out animation time to finish before the views are
            // detached.
            postDelayed(() -> removePopupView(), 600);
        }

    }

    /**
     * Dates from today and yesterday get localized words. Any other date gets day, month and year.
     */
    private String formatDateLabel(Date date) {
        if (DateFormatter.isToday(date)) return localize("today");
        else if (DateFormatter.isYesterday(date)) return localize("yesterday");
        else return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
    }

    /**
     * Nothing happens without a chat model, a non-empty chat id and a vcard.
     */
    final void updateContactFromVcard(Vcard vcard, JSONObject userJson) {
        if (chatModel == null) {
            return;
        }
        String jid = chatModel.getId();
        if (jid == null || jid.isEmpty()) {
            return;
        }
        if (vcard == null) {
            return;
        }
        // The display name from the stored user record wins. The vcard nickname is only a
        // fallback. A name equal to the bare id is never applied.
        String displayName = null;
        if (userJson != null) {
            displayName = ContactDisplay.getDisplayNameFromJson(userJson);
        }
        String fullName = vcard.getNickName();
        String bareJid = MessageHelper.stripDomain(vcard.getJid());
        UserInfo userInfo = vcard.getUserInfo();

        Contact contact = chatModel.getContact();
        if (contact == null) {
            contact = new Contact();
        }
        contact.setId(bareJid);
        if (displayName == null || displayName.isEmpty()) {
            displayName = fullName;
        }
        if (displayName != null && !displayName.equals(bareJid)) {
            contact.setName(displayName);
        }
        contact.setIsVip(vcard.isVip());
        String pictureUrl = vcard.getImage();
        // A non-empty image value is turned into a full URL. An empty value is stored as empty.
        if (!pictureUrl.isEmpty()) {
            pictureUrl = MediaTransfer.buildUrl(vcard.getImage());
        }
        contact.setPictureUrl(pictureUrl);

        // stays true unless the vcard carries an empty mobile number
        boolean isPhoneNo = true;
        if (userInfo != null) {
            if (userInfo.getMobileNo() != null) {
                String mobileNo = userInfo.getMobileNo();
                // An empty mobile number stops the chat info from refreshing. If no number is
                // known for the username either, it is fetched, and the contact info is refreshed
                // when it arrives.
                if (mobileNo == null || mobileNo.isEmpty()) {
                    isPhoneNo = false;
                    String contactId = contact.getId();
                    if (contactId != null && !contactId.isEmpty()) {
                        String username = MessageHelper.stripDomain(contactId);
                        String mobileNoTmp = Core.INSTANCE.getPhoneNumberWithUsername(username);
                        // The literal string "null" is excluded as well as an empty username.
                        if (username != null && !username.isEmpty() && !username.equalsIgnoreCase("null")) {
                            if (mobileNoTmp == null || mobileNoTmp.isEmpty()) {
                                JSONArray userInfoArray = new JSONArray();
                                userInfoArray.put(username);
                                ContactApi.getInstance().fetchMsisdnFromUid(userInfoArray, new CompletionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Contact contact = chatModel.getContact();
                                        if (contact == null) {
                                            contact = new Contact();
                                        }
                                        contact.setPhoneNumber(Core.INSTANCE.getPhoneNumberWithUsername(username));
                                        postToMainThread(() -> onPhoneNumberLoaded());
                                    }

                                    private void onPhoneNumberLoaded() {
                                        showChatInfo();
                                    }

                                    @Override
                                    public void onError(int code) {
                                    }
                                });
                            }
                        }
                    }
                }
                contact.setPhoneNumber(mobileNo);
                if (mobileNo != null && !mobileNo.isEmpty()) {
                    // The stored number for this chat id is updated only when the vcard number
                    // differs from it.
                    boolean isSameNo = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, mobileNo);
                    if (!isSameNo) {
                        Core.INSTANCE.updateMSIDN(mobileNo, MessageHelper.stripDomain(jid));
                    }
                }
                contact.setPresentationSentence(userInfo.getStatus());
            }
        }

        if (isPhoneNo) {
            postToMainThread(() -> showChatInfo());
        }

    }

    private void updateLinkPreviewLayout() {
        int w = getScreenWidth();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        attachmentPanel.setLayoutParams(params);
    }

    /**
     * The popup is removed from the overlay only after the animation ends, and only if it was
     * attached when the call started.
     */
    private void dismissPopupWithAnimation() {
        if (optionsPopup != null && optionsPopup.getParent() != null) {
            optionsPopup.animateOut(new PopupFactory.PopupAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    PopupOverlay.getInstance().removePopup(optionsPopup);
                }
            });
        }
    }

    /**
     * The full list is appended and position 0 is scrolled to. Nothing happens until both the list
     * and the adapter exist.
     */
    private void refreshMessages() {
        if (messages != null && messagesAdapter != null) {
            addMessagesToEnd(messages, true);
            messagesList.scrollToPosition(0);
        }
    }

    /**
     * Only one popup is shown at a time: the top one is dismissed before the sticker menu for this
     * message opens.
     */
    private void showMessagePopup(Message message) {
        // Dismiss any existing popups first
        PopupOverlay.getInstance().dismissTopPopup();

        // Create sticker menu view
        StickerMenuView stickerMenu = new StickerMenuView(getContext());
        stickerMenu.setData(message);
        stickerMenu.mNavigationView = this.mNavigationView;

        PopupFactory.PopupBuilder builder = PopupFactory.create(getContext());
        builder.setContent(stickerMenu);

        PopupOverlay.getInstance().showAttachment(builder.build());
    }

    private void attachFile(@NonNull JSONObject item) {
        final String path = item.optString("path");
        final long fileSize = item.optLong("fileSize");
        // Integer division rounds down to whole megabytes. A file of 104,857,599 bytes gives 99
        // and passes the "> 100" check. Only 101 MB or more is rejected.
        final long fileSizeInMb = item.optLong("fileSize") / (1024 * 1024);
        final long filePages = item.optLong("filePages");
        if (pendingJson == null) {
            pendingJson = new JSONObject();
        }
        // The pending map is keyed by path, so attaching the same path twice sends only once. A
        // path stays in the map even when the size checks below reject it.
        if (pendingJson.has(path))
            return;
        JsonUtils.putJsonObject(pendingJson, path, item);
        final String displayName = item.optString("displayName");

        boolean isVideo = isVideoFile(path);
        boolean isImage = isImageFile(path);
        boolean isAudio = isAudioFile(path);
        if (isImage) {
            JSONObject json = new JSONObject();
            JsonUtils.putObject(json, "image", Uri.parse(path));
            sendJsonMessage(json);
        } else if (isVideo) {
            sendVideo(path, false, false);
        } else if (isAudio) {
            if (fileSizeInMb > 100) {
                ChatActionController.getInstance().showMediaSizeError();
                return;
            }
            String publicPath = path;
            // Without scoped storage, the content Uri is turned into a real file path before the
            // audio is sent. With scoped storage, the Uri string is passed on unchanged.
            if (!MediaFileHelper.isScopedStorage())
                publicPath = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(path), "audio");
            sendAudioMessage(publicPath, null, true);
        } else {
            String localFilePath;
            String uid = Core.INSTANCE.getMessageId();
            MessageDetail detail = new MessageDetail();
            MediaDetail mediaDetail = MediaFileUtils.createMediaDetail("file", path, displayName);
            com.ixnenex.model.Message message = MessageFactory.create(uid, chatModel.getId());
            message.setMsgType("file");
            detail.setMessageType("file");
            message.setIsSender(true);
            message.setChatType(chatModel.getTrueChatType());
            // The loader is shown before the size and path checks. The too-large return just below
            // does not hide it; only the missing-path branch does.
            LoaderPopupView.getInstance().show();
            if (fileSizeInMb > 100) {
                ChatActionController.getInstance().showMediaSizeError();
                return;
            }
            localFilePath = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(path), "file");
            if (localFilePath == null || localFilePath.isEmpty()) {
                LoaderPopupView.getInstance().hide();
                Logger2.debug(TAG, "unable to share file with path=\n" + path);
                return;
            }
            // This is a second size limit, applied to the resolved local file, separate from the
            // 100 MB check on the reported size.
            if (MediaFileHelper.isWithinMaxSize(localFilePath)) {
                readPdfPageCount(new RequestHandle.ResultListener() {
                    @Override
                    public void onResult(String response) {

                    }
                }, localFilePath, mediaDetail);
                // The message is filled in right after fetchPdfPages is started, without waiting
                // for its response. The page count therefore comes from the item's "filePages"
                // field, not from the fetch.
                message.setLocalPath(localFilePath);

                String fileType = MediaFileHelper.getUriExtension(Uri.parse(localFilePath));
                message.setFileType(fileType);
                message.setCaption(displayName);
                message.setFileName(displayName);
                message.setFileSize(String.valueOf(fileSize));
                message.setIsUploading(1);
                message.setFileSize(String.valueOf(fileSize));
                mediaDetail.setLocalPath(localFilePath);
                mediaDetail.setFileType(fileType);
                mediaDetail.setFileSize(String.valueOf(fileSize));
                mediaDetail.setFilePages(String.valueOf(filePages));
                mediaDetail.setFileName(displayName);
                mediaDetail.setFileSize(String.valueOf(fileSize));
                mediaDetail.setCaption(displayName);
                if (inputBar != null) {
                    if (inputBar.getReplyID() != null) {
                        message.setReplyTo(inputBar.getReplyID());
                        detail.setReplyTo(inputBar.getReplyID());
                    }
                }
                detail.setMedia(mediaDetail);
                message.setMsgBody(GsonProvider.getGson().toJson(detail));
                message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

                // Sending is posted to the main thread so the list update happens on the UI
                // thread, whichever thread attachFile was called on.
                postToMainThread(() -> sendFileMessage(message));
            } else {
                ChatActionController.getInstance().showMediaSizeError();
            }
        }
    }

    private void resetPendingUpload() {
        ChatActionController cm = ChatActionController.getInstance();
        // This only clears the offline flag when the network is back. It never sets the flag.
        if (cm.isNetworkAvailable()) isOffline = false;
    }

    private void processPendingFiles() {
        if (pendingFiles != null && pendingFiles.size() > 0) {
            int size = pendingFiles.size();
            // The size is read once before the loop, so attachFile must not add to or remove from
            // pendingFiles while the loop runs.
            for (int i = 0; i < size; i++) {
                attachFile(pendingFiles.get(i));
            }
            // drop every file that has already been handled
            Iterator<String> keys = pendingJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject itemJson = pendingJson.optJSONObject(key);
                if (pendingFiles != null)
                    pendingFiles.remove(itemJson);
            }

            // The label is hidden only when every pending file was consumed.
            if (pendingFiles.size() == 0) {
                LabelContainerView.getInstance().hide();
            }

        } else {
            LabelContainerView.getInstance().hide();
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private void showAttachmentPopup() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        initAttachmentOverlay();

        if (popup == null)
            popup = new PopupFactory.PopupBuilder(getContext());
        // the bottom sheet is the contents of the attachment menu
        if (attachmentSheet == null)
            attachmentSheet = new AttachmentMenu2(getContext());

        // There are two base rows, and groups get one more. Channels configure extra items but
        // keep the row count.
        int rowCount = 2;
        if (chatModel != null) {
            if (chatModel.isGroup()) {
                attachmentSheet.showPollItem();
                rowCount += 1;
                attachmentSheet.showEventItem();
            }
            if (chatModel.isChannel()) {
                attachmentSheet.hideContactItem();
                attachmentSheet.showLinkItem();
            }
        }
        int borderMargin = dpToPx(8);
        attachmentSheet.setBorderMargin(borderMargin);
        int marginsHeight = rowCount - 1;
        int rowHeight = dpToPx(72); // Height for each row
        int rowSpacing = dpToPx(24); // Spacing between rows
        int spacingHeight = dpToPx(24); // additional spacing

        // Example with two rows: 2*72dp of rows plus 1*24dp between them is 168dp. The popup is
        // 24dp*2 taller, 216dp, to leave space above and below.
        int imageHeight = rowHeight * rowCount;
        marginsHeight *= rowSpacing;

        int expectedHeight = imageHeight + marginsHeight;

        int expectedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // builds parameters for the popup
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(expectedWidth, expectedHeight + spacingHeight * 2);
        params.setMarginEnd(borderMargin);
        params.setMarginStart(borderMargin);
        params.bottomMargin = borderMargin + dpToPx(15);
        params.gravity = Gravity.BOTTOM;

        popup.setLayoutParams(params);
        popup.setBackgroundColor(0xFFFF0000);
        attachmentSheet.setBackgroundColor(0xFF0000FF);
        // Create a solid fill background with rounded corners
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColor("bottom_sheet_bg"));
        drawable.setCornerRadius(dpToPx(16));
        attachmentSheet.attachmentListener = this;
        popup.setBackground(drawable);

        // The sheet and popup are detached from any earlier parent before being added again.
        // Otherwise re-adding a view that already has a parent would throw on a repeated open.
        attachmentSheet.removeFromParent();
        popup.setContent(attachmentSheet, getColor("bottom_sheet_bg"), dpToPx(16), expectedHeight + dpToPx(24) * 2);
        // The container is removed and then added back, so it always ends up as the topmost child
        // of the chat container.
        container.removeView(attachmentContainer);
        popup.removeFromParent();
        container.addView(attachmentContainer);
        attachmentContainer.addView(popup.getContentView());
        attachmentSheet.setBackground(drawable);
    }


    private void deleteChat(String chatId) {
        final AChat chat = ChatManager.getInstance().getChat(chatId);
        if (chat != null) {
            FireEventsManager.getInstance().onChatOpened(chat);
            ChatManager.getInstance().deleteChat(chat, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    // The chat list is reloaded after a delete. The view navigates away only if
                    // the deleted chat is the one currently shown.
                    postToMainThread(() -> ChatManager.getInstance().loadChats(list -> {
                        ChatActionController.getInstance().postChatList(list);
                        if (chatModel != null && chatModel.areEquals(chatId)) {
                            NotificationHub.notifyEvent("OPEN_CHAT_BASE");
                        }
                    }));
                }

                @Override
                public void onError(int errorCode) {
                    postToMainThread(() -> App.instance.showAlertPopup(localize("delete_chat_error")));
                }
            });
        }
    }

    /**
     * Marks a message's status as "X" and persists the change in the repository
     */
    private void markAsDeleted(com.ixnenex.model.Message msg) {
        // The status "X" is written straight to the user repository. No list or adapter update
        // happens here.
        msg.setStatus("X");
        DatabaseHub.messageRepository.updateMessage(msg);
    }

    private void refreshNavigation() {
        if (isActive) {
            showChatInfo();
            mNavigationView.showChat(chatModel);
        }
    }

    /**
     * Dispatches menu actions to the appropriate message-specific handler.
     */
    protected void handleMenuAction(String identifier, Message message) {
        if (identifier == null || message == null)
            return;
        // Identifiers that are not listed here are ignored. "delete" acts on the current
        // selection, not only on the given message.
        switch (identifier) {
            case "copy":
                copyMessageText(message);
                break;
            case "share":
                openForwardPicker(message);
                break;
            case "delete":
                deleteMessage();
                break;
            case "reply":
                replyToDbMessage(message);
                break;

            case "info":
                showMessageInfo(message);
                break;
        }
    }

    protected void sortMessages() {
        // Sort failures are only logged, and the list is left in whatever order it had.
        try {
            Collections.sort(messages, new MessageDescComparator());
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger2.error(TAG, "sortDesc exception!!");
        }
    }

    protected void deleteSelectedMessages() {
        com.ixnenex.model.Message lastDbMsg = null;
        if (chatModel != null) lastDbMsg = chatModel.getLastDbMessage();
        // The adapter is updated before the loop, and the loop still reads selectedMessages.
        // resetSelection must stay after the loop.
        messagesAdapter.delete(selectedMessages);

        List<String> pendingDeleteIds = new ArrayList<>();
        List<String> pollIdList = new ArrayList<>();
        List<String> eventIdList = new ArrayList<>();
        String uids = "";
        for (int i = 0; i < selectedMessages.size(); i++) {
            Message selected = selectedMessages.get(i);
            if (selected != null && selected.getId() != null) {
                String mid = selected.getId();
                // The chat's cached last message is flagged as deleted when it is among the
                // deleted ones.
                if (lastDbMsg != null && lastDbMsg.getMid() != null && lastDbMsg.getMid().equals(mid)) {
                    lastDbMsg.setIsDeleted(true);
                }
                if (messagesById != null) {
                    Message m = messagesById.get(mid);
                    if (m != null && messages != null) messages.remove(m);
                }
                pendingDeleteIds.add(mid);
                uids = CommonUtils.appendWithAmpersand(uids, mid);
                com.ixnenex.model.Message dbMsg = selected.getOriginalDbMessage();
                // dbMsg is assumed to be non-null for every selected message.
                if ("poll_message".equals(dbMsg.getMsgType())) {
                    JSONObject pollMsg = MessageBodyHelper.getPollMessage(dbMsg);
                    if (pollMsg != null) {
                        String pollId = pollMsg.optString("poll_id");
                        if (pollId != null)
                            pollIdList.add(pollId);
                    }
                }
                if ("event_message".equals(dbMsg.getMsgType())) {
                    JSONObject eventMsg = MessageBodyHelper.getEventMessageBody(dbMsg);
                    String eventId = eventMsg.optString("event_id");
                    String eventMsgType = eventMsg.optString("event_type");
                    // An empty event type counts as a plain event. The event id is parsed as an
                    // int notification id, so a non-numeric id throws here.
                    if (StringUtils.isNullOrEmpty(eventMsgType) || eventMsgType.equalsIgnoreCase("event_message")) {
                        if (eventId != null) {
                            eventIdList.add(eventId);
                            LocalNotifier.getInstance().cancelNotification(getContext(), Integer.parseInt(eventId));
                        }
                    }
                }

                // stop playback if this audio message is the one being played
                if ("audio".equals(dbMsg.getMsgType()) && AudioPlayer.getInstance().hasCell(dbMsg.getMid())) {
                    AudioPlayer.getInstance().clearCells();
                    AudioPlayer.getInstance().stopPlayer(true);
                }
                JSONObject multiMediaMessageMap = selected.getMultiMediaMap();
                // Grouped attachments are deleted together with their parent. The parent id is
                // skipped so it is not added twice.
                if (selected.getMessageRelativeGroupIDs() != null) {
                    JSONArray attachArray = JsonUtils.parseJsonArray(selected.getMessageRelativeGroupIDs());
                    if (attachArray != null && attachArray.length() > 0) {
                        int totalItems = attachArray.length();
                        for (int index = 0; index < totalItems; index++) {
                            String attId = attachArray.optString(index);
                            if (!attId.isEmpty()) {
                                if (multiMediaMessageMap != null && multiMediaMessageMap.has(attId)) {
                                    com.ixnenex.model.Message dbMessage = (com.ixnenex.model.Message) multiMediaMessageMap.opt(attId);
                                    if (dbMessage != null)
                                        dbMessage.setIsDeleted(true);
                                }
                                if (!attId.equalsIgnoreCase(mid)) {
                                    pendingDeleteIds.add(attId);
                                }
                            }
                        }
                        selected.setMessageRelativeGroupIDs(null);

                    }
                }
                updateLastMessageExcluding(mid);
                chatModel.removeMessage(mid);
                fetchChatMessages(mid);
            }

        }
        // The storage deletes and the tracking run after the loop, in one batch for all collected
        // ids. uids joins the ids with ampersands.
        resetSelection();
        MessageHelper.deleteMessages(pendingDeleteIds);
        DatabaseHub.linkManager.markLinksMarkDeleted(pendingDeleteIds);
        DatabaseHub.filesDatabaseManager.markFilesMarkDeleted(pendingDeleteIds);
        String[] multiarray = {uids, chatUserId};
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_USER", chatId, multiarray, getChatType());

    }

    protected void startRecording() {
        // Recording starts only when no recorder is active and permission is granted. Calling it
        // again while recording does nothing.
        if (mediaRecorder == null && PermissionsManager.getInstance().isRecordingGranted((MainActivity) getContext())) {
            Window window = ((MainActivity) getContext()).getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            audioFilePath = MediaFileHelper.getPublicFileDefault(new Date().getTime() + ".aac", "audio", true, true, true).getAbsolutePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                mediaRecorder = new MediaRecorder(getContext());
            else
                mediaRecorder = new MediaRecorder();

            // MediaRecorder requires this order: source, then format, then encoder, then output
            // file, then prepare, then start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);

            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.setOutputFile(audioFilePath);
            try {
                mediaRecorder.prepare();
                if (mediaRecorder != null)
                    mediaRecorder.start();

            } catch (final IOException e) {
                // When prepare or start fails, the recorder is kept and audio focus is still
                // requested. stopRecording then handles the cleanup.
                DebugLog.logError(e);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            AudioRouter.getInstance().requestAudioFocus();
        }
    }


    protected void downloadMedia(com.ixnenex.model.Message message) {
        // A second download is refused while the message's media is still pending.
        if (ChatManager.getInstance().isMessagePending(message.getMid())) {
            ChatActionController.getInstance().showToast(localize("media_downloading_in_progress"));
            return;
        }
        ChatMessageManager.getInstance().ensureMediaLocal(message, true, new MessageActionListener() {
            @Override
            public void onMessageChanged(com.ixnenex.model.Message msg, boolean wasAlreadyDownloaded) {
                String mediaFilePath = msg.getLocalPath();
                if (mediaFilePath != null)
                    PermissionsManager.getInstance().addImageToGalleryDefault(mediaFilePath, chatModel.getId());
                if (!wasAlreadyDownloaded)
                    ChatActionController.getInstance().showToast(localize("media_downloaded"));
                else
                    ChatActionController.getInstance().showToast(localize("media_already_downloaded"));
                resetSelection();
                notifyDataSetChanged();
            }

            @Override
            public void onEmpty() {
                App.instance.showAlertPopup(localize("failed_to_download_media"));
            }
        });
    }

    protected Message createContactMessage(AChat chat, com.ixnenex.model.Message dbMessage, boolean dateHeaders, boolean useReadStatus) {
        final ChatModel activeChat = new ChatModel();
        activeChat.mChat = chat;
        ChatModel.MessageType type = activeChat.getMessageType(dbMessage);
        // Non-contact messages return null. So do personal chats whose contact is unknown, because
        // && binds tighter than ||.
        if (activeChat.isPersonalChat() && activeChat.getContact() == null || type != ChatModel.MessageType.CONTACT)
            return null;
        Message message = convertToMessage(dbMessage);
        if (message == null) return null;
        // If the body has no contact, the message is still added, just without contact details.
        MessageDetail details = DbUtils.createGson().fromJson(dbMessage.getMsgBody(), MessageDetail.class);
        if (details != null) {
            ContactMessage contact = details.getContact();
            if (contact != null) {
                message.setContact(contact);
            }
        }
        message.setType(type);
        addMessage(dbMessage, message, dateHeaders, useReadStatus);
        return message;
    }

    protected boolean stopRecording(long maxValue, boolean showToastError) {
        if (audioFilePath == null)
            return false;

        Window window = ((MainActivity) getContext()).getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Recordings shorter than 1500 are rejected. Without a toast, the recorder is left running
        // and audio focus is kept.
        if (maxValue < 1500L) {
            if (showToastError) {
                App.instance.showAlertPopup(localize("recording_too_short"));
                cancelVoiceRecording();
            }
            return false;
        }

        // If stop throws, release is skipped and the recorder field stays set. This can happen
        // when stop follows start too closely.
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
            App.instance.showAlertPopup(localize("error_code"));
        }
        AudioRouter.getInstance().releaseAudioFocus();

        return true;
    }

    protected void markMessagesRead(List<String> uids) {
        int count = uids.size();
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            String uid = uids.get(i);
            // Null and empty ids, and the literal text "null", are dropped before the request.
            if (uid != null && !uid.isEmpty() && !uid.equalsIgnoreCase("null")) {
                list.put(uid);
            }
        }
        // Only one lookup can be in flight. A new call cancels the previous one, so only the
        // latest result refreshes the list.
        if (fetchCall != null) {
            fetchCall.cancel();
            fetchCall = null;
        }
        fetchCall = ContactApi.getInstance().fetchMsisdnFromUid(list, new CompletionCallback() {
            @Override
            public void onSuccess() {
                fetchCall = null;
                postToMainThread(() -> messagesAdapter.notifyDataSetChanged());
            }

            @Override
            public void onError(int ignored) {
                fetchCall = null;
            }
        });

    }

    protected Message createFileMessage(AChat chat, com.ixnenex.model.Message dbMessage, boolean dateHeaders, boolean useReadStatus) {
        final ChatModel activeChat = new ChatModel();
        activeChat.mChat = chat;
        ChatModel.MessageType type = activeChat.getMessageType(dbMessage);
        // This follows the same filter as createContactMessage, but for FILE messages.
        if (activeChat.isPersonalChat() && activeChat.getContact() == null || type != ChatModel.MessageType.FILE)
            return null;
        Message message = convertToMessage(dbMessage);
        if (message == null) return null;
        message.setFileName(MessageBodyHelper.getFileName(dbMessage));
        message.setFileSize(MessageBodyHelper.getFileSize(dbMessage));
        message.setType(type);
        addMessage(dbMessage, message, dateHeaders, useReadStatus);
        return message;
    }

    protected void showUnarchivePopup() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.createBuilder(context).setTexts(localize("unarchive_chat"), localize("unarchive_question"), localize("unarchive_popUp_chat"), localize("cancel")).setListener(new PopupFactory.PopupListener2() {
            @Override
            public void onPositive(PopupFactory.PopupItem item) {
                // Unarchiving persists the chat, refreshes the list and clears the local archived
                // flag. Cancel does nothing.
                ChatManager.getInstance().persistChat(chatModel.mChat);
                ChatManager.getInstance().refreshChatsView();
                ChatActionController.getInstance().refreshMain();
                chatArchived = false;
                EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_UNARCHEIVE_CHAT", chatId, new String[]{chatUserId}, getChatType());
            }

            @Override
            public void onNegative(PopupFactory.PopupItem item) {
            }

        }).build());
    }

    protected void refreshChatInBackground() {
        // The field is copied to a local first, so a concurrent change cannot slip in between the
        // null check and its use.
        ChatModel chat = chatModel;
        if (chat == null)
            return;
        String id = chat.getId();
        if (id == null || id.isEmpty())
            return;
        // The vCard is loaded on the shared executor, off the main thread.
        ChatActionController.executor.execute(() -> loadVcard(id));
    }
    private JSONObject menuJson;


    protected Message buildUserChangeNumberMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        // Handles only "user_change_number" messages in a Chat, and returns null for everything
        // else, so callers can try the other builders in turn.
        if (!(jsonChat instanceof Chat) || jsonMessage == null || jsonMessage.getMsgType() == null || !jsonMessage.getMsgType().equals("user_change_number"))
            return null;

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;

        Contact msgContact = MessageBodyHelper.resolveSender(jsonMessage);
        String msgText = jsonMessage.getMsgText();
        // Matches numbers written as "+" and four groups of digits, such as "+1 555 123 4567".
        // Each match is replaced by the sender's current name.
        String matchingPattern = "\\+\\d+\\s\\d+\\s\\d+\\s\\d+";

        if (msgContact != null && msgText != null)
        {
            String contactName = msgContact.getName();
            if (contactName != null)
                msgText = msgText.replaceAll(matchingPattern, contactName);
        }

        Message lMessage = convertToMessage(jsonMessage);
        if (lMessage == null)
            return null;

        lMessage.setText(msgText);

        addMessage(jsonMessage, lMessage, addLast, sort);

        return lMessage;
    }

    /** Hands the messages queued under the given timestamp id over on the main thread and drops them from the queue. */
    protected void flushPendingMessagesFor(final String mid, final String chatId) {

        if (mid == null || chatId == null || messagesById == null) return;
        Long timeInSeconds = null;
        if (JsonUtils.isLong(mid)) {
            timeInSeconds = Long.parseLong(mid);
        }

        if (timeInSeconds == null) return;

         if (messagesByDate == null || !messagesByDate.containsKey(timeInSeconds)) return;

            // The group is read before its key is removed. The posted task keeps its own reference
            // to the list, so removing the entry does not empty what the main thread will mark.
            final List<com.ixnenex.model.Message> group = messagesByDate.get(timeInSeconds);

            postToMainThread(() -> markMessagesDeleted(group, chatId));
            // The entry is removed right after posting, so a second call with the same id finds
            // nothing and does not mark the group twice.
            messagesByDate.remove(timeInSeconds);

    }

    protected void restoreDraft() {

        if(chatModel == null) return;
        boolean restored = false;

        // A message left ready to send takes priority over the saved draft. It is cleared once
        // restored, so it is applied only once.
        if(this.chatModel.mChat != null && this.chatModel.mChat.getReadyToSendMessage()!= null) {

            this.editedMessage = this.chatModel.mChat.getReadyToSendMessage();

            if(editedMessage != null && "text".equals(editedMessage.getMsgType())){
                String message = editedMessage.getMsgText();
                if(message != null && !message.isEmpty()) {
                    this.inputBar.setText(message);
                    focusInput(true);

                    restored = true;
                    this.chatModel.mChat.setReadyToSendMessage(null);
                }

            }
        }

        // Falls back to the stored draft for this chat id, which may replace the input with null
        // or empty text.
        if (!restored){

            String id = this.chatModel.getId();
            String message = ChatManager.getInstance().getDraftMessage(id);

            updateLinkPreviewLayout();

            this.inputBar.setText(message);
        }
    }


    protected Message buildImageMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;
        ChatModel.MessageType msgType = newChatModel.getMessageType(jsonMessage);
        if (newChatModel.isPersonalChat() && newChatModel.getContact() == null)
            return null;

        if(msgType == ChatModel.MessageType.PICTURE || msgType == ChatModel.MessageType.STICKER) {
            Message lMessage = convertToMessage(jsonMessage);
            if (lMessage == null)
                return null;

            String fileName = MessageBodyHelper.getFileName(jsonMessage);
            String filePath = MessageBodyHelper.getFileUrl(jsonMessage);

            // A local file is looked up only when the stored url equals the file name, ignoring
            // case. A full remote url is used as it is.
            if(PermissionsManager.getInstance().hasImageStorageAccess() && fileName !=null && !fileName.isEmpty() && fileName.equalsIgnoreCase(filePath)) {

                String fileEnding = fileName.endsWith(".gif") ? "gif" : null;

                // prefer a locally stored copy of the gif over the remote url
                if(fileEnding != null) {
                    File typedFile =  MediaFileHelper.getTypedFile(fileName, "image", false);
                    // The typed file is checked before the sd-card file, so the first one that
                    // exists wins.
                    File sdCardFile =  MediaFileHelper.getTypedFile(fileName, "image", true);

                    if (typedFile != null && typedFile.exists())
                        filePath = typedFile.getAbsolutePath();
                    else if (sdCardFile != null && sdCardFile.exists())
                        filePath = sdCardFile.getAbsolutePath();
                }


            }

            lMessage.setImageUrl(filePath);

            lMessage.setFileSize(jsonMessage.getFileSize());

            if("sticker".equals(jsonMessage.getMsgType()))
                lMessage.setType(ChatModel.MessageType.STICKER);
            else
                lMessage.setType(ChatModel.MessageType.PICTURE);

            mapMessage(jsonMessage, lMessage);

            if (messages == null)
                messages = new ArrayList<>();
            if (dbMessages == null)
                dbMessages = new ArrayList<>();

            // Older messages loaded with addLast false are also recorded in dbMessages. Newly
            // arriving ones are not.
            if (!addLast)
                dbMessages.add(jsonMessage);

            addMessage(jsonMessage, lMessage, addLast, sort);

            return lMessage;
        }

        return null;
    }
    /**
     * Clears selection state and rebuilds the menu json, so a new selection starts empty.
     */
    protected void resetSelection() {
        menuJson = new JSONObject();
        inSelectionMode = false;
        popOverShown = false;
        messagesAdapter.unselectAllItems();
    }

    protected Message buildLocationMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;

        ChatModel.MessageType msgType = newChatModel.getMessageType(jsonMessage);
        if (newChatModel.isPersonalChat() && newChatModel.getContact() == null)
            return null;

        if(msgType == ChatModel.MessageType.LOCATION) {
            Message lMessage = convertToMessage(jsonMessage);
            if (lMessage == null)
                return null;

            JSONObject location = MessageBodyHelper.getLocation(jsonMessage);
            if(location != null)
            {
                // optDouble gives NaN for a missing key, so a location without coordinates stores
                // NaN values.
                double longitude = location.optDouble("longitude");
                double latitude = location.optDouble("latitude");
                lMessage.setLocationCoordinates(longitude, latitude);
            }

            lMessage.setType(msgType);

            addMessage(jsonMessage, lMessage, addLast, sort);

            return lMessage;
        }

        return null;
    }
    protected void onMessageStatusUpdate(Object data)
    {
        Logger2.debug(TAG, "inside updateChatCheck before if");
        if (data instanceof JSONObject)
        {
            Logger2.debug(TAG, "inside updateChatCheck=" + data.toString());
            JSONObject json = (JSONObject)data;
            // Only updates that carry both a chat and a message id are handled. The status is
            // applied to the open chat's id, not the id in the payload.
            if (json.has("chat") && json.has("messageId"))
            {
                ((AChat) json.opt("chat")).getId();
                String messageId = json.optString("messageId");
                String messageStatus = json.optString("messageStatus");

                if(chatModel == null) {
                    Logger2.error(TAG, "-->ChatModel is null!!!");
                    return;
                }
                String ChatId= chatModel.getId();

                if(ChatId == null) {
                    Logger2.error(TAG, "--->ChatID is null!!!");
                }
                else {
                    Logger2.error(TAG, "--->ChatID= " + ChatId);
                }

                onMessageStatusReceived(ChatId, messageId, messageStatus);
            }
        }
    }


    /**
     * Scrolls to the bottom after focusing so the input and the newest messages stay in view.
     */
    protected void focusInput(boolean focus)
    {
        inputBar.setTextFocus(focus);
        scrollView.arrowScroll(View.FOCUS_DOWN);
    }

    protected void pushLastDbMessage(AChat jsonChat) {
        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;

        // Pushes the chat's last database message at the end without adding it to dbMessages, and
        // sorts it into place.
        pushMessage(jsonChat, newChatModel.getLastDbMessage(), false, true);
    }

    protected void updateLastMessageExcluding(String messageId) {

        com.ixnenex.model.Message msg = chatModel.getLastDbMessageExcludeMessageId(messageId);
        // Security notices never become the chat's last message. The replacement is written to the
        // model, the stored recent entry and the managed chat so they stay in line.
        if (msg != null && !"chat_security_message".equals(msg.getMsgType())) {
            chatModel.mChat.setLastDbMessage(msg);

            RecentChatManager recentChatManager = DatabaseHub.recentChatManager;
            Recent recent = recentChatManager.findRecent(chatModel.getId());
            if (recent != null) {
                recent.setLastMessage(msg.getAllMessageInfo());
                recentChatManager.saveRecent(recent);
            }
            AChat protectedChat = ChatManager.getInstance().getChat(chatModel.getId());
            if(protectedChat != null)
                protectedChat.setLastDbMessage(msg);
        }
    }

    protected void showMessageInfo(Message message)
    {
        dialogHelper = new MessageStatusView(getContext());
        setNavigationViewItemState(dialogHelper, true);
        BusSingleton.INSTANCE.postAction(ServiceMessages.getMessageStatusDetail(message.getId()));
        dialogHelper.showMessage(message, chatModel != null ? chatModel.mChat : null);

        App app = App.instance;
        app.logMissedCallEvent("View_MessageInfo");
    }
    protected void onNewChatMessage(Object data) {
        if(this.mNavigationView != null)
            this.mNavigationView.logNavigationEvent("pushNewChatMessage");

        if (!(data instanceof AChat))
            return;
        // Requires chatModel to be set. An update for any other chat returns early.
        if (chatModel.mChat == null)
            return;

        AChat jsonChat = (AChat) data;
        jsonChat.getId();
        String chatId = chatModel.getId();
        if (!chatModel.areEquals(chatId))
            return;

        List<com.ixnenex.model.Message> jsonMessages = jsonChat.getDataBaseMessages();

        com.ixnenex.model.Message lastMessage = null;
        com.ixnenex.model.Message securityMessage = null;

        if (jsonMessages != null && jsonMessages.size() > 0) {

            for (com.ixnenex.model.Message msg : jsonMessages) {
                String messageType = msg.getMsgType();
                if ("chat_security_message".equals(messageType)) {
                    securityMessage = msg;
                    break;
                }
            }

            // The last element of the list is treated as the newest message.
            lastMessage = jsonMessages.get(jsonMessages.size() - 1);

            Contact sender = getContactFromMessage(lastMessage);

            boolean pendingActions = ChatActionController.getInstance().isLaunching();

            // The "S" receipt is sent only when there are no pending chat actions, the message is
            // not a group event, it came from someone else, and no call is active in the
            // background.
            if (!pendingActions && !MessageBodyHelper.isGroupEvent(lastMessage) && sender != null && !chatModel.isSelf(sender) && !App.instance.isCallActiveInBackground()) {
                sendHashedMessage(lastMessage, "S");
            }
        }
        // Incremented for every accepted update, even when the batch was empty.
        ++lastSeenTime;

        // keep the security notice from being dated after the newest message
        if (lastMessage != null && lastMessage.getMsgTime() != null && securityMessage != null) {
            String lastMsgTimeStr = lastMessage.getMsgTime();
            String securityMsgTimeStr = securityMessage.getMsgTime();
            Date lastMsgTime = null, securityMsgTime = null;

            if (JsonUtils.isLong(lastMsgTimeStr))
                lastMsgTime = new Date(Long.parseLong(lastMsgTimeStr) / 1000);
            if (JsonUtils.isLong(securityMsgTimeStr))
                securityMsgTime = new Date(Long.parseLong(securityMsgTimeStr) / 1000);
            if (lastMsgTime != null && lastMsgTime.before(securityMsgTime))
                securityMessage.setMsgTime(lastMessage.getMsgTime());
        }

        jsonChat.setLastDbMessage(lastMessage);
        pushLastDbMessage(jsonChat);
        sortMessagesByDate();

        String messageId = lastMessage != null ? lastMessage.getMid() : null;
        searchChatMessages(messageId);
    }

    protected Message buildContactChangedMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        JSONObject messageObj = MessageBodyHelper.parseBody(jsonMessage);
        if(messageObj == null) return null;

        // && binds tighter than ||, so "deprecated_chat" messages are checked even when they are
        // channel messages, while "notification" only counts for non-channel messages.
        if(!jsonMessage.isChannelMessage() && "notification".equalsIgnoreCase(jsonMessage.getMsgType()) || "deprecated_chat".equalsIgnoreCase(jsonMessage.getMsgType())) {

            String msgText = messageObj.optString("message");

            if(msgText != null && msgText.equalsIgnoreCase("payment_block_sender_message"))
            {
                return pushPaymentBlockMessage(jsonChat, jsonMessage, addLast, sort);
            }
        }

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;
        ChatModel.MessageType msgType = newChatModel.getMessageType(jsonMessage);
        // Broadcast chats never show contact-changed notices.
        if (newChatModel.isBroadcast())
            return null;

        if(msgType == ChatModel.MessageType.NOTIFICATION_MESSAGE) {

            Contact contact = getContactFromMessage(jsonMessage);
            // Notices about the current user, or about a contact without an id, are not shown.
            if(contact == null || contact.getId() == null || ChatContactManager.getInstance().isCurrentUser(contact))
                return null;

            Message message = convertToMessage(jsonMessage);
            if (message == null)
                return null;

            String msgText = messageObj.optString("message");

            // Strips control and format characters, such as direction marks, before the text is
            // used as the fallback.
            if(msgText != null)
                msgText = msgText.replaceAll("[\\p{C}]", "");

            String contctId = contact.getId() != null && !contact.getId().equals("null") ? contact.getId() : Core.INSTANCE.getUsername();

            // org.json optString returns "" for a missing key, so these values are not null and a
            // missing number is replaced with an empty string.
            String newNumber = messageObj.optString("mobile_number");
            String oldNumber = messageObj.optString("previousMobileNumber");
            String template = localize("contact_changed_number");

            if(newNumber != null && oldNumber != null)
            {
                String contactName = ContactDisplay.getDisplayName(contact);
                if(StringHelper.isNullOrEmptyString(contactName))
                    contactName = ChatContactManager.getInstance().getDisplayName(oldNumber, contctId);

                if(contactName == null)
                    contactName = "";

                // An id that is missing or the literal "null" means the change was the user's own,
                // so the first-person template is used.
                if(contact.getId() == null || contact.getId().equals("null")) {
                    contactName = localize("you");
                    template = localize("my_number_changed");
                }

                // In right-to-left layouts, the name and numbers are wrapped in left-to-right
                // marks so that digits and "+" stay in order.
                if (isRtlLayout()) {
                    contactName = CommonUtils.addLtrMark(contactName);
                    oldNumber = CommonUtils.addLtrMark(CommonUtils.formatPhoneNumber(oldNumber));
                    newNumber = CommonUtils.addLtrMark(CommonUtils.formatPhoneNumber(newNumber));
                }

                msgText = template
                        .replace("$user", contactName)
                        .replace("$oldNumber", oldNumber)
                        .replace("$newNumber", newNumber);
            }

            message.setText(msgText);
            message.setType(msgType);

            addMessage(jsonMessage, message, addLast, sort);

            return message;
        }

        return null;

    }

    /**
     * Returns the index of the first shown message that is older than this one, or -1 when the
     * list is empty or no message is older. msgTime must be a numeric string, otherwise
     * Long.parseLong throws NumberFormatException.
     */
    protected int findInsertPosition(com.ixnenex.model.Message jsonMessage) {
        if (messages == null || messages.size() <= 0)
            return -1;
        int count = messages.size();
        int index = -1;
        Date lastmessageTime = new Date(Long.parseLong(jsonMessage.getMsgTime()));
        for (int i = 0; i < count; i++)
        {
            if (lastmessageTime.after(messages.get(i).getCreatedAt()))
            {
                index = i;
                break;
            }
        }
        return index;
    }
    protected Message buildPaymentMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;
        ChatModel.MessageType msgType = newChatModel.getMessageType(jsonMessage);
        if (newChatModel.isPersonalChat() && newChatModel.getContact() == null)
            return null;

        if(msgType == ChatModel.MessageType.CHAT_PAYMENT_MESSAGE) {
            Message lMessage = convertToMessage(jsonMessage);
            if (lMessage == null)
                return null;

            lMessage.setType(msgType);

            addMessage(jsonMessage, lMessage, addLast, sort);

            return lMessage;
        }

        return null;
    }

    protected void markChatAsRead() {
        if (chatModel != null) {

            // The badge is reduced by the unread count before that count is reset to zero.
            // Swapping these lines would consume nothing.
            ChatManager.getInstance().consumeBadge(chatModel.mChat.getUnreadCount());

            chatModel.mChat.setUnreadCount(0);
            // Runs on the global queue so the history work stays off the calling thread.
            QueueRegistry.globalQueue.execute(() -> clearChatHistory());

            AChat pChat = ChatManager.getInstance().getChat(chatModel.getId());
            if (pChat != null)
                pChat.setUnreadCount(0);

            // Seen receipts are sent only while connected. Otherwise only the local counts are
            // cleared.
            if (chatModel.getId() != null && XMPPClient.INSTANCE.isXMPPConnected()) {
                ChatController.getInstance().markMessagesSeenAsync(chatModel.getId());
            }
        }
    }

    protected Message buildSecurityMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        // At most one security notice is built per chat view.
        if(isSecurityExsit())
            return null;

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;

        ChatModel.MessageType msgType = newChatModel.getMessageType(jsonMessage);
        if (newChatModel.isPersonalChat() && newChatModel.getContact() == null)
            return null;

        if(msgType == ChatModel.MessageType.CHAT_SECURITY_MESSAGE) {
            Message lMessage = convertToMessage(jsonMessage);
            if (lMessage == null)
                return null;

            lMessage.setType(msgType);

            addMessage(jsonMessage, lMessage, addLast, sort);

            return lMessage;
        }

        return null;
    }

    protected void openProfile() {
        FireEventsManager.getInstance().onChatUpdated(chatModel.mChat);
        JSONObject params = new JSONObject();

        JsonUtils.putString(params, "chatId", chatModel.getId());
        JsonUtils.putObject(params, "mIsLastSeenAuthorized", chatModel.isLastSeenAuthorized());
        // A contact is attached only for one-to-one chats.
        if (chatModel.getChatType() == ChatModel.ChatType.PERSON) {
            JsonUtils.putObject(params, "contact", chatModel.getContact());
        }

        NotificationHub.dispatch("VIEW_PROFILE_INFO", params);
    }

    /**
     * Returns the view's top-left corner in window coordinates.
     */
    protected Point getLocationInWindow(View view) {
        int[] i = new int[2];
        view.getLocationInWindow(i);
        return new Point(i[0], i[1]);
    }

    protected Message buildTextMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;

        ChatModel.MessageType msgType = newChatModel.getMessageType(jsonMessage);
        if (newChatModel.isPersonalChat() && newChatModel.getContact() == null)
            return null;

        if(msgType == ChatModel.MessageType.TEXT) {
            Message lMessage = convertToMessage(jsonMessage);
            if (lMessage == null)
                return null;

            lMessage.setText(jsonMessage.getMsgText());
            lMessage.setType(msgType);

            addMessage(jsonMessage, lMessage, addLast, sort);

            return lMessage;
        }



        return null;
    }

    /** Collapses groups of four or more messages sent at the same time into their first message. */
    protected void groupMultiMediaMessages(List<Message> messages) {

        if (messagesByDate == null || messagesByDate.size() <= 0) return;

        Set<Long> keys = messagesByDate.keySet();

        for (Long timeSeconds : keys) {

            List<com.ixnenex.model.Message> sameTimeMessages = messagesByDate.get(timeSeconds);

            if (sameTimeMessages != null && sameTimeMessages.size() >= 4) {

                String primaryMid = sameTimeMessages.get(0).getMid();
                // The first message of the group is the one kept. If it is not in messagesById,
                // the others are still removed, but no map is built for them.
                Message primaryMessage = messagesById.get(primaryMid);

                JSONArray relativeIDs = new JSONArray();

                JSONObject addedIds = new JSONObject();

                if(messagesById!=null) {
                    int mapSize = messagesById.size();
                    int groupSize = sameTimeMessages.size();

                }
                for (com.ixnenex.model.Message other : sameTimeMessages) {

                    String otherMID = other.getMid();

                    if (messagesById == null || !messagesById.containsKey(otherMID)) continue;

                    Message matchingMessage = messagesById.get(otherMID);
                    if (matchingMessage == null || primaryMid == null || otherMID == null) continue;

                    com.ixnenex.model.Message matchingDBMessage = matchingMessage.getOriginalDbMessage();

                    // The kept message is matched by id, ignoring case. Only the other messages
                    // are removed.
                    boolean isDiffrent = !primaryMid.equalsIgnoreCase(otherMID);

                    if (isDiffrent) {
                        if (this.messages != null) {
                            // Removes from both the field and the passed list, which may be two
                            // different lists. When they are the same list, the second remove
                            // finds nothing.
                            this.messages.remove(matchingMessage);
                        }

                        if (messages != null) {
                            messages.remove(matchingMessage);
                        }
                    }


                    if (primaryMessage != null) {

                        JSONObject multiMediaMap = primaryMessage.getMultiMediaMap();
                        if (multiMediaMap == null)
                            multiMediaMap = new JSONObject();

                        JsonUtils.putObject(multiMediaMap, otherMID, matchingDBMessage);
                        primaryMessage.setMultiMediaMap(multiMediaMap);

                        // addedIds stops a duplicate mid from appearing twice in relativeIDs. The
                        // multi-media map is keyed by mid, so a duplicate just overwrites its
                        // entry.
                        if (!addedIds.has(otherMID)) {
                            JsonUtils.putObject(addedIds, otherMID, matchingDBMessage);
                            relativeIDs.put(otherMID);
                        }
                    }
                }

                if(primaryMessage != null)
                    primaryMessage.setMessageRelativeGroupIDs(relativeIDs.toString());
            }
        }
    }

    protected Message buildVideoMessage(AChat jsonChat, com.ixnenex.model.Message jsonMessage, boolean addLast, boolean sort) {

        ChatModel newChatModel = new ChatModel();
        newChatModel.mChat = jsonChat;
        ChatModel.MessageType msgType = newChatModel.getMessageType(jsonMessage);
        if (newChatModel.isPersonalChat() && newChatModel.getContact() == null)
            return null;

        if (msgType == ChatModel.MessageType.VIDEO) {

            // A video that belongs to an existing multi-media group updates that group's row, and
            // null is returned so no separate row is added.
            Message lMessage = mergeMultiMediaMessage(jsonMessage);
            if (lMessage != null) {
                this.messagesAdapter.update(lMessage);

                return null;
            }

            lMessage = convertToMessage(jsonMessage);
            if (lMessage == null) return null;

            String videoPath = MessageBodyHelper.getFileUrl(jsonMessage);

            lMessage.setVideoPath(videoPath);

            lMessage.setFileSize(MessageBodyHelper.getFileSize(jsonMessage));

            lMessage.setType(msgType);

            // As with images, only older messages loaded with addLast false are kept in
            // dbMessages.
            if (dbMessages == null) dbMessages = new ArrayList<>();
            if (!addLast) dbMessages.add(jsonMessage);

            addMessage(jsonMessage, lMessage, addLast, sort);

            return lMessage;
        }

        return null;
    }
    protected boolean isPanelActive;
    protected Runnable scheduledTask;
    protected Runnable delayedTask;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        lastScrollIndex = -1;
        Date startTime = new Date();
        this.backgroundImage = new ImageView(context);
        this.backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(this.backgroundImage);
        this.fileHelper = new DelayedRunner();
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.addView(this.contentLayout);
        this.container = new FrameLayout(context);
        this.contentLayout.addView(this.container);
        this.messagesList = new MessagesList(context);
        this.messagesList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Each scroll state change works out again whether the list can still scroll down. The
        // counter button shows only while the list is not at the bottom.
        this.messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isScrolling = true;
                hasPendingUpload = true;
                if (!recyclerView.canScrollVertically(1)) {
                    bottomBar.hide();
                    isAtBottom = true;
                } else {
                    bottomBar.show();
                    isAtBottom = false;
                }
                Logger2.debug(ChatView.TAG, "newState=" + newState);
                // State 0 is RecyclerView.SCROLL_STATE_IDLE. isScrolling is cleared only after
                // onIdleState has run.
                if (newState == 0) {
                    Logger2.debug("-----", "end");
                    onIdleState();
                    isScrolling = false;
                } else {
                    onScrollingState();

                }


            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll movement clears the current search target and closes an open popover.
                ChatContactManager.getInstance().setCurrentQuery(null);
                dismissPopOver();
            }


        });
        // This content checker accepts every message and every content type.
        this.holderConfig = new MessageHolders.ContentChecker() {
            @Override
            public boolean hasContentFor(ChatMessage2 message, byte type) {
                return true;
            }
        };
        Logger2.debug("TIMING", "init.mMessageList: " + (new Date().getTime() - startTime.getTime()));
        Core core = Core.INSTANCE;
        String jid = core.getJID();
        String profileName = AppPreferences.instance.getJsonString("profile_name");
        String currentMsisdn = core.getCurrentMSIDN();
        Logger2.debug("TIMING", "init.null Profile: " + (new Date().getTime() - startTime.getTime()));
        this.author = new Author();
        this.author.setId(jid);
        this.author.setName(profileName);
        this.author.setPhoneNumber(currentMsisdn);
        // The adapter is keyed by the own JID, so it can tell sent messages from received ones.
        // For that reason the author has to be built first.
        this.messagesAdapter = new ChatMessagesAdapter<>(this.author.getId(), this.getMessageHolders(), null);
        // The adapter and this view are shared through the ChatContactManager singleton, so other
        // code can reach the chat that is currently open.
        ChatContactManager.getInstance().messagesAdapter = this.messagesAdapter;
        ChatContactManager.getInstance().chatView = this;
        this.messagesAdapter.setOnMessageClickListener(this);
        this.messagesAdapter.enableSelectionMode(this);
        this.messagesAdapter.setDateHeadersFormatter(this::formatDateLabel);
        this.messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setVisibleItemChangeListener(this);
        this.messagesList.setAdapter(this.messagesAdapter);
        this.container.addView(this.messagesList);
        this.container.setClipChildren(false);
        this.initMenuView();
        this.scrollView = new NestedScrollView(context);
        this.contentLayout.addView(this.scrollView);
        this.inputBar = new ChatInputBar(context);
        this.styleInputBar(this.inputBar, new GradientDrawable());

        // Rich content from the keyboard, such as images or GIFs, is only handled once media
        // permission has been granted.
        inputBar.messageInput.getInputField().setKeyBoardInputCallbackListener(new TagEditText.KeyboardInputCallback() {
            @Override
            public void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
                    @Override
                    public void onResult(boolean status) {
                        if (status) {
                            if (inputContentInfo != null) {
                                Uri contentUri = inputContentInfo.getContentUri();
                                if (contentUri != null) {
                                    String authority = contentUri.getAuthority();
                                    // Content coming from outside the app's own storage is copied locally first
                                    boolean isExternal = !MediaStorageUtils.isMediaDocumentUri(contentUri) && !MediaStorageUtils.isExternalStorageDocumentUri(contentUri) && !MediaStorageUtils.isDownloadsDocumentUri(contentUri) && !MediaStorageUtils.isMediaDocumentUri(contentUri) && !"net.samplemsg.main".equalsIgnoreCase(authority) && !"samplemsg".equalsIgnoreCase(authority);
                                    if (authority != null && isExternal) {
                                        if (MediaFileHelper.isScopedStorage()) {
                                            Uri localUri = MediaStorageUtils.getInstance().copyAndGetLocalPath(contentUri, "image", true);
                                            if (localUri != null) {
                                                contentUri = localUri;
                                            }
                                        } else {
                                            String localPath = MediaFileHelper.copyToLocalWithName(contentUri, "image", MediaFileHelper.getNameAfterSlash(contentUri.toString()));
                                            if (localPath != null) {
                                                contentUri = Uri.parse(localPath);
                                            }
                                        }
                                    }

                                    if (contentUri != null) {
                                        JSONObject payload = new JSONObject();
                                        JsonUtils.putObject(payload, "image", contentUri);
                                        showImagePreview(payload, false);
                                    }
                                }
                            }
                        }
                    }



                });
            }
        });

        // Clipping is turned off so that children such as the raised input bar and the counter
        // button can draw outside their own bounds.
        this.setClipChildren(false);
        this.scrollView.addView(this.inputBar);
        this.messages = new ArrayList<>();
        this.dbMessages = new ArrayList<>();
        this.messageMapping = new HashMap<>();
        this.messagesById = new HashMap<>();
        this.setBackgroundResource(ThemeHelper.getThemedIcon("background_chat"));
        this.bottomBar = new CounterCell(context);
        this.bottomBar.setCounterText("");
        this.bottomBar.getButton().setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                scrollToLatest();
            }
        });
        this.bottomBar.hide();
        this.container.addView(this.bottomBar);
        this.layoutChildren();
        BusSingleton.INSTANCE.postAction(ServiceMessages.getWallpaper());
        this.inputBar.messageInput.getInputField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                onInputTextChanged(charSequence, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                onInputTextChanged2(charSequence, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                onInputCleared(s);
            }
        });
        this.handler = new Handler(Looper.getMainLooper());
        this.setBackgroundColor(this.getColor("chat_input"));
        Logger2.debug("TIMING", "init. ChatView: " + (new Date().getTime() - startTime.getTime()));
        // A single thread, so any work given to this executor runs one task at a time, in the
        // order it was submitted.
        this.executor = Executors.newSingleThreadExecutor();
    }

    protected void onStickersPressed(boolean closeInput) {
        if (this.checkBlockedContact(true, false)) {
            return;
        }
        if (this.isPanelActive) {
            this.dismissAttachmentPopup();
        }
        this.postDismissPopup();
        this.openStickers(closeInput);
    }

    /**
     * Last seen is skipped for groups, broadcasts and channels. Be aware that isChannel is
     * evaluated even when chatModel is null.
     */
    protected void refreshLastSeen() {
        ChatModel model = this.chatModel;
        if (model != null && (model.isGroup() || this.chatModel.isBroadcast()) || this.chatModel.isChannel()) {
            return;
        }
        boolean lastSeenEnabled = AccountManager.getInstance().isLastSeenHidden();
        // While XMPP is not connected, only the chat info stored locally is shown again, and only
        // when the view is active.
        if (!XMPPClient.INSTANCE.isXMPPConnected()) {
            if (this.isOnScreen) {
                this.showChatInfo();
            }
            return;
        }
        ChatModel currentModel = this.chatModel;
        if (currentModel == null) {
            return;
        }
        if (lastSeenEnabled && currentModel != null && currentModel.getChatType() == ChatModel.ChatType.PERSON) {
            this.checkLastSeen();
        }
    }

    /**
     * Focus and the keyboard are released before the sticker panel opens, so that the two do not
     * fight over the bottom inset.
     */
    protected void openStickers(boolean closeInput) {
        this.focusInput(false);
        this.closeKeyboard(true);
        this.inputBar.attachmentContainer.setStickerPanelVisible(true);
        ChatView external = this;
        this.inputBar.attachmentContainer.setStickersDelegate((panel, sticker) -> external.sendSticker(panel, sticker));
        if (closeInput) {
            this.inputBar.attachmentContainer.closeStickerPanel();
        } else {
            this.inputBar.attachmentContainer.openStickerPanel();
        }

        // isVisible is set only when the panel was not already showing.
        if (!this.inputBar.isAttachmentsVisible()) {
            this.isVisible = true;
        }

        this.inputBar.showAttachments();
    }

    /**
     * onlineStatus is given in seconds. A value above 0 means the contact was last seen that many
     * seconds ago. For example, 120 gives the current time minus 120000 ms. A value of 0 means the
     * contact is online now. A negative value leaves the status pending, unless the contact is
     * blocked.
     */
    protected void updateOnlineStatus(long onlineStatus, boolean force) {
        if (this.mNavigationView == null) return;
        if (this.chatModel != null && !this.chatModel.isChannel() && !this.chatModel.isGroup() && !this.chatModel.isBroadcast() && !this.chatModel.isBot()) {

            this.mNavigationView.setChatStatusHidden(false);
            if (onlineStatus > 0)
            {
                this.chatModel.setIsOnline(false);
                this.setLastOnline(System.currentTimeMillis() - onlineStatus * 1000);
                Logger2.error(TAG, "Last seen from XMPP is correct!!!");
            }
            else if (onlineStatus==0)
            {
                //online
                this.chatModel.setIsOnline(true);
                this.setLastOnline(0);
                Logger2.error(TAG, "Contact is online!!");
            }
            else {
                this.mNavigationView.setChatStatusHidden(!com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isContactBlocked(this.chatModel.getId()));
                Logger2.error(TAG, "Last seen from XMPP is lower or equal to zero!!!");
            }
        }
    }
    /**
     * The message is looked up by its stored object, so the callback only has effect if this exact
     * object was passed to mapMessage before. If the UI message is no longer in the list, indexOf
     * yields -1, and that value is passed on to notifyItemChangedLater as it is.
     */
    protected void onUploadFinished(com.ixnenex.model.Message dbMessage, boolean uploadSuccess, CoreResult result, ErrorResponse error) {
        if (this.messageMapping != null && this.messageMapping.containsKey(dbMessage)) {
            Message uiMessage = this.messageMapping.get(dbMessage);
            int position = this.messages.indexOf(uiMessage);
            uiMessage.setUploading(false);
            this.notifyItemChangedLater(position);
        }

    }

    /**
     * This view is registered for each hub event, the instant message manager and the core
     * messages observer. Every one of these registrations needs a matching removal, or this view
     * will keep receiving events.
     */
    protected void registerObservers() {
        NotificationHub.addListener("NOTIFY_CHATS_CHANGED", this);
        NotificationHub.addListener("NOTIFY_FILE_SELECTED", this);
        NotificationHub.addListener("REFRESH_CHAT_MESSAGES", this);
        NotificationHub.addListener("EXTERNAL_STORAGE_GRANTED", this);
        NotificationHub.addListener("UPDATE_WALLPAPER", this);
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        NotificationHub.addListener("CONTACT_PRESENCE_CHANGED", this);
        NotificationHub.addListener("CONTACT_IS_TYPING", this);
        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("CLEAR_CHAT", this);
        NotificationHub.addListener("APP_STATE_CHANGED", this);
        NotificationHub.addListener("XMPP_AUTHENTICATED", this);
        NotificationHub.addListener("REFRESH_LAST_SEEN", this);
        NotificationHub.addListener("XMPP_CONNECTION_CHANGE", this);
        NotificationHub.addListener("DELETE_CHAT", this);
        NotificationHub.addListener("REFRESH_STICKERS", this);
        NotificationHub.addListener("FAILED_TO_SEND_MESSAGE",this);
        NotificationHub.addListener("SCROLL_IN_CHAT",this);
        NotificationHub.addListener("REFRESH_CONTACTS_NAMES",this);
        InstantMessageManager.INSTANCE.register(this);
        Core.INSTANCE.addMessagesObserver(this);
    }

    /**
     * A last_seen of 0 means the contact is online now, so the current time is stored.
     */
    protected void setLastOnline(long last_seen) {
        Date lastOnline = last_seen == 0 ? new Date() : new Date(last_seen);
        Contact contact = this.chatModel.getContact();
        if (contact != null) {
            contact.setLastOnline(lastOnline);
        }

        if (this.isOnScreen && this.mNavigationView != null && !checkFlagDefault()) {
            this.showChatInfo();
        }

    }
    /**
     * addMessage always records the mapping, even when justSave is true, so later upload or status
     * callbacks can still find the UI message. The message is only shown when its id is not yet in
     * messageCache. With addToTop it goes to index 0, which scrollToLatest also treats as the
     * newest end of the list.
     */
    protected void addMessage(com.ixnenex.model.Message casMsg, Message sdkMessage, boolean justSave, boolean addToTop) {
        if (this.messages == null) {
            this.messages = new ArrayList<>();
        }
        this.mapMessage(casMsg, sdkMessage);
        if (!justSave) {
            // This check and the one in postMessage both read messageCache, so a message with a
            // repeated id is neither inserted into the list a second time nor posted a second
            // time.
            if (!messageCache.containsKey(sdkMessage.getId())) {
                if (addToTop) {
                    messages.add(0, sdkMessage);
                } else {
                    messages.add(sdkMessage);
                }
                postMessage(sdkMessage);
            }
        }
    }

    /**
     * The overlay is created only once. A tap on its background closes the overlay. The negative
     * bottom margin makes it reach 15dp beyond its parent.
     */
    protected void initAttachmentOverlay() {
        if (this.attachmentContainer == null) {
            this.attachmentContainer = new FrameLayout(this.getContext());
            this.attachmentContainer.setBackgroundColor(this.getColor("attachment_popup_bg"));
            this.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postDismissPopup();
                }
            });
            this.attachmentContainer.setSoundEffectsEnabled(false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = 0;
            params.bottomMargin = -this.dpToPx(15);
            this.attachmentContainer.setLayoutParams(params);
        }
    }

    protected void styleInputBar(ChatInputBar bar, GradientDrawable background) {
        background.setColor(this.getColor("chat_input"));
        int radius = this.dpToPx(16);
        // Only the top corners are rounded
        background.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, 0.0F, 0.0F, 0.0F, 0.0F});
        bar.setBackground(background);
        bar.setElevation(this.dpToPx(40));
        bar.inputListener = this;
        bar.actionListener = this;
        bar.setClipChildren(false);
        bar.setClipToPadding(false);
    }

    /**
     * The id goes into messageCache before the scroll update is posted, so a second call with the
     * same id returns early even if the first update has not run yet on the main thread.
     */
    protected void postMessage(final Message message) {
        if (this.messageCache.containsKey(message.getId())) {
            Logger2.error(TAG, "-->prevent double messages from being displayed, if one come from push and another one from offline messages");
            return;
        }

        this.messageCache.put(message.getId(), message);
        this.postToMainThread(() -> updateScrollState(message));
    }

    protected void initOverlayFrame() {
        if (this.bottomFrame == null) {
            this.bottomFrame = new FrameLayout(this.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.bottomFrame.setLayoutParams(params);
        }

    }

    /**
     * The scroll target becomes pendingMessage. The message that held that role before is rebound
     * through update, so both the new target and the old one get redrawn.
     */
    public void scrollToMessage(int position, Message message) {
        if (HIGHLIGHTED_TEXT != null && !HIGHLIGHTED_TEXT.isEmpty()) {
            String messageId = message.getId();
            ChatContactManager.getInstance().setCurrentQuery(messageId);
        } else {
            ChatContactManager.getInstance().setCurrentQuery((String) null);
        }

        String query = HIGHLIGHTED_TEXT;
        // For a poll, every match of the search text is counted in the question and in each
        // option. The count starts at -1, so one match leaves highlightCount at 0. For example, a
        // question match plus two option matches gives 2.
        if (message != null && message.getType() == ChatModel.MessageType.POLL) {
            com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
            List<com.ixnenex.model.Message> storedMessages = this.searchResults;
            if (storedMessages != null) {
                storedMessages.size();
            }

            if ("poll_message".equals(dbMessage.getMsgType())) {
                JSONObject poll = MessageBodyHelper.getPollMessage(dbMessage);
                if (poll != null) {
                    String question = poll.optString("poll_question");
                    JSONArray options = poll.optJSONArray("poll_options");
                    this.highlightCount = -1;
                    // HIGHLIGHTED_TEXT is read here without a null check. When it is null, the
                    // query has no value to compare with.
                    if (question.toLowerCase().contains(query.toLowerCase())) {
                        ++this.highlightCount;
                    }

                    if (options != null && options.length() > 0) {
                        for(int i = 0; i < options.length(); ++i) {
                            String option = options.optString(i);
                            if (option.toLowerCase().contains(query.toLowerCase())) {
                                ++this.highlightCount;
                            }
                        }
                    }
                }

                // The starting highlightIndex is set only when none is set yet. It becomes
                // highlightCount minus 1. So with highlightCount 2 the index starts at 1, and with
                // a count of 0 or less it stays -1.
                if (this.highlightIndex == -1) {
                    int count = this.highlightCount;
                    if (count > 0) {
                        count += -1;
                        this.highlightIndex = count;
                    }
                }
            }
        } else {
            this.highlightIndex = -1;
            this.highlightCount = 0;
        }

        this.messagesList.scrollToPosition(position);
        this.messagesAdapter.update(message);
        if (this.pendingMessage != null) {
            this.messagesAdapter.update(this.pendingMessage);
        }

        this.pendingMessage = message;
    }

    protected void initMenuView() {
        this.attachmentPanel = new LinkPreview(this.getContext());
        this.container.addView(this.attachmentPanel);
        this.attachmentPanel.setElevation(this.dpToPx(15));
        this.attachmentPanel.hide();
    }

    /**
     * The selection is read before sorting and put back after it, so that the reorder in
     * sortMessagesByDate keeps the user's selected messages.
     */
    protected void scrollToLatest() {
        ArrayList selectedMessages = this.messagesAdapter.getSelectedMessages();
        // Position 0 is the newest end of the list here. That is why the jump-to-bottom button
        // uses it.
        this.messagesList.scrollToPosition(0);
        this.bottomBar.hide();
        this.sortMessagesByDate();
        this.messagesAdapter.setSelectedMessages(selectedMessages);
    }

    /**
     * Both maps are filled together, keyed by stored object and by UI id, and are created lazily.
     * A null on either side records nothing. A repeated key replaces the earlier entry.
     */
    protected void mapMessage(com.ixnenex.model.Message dbMessage, Message uiMessage) {
        if (dbMessage != null && uiMessage != null) {
            if (this.messageMapping == null) {
                this.messageMapping = new HashMap<>();
            }

            this.messageMapping.put(dbMessage, uiMessage);
            if (this.messagesById == null) {
                this.messagesById = new HashMap<>();
            }

            this.messagesById.put(uiMessage.getId(), uiMessage);
        }

    }

    /**
     * The position is restored only when the first visible item is at index 0. The 250 ms delay
     * lets the layout settle before scrolling.
     */
    protected void restoreScrollPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.messagesList.getLayoutManager();
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            if (this.messages != null && this.messages.size() > 0 && firstVisible == 0) {
                final int position = firstVisible;
                this.postDelayed(() -> scrollListToPosition(layoutManager, position), 250L);
            }
        }

    }

    /**
     * When the input is emptied, the draft is removed and the typing status is cleared.
     */
    protected void onInputCleared(Editable text) {
        if (text.toString().isEmpty() && this.chatModel != null) {
            ChatManager.getInstance().removeDraftMessage(this.chatModel.getId());
            ChatManager.getInstance().clearChatHistory(this.chatModel.mChat, false, null);
            this.hasTyped = false;
        }

    }

    /**
     * The id comes from Core before the message is built. The type, local path and file type are
     * written both on the stored message and in the JSON body.
     */
    protected void sendAudioMessage(String localImagePath, String replyId, boolean isMusicMsg) {
        String msgId = Core.INSTANCE.getMessageId();
        com.ixnenex.model.Message message = MessageFactory.create(msgId, this.chatModel.getId());
        MessageDetail messageDetail = new MessageDetail();
        MediaDetail mediaDetail = new MediaDetail();
        message.setMsgType("audio");
        messageDetail.setMessageType("audio");
        message.setIsSender(true);
        message.setChatType(this.chatModel.getTrueChatType());
        message.setLocalPath(localImagePath);
        mediaDetail.setLocalPath(localImagePath);
        String fileType = MediaFileHelper.getUriExtension(Uri.parse(localImagePath));
        message.setFileType(fileType);
        mediaDetail.setFileType(fileType);
        mediaDetail.setMusicFile(isMusicMsg);
        message.setIsUploading(1);
        Uri audioUri = Uri.parse(localImagePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(this.getContext(), audioUri);
            // Metadata key 9 is MediaMetadataRetriever.METADATA_KEY_DURATION, given in
            // milliseconds. It is stored in whole seconds, so 61500 ms becomes "61". If the read
            // fails, the message is sent without a duration.
            int durationMs = Integer.parseInt(retriever.extractMetadata(9));
            message.setDuration(String.valueOf(durationMs / 1000));
            mediaDetail.setDuration(String.valueOf(durationMs / 1000));
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        if (replyId != null) {
            message.setReplyTo(replyId);
            messageDetail.setReplyTo(replyId);
        }

        messageDetail.setMedia(mediaDetail);
        message.setMsgBody(GsonFactory.createGson().toJson(messageDetail));
        message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
        // The message is pushed to the chat before it is prepared for sending.
        this.pushAudioMessage(this.chatModel.mChat, message, false, false);
        this.prepareMessageForSend(message, this.contactAuthor);
        FireEventsManager.getInstance().onMediaSent(this.chatModel.mChat, this.chatModel.getMessageType(message), FireEventsManager.MediaSource.UNKNOWN);
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_AUDIO", this.chatId, new String[]{message.getMid(), this.chatUserId}, this.getChatType());
    }

    protected void showArchiveDialog() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.create(context).setTexts(localize("archived_chat"),
                localize("archive_question"),
                localize("archive"),
                localize("cancel")).
                setListener(new PopupFactory.PopupListener2() {
                    // Archiving posts to the service, then unpins the chat if it was pinned, and
                    // only after that archives it locally and refreshes the lists.
                    @Override
                    public void onPositive(PopupFactory.PopupItem item) {
                        // Archive action
                        BusSingleton.INSTANCE.postAction(ServiceMessages.archiveChat(chatModel.mChat));
                        if (ChatManager.getInstance().isPinned(chatModel.getId())) {
                            ChatManager.getInstance().unpinChat(chatModel.getId());
                        }
                        ChatManager.getInstance().archiveChat(chatModel.mChat);
                        ChatManager.getInstance().refreshChatsView();
                        ChatActionController.getInstance().refreshMain();
                        chatArchived = true;

                        EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_ARCHEIVE_CHAT",chatId,new String[]{
                                chatUserId
                        },getChatType());
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem item) {
                    }
                }).build());
    }
    protected boolean isLoaded;



    /**
     * Returns true only for a personal chat whose contact is currently blocked. The blocked flag
     * is refreshed from ChatManager and written back into the chat on every call.
     */
    protected boolean checkBlockedContact(boolean forceShow, boolean skipFirstShow) {
        ChatModel chatModel = this.chatModel;
        if (chatModel != null && chatModel.isPersonalChat()) {
            Contact contact = this.chatModel.getContact();
            if (contact != null) {
                boolean isContactBlocked = ChatManager.getInstance().isContactKnown(contact.getId());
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
                    // The popup appears once per load unless forceShow is set; skipFirstShow suppresses
                    // the automatic first showing. isLoaded is set so it is not shown again.
                    if ((!isLoaded && !skipFirstShow) || forceShow) {
                        ChatActionController.getInstance().showBlockDialogFor(contact, forceShow, this, null, displayNameById);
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
        manager.onMediaSent(chatModel.mChat, chatModel.getMessageType(message), FireEventsManager.MediaSource.UNKNOWN);
    }

    /**
     * Parsing runs on the background executor; null or empty input does nothing.
     */
    protected void processJsonMessages(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        ChatActionController.executor.execute(() -> {
            processPendingMessages(jsonArray);
        });
    }

    @Override
    protected boolean dismissPopup(String action, JSONObject data) {
        // The superclass runs first for every action, including a null one.
        super.dismissPopup(action, data);
        if (action == null) {
            return false;
        }
        // These aliases are folded into one action before the switch, so group and broadcast info
        // open the profile and both mute directions run the same toggle.
        if (action.equals("group_info") || action.equals("broad_info")) {
            action = "view_contact";
        }
        if (action.equals("mute_notifications") || action.equals("unmute_notifications")) {
            action = "mute_notifications";
        }
        switch (action) {
            case "wallpaper_option":
            case "wallpaper":
                setNavigationViewItemState(new WallpaperSettings(getContext()), true);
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
                setNavigationViewItemState(pollsView, true);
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
                deleteChat();
                break;
            case "go_chat_gpt_info":
                JSONObject profileInfo = new JSONObject();
                JsonUtils.putString(profileInfo, "chatId", this.chatModel.mChat.getId());
                AChat openChat = this.chatModel.mChat;
                if (openChat instanceof BotChat) {
                    JsonUtils.putObject(profileInfo, "bot", ((BotChat) openChat).getBot());
                }
                NotificationHub.dispatch("VIEW_PROFILE_INFO", profileInfo);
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
                        String eventChatId = ChatView.this.chatId;
                        String[] eventParams = new String[2];
                        eventParams[0] = pollMessage.getId();
                        eventParams[1] = ChatView.this.chatUserId;
                        eventTracker.trackEventWithChatType("OPEN_CHAT_CREATE_POLL", eventChatId, eventParams, ChatView.this.getChatType());
                    }

                    @Override
                    public void onPollFailed() {
                        LoaderPopupView.getInstance().hide();
                        App.instance.showAlertPopup(ChatView.this.localize("failed_to_create_poll"));
                        EventTracker eventTracker = EventTracker.getInstance();
                        String eventChatId = ChatView.this.chatId;
                        String[] eventParams = new String[1];
                        eventParams[0] = ChatView.this.chatUserId;
                        eventTracker.trackEventWithChatType("OPEN_CHAT_CREATE_POLL_FAILED", eventChatId, eventParams, ChatView.this.getChatType());
                    }
                };
                setNavigationViewItemState(pollCreateView, true);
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
                    BaseView findViewByClass = this.mNavigationView.findViewByClass(ChatBaseView.class);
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
    protected void appendJsonMessages(Object eventData) {
        if ((eventData instanceof JSONArray) && ((JSONArray) eventData).length() > 0) {
            if (this.pendingFiles == null) {
                this.pendingFiles = new ArrayList<>();
            }
            JSONArray files = (JSONArray) eventData;
            int length = files.length();
            for (int i = 0; i < length; i++) {
                JSONObject file = files.optJSONObject(i);
                if (file != null) {
                   pendingFiles.add(file);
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

    protected void sendLocation(double latitude, double longitude, String locationName) {
        com.ixnenex.model.Message message = MessageFactory.create(Core.INSTANCE.getMessageId(), this.chatModel.getId());
        LocationMessage locationMessage = new LocationMessage();
        locationMessage.setLatitude(latitude);
        locationMessage.setLongitude(longitude);
        locationMessage.setLocationName(locationName);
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
        manager.onMediaSent(chatModel.mChat, chatModel.getMessageType(message), FireEventsManager.MediaSource.UNKNOWN);
        EventTracker eventTracker = EventTracker.getInstance();
        eventTracker.trackEventWithChatType("OPEN_CHAT_SEND_LOCATION", this.chatId, new String[]{message.getMid(), this.chatUserId}, getChatType());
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
            ChatActionController.executor.execute(() -> {
                loadContactLastSeen();
            });
        }
    }

    public void clearInputText() {
         inputBar.messageInput.setText("");
        inputBar.messageInput.getInputField().clearFocus();
    }

    @Override
    public void closeKeyboard(boolean hide) {
        if (hide) {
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
    protected void sendHashedMessage(com.ixnenex.model.Message message, String receiptCode) {
        String mid = message.getMid();
        String chatUser = message.getChatUser();
        String receiptLabel = MessageMapper.getReceiptLabel(receiptCode);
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
        this.searchResults = null;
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
                this.inputBar.switchInputMode(true);
                replyNow(this.declinedMessage);
            }
        }
    }

    public void dismissAttachmentPopup() {
        postDismissPopup();
        ChatInputBar chatInputBar = this.inputBar;
        if (chatInputBar != null && chatInputBar.isAttachmentsVisible()) {
            this.inputBar.hideAttachments();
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
    public void displaySearchedMessages(List<com.ixnenex.model.Message> list, String query, String searchedMessageId) {
        if (list == null || list.size() == 0) {
            HIGHLIGHTED_TEXT = null;
            this.searchResults = list;
            ChatContactManager.getInstance().setCurrentQuery(null);
            showNoSearchResults();
            Message message = this.pendingMessage;
            if (message != null) {
                this.messagesAdapter.update(message);
                return;
            }
            return;
        }
        HIGHLIGHTED_TEXT = query;
        int size = list.size();
        notifyDataSetChanged();
        this.searchResults = list;
        if (this.searchResults.size() == 0) {
            showNoSearchResults();
            return;
        }

        // Without an explicit target id, it jumps to the first match and the counter starts at 0
        // of size.
        String targetMessageId = searchedMessageId == null ? this.searchResults.get(0).getMid() : searchedMessageId;
        this.mSelectedIndex = 0;
        updateMatchesText(0, size);
        HashMap<String, Message> hashMap = this.messagesById;
        // A match that is already loaded is scrolled to directly; otherwise it is loaded first.
        if (hashMap != null && hashMap.containsKey(targetMessageId)) {
            Message targetMessage = this.messagesById.get(targetMessageId);
            int messagePositionById = this.messagesAdapter.getMessagePositionById(targetMessageId);
            // Guards against a stale id whose adapter position is missing (negative) or out of
            // range.
            if (messagePositionById >= 0 && messagePositionById < this.messagesAdapter.getItemCount()) {
                scrollToMessage(messagePositionById, targetMessage);
                EventTracker eventTracker = EventTracker.getInstance();
                eventTracker.trackEventWithChatType("OPEN_CHAT_MAKE_SEARCH_FOUND_RESAULT", this.chatId, new String[]{targetMessage.getId(), this.chatUserId}, getChatType());
            }
        } else {
            scrollToMessage(targetMessageId);
        }
        Toast shownToast = this.toast;
        if (shownToast != null) {
            shownToast.cancel();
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
            eventTracker.trackEventWithChatType("OPEN_CHAT_CANCEL_RECORDING", this.chatId, new String[]{this.chatUserId}, getChatType());
        }
        // Clears the keep-screen-on window flag and gives back audio focus even when
        // no recording was active.
        Window window = ((MainActivity) getContext()).getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
                MessageRepository messageRepository = DatabaseHub.messageRepository;
                com.ixnenex.model.Message storedOriginal = messageRepository.findMessageById(replyTo);
                if (storedOriginal != null) {
                    String msgBody = storedOriginal.getMsgBody();
                    if (!(msgBody == null || msgBody.isEmpty())) {
                            JSONObject storedBody = JsonUtils.parseJsonObject(msgBody);
                        if (storedBody != null) {
                            JSONObject storedPayment = storedBody.optJSONObject("payment_message");
                            if (storedPayment != null) {
                                JsonUtils.putString(storedPayment, "payment_status", "DECLINED");
                                // The updated payment_message object from the original is copied
                                // into the outgoing body, so both messages carry the DECLINED
                                // status.
                                String outgoingBody = message.getMsgBody();
                                if (outgoingBody != null && !outgoingBody.isEmpty()) {
                                    JSONObject outgoingJson = JsonUtils.parseJsonObject(outgoingBody);
                                    if (outgoingJson != null) {
                                        JsonUtils.putJsonObject(outgoingJson, "payment_message", storedPayment);
                                        message.setMsgBody(outgoingJson.toString());
                                    }
                                }
                            }
                            // The original's body is rewritten even when it has no payment_message
                            // key; the re-serialized JSON is then stored back.
                            storedOriginal.setMsgBody(storedBody.toString());
                        }
                        messageRepository.updateMessage(storedOriginal);
                    }
                }
                // The database copy and the adapter's copy are separate objects, so both must be
                // updated or the list would keep showing the old payment status until it reloads.
                if (this.messagesById != null && this.messagesById.containsKey(replyTo)) {
                    Message listedOriginal = this.messagesById.get(replyTo);
                    if (listedOriginal != null) {
                        com.ixnenex.model.Message originalDbMessage = listedOriginal.getOriginalDbMessage();
                        if (originalDbMessage != null) {
                            if ("payment_message".equals(originalDbMessage.getMsgType())) {
                                JSONObject listedBody = JsonUtils.parseJsonObject(originalDbMessage.getMsgBody());
                                if (listedBody != null) {
                                    JSONObject listedPayment = listedBody.optJSONObject("payment_message");
                                    if (listedPayment != null) {
                                        JsonUtils.putString(listedPayment, "payment_status", "DECLINED");
                                    }
                                        originalDbMessage.setMsgBody(listedBody.toString());
                                }
                            }
                        }
                        this.messagesAdapter.update(listedOriginal);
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
        ChatManager.getInstance().sendMessageToAuthorDefault(message, author, (success, coreResult, errorResponse) -> {
            replyMessage(message, success, coreResult, errorResponse);
        });
        stopCallIfNeeded();
    }
    @Override
    protected void showPopupMenu() {
        JSONArray array = new JSONArray();
        TreeMap<Integer, String> map = getSettingsData();
        if (map != null) {
            // this is delegated to sub classes
            addMenuOptions(array, map);

            // The popup is shown and tracked only when subclasses add at least one option.
            if (array.length() > 0) {
                chatCallbacks = new MessageOptionsView(getContext());
                chatCallbacks.setCellHeight(dpToPx(53));
                chatCallbacks.setDataSource(array);

                chatCallbacks.listener = (name, data) -> dismissPopup(name, data);
                popup = new PopupFactory.PopupBuilder(getContext());
                popup.setContent(chatCallbacks);
                PopupOverlay.getInstance().showAttachment(popup.build());

                EventTracker.getInstance().trackEvent("OPEN_CHAT_CLICK_OPTIONS");
            }

        }
    }
    protected void trackMediaMessage(com.ixnenex.model.Message dbMessage, String mid) {

        if (mid == null || dbMessage == null) {
            return;
        }
        String msgType = dbMessage.getMsgType();
        // Only image and video messages are grouped. The mid must parse as a long because it is
        // used as the TreeMap key. For example, mid "1700" gives key 1700L, while a non-numeric
        // mid is ignored.
        if (msgType != null && (msgType.equalsIgnoreCase("image") || msgType.equalsIgnoreCase("video"))) {

            if (!JsonUtils.isLong(mid)) {
                return;
            }

            if (extraData == null) {
                extraData = new JSONObject();
            }

            long tmstmp = Long.parseLong(mid);
            // extraData remembers mids that were removed once. A message arriving later with the
            // same mid is then treated as deleted too, so a removed group does not come back.
            boolean shouldBeDeleted = dbMessage.isMarkDeleted() || dbMessage.getIsDeleted() || extraData.has(mid);

            String sender = dbMessage.getGroupChatSender();
            if (messagesByDate != null && shouldBeDeleted) {
                messagesByDate.remove(tmstmp);
                JsonUtils.putString(extraData, mid, mid);
            } else {
                if (messagesByDate == null) {
                    messagesByDate = new TreeMap<>();
                }
                List<com.ixnenex.model.Message> ls = null;
                if (messagesByDate.containsKey(tmstmp)) {
                    ls = messagesByDate.get(tmstmp);
                }
                if (ls == null) {
                    ls = new ArrayList<>();
                }

                // A message joins an existing group only when its sender equals the sender of the
                // group's first message (two null senders count as equal) or when the chat is a
                // channel. Otherwise it is dropped, not given a new group. Duplicates are not
                // added twice.
                if (ls.size() > 0) {
                    com.ixnenex.model.Message firstMessage = ls.get(0);
                    String firstSender = firstMessage.getGroupChatSender();
                    // same sender?
                    if ((firstSender == null && sender == null) || ((firstSender != null && firstSender.equalsIgnoreCase(sender)) || chatModel.isChannel())) {
                        if (!ls.contains(dbMessage)) {
                            ls.add(dbMessage);
                        }
                        messagesByDate.put(tmstmp, ls);
                    }
                } else {
                    ls.add(dbMessage);
                    messagesByDate.put(tmstmp, ls);
                }

            }

        }
    }

    protected void showImagePreview(JSONObject jsonObject, boolean removeFromGallery) {

        if (jsonObject == null) {
            return;
        }

        Uri uri = null;
        // the image may be given either as a Uri or as a string
        Object imageValue = jsonObject.opt("image");
        if (imageValue instanceof Uri) {
            uri = (Uri) imageValue;
        } else if (imageValue instanceof String) {
            String image = (String) imageValue;
            uri = Uri.parse(image);
        }

        boolean isFromGalleryRow = jsonObject.optBoolean("isFromGalleryRow");

        ImageEditView imageEditView = ChatActionController.getInstance().createChatView(getContext(), chatModel);

        // Under scoped storage the picked image is first copied into app storage and removed from
        // the MediaStore. The URI is then switched to the local file, so later sending no longer
        // depends on the gallery entry. If the copy fails, the original URI is kept.
        if (removeFromGallery && MediaFileHelper.isScopedStorage()) {

            String pathname = MediaFileHelper.copyToLocalWithName(uri, "image", MediaFileHelper.getNameAfterSlash(uri.toString()));

            if (pathname != null) {
                File file = new File(pathname);
                deleteFromMediaStore(getContext(), uri.toString());
                uri = Uri.fromFile(file);
            }
        }
        // finalUri is taken after the possible switch to the local file, so onDismiss and
        // addImageToGallery act on the file actually being sent.
        final Uri finalUri = uri;

        imageEditView.setImageUri(uri);

        // The typed text is read once, when the editor opens. It becomes the default caption and
        // is cleared from the input only when the image is sent.
        String text = getInputText();

        imageEditView.sendCallback = new ImageEditView.SendCallback() {

            @Override
            public void send(String imgCaption, JSONObject tagsJson, String mediaUrl, JSONObject data, boolean isExtra) {
                // The flag is set only when sending happens while some view other than a chat is
                // on top.
                if (mNavigationView != null && !(mNavigationView.getCurrentView() instanceof ChatView)) {
                    setNavigationFlag(true);
                }

                if (!text.isEmpty()) {
                    clearInputText();
                }
                com.ixnenex.model.Message dbMessage = app.util.MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());

                MessageDetail messageDetail = new MessageDetail();
                MediaDetail media = new MediaDetail();

                Uri uriImage = Uri.parse(mediaUrl);

                dbMessage.setLocalPath(mediaUrl);
                media.setLocalPath(mediaUrl);

                String ext = MediaFileHelper.getUriExtension(uriImage);

                dbMessage.setFileType(ext);
                media.setFileType(ext);
                messageDetail.setTagsData(tagsJson);
                // The message is marked as uploading and built into the UI before it is handed to
                // the manager. The manager call is posted to the main thread, so the bubble
                // appears first.
                dbMessage.setIsUploading(1);

                if (inputBar != null && inputBar.getReplyID() != null) {
                    dbMessage.setReplyTo(inputBar.getReplyID());
                    messageDetail.setReplyTo(inputBar.getReplyID());
                }
                dbMessage.setCaption(imgCaption);

                media.setCaption(imgCaption);

                if (removeFromGallery) {

                    PermissionsManager.getInstance().addImageToGallery(finalUri.getPath(), chatModel.getId(), false);
                }


                messageDetail.setMedia(media);

                dbMessage.setMsgType("image");
                messageDetail.setMessageType("image");
                dbMessage.setIsSender(true);
                dbMessage.setChatType(chatModel.getTrueChatType());

                dbMessage.setMsgBody(GsonHelper.getGson().toJson(messageDetail));
                dbMessage.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

                // create the UI message for the chat
                buildImageMessage(chatModel.mChat, dbMessage, false, false);

                Date date = new Date();

                postToMainThread(() -> sendToManager(date, dbMessage));


                EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_PICTURE"
                        , chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());

            }

            private void sendToManager(Date date, com.ixnenex.model.Message dbMessage) {
                Logger2.logTiming(date, "Before Sending image to Manager!!");
                prepareMessageForSend(dbMessage, contactAuthor);
            }

            @Override
            public void onDismiss() {
                // Closing the editor without sending removes the temporary image. Images chosen
                // from the gallery row are left alone. Under scoped storage the removal goes
                // through the ContentResolver; otherwise the file is deleted directly.
                if (removeFromGallery && finalUri != null && !isFromGalleryRow) {
                    if (MediaFileHelper.isScopedStorage()) {

                        ContentResolver contentResolver = getContext().getContentResolver();

                        try {
                            final int isDeleted = contentResolver.delete(finalUri, null, null);
                            Logger2.debug(TAG, "-->chat deleted media =" + isDeleted);
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    } else {
                        File file = new File(finalUri.getPath());
                        if (file.exists()) {
                            boolean isDeleted = file.delete();
                            Logger2.debug(TAG, "-->isDeleted=" + isDeleted);
                        }
                    }
                }
            }
        };

        setNavigationViewItemState(imageEditView, true);
        if (!text.isEmpty()) {
            imageEditView.setLegendText(text);
        }

    }

    protected int getBackgroundImageHeight() {

        // The computed height is cached. Any positive value is reused, so a later orientation
        // change does not recompute it. Example: a 2000 px screen with a 56 dp bar at density 3
        // (168 px) gives 1832.
        if (backgroundImageHeight > 0) {
            return backgroundImageHeight;
        }

        int navHeight = dpToPx(56);
        int screenHeight = getScreenHeight(isPortrait());

        backgroundImageHeight = 0 + screenHeight - navHeight;
        return backgroundImageHeight;

    }


    protected Author getChannelAuthor() {
        // For channels a fresh author is built from the chat itself, with the chat id also used as
        // the phone number. For other chats the last cached value, possibly null, is returned.
        if (chatModel != null && chatModel.isChannel()) {
            Author author = new Author();
            author.setName(chatModel.getTitle());
            author.setId(chatModel.getId());
            author.setPhoneNumber(chatModel.getId());
            channelAuthor = author;
        }
        return channelAuthor;
    }
    public String getChatType() {
        if (chatModel != null) {
            return chatModel.getTrueChatType();
        } else {
            return null;
        }
    }


    protected void getInfoSelectedMessage() {

        if (messagesAdapter == null) {
            return;
        }
        // Info is shown only for the first selected message, and its id is cut at "@" for
        // tracking.
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }

        dialogHelper = new MessageStatusView(getContext());
        dialogHelper.showMessage(selectedMessages.get(0), chatModel != null ? chatModel.mChat : null);
        setNavigationViewItemState(dialogHelper, true);
        App.instance.logMissedCallEvent("View_MessageInfo");
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_GET_INFO_MESSAGE", chatId,
                new String[]{selectedMessages.get(0).getId().split("@")[0], chatUserId}, getChatType());
    }

    protected int getKeyboardHeight() {

        Point point = getLocationInWindow(inputBar);

        // The keyboard height is inferred as the space between the bottom of the input bar and the
        // bottom of the real screen, minus the navigation bar. Example: screen 2400, bar top at
        // 1500, bar height 150 and navigation bar 126 give 624.
        return getRealScreenHeight(true) - point.y - getBottomNavBarHeight() - inputBar.getHeight();
    }

    protected MessageHolders getMessageHolders() {
        MessageHolders holders = new MessageHolders()
                .registerContentType((byte) 1, IncomingMessageHolder.class, net.gochat.app.R.layout.chat_incoming_message,
                        OutGoingMessageHolder.class, net.gochat.app.R.layout.chat_outgoing_message, holderConfig);

        holders.setIncomingImageConfig(IncomingMessageHolder.class, net.gochat.app.R.layout.chat_incoming_message);
        holders.setOutcomingImageConfig(OutGoingMessageHolder.class, net.gochat.app.R.layout.chat_outgoing_message);

        holders.setDateHeaderConfig(DateHeaderHolder.class, net.gochat.app.R.layout.date_header);
        return holders;
    }

    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        // This map is shared rather than copied, so keys 3 and 5 are overwritten on every call,
        // and every caller sees the latest mute and block labels.
        TreeMap<Integer, String> map = ThemeHelper.chatMenuItems;

        if (chatModel != null && chatModel.isChatMuted()) {
            map.put(3, "unmute_notifications");

        } else {
            map.put(3, "mute_notifications");
        }
        // Key 5 is labelled "unblock" either when the contact is known to ChatManager or when the
        // contact is blocked.
        if ((chatModel != null && ChatManager.getInstance().isContactKnown(chatModel.getContactId()))
                || (chatModel.getContact() != null && chatModel.getContact().isBlocked())) {
            map.put(5, "unblock");

        } else {
            map.put(5, "block");
        }

        return map;
    }

    protected void layoutChildren() {

        int inputheight = dpToPx(104);
        int navHeight = dpToPx(56);

        LinearLayout.LayoutParams scrollParams = getInputLinearParams();

        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams params = getInputParams();

        inputBar.setLayoutParams(params);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        containerParams.weight = 1f;
        container.setLayoutParams(containerParams);

        FrameLayout.LayoutParams containerInputParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerInputParams.topMargin = dpToPx(8);
        messagesList.setLayoutParams(containerInputParams);

        int height = getBackgroundImageHeight();

        FrameLayout.LayoutParams backgroundImageParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        backgroundImageParams.topMargin = navHeight;
        backgroundImage.setLayoutParams(backgroundImageParams);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.topMargin = navHeight;
        contentLayout.setLayoutParams(contentLayoutParams);

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, this.dpToPx(76));
        barParams.gravity = Gravity.BOTTOM | GravityCompat.END;

        barParams.setMarginEnd(dpToPx(16));
        bottomBar.setLayoutParams(barParams);

    }

    protected void playAudioFile(String caption) {

        if (audioFilePath == null) {
            return;
        }
        // The path is resolved as an upload path of type audio. Nothing is sent if it cannot be
        // resolved.
        String pathName = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(audioFilePath), "audio");

        if (!StringHelper.isNullOrEmptyString(pathName)) {
            sendAudioMessage(pathName, caption, false);
        }
    }

    public void handleCoreResponse(ServiceEnvelope serviceEnvelope) {

        String method = serviceEnvelope.request.action;
        CoreResult coreResponse = serviceEnvelope.event;

        switch (method) {
            case "getContactLastSeen":
                if (coreResponse instanceof ErrorResponse) {
                    chatModel.setIsOnline(false);
                } else if (coreResponse instanceof TimestampItem) {
                    // A last-seen error marks the contact offline. A timestamp updates the
                    // last-online display.
                    long timestamp = ((TimestampItem) coreResponse).getTimestamp();
                    setLastOnline(timestamp);
                }
                break;

            case "blockContact":
                // The chat is refreshed only after a block or unblock that succeeded.
                if (!(coreResponse instanceof ErrorResponse)) {
                    scheduleRefresh();
                }
                break;
            case "unblockContact":
                if (!(coreResponse instanceof ErrorResponse)) {
                    scheduleRefresh();
                }
                break;
            case "muteUnmuteChat":
                if (!(coreResponse instanceof ErrorResponse)) {
                    // The new mute state starts as the flip of the current one. If a roster row
                    // exists, its stored value wins, so the UI follows the database.
                    boolean isMuted = !chatModel.isChatMuted();
                    Roster roster = DatabaseHub.contactRepository.findRoster(chatModel.getId());
                    if (roster != null) {
                        isMuted = roster.getIsMute();
                    }
                    chatModel.setChatMuted(isMuted);
                    if (chatModel.isChatMuted()) {
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_MUTE_NOTIFICATIONS"
                                , chatId, new String[]{chatUserId}, getChatType());

                    } else {
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_UNMUTE_NOTIFICATIONS"
                                , chatId, new String[]{chatUserId}, getChatType());
                    }
                }
                break;
            case "getWallpaper":
                if (coreResponse instanceof WallpaperResponse) {
                    WallpaperResponse wallpaperResponse = (WallpaperResponse) coreResponse;
                    applyWallpaper(wallpaperResponse.getWallpaperUrl(), wallpaperResponse.getWallpaperName());
                }
                break;

            case "getMediaMessages":
                if (!(coreResponse instanceof ErrorResponse) && coreResponse instanceof MessageSummary) {
                    MessageSummary summary = (MessageSummary) coreResponse;
                    summary.getSummary().equals(chatModel.getId());
                }

                break;


        }


    }

    public void handleEventUpdate(com.ixnenex.model.Message dbEventMessage) {
        MessageDetail messageDetail = GsonHelper.getGson().fromJson(dbEventMessage.getMsgBody(), MessageDetail.class);
        if (messageDetail != null) {
            EventMessageModel eventMessage = messageDetail.getEventMessage();
            if (eventMessage != null) {
                Event event = DatabaseHub.eventsDatabaseManager.findEventById(eventMessage.getEventID());
                if (event != null) {
                    ChatMessageManager.getInstance().updateEventMessages(eventMessage, dbEventMessage.getChatUser());
                    updateEventMessages(eventMessage, event.getMessageIdsList());

                }
            }
        }

    }

    public void handlePollUpdate(com.ixnenex.model.Message dbPollMessage, boolean updateVoting) {
        if (dbPollMessage == null) {
            return;
        }
        String mid = dbPollMessage.getMid();

        // Updates sent by the current user are ignored here, because the local copy already
        // reflects that user's own vote.
        if (dbPollMessage.getGroupChatSender() != null && ChatContactManager.getInstance().isCurrentUserId(dbPollMessage.getGroupChatSender())) {
            return;
        }

        JSONObject json = MessageBodyHelper.getPollMessage(dbPollMessage);
        String pollId = null;
        if (json != null) {
            pollId = json.optString("poll_id");
        }
        // Every stored poll message in this chat is scanned, because the same poll can appear as
        // several messages (for example when forwarded), and all of them must show the same tally.
        List<com.ixnenex.model.Message> ls = DatabaseHub.messageRepository.getMessagesOfType(dbPollMessage.getChatUser(), "poll_message");

        if (ls != null && ls.size() > 0) {

            for (com.ixnenex.model.Message dbPMessage : ls) {

                String mid2 = dbPMessage.getMid();

                JSONObject jsonObject = MessageBodyHelper.getPollMessage(dbPMessage);

                if (jsonObject == null) {
                    continue;
                }

                String storedPollId = jsonObject.optString("poll_id");

                // Only copies whose poll_id matches the incoming one are touched. optString
                // returns an empty string rather than null, so a body without poll_id matches only
                // another body without one.
                if (storedPollId == null || !storedPollId.equals(pollId)) {
                    continue;
                }
                // The incoming body replaces the stored one as a whole, so local fields in the old
                // body are not merged. The copy is saved before the UI update, so a reload shows
                // the same state.
                dbPMessage.setMsgBody(dbPollMessage.getMsgBody());
                DatabaseHub.messageRepository.insertMessage(dbPMessage);
                updateMessageWith(dbPMessage, updateVoting);
            }
        } else {
            updateMessageWith(dbPollMessage, updateVoting);
        }
    }

    public void handleStarMessages(List<String> starredMessagesIds) {

        if (starredMessagesIds == null || starredMessagesIds.size() == 0) {
            return;
        }
        // Starring acts as a toggle for the whole selection. If every found message is already a
        // favourite, all are unstarred; otherwise all are starred. Example: two starred and one
        // unstarred gives newState true for all three.
        boolean state = true;

        for (String mid : starredMessagesIds) {
            Message msg = messagesById.get(mid);
            // Ids missing from messagesById, or without a database message, are skipped and do not
            // affect the decision.
            if (msg != null && msg.getOriginalDbMessage() != null) {
                com.ixnenex.model.Message dbMessage = msg.getOriginalDbMessage();
                if (state  && dbMessage.getFavourite()) {
                    state = true;
                } else {
                    state = false;
                }
            }
        }
        boolean newState = !state;

        for (String mid : starredMessagesIds) {
            Message msg = messagesById.get(mid);
            if (msg != null && msg.getOriginalDbMessage() != null) {
                com.ixnenex.model.Message dbMessage = msg.getOriginalDbMessage();

                if (state  && dbMessage.getFavourite()) {
                    state = true;
                } else {
                    state = false;
                }
                // The adapter, the local database and chatMessageView are each updated for every
                // message, in that order, so the visible star and the stored flag stay in step.
                dbMessage.setFavourite(newState);
                //notify the adapter the messages has been updated.
                messagesAdapter.update(msg);
                // save message into the local db
                ChatMessageManager.getInstance().setMessageFavourite(dbMessage, newState);

                // notify register observer that message has been starred.
                if (chatMessageView != null) {
                    chatMessageView.setMessageFavourite(mid, newState);
                }
            }
        }

    }

    /**
     * Sorting is skipped while the counter bar is visible, so the list does not jump while that
     * bar is on screen.
     */
    protected void sortMessagesByDate() {

        if (bottomBar != null && !bottomBar.isHidden()) {
            return;
        }
        if (messages == null || messages.size() <= 0) {
            return;
        }
        int size = messages.size();
        boolean move = false;
        // The loop expects each message to be no older than the one after it. It stops at the
        // first pair where the earlier entry has the earlier date, and only then resorts. Entries
        // with a null date never trigger a resort.
        for (int i = 0; i < size; i++) {

            int j = i + 1;
            Message next = null;

            if (j < size) {
                next = messages.get(j);
            }
            Message previous = messages.get(i);

            if (previous != null) {

                Date prevDate, nextDate;

                prevDate = previous.getCreatedAt();
                if (prevDate != null && next != null) {
                    nextDate = next.getCreatedAt();

                    if (nextDate != null && prevDate.before(nextDate)) {
                        move = true;
                        break;
                    }
                }
            }
        }
        if (move) {

            // The chat model is sorted as well as the view list, so both keep the same order.
            chatModel.mChat.sortMessages();

            Collections.sort(messages, new MessageAscComparator());
            if (messages != null && messagesAdapter != null) {
                // The adapter is cleared and refilled instead of moved item by item, and then
                // scrolled back to position 0.
                clearMessages();
                addMessagesToEnd(messages, true);
                messagesList.scrollToPosition(0);
            }
        }


    }


    protected void sendMessage(String text, JSONObject extraParams, String messageType) {

        if (attachmentPanel != null && attachmentPanel.isShown()) {
            updateBottomPanel(false);
        }
        // Pending link-preview, media and network work is cancelled before sending, and the
        // preview panel is emptied, so a late result cannot attach to the message being sent.
        if (linkFetcher != null) {
            linkFetcher.cancel();
            linkFetcher = null;
            if (attachmentPanel != null) {
                attachmentPanel.setData(null);
            }
        }
        if (mediaHelper != null) {
            mediaHelper.cancel();
            mediaHelper = null;
            if (attachmentPanel != null) {
                attachmentPanel.setData(null);
            }
        }
        if (activeConnection != null) {
            activeConnection.disconnect();
            activeConnection = null;
            if (attachmentPanel != null) {
                attachmentPanel.setData(null);
            }
        }

        // When checkFlag reports true, the message is not sent; only the keyboard is closed.
        if (checkFlag(true)) {
            closeKeyboard(true);
            return;
        }

        if (messages == null) {
            messages = new ArrayList<>();
        }

        String input = text;


        // Leading and trailing whitespace is trimmed, and the length limit is applied in
        // sendTextWithLimit. Null or empty text is passed on unchanged.
        if (input != null && !input.isEmpty()) {
            input = input.trim();
        }

        sendTextWithLimit(input, extraParams, messageType);

    }
    protected HashMap<String, JSONObject> jsonDataById;
    protected JSONObject chatJson;
    protected ImageView imageView;
    PopupFactory.PopupHandler popupHandler;
    protected Runnable pendingTask;

    @Override
    public boolean isConsumingMessageReceived(AChat chat, com.ixnenex.model.Message message) {
        // A deleted account makes this view take every incoming message, so the caller does no
        // further handling for it.
        if (PrefsStore.getBoolean("ACCOUNT_DELETED")) return true;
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
                    if (!ChatActionController.getInstance().isLaunching() &&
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
        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            if ((messages.get(i)).getType() == ChatModel.MessageType.CHAT_SECURITY_MESSAGE)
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
            dbMessages = DatabaseHub.messageRepository.getMessagesBefore(chatModel.getId(), lastDate);
        }
        else {
            dbMessages = DatabaseHub.messageRepository.getMessagesBetween(chatModel.getId(), lastDate, endDate);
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
        com.ixnenex.model.Message dbMessage = app.util.MessageFactory.create(messageId, chatModel.getId());
        MessageDetail messageBody = new MessageDetail();
        ChatModel.MessageType messageType = ChatModel.MessageType.TEXT;
        JSONObject linkData = attachmentPanel.getData();
        List<String> lines = CommonUtils.splitByLines(text);
        if (lines != null && lines.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {
                // replace swaps every occurrence of the line's text in the whole message, not just
                // this line. A line repeated twice is cleaned in both places.
                String line = lines.get(i);
                text = text.replace(line, CommonUtils.removeControlChars(line));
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
        boolean hasEvent = inputBar.replyMessage != null && MessageBodyHelper.isEventMessage(inputBar.replyMessage);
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
            if (inputBar.messageInput != null) {
                inputBar.messageInput.setText("");
            }
            FireEventsManager.getInstance().onMediaSent(chatModel.mChat, chatModel.getMessageType(dbMessage), FireEventsManager.MediaSource.UNKNOWN);
            ChatManager.getInstance().clearChatHistory(chatModel.mChat, false, null);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_TEXT", this.chatId,
                    new String[]{message.getId(), this.chatUserId}, getChatType());
            declinedMessage = null;
            inputBar.setTextFocus(false);
            // Send stays enabled after sending only in bot chats. Elsewhere it stays off until new
            // text is typed.
            if (!(chatModel.mChat instanceof BotChat)) {
                inputBar.setSendMode(false);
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
        if (searchResults==null || searchResults.size() == 0) return;
        int size = searchResults.size();
        com.ixnenex.model.Message message = searchResults.get(size-1);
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

                    com.ixnenex.model.Message dbMessage = app.util.MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());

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
    public void listAllChatMessages() {
        if (chatModel == null) return;

        // The last-seen state loads on the global queue, while the database messages load on the
        // calling thread.
        QueueRegistry.globalQueue.post(this::loadLastSeen);

        loadDbMessages();
    }

    protected void sendTextWithLimit(String text, org.json.JSONObject tagsData, String replyTo) {
        int maxL = getMaxCharsNumber();
        // Over-long text needs confirmation. Confirming sends only the first maxL characters: with
        // a limit of 1000, a 1200-character text sends characters 0 to 999. Cancel sends nothing.
        if (text.length() > maxL) {
            String alertText = localize("exceeds_max_char");
            alertText = alertText.replace("$numChars", String.valueOf(maxL));
                PopupOverlay.getInstance().showAttachment(PopupFactory.getBuilder(getContext())
                        .setTexts(localize("alert"), alertText, localize("send_cap"), localize("cancel"))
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
            if (inputBar.searchBar != null) inputBar.searchBar.setMatchesHidden(!hasQuery);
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
                        BusSingleton.INSTANCE.postAction(ServiceMessages.clearAllChatMessages(chatModel.mChat));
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
        inputBar.setSendMode(inputBar.messageInput.getInputField().getText().toString().trim().length() > 0);
        if (chatModel != null) {
            // The draft is saved on every keystroke, including when the text becomes empty.
            ChatManager.getInstance().saveDraftMessage(chatModel.getId(), s.toString());
        }
        // The typing status is sent at most once per window. hasTyped turns true on success and
        // clears after five seconds, or immediately on error.
        if ((chatModel!=null) && chatModel.mChat != null && !this.hasTyped) {
            ChatManager.getInstance().clearChatHistory(chatModel.mChat, true,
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
                if (attachmentPanel.isPreviewShown()) updateBottomPanel(false);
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
            if (attachmentPanel.isPreviewShown()) updateBottomPanel(false);
        }
    }
    private boolean hasPendingChanges = false;

    protected void applyWallpaper(String wallpaperType, String wallpaperID)
    {
        // Both the type and the ID must be non-empty to apply a specific wallpaper; otherwise the
        // themed default image is loaded.
        if(wallpaperType != null && !wallpaperType.isEmpty() && wallpaperID != null && !wallpaperID.isEmpty())
        {
            // The color filter is cleared first so a tint left by an earlier wallpaper does not
            // affect the new one.
            if(backgroundImage != null) backgroundImage.clearColorFilter();

            switch (wallpaperType)
            {
                case "default":
                    // Any earlier image is cleared before the default background is loaded, so a
                    // gallery or color wallpaper does not show through.
                    backgroundImage.setImageURI(null);
                    backgroundImage.setBackgroundColor(getColor("default_wp_bg"));
                    backgroundImage.setImageDrawable(null);
                    backgroundImage.setImageBitmap(null);
                    ImageLoader.loadResource(ThemeHelper.getThemedIcon("background_chat"), backgroundImage);
                    break;
                case "gallery":
                    Uri imageUri = Uri.parse(wallpaperID);
                    backgroundImage.setBackgroundResource(0);
                    backgroundImage.setBackgroundColor(Color.TRANSPARENT);
                    ImageLoader.loadUriDefault(imageUri, backgroundImage);
                    break;
                case "no_wallpaper":
                    backgroundImage.setBackgroundResource(0);
                    backgroundImage.setImageDrawable(null);
                    backgroundImage.setImageURI(null);
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setBackgroundColor(getColor("bottom_sheet_bg"));
                    break;
                case "solid_color":
                    // For solid colors the ID holds a decimal color int, which may be negative for
                    // opaque ARGB values. A non-numeric ID throws NumberFormatException.
                    int color = Integer.parseInt(wallpaperID);
                    backgroundImage.setBackgroundResource(0);
                    backgroundImage.setImageDrawable(null);
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setBackgroundColor(color);
                    break;
                default:

            }
        }
        else {
            ImageLoader.loadResource(ThemeHelper.getThemedIcon("background_chat"), backgroundImage);
        }
    }


    public void oldDeleteSelectedMessage() {
        App.instance.logMissedCallEvent("Delete_Message");

        // The selection is read from the adapter when the dialog opens; the confirm callback later
        // walks this same list.
        selectedMessages = messagesAdapter.getSelectedMessages();
        if(chatModel == null || selectedMessages == null || selectedMessages.size() == 0)
            return;

        String title;
        String message;
        // One selected message uses singular wording, and several use plural wording.
        if(selectedMessages.size() == 1)
        {
            // 'X' message is selected
            title = localize("delete_one_message");
            message = localize("delete_one_message_confirmation");
        }
        else
        {
            // 'X' messages are selected
            title = localize("delete_message");
            message = localize("delete_message_confirmation");
        }

        PopupOverlay.getInstance().showAttachment(PopupFactory.builder(getContext()).setTexts(title, message, localize("yes"), localize("no"))
            .setListener(new PopupFactory.PopupListener2() {
                @Override
                public void onConfirm(PopupFactory.PopupItem item) {
                    //remove from view
                    messagesAdapter.deleteSelectedMessages();
                    List<String> mIds = new ArrayList<>();
                    for(int i = 0; i < selectedMessages.size(); i++)
                    {
                        Message message = selectedMessages.get(i);
                        // Messages without an ID are skipped, since there is no ID to send to the
                        // server or delete locally.
                        if(message != null && message.getId() != null)
                        {
                            String mId = message.getId();
                            mIds.add(mId);
                            ChatManager.getInstance().deleteMessage(chatModel.mChat, mId, (success, result, error) -> {
                                if(success) {
                                    //remove from adapter
                                    messagesAdapter.deleteSelectedMessages();
                                    // save deleted message media
                                    ChatActionController.getInstance().saveMessageMedia(message.getOriginalDbMessage());
                                }
                                else
                                {
                                    ChatActionController.getInstance().showToast(localize("delete_message_error"));
                                }
                            });
                        }
                    }

                    MessageHelper.deleteMessages(mIds);
                }

                @Override
                public void onCancel(PopupFactory.PopupItem item) {
                    resetSelection();
                }
            }));
    }

    @Override
    public void onAction(int type, BaseView view) {
        // checkFlag returns true when the action must not go ahead, and then nothing else runs,
        // including the popup dismissal.
        if(checkFlag(true)) return;
        postDismissPopup();

        switch (type) {
            case 0:
                openLocation();
                break;
            case 1:
                // Wallet payments are offered only in one-to-one chats; broadcast, group and bot
                // chats ignore this action.
                ChatModel mChat = chatModel;
                if (mChat != null && !mChat.isBroadcast() && !mChat.isGroup() && !mChat.isBot()) {
                    ThemeHelper.debugEnabled = false;
                    PaymentsView paymentsView = new PaymentsView(getContext());
                    paymentsView.setActionType(VerifyEWalletPinView.ActionType.SEND);
                    paymentsView.setChatModel(mChat);
                    ChatActionController.getInstance().pushView(paymentsView, true);

                    EventTracker.getInstance().trackEvent("Click_Chatwindow_walleticon");
                }
                break;
            case 2:
                onStickersPressed(true);
                break;
            case 3:
                onStickersPressed(false);
                break;
        }
    }

    @Override
    public void onAttachment() {
        if(checkFlag(true)) return;
        // An attachment panel that is already open is closed and then shown again, so it always
        // ends up open and reset.
        if(inputBar != null && inputBar.isAttachmentsVisible())
        {
            inputBar.hideAttachments();
        }
        inputBar.clearAttachTint();

        // If the attachment popup is already attached to a parent, it is not added a second time.
        if(attachmentContainer != null && attachmentContainer.getParent() != null)
            return;

        showAttachmentPopup();
    }

    @Override
    public void onAttachmentPress(int actionType, AttachmentView attachmentItem) {
        // A blocked contact stops every attachment action before any tracking or UI runs.
        if(checkBlockedContact(true, false)) return;
        switch (actionType)
        {
            case 0: //camera
                // open camera to capture whatever type of media as long as its mime type is supported
                ChatActionController.getInstance().closeHost(getContext());
                String source = "OPEN_CHAT_OPEN_CAMERA";
                EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{chatUserId}, getChatType());
                // The chat ID is kept on the controller while the camera is open, and cleared when
                // a single captured object comes back. An array result leaves it set.
                ChatActionController.getInstance().text = chatModel.getId(); //get chat ID
                ChatActionController.getInstance().openCameraFor(new ChatActionController.JsonResultCallback() {
                    @Override
                    public void onObjectResult(JSONObject jsonResult) {
                        ChatActionController.getInstance().text = "";
                        // get the file selected
                        handleMediaCaptured(jsonResult);
                    }

                    @Override
                    public void onArrayResult(JSONArray jsonArray) {
                        // send the selected media message to the current chat
                        openMediaPreview(jsonArray);
                    }
                });
                cameraPending = false;
                break;
            case 1: // gallery
                source = "OPEN_CHAT_OPEN_GALLERY";
                EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{chatUserId}, getChatType());
                AlbumGalleryView albumGalleryView = new AlbumGalleryView(getContext());
                albumGalleryView.multiSelect = false;
                albumGalleryView.setChatName(getChatName());
                albumGalleryView.showAlbums();
                albumGalleryView.callback = new GalleryView.SelectionCallback() {
                    @Override
                    public void onImageSelected(JSONObject data) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(data);
                        openMediaPreview(jsonArray);
                    }

                    @Override
                    public void onImagesSelected(JSONArray jsonArray) {
                        openMediaPreview(jsonArray);
                    }
                };
                setNavigationViewItemState(albumGalleryView, true);
                FireEventsManager.getInstance().onMediaSent(chatModel.mChat, ChatModel.MessageType.PICTURE, FireEventsManager.MediaSource.GALLERY);
                break;
            case 2: // location
                openLocation();
                break;
            case 3: // audio recording
                source = "OPEN_CHAT_OPEN_AUDIO";
                EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{chatUserId}, getChatType());
                pendingJson = null;
                pendingFiles = null;
                ChatActionController.getInstance().requestAudioPermission();
                break;
            case 4: // file / document
                source = "OPEN_CHAT_OPEN_FILE";
                EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{chatUserId}, getChatType());
                // The file case returns early, so the attachment popup stays open and is not
                // dismissed at the end of this method.
                resetChatState();
                return;
            case 5: // contact
                source = "OPEN_CHAT_OPEN_CONTACTS";
                EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{chatUserId}, getChatType());
                ContactsView contactPickerView = new ContactsView(getContext());
                contactPickerView.setContactsSource(true);
                contactPickerView.jsonSelectionListener = new JsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray jsonArray) {
                        ShareContactsView shareContactsView = new ShareContactsView(getContext());
                        shareContactsView.setPickingMode(true);
                        shareContactsView.setDataSource(jsonArray);
                        shareContactsView.listener = new ShareContactsView.OnShareListener() {
                            @Override
                            public void onShare(JSONArray selectedContactInformation) {
                                setNavigationViewItem(ChatView.this, false);
                                LoaderPopupView.getInstance().hide();
                                if (selectedContactInformation != null && selectedContactInformation.length() > 0) {

                                    //create a message with the information
                                    int i, length = selectedContactInformation.length();
                                    JSONObject contactInfo;
                                    List<ContactMessage> contactList = new ArrayList<>();

                                    String contactName;
                                    String contactUsername;
                                    String profileImage;
                                    String itemType;
                                    ContactMessage contactMessage;

                                    String selectedText;
                                    String selectedType;
                                    String selectedContact;
                                    List<String> selectedText_array;
                                    List<String> selectedType_array;
                                    List<String> selectedContact_array;
                                    JSONArray numbers;
                                    int j, length2;
                                    JSONObject number;

                                    for (i = 0; i < length; i++) {
                                        contactInfo = selectedContactInformation.optJSONObject(i);
                                        if (contactInfo != null) {
                                            // get extra information
                                            contactName = contactInfo.optString("displayName");
                                            contactUsername = contactInfo.optString("username");
                                            profileImage = contactInfo.optString("image");
                                            itemType = contactInfo.optString("mobileNumber");

                                            contactMessage = new ContactMessage();
                                            if (contactInfo.has(("id")))
                                                contactMessage.setId(contactInfo.optString("id"));
                                            contactMessage.setName(contactName);
                                            // If the contact has no "mobileNumber", the
                                            // "phoneNumber" field is used instead, so either key
                                            // in the picker output is accepted.
                                            if (StringUtils.isNullOrEmpty(itemType))
                                                contactMessage.setMobileNumber(contactInfo.optString("phoneNumber"));
                                            else
                                                contactMessage.setMobileNumber(itemType);

                                            numbers = contactInfo.optJSONArray("numbers");
                                            if (numbers != null && numbers.length() > 0) {
                                                length2 = numbers.length();
                                                selectedText_array = new ArrayList<>();
                                                selectedType_array = new ArrayList<>();
                                                selectedContact_array = new ArrayList<>();

                                                for (j = 0; j < length2; j++) {
                                                    number = numbers.optJSONObject(j);
                                                    if (number != null && number.optBoolean("isSelected")) {
                                                        selectedText = number.optString("mobileNumber"); //phone number
                                                        selectedType = number.optString("numberType"); //number type
                                                        selectedContact = number.optString("username");  // username
                                                        // When the picked contact has no top-level username,
                                                        // the first selected number that carries one
                                                        // supplies both the username and the mobile number.
                                                        // Later selected numbers do not override it because
                                                        // contactUsername is no longer empty.
                                                        if (contactUsername.isEmpty()) {
                                                            contactUsername = selectedContact;
                                                            itemType = selectedText;
                                                        }
                                                        selectedText_array.add(selectedText);
                                                        selectedType_array.add(selectedType);

                                                        // Every selected number adds exactly one entry to
                                                        // each of the three arrays, using an empty string
                                                        // for a missing username, so index i refers to the
                                                        // same number in all three lists.
                                                        if (selectedContact == null || selectedContact.isEmpty())
                                                            selectedContact_array.add("");
                                                        else
                                                            selectedContact_array.add(selectedContact);

                                                        // optString never returns null, so this check does
                                                        // not throw even though the null test above allows
                                                        // for it. An image is only attached for numbers that
                                                        // belong to an app user.
                                                        if (!selectedContact.isEmpty()) {
                                                            if (profileImage.isEmpty()) {
                                                                // With no image on the picked contact, the stored
                                                                // vcard is looked up by the username without its
                                                                // domain. A relative vcard image path is turned into
                                                                // a full URL, while values already starting with
                                                                // "http" are kept as they are.
                                                                Vcard vCard = DatabaseHub.vcardRepository.findVcardByJid(MessageHelper.stripDomain(contactUsername));
                                                                if (vCard != null) {
                                                                    String vCardImage = vCard.getImage();
                                                                    if (vCardImage != null && !vCardImage.isEmpty() && !vCardImage.startsWith("http"))
                                                                        vCardImage = MediaTransfer.buildUrl(vCardImage);
                                                                    contactMessage.setContactImage(vCardImage);
                                                                }
                                                            } else {
                                                                contactMessage.setContactImage(profileImage);
                                                            }
                                                        }
                                                    }
                                                }
                                                contactMessage.setPhoneNumber(selectedText_array);
                                                contactMessage.setNumberType(selectedType_array);
                                                // This overwrites the mobile number set above with
                                                // itemType, which may now hold the first selected
                                                // number instead of the top-level mobileNumber.
                                                contactMessage.setMobileNumber(itemType);
                                                contactMessage.setUsername(contactUsername);
                                                contactMessage.setUsernames(selectedContact_array);
                                            }
                                            contactList.add(contactMessage);
                                        }
                                    }
                                    // create db message
                                    com.ixnenex.model.Message dbMessage = app.util.MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());

                                    MessageDetail detail = new MessageDetail();
                                    // The first contact is also kept as the single contact for
                                    // readers that only look at one, while the full list carries
                                    // all selected contacts. An empty list leaves the single
                                    // contact unset.
                                    if(contactList.size() > 0)
                                        detail.setContact(contactList.get(0));
                                    detail.setContacts(contactList);

                                    // Reply information is copied to both the stored message and
                                    // its serialized detail, so the reply shows locally and goes
                                    // out with the body.
                                    if(inputBar != null && inputBar.getReplyID() != null)
                                    {
                                        dbMessage.setReplyTo(inputBar.getReplyID());
                                        detail.setReplyTo(inputBar.getReplyID());
                                    }
                                    //msg type
                                    dbMessage.setMsgType("contact");
                                    detail.setMessageType("contact");
                                    dbMessage.setIsSender(true);
                                    dbMessage.setChatType(chatModel.getTrueChatType());
                                    dbMessage.setMsgBody(GsonProvider.getGson().toJson(detail));
                                    dbMessage.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

                                    // send message
                                    createContactMessage(chatModel.mChat, dbMessage, false,false);

                                    trackSentMessage(dbMessage);
                                    String source = "OPEN_CHAT_SEND_CONTACTS";
                                    EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());
                                }

                            }
                        };

                        setNavigationViewItemState(shareContactsView, true);
                    }
                };
                setNavigationViewItemState(contactPickerView, true);
                break;
            case 6: // poll creation
                PollCreateView pollCreateView = new PollCreateView(getContext());
                pollCreateView.setChatID(chatModel.getId());
                pollCreateView.listener = new PollCreateView.PollListener() {
                    @Override
                    public void onPollFailed() {
                        LoaderPopupView.getInstance().hide();
                        App.instance.showAlertPopup(localize("failed_to_create_poll"));
                        String source = "OPEN_CHAT_CREATE_POLL_FAILED";
                        EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{chatUserId}, getChatType());
                    }
                    @Override
                    public void onPollCreated(PollMessage pollData) {
                        Date now = new Date();
                        LoaderPopupView.getInstance().hide();
                        // prepare message and send it via chat manager
                        pollData.setGroupID(chatModel.getId());
                        com.ixnenex.model.Message dbMessage = app.util.MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());
                        pollData.setId(dbMessage.getMid());

                        MessageDetail detail = new MessageDetail();

                        PollMessageModel pollMessage = pollData.getPollMessage();
                        detail.setPollCreator(AppPreferences.instance.getUsername());

                        // The poll message is set twice with the same object; the later call on
                        // the line below is the one that counts if the two ever differ.
                        detail.setPollMessage(pollData.getPollMessage());
                        // getTime() is in milliseconds, so multiplying by 1000 gives microseconds;
                        // for example 1000 ms is stored as "1000000". Readers of pollCreationDate
                        // must expect this unit.
                        detail.setPollCreationDate(String.valueOf(now.getTime() * 1000));
                        detail.setPollMultiVote(pollData.getAllowMultiVote());
                        detail.setPollEndDate(pollData.getPollEndDate());
                        detail.setPollAddNewOptions(pollData.getAllowNewOptions());
                        detail.setPollMessage(pollMessage);

                        // Status "N" marks the poll as new before the send; the send, the local
                        // save of the poll data and the push into the list happen in that order,
                        // so the list only shows the message after it has been handed to
                        // ChatManager.
                        dbMessage.setStatus("N");
                        //msg type
                        dbMessage.setMsgType("poll_message");
                        detail.setMessageType("poll_message");
                        dbMessage.setIsSender(true);
                        dbMessage.setChatType(chatModel.getTrueChatType());
                        dbMessage.setMsgBody(GsonProvider.getGson().toJson(detail));
                        dbMessage.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

                        // send message to group chat
                        ChatManager.getInstance().sendMessageDefault(dbMessage, chatModel.mChat, null);
                        DatabaseHub.pollManager.savePollMessage(pollData);
                        pushPollMessage(chatModel.mChat, dbMessage, false);
                        String source = "OPEN_CHAT_CREATE_POLL";
                        EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{pollData.getId(), chatUserId}, getChatType());
                    }
                };
                setNavigationViewItemState(pollCreateView, true);
                break;
            case 7: // Events
                EventsView eventsView = new EventsView(getContext());
                eventsView.setChatModel(chatModel);
                eventsView.loadEventsForChat(chatModel.getId());
                eventsView.eventListener = new EventCreateView.EventCreateListener() {
                    @Override
                    public void onEventSaved(EventMessageModel eventMessage) {
                        sendEventMessage(eventMessage);
                    }
                    @Override
                    public void onCancel() {
                        // no propagation
                    }
                };
                setNavigationViewItemState(eventsView, true);
                // The events case also returns early and skips dismissing the attachment popup.
                return;
            case 8: // Action Link
                ActionLinkSettingsView actionLinkSettingsView = new ActionLinkSettingsView(getContext());
                actionLinkSettingsView.chatModel = chatModel;
                actionLinkSettingsView.setSendActionLinkDelegate(new ActionLinkPreviewView.SendActionLinkDelegate() {
                    @Override
                    public void onActionLinkSent(com.ixnenex.model.Message message) {
                        sendActionLinkMessage(message);
                        ChatActionController.getInstance().showScreen(ChatView.this, true);
                    }
                });
                setNavigationViewItemState(actionLinkSettingsView, true);
                break;
        }
        // Every other case dismisses the attachment popup once its view or action has been
        // started.
        dismissAttachmentPopup();
    }

    @Override
    public boolean onBackPressed() {
        // close popovers
        dismissPopOver();

        // close selection mode
        if(inSelectionMode) {
            resetSelection();
            return true;
        }
        boolean closeView = false;
        if(attachmentContainer != null && attachmentContainer.getParent() != null) {
            closeView = true;
            postDismissPopup();
        }

        if(inputBar != null && inputBar.isAttachmentsVisible()) {
            closeView = true;
            inputBar.hideAttachments();
            inputBar.tintIcons();
        }
        if(hasPendingChanges)
        {
            closeView = true;
            resetSelection();
            hasPendingChanges = false;
        }

        if(!mNavigationView.navBar.messageActionBar.isHidden()) {
            closeView = true;
            mNavigationView.navBar.hideMessageActionBar();
        }

        showSearchCover(false);

        if (closeView) {
            return true;
        }
        // On leaving the chat, the chat status is updated for every chat type except channels.
        navigateBack();

        if(!chatModel.isChannel())
            ChatManager.getInstance().clearChatHistory(chatModel.mChat, false, null);

        return true;
    }

    @Override
    public void onCameraPress() {
        if(checkFlag(true)) return;
        if(inputBar != null && inputBar.isAttachmentsVisible())
            inputBar.hideAttachments();
        // open camera to capture whatever type of media as long as its mime type is supported
        ChatActionController.getInstance().closeHost(getContext());
        String source = "OPEN_CHAT_OPEN_CAMERA";
        EventTracker.getInstance().trackEvent(source);
        ChatActionController.getInstance().text = chatModel.getId(); //get chat ID
        ChatActionController.getInstance().openCameraFor(new ChatActionController.JsonResultCallback() {
            @Override
            public void onObjectResult(JSONObject jsonResult) {
                ChatActionController.getInstance().text = "";
                // get the file selected
                handleMediaCaptured(jsonResult);
            }

            @Override
            public void onArrayResult(JSONArray jsonArray) {
                // send the selected media message to the current chat
                openMediaPreview(jsonArray);
            }
        });
        cameraPending = false;
    }

    @Override
    public void onCancelRecording() {
        cancelVoiceRecording();
        PopupOverlay.getInstance().setDismissLocked(false);
    }

    @Override
    public void onChatInformationChangeReceived(String mChatID, String newName, String image, String customStatus, String contactNumber, boolean b) {
        // Change notifications arrive for every chat; only the one matching the open chat is
        // applied here.
        if(chatModel != null && chatModel.areEquals(mChatID))
        {
            // update name, image, chat status or contact info
            Logger2.debug(TAG, "onChatInformationChangeReceived chatID = " + mChatID);
            Logger2.debug(TAG, "onChatInformationChangeReceived chatTitle = " + newName);
            Logger2.debug(TAG, "onChatInformationChangeReceived chatImgUrl = " + image);
            Logger2.debug(TAG, "onChatInformationChangeReceived chatDescription = " + customStatus);

            // keep only the part from the last "https://" on
            String pictureUrl = null;
            if(image != null && !image.endsWith("null") && !image.equals("") && image.contains("https://"))
                pictureUrl = image.substring(image.lastIndexOf("https://"));

            // The picture is only replaced when a usable URL was extracted, so a missing or
            // malformed image leaves the current chat picture in place instead of clearing it.
            if(pictureUrl != null && !pictureUrl.isEmpty() && !pictureUrl.endsWith("null"))
            {
                chatModel.setPictureUrl(pictureUrl);
                chatModel.setChatContactImage(pictureUrl);
                // The navigation bar is refreshed right away only while this view is active;
                // otherwise the new picture is picked up from chatModel the next time the bar is
                // set.
                if(this.mNavigationView != null && isOnScreen)
                    this.mNavigationView.showUserProfile(chatModel);
            }
            if(chatModel.getContact() != null) {
                if(contactNumber != null && !contactNumber.isEmpty()) {
                    chatModel.getContact().setPhoneNumber(contactNumber);
                    // The phone number is stored both on the contact and in Core, keyed by the
                    // chat ID with its domain stripped. An empty number is ignored so a known
                    // number is never overwritten with nothing.
                    Core.INSTANCE.updateMSIDN(contactNumber, MessageHelper.stripDomain(mChatID));
                }
                // Unlike the picture, the status sentence and the name are always overwritten,
                // even when the incoming value is null or empty.
                chatModel.getContact().setPresentationSentence(customStatus);
            }
            chatModel.setPresentationSentence(customStatus);
            chatModel.setChatName(newName);
            if(chatModel.getContact() != null) chatModel.getContact().setIsVip(b);
            // set name again
            if(this.mNavigationView != null) {
                // The refresh is posted to the main thread because this callback can arrive from a
                // messaging thread, and views must only be touched on the UI thread.
                postToMainThread(() -> refreshNavigation());
            }

        }
    }
    private boolean closing = false;

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A height of 0 makes the layout measure the background again for the new configuration.
        backgroundImageHeight = 0;
        layoutChildren();
        if (inputBar != null) {
            inputBar.layoutViews();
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
                postToMainThread(() -> updateMessage(deletedMsg));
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
                if (!ChatActionController.getInstance().isLaunching() && !MessageBodyHelper.isGroupEvent(msg) &&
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
            ChatManager.getInstance().clearChatHistory(chatModel.mChat, false, null);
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
            Event event = DatabaseHub.eventsDatabaseManager.findEventById(eventMessageModel.getEventID());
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
        inputBar.pauseAttachmentsView();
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
            inputBar.startVoiceRecording(cIH);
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
        // A count of zero leaves selection mode, closes the popover and hides the message action bar.
        if (0 == count) {
            inSelectionMode = false;
            popOverShown = false;
            dismissPopOver();
            notifyDataSetChanged();
            if (null != mNavigationView) mNavigationView.hideMessageActionBar();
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
                        stickerInfo = ServiceManager.getInstance().userManager.findStickerByPath(dbMessage.getFileName());
                        if (null != stickerInfo) {
                            stickerPackage = stickerInfo.optJSONObject("package");
                            boolean needsPurchase = stickerPackage != null && !stickerPackage.optString("product_id").isEmpty();
                            if (needsPurchase) {
                                // A sticker counts as paid only if its price is above zero, it is
                                // not redeemed and the product is not owned.
                                boolean isPaid = stickerPackage.optInt("price") > 0 &&
                                        !stickerPackage.optBoolean("is_redeemed") &&
                                        !ServiceManager.getInstance().chatListManager.hasPackage(stickerPackage.optString("product_id"));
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
                        boolean isDownloaded = MessageBodyHelper.isLocalFileAvailable(dbMessage);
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
                mNavigationView.hideMessageActionBar();
            } else {
                // The earlier mode is kept so the list is redrawn only when selection mode is
                // first entered.
                boolean isSelectMode = inSelectionMode;
                inSelectionMode = true;
                int selectedCount = tempList.size();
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
                if (selectedCount == 1) {
                    author = (Author) tempList.get(0).getUser();
                    mNavigationView.showMessageActionBar(true);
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
                    Message firstSelected = selectedMessages.get(0);
                    if (null != firstSelected) {
                        com.ixnenex.model.Message dbMessage = firstSelected.getOriginalDbMessage();
                        boolean isMedia = MessageBodyHelper.isMediaMessage(dbMessage);
                        // Media messages never offer copy, whatever the earlier checks decided.
                        if (isMedia) moptions.remove("copy");
                    }
                    // A message marked deleted loses every popover option and keeps only delete,
                    // with star shown under the delete conditions.
                    if (null != firstSelected && firstSelected.isMarkDeleted()) {
                        moptions = new ArrayList<>();
                        mNavigationView.navBar.messageActionBar.infoButton.hide();
                        mNavigationView.navBar.messageActionBar.copyButton.hide();
                        mNavigationView.navBar.messageActionBar.replyButton.hide();
                        mNavigationView.navBar.messageActionBar.forwardButton.hide();
                        mNavigationView.navBar.messageActionBar.deleteButton.show();
                        mNavigationView.navBar.messageActionBar.setStarShown(enableDelete && !containsPoll && !hasPaid);
                    }
                    // The popover is used only if at least one option survives the removals above.
                    if (moptions.size() > 0 && null != firstSelected) {
                        popOverShown = true;
                        firstSelected.setSelectionOptions(moptions);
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
                if (selectedCount > 1) {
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
                            mNavigationView.navBar.messageActionBar.setStarShown(enableDelete && !containsPoll && !containsDeleted && !hasPaid && !isChannel && !isChatBot);
                        }
                        mNavigationView.showMessageActionBar(true);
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
                if (chatModel.isGroup() && selectedCount == 1 && null != author && !author.getId().equals(this.author.getId()) && !containsPoll && !containsEvent && !hasPaid) {
                    mNavigationView.navBar.messageActionBar.copyButton.hide();
                    mNavigationView.navBar.messageActionBar.moreButton.show();

                }
                // Buttons are laid out last, once every show and hide has been applied.
                mNavigationView.navBar.messageActionBar.layoutButtons();
            }
        }
    }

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
            ImageMessageView pictureView = new ImageMessageView(getContext());
            pictureView.chatModel = chatModel;
            pictureView.setMessage(message);
            setNavigationViewItemState(pictureView, true);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_PICTURE", chatId, new String[]{message.getMid(), chatUserId}, getChatType());
        }
    }

    protected void openForwardPicker(Message message) {
        // The message type and database message are captured now, because the picker calls back
        // later, after the selection may have changed.
        if (message != null && message.getOriginalDbMessage() != null) {
            ChatModel.MessageType type = message.getType();
            com.ixnenex.model.Message originalDbMessage = message.getOriginalDbMessage();
            ContactsView contactPicker = new ContactsView(getContext());
            contactPicker.setViewTitle(localize("forward_to"));
            contactPicker.setContactsSource(true);
            contactPicker.selectionListener = list -> openMediaPreview(type, message, originalDbMessage, list);
            setNavigationViewItemState(contactPicker, true);
        }
    }

    public void reloadList() {
        reloadList(false);
    }

    public void replyNow(com.ixnenex.model.Message model) {
        NavigationView navigtion = this.mNavigationView;
        if (navigtion != null) {
            navigtion.navBar.hideMessageActionBar();
        }
        resetSelection();
        notifyDataSetChanged();
        if (inputBar != null) {
            inputBar.setReplyMessage(model, chatModel);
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
                            com.ixnenex.model.Message forwardCopy = ((com.ixnenex.model.Message) sMessage).cloneMessage();
                            forwardCopy.setMsgGroupIDs(groupId);
                            MessageBodyHelper.setGroupId(forwardCopy, groupId);
                            forwardList.add(forwardCopy);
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
        forwardMessages(forwardList);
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
            if (DatabaseHub.messageRepository.isMessageActive(messageId)) {
                com.ixnenex.model.Message foundMsg = DatabaseHub.messageRepository.findMessageById(messageId);
                if (foundMsg != null && foundMsg.getMsgTime() != null) {
                    LoaderPopupView.getInstance().show();
                    String msgTime = foundMsg.getMsgTime();
                    Date sDate = null;
                    // The stored time is divided by 1000 to get milliseconds; for example
                    // "1700000000000000" becomes Date(1700000000000). A time that is not numeric
                    // leaves sDate null for loadOlderMessages.
                    if (JsonUtils.isLong(msgTime)) {
                        long timeMicros = Long.parseLong(msgTime);
                        sDate = new Date(timeMicros / 1000l);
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
                        forwardMessages(nmessage);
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
                            deleteMessagesForAll(messages);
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
        chatMessageView.scrollToMessage(aPosition);
        setNavigationViewItemState(chatMessageView, true);
    }

    @Override
    public void searchInChat() {
        if (this.chatModel == null || this.chatModel.getId() == null) {
            return;
        }
        App.instance.logEvent("Search_In_Chat");
        String mQuery = mNavigationView.navBar.secondaryView.searchField.getText().toString();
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
        if (searchResults != null && searchResults.size() > 0) {
            int size = searchResults.size();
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
            com.ixnenex.model.Message m = searchResults.get(mSelectedIndex);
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
                scrollToMessage(messageId);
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
        inputBar.messageInput.getInputField().setEnabled(true);
        inputBar.layoutViews();
        // Focus is left alone while the delete action is showing.
        if (!inputBar.isSearchVisible()) {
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
        ImageLoader.loadResource(ThemeHelper.getThemedIcon("background_chat"), backgroundImage);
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
        PopupFactory.PopupBuilder popup = this.popup;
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
            case UNREAD_MESSAGES_MSG, CHAN_WELCOME_MSG, GROUP_CHANGE_NUMBER, GROUP_HEADER, GROUP_CONTACT_ADDED, GROUP_ICON_CHANGED, GROUP_DESCRIPTION_CHANGED, GROUP_TITLE_CHANGED, GROUP_CONTACT_REMOVED, GROUP_ADMIN_PRIVILEGE -> jcMessage = buildUserChangeNumberMessage(chat, message, animate, outgoing);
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
    protected JSONObject additionalData;
    protected HashMap<String, Message> cachedMessagesById = new HashMap<>();
    protected FrameLayout containerLayout;

    public void sendEventMessage(EventMessageModel eventMessageModel) {
        LoaderPopupView.getInstance().hide();

        String eventType = eventMessageModel.getEventType();
        // A null event type counts as a new event. Only "event_update", in any letter case, takes
        // the update path.
        if (eventType == null || !eventType.equalsIgnoreCase("event_update")) {
            // this is for creating a new event
            com.ixnenex.model.Message dbMessage = MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());
            MessageDetail messageDetail = new MessageDetail();
            messageDetail.setEventMessage(eventMessageModel);

            AItem ownContact = ContactDirectory.getInstance().getOwnContact();
            if (ownContact == null || ownContact.getId() == null) {
                Contact contact = new Contact();
                contact.setId(AppPreferences.instance.getJid());
                contact.setMobileNumber(Core.INSTANCE.getCurrentMSIDN());
            }

            dbMessage.setStatus("N");
            dbMessage.setMsgType("event_message");

            messageDetail.setMessageType("event_message");
            messageDetail.setMessageType("event_message");
            dbMessage.setIsSender(true);
            dbMessage.setChatType(chatModel.getTrueChatType());
            dbMessage.setMsgBody(GsonFactory.createGson().toJson(messageDetail));
            dbMessage.setGroupChatSender(ContactDirectory.getInstance().getOwnContact().getId());
            ChatManager.getInstance().sendMessageDefault(dbMessage, chatModel.mChat, null);

            DatabaseHub.eventsDatabaseManager.insertEvent(eventMessageModel, dbMessage.getMid());
            AChat chat = chatModel.mChat;
            pushEventMessage(chat, dbMessage, false);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CREATE_EVENT", chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());

        } else {
            // this is for updating event

            // update the stored db message with incoming update
            Event dbEvent = DatabaseHub.eventsDatabaseManager.findEventById(eventMessageModel.getEventID());
            if (dbEvent != null) {
                List<String> messageIdsList = dbEvent.getMessageIdsList();
                // An unknown event or an empty list of coupled messages changes nothing and sends
                // nothing.
                if (messageIdsList != null && messageIdsList.size() > 0) {
                    com.ixnenex.model.Message lastInEvent = null;
                    for (String coupledMessageId : messageIdsList) {
                        // update the events stored in coupled messaged
                        com.ixnenex.model.Message dbMessage = DatabaseHub.messageRepository.findMessageById(coupledMessageId);
                        if (dbMessage != null) {
                            String msg = dbMessage.getMsgBody();
                            MessageDetail messageDetail = DbUtils.createGson().fromJson(msg, MessageDetail.class);
                            // A body that does not parse is written back unchanged, but its
                            // message still counts as the last one in the event.
                            if (messageDetail != null) {

                                // only update if it contains any event details
                                messageDetail.getEventMessage().updateModel(eventMessageModel);
                                msg = DbUtils.createGson().toJson(messageDetail);
                            }
                            dbMessage.setMsgBody(msg);

                            DatabaseHub.messageRepository.updateMessage(dbMessage);
                            lastInEvent = dbMessage;
                        }
                    }

                    // An update is sent only if at least one coupled message was still found in
                    // the store. If none was found, only the UI refresh below runs.
                    if (lastInEvent != null) {
                        // The update is sent as a copy with a new mid, so the stored coupled
                        // message is left as it was just written above.
                        com.ixnenex.model.Message dbMessage = lastInEvent.cloneMessage();
                        MessageDetail messageDetail = GsonFactory.createGson().fromJson(dbMessage.getMsgBody(), MessageDetail.class);
                        messageDetail.getEventMessage().setEventType("event_update");

                        dbMessage.setMid(Core.INSTANCE.getMessageId());
                        // The reply target always points at the first message of the event. A
                        // clone that already carries a replyTo keeps it, and only an event's first
                        // message falls back to its own mid. This stops each update from chaining
                        // off the one before it.
                        String mid = dbMessage.getReplyTo();
                        if (mid == null || mid.isEmpty()) {
                            mid = lastInEvent.getMid();
                        }
                        dbMessage.setReplyTo(mid);
                        messageDetail.setReplyTo(mid);

                        dbMessage.setForwarded(false);

                        // current time
                        Date date = new Date();
                        //	Time 	String 	epoch with return of fraction as microseconds
                        dbMessage.setMsgTime(String.valueOf(date.getTime() * 1000));
                        dbMessage.setMarkDeleted(false);

                        dbMessage.setIsSender(true);
                        dbMessage.setChatType(chatModel.getTrueChatType());
                        dbMessage.setMsgBody(GsonFactory.createGson().toJson(messageDetail));
                        dbMessage.setGroupChatSender(ContactDirectory.getInstance().getOwnContact().getId());
                        ChatManager.getInstance().sendMessageDefault(dbMessage, chatModel.mChat, null);

                        DatabaseHub.eventsDatabaseManager.insertEvent(messageDetail.getEventMessage(), dbMessage.getMid());

                        AChat chat = chatModel.mChat;
                        pushEventMessage(chat, dbMessage, false);
                        notifyDataSetChanged();
                    }

                    // update the local ui presentation with new event details
                    updateEventMessages(eventMessageModel, messageIdsList);
                }
            }
        }

    }

    public void sendEventUpdate(EventMessageModel eventMessageModel, boolean queueOffline) {
        if (eventMessageModel == null) {
            return;
        }

        // update the stored db message with incoming update
        Event dbEvent = DatabaseHub.eventsDatabaseManager.findEventById(eventMessageModel.getEventID());
        if (dbEvent != null) {
            List<String> messageIdsList = dbEvent.getMessageIdsList();
            if (messageIdsList != null && messageIdsList.size() > 0) {
                com.ixnenex.model.Message lastInEvent = null;
                for (String coupledMessageId : messageIdsList) {
                    // update the events stored in coupled messaged
                    com.ixnenex.model.Message dbMessage = DatabaseHub.messageRepository.findMessageById(coupledMessageId);
                    if (dbMessage != null) {
                        String msg = dbMessage.getMsgBody();
                        MessageDetail messageDetail = DbUtils.createGson().fromJson(msg, MessageDetail.class);
                        if (messageDetail != null) {

                            // only update if it contains any event details
                            messageDetail.getEventMessage().updateModel(eventMessageModel);
                            msg = DbUtils.createGson().toJson(messageDetail);
                        }
                        dbMessage.setMsgBody(msg);

                        DatabaseHub.messageRepository.updateMessage(dbMessage);
                        lastInEvent = dbMessage;
                    }
                }

                if (lastInEvent != null) {
                    // Unlike sendEventMessage, this reuses the stored message object and its mid.
                    // The attendance state is saved against the same mid as that message.
                    com.ixnenex.model.Message dbMessage = lastInEvent;
                    MessageDetail messageDetail = GsonFactory.createGson().fromJson(dbMessage.getMsgBody(), MessageDetail.class);

                    // track incoming status
                    messageDetail.getEventMessage().setEventType("event_attendance");

                    dbMessage.setMsgTime(String.valueOf(new Date().getTime() * 1000));
                    dbMessage.setMsgBody(GsonFactory.createGson().toJson(messageDetail));
                    dbMessage.setGroupChatSender(ContactDirectory.getInstance().getOwnContact().getId());

                    dbMessage.setIsSender(true);
                    dbMessage.setChatType(chatModel.getTrueChatType());

                    ChatManager.getInstance().sendMessageDefault(dbMessage, chatModel.mChat, null);

                    DatabaseHub.eventsDatabaseManager.insertEvent(messageDetail.getEventMessage(), dbMessage.getMid());
                }

                // update the local ui presentation with new event details
                updateEventMessages(eventMessageModel, messageIdsList);
            }
        }

    }

    public void setChat(AChat currentChat) {
        this.currentChat = currentChat;
        chatModel = new ChatModel();
        chatModel.mChat = currentChat;
        ContactDirectory.getInstance().setCurrentQuery(null);

        if (chatModel.getChatType() == ChatModel.ChatType.PERSON) {
            inputBar.setButtonsEnabled(true);
            this.chat = (Chat) currentChat;

            // register listener for live message event monitoring
            this.registerMessageListeners();

            ChatActionController.getInstance().setChatModel(chatModel);
            restoreDraft();

            Contact contact = chatModel.getContact();
            // With no matching contact, the chat id is shown as the name.
            String contactName = contact == null ? currentChat.getId() : contact.getName();
            boolean isOnline = ContactEventManager.INSTANCE.isContactOnline(chatModel.getContactId());
            chatModel.setIsOnline(isOnline);

            String id = currentChat.getId();
            // The id is normalized only when present. chatId therefore holds the normalized number
            // and may be null, while chatUserId keeps the raw id, or "N/A" when there is no id.
            String mobileNumber = id != null ? CommonUtils.normalizeContact(currentChat.getId()) : null;

            JSONObject data = new JSONObject();
            JsonUtils.putString(data, "name", contactName);
            JsonUtils.putString(data, "id", id);
            JsonUtils.putString(data, "phoneNumber", mobileNumber);
            setData(data);
            listAllChatMessages();
            this.chatId = mobileNumber;
            this.chatUserId = "N/A";
            if (currentChat.getId() != null) {
                this.chatUserId = currentChat.getId();
            }

            currentChat.isVip();
        }
    }

    public void setColors() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getColor("chat_input"));
        int r = dpToPx(16);
        // The radii come in pairs in the order top-left, top-right, bottom-right, bottom-left.
        // Only the top two corners are rounded by 16dp, and the bottom edge stays square.
        gd.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});

        inputBar.setBackground(gd);
        setBackgroundColor(getColor("chat_input"));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        contactAuthor = new Author();
        String number = data.optString("phoneNumber");
        // optString returns an empty string for a missing key, so the phone number is set only
        // when one was given. The name and id may end up empty.
        if (!number.isEmpty()) {
            contactAuthor.setPhoneNumber(number);
        }
        contactAuthor.setName(data.optString("name"));
        contactAuthor.setId(data.optString("id"));

        requestLastSeen();
    }

    @Override
    public void shareExternally() {
        // Any failure while sharing is only logged, and no chooser is shown.
        try {
            if (selectedMessages != null && selectedMessages.size() > 0) {
                Message message = selectedMessages.get(0);
                if (message != null && message.getOriginalDbMessage() != null) {
                    com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
                    String localPath = dbMessage.getLocalPath();
                    if ("video".equals(dbMessage.getMsgType())) {
                        // For videos, the pre-upload original is shared when one is recorded, and
                        // the local path is used otherwise.
                        String potentialOriginal = VideoUploadManager.getInstance().findOriginalPath(localPath);
                        if (!StringHelper.isNullOrEmptyString(potentialOriginal)) {
                            localPath = potentialOriginal;
                        }
                    }
                    String mimeType = MediaTransfer.getMimeType(localPath);
                    // The MIME type is looked up before this null check, so getMimeType must
                    // accept a null path.
                    if (localPath != null) {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        Uri uri;
                        File file = new File(localPath);
                        // A path that exists on disk is shared as a file URI. Anything else is
                        // parsed as a URI as it stands.
                        if (file.exists()) {
                            uri = Uri.fromFile(file);
                        } else {
                            uri = Uri.parse(localPath);
                        }
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // Fall back to image/jpeg if the type is unknown
                        String finalType = (mimeType == null || mimeType.isEmpty()) ? "image/jpeg" : mimeType;
                        share.setType(finalType);
                        // Pass the caption of images and videos as an extra
                        if ("image".equals(dbMessage.getMsgType()) || "video".equals(dbMessage.getMsgType())) {
                            String caption = MessageBodyHelper.getCaption(dbMessage);
                            if (!StringHelper.isNullOrEmptyString(caption)) {
                                share.putExtra("caption", caption);
                            }
                        }
                        getContext().startActivity(Intent.createChooser(share, localize("send")));
                    }
                }
            }

        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    public void showDeleteMessagesPopup() {
        App.instance.logMissedCallEvent("Delete_Message");
        if (chatModel == null || selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }

        Date today = new Date();
        boolean canDeleteForEveryOne = true;
        // Channels skip the per-message checks and keep the default. For other chats, every
        // selected message must be the user's own, recently created and not an event, or deleting
        // for everyone is not offered.
        if (!chatModel.isChannel()) {
            canDeleteForEveryOne = true;
            for (int i = 0; i < selectedMessages.size(); i++) {
                Message message = selectedMessages.get(i);
                String userId = null;
                if (message.getUser() != null && message.getUser().getId() != null) {
                    userId = message.getUser().getId();
                }
                String jid = AppPreferences.instance.getJid();
                if (userId == null || !userId.equals(jid)) {
                    canDeleteForEveryOne = false;
                    break;
                }

                // only recently created messages can be deleted for everyone
                canDeleteForEveryOne = ChatMessageManager.getInstance().isRecentCreated(today, message);
                if (message.getType() == ChatModel.MessageType.EVENT) {
                    canDeleteForEveryOne = false;
                }

                if (!canDeleteForEveryOne) {
                    break;
                } else if (message.isMarkDeleted()) {
                    break;
                }
            }
        }

        // Broadcast chats never offer deleting for everyone, whatever the messages allow.
        if (chatModel != null && chatModel.isBroadcast()) {
            canDeleteForEveryOne = false;
        }

        String body = localize("Delete_message?");
        int msgCount = selectedMessages.size();
        if (msgCount > 1) {
            body = localize("Delete_messages?");
            // The plural text carries a "$count" placeholder, which is replaced with the number of
            // selected messages.
            body = body.replace("$count", String.valueOf(msgCount));
        }

        MessageOptionsView messageOptionsView = new MessageOptionsView(getContext());
        JSONArray options = new JSONArray();
        String[] optionsKeys = {"delete_for_everyone", "delete_for_me", "cancel_small"};
        // Later rules override earlier ones. A bot chat wins over a channel admin, which wins over
        // the everyone and me choice.
        if (!canDeleteForEveryOne || (chatModel.isGroup() && !chatModel.isParticipant())) {
            optionsKeys = new String[]{"delete_for_me", "cancel_small"};
        }

        if (chatModel.isChannel() && ((ChannelChat) chatModel.mChat).isAdminOrOwner()) {
            optionsKeys = new String[]{"delete", "cancel_small"};
        }
        if (chatModel.isBot()) {
            optionsKeys = new String[]{"delete_one_message", "cancel_small"};
        }

        int optionsCount = optionsKeys.length;
        int separatorColor = getColor("separator_top");
        for (int i = 0; i < optionsCount; i++) {
            JSONObject optionData = new JSONObject();
            String key = optionsKeys[i];
            JsonUtils.putString(optionData, "key", key);
            JsonUtils.putString(optionData, "title", localize(key));
            JsonUtils.putInt(optionData, "separator_color", separatorColor);

            if (key.equalsIgnoreCase("delete_for_everyone")
                    || key.equalsIgnoreCase("delete_for_me")
                    || key.equalsIgnoreCase("delete")
                    || key.equalsIgnoreCase("delete_one_message")
            ) {
                JsonUtils.putInt(optionData, "color", getColor("delete_button"));
            } else if (key.equalsIgnoreCase("cancel_small")) {
                JsonUtils.putInt(optionData, "color", getColor("gochat_blue"));
                // Cancel is the last row, so it gets no separator.
                JsonUtils.putInt(optionData, "separator_color", 0);
                JsonUtils.putInt(optionData, "fontFamily", 1);
            }

            options.put(optionData);
        }

        messageOptionsView.listener = new MessageOptionsView.OptionSelectedListener() {
            @Override
            public void onOptionSelected(String key, JSONObject data) {
                switch (key) {
                    case "delete_for_everyone":
                    case "delete":
                        dismissPopupWithAnimation();

                        deleteSelectedMessagesForAll();
                        break;

                    case "delete_for_me":
                    case "delete_one_message":
                        dismissPopupWithAnimation();
                        deleteSelectedMessages();
                        // Only deleting for me refreshes the chat model here.
                        ChatMessageManager.getInstance().refreshChatModel(chatModel);
                        break;

                    case "cancel_small":
                        dismissPopupWithAnimation();
                }
            }
        };

        messageOptionsView.setDataSource(options);

        optionsPopup = new PopupFactory.PopupBuilder(getContext());
        optionsPopup.setView(messageOptionsView);
        PopupOverlay.getInstance().showAttachment(optionsPopup.build());
    }

    public void showGroupMoreOptions() {
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }

        // Replying privately needs exactly one selected message, so a selection of several does
        // nothing.
        if (selectedMessages.size() > 1) {
            return;
        }

        Message message = selectedMessages.get(0);
        Author user = (Author) message.getUser();
        String mobileNumber = user.getPhoneNumber();
        String userId = user.getId();

        String lookupNumber = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().resolvePhoneNumber(userId, mobileNumber);

        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
        if (dbMessage != null) {
            // replace with number in the message body if present
            String messageNumber = MessageBodyHelper.getMobileNumber(dbMessage);
            if (messageNumber != null) {
                // The number from the message body replaces the looked-up number only when the
                // lookup resolves to the same number as the user's id. The MSIDN cache is updated
                // to match.
                if (com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(userId, lookupNumber)) {
                    Core.INSTANCE.updateMSIDN(messageNumber, MessageHelper.stripDomain(userId));
                    lookupNumber = messageNumber;
                }
            }
        }

        String finalLookupNumber = lookupNumber;
        String name = ContactDirectory.getInstance().getDisplayNameFromDirectory(finalLookupNumber);
        // A name of only digits, at least three long, is taken to be a bare number and not a real
        // name, so the user's phone number is shown in its place.
        if (name == null || name.isEmpty() || (name.matches("[0-9]+") && name.length() > 2)) {
            name = user.getPhoneNumber();
        }

        String finalName = name;
        // The reply is run on the contacts-reading queue with values copied into final locals,
        // because the lambda can capture only effectively final variables.
        QueueRegistry.readContactsQueue.post(() -> replyPrivately(userId, finalName, finalLookupNumber, message));
    }

    public void showPopOver(ETChatIncomingMessage view, List<String> bounds) {
        closeKeyboard(true);

        // show the popover once the keyboard has been closed
        MainThread.INSTANCE.runDelayed(new ChatIncomingPopover(this, view, bounds), 250);
    }

    public void showSearchCover(boolean shown) {
        if (inputBar != null) {
            inputBar.setSearchVisible(shown, this);
        }
    }

    public void sortAndRefresh() {
        Message positionMessage = null;
        try {
            // The message at the last scroll index is captured before the list is rebuilt. Sorting
            // changes the positions, so the view is restored by message id instead of by index.
            if (lastScrollIndex >= 0) {
                positionMessage = messagesAdapter.getMessageByPosition(lastScrollIndex);
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        sortMessages();
        // The selection is read before clearMessages and put back only while selection mode is
        // still active.
        ArrayList preSelection = messagesAdapter.getSelectedMessages();
        clearMessages();
        if (inSelectionMode && preSelection != null && preSelection.size() > 0) {
            messagesAdapter.setSelectedMessages(preSelection);
        }

        addMessagesToEnd(messages, false);
        if (positionMessage != null) {
            messagesAdapter.scrollToMessageId(positionMessage.getId());
        }
    }

    @Override
    public void starMessage() {
        if (messagesAdapter == null) {
            return;
        }
        List<Message> selected = selectedMessages;
        if (selected == null || selected.size() == 0 || chatModel == null) {
            return;
        }

        // The selection is cleared before the loop, but the loop still works on the list captured
        // in selected.
        resetSelection();
        notifyDataSetChanged();

        // stays true only while every selected message is already a favourite
        boolean newFavStatus = true;
        for (Message model : selected) {
            com.ixnenex.model.Message dbMsg = model.getOriginalDbMessage();
            if (newFavStatus && dbMsg.getFavourite()) {
                newFavStatus = true;
                continue;
            }
            newFavStatus = false;
        }

        // If every selected message was already a favourite, they are all unstarred. Otherwise
        // they are all starred, including the ones that already were.
        newFavStatus = !newFavStatus;
        ArrayList<String> data = new ArrayList<String>();
        String mids = "";
        for (Message model : selected) {
            com.ixnenex.model.Message dbMsg = model.getOriginalDbMessage();
            dbMsg.setFavourite(newFavStatus);
            messagesAdapter.update(model);
            ChatMessageManager.getInstance().setMessageFavourite(dbMsg, newFavStatus);
            // The tracked value joins the mids with ampersands, for example "m1&m2".
            mids = CommonUtils.appendWithAmpersand(mids, dbMsg.getMid());
        }

        data.add(mids);
        data.add(chatUserId);

        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_STAR_MESSAGE", chatId, data.toArray(new String[0]), getChatType());
    }

    public void stopCallIfNeeded() {
        // This acts only while the chat is marked busy for a call. An open call screen ends the
        // call itself. Otherwise the teardown runs only when a call id is known.
        if (chatModel != null && chatModel.mChat != null && chatModel.mChat.isSendingBusyForCall()) {
            ConferenceCallActivity activity = App.instance.conferenceCallActivity;
            if (activity != null) {
                activity.callView.hangup();
            } else {
                String callId = RpcManager.getInstance().callId;
                if (callId != null) {
                    // The busy flag is cleared first. Then the busy response is sent, the ringtone
                    // and notification are removed, the call is declined and the audio mode is
                    // reset.
                    chatModel.mChat.setBusyForCall(false);
                    String jid = Core.INSTANCE.getUsername();
                    final CallApi callApi = new CallApi();
                    callApi.sendBusyResponse(jid, callId, "busy", null);
                    ETNotificationManager manager = ETNotificationManager.INSTANCE;
                    manager.stopCallRingtone();
                    manager.removeCallNotification(callId);
                    RpcManager.getInstance().declineCall(false);
                    App.instance.currentCall = null;
                    AudioRouter.getInstance().resetAudioMode();
                    ConferenceCallActivity convActivity = App.instance.conferenceCallActivity;
                    if (convActivity != null) {
                        convActivity.finishCall();
                    }
                    if (mNavigationView != null) {
                        mNavigationView.setNavBarShown(false);
                    }
                }
            }
        }
    }

    protected Message convertToMessage(com.ixnenex.model.Message m) {
        if (m == null) {
            return null;
        }

        // A message without a chat type takes this chat's type. Its chat user is always
        // overwritten with this chat's id, or null when there is no model.
        if (chatModel != null && (m.getChatType() == null || m.getChatType().isEmpty())) {
            m.setChatType(chatModel.getTrueChatType());
        }

        String userId = chatModel != null ? chatModel.getId() : null;
        m.setChatUser(userId);

        Contact guestContact = getContactFromMessage(m);
        Author chatContactAuthor;
        // In channels, every message, including the user's own, is shown as coming from the
        // channel.
        if (chatModel != null && chatModel.isChannel()) {
            Author cchatAuthor = new Author();
            cchatAuthor.setName(chatModel.getTitle());
            cchatAuthor.setId(userId);
            cchatAuthor.setPhoneNumber(userId);
            channelAuthor = cchatAuthor;
            chatContactAuthor = cchatAuthor;
        } else if (!m.getIsSender()) {
            Author cchatAuthor = new Author();
            cchatAuthor.setName(guestContact.getName());
            // Incoming messages from a contact without an id use its phone number as the id.
            if (guestContact.getId() == null) {
                guestContact.setId(guestContact.getPhoneNumber());
            }
            cchatAuthor.setId(guestContact.getId());
            cchatAuthor.setPhoneNumber(guestContact.getPhoneNumber());
            chatContactAuthor = cchatAuthor;
        } else {
            chatContactAuthor = this.author;
        }

        Message innerMessage = new Message();
        innerMessage.setId(m.getMid());
        innerMessage.setAuthor(chatContactAuthor);
        // This line needs chatModel even though the checks above allow it to be null.
        innerMessage.setChatId(chatModel.getId());

        //	Time 	String 	epoch with return of fraction as microseconds
        // only set date when the numeric microseconds resolved
        String strTime = m.getMsgTime();
        // A missing or non-numeric time makes this method return null rather than a message with
        // no date, so every caller must handle a null result.
        if (strTime != null && CommonUtils.isNumeric(strTime)) {
            // The stored value is in microseconds, so dividing by 1000 turns it back into
            // milliseconds for Date. For example, "1700000000000000" becomes 1700000000000 ms.
            Date date = new Date(Long.parseLong(m.getMsgTime()) / 1000);
            innerMessage.setCreatedAt(date);
            // The status mapping is told whether a guest contact was found for the message.
            innerMessage.setStatus(MessageMapper.toMessageStatus(m.getStatus(), guestContact == null));

            // set original to compare deep details
            innerMessage.setOriginalDbMessage(m);

            return innerMessage;
        }

        return null;
    }

    protected void showVideoMessage(com.ixnenex.model.Message dbMessage) {
        if (dbMessage != null) {
            ChatVideoView videoTab = new ChatVideoView(getContext());
            videoTab.setMessage(dbMessage, chatModel);
            setNavigationViewItemState(videoTab, true);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_VIDEO", chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());
        }
    }

    protected void showForwardDialog(List<com.ixnenex.model.Message> messages, List<String> chatIds) {
        ChatView2 contactsView = new ChatView2(getContext());
        contactsView.setTitle(localize("forward_to"));
        contactsView.setContactsSource(true);
        // The forward picker hands the chosen contacts back through this callback, together with
        // the messages and chat ids captured here.
        contactsView.selectionListener = selectedGuestContacts -> shareMessages(messages, chatIds, selectedGuestContacts);

        setNavigationViewItemState(contactsView, true);
    }
    PopupFactory.PopupCallback popupCallback;
    private boolean pendingRefresh = false;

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
                ids = CommonUtils.appendWithAmpersand(ids, messageId);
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
                                ids = CommonUtils.appendWithAmpersand(ids, groupId);
                            }
                        }
                        // Clears the group ids on the in-memory message so a later pass does not
                        // expand the same group again.
                        message.setMessageRelativeGroupIDs(null);
                    }
                }
                // Stop playback if the deleted audio message is the one playing
                if ("audio".equals(originalDbMessage.getMsgType()) && AudioPlayer.getInstance().hasCell(originalDbMessage.getMid())) {
                    AudioPlayer.getInstance().clearCells();
                    AudioPlayer.getInstance().stopPlayer(true);
                }
                // Unread ("N") channel messages are removed directly from the channel repository,
                // and the channel's last-message pointer is recomputed from the stored last
                // message's "mid".
                if (chatModel.isChannel() && "N".equals(originalDbMessage.getStatus())) {
                    ChannelRepository channels = DatabaseHub.channelRepository;
                    channels.deleteUnsentMessage(messageId);
                    Channel channel = channels.getChannelById(chatModel.getId());
                    if (channel != null) {
                        JSONObject lastMessage = JsonUtils.parseObject(channel.getLastMessage());
                        if (lastMessage != null) {
                            lastMessageId = lastMessage.optString("mid");
                        }
                    }
                    handleChannelArray(new JSONArray().put(messageId), channel, lastMessageId);
                    // Drops the last id appended to array, so the batch delete below skips it.
                    // When group ids were added after messageId, the id dropped is the last group
                    // id, not messageId.
                    array.remove(array.length() - 1);
                } else if (chatModel.isBot() && "N".equals(originalDbMessage.getStatus())) {
                    // Deleting an unread bot message changes the unread total, so the bot badge
                    // count is refreshed.
                    ServiceManager.getInstance().botManager.reloadBots();
                }
            }
        }
        // array and list can differ in the channel case above, so the message store and the media
        // and status stores may receive different id sets.
        DatabaseHub.messageRepository.markMessagesDeleted(array);
        if (!chatModel.isChannel()) {
            for (int i = 0; i < array.length(); i++) {
                com.ixnenex.model.Message deleted = DatabaseHub.messageRepository.getActiveMessageById(array.optString(i));
                if (deleted != null) ChatController.getInstance().sendMessage(deleted, new NoOpCallback(this));
            }
        } else if (array.length() > 0) {
            ServiceManager.getInstance().syncManager.deleteMessages(chatModel.getId(), array, null);
        }
        DatabaseHub.linkManager.markLinksDeleted(list);
        DatabaseHub.filesDatabaseManager.markFilesDeleted(list);
        String[] params = {id, ids};
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_ALL", chatId, params, getChatType());
        onDeleteMessageReceived(chatModel.getId(), array);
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
        ChatMediaPreviewView preview = new ChatMediaPreviewView(getContext());
        ChatManager.getInstance().loadGroupParticipantsAsync(chatModel.getId(), new VcardListListener() {
            @Override
            public void onVcardsLoaded(List<Vcard> vcards) {
                preview.setupTaggingLayout(vcards);
            }
        });
        // Captured before the preview opens, so the send callback compares against the text as it
        // was at open time.
        String inputText = getInputText();
        preview.chats = chats;
        preview.setMedia(array);
        preview.listener = new ChatMediaPreviewView.OnMediaChangedListener() {
            @Override
            public void onMediaChanged(JSONArray items) {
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
                        String fileType = MediaFileHelper.getUriExtension(Uri.parse(localPath));
                        message.setFileType(fileType);
                        mediaDetail.setFileType(fileType);
                        message.setOriginalLocalPath(imagePath);
                        message.setCompressedLocalPath(item.optString("compressionPath"));
                        // Upload states differ here: videos start at 6 and images at 1.
                        message.setIsUploading(6);
                        mediaDetail.setIsUploading(6);
                        if (item.has("duration_millis")) {
                            item.optLong("duration_millis");
                            String duration = DurationFormatter.formatDuration(item.optLong("duration_millis"));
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
                        String fileType = MediaFileHelper.getUriExtension(Uri.parse(image));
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
                    message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
                    if (isVideo) {
                        ChatView.this.buildVideoMessage(ChatView.this.chatModel.mChat, message, false, false);
                    } else {
                        ChatView.this.buildImageMessage(ChatView.this.chatModel.mChat, message, false, false);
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
                    ChatView.this.prepareMessageForSend(message, ChatView.this.contactAuthor);
                }
                // The preview is popped on the main thread after every message has been queued.
                ChatView.this.postToMainThread(() -> ChatView.this.setNavigationViewItem(ChatView.this, true));
            }
        };
        setNavigationViewItemState(preview, true);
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
                if (selectedMessages.size() == 1 && !MediaFileUtils.mediaExists(message.getLocalPath())) {
                    resetSelection();
                    ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("media_not_exist_message"));
                    return;
                }
                if (MessageBodyHelper.isLocalFileAvailable(message) || "sticker".equals(message.getMsgType())) {
                    messages.add(message);
                }
            } else if (message != null) {
                messages.add(message);
            }
            // Runs for every entry, including skipped media, so the tracking ids can list messages
            // that are not forwarded. A null entry throws here.
            ids = CommonUtils.appendWithAmpersand(ids, message.getMid());
        }
        params.add(ids);
        String userId = chatUserId;
        if (userId != null && !userId.isEmpty()) {
            params.add(chatUserId);
        }
        new MessageSorter().sortByMsgTime(messages);
        showForwardDialog(messages, params);
    }

    /**
     * Clears the chat's notification right away and marks messages as read on the background
     * queue. Does nothing without a chat id.
     */
    public void updateBackgroundMessagesStatus() {
        ChatModel model = chatModel;
        if (model != null && model.getId() != null) {
            ETNotificationManager.INSTANCE.removeMessageNotification(chatModel.getId());
            AsyncRunner.globalQueue.post(() -> markChatAsRead());
        }
    }

    public void updateEventMessages(EventMessageModel model, List<String> list) {
        // A null or empty id list posts nothing.
        if (list != null && list.size() != 0) {
            postToMainThread(() -> updateEventMessagesOnMainThread(list, model));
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
                postToMainThread(() -> updatePollMessage(cached, refresh, message));
            }
        }
    }

    protected void deleteChat() {
        // Groups use their own delete popup; every other chat type gets the confirmation built
        // here.
        if (chatModel.getChatType().equals(ChatModel.ChatType.GROUP)) {
            ChatActionController.getInstance().confirmDeleteGroup(chatModel, getContext(), this);
        } else {
            String title = localize("delete_chat_popup");
            String confirm = localize("delete");
            String text = localize("delete_chat_confirmation");
            PopupFactory.Popup popup = PopupFactory.create(getContext()).setContent(title, text, confirm, ThemeHelper.getString("cancel")).setStyle(0).setButtonLayout(1, 20, 1)
                    .setConfirmColor(ThemeHelper.getColor("delete_button")).setListener(new PopupFactory.PopupListener() {
                @Override
                public void onConfirm(PopupFactory.Popup confirmed) {
                    FireEventsManager.getInstance().onChatDeleted(ChatView.this.chatModel.mChat);
                    ChatView.this.chatModel.getId();
                    ChatActionController.getInstance().dismissPopup(confirmed);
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
                                    ChatActionController.getInstance().postChatList(chats);
                                    NotificationHub.notifyEvent("OPEN_CHAT_BASE");
                                });
                                EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_CHAT_SUCCESS", ChatView.this.chatId,
                                        new String[]{ChatView.this.chatUserId}, ChatView.this.getChatType());
                            });
                        }
                    });
                }

                @Override
                public void onCancel(PopupFactory.Popup cancelled) {
                    ChatActionController.getInstance().dismissPopup(cancelled);
                }
            });
            // The popup is the screen width minus 40 dp on each side, centred.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getScreenWidth(true) - dpToPx(40) * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            ChatActionController.getInstance().showOverlayView(popup, this, params);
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

        mNavigationView.hideAllBars();
        mNavigationView.showExtraButton();
        mNavigationView.showVoiceCallButton();
        mNavigationView.showVideoCallButton();

        ForegroundTicker.getInstance().onForeground("ChatView");
        if (chatModel.isTyping()) {
            clearTypingStatusLater();
        }
        mNavigationView.showUserProfile(chatModel);
        mNavigationView.showChat(chatModel);

        showChatInfo();
        isOnScreen = true;
        isReady = true;
        // Once both ready flags are set, an attachment popup that is still open is dismissed.
        postDismissPopup();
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
                mNavigationView.setChatStatusHidden(true);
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
                        ChatContactManager.getInstance().setMaxItems(keyboardHeight);
                    }

                    @Override
                    public void onKeyboardClosed() {}
                });
            }
        }
        // The navigation title text is used as the active search query; when it is non-empty,
        // earlier search results are shown again.
        String currentSearchText = mNavigationView.navBar.secondaryView.searchField.getText().toString();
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
        inputBar.updateAttachmentState();

        inputBar.layoutViews();
        if (animated) {
            inputBar.attachmentContainer.hideStickerPanel();
        }
    }
    protected ImageView backgroundView;

    @Override
    public void viewWillDisappear(Boolean delayed) {
        super.viewWillDisappear(delayed);
        dismissAttachmentPopup();
        chatModel.mChat.showSearch(false);

        markChatAsRead();

        mNavigationView.hideAllBars();
        mNavigationView.navBar.hideMessageActionBar();

        isOnScreen = false;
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
        boolean hasRecent = DatabaseHub.recentChatManager.hasChat(chatModel.mChat.getId());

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
        if (inputBar.isSearchVisible())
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
        mNavigationView.showSecondarySearchView();
        mNavigationView.navBar.secondaryView.searchField.requestFocus();
        closeKeyboard(false);
        mNavigationView.navBar.secondaryView.listener = this;
        showSearchCover(true);
    }

    protected void requestLastSeen() {
        // Without a contact author there is no phone number to ask for.
        if(contactAuthor == null) return;
        profileData = new JSONObject();
        final String phoneNumber = contactAuthor.getPhoneNumber();

        JsonUtils.putString(profileData,"phoneNumber",phoneNumber);
        JsonUtils.putObject(profileData,"isGroup", false);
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
            Logger2.error(TAG, "-->message couldn't be pushed");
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
                msg.setAudioPath(MessageBodyHelper.getLocalPath(message));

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

        JSONObject body = null;

        if (message.getMsgBody() != null)
            body = message.getBodyObject();

        if (body == null)
            return;

        // Without the id map nothing is shown yet, so there is nothing to mark or reload.
        if (messagesById == null)
            return;

            Message messageToDelete = messagesById.get(message.getMid());
            if (messageToDelete != null && messageToDelete.getOriginalDbMessage() != null)
                messageToDelete.getOriginalDbMessage().setMarkDeleted(true);

            // Only messages whose body has a "groupid" key count as group deletions; an empty
            // groupId is still passed to flushPendingMessagesFor when the key is missing.
            final boolean isGroup = body.has("groupid");
            final String groupId = body.optString("groupid");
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
        JSONObject seenIds = new JSONObject();

        for (int i = 0; i < count; i++) {
            Message m = messages.get(i);

            if (m == null) continue;

            String temp_id = m.getId();

            // When fromReceived is true every non-null message is kept, duplicates and deleted
            // ones included; otherwise the first message per id is kept, and only if its db
            // message exists and is not deleted.
            if (fromReceived || (!seenIds.has(temp_id) && (m.getOriginalDbMessage() != null && !m.getOriginalDbMessage().getIsDeleted()))) {
                temp.add(m);
                // The JSONObject is used only as a seen-id set for the duplicate check; the stored
                // value is never read back.
                JsonUtils.putObject(seenIds,temp_id, m);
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
                            JSONObject pmObj = JsonUtils.parseObject(channel.getLastMessage());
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
                    if (ChatActionController.getInstance().isLoggedIn()) {
                        final com.ixnenex.model.Message dbMessageInHolder = ChatActionController.getInstance().getDbMessage(message.getId());
                        if (dbMessageInHolder != null) {
                            openPictureViewer(dbMessageInHolder);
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

                    openPictureViewer(message.getOriginalDbMessage());
                } else {
                    boolean largeMap = ChatMessageManager.getInstance().hasLargeGroup(message);

                    // In non-channel chats a single picture opens only once its media is
                    // downloaded; large groups are handled below without that check.
                    if (!largeMap && !MessageBodyHelper.isLocalFileAvailable(dbMessage))
                        return;

                    if (largeMap) {
                        JSONObject multiMediaMap = message.getMultiMediaMap();
                        if (relativeIds != null && multiMediaMap != null && relativeIds.length() == multiMediaMap.length()) {
                            showMessageOptions(message, dbMessage, position);
                        }
                        return;
                    }
                    PermissionsManager.getInstance().requestMediaAll(new PermissionCallback()

                                                                   {
                                @Override
                                public void onResult (boolean granted){
                                    if (granted) {
                                        if (!MediaFileUtils.mediaExists(dbMessage.getLocalPath()))
                                            ChatActionController.getInstance().showOkPopup(ThemeHelper.localize("media_not_exist_message"));
                                        else {
                                            openPictureViewer(message.getOriginalDbMessage());

                                        }
                                    }
                                }
                            }

                    );
                }
                break;

            case VIDEO:
                if (chatModel.isChannel()) {
                    if (ChatActionController.getInstance().isLoggedIn()) {
                        final com.ixnenex.model.Message dbMessageInHolder = ChatActionController.getInstance().getDbMessage(message.getId());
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

                    if (largeMap || MessageBodyHelper.isLocalFileAvailable(dbMessage)) {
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
                        PermissionsManager.getInstance().requestMediaAll(new PermissionCallback()

                                                                       {
                                    @Override
                                    public void onResult (boolean granted){
                                        if (granted) {
                                            if (!MediaFileUtils.mediaExists(dbMessage.getLocalPath()))
                                                ChatActionController.getInstance().showOkPopup(ThemeHelper.localize("media_not_exist_message"));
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
                JSONObject jsonBody = MessageBodyHelper.getPollMessage(dbMessage);
                if (jsonBody != null) {
                    Poll poll = DatabaseHub.pollManager.getPollByPollId(jsonBody.optString("poll_id"));
                    if (poll != null) {
                        ChatActionController.getInstance().openPoll(poll,chatModel);
                    }
                }
                break;


            case FILE:

                PermissionsManager.getInstance().requestMediaAll(new PermissionCallback()

                                                               {
                            @Override
                            public void onResult (boolean granted){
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
                                 public void onResult(boolean granted) {
                                     if (granted)
                                     {
                                         double[] coordinates = message.getLocationCoordinates();
                                         // getLocationCoordinates is assumed to return at least
                                         // two values, latitude then longitude.
                                         ChatActionController.getInstance().showMapLocation(coordinates[1], coordinates[0]);
                                         EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_LOCATION",chatId,new String[]{message.getId(),chatUserId},getChatType());
                                     }
                                 }
                             }

                );
                break;

            case CHAT_PAYMENT_MESSAGE:
                boolean pinValidated = !StringHelper.isNullOrEmptyString(Core.INSTANCE.getPIN());
                // A validated PIN opens the transaction details at once; otherwise the PIN view is
                // shown first and popped before the details are presented.
                if(pinValidated) {
                    EWalletTransactionDetailView transactionsDetailsView = new EWalletTransactionDetailView(getContext());
                    transactionsDetailsView.setPaymentMessage(dbMessage);
                    setNavigationViewItemState(transactionsDetailsView, true);
                }
                else {
                    ChatActionController.getInstance().requestPinVerification(new EWalletPinActionTextListener() {
                        @Override
                        public void handleActionText(VerifyEWalletPinView.ActionType actionType, String actionText) {
                            ChatActionController.getInstance().getNavigation().popToViewQuietly(ChatView.this,false);

                            EWalletTransactionDetailView transactionsDetailsView = new EWalletTransactionDetailView(getContext());
                            transactionsDetailsView.setPaymentMessage(dbMessage);
                            setNavigationViewItemState(transactionsDetailsView, true);
                        }
                    });
                }
                break;

            case CONTACT://OpenContactView


                if (message.getOriginalDbMessage() != null) {
                    final com.ixnenex.model.Message myMessage = message.getOriginalDbMessage();
                    ContactListView contactListView = new ContactListView(getContext());
                    contactListView.setMessage(myMessage);
                    MessageDetail content = com.ixnenex.utils.MessageFactory.createGson().fromJson(myMessage.getMsgBody(), MessageDetail.class);
                    // The contact view opens only when the body parses to at least one contact,
                    // either a single contact or a non-empty list.
                    if (content != null && (content.getContact() != null || content.getContacts() != null && content.getContacts().size() > 0)) {
                        setNavigationViewItemState(contactListView, true);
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

    protected LinearLayout.LayoutParams getInputLinearParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected FrameLayout.LayoutParams getInputParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void sendMessageWithType(com.ixnenex.model.Message message) {
        // Sends with the fixed type marker "S".
        sendHashedMessage(message,"S");
    }

    private static void scrollListToPosition(LinearLayoutManager linearLayoutManager, int index) {
        linearLayoutManager.scrollToPosition(index);
    }

    private void sendPendingMessage(String contentJson, String messageId, String status, com.ixnenex.model.Message message) {
        final ChatController chatController = ChatController.getInstance();
        chatController.updateMessageStatus(contentJson, messageId, status, new MessageStatusCallback(this, message));
    }

    private void replyMessage(com.ixnenex.model.Message message, boolean success, CoreResult errorCode, ErrorResponse error) {
        onUploadFinished(message, success, errorCode, error);
    }

    private static void replyFromView(ChatView chatView, Message message) {
        chatView.replyToDbMessage(message);
    }

    private void submitSearch() { this.onSubmitSearch();}

    private void clearChatHistory() {
        DatabaseHub.recentChatManager.markAsRead(this.chatModel.getId());
    }

    private void clearChatData() {
        DatabaseHub.recentChatManager.markAsRead(this.chatModel.getId());
    }

    private void applyVcard(Vcard vcard, JSONObject object) {
        updateContactFromVcard(vcard, object);
    }

    private void loadLastSeen() {
        lastSeenTime = DatabaseHub.messageRepository.countMessages(this.chatModel.getId());
    }

    private void setAttachmentPopupHeight(StickerPanel stickerPanel) {
    }

    private void requestRefresh() {
        this.scheduleRefresh();
    }

    private void notifyAdapterChanged() {
        messagesAdapter.notifyDataSetChanged();
    }

    private void refreshAllItems() {
        // Rebinds every current item without structural change. Prefer this over
        // notifyDataSetChanged when only contents changed.
        messagesAdapter.notifyItemRangeChanged(0, messagesAdapter.getItemCount());
    }

    private void notifyItemChangedAt(int position) {
        messagesAdapter.notifyItemChanged(position);
    }

    private void updateMessage(Message message) {
        messagesAdapter.update(message);
    }

    /**
     * Notifies the adapter that an item has changed, on the main thread.
     */
    protected void notifyItemChangedLater(final int position) {
        // Adapter notifications must run on the main thread. The position is captured now, so it
        // may point elsewhere if items are inserted before the post runs.
        this.postToMainThread(() -> notifyItemChangedAt(position));
    }

    protected void sendJsonMessage(JSONObject json) {
        showImagePreview(json, false);
    }

    protected void submitText(String text) {
        sendMessage(text, null, null);
    }

    @Override
    public void copyMessage() {
        copySelectedMessages();
    }

    protected boolean isChatView() {
        return true;
    }

    @Override
    public void shareMessage() {
        this.forwardSelectedMessages();
    }

    @Override
    public void infoMessage() {
        getInfoSelectedMessage();
    }

    @Override
    public void deleteMessage() {
        this.showDeleteMessagesPopup();
    }

    @Override
    public void moreOptions() {
        this.showGroupMoreOptions();
    }

    public void hideReplyMessage() { inputBar.hideReplyMessage();}

    public String getReplyID() {
        return inputBar.getReplyID();
    }

    @Override
    public void toggleDown() {
        searchInChatUpAndDown(false);
    }

    @Override
    public void toggleUp() {
        searchInChatUpAndDown(true);
    }

    @Override
    public void onSubmitSearch() {
    }

    @Override
    public void onSend(String contentJson, String responseMessage) {
        sendMessage(contentJson, null, responseMessage);
    }

    public String getInputText() {
        return this.inputBar.messageInput.getInputText();
    }

    protected void onInputTextChanged(CharSequence s, int start, int before, int count) {}

    protected int getMaxCharsNumber() {
        // Upper bound on characters accepted by the input bar. Subclasses may override it.
        return 2048;
    }

    @Override
    public boolean isConsumingCallReceived(com.ixnenex.core.sample.model.Call call) {
        return false;
    }

    protected boolean checkFlagDefault() {
        return this.checkBlockedContact(false, false);
    }

    protected boolean checkFlag(boolean flag) {
        return this.checkBlockedContact(flag, false);
    }

    public ChatModel getChatModel() {
        return this.chatModel;
    }

    protected String getChatName() {
        return this.chatModel.getSenderName();
    }

    public AChat getCurrentChat() {
        return this.currentChat;
    }

    public com.ixnenex.model.Message getDeclinedMessage() {
        return this.declinedMessage;
    }

    public int getPollSearchIndex() {
        return this.highlightIndex;
    }

    public boolean isInSelectionMode() {
        return this.inSelectionMode;
    }

    /**
     * Replies are disabled by default, and subclasses enable them by overriding this.
     */
    protected boolean isReplyAllowed() {
        return false;
    }

    public boolean isSelectedMessage(String messageId) {
        // A message counts as selected only when its id is a key of menuJson. With no menu data,
        // nothing is selected.
        return this.menuJson != null && this.menuJson.has(messageId) ? true : false;
    }

    protected void onBeforeLoad() {}


    @Override
    public void onCallMessageReceived(com.ixnenex.core.sample.model.Call call, String value) {
    }

    protected boolean isChatVisibleInNavigation() {
        // Both the navigation view and its bar may be absent. In that case the chat is reported as
        // not visible.
        if (this.mNavigationView != null && this.mNavigationView.navBar != null) {
            BaseView secondary = this.mNavigationView.navBar.secondaryView;
            // Visible means a secondary view exists and is not hidden.
            return secondary != null && !secondary.isHidden();
        }
        return false;
    }

    protected void handleChannelArray(JSONArray array, Channel channel, String value) {}

    public void onIdleState() {
    }

    @Override
    public void onMessageStatusUpdateReceived(String messageId, String statusValue, String clientType) {
        this.onMessageStatusReceived(messageId, statusValue, clientType);
    }

    public void onScrollingState() {
    }

    @Override
    public void onSmileyPress() {
        onStickersPressed(false);
    }


    @Override
    public void onStopRecording(long duration, String path) {
        // The duration arrives in seconds and is scaled to milliseconds, e.g. 4 becomes 4000.
        this.stopRecording(duration * 1000, false);
    }

    /**
     * Synchronized so that reads from other threads see the latest popOverShown value.
     */
    public synchronized boolean shouldShowPopOver() {
        return this.popOverShown;
    }


    public void unStarMessages(List<String> messageCollection) {
        this.postToMainThread(() -> unfavouriteMessages(messageCollection));
    }

    public void updateImageCell(String id) {
        this.postToMainThread(() -> resetPicture(id));
    }

    @Override
    public void visibleItemChange(int position) {
        // Remembers the last visible adapter position. The index includes date headers, and -1
        // means none has been reported yet.
        this.lastScrollIndex = position;
    }

    protected void addMessageToStart(com.ixnenex.octochat.model.Message msg, boolean scroll) {
        messagesAdapter.addToStart(msg, scroll);
    }

    protected void replyToDbMessage(Message dbMessage) {
        this.replyNow((dbMessage).getOriginalDbMessage());
    }

    public void addMessagesToEnd(List<Message> messageCollection, boolean reverse) {
        // A null list is ignored, but an empty list is still passed to the adapter.
        if (messageCollection ==  null) {
            return;
        }
        messagesAdapter.addToEnd(messageCollection, reverse);
    }

    protected void scheduleRefresh() {
        this.postToMainThread(() -> refreshChatList());
    }

    protected void scheduleMessageDisplay(com.ixnenex.octochat.model.Message messageModel) {
        this.postToMainThread(() -> updateMessageSafely(messageModel));
    }

    protected void clearTypingStatusLater() {
        // Clears the typing indicator three seconds after scheduling. Every call queues a separate
        // reset, so a fresh typing event does not cancel an earlier pending reset.
        fileHelper.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                chatModel.mIsTyping = false;
                if(chatModel.getContact() != null) {
                    chatModel.getContact().setIsTyping(false);
                }

                // mChat is dereferenced without a null check, unlike the contact above, so this
                // runnable assumes the chat is set.
                chatModel.mChat.setTypingUser(null);
                // The info bar is redrawn only while the view is active. Otherwise only the model
                // flags change, and the view shows the state the next time it is refreshed.
                if(isOnScreen) {
                    showChatInfo();
                }
            }
        }, 3000L);
    }

    @Override
    public void onChatUserRemoved(String chatId, Contact contact) {
        // The order of the checks keeps a null chatId or an unbound chatModel from reaching
        // equals. Events for other chats are ignored.
        if(chatId != null && chatModel != null && chatModel.getId().equals(chatId)) {
            this.chatModel.isSelf(contact);
        }
    }

    @Override
    public void onChatUserAdded(String chatId, Contact contact) {
    }

    @Override
    public void onChatAdminChanged(String chatId, Contact contact) {
    }

    @Override
    public void onChatCreationReceived(AChat chat) {
    }

    protected void updateMessageForContact(com.ixnenex.octochat.model.Message message, String keyValue, Contact contact) {
        this.postToMainThread(() -> showMessageMenu(contact, keyValue, message));
    }

    protected Contact getContactFromMessage(com.ixnenex.model.Message message) {
        return MessageBodyHelper.resolveSender(message);
    }

    protected void fetchChatMessages(String sequenceKey) {
        final ChatManager chatManager = ChatManager.getInstance();

        // The result comes back through onDeleteResult, not through a return value.
        chatManager.deleteMessage( this.chatModel.mChat, sequenceKey, (success, result, error) -> onDeleteResult(success, result, error));
    }

    protected com.ixnenex.octochat.model.Message buildMessage(AChat chat, com.ixnenex.model.Message messageBody, boolean sender, boolean encrypted) {
        // The base class builds no message model and always returns null. Subclasses are expected
        // to supply one.
        return null;
    }

    /**
     * A multi-selection has no single message to reply to or to show info for.
     */
    private void hideSelectionOptions() {
        if (mNavigationView == null) return;
        mNavigationView.navBar.messageActionBar.infoButton.hide();
        mNavigationView.navBar.messageActionBar.replyButton.hide();
    }

    private void registerMessageListeners() {
        Core.INSTANCE.addMessagesObserver(this);
    }

    /**
     * The offline fallback refresh: the list is rebuilt again from the database.
     */
    private void runPendingRefresh() {
        if (chatModel == null) return;
        clearMessages();
        listAllChatMessages();
    }

    private void runPostedTask() {
        processPendingFiles();
    }

    private void runPendingAction() {
        refreshLastSeen();
    }

    /**
     * Adapter for the messages list.
     */
    public class ChatMessagesAdapter<MESSAGE extends ChatMessage2> extends MessagesListAdapter {
        public ChatMessagesAdapter(final String senderId, final MessageHolders holders, final ui.ImageLoader imageLoader) {
            super(senderId, holders, imageLoader);
        }

        public ChatMessagesAdapter(final String senderId, final ui.ImageLoader imageLoader) {
            super(senderId, imageLoader);
        }

        public com.ixnenex.octochat.model.Message getMessageByPosition(int position) {
            // A negative position, such as the -1 default of lastScrollIndex or highlightIndex,
            // yields null instead of an index exception.
            if (position < 0) {
                return null;
            }

            final List<MessagesListAdapter.Wrapper> items = this.items;
            // Positions at or beyond the list size fall through to null. Callers must handle null
            // for out-of-range, header-only and non-message slots alike.
            if (items.size() > position) {
                final MessagesListAdapter.Wrapper dataWrapper = items.get(position);
                // Checked against ChatMessage2 but cast to the octochat Message type, so the cast
                // only holds while every ChatMessage2 in the list is that Message type. Any other
                // ChatMessage2 subtype here would throw ClassCastException.
                if (dataWrapper.item instanceof ChatMessage2) {
                    return (com.ixnenex.octochat.model.Message) dataWrapper.item;
                } else if (dataWrapper.item instanceof Date) {
                    // a date header sits at this position; use the item after it
                    return getMessageByPosition(position+1);
                }
            }
            return null;
        }

        public com.ixnenex.octochat.model.Message getMessageById(String id) {
            final List<MessagesListAdapter.Wrapper> items = this.items;
            for (int i = 0; i < items.size(); i++) {
                final MessagesListAdapter.Wrapper dataWrapper = items.get(i);
                if (dataWrapper.item instanceof ChatMessage2) {
                    com.ixnenex.octochat.model.Message message = (com.ixnenex.octochat.model.Message) dataWrapper.item;
                    // Items without an id are skipped instead of failing. The id argument itself
                    // must not be null, because contentEquals would throw on it. The first match
                    // in list order wins if ids repeat.
                    if (message.getId() != null && message.getId().contentEquals(id)) {
                        return message;
                    }
                }
            }

            return null;
        }

        public int getMessagePositionById(String id) {
            final List<MessagesListAdapter.Wrapper> items = this.items;
            for (int i = 0; i < items.size(); i++) {
                final MessagesListAdapter.Wrapper dataWrapper = items.get(i);
                if (dataWrapper.item instanceof ChatMessage2) {
                    final com.ixnenex.octochat.model.Message message = (com.ixnenex.octochat.model.Message) dataWrapper.item;
                    // Uses the same matching rule as getMessageById, so the two methods agree on
                    // which item an id refers to. Returns the raw adapter index, which counts date
                    // headers, not a message ordinal.
                    if (message.getId() != null && message.getId().contentEquals(id)) {
                        return i;
                    }
                }
            }

            // -1 means not found. Check for it before passing the result to notifyItemChanged or
            // scrollToPosition.
            return -1;
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        protected void onBindSelection(ChatMessage2 message, boolean selected) {
            if (message instanceof com.ixnenex.octochat.model.Message) {
                ((com.ixnenex.octochat.model.Message) message).setSelected(selected);
            }
        }
    }


}
