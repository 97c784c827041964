package com.ixnenex.octochat.views.chat;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.call2.MediaTransfer;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.listener.JsonArrayListener;
import app.media.MediaHelper;
import app.payments.PaymentsView;
import app.util.Logger2;
import app.util.MessageFactory;
import analytics.EventTracker;
import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesList;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.AttachmentView;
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
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.events.EventCreateView;
import com.ixnenex.octochat.views.chat.events.EventsView;
import com.ixnenex.octochat.views.chat.polls.PollCreateView;
import com.ixnenex.octochat.views.channels.ActionLinkPreviewView;
import com.ixnenex.octochat.views.channels.ActionLinkSettingsView;
import com.ixnenex.octochat.views.common.AlbumGalleryView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.contacts.ContactPickerView;
import com.ixnenex.octochat.views.contacts.ShareContactsView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonProvider;
import com.ixnenex.utils.MessageHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements
        MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener,
        MessagesListAdapter.OnMessageLongClickListener<Message>,
        MessagesListAdapter.OnMessageTouchListener,
        MessagesListAdapter.OnMessageClickListener<Message>,
        MessagesListAdapter.OnMessageSelectionListener,
        AttachmentMenu2.OnAttachmentPressListener,
        ChatEventManager.ChatEventListener,
        InstantMessageManager.MessageListener, Core.MessagesObserver,
        SearchNavigationBar.ToggleListener, MessagesListAdapter.OnMessageScrollListener {

    private static final String TAG = ChatView.class.getSimpleName();

    private MediaHelper mediaHelper;
    protected boolean isActive2;
    protected boolean inSelectionMode;

    protected String chatId;
    protected String chatUserId;
    protected boolean cameraPending;
    private JSONObject pendingJson;
    private List<JSONObject> pendingFiles;
    protected JSONObject pendingOptions;
    protected ArrayList<Message> selectedMessages;

    protected ChatModel chatModel;
    protected Author author;
    protected String lastText;

    protected MessagesList messagesList;
    public ChatMessagesAdapter messagesAdapter;
    protected ImageView backgroundImage;
    protected FrameLayout container;
    protected TreeMap<Long, List<com.ixnenex.model.Message>> messagesByDate;
    protected HashMap<String, Message> messageCache = new HashMap<>();
    protected List<com.ixnenex.model.Message> dbMessages;
    private boolean hasPendingChanges = false;
    protected List<com.ixnenex.model.Message> dbMessages2;
    protected Handler handler;
    FrameLayout attachmentContainer;
    protected ChatInputBar inputBar;
    private boolean chatSessionOpened = false;
    public HashMap<String, Message> messagesById;
    Call historyCall;
    private Call pendingCall;
    protected Runnable pendingRunnable;

    protected List<Integer> selectedPositions;
    protected MediaRecorder mediaRecorder;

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
                            ChatManager.getInstance().deleteMessageRequest(chatModel.mChat, mId, (success, result, error) -> {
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
        // including the refresh.
        if(checkFlag(true)) return;
        scheduleRefresh2();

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
                dismissOverlays(true);
                break;
            case 3:
                dismissOverlays(false);
                break;
        }
    }

    @Override
    public void onAttachment() {
        if(checkFlag(true)) return;
        // An attachment panel that is already open is closed and then shown again, so it always
        // ends up open and reset.
        if(inputBar != null && inputBar.isAttachmentOpen())
        {
            inputBar.closeAttachmentPanel();
        }
        inputBar.showAttachmentPanel();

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
                ChatActionController.getInstance().prepareCamera(getContext());
                String source = "OPEN_CHAT_OPEN_CAMERA";
                EventTracker.getInstance().trackEventWithChatType(source, chatId, new String[]{chatUserId}, getChatType());
                // The chat ID is kept on the controller while the camera is open, and cleared when
                // a single captured object comes back. An array result leaves it set.
                ChatActionController.getInstance().text = chatModel.getId(); //get chat ID
                ChatActionController.getInstance().registerJsonCallback(new ChatActionController.JsonResultCallback() {
                    @Override
                    public void onObjectResult(JSONObject jsonResult) {
                        ChatActionController.getInstance().text = "";
                        // get the file selected
                        handleMediaCaptured(jsonResult);
                    }

                    @Override
                    public void onArrayResult(JSONArray jsonArray) {
                        // send the selected media message to the current chat
                        sendMediaMessages(jsonArray);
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
                        sendMediaMessages(jsonArray);
                    }

                    @Override
                    public void onImagesSelected(JSONArray jsonArray) {
                        sendMediaMessages(jsonArray);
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
                ContactPickerView contactPickerView = new ContactPickerView(getContext());
                contactPickerView.setContactsSource(true);
                contactPickerView.selectionListener = new JsonArrayListener() {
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
                                                                Vcard vCard = DatabaseHub.vcardRepository.getVcard(MessageHelper.stripDomain(contactUsername));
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
                                    com.ixnenex.model.Message dbMessage = MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());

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
                        com.ixnenex.model.Message dbMessage = MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());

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
                        DatabaseHub.mediaRepository.saveMessage(pollData);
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
                    public void onCreated(EventMessageModel eventMessage) {
                        sendEventMessage(eventMessage);
                    }
                    @Override
                    public void onCancelled() {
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
            scheduleRefresh2();
        }

        if(inputBar != null && inputBar.isAttachmentOpen()) {
            closeView = true;
            inputBar.closeAttachmentPanel();
            inputBar.resetInputState();
        }
        if(hasPendingChanges)
        {
            closeView = true;
            resetSelection();
            hasPendingChanges = false;
        }

        if(mNavigationView.navBar.navBarMenu.menu.isShown()) {
            closeView = true;
            mNavigationView.navBar.navBarMenu.openSettings();
        }

        showSearchCover(false);

        if (closeView) {
            return true;
        }
        // On leaving the chat, the chat status is updated for every chat type except channels.
        navigateBack();

        if(!chatModel.isChannel())
            ChatManager.getInstance().updateChatStatus(chatModel.mChat, false, null);

        return true;
    }

    @Override
    public void onCameraPress() {
        if(checkFlag(true)) return;
        if(inputBar != null && inputBar.isAttachmentOpen())
            inputBar.closeAttachmentPanel();
        // open camera to capture whatever type of media as long as its mime type is supported
        ChatActionController.getInstance().prepareCamera(getContext());
        String source = "OPEN_CHAT_OPEN_CAMERA";
        EventTracker.getInstance().trackEvent(source);
        ChatActionController.getInstance().text = chatModel.getId(); //get chat ID
        ChatActionController.getInstance().registerJsonCallback(new ChatActionController.JsonResultCallback() {
            @Override
            public void onObjectResult(JSONObject jsonResult) {
                ChatActionController.getInstance().text = "";
                // get the file selected
                handleMediaCaptured(jsonResult);
            }

            @Override
            public void onArrayResult(JSONArray jsonArray) {
                // send the selected media message to the current chat
                sendMediaMessages(jsonArray);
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
                if(this.mNavigationView != null && isActive2)
                    this.mNavigationView.setNavBarChat(chatModel);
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


}
