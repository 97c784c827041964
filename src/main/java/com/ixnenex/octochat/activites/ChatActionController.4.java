package com.ixnenex.octochat.activites;

import app.editor.StickerPopup;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.util.CommonUtils;
import app.util.ForegroundTicker;
import app.util.Logger2;
import app.json.JsonUtils;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.channel.ChannelMessageSender;
import app.image.RequestHandle;
import app.call2.MediaTransfer;
import app.call2.UserProfileManager;
import app.callback.CompletionCallback;
import app.contacts3.DatabaseHub;
import app.listener.RoleCallback;
import app.actions.ContactActionFactory;
import analytics.EventTracker;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.BroadCastChatView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ChatGroupView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.bot.BotChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import broadcast.BroadcastInfoView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChatActionController {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String TAG =ChatActionController.class.getSimpleName() ;
    private static ChatActionController instance;
    public Date date;
    public String text;
    MainActivity activity;
    ChatProfileView profileView;
    protected boolean busy = false;
    boolean contactsVisible = false;
    protected boolean paused ;
    private boolean forceReload;
    protected boolean isReadOnly;
    private boolean hasNetwork;
    private boolean active;
    private ChatView chatView;
    private StickerPopup dialog;
    private ChatModel chatModel;
    String pendingText;
    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();
    private PopupWindow popupWindow;
    private String corruptionReason;
    protected JsonResultCallback listener;
    private boolean idMatches;
    private Handler handler;
    private RequestHandle dispatcher;

    /**
     * Maps a file URI to a message type and the matching media keyword. Returns (null, null) for a
     * null or empty URI, for a URI with no extension, or for an extension that is not listed
     * below.
     */
    public Pair<ChatModel.MessageType, String> resolveMessageType(String fileUri) {
        if (fileUri == null || fileUri.isEmpty()) {
            return new Pair<>(null, null);
        }
        List<String> imagesList = new ArrayList<>(Arrays.asList(
                "exif", "tiff", "gif", "bmp", "jpeg", "jfif", "ppm", "pgm", "pbm", "pnm", "webp", "heif", "bat"));
        String extension = MediaFileHelper.getUriExtension(Uri.parse(fileUri));
        String mimeType = MediaTransfer.getMimeType(fileUri);
        // The MIME type is checked before the extension, so a URI whose MIME type contains "image"
        // or "video" is classed by that alone. The extension lists below only apply when the MIME
        // type is null or names neither.
        if (mimeType != null) {
            String lowerCaseType = mimeType.toLowerCase();
            if (lowerCaseType.contains("image")) {
                return new Pair<>(ChatModel.MessageType.PICTURE, "image");
            } else if (lowerCaseType.contains("video")) {
                return new Pair<>(ChatModel.MessageType.VIDEO, "video");
            }
        }
        // Without an extension no fallback is possible, so the pair stays empty.
        if (extension == null) {
            return new Pair<>(null, null);
        }
        // Document types
        if (extension.equals("ppt") || extension.equals("pptx") ||
                extension.equals("doc") || extension.equals("docx") ||
                extension.equals("pdf") || extension.equals("txt") ||
                extension.equals("xls") || extension.equals("xlsx") ||
                extension.equals("zip") || extension.equals("rar") ||
                extension.equals("rtf")) {
            return new Pair<>(ChatModel.MessageType.FILE, "file");
        }
        // Audio types
        if (extension.equals("wav") || extension.equals("mp3") ||
                extension.equals("aac") || extension.equals("ogg")) {
            return new Pair<>(ChatModel.MessageType.AUDIO, "audio");
        }
        // Image types
        else if (extension.equals("jpg") || extension.equals("jpeg") ||
                extension.equals("png") || extension.equals("gif") ||
                extension.equals("webp") || imagesList.contains(extension.toLowerCase())) {
            return new Pair<>(ChatModel.MessageType.PICTURE, "image");
        }
        // Video types
        else if (extension.equals("3gp") || extension.equals("mpg") ||
                extension.equals("mpeg") || extension.equals("mpe") ||
                extension.equals("mp4") || extension.equals("avi")) {
            return new Pair<>(ChatModel.MessageType.VIDEO, "video");
        } else {
            return new Pair<>(null, null);
        }
    }

    /**
     * Shows a two-button popup through the shared overlay, with both buttons in the same style.
     * Does nothing when no activity is attached.
     */
    public void showPopup(String title, String message, String btn1, String btn2, PopupFactory.PopupListener2 subListener) {
        if (activity == null) {
            return;
        }
        PopupFactory.PopupItem item = PopupFactory.create(activity)
                .withTexts(title, message, btn1, btn2)
                .withFirstButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withSecondButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withMarginPx(CommonUtils.dpIntToPx(40))
                .withListener(subListener);

        PopupOverlay.getInstance().showAttachment(item.build());
    }

    /**
     * Shows the missing-connection toast when the network is down. Callers should stop their
     * action when this returns false.
     */
    public boolean ensureInternetConnection() {
        boolean available = getInstance().isNetworkAvailable();
        if (!available) {
            getInstance().showToast(ThemeHelper.getString("missing_internet_connection"));
        }
        return available;
    }

    /**
     * Builds the view that fits the chat type, pushes it onto the activity's navigation and
     * returns it. Returns null when data or the activity is null. Returns null as well when a
     * channel is opened from a network fetch, because that view only exists once the callback
     * runs.
     */
    public ChatView openChatView(Object data, ChatView.ContactDelegate delegate, boolean resetChat, String source) {
        if (data == null || activity == null) {
            return null;
        }
        ChatModel chatModel = new ChatModel();
        if (data instanceof AChat) {
            AChat chatIn = (AChat) data;
            chatModel.mChat = chatIn;
            String mChatId = chatModel.getId();
            boolean isGroupId = mChatId != null && mChatId.contains("@");
            if (isGroupId) {
                mChatId = mChatId.substring(0, mChatId.indexOf("@"));
            }
            // Channels skip the local message preload and the security message. Their view is
            // built by openChannelChat instead.
            boolean isChannel = data instanceof ChannelChat;
            if (!isChannel) {
                boolean loadingMessages;
                List<Message> list;
                list = DatabaseHub.userRepository.getRecentMessages(chatModel.mChat.getId());
                loadingMessages = list == null || list.size() == 0;
                // Messages are reset when the caller asks or when the database gave none. Only
                // then is the security message added.
                boolean resetChatNew = resetChat || loadingMessages;
                if (resetChatNew) {
                    boolean hasSecurityTip = false;
                    // The security message is appended only when none of the loaded messages
                    // already has the type "chat_security_message". This stops a second one from
                    // being added each time the chat is reopened.
                    if (!ListUtils.isEmpty(list))
                        for (int i = 0; i < list.size(); i++) {
                            Message m = list.get(i);
                            if (m.getMsgType().equals("chat_security_message")) {
                                hasSecurityTip = true;
                                break;
                            }
                        }
                    if (!hasSecurityTip) {
                        // An empty database result gets a fresh list so that the security message
                        // can still be attached.
                        if(list == null) list = new ArrayList<>();
                        Message msgSecurity = createSecurityMessage(chatModel.mChat);
                        if (msgSecurity != null) {
                            list.add(msgSecurity);
                        }
                    }
                }
                // When no reset happens, the database list is passed on unchanged, even if it is
                // null.
                chatModel.mChat.setDataBaseMessages(list);
            }
            switch (chatModel.getChatType()) {
                case PERSON: {
                    chatView = new ChatView(activity);
                    chatView.mCloseDelegate = delegate;
                    // The cast assumes that the PERSON chat type always goes with a Chat instance.
                    // A different AChat subtype here would throw ClassCastException.
                    Chat chat = (Chat) data;
                    chatView.setChat(chat);
                    ETNotificationManager.INSTANCE.removeMessageNotification(chat.getId());
                    Date now = new Date();
                    activity.pushView(chatView, true);
                    Logger2.logTiming(now, "openChatView");
                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_CHAT",chatModel.getContact().getPhoneNumber(),null, MessageHelper.getChatTypeName(chat));
                    break;
                }
                case GROUP:
                    chatView = new ChatGroupView(activity);
                    chatView.mCloseDelegate = delegate;
                    GroupChat gChat = (GroupChat) data;
                    chatView.setChat(gChat);
                    ETNotificationManager.INSTANCE.removeMessageNotification(gChat.getId());
                    activity.pushView(chatView, true);
                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_GROUP","N/A",new String[]{mChatId}, MessageHelper.getChatTypeName(gChat));
                    break;
                case BROADCAST:
                    chatView = new BroadCastChatView(activity);
                    chatView.mCloseDelegate = delegate;
                    chatView.setChat(chatIn);
                    activity.pushView(chatView, true);
                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_BROADCAST","N/A",new String[]{mChatId}, MessageHelper.getChatTypeName(chatIn));
                    break;
                case BOT:
                    BotChatView botChatView = new BotChatView(activity);
                    botChatView.mCloseDelegate = delegate;
                    BotChat botChat = (BotChat) data;
                    botChatView.setChat(botChat);
                    // Bot views need prepareForMessages after setChat and before they are pushed.
                    botChatView.prepareForMessages();
                    ETNotificationManager.INSTANCE.removeMessageNotification(botChat.getId());
                    Date startAt = new Date();
                    // The bot view is also stored in chatView, so it is what this method returns.
                    chatView = botChatView;
                    activity.pushView(botChatView, true);
                    Logger2.logTiming(startAt, "openBotView");

                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_CHAT_BOT","N/A",null, MessageHelper.getChatTypeName(botChat));
                    break;
                case CHANNEL: {
                    String mChatID = chatIn.getId();
                    if (isChannel) {
                        Channel channel = ((ChannelChat) data).getChannel();
                        if (channel != null) {
                            String userRole = channel.getUserRole();
                            // A role that is not an integer is sent on as -1.
                            int result = JsonUtils.isInt(userRole) ? Integer.parseInt(userRole) : -1;
                            return openChannelChat(data, mChatID, source, result, delegate);
                        }
                    }
                    // role not known locally: fetch it before opening the channel
                    if (!isNetworkAvailable()) {
                        showInfoPopup(ThemeHelper.getString("no_connection_found_services"));
                        return null;
                    }
                    LoaderPopupView.getInstance().showOnMainThread(null);
                    // The handle is kept while the fetch runs, and handleRole clears it when the
                    // result arrives.
                    dispatcher = ServiceManager.getInstance().syncManager.fetchChannelChat(mChatID, new RoleCallback() {
                        private void handleRole(int role, Object chatData, String chatId, String chatSource, ChatView.ContactDelegate closeDelegate) {
                            ChatActionController.this.dispatcher = null;
                            LoaderPopupView.getInstance().hide();
                            // A role of -1000 marks a failed fetch. The popup then tells a lost
                            // network apart from the channel simply being unavailable.
                            if (role == -1000) {
                                if (ChatActionController.this.isNetworkAvailable()) {
                                    ChatActionController.this.showInfoPopup(ThemeHelper.getString("unable_to_open_channel"));
                                } else {
                                    ChatActionController.this.showInfoPopup(ThemeHelper.getString("no_connection_found_services"));
                                }
                                return;
                            }
                            ChatActionController.this.openChannelChat(chatData, chatId, chatSource, role, closeDelegate);
                        }

                        @Override
                        public void onRoleResult(int role) {
                            // The role result may arrive off the main thread, so the view work is
                            // moved to the main thread.
                            runOnMainThread(() -> handleRole(role, data, mChatID, source, delegate));
                        }
                    });
                    break;
                }
            }
        }
        return chatView;
    }

    /**
     * Swaps between the home root and the chats root. When the root is already something else, it
     * shows the chat list view, or pops to the root if there is none.
     */
    public void toggleChatView(boolean animated) {
        if (activity == null
                || activity.navigator == null
                || activity.navigator.getRootView() == null) {
            return;
        }
        boolean isRootOnChat = activity.homeView == activity.navigator.getRootView();
        if (isRootOnChat) {
            // The replacing flag is set only around the navigator change, and it must be reset
            // afterwards on both paths.
            activity.navigator.replacing = true;
            activity.navigator.setRootView(activity.chatsView);
            activity.navigator.replacing = false;
        } else {
            activity.navigator.replacing = true;
            ChatBaseView view = getChatListView();
            if (view != null) {
                activity.navigator.setNavigationViewItem(view, animated);
            } else {
                activity.navigator.popToRoot(animated);
            }
            activity.navigator.replacing = false;
        }
    }

    /**
     * Refreshes the open chat view only when its id matches the sender, compared without regard to
     * case.
     */
    protected void updateChatForMessage(Message message, String from) {
        if (ChatContactManager.getInstance().chatView == null) {
            return;
        }
        ChatView chatView = ChatContactManager.getInstance().chatView;
        ChatModel chatModel = chatView.getChatModel();
        if (chatModel == null || chatModel.getId() == null || from == null ||
                !chatModel.getId().equalsIgnoreCase(from)) {
            return;
        }
        runOnMainThread(() -> {
            refreshChatMessage(chatView, chatModel, message);
        });
    }

    public BaseView findScreen(Class viewClass) {
        if (activity != null && activity.navigator != null) {
            return activity.navigator.findViewByClass(viewClass);
        }
        return null;
    }

    public void refreshNavigation(boolean animated) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.popToRoot(animated);
        }
    }

    /**
     * The blocked flag is the current state, so true means an unblock is requested. The analytics
     * event is logged before the connectivity checks, so it is recorded even when the action stops
     * early.
     */
    public void setContactBlocked(boolean blocked, Contact contact, boolean dismissPopup, String jId) {
        if (blocked) {
            App.instance.logMissedCallEvent("Unblock_Contact");
            EventTracker.getInstance().trackEventWithChatType("UNBLOCK_CONTACT", contact.getPhoneNumber(), null, "chat");

        } else {
            App.instance.logMissedCallEvent("Block_Contact");
            EventTracker.getInstance().trackEventWithChatType("BLOCK_CONTACT", contact.getPhoneNumber(), null, "chat");
        }
        if (!getInstance().ensureInternetConnection()) {
            return;
        }
        /** Check XMPP is Available, to Check user Action */
        if (!XMPPClient.INSTANCE.isXMPPConnected()) {
            if (dismissPopup && popupWindow != null) {
                popupWindow.dismiss();
            }
            String err = ThemeHelper.getString(blocked ? "cannot_unblock_contact" : "cannot_block_contact");
            App.instance.showAlertPopup(err);
            return;
        }
        BusSingleton.INSTANCE.postAction(blocked ? ContactActionFactory.unblockContact(jId) : ContactActionFactory.blockContact(jId));
        // The local contact is flipped right after posting the action. This does not wait for the
        // server to confirm it.
        contact.setIsBlocked(!blocked);
        NotificationHub.dispatch("UPDATE_BLOCK_STATE", contact);
        if (dismissPopup && popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Opens singleChat again, unless a different chat is currently shown in a chat view.
     */
    protected void reloadChat(AChat singleChat) {
        if (activity == null || activity.navigator == null) {
            return;
        }
        BaseView view = activity.navigator.getCurrentView();
        if (view instanceof ChatView) {
            // The comparison uses this controller's chatModel field, not the model of the view on
            // screen.
            if (chatModel != null && chatModel.getId() != null && !chatModel.getId().equals(singleChat.getId())) {
                Logger2.debug(TAG, "current chat view is different from singlechat");
                return;
            }
        }
        runOnMainThread(() -> openChat(singleChat));
    }

    public void showScreen(BaseView view, boolean animated) {
        if (activity == null || activity.navigator == null) {
            return;
        }
        activity.navigator.setNavigationViewItem(view, animated);
    }

    /**
     * Returns the built popup item, or null when there is no main activity. The keyboard is closed
     * before the popup appears.
     */
    public PopupFactory.PopupItem showPopupDialog(String msg, String info, String buttonTextYes, String buttonTextNo, PopupFactory.PopupListener2 listener) {
        if (App.instance == null || App.instance.mainActivity == null) {
            return null;
        }
        closeKeyboard(App.instance.mainActivity);
        PopupFactory.PopupItem item = PopupFactory.create(App.instance.mainActivity)
                .withTexts(msg, info, buttonTextYes, buttonTextNo)
                .withSecondButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withFirstButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withTitleStyle(0, 16, ThemeHelper.getColorId("navigation_title"))
                .withMarginPx(CommonUtils.dpIntToPx(40))
                .withListener(listener);

        PopupOverlay.getInstance().showAttachment(item.build());
        return item;
    }

    /**
     * Opens a chat only when the user is not already inside a chat view. Exactly one contact must
     * have been added, and both message lists must be non-null and of the same size.
     */
    protected void handleContactsAdded(List<Message> result1, List<Message> result2, List<Contact> addedContacts) {
        NavigationView navigator = getNavigation();
        if (navigator != null) {
            BaseView curView = navigator.getCurrentView();
            if (curView instanceof ChatView) {
                //if user is on the chat view
                return;
            }
        }
        if (addedContacts == null || addedContacts.size() != 1) { //only create chat view for a single user
            return;
        }
        if (result1 == null || result2 == null || result1.size() != result2.size()) {
            return;
        }
        runOnMainThread(() -> openChatWithContact(addedContacts));
    }

    /**
     * Handles app-wide notification actions by name. Nothing happens before an activity is
     * attached, and unknown actions are ignored.
     */
    public void onNotification(String act, Object data) {
        if (activity == null) {
            return;
        }
        switch (act) {
            case "NETWORK_CHANGE":
                // The data must be a Boolean here, or the cast throws.
                boolean isNeedReconnectXmpp = (Boolean) data;
                // Reconnecting only happens on a change from no network to network. The hasNetwork
                // field holds the previous state.
                if (isNeedReconnectXmpp && !hasNetwork) {
                    // The reconnect runs on the shared single-thread executor, so reconnect
                    // attempts happen one at a time in order.
                    executor.execute(ChatActionController::reconnectXmpp);
                    if (isLoggedIn()) {
                        ChatManager.getInstance().registerNotification(true);
                        ChannelMessageSender.getInstance().flushQueue();
                    }
                }
                hasNetwork = isNeedReconnectXmpp;
                break;
            case "HIDE_BLOCK_UI":
                activity.popupManager.removePendingPopup();
                break;
            case "BLOCK_UI":
                activity.popupManager.showPendingAttachment();
                break;
            case "NOTIFY_DEBUGGER_ENABLED":
                activity.finish();
                break;
            case "REQUEST_GALLERY_PERMISSION":
                // The permission request is delayed by 250 ms on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> requestGalleryPermission(data), 250);
                break;
            case "REQUEST_CAMERA_STORAGE":
                PermissionsManager.getInstance().requestStorageForBitmap(data);
                break;
            case "CLOSE_KEYBOARD":
                closeKeyboard(activity);
                break;
            case "SHOW_KEYBOARD":
                notifyHostClosed(activity);
                break;
            case "SET_WALLPAPER":
                showWallpaperOptions(true);
                break;
            case "HIDE_CALL_BAR":
                Logger2.debug(TAG, "goCalls:NotificationCenter.HIDE_CALL_BAR");
                setCallBarVisible(false);
                break;
            case "SHOW_CALL_BAR":
                MainThread.INSTANCE.runDelayed(this::showCallBar, 1000L);
                break;
            case "INVITE_FRIEND":
                inviteFriend(data instanceof String ? data.toString() : null);
                break;
            case "VIDEO_CALL":
                ForegroundTicker.getInstance().onForeground("VIDEO_CALL");
                // Calls are refused while another call is active and when there is no connection.
                if (App.instance.isInCallState(true)) {
                    return;
                }
                if (!ensureInternetConnection()) {
                    return;
                }
                startCallAction(data, false, new CallPermissionPopupListener(this, data));
                break;
            case "AUDIO_CALL":
                if (App.instance.isInCallState(true)) {
                    return;
                }
                if (!ensureInternetConnection()) {
                    return;
                }
                App.instance.logMissedCallEvent("Receive_Audio_Call");
                if (data instanceof Call) {
                    showIncomingCall((Call) data);
                }
                break;
            case "OUTGOING_AUDIO_CALL":
                ForegroundTicker.getInstance().onForeground("AUDIO_CALL");
                if (App.instance.isInCallState(true)) {
                    return;
                }
                if (!ensureInternetConnection()) {
                    return;
                }
                startCallAction(data, true, new AudioCallPermissionListener(this, data));
                break;
            case "NOT_SUPPORTED_IN_THIS_VERSION":
                Toast.makeText(activity, ThemeHelper.getString("not_supported_in_this_version"), Toast.LENGTH_LONG).show();
                break;
            case "REQUEST_CONTACTS_PERMISSION":
                // A null data value acts like false: contacts are requested with a callback and a
                // timeout toast. A true value turns both off.
                boolean callback = true;
                String toast = null;
                if (data != null) {
                    callback = !(Boolean) data;
                    if (callback) {
                        toast = ThemeHelper.getActionTimeout(ThemeHelper.getString("retrieving_contacts"));
                    }
                } else {
                    toast = ThemeHelper.getActionTimeout(ThemeHelper.getString("retrieving_contacts"));
                }
                PermissionsManager.getInstance().requestContactsUnlessDeleted(callback, toast);
                break;
            case "OPEN_CAMERA":
                if (data != null) {
                    if (data instanceof JSONObject) {
                        JSONObject jsonData = (JSONObject) data;
                        boolean ignoreVideo = jsonData.optBoolean("ignoreVideo");
                        boolean isFromProfileSettings = jsonData.optBoolean("isFromProfileSettings");
                        boolean isForEvents = jsonData.optBoolean("isForEvents");
                        String purpose = jsonData.optString("purpose");
                        int x = jsonData.optInt("aspectRatioX");
                        int y = jsonData.optInt("aspectRatioY");
                        if (ignoreVideo) {
                            startCameraWithAspect(null, ignoreVideo, isFromProfileSettings, purpose, isForEvents, x, y);
                        } else {
                            startCamera(null, ignoreVideo, isFromProfileSettings, purpose, isForEvents);
                        }
                    } else {
                        // Any data that is not a JSONObject must be a Boolean, or the cast throws.
                        boolean ignoreVideo = (Boolean) data;
                        if (ignoreVideo) {
                            startCameraForPhoto(null, ignoreVideo, false, "", false);
                        } else {
                            startCameraDefault();
                        }
                    }
                } else {
                    startCameraDefault();
                }
                break;
            case "OPEN_CHAT_BASE":
                if (activity.chatsView != null) {
                    JSONObject extra;
                    if (data instanceof JSONObject) {
                        extra = (JSONObject) data;
                    } else {
                        extra = new JSONObject();
                        JsonUtils.putObject(extra, "syncContacts", Boolean.TRUE);
                    }
                    activity.chatsView.setData(extra);
                    activity.navigator.setRootView(activity.chatsView);
                }
                break;
            case "OPEN_CHAT_VIEW":
                openChatViewFromData(data);
                break;
            case "XMPP_AUTHENTICATED":
                ChatManager.getInstance().startLoadThread();
                CallLogManager2.getInstance().clearState();
                ChannelMessageSender.getInstance().flushQueue();
                ServiceManager.getInstance().syncManager.syncAll();
                restoreOpenedChatSessions();
                restoreOpenedProfileSessions();
                PermissionsManager.getInstance().hasContactsPermission();
                // forceReload is cleared before the profile check, so the language sync runs at
                // most once per request. It only updates the profile when the stored language
                // differs from the current one.
                if (Core.INSTANCE.isLoggedIn() && forceReload) {
                    forceReload = false;
                    Profile profile = Core.INSTANCE.getCurrentProfile(true);
                    if (profile != null) {
                        String currentLang = profile.getLang();
                        String newLang = null;
                        if (Core.INSTANCE.isArabic()) {
                            newLang = "ar";
                        } else {
                            newLang = "en";
                        }
                        if (currentLang != null && currentLang.equalsIgnoreCase(newLang)) {
                            // This return leaves onNotification completely, which is the same as
                            // the break that would follow.
                            return;
                        }
                        profile.setLang(newLang);
                        UserProfileManager.getInstance().updateProfile(profile, new CompletionCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int errorCode) {

                            }
                        });
                    }
                }
                break;
            case "TOGGLE_BLOCK_CONTACT":
                toggleBlockContact(data);
                break;
            case "UPDATE_BLOCK_STATE":
                updateBlockState(data);
                break;
            case "VIEW_PROFILE_INFO":
                if (data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;
                    if (json.has("chatId")) {
                        String chatId = json.optString("chatId");
                        AChat mChat = ChatManager.getInstance().getChat(chatId);
                        // When no stored chat is found, the payload's channel, and then its bot,
                        // are used to build one. The casts assume that the values under those keys
                        // have exactly those types.
                        if (mChat == null && json.has("channel")) {
                            Channel channel = (Channel) json.opt("channel");
                            mChat = new ChannelChat(channel);
                        }
                        if (mChat == null && json.has("bot")) {
                            Bot bot = (Bot) json.opt("bot");
                            mChat = new BotChat(bot);
                        }
                        ChatModel model = new ChatModel();
                        model.mChat = mChat;
                        // Channels and bots set up their own screens and return early. Every other
                        // chat type gets a profile view and then showProfile.
                        if (model.isChannel()) {
                            setupChannelView(model, data);
                            return;
                        } else if (model.isBot()) {
                            setupBotChat(model, data);
                            return;
                        } else if (model.isBroadcast()) {
                            profileView = new BroadcastInfoView(activity);
                        } else {
                            profileView = new ChatProfileView(activity);
                        }
                        showProfile(model, json);
                    }
                }
                break;
            case "CORRUPTED_CODE":
                Logger2.error("CORRUPTED_CODE", "Fall in Code Corruption!!!");
                CallLogManager2.getInstance().logCallEvent("CORRUPTED_CODE");
                // The corruption flag is set before the account-deletion handling runs. The reason
                // is stored afterwards.
                Core.INSTANCE.mCorruptedCode = true;
                onAccountDeleted();
                if (data instanceof String) {
                    corruptionReason = (String) data;
                }
                break;
            case "DELETE_ACCOUNT":
                Logger2.error("DELETE_ACCOUNT", "Fall in Code Corruption!!!");
                if (data instanceof String && Core.INSTANCE.isLoggedIn()) {
                    CallLogManager2.getInstance().logCallEvent((String) data);
                }
                onAccountDeleted();
                break;
            case "ADD_NEW_CONTACT":
                insertContact();
                break;
        }
    }

}
