package com.ixnenex.octochat.views.chat;

import android.graphics.Point;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.model.Recent;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.MessageStatusView;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.contacts3.RecentChatManager;
import app.chat.send.ChatController;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import media.MediaHelper;
import app.service.message.ServiceMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView
        implements
        Core.MessagesObserver,
        ChatEventManager.ChatEventListener,
        MessagesListAdapter.OnMessageLongClickListener<Message>,
        MessagesListAdapter.OnMessageViewClickListener,
        MessageActionBar.MessageActionListener,
        MessagesListAdapter.SelectionListener<Message>,
        InChatSearchBar.InChatSearchListener,
        InstantMessageManager.MessageListener,
        ChatInputBar.ChatInputListener,
        ChatInputBar.InputActionListener,
        SearchNavigationBar.ToggleListener,
        AttachmentMenu2.OnAttachmentPressListener,
        MessagesListAdapter.OnMessageSelectionChangedListener, MessagesListAdapter.OnLoadMoreListener
{
    private static final String TAG = ChatView.class.getSimpleName();
    protected ChatMessageView chatMessageView;
    protected ChatInputBar inputBar;
    public ChatMessagesAdapter messagesAdapter;
    public HashMap<String, Message> messagesById;
    public List<Message> messages;

    public long lastSeenTime;
    private MediaHelper mediaHelper;

    protected NestedScrollView scrollView;
    protected boolean inSelectionMode;
    protected boolean popOverShown;
    protected ChatModel chatModel;

    protected com.ixnenex.model.Message editedMessage;

    protected List<com.ixnenex.model.Message> dbMessages;
    protected List<com.ixnenex.model.Message> dbMessages2;
    protected MessageStatusView dialogHelper;

    protected JSONObject pendingOptions;

    protected boolean cameraPending;
    protected boolean hasPendingUpload;

    protected TreeMap<Long, List<com.ixnenex.model.Message>> messagesByDate;

    protected Runnable pendingRunnable;

    private Thread backgroundThread = null;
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

            RecentChatManager messageRepository = DatabaseHub.messageRepository;
            Recent recent = messageRepository.findRecent(chatModel.getId());
            if (recent != null) {
                recent.setLastMessage(msg.getAllMessageInfo());
                messageRepository.saveRecent(recent);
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

            boolean pendingActions = ChatActionController.getInstance().hasPendingActions();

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
}
