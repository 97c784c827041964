package com.ixnenex.octochat.views.chat;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.FrameLayout;
import androidx.core.widget.NestedScrollView;

import app.util.CommonUtils;
import util.MessageFactory;
import app.call.RpcManager;
import app.call2.CallApi;
import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;
import app.chat.mapping.MessageMapper;
import app.core.DbUtils;
import json.JsonUtils;
import numbers.NumericUtils;
import app.error.DebugLog;
import app.contacts3.DatabaseHub;
import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.ContactEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.octochat.core.components.CellListBase;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonFactory;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;
import com.ixnenex.utils.QueueRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener,
        MessagesListAdapter.OnMessageClickListener<com.ixnenex.octochat.model.Message>, MessagesListAdapter.SelectionListener, MessagesListAdapter.OnMessageLongClickListener<com.ixnenex.octochat.model.Message>,
        MessagesListAdapter.OnLoadMoreListener, AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener, InstantMessageManager.InstantMessageListener, Core.MessagesObserver, CellListBase.SearchListener, MessagesListAdapter.OnMessageViewClickListener {
    protected String chatId;
    protected String chatUserId;
    protected ChatModel chatModel;

    protected Chat chat;
    protected AChat currentChat;

    protected ArrayList<Message> selectedMessages;
    protected JSONObject extraData;
    protected JSONObject additionalData;
    protected List<Integer> selectedPositions;
    protected boolean inSelectionMode;

    public List<Message> messages;
    protected List<com.ixnenex.model.Message> dbMessages;
    public HashMap<String, Message> messagesById;
    protected HashMap<com.ixnenex.model.Message, Message> messageMapping;
    protected HashMap<String, Message> cachedMessagesById = new HashMap<>();

    protected Author author;
    protected Author channelAuthor;
    protected Author contactAuthor;

    protected Handler handler;
    protected NestedScrollView scrollView;
    protected ChatInputBar inputBar;
    protected FrameLayout containerLayout;
    public ChatMessagesAdapter messagesAdapter;
    private PopupFactory.PopupBuilder popup2;
    protected int lastScrollIndex = -1;
    protected Runnable delayedTask;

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

            DatabaseHub.syncRepository.saveEventMessage(eventMessageModel, dbMessage.getMid());
            AChat chat = chatModel.mChat;
            pushEventMessage(chat, dbMessage, false);
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CREATE_EVENT", chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());

        } else {
            // this is for updating event

            // update the stored db message with incoming update
            Event dbEvent = DatabaseHub.syncRepository.getEvent(eventMessageModel.getEventID());
            if (dbEvent != null) {
                List<String> messageIdsList = dbEvent.getMessageIdsList();
                // An unknown event or an empty list of coupled messages changes nothing and sends
                // nothing.
                if (messageIdsList != null && messageIdsList.size() > 0) {
                    com.ixnenex.model.Message lastInEvent = null;
                    for (String coupledMessageId : messageIdsList) {
                        // update the events stored in coupled messaged
                        com.ixnenex.model.Message dbMessage = DatabaseHub.userRepository.findMessageById(coupledMessageId);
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

                            DatabaseHub.userRepository.updateMessage(dbMessage);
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

                        DatabaseHub.syncRepository.saveEventMessage(messageDetail.getEventMessage(), dbMessage.getMid());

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
        Event dbEvent = DatabaseHub.syncRepository.getEvent(eventMessageModel.getEventID());
        if (dbEvent != null) {
            List<String> messageIdsList = dbEvent.getMessageIdsList();
            if (messageIdsList != null && messageIdsList.size() > 0) {
                com.ixnenex.model.Message lastInEvent = null;
                for (String coupledMessageId : messageIdsList) {
                    // update the events stored in coupled messaged
                    com.ixnenex.model.Message dbMessage = DatabaseHub.userRepository.findMessageById(coupledMessageId);
                    if (dbMessage != null) {
                        String msg = dbMessage.getMsgBody();
                        MessageDetail messageDetail = DbUtils.createGson().fromJson(msg, MessageDetail.class);
                        if (messageDetail != null) {

                            // only update if it contains any event details
                            messageDetail.getEventMessage().updateModel(eventMessageModel);
                            msg = DbUtils.createGson().toJson(messageDetail);
                        }
                        dbMessage.setMsgBody(msg);

                        DatabaseHub.userRepository.updateMessage(dbMessage);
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

                    DatabaseHub.syncRepository.saveEventMessage(messageDetail.getEventMessage(), dbMessage.getMid());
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
            inputBar.setInputEnabled(false);
            this.chat = (Chat) currentChat;

            // register listener for live message event monitoring
            this.registerMessageListeners();

            ChatActionController.getInstance().setChatModel(chatModel);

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

                        deleteMessagesForEveryone();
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

        popup2 = new PopupFactory.PopupBuilder(getContext());
        popup2.setView(messageOptionsView);
        PopupOverlay.getInstance().showAttachment(popup2.build());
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

        String lookupNumber = ChatContactManager.getInstance().resolvePhoneNumber(userId, mobileNumber);

        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
        if (dbMessage != null) {
            // replace with number in the message body if present
            String messageNumber = MessageBodyHelper.getMobileNumber(dbMessage);
            if (messageNumber != null) {
                // The number from the message body replaces the looked-up number only when the
                // lookup resolves to the same number as the user's id. The MSIDN cache is updated
                // to match.
                if (ChatContactManager.getInstance().isSameNumber(userId, lookupNumber)) {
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
                activity.callView.endCall();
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
        if (strTime != null && NumericUtils.isNumeric(strTime)) {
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
        contactsView.selectionCallback = selectedGuestContacts -> shareMessages(messages, chatIds, selectedGuestContacts);

        setNavigationViewItemState(contactsView, true);
    }

}
