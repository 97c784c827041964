/*
 * Shows the profile of one chat (a person, group, broadcast or channel) and carries out its
 * actions: muting, clearing, blocking or leaving, sharing the contact, and editing group details
 * and participants. initContext stacks a header image under a rounded details column, and
 * showContactLayout or showGroupLayout choose that column's rows. setData resolves the chat, and
 * bindChat fills the rows for its type. viewWillAppear adds counts, presence and listeners, which
 * viewWillDisappear removes unless isNavigating is true. Service replies and other notifications
 * reach onNotification and are handled on the main thread in handleCoreResponse; chatModel is the
 * chat shown, and chatSnapshot is the copy that group edits change and send.
 */
package com.ixnenex.octochat.views.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.ContactEventManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Event;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.Poll;
import com.ixnenex.model.Roster;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.chat.ImageMessageView;
import com.ixnenex.octochat.views.chat.events.EventsView;
import com.ixnenex.octochat.views.chat.media.SharedMediaView;
import com.ixnenex.octochat.views.chat.polls.PollsView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.contacts.ShareContactsView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.octochat.views.settings.SettingsDimens;
import com.ixnenex.octochat.views.settings.StarredMessagesView;
import com.ixnenex.octochat.views.settings.components.ContactHeaderView;
import com.ixnenex.octochat.views.settings.components.EditFieldView;
import com.ixnenex.octochat.views.settings.components.ProfilePhotoPicker;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.ContactUtils;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import analytics.EventTracker;
import cache.ProfileCache;
import app.callback.CompletionCallback;
import app.callback.TimestampCallback;
import app.contacts.ContactDisplay;
import app.contacts3.ContactRepository;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.error.DebugLog;
import app.event.ContactItem;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.event.MessageSummary;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.image.ImageLoader;
import app.listener.ConfirmListener;
import app.listener.JsonObjectListener;
import app.listener.PermissionCallback;
import app.listener.VcardListener;
import app.chat.mapping.ChatMapper;
import app.chat.mapping.MessageMapper;
import app.events2.NotificationHub;
import app.call2.GroupManager;
import app.call2.MediaTransfer;
import app.call.RpcManager;
import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import sheets.CameraRollSheet;
import app.ui.sheets.ChatMuteSheet;
import app.ui.sheets.PopupSheet;
import app.config.ThemeHelper;
import app.util.CommonUtils;
import app.util.Logger2;

/**
 * Besides being a navigation-bar view, it listens to three sources. The first is chat events from
 * ChatActionController, registered in viewWillAppear: admin changes, users added or removed, and
 * chat info changes. The second is taps on participants in its RecipientsView. The third is
 * participant list changes from Core, registered through addParticipantsObserver.
 */
public class ChatProfileView extends NavBarMenuView implements ChatEventManager.ChatEventListener, RecipientsView.ContactSelectionListener, Core.ParticipantsObserver {

    /**
     * Popup menu choices shared by every instance. getSettingsData returns one of these two maps,
     * and onMenuItemClick turns the clicked item id back into its key. contactMenuItems is offered
     * when the contact's number is found in the address book, addContactMenuItems when it is not.
     */
    public static final TreeMap<Integer, String> contactMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> addContactMenuItems = new TreeMap<>();

    /**
     * Action keys for the participant sheet; buildMenuItems picks one array and
     * showParticipantMenu localizes each key as a row title. Only fullMemberActions has
     * make_an_admin; remove appears in fullMemberActions and adminMemberActions but not in
     * nonAdminMemberActions, and every array ends with cancel_small.
     */
    public static final String[] fullMemberActions = new String[]{"message", "view", "make_an_admin", "remove", "cancel_small"};
    public static final String[] nonAdminMemberActions = new String[]{"message", "view", "cancel_small"};
    public static final String[] adminMemberActions = new String[]{"message", "view", "remove", "cancel_small"};

    static final String TAG = ChatProfileView.class.getSimpleName();

    static {
        // Integer keys set the menu order, since a TreeMap iterates its keys in ascending order.
        contactMenuItems.put(0, "edit");
        contactMenuItems.put(1, "view_in_address_book");

        addContactMenuItems.put(0, "add_contact");
    }

    protected ImageView profileImage;
    protected GradientDrawable overlayDrawable;
    protected LinearLayout detailsContainer;
    protected FrameLayout contentLayout;
    protected ContactHeaderView profileHeader;
    protected SettingsTextRowView mediaLinksRow;
    protected SettingsTextRowView pollsRow;
    protected SettingsTextRowView eventsRow;
    protected SettingsTextRowView starredRow;
    protected SettingsTextRowView searchRow;
    protected SettingsTextRowView muteRow;
    protected SettingsTextRowView customToneRow;
    protected SettingsTextRowView cameraRollRow;
    protected SettingsTextRowView groupSettingsRow;
    protected SettingsTextRowView groupsInCommonRow;
    protected RecipientsView participantsView;
    protected SettingsTextRowView shareContactRow;
    protected SettingsTextRowView exportChatRow;
    protected SettingsTextRowView clearChatsRow;
    protected SettingsTextRowView blockRow;
    protected SettingsTextRowView exportContactRow;
    protected GradientDrawable headerBackground;
    /**
     * Six spacer views between row groups. showGroupLayout adds all six, showContactLayout only
     * the first, second, fourth and fifth. They share one height from applyLayoutParams and one
     * color reset in onThemeChanged.
     */
    protected View firstDividerView, secondDivider, thirdDivider, fourthDivider, fifthDivider, sixthDivider;
    /**
     * The chat being shown. setData replaces it with a fresh ChatModel for each chat id; its mChat
     * is set in bindChat and swapped again by refreshChatAfterJoin and onParticipantsChanged.
     */
    protected ChatModel chatModel;
    protected ScrollView scrollView;
    protected ImageMessageView profileImageView;

    /**
     * Time of the last CONTACTS_CHANGED refresh, used to skip further refreshes within one second.
     */
    private Date lastContactsChange;
    /**
     * Group name before an edit. A successful updateChatInfo reply passes it to renameGroupKey
     * together with the new name, then clears it.
     */
    protected String previousGroupName;
    protected LabelView noLongerParticipantView;
    /**
     * Participant chosen for removal, kept so that a failed groupUserRemoved reply can name them
     * in its toast; that toast resets it to null.
     */
    protected Contact pendingRemoveContact;
    /**
     * Holds the value showDeleteGroupDialog returns in blockOrLeaveChat.
     */
    protected boolean groupActionPending;
    /**
     * Contact sync started by loadSessionInfo; its callback sets it back to null.
     */
    protected Call sessionCall;
    /**
     * Group vCard request from loadGroupVCard. cancelLoading cancels it and loadGroupVCard calls
     * cancelLoading before each new request, so at most one request from this view is in flight.
     */
    protected Call vCardCall;
    /**
     * Builder of the sheet currently shown: camera roll, mute or participant actions. Each new
     * sheet replaces it, and dismissPopupIfShown and the sheet callbacks act on whichever builder
     * it refers to at that moment.
     */
    protected PopupFactory.PopupBuilder popupView;
    /**
     * The user's own identity, built in initContext from the account JID and the stored profile
     * name and mobile number. exitGroupChat finds the user's own participant entry by this phone
     * number.
     */
    protected Author selfAuthor;
    /**
     * True between viewWillAppear and viewWillDisappear. XMPP_AUTHENTICATED and
     * REFRESH_CONTACTS_NAMES are only acted on while it is set.
     */
    protected boolean isResumed;
    /**
     * Copy of the chat, made in bindChat. Group title, description and icon edits are written here
     * and sent with updateChatInfo, and a failed reply resets it from chatModel. It is set to null
     * when the view leaves for good.
     */
    protected AChat chatSnapshot;
    protected MessageOptionsView bottomActionView;
    /**
     * Whether the profile open session has been recorded; it is retried on
     * XMPP_AUTHENTICATED while the view is shown.
     */
    protected boolean profileSessionStarted;

    /**
     * Tone URI shown in customToneRow and given to the picker as the current choice. The value
     * "none" is passed as no existing tone and titled with the localized none label.
     */
    protected String ringtoneUri;
    /**
     * Group participants keyed by phone number with symbols stripped, or by id without the domain,
     * filled by buildParticipantsMap. Its values are used to exclude current members from the add
     * picker and to find the user's own entry on exitGroupChat.
     */
    protected HashMap<String, Contact> participantsByPhone;

    /**
     * Participant being promoted, kept so that a failed makeAdmin reply can name them in its
     * toast.
     */
    protected Contact pendingAdminContact;
    /**
     * Analytics values set in bindChat. For personal chats this is the contact's phone and
     * analyticsChatId is "N/A"; for other chats this is "N/A" and analyticsChatId is the chat id
     * before "@".
     */
    protected String analyticsPhone;
    protected String analyticsChatId;

    public ChatProfileView(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds the view tree once, and the order of steps matters. initRows creates the rows that
     * setupClickListeners wires and rebuildLayout adds to the layout, and applyLayoutParams can
     * only size views that already exist.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.setBackgroundColor(ThemeHelper.getColorId("app_bg"));
        // The whole profile scrolls. contentLayout is the ScrollView's only child, since a
        // ScrollView holds a single direct child.
        this.scrollView = new ScrollView(context);
        this.addView(this.scrollView);

        this.contentLayout = new FrameLayout(context);
        this.scrollView.addView(this.contentLayout);
        this.bottomActionView = new MessageOptionsView(context);

        this.profileImage = new ImageView(context);
        this.profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        this.detailsContainer = new LinearLayout(context);
        this.detailsContainer.setOrientation(LinearLayout.VERTICAL);
        // The rounded-top background lets the details column sit as a card over the lower edge of
        // the header image.
        this.detailsContainer.setBackground(getGradientBg());

        this.initRows(context);
        this.setupClickListeners();
        this.rebuildLayout();
        // The user's own author data is read once, when the view is built.
        this.selfAuthor = new Author();
        this.selfAuthor.setId(Core.INSTANCE.getJID());
        AppPreferences prefs = AppPreferences.instance;
        this.selfAuthor.setName(prefs.getJsonString("profile_name"));
        this.selfAuthor.setPhoneNumber(prefs.getJsonString("mobile_number"));
        this.applyLayoutParams();
        this.applyProfileColors();

        // The view group is offered focus before any of its descendants.
        this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    /**
     * Also cancels the pending group vCard request. loadGroupVCard calls this before each new
     * request, and viewWillDisappear calls it when the view leaves for good.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (this.vCardCall != null) {
            this.vCardCall.cancel();
            this.vCardCall = null;
        }
    }

    /**
     * Theme-dependent colors for the header image. onThemeChanged calls this again, and a new
     * overlay drawable is made each time.
     */
    protected void applyProfileColors() {
        this.profileImage.setBackgroundColor(getColor("profile_curve_bg"));
        this.overlayDrawable = new GradientDrawable();
        this.overlayDrawable.setColor(getColor("player_overlay"));
    }

    /**
     * A FrameLayout draws its children in the order they are added. The details column therefore
     * goes on top of the image it overlaps through the top margin set in applyLayoutParams. It
     * ends with the contact layout; group callers follow it with applyGroupMode.
     */
    protected void rebuildLayout() {
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(profileImage);
        this.contentLayout.addView(detailsContainer);
        this.showContactLayout();
    }

    /**
     * Wires the header's action buttons and tappable labels, then every row. The row fields must
     * already exist from initRows.
     */
    protected void setupClickListeners() {
        this.profileHeader.listener = new ContactHeaderView.ProfileHeaderListener() {
            @Override
            public void onOptionSelected(String tag) {
                switch (tag) {
                    // A call is only dispatched when the chat has a contact, and that Contact is
                    // the payload.
                    case "video_call": {
                        if (chatModel != null && chatModel.getContact() != null) {
                            NotificationHub.dispatch("VIDEO_CALL", chatModel.getContact());
                            App.instance.logMissedCallEvent("Start_Video_Call");
                        }
                        break;
                    }
                    case "vip_marker": {
                        ChatActionController.getInstance().showVipList("Contact_Info", null);
                        break;
                    }
                    // Stops listening for notifications before leaving. It then pops back to the
                    // root view and asks for the chat view of this chat; nothing happens when
                    // there is no navigation view.
                    case "open_chat": {
                        if (chatModel != null) {
                            NotificationHub.removeListener(ChatProfileView.this);
                            if (ChatProfileView.this.chatModel != null) {
                                if (mNavigationView != null) {
                                    mNavigationView.popAllButRoot();
                                    NotificationHub.dispatch("OPEN_CHAT_VIEW", chatModel.mChat);
                                }
                            }
                        }
                        break;
                    }
                    case "audio_call": {
                        if (chatModel != null && chatModel.getContact() != null) {
                            NotificationHub.dispatch("OUTGOING_AUDIO_CALL", chatModel.getContact());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            @Override
            public void onStatusTapped() {
                //  Only groups and broadcasts have an editable description
                if (chatModel != null && !chatModel.isBroadcast() && !chatModel.isGroup()) {
                    return;
                }
                showGroupInfoEdit("description");
            }

            // Same rule as the status tap: personal chats ignore it. With no chatModel the check
            // passes, and showGroupInfoEdit shows the unable-to-update toast instead.
            @Override
            public void onNameTapped() {
                if (chatModel != null && !chatModel.isBroadcast() && !chatModel.isGroup()) {
                    return;
                }
                showGroupInfoEdit("title");
            }
        };
        // Each row's action lives in a named method below; the rows themselves were made in
        // initRows.
        this.mediaLinksRow.setOnClickListener(this::openChatMedia2);
        this.pollsRow.setOnClickListener(this::openPolls);
        this.eventsRow.setOnClickListener(this::openEvents);
        this.starredRow.setOnClickListener(this::openStarredMessages);
        this.searchRow.setOnClickListener(this::openChatSearch);
        this.muteRow.setOnClickListener(this::onMuteClick);
        this.customToneRow.setOnClickListener(this::onRingtoneClick);
        this.cameraRollRow.setOnClickListener(this::onCameraRollClick);
        this.groupSettingsRow.setOnClickListener(ChatProfileView::noopClickStub);
        this.groupsInCommonRow.setOnClickListener(ChatProfileView::noopClickGroupsInCommon);
        this.shareContactRow.setOnClickListener(this::onShareContactClick);
        this.exportChatRow.setOnClickListener(ChatProfileView::noopClickExportChat);
        this.clearChatsRow.setOnClickListener(this::onClearChatsClick);
        this.blockRow.setOnClickListener(this::onBlockClick);
        this.exportContactRow.setOnClickListener(ChatProfileView::noopClickExport);
    }

    /**
     * Opens the poll list for this chat, or refuses with a toast when the user is no longer a
     * participant. The PollCreationCallback is given this view so that a created poll can be
     * reported back.
     */
    private void openPolls(View view) {
        if (chatModel != null) {
            if (!chatModel.isParticipant()) {
                App.instance.showToast(localize("no_longer_group_participant"));
                return;
            }

            PollsView pollView = new PollsView(this.getContext());
            pollView.setChatModel(this.chatModel);
            pollView.loadPollsForChat(chatModel.getId());
            pollView.createPollListener = new PollCreationCallback(this);
            this.setNavigationViewItemState(pollView, true);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_VIEW_POLLS", analyticsPhone, new String[]{chatModel.getId()}, chatModel.getChatRealType());
        }
    }

    /**
     * Same flow as openPolls, but for events and without an analytics event.
     */
    private void openEvents(View view) {
        if (chatModel != null) {
            if (!chatModel.isParticipant()) {
                App.instance.showToast(localize("no_longer_group_participant"));
                return;
            }

            EventsView eventsView = new EventsView(this.getContext());
            eventsView.setChatModel(this.chatModel);
            eventsView.loadEventsForChat(chatModel.getId());
            eventsView.eventListener = new EventMessageCallback(this);
            this.setNavigationViewItemState(eventsView, true);
        }
    }

    private static void noopClickStub(View view) {
    }

    private static void noopClickGroupsInCommon(View view) {
    }

    private static void noopClickExportChat(View view) {
    }

    private static void noopClickExport(View view) {
    }

    private void onShareContactClick(View view) {
        shareContact();
    }

    private void onClearChatsClick(View view) {
        showClearChatsPopup();
    }

    /**
     * Opens the system tone picker for notification sounds with the current tone preselected.
     * onRingtoneResult saves the message notification tone when the result's section is 5, the
     * same number passed here as request code.
     */
    private void onRingtoneClick(View view) {
        this.openRingtonePicker(5, this.ringtoneUri,
                RingtoneManager.TYPE_NOTIFICATION, localize("notification_tone"));
    }

    private void onCameraRollClick(View view) {
        showCameraRollPopup();
    }

    /**
     * Only a group the user is no longer in is refused; other chats always get the mute sheet.
     */
    private void onMuteClick(View view) {
        if (this.chatModel != null && this.chatModel.isGroup() && !this.chatModel.isParticipant()) {
            App.instance.showToast(this.localize("no_longer_group_participant"));
            return;
        }
        showMutePopup();
    }

    /**
     * Opens the chat with its search bar showing. If a ChatView for the same chat id is already in
     * the navigation stack, it is brought forward. Otherwise the stack is popped to the root
     * before OPEN_CHAT_VIEW is dispatched.
     */
    private void openChatSearch(View view) {
        if (this.chatModel != null) {
            this.chatModel.isChannel();
            // Stops this view's notifications before leaving it.
            NotificationHub.removeListener(this);
            if (this.chatModel != null && this.mNavigationView != null) {
                this.chatModel.mChat.showSearch(true);
                //  Reuse an open chat view of the same chat if there is one
                ChatView chatView = (ChatView) this.mNavigationView.findViewByClass(ChatView.class);
                if (chatView != null) {
                    ChatModel model = chatView.getChatModel();
                    if (model != null && model.mChat != null && model.getId() != null
                            && model.getId().equals(this.chatModel.getId())) {
                        model.mChat.showSearch(true);
                        this.setNavigationViewItem(chatView, true);
                        return;
                    }
                }
                this.mNavigationView.popAllButRoot();
                NotificationHub.dispatch("OPEN_CHAT_VIEW", this.chatModel.mChat);
            }
        }
    }

    private void openChatMedia2(View v) {
        openChatMedia();
    }

    /**
     * Starred messages are filtered to this chat's id.
     */
    private void openStarredMessages(View view) {
        if (this.chatModel != null) {
            StarredMessagesView starredView = new StarredMessagesView(this.getContext());
            starredView.setChatId(this.chatModel.getId());
            this.setNavigationViewItemState(starredView, true);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_OPEN_STARRED_MESSAGES", this.analyticsPhone, new String[]{this.analyticsChatId}, chatModel.getChatRealType());
        }
    }

    private void onBlockClick(View view) {
        blockOrLeaveChat();
    }

    /**
     * Removes the current popup from the overlay once the popup can handle it.
     */
    private void dismissPopupLater() {
        if (this.popupView != null) {
            // Posting onto the popup's own queue delays removal until work already queued on that
            // view has run.
            this.popupView.post(this::dismissPopup);
        }
    }

    private void dismissPopup() {
        PopupOverlay.getInstance().removePopup(this.popupView);
    }

    /**
     * Callback of the recipient picker opened by the share menu item. It shares the prepared
     * contact message with the chosen contacts.
     */
    private void sendContactMessage(Message message, List contacts) {
        ChatActionController.getInstance().shareMessageTo(message, contacts);
        this.setNavigationFlag(true);
    }

    /**
     * Both address-book screens come back to the same name refresh, whether the contact was edited
     * or only viewed.
     */
    private void onEditContactPicked(Uri uri) {
        this.handleContactPicked(uri);
    }

    private void onAddressBookPicked(Uri uri) {
        this.handleContactPicked(uri);
    }

    /**
     * Updates the header after the add-contact flow; nothing changes when added is false. The name
     * is looked up first in the address book by phone number, then by chat id in
     * ChatContactManager. Only when both fail is the contact's own name used. A name contained in
     * the contact's id is replaced by the formatted phone number, or "unknown" without one.
     */
    private void onAddContactResult(String mobilePhone, Contact contact, boolean added) {
        if (added) {
            String displayName = ChatActionController.getInstance().getContactName(this.getContext(), mobilePhone);
            if (StringHelper.isNullOrEmptyString(displayName) && !StringUtils.isNullOrEmpty(this.chatModel.getId())) {
                displayName = ChatContactManager.getInstance().getDisplayNameById(this.chatModel.getId());
            }
            if (StringUtils.isNullOrEmpty(displayName) && contact.getName() != null) {
                this.menu = null;
                String name = contact.getName();
                // Example: id "5551234@host" with name "5551234" contains the name, so the
                // formatted phone number is shown instead.
                if (!StringHelper.isNullOrEmptyString(contact.getId())) {
                    if (contact.getId().contains(name)) {
                        if (!StringHelper.isNullOrEmptyString(contact.getPhoneNumber())) {
                            name = CommonUtils.formatPhoneNumber(contact.getPhoneNumber());
                        } else {
                            name = localize("unknown");
                        }
                    }
                } else {
                    name = localize("unknown");
                }
                this.profileHeader.setFirstLabelText(name);
            } else {
                // A found name is written into the contact, and the whole contact UI is refreshed
                // before the label is set.
                contact.setName(displayName);
                this.refreshContactUi(contact);
                this.profileHeader.setFirstLabelText(displayName);
            }
        }
    }

    /**
     * Handles a choice from the participant sheet built in showParticipantMenu. A null action
     * returns at once; any other action, known or not, ends with the sheet being dismissed.
     */
    private void onContactMenuAction(final Contact modelForMenu, String action, JSONObject obj) {
        if (action == null) {
            return;
        }
        switch (action) {
            case "remove": {
                //  Confirmation is asked before removing
                this.pendingRemoveContact = modelForMenu;
                this.confirmRemoveContact(modelForMenu);
                break;
            }
            // The promotion is sent to the server at once, behind a loader whose runnable runs on
            // timeout. The reply comes back in handleCoreResponse as makeAdmin for a failure and
            // groupAdminChanged for the change itself.
            case "make_an_admin": {
                this.pendingAdminContact = modelForMenu;
                LoaderPopupView.getInstance().showOnMainThread(() -> showMakingAdminMessage(modelForMenu));
                EventTracker.getInstance().trackEventWithChatType("VIEW_GROUP_MAKE_ADMIN", modelForMenu.getPhoneNumber(), new String[]{this.analyticsChatId}, chatModel.getChatRealType());
                BusSingleton.INSTANCE.postAction(ServiceMessages.makeAdmin(this.chatModel.getId(), modelForMenu.getId()));
                break;
            }
            // Shows the participant's own profile. Their chat is found or created first, since
            // VIEW_PROFILE_INFO carries a chat id as well as the contact.
            case "view": {
                EventTracker.getInstance().trackEventWithChatType("VIEW_GROUP_SHOW_PARTICIPANT_INFO", modelForMenu.getPhoneNumber(), new String[]{this.analyticsChatId}, chatModel.getChatRealType());
                ChatManager.getInstance().getOrCreateChat(modelForMenu, (AChat chat) -> openContactProfile(modelForMenu, chat));
                break;
            }
            case "message": {
                // Opens a one-to-one chat with the participant, creating it if needed.
                ChatManager.getInstance().getOrCreateChat(modelForMenu, (AChat resultChat) -> openChatFromContact(resultChat));
                break;
            }
            default: {
                break;
            }
        }
        this.dismissPopupIfShown();
    }

    /**
     * The navigation flag is cleared before leaving the profile for the chat.
     */
    private void openChatFromContact(AChat chat) {
        this.setNavigationFlag(false);
        NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
    }

    /**
     * Builds the same payload that setData reads: the "chatId" plus the Contact object itself
     * under "contact".
     */
    private static void openContactProfile(Contact contact, AChat chat) {
        JSONObject obj = new JSONObject();
        JsonUtils.putString(obj, "chatId", chat.getId());
        JsonUtils.putObject(obj, "contact", contact);
        NotificationHub.dispatch("VIEW_PROFILE_INFO", obj);
    }

    /**
     * Reports that this profile was opened and remembers it locally. Groups send type 1, personal
     * chats 0 and channels 2, and a chat matching none of these checks sends nothing.
     * profileSessionStarted keeps the send result, so a failed send is retried on
     * XMPP_AUTHENTICATED while the view is resumed.
     */
    public void recordProfileSession() {
        if (this.chatModel != null && this.chatModel.getId() != null) {

            //  Session type: 1 group, 0 personal chat, 2 channel, -1 anything else
            int sessionType;
            if (this.chatModel.isGroup()) {
                sessionType = 1;
            } else if (this.chatModel.isPersonalChat()) {
                sessionType = 0;
            } else if (this.chatModel.isChannel()) {
                sessionType = 2;
            } else {
                sessionType = -1;
            }

            if (sessionType == -1) {
                return;
            }
            // The session is keyed by the chat id without its domain.
            String jid = MessageHelper.stripDomain(this.chatModel.getId());
            this.profileSessionStarted = RpcManager.getInstance().sendProfileSession("profile_session", jid, sessionType, "open");

            if (this.profileSessionStarted) {

                //  Remember the opened session in the preferences
                String prefItem = "OPENED_PROFILE_SESSION";
                AppPreferences prefs = AppPreferences.instance;
                // The stored value is a JSON object mapping bare ids to session types; a missing,
                // empty or unparsable value starts a new object. Example: opening group "abc@host"
                // adds "abc": 1 next to any entries already stored.
                String jsonCurrSession = prefs.getJsonString(prefItem);
                JSONObject openedProfile = null;
                if (jsonCurrSession != null && !jsonCurrSession.isEmpty()) {
                    openedProfile = JsonUtils.parseJsonObject(jsonCurrSession);
                }

                if (openedProfile == null) {
                    openedProfile = new JSONObject();
                }

                JsonUtils.putInt(openedProfile, jid, sessionType);
                prefs.putString(prefItem, openedProfile.toString());
            }
        }
    }

    /**
     * Reapplies the theme colors set at build time. The navigation bar is only restyled while this
     * view has appeared.
     */
    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        if (this.mNavigationView != null && this.appeared) {
            this.mNavigationView.applyTransparentStyle();
        }
        this.applyProfileColors();
        this.profileHeader.onThemeChanged(newTheme);
        // A new rounded background is built with the new theme's app color.
        this.detailsContainer.setBackground(this.getGradientBg());

        int dividerColor = this.getColor("background_color");
        int redColor = this.getColor("delete_button");
        int titleColor = this.getColor("navigation_title");

        this.firstDividerView.setBackgroundColor(dividerColor);
        this.secondDivider.setBackgroundColor(dividerColor);
        this.thirdDivider.setBackgroundColor(dividerColor);
        this.fourthDivider.setBackgroundColor(dividerColor);
        this.fifthDivider.setBackgroundColor(dividerColor);
        this.sixthDivider.setBackgroundColor(dividerColor);

        this.blockRow.setTitleColor(redColor);
        this.mediaLinksRow.setTitleColor(titleColor);
        this.starredRow.setTitleColor(titleColor);
        this.searchRow.setTitleColor(titleColor);
        this.pollsRow.setTitleColor(titleColor);
        this.eventsRow.setTitleColor(titleColor);
        this.muteRow.setTitleColor(titleColor);
        this.cameraRollRow.setTitleColor(titleColor);
        this.shareContactRow.setTitleColor(this.getColor("gochat_blue"));
        this.clearChatsRow.setTitleColor(redColor);
    }

    /**
     * Both gradient stops use the same color, so the fill is solid and only the shape matters.
     * Corner radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
     * corners. The top corners round by 25dp and the bottom stays square. Example: at a density of
     * 3, 25dp is a 75px radius.
     */
    protected GradientDrawable getGradientBg() {
        this.headerBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{this.getColor("app_bg"), this.getColor("app_bg")}
        );
        this.headerBackground.setShape(GradientDrawable.RECTANGLE);
        int roundRadius = this.dpToPx(25);
        float floatToR = (float) roundRadius;
        float[] radii = new float[]{floatToR, floatToR, floatToR, floatToR, 0.0f, 0.0f, 0.0f, 0.0f};
        this.headerBackground.setCornerRadii(radii);
        return this.headerBackground;
    }

    @Override
    protected boolean shouldRebuildMenu() {
        return true;
    }

    public ChatModel getChatModel() {
        return this.chatModel;
    }

    /**
     * Dismisses the popup menu, turns the item id back into its key through getSettingsData, and
     * runs that action. Every action applies only to personal chats, and the method returns false
     * in all cases.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (this.popupMenu != null) {
            this.popupMenu.dismiss();
        }

        if (item != null) {
            int menuItem = item.getItemId();
            String key;
            // getSettingsData is called twice here. Without contacts permission it requests the
            // permission and returns null, which leaves the key empty so no case runs.
            if (this.getSettingsData() != null) {
                key = this.getSettingsData().get(menuItem);
            } else {
                key = "";
            }
            if (key != null) {
                switch (key) {
                    case "add_contact": {
                        if (this.chatModel != null && this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                            final Contact modelContact = this.chatModel.getContact();
                            if (modelContact != null) {
                                String jid = modelContact.getId();
                                //  A jid is only passed when the contact has one
                                String nullableJID = jid != null && !jid.isEmpty() ? MessageHelper.stripDomain(jid) : null;
                                String mobilePhone = modelContact.getPhoneNumberValue();

                                // The callback receives whether the contact was added, and
                                // onAddContactResult then refreshes the header name.
                                ChatActionController.getInstance().addContactWithPermission(nullableJID, "", mobilePhone,
                                        mobilePhoneAdded -> onAddContactResult(mobilePhone, modelContact, mobilePhoneAdded));
                            }
                        }
                        break;
                    }
                    case "edit": {
                        if (this.chatModel != null && this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                            // Opens the contact for editing; the picked contact Uri comes back to
                            // handleContactPicked.
                            ChatActionController.getInstance().openContact(this.chatModel.getContact().getPhoneNumber(), true, this::onEditContactPicked);
                        }
                        break;
                    }
                    // Builds a contact-card message from the chat contact, then opens a contact
                    // picker whose selection receives that message.
                    case "share": {
                        if (this.chatModel != null && this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                            ContactMessage contact = MessageMapper.toContactMessage(this.chatModel.getContact());

                            if (contact != null) {
                                List<ContactMessage> contacts = new ArrayList<>();
                                contacts.add(contact);

                                final Message message = new Message();
                                MessageDetail messageDetail = new MessageDetail();
                                messageDetail.setContact(contact);
                                messageDetail.setContacts(contacts);

                                // The message time is the current time in milliseconds multiplied
                                // by 1000. The same message object is reused for whatever
                                // recipients are chosen.
                                message.setMsgTime(String.valueOf(new Date().getTime() * 1000L));
                                message.setMsgType("contact");
                                messageDetail.setMessageType("contact");
                                message.setIsSender(Boolean.TRUE);
                                // The sender is the user's own contact from ChatContactManager.
                                message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
                                message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

                                ContactsView shareContactView = new ContactsView(this.getContext());
                                shareContactView.setContactsSource(true);
                                shareContactView.selectionListener = contacts2 -> sendContactMessage(message, contacts2);
                                this.setNavigationViewItemState(shareContactView, true);
                            }
                        }
                        break;
                    }
                    // Opens the contact in the address book without editing; the result comes back
                    // to handleContactPicked.
                    case "view_in_address_book": {
                        if (this.chatModel != null && this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                            ChatActionController.getInstance().openContact(this.chatModel.getContact().getPhoneNumber(), false, this::onAddressBookPicked);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Chooses the popup menu: edit and view when the contact's number is found in the address
     * book, add_contact when it is not or no number is known. It returns null for chats without a
     * contact, and also when contacts permission is missing, after requesting it.
     */
    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        TreeMap<Integer, String> settings = null;

        if (this.chatModel.getContact() != null) {
            if (!PermissionsManager.getInstance().hasContactsPermission()) {
                PermissionsManager.getInstance().requestContactsDefault();
            } else {
                //  Offer editing when the contact is in the address book, adding otherwise
                String mobileNo = this.chatModel.getContact().getPhoneNumber();

                // Falls back to a number normalized from the contact id when the contact has no
                // phone number.
                if (mobileNo == null || mobileNo.isEmpty()) {
                    mobileNo = CommonUtils.normalizeContact(this.chatModel.getContactId());
                }

                String displayName = null;
                if (StringHelper.isNullOrEmptyString(mobileNo)) {
                    settings = ChatProfileView.addContactMenuItems;
                    return settings;
                } else if ((displayName = ChatActionController.findContactIdByNumber(this.getContext(), mobileNo, null)) == null) {
                    //  Retry with the national number
                    String nationalNo = CommonUtils.getNationalNumber(mobileNo);
                    displayName = ChatActionController.findContactIdByNumber(this.getContext(), nationalNo, null);
                }

                // displayName holds whatever findContactIdByNumber returned; only whether it is
                // null matters here.
                if (displayName != null) {
                    settings = ChatProfileView.contactMenuItems;
                } else {
                    settings = ChatProfileView.addContactMenuItems;
                }
            }
        }

        return settings;
    }

    /**
     * Reloads the header image at the current screen width, keeping its height, after a
     * configuration change. Only person and group chats have an image URL here, and an empty or
     * "null" URL leaves the image as it is.
     */
    protected void updateProfileImage() {
        if (this.chatModel == null) {
            return;
        }
        String imageUrl = "";
        ChatModel.ChatType chatType = this.chatModel.getChatType();
        if (chatType == ChatModel.ChatType.PERSON) {
            imageUrl = this.chatModel.getContactImage();
            // For a person, an empty or "null" URL becomes "" unless the contact has blocked the
            // user; in both cases nothing is loaded below.
            if ((imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("null"))
                    && !com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isBlockedMe(this.chatModel.getContactId())) {
                imageUrl = "";
            }
        } else if (chatType == ChatModel.ChatType.GROUP) {
            imageUrl = this.chatModel.getChatPicture();

            if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("null")) {
                imageUrl = "";
            }
        }

        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
            // The width follows the orientation after the change, so a rotated screen gets a
            // full-width image.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.getScreenWidth(this.isPortrait()), this.profileImage.getLayoutParams().height);
            this.profileImage.setLayoutParams(params);
            ImageLoader.loadWithOverrideFlag(imageUrl, true, this.profileImage);
        }
    }

    /**
     * Creates the header, dividers and every row once, with localized titles. The hints set here
     * are placeholders that bindChat, viewWillAppear and the row actions overwrite. Which rows are
     * shown is decided later by showContactLayout or showGroupLayout.
     */
    protected void initRows(Context context) {
        this.initProfileHeader();
        // The header's action row starts hidden; setGroupLayout shows it for personal chats.
        this.profileHeader.showActionRow(false);
        int divider = this.getColor("background_color");
        this.firstDividerView = new View(context);
        this.firstDividerView.setBackgroundColor(divider);
        this.secondDivider = new View(context);
        this.secondDivider.setBackgroundColor(divider);
        this.thirdDivider = new View(context);
        this.thirdDivider.setBackgroundColor(divider);
        this.fourthDivider = new View(context);
        this.fourthDivider.setBackgroundColor(divider);
        this.fifthDivider = new View(context);
        this.fifthDivider.setBackgroundColor(divider);
        this.sixthDivider = new View(context);
        this.sixthDivider.setBackgroundColor(divider);
        this.mediaLinksRow = new SettingsTextRowView(context);
        this.mediaLinksRow.setTitle(this.localize("media_links_docs"));
        this.pollsRow = new SettingsTextRowView(context);
        this.pollsRow.setTitle(this.localize("polls"));
        this.eventsRow = new SettingsTextRowView(context);
        this.eventsRow.setTitle(this.localize("events"));
        this.eventsRow.setHint("0");
        this.starredRow = new SettingsTextRowView(context);
        this.starredRow.setTitle(this.localize("starred_messages"));
        this.searchRow = new SettingsTextRowView(context);
        this.searchRow.setTitle(this.localize("search_chat"));
        this.searchRow.hideSeparator();
        this.muteRow = new SettingsTextRowView(context);
        this.muteRow.setTitle(this.localize("mute_name"));
        this.muteRow.setHint(ThemeHelper.getString("no"));
        this.customToneRow = new SettingsTextRowView(context);
        this.customToneRow.setTitle(this.localize("custom_tone"));
        // A literal placeholder until onRingtoneResult sets the title of the chosen tone.
        this.customToneRow.setHint("custom_option");
        this.cameraRollRow = new SettingsTextRowView(context);
        this.cameraRollRow.setTitle(this.localize("save_to_camera_roll"));
        this.cameraRollRow.hideSeparator();
        this.groupSettingsRow = new SettingsTextRowView(context);
        this.groupSettingsRow.setTitle(this.localize("group_settings"));
        this.groupSettingsRow.hideSeparator();
        this.groupsInCommonRow = new SettingsTextRowView(context);
        this.groupsInCommonRow.setTitle(this.localize("groups_in_common"));
        this.groupsInCommonRow.hideSeparator();
        // This view receives participant taps through onContactSelected.
        this.participantsView = new RecipientsView(context);
        this.participantsView.selectionListener = this;
        this.shareContactRow = new SettingsTextRowView(context);
        this.shareContactRow.setTitle(this.localize("share_contact"));
        this.shareContactRow.setTitleFont(1, 16, this.getColor("gochat_blue"));
        this.shareContactRow.setTitleColor(this.getColor("gochat_blue"));
        this.exportChatRow = new SettingsTextRowView(context);
        this.exportChatRow.setTitle(this.localize("export_chat"));
        this.exportChatRow.setTitleColor(this.getColor("gochat_blue"));
        this.clearChatsRow = new SettingsTextRowView(context);
        this.clearChatsRow.setText(this.localize("clear_chats"));
        this.clearChatsRow.setTitleColor(this.getColor("delete_button"));
        this.clearChatsRow.hideSeparator();
        this.blockRow = new SettingsTextRowView(context);
        this.blockRow.setText(this.localize("block_contact"));
        this.blockRow.setTitleColor(this.getColor("delete_button"));
        this.exportContactRow = new SettingsTextRowView(context);
        this.exportContactRow.setText(this.localize("export_contact"));
        this.exportContactRow.setTitleColor(this.getColor("delete_button"));
        // Banner shown to users who are no longer in the group. applyLayoutParams gives it zero
        // height, and showNoLongerParticipant makes it visible.
        this.noLongerParticipantView = new LabelView(context);
        this.noLongerParticipantView.setBackgroundColor(this.getColor("no_longer_participant"));
        this.noLongerParticipantView.setText(this.localize("no_longer_group_participant_ex"));
        this.noLongerParticipantView.applyLabelFont(0, 16, this.getColor("call_status_color"));
        this.noLongerParticipantView.getLabel().setLetterSpacing(0.05F);
    }

    /**
     * true builds the group layout with an expanded header and no action row. false builds the
     * contact layout with the compact header and its action row.
     */
    protected void setGroupLayout(boolean mode) {
        if (mode) {
            this.profileHeader.setActionRowVisible(false, true);
            this.profileHeader.applyExpandedStyle();
            this.showGroupLayout();
        } else {
            this.profileHeader.setActionRowVisible(true, true);
            this.profileHeader.applyCompactStyle();
            this.showContactLayout();
        }
    }

    /**
     * Row order for personal chats. There are no poll, event or participant rows, and the third
     * and sixth dividers are left out.
     */
    protected void showContactLayout() {
        this.detailsContainer.removeAllViews();
        this.detailsContainer.addView(this.profileHeader);
        this.detailsContainer.addView(this.firstDividerView);
        this.detailsContainer.addView(this.mediaLinksRow);
        this.detailsContainer.addView(this.starredRow);
        this.detailsContainer.addView(this.searchRow);
        this.detailsContainer.addView(this.secondDivider);
        this.detailsContainer.addView(this.muteRow);
        this.detailsContainer.addView(this.cameraRollRow);
        this.detailsContainer.addView(this.fourthDivider);
        this.detailsContainer.addView(this.shareContactRow);
        this.detailsContainer.addView(this.clearChatsRow);
        this.detailsContainer.addView(this.fifthDivider);
        this.detailsContainer.addView(this.blockRow);
    }

    /**
     * Shares this contact as a card. A JSON contact is built from the local contact repository
     * when the number is stored there, otherwise from the chat contact. A chat picker then opens,
     * and the chosen chats lead to showSharePicker. Nothing happens for non-personal chats or a
     * missing contact.
     */
    protected void shareContact() {
        if (this.chatModel != null && this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
            final Contact contactModel = this.chatModel.getContact();
            if (contactModel == null) {
                return;
            }
            JSONArray contactSet = new JSONArray();
            JSONObject contact;
            String jid = contactModel.getPhoneNumberValue();
            ContactRepository contactRepository = DatabaseHub.goChatContactRepository;
            //  Existing local contact details, if any
            JSONObject existingContacts = contactRepository.getContactJsonByNumber(jid);

            // The repository result is keyed by number, so the number has to be a key in it to
            // count as stored.
            if (existingContacts != null && existingContacts.has(jid)) {

                contact = existingContacts.optJSONObject(jid);

                String nativeContactId = contact.optString("nativeContactID");
                if (!StringHelper.isNullOrEmptyString(nativeContactId)) {
                    // With a native address-book id, the numbers come from the native entry;
                    // otherwise a single number entry is built from the chat.
                    JsonUtils.putObject(contact, "numbers", contactRepository.getContactJsonByUsername(nativeContactId).optJSONArray(nativeContactId));
                } else {

                    //  Build the number
                    JSONObject number = new JSONObject();
                    String formattedNumber = CommonUtils.formatPhoneNumber(jid);
                    JsonUtils.putString(number, "number", formattedNumber);
                    JsonUtils.putString(number, "mobileNumber", formattedNumber);
                    JsonUtils.putString(number, "username", this.chatModel.getId());
                    JsonUtils.putObject(contact, "numbers", new JSONArray().put(number));
                }
            } else {
                //  Build the contact details from the chat contact
                contact = new JSONObject();
                String mobileNo = contactModel.getPhoneNumber();
                String fullName = contactModel.getName();

                JsonUtils.putString(contact, "id", contactModel.getId());
                JsonUtils.putString(contact, "username", contactModel.getId());

                JsonUtils.putString(contact, "image", contactModel.getPictureUrl());

                // Formatted once and used for both phone fields and for the number entry.
                mobileNo = CommonUtils.formatPhoneNumber(mobileNo);
                JsonUtils.putString(contact, "phoneNumber", mobileNo);
                JsonUtils.putString(contact, "mobileNumber", mobileNo);

                //  Build the number
                JSONObject number = new JSONObject();
                JsonUtils.putString(number, "number", mobileNo);
                JsonUtils.putString(number, "mobileNumber", mobileNo);
                JsonUtils.putString(number, "username", this.chatModel.getId());
                JsonUtils.putObject(contact, "numbers", new JSONArray().put(number));

                // A missing name, or one equal to the chat id without its domain, is replaced by
                // the formatted number. This is done on the contact model itself, not only in the
                // JSON.
                if (StringUtils.isNullOrEmpty(fullName) || fullName.equalsIgnoreCase(MessageHelper.stripDomain(this.chatModel.getId()))) {
                    contactModel.setName(mobileNo);
                }
                JsonUtils.putString(contact, "displayName", contactModel.getName());
                JsonUtils.putString(contact, "name", contactModel.getName());
                JsonUtils.putObject(contact, "isVip", contactModel.isVip());
            }

            contactSet.put(contact);
            final JSONArray finalContactSet = contactSet;

            ChatView2 shareToChatView = new ChatView2(getContext());
            shareToChatView.setContactsSource(true);
            shareToChatView.selectionListener = chats -> showSharePicker(finalContactSet, chats);
            this.setNavigationViewItemState(shareToChatView, true);
        }
    }

    /**
     * Second step of sharing. ContactShareCallback holds the chosen chats while ShareContactsView
     * shows the prepared contact in picking mode.
     */
    private void showSharePicker(JSONArray contacts, List chats) {
        this.setNavigationFlag(false);

        ShareContactsView shareView = new ShareContactsView(this.getContext());
        shareView.setPickingMode(true);
        shareView.setDataSource(contacts);
        shareView.listener = new ContactShareCallback(this, chats);
        this.setNavigationViewItemState(shareView, true);
    }

    protected void initProfileHeader() {
        this.profileHeader = new ContactHeaderView(this.getContext());
    }

    /**
     * Sizes every view. It is called at build time, after refreshContactUi, and when the
     * participant list empties. The header image takes 40% of the portrait screen height, and the
     * details column starts 24dp above its bottom. It also resets the banner to zero height, so
     * showNoLongerParticipant has to run after it for the banner to stay visible.
     */
    protected void applyLayoutParams() {
        int profileImageHeight = (int) ((double) this.getScreenHeight(true) * 0.4D);
        int overlap = this.dpToPx(24);
        int itemHeight = this.dpToPx(SettingsDimens.rowHeight);
        int dividerHeight = this.dpToPx(24);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.contentLayout.setLayoutParams(contentParams);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, profileImageHeight);
        this.profileImage.setLayoutParams(imageParams);

        FrameLayout.LayoutParams detailsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Example: a 2000px portrait height gives an 800px image. At a density of 3 the 24dp
        // overlap is 72px, so the column starts at 728px.
        detailsParams.topMargin = profileImageHeight - overlap;
        this.detailsContainer.setLayoutParams(detailsParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = dpToPx(24);
        this.profileHeader.setLayoutParams(headerParams);

        // One LayoutParams object is shared by all dividers and another by all rows, since each
        // group uses the same size.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
        this.firstDividerView.setLayoutParams(dividerParams);
        this.secondDivider.setLayoutParams(dividerParams);
        this.thirdDivider.setLayoutParams(dividerParams);
        this.fourthDivider.setLayoutParams(dividerParams);
        this.fifthDivider.setLayoutParams(dividerParams);
        this.sixthDivider.setLayoutParams(dividerParams);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        this.mediaLinksRow.setLayoutParams(rowParams);
        this.pollsRow.setLayoutParams(rowParams);
        this.eventsRow.setLayoutParams(rowParams);
        this.starredRow.setLayoutParams(rowParams);
        this.searchRow.setLayoutParams(rowParams);
        this.muteRow.setLayoutParams(rowParams);
        this.customToneRow.setLayoutParams(rowParams);
        this.cameraRollRow.setLayoutParams(rowParams);
        this.groupSettingsRow.setLayoutParams(rowParams);
        this.groupsInCommonRow.setLayoutParams(rowParams);
        this.shareContactRow.setLayoutParams(rowParams);
        this.exportChatRow.setLayoutParams(rowParams);
        this.clearChatsRow.setLayoutParams(rowParams);
        this.blockRow.setLayoutParams(rowParams);
        this.exportContactRow.setLayoutParams(rowParams);

        LinearLayout.LayoutParams participantsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        participantsParams.setMargins(0, 0, 0, this.dpToPx(15));
        this.participantsView.setLayoutParams(participantsParams);

        // Zero height keeps the banner collapsed until showNoLongerParticipant gives it 56dp.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        labelParams.bottomMargin = this.dpToPx(1);
        this.noLongerParticipantView.setLayoutParams(labelParams);
        this.noLongerParticipantView.setTextGravity(Gravity.CENTER);

        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        this.bottomActionView.setLayoutParams(bottomParams);
    }

    /**
     * Turns the contact layout into the group one. The group rows are shown, the red row reads
     * exit instead of block, and the header shows a placeholder asking for a description, which
     * refreshGroupUi replaces when a description exists.
     */
    protected void applyGroupMode() {
        this.setGroupLayout(true);
        this.detailsContainer.removeView(this.groupsInCommonRow);
        this.detailsContainer.removeView(this.shareContactRow);
        this.blockRow.setText(this.localize("exit_group"));
        this.profileHeader.setSubSecondLabelText(this.localize("add_group_description"));
    }

    protected void setupBroadcastRows() {

    }

    protected void setupBroadcastHeader() {

    }

    /**
     * Opens the title or description editor on chatSnapshot when the user is still a participant.
     * Titles are limited to 25 characters and descriptions to 512; other modes get no limit here.
     * A non-participant gets a toast naming what cannot be updated.
     */
    protected void showGroupInfoEdit(String mode) {
        if (this.chatModel != null && this.chatModel.isParticipant()) {
            EditFieldView editView = new EditFieldView(this.context);

            editView.mode = mode;
            editView.setData(this.chatSnapshot);
            if (mode != null) {
                switch (mode) {
                    case "title": {
                        editView.setMaxCharacters(25);
                        break;
                    }
                    case "description": {
                        editView.setMaxCharacters(512);
                    }
                }
            }

            this.setNavigationViewItemState(editView, true);
        } else if (mode != null) {
            switch (mode) {
                case "title":
                    App.instance.showToast(this.localize("unable_to_update_grp_title"));
                    break;
                case "description":
                    App.instance.showToast(this.localize("unable_to_update_grp_desc"));
            }
        }
    }

    /**
     * Handles navigation bar buttons. Id 0 sets the navigation flag and then reaches the base
     * class. Id 8 opens the add-participants picker and returns without reaching it. Id 19 opens
     * the popup menu and then also reaches the base class.
     */
    @Override
    public void onNavBarClick(int id, JSONObject tag) {
        if (id != 0) {
            if (id == 8) {
                if (!PermissionsManager.getInstance().hasContactsPermission()) {
                    PermissionsManager.getInstance().requestContactsDefault();
                    return;
                }
                // Refreshes the phone-keyed map so that every current member can be left out of
                // the picker.
                buildParticipantsMap();
                List<Contact> groupParticipants = this.chatModel.getParticipants();
                int currentParticipants = 0;
                if (groupParticipants != null) {
                    currentParticipants = groupParticipants.size();
                }

                // The member limit is 100. Example: with 97 participants the picker allows 3 more
                // selections; with 100 the toast is shown and nothing opens.
                String errorMessage = ThemeHelper.getString("max_group_members_limit").replace("$max", CommonUtils.formatInt(100));

                if (groupParticipants != null && currentParticipants >= 100) {
                    App.instance.showToast(errorMessage);
                    return;
                }

                ContactsView shareContactView = new ContactsView(this.getContext());

                //  Usernames of the known participants, quoted and comma separated, to exclude
                String exceptJIDs = "";
                // Example: members with usernames a and b give 'a','b'.
                if (participantsByPhone != null && participantsByPhone.size() > 0) {
                    for (String key : participantsByPhone.keySet()) {
                        Contact participant = participantsByPhone.get(key);
                        if (participant != null && participant.getId() != null) {
                            String jid = participant.getUsername();
                            if (exceptJIDs.isEmpty()) {
                                exceptJIDs = "'" + jid + "'";
                                continue;
                            }
                            exceptJIDs = exceptJIDs.concat(",'" + jid + "'");
                        }
                    }
                }
                // Loads contacts asynchronously, leaving out the listed usernames.
                shareContactView.setContactsSourceAsync(true, exceptJIDs);
                // The chosen contacts go to onParticipantsSelected.
                shareContactView.selectionListener = contactList -> onParticipantsSelected(contactList);
                shareContactView.setViewTitle(this.localize("contact_to_add"));
                shareContactView.maxSelectionCount = 100 - currentParticipants;
                shareContactView.maxReachedMessage = errorMessage;
                this.setNavigationViewItemState(shareContactView, true);
                return;
            }
            if (id == 19) {
                this.showPopupMenu();
            }
        } else {
            this.setNavigationFlag(true);
        }
        super.onNavBarClick(id, tag);
    }

    /**
     * Adds each group participant under a key made from their phone number with symbols stripped.
     * When that key is empty, the id without the xmpp domain is used instead. Existing keys are
     * kept, so the first contact for a key wins. Entries are never removed here;
     * removeParticipantFromChat replaces the map instead.
     */
    protected void buildParticipantsMap() {
        if (this.participantsByPhone == null) {
            this.participantsByPhone = new HashMap<>();
        }
        if (this.chatModel != null && this.chatModel.isGroup()) {
            List<Contact> participants = this.chatModel.getParticipants();
            if (participants != null && participants.size() > 0) {
                int count = participants.size();
                for (int i = 0; i < count; i++) {
                    Contact contact = participants.get(i);
                    String phoneNumber = contact.getPhoneNumber();
                    String id = contact.getId();
                    String key = CommonUtils.stripPhoneSymbols(phoneNumber);
                    if (key.isEmpty() && !id.isEmpty()) {
                        // Example: id "5551234@" plus the domain, with no phone number, gives the
                        // key "5551234".
                        key = CommonUtils.stripPhoneSymbols(id.replace("@" + ThemeHelper.xmppDomain, ""));
                    }
                    if (key != null && !key.isEmpty() && !this.participantsByPhone.containsKey(key)) {
                        this.participantsByPhone.put(key, contact);
                    }
                }
            }
        }
    }

    /**
     * Runs when the make-admin loader times out: it hides the loader and shows a toast naming the
     * contact's number.
     */
    private void showMakingAdminMessage(Contact modelForMenu) {
        LoaderPopupView.getInstance().hide();
        String formatedNumber = modelForMenu != null && modelForMenu.getId() != null
                ? CommonUtils.normalizeContact(modelForMenu.getId()) : "";
        String message = this.getLoaderTimeoutMessage(this.localize("making_contact_admin").replace("$contactName", formatedNumber));
        App.instance.showToast(message);
    }

    /**
     * Timeout handler for a group icon change started from the camera.
     */
    private void showGroupIconTimeout() {
        LoaderPopupView.getInstance().hide();
        String message = this.getLoaderTimeoutMessage(this.localize("updating_group_icon"));
        App.instance.showToast(message);
    }

    /**
     * Adds the chosen contacts to the group. One contact without an id cancels the whole
     * selection. Otherwise a loader is shown, and the result arrives through
     * GroupParticipantsAddCallback and the groupUserAdded reply.
     */
    private void onParticipantsSelected(List contactList) {
        if (contactList == null || contactList.size() <= 0) {
            return;
        }

        boolean validSelection = true;

        int count = contactList.size();
        for (int i = 0; i < count; i++) {
            Contact contact = (Contact) contactList.get(i);
            if (contact == null || contact.getId() == null || contact.getId().isEmpty()) {
                validSelection = false;
                Logger2.error(TAG, "contact id is null!!");
                Logger2.error(TAG, "contact name=" + contact.getName());
                Logger2.error(TAG, "contact num=" + contact.getPhoneNumber());
                break;
            }
        }

        if (!validSelection) {
            return;
        }
        LoaderPopupView.getInstance().showOnMainThread(new LoaderDismissListener(this));
        ChatManager.getInstance().addParticipants(this.chatModel.mChat, contactList, new GroupParticipantsAddCallback(this, contactList));
    }

    /**
     * Offers the per-chat save-to-camera-roll choice. Position 0 removes the chat's
     * MEDIA_VISIBILITY_ key so the default applies, and positions 1 and 2 are stored as they are.
     * bindChat reads the same key back to set the row hint.
     */
    private void showCameraRollPopup() {
        PopupOverlay.getInstance().dismissTopPopup();
        CameraRollSheet cameraRollSheet = new CameraRollSheet(this.getContext());
        cameraRollSheet.listener = new CameraRollSheet.ChoiceListener() {
            @Override
            public void onChoice(int position, String value) {

                ChatActionController.getInstance().dismissPopup(popupView);

                // Nothing is stored for a negative position or a chat without an id, but the sheet
                // is still dismissed.
                if (chatModel.getId() != null && position >= 0) {
                    cameraRollRow.setHint(value);
                    //  Per-chat preference: 0 default, 1 yes, 2 no
                    if (position == 0) {
                        AppPreferences.instance.removeKey("MEDIA_VISIBILITY_" + chatModel.getId());
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SAVE_TO_CAMERA_ROLL_DEFAULT", analyticsPhone, new String[]{analyticsChatId}, chatModel.getChatRealType());
                    } else {
                        AppPreferences.instance.putInt("MEDIA_VISIBILITY_" + chatModel.getId(), position);
                        if (position == 1) {
                            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SAVE_TO_CAMERA_ROLL_YES", analyticsPhone, new String[]{analyticsChatId}, chatModel.getChatRealType());
                        } else if (position == 2) {
                            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SAVE_TO_CAMERA_ROLL_NO", analyticsPhone, new String[]{analyticsChatId}, chatModel.getChatRealType());
                        }
                    }
                }

                dismissPopupIfShown();
            }
        };

        popupView = PopupFactory.createSheet(this.getContext());
        popupView.setContent(cameraRollSheet);
        PopupOverlay.getInstance().showAttachment(popupView.build());
    }

    /**
     * Display name for a participant, looked up by normalized number. It is "" when the contact
     * has no id or the number normalizes to nothing.
     */
    protected String getDisplayName2(final Contact modelForMenu) {
        if (modelForMenu != null && modelForMenu.getId() != null) {
            String formatedNumber = CommonUtils.normalizeContact(modelForMenu.getId());
            if (formatedNumber != null && !formatedNumber.isEmpty()) {
                return ChatContactManager.getInstance().getDisplayName(formatedNumber, modelForMenu.getId());
            }
        }

        return "";
    }

    /**
     * Picks the actions for a participant and keys them 0, 1, 2 in array order; admin status comes
     * from comparing ids with the group's admins. Example: an admin viewing an ordinary member
     * gets fullMemberActions, and any viewer of an admin starts with adminMemberActions. A
     * non-admin viewing anyone else then gets nonAdminMemberActions. Non-group chats, and cases
     * matching no rule, give an empty map, so no sheet opens.
     */
    protected TreeMap<Integer, String> buildMenuItems(final Contact modelForMenu) {
        String[] menuItems = null;

        if (this.chatModel.isGroup()) {
            //  Whether the participant is one of the group admins
            List<Contact> admins = this.chatModel.getGroupAdmins();
            boolean isTargetAdmin = false;
            if (admins != null) {
                for (int i = 0; i < admins.size(); i++) {
                    Contact ad = admins.get(i);
                    if (ad.getId().equals(modelForMenu.getId())) {
                        isTargetAdmin = true;
                        break;
                    }
                }
            }
            if (this.chatModel.isAdmin() && !this.chatModel.isSelf(modelForMenu) && !isTargetAdmin) {
                menuItems = ChatProfileView.fullMemberActions;
            } else if (isTargetAdmin) {
                menuItems = ChatProfileView.adminMemberActions;
            }
            // Runs after the checks above and overrides them, so a non-admin viewer never gets
            // remove or make_an_admin.
            if (!this.chatModel.isAdmin() && !this.chatModel.isSelf(modelForMenu)) {
                menuItems = ChatProfileView.nonAdminMemberActions;
            }
        }

        TreeMap<Integer, String> itemMap = new TreeMap<>();
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                itemMap.put(i, menuItems[i]);
            }
        }
        return itemMap;
    }

    /**
     * Builds the participant action sheet: each key from buildMenuItems becomes a row with a
     * localized title, a color and a separator color. Choices go to onContactMenuAction. The
     * participant's name comes from ContactDisplay, else from ChatContactManager by number.
     */
    protected void showParticipantMenu(final Contact modelForMenu) {
        JSONArray items = new JSONArray();
        if (this.chatModel == null) {
            return;
        }
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        String jid = modelForMenu.getId();

        String participantTarget = jid != null ? CommonUtils.normalizeContact(jid) : "";

        //  Prefer the mobile number when it differs from the jid number
        String targetMobileNo = CommonUtils.normalizeContact(jid);
        String mobileNo = CommonUtils.stripPhoneSymbols(modelForMenu.getPhoneNumber());

        // A non-null stripped phone number that differs from the id's number is used for the name
        // lookup instead.
        if (mobileNo != null && !mobileNo.equalsIgnoreCase(participantTarget)) {
            targetMobileNo = mobileNo;
        }

        String participantName = ContactDisplay.getDisplayName(modelForMenu);

        if (StringHelper.isNullOrEmptyString(participantName)) {
            participantName = ChatContactManager.getInstance().getDisplayName(targetMobileNo, jid);
        }

        // An LTR mark keeps a number-like name in order inside right-to-left text.
        if (this.isRtlLayout()) {
            participantName = CommonUtils.addLtrMark(participantName);
        }

        String key, title;

        TreeMap<Integer, String> items2 = this.buildMenuItems(modelForMenu);

        if (items2 != null) {
            for (Integer id : items2.keySet()) {
                key = items2.get(id);
                title = localize(key);
                int itemColor = this.getColor("navigation_title");
                int dividerColor = this.getColor("separator_top");
                if (key != null) {
                    // Cancel is drawn blue and remove red; the remove, message and view titles end
                    // with the participant's name.
                    if (key.equalsIgnoreCase("cancel_small")) {
                        itemColor = this.getColor("gochat_blue");
                    } else if (key.contains("remove")) {
                        itemColor = this.getColor("delete_button");
                        title = title + " " + participantName;
                    } else if (key.contains("message") || key.contains("view")) {
                        title = title + " " + participantName;
                    }

                    JSONObject item = new JSONObject();
                    JsonUtils.putString(item, "key", key);
                    JsonUtils.putString(item, "id", key);
                    JsonUtils.putString(item, "title", title);

                    JsonUtils.putInt(item, "color", itemColor);
                    JsonUtils.putInt(item, "separator_color", dividerColor);
                    items.put(item);
                }
            }
            if (items.length() > 0) {
                PopupSheet settingsView = new PopupSheet(this.getContext());
                settingsView.setDataSource(items);
                settingsView.listener = (String key2, JSONObject tag) -> onContactMenuAction(modelForMenu, key2, tag);
                // popupView now refers to this sheet, which dismissPopupIfShown removes at the end
                // of onContactMenuAction.
                popupView = new PopupFactory.PopupBuilder(this.getContext());
                popupView.setContent(settingsView);
                PopupOverlay.getInstance().showAttachment(popupView.build());
            }
        }
    }

    /**
     * Participant taps only open the menu in groups, and never for the user's own entry.
     */
    @Override
    public void onContactSelected(final Contact modelForMenu) {
        if (modelForMenu != null && this.chatModel != null && this.chatModel.isGroup() && !chatModel.isSelf(modelForMenu)) {
            showParticipantMenu(modelForMenu);
        }
    }

    /**
     * Admin change confirmed: the loader started by make_an_admin is hidden and the sorted
     * participant list rebuilt.
     */
    @Override
    public void onChatAdminChanged(final String tagId, final Contact modelForMenu) {
        LoaderPopupView.getInstance().hide();
        refreshGroupParticipants(tagId, modelForMenu);
    }

    /**
     * Asks before removing, naming the participant by display name or, without one, by phone
     * number. RemoveParticipantPopupListener handles the answer.
     */
    protected void confirmRemoveContact(Contact model) {
        if (model == null) {
            return;
        }
        String formatedNumber = this.localize("remove_contact_confirmation");
        String displayName = ChatContactManager.getInstance().getDisplayNameById(model.getId());
        formatedNumber = formatedNumber.replace("$contactName", displayName == null ? model.getPhoneNumber() : displayName);
        PopupFactory.PopupItem popupItem = PopupFactory.createConfirmPopup(this.getContext())
                .setTexts(localize("remove_contact"), formatedNumber, localize("yes"), localize("no"))
                .setListener(new RemoveParticipantPopupListener(this, model));
        ChatActionController.getInstance().showPopupItem(popupItem, this);
    }

    /**
     * Fetches the removed participant's profile to refresh their phone number, then removes them
     * from this chat. Removal goes ahead when the vCard is missing or reading its user info
     * throws.
     */
    protected void removeParticipant(final String tagId, final Contact modelForMenu) {
        if (modelForMenu == null) {
            return;
        }
        com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().fetchProfile(modelForMenu.getId(), new VcardListener() {
            @Override
            public void onVcard(Vcard vcard) {
                if (vcard != null) {
                    UserInfo userInfo = null;
                    try {
                        userInfo = vcard.getUserInfo();
                    } catch (Exception exception) {
                        DebugLog.logError(exception);
                    }
                    if (userInfo != null) {
                        modelForMenu.setPhoneNumber(userInfo.getMobileNo());
                    }
                    removeParticipantFromChat(tagId, modelForMenu);
                } else {
                    removeParticipantFromChat(tagId, modelForMenu);
                }
            }
        });
    }

    /**
     * Applies a removal to this group only. The participant leaves the participant list by
     * equality and the admins by bare id, and both lists are written to the stored GroupChat and
     * the participants view. The view then shows the banner if the user is no longer a
     * participant, or refreshes the group UI otherwise.
     */
    private void removeParticipantFromChat(String tagId, Contact modelForMenu) {
        if (this.chatModel != null && this.chatModel.getId() != null
                && this.chatModel.isGroup() && this.chatModel.getId().equals(tagId)) {
            // Replaced rather than edited; onNavBarClick rebuilds it from the updated participants
            // before the add picker reads it.
            this.participantsByPhone = new HashMap<>();
            List<Contact> currParticipants = this.chatModel.getParticipants();
            List<Contact> currAdmins = this.chatModel.getGroupAdmins();
            if (currParticipants != null) {
                int index = currParticipants.indexOf(modelForMenu);
                if (index >= 0 && index < currParticipants.size()) {
                    currParticipants.remove(modelForMenu);
                }
            }

            if (currAdmins != null) {
                // Matched by id: the admin entry can be another object for the same user (the own
                // contact is built anew from the profile on each lookup).
                String id = MessageHelper.stripDomain(modelForMenu.getId());
                currAdmins.removeIf(admin -> admin != null && id != null && id.equals(MessageHelper.stripDomain(admin.getId())));
            }

            AChat chat = ChatManager.getInstance().getChat(tagId);
            if (chat instanceof GroupChat) {
                ((GroupChat) chat).setParticipants(currParticipants);
                ((GroupChat) chat).setAdministrators(currAdmins);
            }

            this.participantsView.setParticipants(currParticipants);
            // With nobody left, the list and its divider are hidden and sizes are reapplied.
            // showNoLongerParticipant below has to come after this, since applyLayoutParams
            // collapses the banner.
            if (currParticipants.size() == 0) {
                this.participantsView.hide();
                this.fourthDivider.setVisibility(View.INVISIBLE);
                this.applyLayoutParams();
            }

            if (!this.chatModel.isParticipant()) {
                this.showNoLongerParticipant();
            } else {
                this.refreshGroupUi();
            }
        }
    }

    /**
     * Tap handler for the group header image, set in refreshGroupUi; it shows the chat picture.
     */
    private void onProfileImageClick(View view) {
        showProfileImage(false);
    }

    /**
     * Tap handler for the contact header image, set in refreshContactUi; it shows the contact
     * image.
     */
    private void onEditImageClick(View view) {
        this.showProfileImage(true);
    }

    /**
     * Opens a full-screen viewer of a header picture: true shows the contact image, false the chat
     * picture. Without a usable URL, a default icon for the chat kind is shown. For groups the
     * viewer also offers changing or removing the icon, handled by the listener below.
     */
    protected void showProfileImage(boolean isChatEditMode) {
        ChatModel model = this.chatModel;
        AChat chat = model.mChat;
        if (model != null && model.isGroup() && !this.chatModel.isParticipant()) {
            App.instance.showToast(this.localize("unable_to_update_grp_icon"));
            return;
        }
        String imageUrl;
        if (isChatEditMode) {
            imageUrl = this.chatModel.getContactImage();
        } else {
            imageUrl = this.chatModel.getChatPicture();
        }

        // 0 means a URL exists or the chat is none of the three kinds, in which case showImage is
        // given the URL.
        int defaultImage = 0;
        if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("null")) {
            if (chat instanceof Chat) {
                defaultImage = ThemeHelper.getThemedIcon("contact_profile");
            } else if (chat instanceof GroupChat) {
                defaultImage = ThemeHelper.getThemedIcon("group_profile");
            } else if (chat instanceof BroadcastChat) {
                defaultImage = ThemeHelper.getThemedIcon("broadcast");
            }
        }

        String title;
        if (this.chatModel.isGroup()) {
            title = this.localize("group_icon");
            EventTracker.getInstance().trackEventWithChatType("VIEW_GROUP_SHOW_PICTURE", this.analyticsPhone, new String[]{this.analyticsChatId}, chatModel.getChatRealType());
        } else {
            title = this.chatModel.getTitle();
            if (StringHelper.isNullOrEmptyString(title)) {
                title = ChatContactManager.getInstance().getDisplayName(CommonUtils.normalizeContact(this.chatModel.getId()), this.chatModel.getId());
            }
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SHOW_PICTURE", this.analyticsPhone, new String[]{this.analyticsChatId}, chatModel.getChatRealType());
        }

        this.profileImageView = new ImageMessageView(this.getContext());
        if (defaultImage == 0) {
            this.profileImageView.showImage(imageUrl, title);
        } else {
            this.profileImageView.setTitle(title);
            this.profileImageView.setImageResource(defaultImage);
        }

        if (chat instanceof GroupChat) {
            this.profileImageView.cropFor = ImageCropView.CropFor.GROUP_ICON;
            this.profileImageView.setSettingsDelegate(new ProfilePhotoPicker.ProfilePhotoListener() {
                // Timeout handler: puts back the picture URL captured before the change in the
                // model, the header image and the snapshot.
                private void refreshGroupPicture(String pictureUrl) {
                    LoaderPopupView.getInstance().hide();
                    String message = getLoaderTimeoutMessage(localize("updating_group_icon"));
                    App.instance.showToast(message);
                    chatModel.setPictureUrl(pictureUrl);
                    ImageLoader.loadUrl(pictureUrl, profileImage);
                    AChat snapshot = chatSnapshot;
                    if (snapshot != null && snapshot instanceof GroupChat) {
                        ((GroupChat) snapshot).setPictureUrl(pictureUrl);
                    }
                }

                // Closes the viewer if it is on top, then either removes the icon by sending an
                // empty Uri or takes the picked image. The picked image is copied under its own
                // file name and deleted from the MediaStore, and the copy is sent. The loader
                // stays until updateChatInfo answers or times out.
                @Override
                public void onAction(JSONObject data, String id) {
                    if (profileImageView != null) {
                        if (mNavigationView != null && mNavigationView.getCurrentView() instanceof ImageMessageView) {
                            mNavigationView.popView(true);
                        }
                    }
                    if (id.equals("remove")) {
                        Uri originalUri = Uri.parse("");
                        updateGroupPicture(originalUri);
                    } else if (data != null) {
                        Uri original = (Uri) data.opt("image");
                        profileImageView.showImage(original.toString(), "");
                        String currImageUrl = chatModel.getPictureUrl();
                        //  The loader restores the current picture when the update times out
                        LoaderPopupView.getInstance().showOnMainThread(() -> refreshGroupPicture(currImageUrl));
                        String result = MediaFileHelper.copyWithName(original, "image", MediaFileHelper.getNameAfterSlash(original.toString()), true);
                        deleteFromMediaStore(getContext(), original.toString());
                        updateGroupPicture(Uri.parse(result));
                        // Returns navigation to this profile.
                        setNavigationViewItem(ChatProfileView.this, false);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }

        this.setNavigationViewItemState(profileImageView, true);
    }

    private void updateGroupPicture2(Uri uri) {
        updateGroupPicture(uri);
    }

    /**
     * Shows the new icon at once, or the default icon for an empty Uri, scrolls to the top and
     * stores the URL on the model and snapshot. Only a GroupChat snapshot is sent with
     * updateChatInfo, and handleCoreResponse handles the reply. A null Uri does nothing.
     */
    protected void updateGroupPicture(Uri uri) {
        if (uri == null) {
            return;
        }
        if (uri.toString().isEmpty()) {
            this.profileImage.setImageResource(ThemeHelper.getThemedIcon("group_profile"));
        } else {
            ImageLoader.loadUri(uri, this.profileImage);
        }
        this.scrollView.scrollTo(0, 0);

        this.chatModel.setPictureUrl(uri.toString());
        AChat chat = this.chatSnapshot;
        if (chat != null && chat instanceof GroupChat) {
            ((GroupChat) chat).setPictureUrl(uri.toString());

            //  Update group details at the server
            BusSingleton.INSTANCE.postAction(ServiceMessages.updateChatInfo(this.chatSnapshot));
            EventTracker.getInstance().trackEventWithParams("VIEW_GROUP_UPDATE_GROUP_ICON", new String[]{this.analyticsChatId});
        }
    }

    /**
     * Runs each time the view is shown. It registers listeners, styles the navigation bar, and
     * refreshes poll and event counts plus presence or group participants on every call. Only when
     * isNavigating is false does it also recount media and starred messages, load the group vCard
     * and record the profile session.
     */
    @Override
    public void viewWillAppear(Boolean isNavigating) {
        super.viewWillAppear(isNavigating);

        // Set before the listeners are added, so XMPP_AUTHENTICATED and name refreshes are acted
        // on.
        this.isResumed = true;
        ChatActionController.getInstance().addChatEventListener(this);

        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        FireEventsManager.getInstance().logProfileView(this.chatModel.mChat);

        this.mNavigationView.hideAllBars();

        //  The participants view opens its views through our navigation view
        if (this.participantsView != null) {
            if (this.participantsView.mNavigationView == null) {
                this.participantsView.mNavigationView = this.mNavigationView;
            }
        }

        this.mNavigationView.setButtonsTint(this.getColor("app_bg"));
        ChatActionController.getInstance().registerView(this);
        if (this.chatModel != null && this.chatModel.isGroup()) {
            if (this.chatModel.isAdmin()) {
                // Group admins get the add-contact button; personal chats get the profile edit button.
                this.mNavigationView.showAddContactButton(0);
            }
        } else {
            this.mNavigationView.showProfileEditButton();
        }

        this.mNavigationView.applyShadowBackground();
        this.mNavigationView.showNavigationBar();

        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        // The same listeners are removed in viewWillDisappear when isNavigating is false. They are
        // also removed when the view leaves for a chat or after a group is deleted.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        NotificationHub.addListener("RECEIVE_PHOTO_FROM_CAMERA", this);
        NotificationHub.addListener("CONTACTS_CHANGED", this);
        NotificationHub.addListener("REFRESH_LAST_SEEN", this);
        NotificationHub.addListener("CONTACT_PRESENCE_CHANGED", this);
        NotificationHub.addListener("NOTIFY_CONTACTS_READY", this);
        NotificationHub.addListener("CONTACTS_CHANGE_OCCURED", this);
        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("XMPP_AUTHENTICATED", this);
        NotificationHub.addListener("REFRESH_CONTACTS_NAMES", this);
        // Core reports participant changes to onParticipantsChanged.
        Core.INSTANCE.addParticipantsObserver(this);

        if (this.chatModel != null && this.chatModel.getId() != null && !isNavigating) {
            //  Media, links and documents together
            List<Message> mediaLinks = DatabaseHub.messageRepository.getLocalMediaMessages(this.chatModel.getId());
            int links = DatabaseHub.linkManager.countChatLinks(chatModel.getId());
            int files = DatabaseHub.filesDatabaseManager.countDownloadedFiles(chatModel.getId());

            // Example: 4 media messages, 2 links and 1 downloaded file show 7.
            this.mediaLinksRow.setHint(CommonUtils.formatInt(mediaLinks.size() + links + files));
            this.starredRow.setHint(CommonUtils.formatLong(DatabaseHub.favoritesDatabaseManager.countStarredMessages(this.chatModel.getId())));
        }

        // Channels show 0 polls, and so does a chat with no stored poll list.
        List<Poll> polls;
        int pollCount;
        if (this.chatModel != null && !this.chatModel.isChannel()
                && (polls = DatabaseHub.pollManager.getPollsByGroup(this.chatModel.getId())) != null) {
            pollCount = polls.size();
        } else {
            pollCount = 0;
        }
        this.pollsRow.setHint(CommonUtils.formatInt(pollCount));

        // Deleted events are not counted, and channels show 0.
        int eventCount = 0;
        if (this.chatModel != null && !this.chatModel.isChannel()) {
            List<Event> events = DatabaseHub.eventsDatabaseManager.findEventsByGroup(this.chatModel.getId());
            if (!ListUtils.isListEmpty(events)) {
                for (int i = 0; i < events.size(); i++) {
                    if (!events.get(i).isDeleted()) {
                        eventCount++;
                    }
                }
            }
        }
        this.eventsRow.setHint(CommonUtils.formatInt(eventCount));

        if (this.chatModel != null && !this.chatModel.isGroup() && !this.chatModel.isBroadcast()) {
            //  Personal chat: show the contact's presence
            ContactEventManager.INSTANCE.getContactLastSeen(this.chatModel.getId(), new TimestampCallback() {
                @Override
                public void onTimeReceived(long timeLong) {
                    // A positive value is seconds since last seen and 0 means online now; negative
                    // values and errors change nothing.
                    if (timeLong > 0L) {
                        chatModel.setIsOnline(false);
                        Contact mContact = chatModel.getContact();

                        //  The value is the number of seconds since the contact was last seen
                        long javaTime = System.currentTimeMillis() - timeLong * 1000L;
                        // Example: 90 gives a time 90 000 ms before now.
                        Date dateLastSeen = new Date(javaTime);
                        if (mContact != null) {
                            mContact.setOnline(false);
                            mContact.setLastOnline(dateLastSeen);
                            if (profileHeader != null) {
                                chatModel.getAsyncLastSeen(this::showLastSeen);
                            }
                        }
                    } else if (timeLong == 0L) {
                        chatModel.setIsOnline(true);
                        Contact mContact = chatModel.getContact();
                        if (mContact != null) {
                            mContact.setOnline(true);
                            if (profileHeader != null) {
                                chatModel.getAsyncLastSeen(this::showOnline);
                            }
                        }
                    }
                }

                private void showLastSeen(String lastSeen) {
                    profileHeader.setSubSecondLabelText(lastSeen);
                }

                private void showOnline(String lastSeen) {
                    profileHeader.setSubSecondLabelText(lastSeen);
                }

                @Override
                public void onError(int errNumber) {
                }
            });
        } else if (this.chatModel != null && this.chatModel.isGroup()) {

            // Groups refresh the participant list and show the stored creator. When isNavigating
            // is false they also fetch the group vCard for its description.
            if (this.participantsView != null) {
                this.participantsView.refreshLater();
            }

            String creator = this.chatModel.getGroupCreator();
            if (creator != null && !creator.isEmpty()) {
                if (this.profileHeader != null) {
                    this.profileHeader.setSubFirstLabelText(creator);
                }
            }
            if (!isNavigating) {
                this.loadGroupVCard();
            }
        }

        if (!isNavigating) {
            this.recordProfileSession();
        }
    }

    /**
     * Applies changed chat details. In a group, the participant whose bare id equals the changed
     * chat's bare id, ignoring case, gets the new picture, number, status and VIP flag. If the
     * change is for this chat, the header is also updated: for a person its status and number, for
     * a group its title, description and picture, which are then copied to the snapshot.
     */
    @Override
    public void onChatInformationChangeReceived(String chatId, final String chatTitle, String chatImageUrl, String chatDescription, String senderId, boolean vipContact) {
        String imageUrl = null;
        if (this.chatModel != null && this.chatModel.isGroup()) {
            List<Contact> participants = this.chatModel.getParticipants();
            if (participants != null && participants.size() > 0) {
                for (Contact part : participants) {
                    String partId = part.getId();
                    if (partId != null && !partId.isEmpty()) {
                        String participantChaId = MessageHelper.stripDomain(chatId);
                        String participantNo = MessageHelper.stripDomain(partId);

                        if (participantChaId != null && participantChaId.equalsIgnoreCase(participantNo)) {
                            String participantImage;
                            if (chatImageUrl != null && !chatImageUrl.endsWith("null") && !chatImageUrl.equals("") && chatImageUrl.contains("https://")) {
                                participantImage = chatImageUrl.substring(chatImageUrl.lastIndexOf("https://"));
                            } else {
                                participantImage = null;
                            }

                            if (participantImage != null && !participantImage.isEmpty() && !participantImage.endsWith("null")) {
                                part.setPictureUrl(chatImageUrl);
                            }
                            if (senderId != null && !senderId.isEmpty()) {
                                part.setMobileNumber(senderId);
                            }
                            if (chatDescription != null && !chatDescription.isEmpty()) {
                                part.setPresentationSentence(chatDescription);
                            }
                            part.setIsVip(vipContact);
                            if (this.participantsView != null) {
                                this.participantsView.refreshLater();
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (this.chatModel != null && this.chatModel.getId() != null && this.chatModel.getId().equals(chatId)) {

            Logger2.debug(TAG, "onChatInformationChangeReceived chatID = " + chatId);
            Logger2.debug(TAG, "onChatInformationChangeReceived chatTitle = " + chatTitle);
            Logger2.debug(TAG, "onChatInformationChangeReceived chatImgUrl = " + chatImageUrl);
            Logger2.debug(TAG, "onChatInformationChangeReceived chatDescription = " + chatDescription);

            if (chatImageUrl != null && !chatImageUrl.endsWith("null") && !chatImageUrl.equals("") && chatImageUrl.contains("https://")) {
                imageUrl = chatImageUrl.substring(chatImageUrl.lastIndexOf("https://"));
            }
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.endsWith("null")) {
                ImageLoader.loadUrl(imageUrl, this.profileImage);
                this.chatModel.setPictureUrl(imageUrl);
            }
            if (this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                //  For contacts the description is the status line
                this.profileHeader.setSecondLabelText(chatDescription);
                if (this.chatModel.getContact() != null) {
                    if (senderId != null && !senderId.isEmpty()) {
                        this.chatModel.getContact().setPhoneNumber(senderId);
                        // Core is also given the number for the bare chat id.
                        Core.INSTANCE.updateMSIDN(senderId, MessageHelper.stripDomain(chatId));
                    }
                    this.chatModel.getContact().setPresentationSentence(chatDescription);
                    this.chatModel.getContact().setIsVip(vipContact);
                }
                // Personal chats stop here, since title and group description do not apply to
                // them.
                return;
            }
            if (chatTitle != null) {
                this.profileHeader.setFirstLabelText(chatTitle);
            }
            this.chatModel.setTitle(chatTitle);
            if (chatDescription != null) {
                this.profileHeader.setSecondLabelText(ThemeHelper.getString("group_description"));
                // An empty description shows the add-description placeholder; a null one leaves
                // the labels as they are.
                if (chatDescription.isEmpty()) {
                    profileHeader.setSubSecondLabelText(this.localize("add_group_description"));
                } else {
                    this.profileHeader.setSubSecondLabelText(chatDescription);
                }
            }
            this.chatModel.setDescription(chatDescription);
            // The snapshot takes the same values, so the next edit starts from them.
            AChat chat = this.chatSnapshot;
            if (chat != null && chat instanceof GroupChat) {
                ((GroupChat) chat).setDescription(chatDescription);
                ((GroupChat) chat).setTitle(chatTitle);
                if (imageUrl != null) {
                    ((GroupChat) chat).setPictureUrl(imageUrl);
                }
            }
            if (this.participantsView != null) {
                this.participantsView.refreshLater();
            }
        }
    }

    /**
     * Always clears isResumed, dismisses popups and reapplies the status bar. When isNavigating is
     * false the view leaves for good. The snapshot is dropped, the listeners and observer added in
     * viewWillAppear are removed, pending loads are cancelled and opened profile sessions
     * restored.
     */
    @Override
    public void viewWillDisappear(Boolean isNavigating) {
        super.viewWillDisappear(isNavigating);
        this.isResumed = false;
        PopupOverlay.getInstance().dismissTopPopup();
        ChatActionController.getInstance().dismissPopups();
        if (!isNavigating) {
            this.chatSnapshot = null;
            NotificationHub.removeListener(this);
            ChatActionController.getInstance().removeChatEventListener(this);
            ChatActionController.getInstance().unregisterView(this);
            if (chatModel != null) {
                AChat chat = chatModel.mChat;
                // A chat with no recent-chat record that is neither pinned nor a channel is taken
                // out of the chat lists when the profile closes.
                if (chat != null && DatabaseHub.recentChatManager.findRecent(chat.getId()) == null
                        && !ChatManager.getInstance().isPinned(this.chatModel.mChat.getId()) && !this.chatModel.isChannel()) {
                    ChatManager.getInstance().removeChatFromLists(this.chatModel.mChat);
                }
            }
            Core.INSTANCE.removeParticipantsObserver(this);
            this.cancelLoading();
            ChatActionController.getInstance().restoreOpenedProfileSessions();
        }
        ((MainActivity) this.getContext()).reapplyStatusBar();
    }

    /**
     * Asks for confirmation before clearing all messages. On confirm the clear is posted to the
     * service, and both counters are set to 0 without waiting for a reply. Analytics get the
     * contact's phone, or "N/A" for non-personal chats.
     */
    protected void showClearChatsPopup() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.createAlertPopup(this.getContext())
                .setTexts(this.localize("clear_chats_popup"), this.localize("sure_clear_chats"), this.localize("clear"), this.localize("cancel"))
                .setContentPadding(this.dpToPx(40)).setConfirmColor(this.getColor("delete_button"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem item) {
                        BusSingleton.INSTANCE.postAction(ServiceMessages.clearAllChatMessages(chatModel.mChat));
                        mediaLinksRow.setHint(CommonUtils.formatInt(0));
                        starredRow.setHint(CommonUtils.formatInt(0));
                        ChatActionController.getInstance().showToast(ChatProfileView.this.localize("chat_cleared_msg"));
                        App.instance.logMissedCallEvent("Clear_Chat");
                        String contactPhone;
                        Contact contact;
                        if (chatModel.getChatType() == ChatModel.ChatType.PERSON && (contact = chatModel.getContact()) != null) {
                            contactPhone = contact.getPhoneNumber();
                        } else {
                            contactPhone = "N/A";
                        }
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLEAR_CHATS", contactPhone, new String[]{analyticsChatId}, chatModel.getChatRealType());
                    }

                    @Override
                    public void onDismiss(PopupFactory.PopupItem item) {
                    }
                }));
    }

    /**
     * Mute sheet for this chat. A choice toggles the current mute state; option index 0 or a zero
     * period only closes the sheet. Channels and bots change through ChatManager behind a loader
     * and update the row when the reply arrives. Other chats post muteUnmuteChat and update the
     * row at once, and a failed reply restores it.
     */
    protected void showMutePopup() {
        PopupOverlay.getInstance().dismissTopPopup();
        popupView = PopupFactory.createSheet(getContext());

        ChatMuteSheet muteSheet = new ChatMuteSheet(this.getContext());
        muteSheet.setMuteValue(this.chatModel);
        muteSheet.choiceListener = new ChatMuteSheet.MuteChoiceListener() {
            @Override
            public void onChoice(int periodOptionIndex, int periodMillSeconds) {
                ChatActionController.getInstance().dismissPopup(popupView);
                if (chatModel != null && chatModel.mChat != null && periodOptionIndex > 0 && periodMillSeconds > 0) {
                    // The new state is computed before the asynchronous calls, so their callbacks
                    // apply that same value.
                    boolean mute = !chatModel.isChatMuted();
                    AChat chat = chatModel.mChat;
                    if (chat instanceof ChannelChat) {
                        LoaderPopupView.getInstance().showOnMainThread(null);
                        ChatManager.getInstance().toggleChannelMute(chatModel.mChat, new JsonObjectListener() {

                            private void applyMute(JSONObject result, boolean mute) {
                                // A null result leaves the state unchanged, and the loader is
                                // hidden either way.
                                if (result != null) {
                                    chatModel.mChat.setMute(mute);
                                    muteRow.setHint(ThemeHelper.getString(mute ? "yes" : "no"));
                                }
                                LoaderPopupView.getInstance().hide();
                            }

                            @Override
                            public void onJsonObject(JSONObject result) {
                                // The UI change is posted to the main thread, since this listener
                                // callback may run on another thread.
                                postToMainThread(() -> applyMute(result, mute));
                            }
                        });
                    } else if (chat instanceof BotChat) {
                        LoaderPopupView.getInstance().showOnMainThread(null);
                        ChatManager.getInstance().toggleBotMute(chatModel.mChat, new JsonObjectListener() {
                            private void applyMute(JSONObject result, boolean mute) {
                                if (result != null) {
                                    chatModel.mChat.setMute(mute);
                                    muteRow.setHint(ThemeHelper.getString(mute ? "yes" : "no"));
                                }
                                LoaderPopupView.getInstance().hide();
                            }

                            @Override
                            public void onJsonObject(JSONObject result) {
                                postToMainThread(() -> applyMute(result, mute));
                            }
                        });
                    } else {
                        BusSingleton.INSTANCE.postAction(ServiceMessages.muteUnmuteChat(chat, mute));
                        muteRow.setHint(ThemeHelper.getString(mute ? "yes" : "no"));
                    }
                }
            }
        };
        popupView.setContent(muteSheet);
        PopupOverlay.getInstance().showAttachment(popupView.build());
    }

    /**
     * A new group member whose phone field only repeats their bare id has their profile fetched
     * for the real number first; in both cases refreshChatAfterJoin follows. A member with no
     * phone number is ignored.
     */
    @Override
    public void onChatUserAdded(String tagId, Contact modelForMenu) {
        if (modelForMenu != null && modelForMenu.getPhoneNumber() != null) {
            String jid = modelForMenu.getId();
            String mobilePhone = modelForMenu.getPhoneNumber();
            //  The phone number is only the jid number; fetch the real one first
            if (jid != null && mobilePhone.equalsIgnoreCase(MessageHelper.stripDomain(jid))) {
                com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().requestProfile(jid, new VcardListener() {
                    @Override
                    public void onVcard(Vcard vcard) {
                        if (vcard != null) {
                            UserInfo userInfo = vcard.getUserInfo();
                            if (userInfo != null) {
                                modelForMenu.setPhoneNumber(userInfo.getMobileNo());
                            }
                            refreshChatAfterJoin(tagId, modelForMenu);
                        } else {
                            refreshChatAfterJoin(tagId, modelForMenu);
                        }
                    }
                });
            } else {
                refreshChatAfterJoin(tagId, modelForMenu);
            }
        }
    }

    /**
     * Applies to this group only. It picks up the stored chat and rebuilds the group layout if the
     * banner was showing, since the user is a member again. It then refreshes the title and
     * participants.
     */
    final void refreshChatAfterJoin(String tagId, Contact modelForMenu) {
        if (this.chatModel != null && this.chatModel.getId() != null
                && this.chatModel.isGroup() && this.chatModel.getId().equals(tagId)) {
            AChat chat = ChatManager.getInstance().getChat(tagId);
            if (chat != null) {
                this.chatModel.mChat = chat;
            }
            if (!this.noLongerParticipantView.isHidden()) {
                this.rebuildLayout();
                this.applyGroupMode();
            }
            this.profileHeader.setFirstLabelText(this.chatModel.getTitle());
            this.refreshGroupUi();
        }
    }

    @Override
    public void onChatCreationReceived(AChat chatModel) {

    }

    /**
     * Action of the red row. Groups get the delete or exit dialog from ChatActionController.
     * Personal chats get the block dialog, worded for unblocking when ChatManager's isContactKnown
     * reports the id. The contact's id falls back to the chat id and is written back into the
     * contact first.
     */
    protected void blockOrLeaveChat() {
        ChatModel model = this.chatModel;
        if (model != null && model.mChat != null) {
            switch (model.getChatType()) {
                case GROUP: {
                    this.groupActionPending = ChatActionController.getInstance().showDeleteGroupDialog(this.chatModel, this.getContext(),
                            this, true, new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    muteRow.setHint(ThemeHelper.getString("yes"));
                                }

                                @Override
                                public void onRetry() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                    break;
                }
                case PERSON: {
                    Contact contact = this.chatModel.getContact();
                    if (contact != null) {
                        String id = contact.getId();
                        if (id == null || id.isEmpty()) {
                            id = this.chatModel.getId();
                        }
                        contact.setId(id);
                        String title = this.localize("block_contact_message");
                        boolean isBlocked = ChatManager.getInstance().isContactKnown(id);
                        String message;
                        if (isBlocked) {
                            title = this.localize("unblock_contact_title_general");
                            message = this.localize("unblock_contact_msg");
                        } else {
                            message = "";
                        }
                        ChatActionController.getInstance().showBlockContactDialog(this.chatModel.getContact(), isBlocked, this, title, message, false);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Opens the shared media screen. Its listener recounts starred messages when told starred is
     * true; otherwise it recounts media, links and files and notifies the chat list.
     */
    protected void openChatMedia() {
        if (this.chatModel == null) {
            return;
        }
        SharedMediaView mediaView = new SharedMediaView(getContext());
        mediaView.setChat(this.chatModel);
        mediaView.selectionListener = new SharedMediaView.SelectionChangeListener() {
            @Override
            public void onSelectionChanged(boolean starred) {
                if (starred) {
                    starredRow.setHint(CommonUtils.formatLong(DatabaseHub.favoritesDatabaseManager.countStarredMessages(chatModel.getId())));
                } else {
                    List<Message> mediaLinks = DatabaseHub.messageRepository.getLocalMediaMessages(chatModel.getId());
                    int links = DatabaseHub.linkManager.countChatLinks(chatModel.getId());
                    int files = DatabaseHub.filesDatabaseManager.countDownloadedFiles(chatModel.getId());
                    mediaLinksRow.setHint(CommonUtils.formatInt(mediaLinks.size() + links + files));
                    NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", chatModel.mChat);
                }
            }
        };
        this.setNavigationViewItemState(mediaView, true);
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_OPEN_MEDIA_FROM_PROFILE_VIEW", this.analyticsPhone, new String[]{this.analyticsChatId}, this.chatModel.getChatRealType());
    }

    /**
     * Removal events go through removeParticipant, which fetches the profile before applying the
     * removal.
     */
    @Override
    public void onChatUserRemoved(String tagId, Contact modelForMenu) {
        removeParticipant(tagId, modelForMenu);
    }

    /**
     * Fetches the group vCard for its description, cancelling any earlier request first. The
     * callback reads the stored vCard for the group id, sets the description on the model and
     * snapshot, and refreshes the group UI on the main thread. A missing vCard or null description
     * changes nothing, and vCardCall is cleared in every callback.
     */
    protected void loadGroupVCard() {
        String vcardId = null;
        if (this.chatModel != null && this.chatModel.isGroup()) {
            vcardId = this.chatModel.getId();
        }

        if (vcardId != null && !vcardId.isEmpty()) {
            this.cancelLoading();
            final String groupId = vcardId;
            this.vCardCall = ContactManager.INSTANCE.fetchVCards(new JSONArray().put(vcardId), new ContactManager.JsonCallback() {
                @Override
                public void onJsonResult(JSONObject result) {
                    vCardCall = null;

                    // The result object is not read; the vCard is looked up in the repository by
                    // group id instead.
                    Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(groupId);
                    if (vcard != null) {
                        String description = vcard.getDescription();
                        Logger2.debug(TAG, "Group Description from Vcard=" + description);
                        if (description != null) {

                            chatModel.setGroupDescription(description);

                            AChat chat = chatSnapshot;
                            if (chat instanceof GroupChat) {
                                ((GroupChat) chat).setDescription(description);
                            }

                            postToMainThread(() -> showRefresh());
                        }
                    }
                }

                private void showRefresh() {
                    refreshGroupUi();
                }
            }, new CompletionCallback() {
                @Override
                public void onError(int err) {
                    vCardCall = null;
                }

                @Override
                public void onSuccess() {
                    vCardCall = null;
                }
            });
        }
    }

    /**
     * Runs a contact sync, then drops the cached profile of contactId so it is read again, and
     * passes the sync result on.
     */
    private void loadSessionInfo(String contactId, final PermissionCallback callback) {
        this.sessionCall = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().synchronizeContactsLegacy(new PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                sessionCall = null;
                ProfileCache.getInstance().invalidate(contactId);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Binds the view to the chat named by "chatId", taken from ChatManager or else from the
     * recent-chat store. A group's participants are reloaded from the group-user table when their
     * count differs. If no chat is found, one is found or created for the "contact" in the
     * payload, or for the contact with that id unless the id contains "mix", and bound when ready.
     */
    @Override
    public void setData(JSONObject result) {
        super.setData(result);
        if (result != null && result.has("chatId")) {
            String chatId = result.optString("chatId");
            AChat chatModel = ChatManager.getInstance().getChat(chatId);

            if (chatModel == null) {
                chatModel = ChatMapper.chatFromRecent(DatabaseHub.recentChatManager.findRecent(result.optString("chatId")));
            }

            //  Load the participants when they are missing or incomplete
            if (chatModel instanceof GroupChat) {
                List<GroupUser> users = DatabaseHub.groupUserManager.findGroupUsers(chatModel.getId());
                List<Contact> participants = ((GroupChat) chatModel).getParticipants();
                // Example: 5 participants held but 6 rows stored rebuild the list from the rows;
                // rows whose contact cannot be resolved are skipped.
                if (participants == null || participants.size() != users.size()) {
                    List<Contact> loadedParticipants = new ArrayList<>();
                    for (GroupUser groupUser : users) {
                        if (groupUser != null && groupUser.getJid() != null) {
                            Contact contact = ContactManager.INSTANCE.getContactFromId(groupUser.getUserJid());
                            if (contact != null) {
                                loadedParticipants.add(contact);
                            }
                        }
                    }

                    ((GroupChat) chatModel).setParticipants(loadedParticipants);
                }
            }

            // A fresh model is made before any asynchronous path, so bindChat fills this new
            // instance.
            this.chatModel = new ChatModel();
            if (chatModel == null) {

                if (result.has("contact")) {
                    // The payload holds the Contact object itself, as openContactProfile puts it.
                    Contact contact = (Contact) result.opt("contact");
                    if (contact == null) {
                        return;
                    }

                    //  No known chat for this contact; create one
                    ChatManager.getInstance().getOrCreateChat(contact, new ChatManager.ChatCallback() {
                        @Override
                        public void onChat(AChat chat) {
                            bindChat(result, chat);
                        }
                    });
                } else if (chatId != null && !chatId.contains("mix")) {
                    Contact contact = ContactManager.INSTANCE.getContactFromId(chatId);
                    if (contact != null) {
                        ChatManager.getInstance().getOrCreateChat(contact, (AChat chat) -> bindChatCallback(result, chat));
                    }
                }
                return;
            }
            bindChat(result, chatModel);
        }
    }

    private void bindChatCallback(JSONObject obj, AChat chat) {
        bindChat(obj, chat);
    }

    /**
     * Fills the view for a resolved chat: the mute hint, layout by chat type, snapshot, media and
     * starred counts, analytics ids and camera-roll hint. A null chat does nothing, and chat types
     * other than group, broadcast and person only get the common parts.
     */
    protected void bindChat(JSONObject obj, AChat chat) {
        if (chat != null) {
            chatModel.mChat = chat;
            muteRow.setHint(chatModel.isChatMuted() ? ThemeHelper.getString("yes") : ThemeHelper.getString("no"));

            switch (chatModel.getChatType()) {

                case GROUP: {
                    applyGroupMode();
                    refreshGroupUi();
                    break;
                }

                case BROADCAST: {
                    setupBroadcastHeader();
                    setupBroadcastRows();
                    break;
                }

                case PERSON: {
                    refreshContactUi(chatModel.getContact());
                    break;
                }

                default: {
                    break;
                }
            }

            //  Snapshot of the chat used for detail updates
            chatSnapshot = chatModel.copyChat(chat);
            List<Message> mediaLinks = DatabaseHub.messageRepository.getLocalMediaMessages(chatModel.getId());
            int links = DatabaseHub.linkManager.countChatLinks(chatModel.getId());
            int files = DatabaseHub.filesDatabaseManager.countDownloadedFiles(chatModel.getId());

            mediaLinksRow.setHint(CommonUtils.formatInt(mediaLinks.size() + links + files));
            starredRow.setHint(CommonUtils.formatLong(DatabaseHub.favoritesDatabaseManager.countStarredMessages(chatModel.getId())));

            // Example: group "abc@host" gives analyticsChatId "abc". A non-personal id without "@"
            // leaves the previous value.
            if (chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                analyticsPhone = chatModel.getContact().getPhoneNumber();
                analyticsChatId = "N/A";
            } else {
                analyticsPhone = "N/A";
                String chatId = chatModel.getId();
                if (chatId != null && chatId.contains("@")) {
                    analyticsChatId = chatId.split("@")[0];
                }
            }

            //  Save-to-camera-roll preference: 0 default, 1 yes, 2 no
            final int mediaVis = AppPreferences.instance.getJsonInt("MEDIA_VISIBILITY_" + chatModel.getId());

            // Values other than 0, 1 and 2 leave the hint unchanged.
            switch (mediaVis) {
                case 0: {
                    cameraRollRow.setHint(ThemeHelper.getString("default"));
                    break;
                }
                case 1: {
                    cameraRollRow.setHint(ThemeHelper.getString("yes"));
                    break;
                }
                case 2: {
                    cameraRollRow.setHint(ThemeHelper.getString("no"));
                    break;
                }
            }
        }
    }

    /**
     * Shows the banner at 56dp, turns the red row into delete group, and hides the add and invite
     * buttons.
     */
    protected void showNoLongerParticipant() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.noLongerParticipantView.getLayoutParams();
        params.height = this.dpToPx(56);
        this.noLongerParticipantView.setLayoutParams(params);
        this.noLongerParticipantView.show();
        this.blockRow.setText(this.localize("delete_group"));
        if (this.mNavigationView != null) {
            this.mNavigationView.hideAddContactButton();
            this.mNavigationView.hideInviteButton();
        }
    }

    /**
     * Rebuilds the group part of the view from local data; non-group chats are left alone. Title,
     * creator line and description come from the model. Participants are rebuilt from the
     * group-user table, sorted, and written to the model, the chat and ChatManager's copy. The
     * header image and its tap handler are set, and the banner is shown if the user is no longer a
     * participant.
     */
    protected void refreshGroupUi() {
        if (chatModel == null || !chatModel.isGroup()) {
            return;
        }

        MessageRepository messageRepo = DatabaseHub.messageRepository;
        List<Message> mediaLinks = messageRepo.getLocalMediaMessages(this.chatModel.getId());
        // This count covers media messages only.
        mediaLinksRow.setHint(CommonUtils.formatInt(mediaLinks.size()));

        final String name = this.chatModel.getGroupName();
        final String creator = this.getCreator();
        final String date;
        Date groupCreationDate = this.chatModel.getGroupCreationDate();
        final String description = this.chatModel.getGroupDescription();

        if (groupCreationDate != null) {
            // Day, full month name and year.
            date = DateUtils2.formatWithPattern(groupCreationDate, "dd MMMM yyyy");
        } else {
            date = "";
        }

        // The creator's profile is fetched first; the callback ignores the vCard and reads the
        // creator name from the model afterwards.
        if (creator != null && !creator.isEmpty()) {
            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().fetchProfile(creator, new VcardListener() {
                @Override
                public void onVcard(Vcard vcard) {
                    String creatorName = chatModel.getGroupCreator();
                    setCreatorAndDate(creatorName, date);
                }
            });
        } else {
            this.setCreatorAndDate(null, date);
        }

        if (name != null) {
            this.profileHeader.setFirstLabelText(name);
        } else {
            this.profileHeader.setFirstLabelText("");
        }

        if (description != null) {
            this.profileHeader.setSecondLabelText(ThemeHelper.getString("group_description"));
            if (description.isEmpty()) {
                this.profileHeader.setSubSecondLabelText(this.localize("add_group_description"));
            } else {
                this.profileHeader.setSubSecondLabelText(description);
            }
        }
        List<Contact> remainingContacts = new ArrayList<>();
        AChat chat = this.chatModel.mChat;
        if (chat instanceof GroupChat) {
            List<GroupUser> users = DatabaseHub.groupUserManager.findGroupUsers(chat.getId());
            if (users != null && users.size() > 0) {
                // A table with no users leaves remainingContacts empty, which hides the
                // participant list below.
                remainingContacts = this.buildSortedParticipants(users, creator);
                GroupChat groupChat = (GroupChat) chat;
                groupChat.setParticipants(remainingContacts);
                this.chatModel.setGroupParticipants(remainingContacts);

                AChat existingChat = ChatManager.getInstance().findExistingChat(this.chatModel.mChat);
                if (existingChat != null) {
                    if (existingChat instanceof GroupChat) {
                        ((GroupChat) existingChat).setParticipants(remainingContacts);
                    }

                    // An existing chat without messages gets this chat's messages, or the recent
                    // ones from the repository.
                    if (ListUtils.isListEmpty(existingChat.getDataBaseMessages())) {
                        List<Message> messages = this.chatModel.mChat.getDataBaseMessages();
                        existingChat.setDataBaseMessages(ListUtils.isListEmpty(messages) ? messageRepo.getRecentMessages(this.chatModel.mChat.getId()) : messages);
                    }

                    ChatActionController.getInstance().observeChatList(existingChat);
                    NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", existingChat);
                }
            }
        }

        this.participantsView.chatModel = this.chatModel;
        if (remainingContacts != null && remainingContacts.size() > 0) {
            this.participantsView.setParticipants(remainingContacts);
            this.participantsView.updateTitle();
        } else {
            this.participantsView.hide();
            this.fourthDivider.setVisibility(View.INVISIBLE);
        }

        final String imageUrl = this.chatModel.getChatPicture();
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
            ImageLoader.loadUrl(imageUrl, this.profileImage);
        } else {
            this.profileImage.setImageResource(ThemeHelper.getThemedIcon("group_profile"));
        }

        this.profileImage.setOnClickListener(this::onProfileImageClick);
        if (this.chatModel != null && !this.chatModel.isParticipant()) {
            this.showNoLongerParticipant();
        }
    }

    /**
     * Applies a new participant and admin list for this group. A user who is a participant again
     * while the banner shows gets the group layout rebuilt. A user no longer in the group gets the
     * banner if it is hidden. The open ChatView of the same chat is given the updated chat too.
     */
    @Override
    public void onParticipantsChanged(String tagId, List<Contact> participants, List<Contact> auth) {
        if (this.chatModel != null && this.chatModel.mChat instanceof GroupChat
                && tagId != null && !tagId.isEmpty() && tagId.equals(this.chatModel.getId())) {
            GroupChat chat = ((GroupChat) this.chatModel.mChat);
            chat.setAdministrators(auth);
            chat.setParticipants(participants);
            this.chatModel.mChat = chat;
            if (this.chatModel.isParticipant()) {
                if (!this.noLongerParticipantView.isHidden()) {
                    this.rebuildLayout();
                    this.applyGroupMode();
                    this.profileHeader.setFirstLabelText(this.chatModel.getTitle());
                    this.refreshGroupUi();
                }
            } else if (this.noLongerParticipantView.isHidden()) {
                this.showNoLongerParticipant();
            }
            ChatView view = ChatContactManager.getInstance().chatView;
            if (view != null) {
                ChatModel model = view.getChatModel();
                if (model != null && tagId.equals(model.getId())) {
                    model.mChat = chat;
                }
            }
        }
    }

    /**
     * Re-sorts participants from the group-user table after an admin change. If the change
     * concerns the current user, the add-contact button is shown.
     */
    protected void refreshGroupParticipants(String tagId, Contact modelForMenu) {
        if (this.chatModel != null && this.chatModel.getId() != null
                && this.chatModel.isGroup() && this.chatModel.getId().equals(tagId)) {
            AChat chat = ChatManager.getInstance().getChat(tagId);
            if (chat instanceof GroupChat) {
                GroupChat groupChat = (GroupChat) chat;
                List<Contact> remainingContacts = this.buildSortedParticipants(DatabaseHub.groupUserManager.findGroupUsers(chat.getId()), this.getCreator());
                groupChat.setAdministrators(groupChat.getAdministrators());
                this.participantsView.setParticipants(remainingContacts);

                // When the change concerns the current user, the add-contact button is shown.
                if (this.mNavigationView != null && modelForMenu != null && ChatContactManager.getInstance().isCurrentUser(modelForMenu)) {
                    this.mNavigationView.showAddContactButton(0);
                }
            }
        }
    }

    /**
     * The creator comes from the chat, falling back to the recent-chat store when it is missing or
     * empty.
     */
    private String getCreator() {
        AChat chat = this.chatModel.mChat;
        String creator = null;
        if (chat != null) {
            creator = chat.getCreator();
        }
        return creator == null || creator.isEmpty() ? DatabaseHub.recentChatManager.getChatCreator(this.chatModel.getId()) : creator;
    }

    /**
     * Writes the creator line as "name on date", or just the name without a date. Without a name
     * the line is cleared and the group details are fetched once, with GroupCreatorLoader given
     * the date to finish the line.
     */
    private void setCreatorAndDate(String name, String date) {
        if (name != null && !name.isEmpty()) {
            String creator;
            if (this.isRtlLayout()) {
                name = CommonUtils.addLtrMark(name);
            }

            if (!date.isEmpty()) {
                creator = name.concat(" " + this.localize("on") + " ").concat(date);
            } else {
                creator = name;
            }
            this.profileHeader.setSubFirstLabelText(creator);
        } else {
            this.profileHeader.setSubFirstLabelText("");
            JSONArray groupIds = new JSONArray().put(this.chatModel.getId());
            new GroupManager().fetchGroupDetailsOnce(groupIds, new GroupCreatorLoader(this, date));
        }
    }

    /**
     * Turns group users into contacts ordered as the user, then admins, then members, each group
     * by name ignoring case. Users whose contact cannot be resolved are dropped. Names are set
     * from ContactDisplay in the loop, before sorting, so the sort uses them.
     */
    private List<Contact> buildSortedParticipants(List<GroupUser> users, String creator) {

        List<Contact> participantList = new ArrayList<>();
        List<Contact> adminList = new ArrayList<>();
        List<Contact> memberList = new ArrayList<>();
        Contact currentUserGroup = null;

        creator = MessageHelper.stripDomain(creator);
        Contact contact;
        for (GroupUser groupUser : users) {
            if (groupUser != null && groupUser.getJid() != null) {
                contact = ContactManager.INSTANCE.getContactFromId(groupUser.getUserJid());
                if (contact == null) {
                    continue;
                }
                if (chatModel.isSelf(contact)) {
                    currentUserGroup = contact;
                } else if (chatModel.isAdmin(contact)) {
                    adminList.add(contact);
                } else {
                    memberList.add(contact);
                }

                contact.setName(ContactDisplay.getDisplayName(contact));
            }
        }

        //  Named contacts first, ordered by name ignoring case
        Collections.sort(adminList, new Comparator<Contact>() {
            @Override
            public int compare(Contact amode, Contact bmode) {
                // Example: "bob", "Alice" and a null name sort as "Alice", "bob", null.
                if (amode != null && amode.getName() != null) {
                    if (bmode != null && bmode.getName() != null) {
                        return amode.getName().toLowerCase().compareTo(bmode.getName().toLowerCase());
                    }
                    return -1;
                }
                if (bmode != null && bmode.getName() != null) {
                    return 1;
                }
                return 0;
            }
        });

        // The same name order applies to ordinary members.
        Collections.sort(memberList, new Comparator<Contact>() {
            @Override
            public int compare(Contact amode, Contact bmode) {
                if (amode != null && amode.getName() != null) {
                    if (bmode != null && bmode.getName() != null) {
                        return amode.getName().toLowerCase().compareTo(bmode.getName().toLowerCase());
                    }
                    return -1;
                }
                if (bmode != null && bmode.getName() != null) {
                    return 1;
                }
                return 0;
            }
        });

        if (currentUserGroup != null) {
            participantList.add(currentUserGroup);
        }
        participantList.addAll(adminList);
        participantList.addAll(memberList);

        return participantList;
    }

    /**
     * On resume, groups ask GroupManager for the members again, refresh the list and creator line,
     * and reload the vCard description.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.chatModel != null && this.chatModel.mChat instanceof GroupChat) {
            GroupManager.getInstance().retrieveGroupMembers(this.chatModel.getId(), this.chatModel.mChat, false);
            if (this.chatModel != null && this.chatModel.isGroup()) {
                if (this.participantsView != null) {
                    this.participantsView.refreshLater();
                }

                String creator = this.chatModel.getGroupCreator();
                if (creator != null && !creator.isEmpty()) {
                    if (this.profileHeader != null) {
                        this.profileHeader.setSubFirstLabelText(creator);
                    }
                }
                this.loadGroupVCard();
            }
        }
    }

    /**
     * Handles the observed notifications on the main thread.
     *
     * @param eventId name of the notification
     * @param result  its payload, if any
     */
    private void handleCoreResponse(String eventId, Object result) {
        // A core response carries the request's action and the resulting event, and each case
        // below handles one action.
        if (eventId.equals("HANDLE_CORE_RESPONSE") && result != null && result instanceof ServiceEnvelope) {
            ServiceEnvelope envelope = (ServiceEnvelope) result;
            CoreResult event = envelope.event;
            String action = envelope.request.action;

            switch (action) {
                // Reply to a group info update. On error the toast depends on the result code, the
                // header image returns to ChatManager's picture, and the snapshot is reset from
                // chatModel. On success the group key is renamed and the editor popped if open;
                // otherwise the picture's MediaStore entry is deleted.
                case "updateChatInfo": {
                    LoaderPopupView.getInstance().hide();
                    if (event != null && event instanceof ErrorResponse) {
                        if (((ErrorResponse) event).getResultCode() == ResultCodes.one) {
                            App.instance.showToast(this.localize("failed_to_update_group_icon"));
                        } else {
                            App.instance.showToast(this.localize("failed_to_update_info"));
                        }
                        //  Revert to the stored group details
                        AChat chat = ChatManager.getInstance().getChat(chatModel.getId());
                        if (chat != null && chat instanceof GroupChat) {
                            ImageLoader.loadUrl(chat.getPictureUrl(), this.profileImage);
                        }

                        AChat snapshot = this.chatSnapshot;
                        if (snapshot != null && snapshot instanceof GroupChat) {
                            ((GroupChat) snapshot).setDescription(chatModel.getGroupDescription());
                            ((GroupChat) this.chatSnapshot).setTitle(chatModel.getTitle());
                            ((GroupChat) this.chatSnapshot).setPictureUrl(chatModel.getChatPicture());
                        }
                        break;
                    }
                    if (chatModel != null && chatModel.mChat != null && (chatModel.isGroup() || chatModel.isBroadcast())) {
                        ChatManager.getInstance().renameGroupKey(this.previousGroupName, this.chatModel.getGroupName());
                        if (this.mNavigationView != null && this.mNavigationView.getCurrentView() instanceof EditFieldView) {
                            this.mNavigationView.popView(true);
                        } else {
                            deleteFromMediaStore(getContext(), chatModel.mChat.getPictureUrl());
                        }
                        this.previousGroupName = null;
                    }
                    break;
                }
                // Anything but a ContactItem is ignored, errors included; the item's name is the
                // group id.
                case "groupAdminChanged": {
                    LoaderPopupView.getInstance().hide();
                    if (event != null && event instanceof ErrorResponse || event == null || !(event instanceof ContactItem)) {
                        break;
                    }
                    ContactItem item = (ContactItem) event;
                    Contact adminContact = item.getContact();
                    String adminGroupId = item.getName();
                    if (adminGroupId != null && adminContact != null) {
                        this.onChatAdminChanged(adminGroupId, adminContact);
                    }
                    break;
                }
                case "exitGroupChat": {
                    // Exit confirmed: the loader is hidden, the user's own entry is removed and
                    // the banner is shown.
                    LoaderPopupView.getInstance().hide();
                    if (this.selfAuthor != null) {
                        String myPhone = CommonUtils.stripPhoneSymbols(this.selfAuthor.getPhoneNumber());
                        Contact myIdentity = null;
                        // The user's own entry is found by phone number with symbols stripped, the
                        // same key that buildParticipantsMap uses, else among the participants (the
                        // map is emptied after a removal).
                        if (this.participantsByPhone != null && this.participantsByPhone.containsKey(myPhone)) {
                            myIdentity = this.participantsByPhone.get(myPhone);
                        }
                        if (myIdentity == null && this.chatModel.getParticipants() != null) {
                            myIdentity = this.chatModel.getParticipants().stream().filter(ChatContactManager.getInstance()::isCurrentUser).findFirst().orElse(null);
                        }
                        // Removed at once (no profile fetch first), so the "delete group" row shown below
                        // opens the delete sheet rather than the exit one.
                        if (myIdentity != null && myIdentity.getId() != null) {
                            this.removeParticipantFromChat(this.chatModel.getId(), myIdentity);
                        }
                    }
                    this.showNoLongerParticipant();
                    break;
                }
                // A failure names the pending participant in a toast; success removes the
                // participant named in the reply.
                case "groupUserRemoved": {
                    LoaderPopupView.getInstance().hide();
                    if (event != null && event instanceof ErrorResponse) {
                        if (this.pendingRemoveContact != null && this.pendingRemoveContact.getId() != null) {
                            String displayName = this.getDisplayName2(this.pendingRemoveContact);
                            String message = this.localize("removing_participant_failed").replace("$contactName", displayName);
                            App.instance.showToast(message);
                            this.pendingRemoveContact = null;
                        }
                        break;
                    }
                    ContactItem item = (ContactItem) event;
                    Contact removedContact = item.getContact();
                    String removedGroupId = item.getName();
                    if (removedGroupId != null && removedContact != null) {
                        this.removeParticipant(removedGroupId, removedContact);
                    }
                    break;
                }
                // Group deleted: listeners are dropped before leaving, the group is removed by
                // title, chats are reloaded and the chat list is opened.
                case "deleteGroup": {
                    NotificationHub.removeListener(this);
                    ChatManager.getInstance().removeGroupByTitle(this.chatModel.getGroupName());
                    ChatActionController.getInstance().requestAllChats();
                    NotificationHub.notifyEvent("OPEN_CHAT_BASE");
                    break;
                }
                // Personal chats get the block label back, lose the blocked badge and reload last
                // seen.
                case "unblockContact": {
                    if (event != null && event instanceof ErrorResponse) {
                        App.instance.showToast(this.localize("unblock_failed"));
                        break;
                    }
                    if (!this.chatModel.isGroup()) {
                        blockRow.setText(this.localize("block_contact"));
                        profileHeader.showBlockedBadge(false, false);
                        this.chatModel.getAsyncLastSeen(this::applyLastSeen);
                    }
                    break;
                }
                case "getMediaMessages": {
                    if (event != null && event instanceof ErrorResponse || event == null || !(event instanceof MessageSummary)) {
                        break;
                    }
                    String chatId = ((MessageSummary) event).getSummary();
                    if (this.chatModel != null) {
                        chatId.equals(this.chatModel.getId());
                    }
                    break;
                }
                // Success goes through onChatUserAdded, which may fetch the member's number first.
                case "groupUserAdded": {
                    LoaderPopupView.getInstance().hide();
                    if (event != null && event instanceof ErrorResponse) {
                        String message = this.localize("adding_participant_failed");
                        App.instance.showToast(message);
                        break;
                    }
                    ContactItem item = (ContactItem) event;
                    Contact addContact = item.getContact();
                    String addGroupId = item.getName();
                    if (addGroupId != null && addContact != null) {
                        this.onChatUserAdded(addGroupId, addContact);
                    }
                    break;
                }
                // Personal chats get the unblock label, the blocked badge and an empty last-seen
                // line.
                case "blockContact": {
                    if (event != null && event instanceof ErrorResponse) {
                        App.instance.showToast(this.localize("block_failed"));
                        break;
                    }
                    if (!this.chatModel.isGroup()) {
                        this.blockRow.setText(this.localize("unblock_contact"));
                        profileHeader.showBlockedBadge(true, false);
                        profileHeader.setSubSecondLabelText("");
                    }
                    break;
                }
                // The group UI is refreshed one second later.
                case "updateGroupParticipants": {
                    postDelayed(this::refreshGroupUiTask, 1000L);
                    break;
                }
                // On error in read-only state a quit-failed toast is shown and handling stops.
                // Otherwise the pending contact is named in a failure toast and cleared.
                case "makeAdmin": {
                    if (event != null && event instanceof ErrorResponse) {
                        if (ChatActionController.getInstance().isReadOnly()) {
                            String message = this.localize("quit_group_failed");
                            App.instance.showToast(message);
                            return;
                        }
                        if (this.pendingAdminContact != null && this.pendingAdminContact.getId() != null) {
                            String admin = CommonUtils.normalizeContact(this.pendingAdminContact.getId());
                            if (admin != null && !admin.isEmpty()) {
                                String message = this.localize("making_admin_failed")
                                        .replace("$contactName", ChatContactManager.getInstance().getDisplayName(admin, this.pendingAdminContact.getId()));
                                App.instance.showToast(message);
                            }
                            this.pendingAdminContact = null;
                        }
                        break;
                    }
                    ChatActionController.getInstance().isReadOnly();
                    break;
                }
                // On error the hint returns to the model's state, undoing the hint set when the
                // choice was made. On success the stored roster's mute flag wins, else the model's
                // state is toggled, and both the shown and the stored chat take the result.
                case "muteUnmuteChat": {
                    if (event != null && event instanceof ErrorResponse) {
                        if (this.chatModel != null) {
                            this.muteRow.setHint(ThemeHelper.getString(this.chatModel.isChatMuted() ? "yes" : "no"));
                        }
                        break;
                    }
                    boolean mute = !this.chatModel.isChatMuted();
                    Roster ros = DatabaseHub.contactRepository.findRoster(this.chatModel.getId());
                    if (ros != null) {
                        mute = ros.getIsMute();
                    }
                    this.chatModel.mChat.setMute(mute);
                    AChat chat = ChatManager.getInstance().getChat(this.chatModel.getId());
                    if (chat != null) {
                        chat.setMute(mute);
                        ChatActionController.getInstance().observeChatList(chat);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (eventId.equals("RECEIVE_PHOTO_FROM_CAMERA")) {
            if (result != null && result instanceof JSONObject) {

                JSONObject data = (JSONObject) result;
                if (data.optBoolean("isVideo")) {
                    return;
                }

                if (this.profileImageView != null) {
                    if (this.mNavigationView != null && this.mNavigationView.getCurrentView() instanceof ImageMessageView) {
                        this.mNavigationView.popView(true);
                    }
                }

                LoaderPopupView.getInstance().showOnMainThread(this::showGroupIconTimeout);
                String imagePath = (String) data.opt("data");
                Uri originalUri = null;
                if (imagePath != null) {
                    originalUri = Uri.parse(imagePath);
                }
                if (imagePath != null && !imagePath.isEmpty()) {
                    originalUri = Uri.parse(imagePath);
                }
                this.profileImage.getLayoutParams().height = (int) ((double) this.getScreenHeight() * 0.4D);

                Uri finalOriginalUri = originalUri;
                postDelayed(() -> updateGroupPicture2(finalOriginalUri), 50L);
            }
        } else if (eventId.equals("CONTACTS_CHANGED")) {
            if (this.chatModel.getContact() != null && this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
                //  Refreshes at most once a second
                Date now = new Date();
                boolean isAllow = true;
                // Example: changes at 0, 400 and 1200 ms refresh at 0 and 1200 ms.
                if (lastContactsChange != null && now.getTime() - lastContactsChange.getTime() < 1000L) {
                    isAllow = false;
                }

                if (isAllow) {
                    this.lastContactsChange = now;
                    this.refreshContactUi(this.chatModel.getContact());
                }
            }
        } else if (eventId.equalsIgnoreCase("CONTACT_PRESENCE_CHANGED")) {

            // The payload is a JSON object with contactId and isOnline, and only this chat's
            // contact is updated.
            final JSONObject obj = (JSONObject) result;
            String contactId = obj.optString("contactId");
            boolean isOnline = obj.optBoolean("isOnline");
            Logger2.debug(TAG, "CONTACT_PRESENCE_CHANGED" + isOnline);

            if (this.chatModel != null && this.chatModel.getContactId() != null && this.chatModel.getContactId().equalsIgnoreCase(contactId)) {
                this.chatModel.setIsOnline(isOnline);
                Contact c = this.chatModel.getContact();
                if (c != null) {
                    c.setOnline(isOnline);
                }

                //  Presence and picture are hidden when the contact blocked us
                if (com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isBlockedMe(this.chatModel.getContactId())) {
                    profileImage.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
                    profileHeader.setActionRowVisible(false, false);
                    profileHeader.hideSecondLabels();
                } else {
                    profileHeader.setActionRowVisible(true, false);
                    profileHeader.showSecondLabels();
                    refreshContactUi(this.chatModel.getContact());
                }
            }

        } else if (eventId.equals("REFRESH_LAST_SEEN")) {
            if (CommonUtils.normalizeContact(result.toString()).equals(CommonUtils.normalizeContact(CommonUtils.normalizeContact(this.chatModel.getContactId())))) {
                if (com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isBlockedMe(this.chatModel.getContactId())) {
                    profileImage.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
                    profileHeader.setActionRowVisible(false, false);
                    profileHeader.hideSecondLabels();
                } else {
                    profileHeader.setActionRowVisible(true, false);
                    profileHeader.showSecondLabels();
                    refreshContactUi(this.chatModel.getContact());
                }
            }
        } else if (eventId.equals("RINGTONE_PICKER_RESULT")) {
            this.onRingtoneResult(result);
        } else if (eventId.equalsIgnoreCase("NOTIFY_CONTACTS_READY")) {
            if (this.chatModel != null && this.chatModel.isGroup()) {
                this.refreshGroupUi();
            }
        } else if (eventId.equalsIgnoreCase("CONTACTS_CHANGE_OCCURED")) {
            if (this.participantsView != null) {
                this.participantsView.refreshLater();
            }

            String creator = this.chatModel.getGroupCreator();
            if (creator != null && !creator.isEmpty()) {
                if (this.profileHeader != null) {
                    this.profileHeader.setSubFirstLabelText(creator);
                }
            }
        } else if (eventId.equalsIgnoreCase("XMPP_AUTHENTICATED")) {

            //  Record the profile session if it could not be sent before
            if (!this.profileSessionStarted && this.isResumed) {
                this.recordProfileSession();
            }

        } else if (eventId.equalsIgnoreCase("REFRESH_CONTACTS_NAMES")) {
            if (this.chatModel.isPersonalChat() && this.isResumed) {
                this.updateContactNames((JSONObject) result);
                this.refreshContactUi(this.chatModel.getContact());
            }
        }
    }

    /**
     * Notifications may arrive on any thread, so handling is posted to the main thread.
     */
    @Override
    public void onNotification(String eventId, Object result) {
        super.onNotification(eventId, result);
        postToMainThread(() -> handleCoreResponse(eventId, result));
    }

    private void refreshGroupUiTask() {
        this.refreshGroupUi();
    }

    /**
     * Updates the personal chat's contact name from a change set whose created, updated and
     * deleted objects are keyed by the contact's number. Created wins over updated, which wins
     * over deleted. A deleted entry shows the formatted number as the name.
     */
    public synchronized void updateContactNames(JSONObject obj) {

        if (obj != null && obj.length() > 0) {
            if (this.chatModel != null && this.chatModel.mChat != null) {

                JSONObject created = obj.optJSONObject("created");
                JSONObject updated = obj.optJSONObject("updated");
                JSONObject deleted = obj.optJSONObject("deleted");

                AChat chat = this.chatModel.mChat;
                if (chat instanceof Chat && ((Chat) chat).getContact() != null) {

                    String jid = ((Chat) chat).getContact().getPhoneNumberValue();
                    if (created != null && created.has(jid)) {
                        ((Chat) chat).getContact().setName(
                                ((GoChatContact) created.opt(jid)).localPhoneName);
                    } else if (updated != null && updated.has(jid)) {
                        ((Chat) chat).getContact().setName(
                                ((GoChatContact) updated.opt(jid)).localPhoneName);
                    } else if (deleted != null && deleted.has(jid)) {

                        //  Deleted from the address book: show the number
                        ((Chat) chat).getContact().setName(
                                CommonUtils.formatPhoneNumber(jid));
                    }
                }
            }
        }
    }

    /**
     * Refreshes the contact name after the address book returns. First the name is looked up by
     * number and written to the model, ContactManager's contact, the chat and ChatManager's chat.
     * If that finds nothing, the display name of the picked Uri is read and written to every
     * cache. A contact sync then runs, and an open ChatView gets the contact; errors are logged.
     */
    protected void handleContactPicked(Uri result) {

        if (this.chatModel != null && this.chatModel.getChatType() == ChatModel.ChatType.PERSON) {
            Contact model = this.chatModel.getContact();
            if (model != null) {
                String number = model.getPhoneNumberValue();
                if (!StringHelper.isNullOrEmptyString(number)) {
                    String name = ChatActionController.getInstance().getContactName(this.getContext(), number);
                    if (name != null && !name.isEmpty()) {
                        model.setName(name);
                        Contact managerContact = ContactManager.INSTANCE.getContactFromId(model.getId());
                        if (managerContact != null) {
                            managerContact.setName(name);
                        }

                        ((Chat) this.chatModel.mChat).setContact(model);

                        //  Keep the stored chat in sync
                        AChat chatItem = ChatManager.getInstance().getChat(this.chatModel.getId());
                        if (chatItem != null) {
                            Chat storedChat = (Chat) chatItem;
                            if (storedChat.getContact() != null) {
                                storedChat.getContact().setName(name);
                            }
                        }

                        this.refreshContactUi(model);
                        return;
                    }
                }
            }
        }

        //  Otherwise read the display name of the picked contact
        if (result != null && this.getContext().getContentResolver() != null) {
            try {
                Cursor phones = this.getContext().getContentResolver().query(result, null, null, null, null);
                if (phones != null) {

                    phones.moveToFirst();

                    // Only the first row's display_name column is read.
                    String name = phones.getString(phones.getColumnIndex("display_name"));

                    Contact model = this.chatModel.getContact();
                    if (model != null) {
                        model.setName(name);

                        Contact managerContact = ChatContactManager.getInstance().getContactById(model.getId());
                        if (managerContact != null) {
                            managerContact.setName(name);
                        }

                        ContactUtils.updateCachedName(model.getPhoneNumber(), name);

                        ChatContactManager.getInstance().updatePhoneContact(model.getPhoneNumber(), name, model.getPhoneNumber(), model.getPictureUrl());

                        AChat chat = ChatManager.getInstance().getChat(this.chatModel.getId());
                        if (chat != null && ((Chat) chat).getContact() != null) {
                            ((Chat) chat).getContact().setName(name);
                        }

                        this.refreshContactUi(model);
                        // Syncs contacts so the new name is stored, then drops the cached profile.
                        this.loadSessionInfo(model.getId(), null);
                        if (ChatContactManager.getInstance().chatView != null) {
                            ChatModel chatViewModel = ChatContactManager.getInstance().chatView.getChatModel();
                            if (chatViewModel != null) {
                                AChat activeChat = chatViewModel.mChat;
                                if (activeChat instanceof Chat) {
                                    ((Chat) activeChat).setContact(model);
                                }
                            }
                        }
                    }

                    phones.close();
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Fills the header for a personal chat. The name is the contact's display name, else the
     * address-book name by phone, else ChatContactManager's name. Labels are only set when they
     * differ from what is shown. The image loads unless the contact blocked the user, blocked
     * state relabels the red row, and presence is hidden when the contact blocked the user.
     */
    protected void refreshContactUi(Contact model) {
        if (model == null) {
            return;
        }
        this.setGroupLayout(false);
        boolean isBlockedMe = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isBlockedMe(model.getId());

        String jid = model.getId();
        String name = ContactDisplay.getDisplayName(model);

        com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().clearPhoneNumber(model);
        if (StringHelper.isNullOrEmptyString(name) && jid != null && !jid.isEmpty()) {

            //  No name yet: look it up by phone number
            String displayName = ChatActionController.getInstance().getContactName(this.getContext(), model.getPhoneNumber());
            if (!StringUtils.isNullOrEmpty(displayName)) {
                Logger2.debug(TAG, "trueName=" + displayName);
                name = displayName;
            }
            if (StringUtils.isNullOrEmpty(name) || name.equals(MessageHelper.stripDomain(model.getId()))) {
                name = ChatContactManager.getInstance().getDisplayName(model.getPhoneNumber(), model.getId());
                Logger2.debug(TAG, "modelContactName=" + name);
            }
        }

        // The number comes from the chat's sender number and, when present, is also written to the
        // contact.
        String phoneNumber = this.chatModel.getSenderNumber();
        if (phoneNumber == null) {
            phoneNumber = "";
        }

        if (!phoneNumber.isEmpty()) {
            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().updatePhoneNumber(model, phoneNumber);
        }
        String formatedNumber = CommonUtils.formatPhoneNumber(phoneNumber);

        String status = model.getPresentationSentence();
        // Example: a name and number both "5551234" show the formatted number as the name.
        if (name != null && !name.isEmpty() && !phoneNumber.isEmpty() && name.equals(phoneNumber)) {
            name = formatedNumber;
        }

        // The current label is normalized and compared, so an unchanged number is not set again.
        String tagName = this.profileHeader.getFirstLabel().getText().toString();
        String tagNumber = CommonUtils.normalizeContact(tagName);

        String normFormattedNumber = CommonUtils.stripPhoneSymbols(formatedNumber);
        if (name != null && !name.isEmpty() && !tagName.equals(name)) {
            this.profileHeader.setFirstLabelText(name);
            this.profileHeader.showVipBadge(false, model.isVip());
        } else if ((name == null || name.isEmpty()) && !tagNumber.equals(normFormattedNumber)) {
            this.profileHeader.setFirstLabelText(formatedNumber);
        }

        this.profileHeader.setSubFirstLabelText(formatedNumber);

        // An empty or "null" status shows the localized default.
        String statusText = status == null || status.isEmpty() || status.equals("null") ? this.localize("hey_there") : status;
        this.profileHeader.setSecondLabelText(statusText);

        this.chatModel.getAsyncLastSeen(this::applyLastSeenAsync);
        this.profileHeader.setLabelsEditable(false, false);

        String imageUrl = this.chatModel.getContactImage();
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null") && !isBlockedMe) {
            // A relative picture path is turned into a full URL and stored on the contact.
            if (!imageUrl.startsWith("http")) {
                imageUrl = MediaTransfer.buildUrl(imageUrl);
                this.chatModel.getContact().setPictureUrl(imageUrl);
            }
            this.profileImage.setOnClickListener(this::onEditImageClick);
            ImageLoader.loadWithPlaceholder(imageUrl, ThemeHelper.getThemedIcon("contact_profile"), this.profileImage);
        } else {
            this.profileImage.setOnClickListener(null);
            this.profileImage.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        }

        // The red row offers unblocking when ChatManager's isContactKnown reports the id or the
        // contact is marked blocked.
        if (ChatManager.getInstance().isContactKnown(model.getId()) || model.isBlocked()) {
            this.blockRow.setText(ThemeHelper.getString("unblock_contact"));
            profileHeader.showBlockedBadge(true, false);
        }

        //  Presence is hidden when the contact blocked us
        if (isBlockedMe) {
            profileHeader.setActionRowVisible(false, false);
            profileHeader.hideSecondLabels();
        }

        this.applyLayoutParams();
    }

    private void applyLastSeen(String status) {
        this.profileHeader.setSubSecondLabelText(status);
    }

    private void applyLastSeenAsync(String status) {
        profileHeader.setSubSecondLabelText(status);
    }

    /**
     * Row order for groups; the banner is added hidden just under the header.
     */
    protected void showGroupLayout() {

        this.detailsContainer.removeAllViews();
        this.detailsContainer.addView(this.profileHeader);

        //  Shown only when the user is no longer a participant
        this.detailsContainer.addView(this.noLongerParticipantView);
        this.noLongerParticipantView.hide();

        this.detailsContainer.addView(this.firstDividerView);
        this.detailsContainer.addView(this.mediaLinksRow);
        this.detailsContainer.addView(this.starredRow);
        this.detailsContainer.addView(this.searchRow);
        this.detailsContainer.addView(this.secondDivider);
        this.detailsContainer.addView(this.pollsRow);
        this.detailsContainer.addView(this.eventsRow);
        this.detailsContainer.addView(this.sixthDivider);
        this.detailsContainer.addView(this.muteRow);
        this.detailsContainer.addView(this.cameraRollRow);
        this.detailsContainer.addView(this.thirdDivider);
        this.detailsContainer.addView(this.participantsView);
        this.detailsContainer.addView(this.fourthDivider);
        this.detailsContainer.addView(this.clearChatsRow);
        this.detailsContainer.addView(this.fifthDivider);
        this.detailsContainer.addView(this.blockRow);
    }

    /**
     * Resizes the header image for the new orientation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.updateProfileImage();
    }

    /**
     * Starts the platform ringtone picker intent with its type and title extras. A null or empty
     * current URI preselects the default tone for that type, "none" preselects nothing, and any
     * other value is parsed as the current tone. The result comes back through the main activity
     * with requestCode.
     */
    protected void openRingtonePicker(int requestCode, String currentUri, int type, String title) {
        Activity activity = (Activity) this.context;
        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        intent.putExtra("android.intent.extra.ringtone.TYPE", type);
        intent.putExtra("android.intent.extra.ringtone.TITLE", title);
        if (currentUri != null && !currentUri.equals("")) {
            if (!currentUri.equals("none")) {
                intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(currentUri));
            }
        } else {
            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", RingtoneManager.getDefaultUri(type));
        }
        ChatActionController.getInstance().startMainActivityForResult(intent, requestCode);
    }

    /**
     * "none" maps to the localized none label, and a URI that RingtoneManager cannot resolve gives
     * "".
     */
    protected String getRingtoneTitle(String uri) {
        if (uri.equals("none")) {
            return localize("none");
        }
        Ringtone ringtone = RingtoneManager.getRingtone(this.context, Uri.parse(uri));
        return ringtone != null ? ringtone.getTitle(this.context) : "";
    }

    /**
     * Handles a picker result holding "tone" and "section". Section 5 saves the message
     * notification tone with the service and shows its title, and section 6 only shows it. Other
     * sections and non-JSON results are ignored.
     */
    public void onRingtoneResult(Object result) {
        if (!(result instanceof JSONObject)) {
            return;
        }
        JSONObject obj = (JSONObject) result;
        if (obj.has("tone") && obj.has("section")) {
            String tone = obj.optString("tone");
            int section = obj.optInt("section");
            if (section != 5) {
                if (section == 6) {
                    this.ringtoneUri = tone;
                    this.customToneRow.setHint(getRingtoneTitle(tone));
                }
            } else {
                BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("MESSAGE_NOTIFICATION_TONE", tone));
                this.ringtoneUri = tone;
                this.customToneRow.setHint(getRingtoneTitle(tone));
            }
        }
    }

    /**
     * Only a sheet still attached to a parent is dismissed. Removal is posted to the main thread,
     * then onto the sheet's own queue.
     */
    protected void dismissPopupIfShown() {
        if (this.popupView.getParent() == null) {
            return;
        }
        postToMainThread(this::dismissPopupLater);
    }
}
