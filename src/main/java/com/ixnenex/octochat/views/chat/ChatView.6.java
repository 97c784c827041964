package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import chat.ChatMessage2;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.json.DelayedRunner;
import app.json.JsonUtils;
import app.listener.PermissionCallback;
import media.MediaHelper;
import app.mention.TagEditText;
import app.events2.NotificationHub;
import app.service.message.ServiceMessages;
import settings.ChatSettings;
import app.util.Logger2;
import util.MessageFactory;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.BlockedContactsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.chatkit.messages.MessagesList;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.CounterCell;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.IconButton;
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
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonFactory;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaStorageUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen view that keeps the list of UI messages, the maps from stored messages to UI
 * messages, the input bar, the sticker panel and the attachment overlays in step with each other.
 */
public class ChatView extends NavBarMenuView
        implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener,
        MessagesListAdapter.OnMessageClickListener<Message>,
        MessagesListAdapter.OnLoadMoreListener,
        MessagesListAdapter.SelectionListener<Message>,
        MessagesListAdapter.OnMessageLongClickListener,
        AttachmentMenu2.OnAttachmentPressListener,
        ChatEventManager.ChatEventListener,
        InstantMessageManager.InstantMessageListener,
        Core.MessagesObserver,
        SearchNavigationBar.ToggleListener,
        MessagesListAdapter.VisibleItemChangeListener {
    public static String HIGHLIGHTED_TEXT;
    private static final String TAG = ChatView.class.getSimpleName();
    private MediaHelper mediaHelper;
    private Call fetchCall;
    protected Handler mainHandler;
    protected Handler handler;

    protected HashMap<String, Message> messageCache = new HashMap<>();

    protected CounterCell bottomBar;

    protected MessagesList messagesList;
    protected ChatInputBar inputBar;
    public ChatMessagesAdapter messagesAdapter;
    protected MessageHolders.ContentChecker holderConfig;
    protected LinearLayout contentLayout;
    protected NestedScrollView scrollView;
    protected LinkPreview attachmentPanel;
    FrameLayout attachmentContainer;
    FrameLayout bottomFrame;
    protected ImageView backgroundImage;
    protected FrameLayout container;
    private Executor executor;

    protected List<com.ixnenex.model.Message> dbMessages;
    protected List<com.ixnenex.model.Message> dbMessages2;
    public List<Message> messages;
    protected HashMap<com.ixnenex.model.Message, Message> messageMapping;
    public HashMap<String, Message> messagesById;

    protected Message pendingMessage;
    protected com.ixnenex.octochat.views.common.MessageOptionsView chatCallbacks;

    protected ChatModel chatModel;
    protected Author author;
    protected Author contactAuthor;

    protected String chatUserId;
    protected String chatId;
    protected boolean isAtBottom;
    protected boolean isPanelActive;
    protected boolean isScrolling;
    protected boolean hasPendingUpload;
    protected boolean hasTyped;
    protected boolean chatArchived;
    protected boolean isVisible;
    protected boolean isActive2;
    protected DelayedRunner fileHelper;

    protected int highlightIndex = -1;
    protected int highlightCount = 0;
    protected int lastScrollIndex = -1;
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
        inputBar.inputContainer.getInputField().setKeyBoardInputCallbackListener(new TagEditText.KeyboardInputCallback() {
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
                                    boolean isExternal = !MediaStorageUtils.isMediaStoreUri(contentUri) && !MediaStorageUtils.isExternalStorageDocument(contentUri) && !MediaStorageUtils.isDownloadsDocument(contentUri) && !MediaStorageUtils.isMediaDocument(contentUri) && !"net.samplemsg.main".equalsIgnoreCase(authority) && !"samplemsg".equalsIgnoreCase(authority);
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
        this.inputBar.inputContainer.getInputField().addTextChangedListener(new TextWatcher() {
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
        if (this.isInputBlocked(true, false)) {
            return;
        }
        if (this.isPanelActive) {
            this.closeActivePanel();
        }
        this.scheduleRefresh2();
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
        boolean lastSeenEnabled = ChatSettings.getInstance().isLastSeenEnabled();
        // While XMPP is not connected, only the chat info stored locally is shown again, and only
        // when the view is active.
        if (!XMPPClient.INSTANCE.isXMPPConnected()) {
            if (this.isActive2) {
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
        this.inputBar.prepareForStickers();
        ChatView external = this;
        this.inputBar.stickersPanel.setStickersDelegate((panel, sticker) -> external.sendSticker(panel, sticker));
        if (closeInput) {
            this.inputBar.stickersPanel.showFull();
        } else {
            this.inputBar.stickersPanel.showPartial();
        }

        // isVisible is set only when the panel was not already showing.
        if (!this.inputBar.stickersPanel.isShowing()) {
            this.isVisible = true;
        }

        this.inputBar.stickersPanel.setShowing(true);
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

            this.mNavigationView.setStatusPending(false);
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
                this.mNavigationView.setStatusPending(!BlockedContactsManager.getInstance().isContactBlocked(this.chatModel.getId()));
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

        if (this.isActive2 && this.mNavigationView != null && !checkFlagDefault()) {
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
                    scheduleRefresh2();
                }
            });
            this.attachmentContainer.setSoundEffectsEnabled(false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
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
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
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
            List<com.ixnenex.model.Message> storedMessages = this.dbMessages2;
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
            ChatManager.getInstance().updateChatStatus(this.chatModel.mChat, false, null);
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
                        if (ChatManager.getInstance().isPinned2(chatModel.getId())) {
                            ChatManager.getInstance().unpinChat(chatModel.getId());
                        }
                        ChatManager.getInstance().archiveChat(chatModel.mChat);
                        ChatManager.getInstance().refreshChatsView();
                        ChatActionController.getInstance().refreshHome();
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

}
