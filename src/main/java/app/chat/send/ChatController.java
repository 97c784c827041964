/*
 * Sends chat, group and broadcast messages over XMPP and keeps the local message, status,
 * recent-chat, contact and member tables in step with each server request made through
 * GroupManager. A send runs sendMessage → dispatchMessage (save locally, upload media if needed) →
 * sendMessageToAll → sendChatMessage → sendMessageToServer, which builds either a chat stanza or a
 * group publish IQ. Deletes, exits and member changes call GroupManager first and change local
 * rows only from its success callback. They then report to the caller and post ServiceEnvelope
 * events to the bus on the main thread. Downloads go through FileDownloader, whose shared static
 * map holds in-flight messages, and their progress is passed on to the listeners registered with
 * addListener.
 */
package app.chat.send;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.ChatMessage;
import com.ixnenex.library.models.Contact;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.MsgStatus;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ChatHelper;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;

import app.account.ChatLoader;
import app.account2.AccountManager;
import app.call2.FileDownloader;
import app.call2.GroupManager;
import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;
import app.callback.ChatListCallback;
import app.callback.CompletionCallback;
import app.callback.ContactPairsCallback;
import app.callback.DetailsCallback;
import app.callback.ListsCallback;
import app.callback.RequestCallback;
import app.callback.StatusCallback;
import app.callback.StringResultCallback;
import app.callback.SyncCallback;
import app.callback.TextCallback;
import app.chat.XmppMessageHandler;
import app.chat.mapping.ChatMapper;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.event.MessageSummary;
import app.extensions.ChatContentElement;
import app.json.JsonUtils;
import app.service.message.ChatEvents;
import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.stanza.MessagePublishIQ;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

/**
 * One shared instance is created on the first call to getInstance. Apart from that static field,
 * the only state is the listener list used by the download notify methods. Every GroupManager or
 * AccountManager it needs is created fresh inside each method.
 */
public class ChatController {
    /**
     * Logger tag for this class. StatusSendCallback also logs under it.
     */
    static final String TAG = "p6.f";
    private static ChatController instance = null;
    /**
     * Stays null until the first addListener call. The notify and clear methods check for null, so
     * calling them before any listener is registered does nothing.
     */
    private List<SyncCallback> listeners;

    /**
     * Same as deleteBroadcast, with no ChatDeleteListener.
     */
    public void deleteBroadcastSimple(String broadcastJid, CompletionCallback callback) {
        deleteBroadcast(broadcastJid, callback, null);
    }

    /**
     * Used by the bulk deletes to track each chat. deleteChat, leaveGroup and deleteBroadcast pass
     * the chat jid as responseString in both callbacks, which lets a caller remove that jid from
     * its pending map.
     */
    public interface ChatDeleteListener {
        void onDeleted(String responseString);
        void onError(int errorCode,String responseString);
    }

    /**
     * Called from dispatchMessage once the message row has been saved, so the UI can show the
     * message before the send or upload finishes.
     */
    public interface MessageSentListener {
        void onMessageSent(Message message);
    }

    /**
     * Starts the group-picture upload for createGroup with an empty thumbnail and the hidden flag
     * off. The result arrives on GroupImageUploadListener.
     */
    private void uploadFile(final String filePath, final DetailsCallback callback) {
        MediaTransfer.getInstance().prefetchImage(filePath, "",false, callback);
    }

    /**
     * Last step of the createGroup chain, reached from GroupProfileSavedCallback or
     * NoImageProfileSavedCallback whether or not the profile update worked. It stores the group
     * vcard with the profile's status as both status and description. It then adds the chosen
     * participants, and it always ends by passing groupJid to callback.
     */
    final void createGroupWithProfile(final GroupChat chat, final GroupManager groupManager, final String groupJid, final Profile profile, final StringResultCallback callback) {
        Contact contact = new Contact();
        contact.setJid(groupJid);
        contact.setNickName(profile.getNickName());
        contact.setStatus(profile.getStatus());
        contact.setDescription(profile.getStatus());
        contact.setImage(profile.getImage());

        DatabaseHub.vcardRepository.createOrUpdateVcard(contact, "groupchat");

        if (chat.getParticipants() != null && chat.getParticipants().size() > 0) {
            List<String> participants = new ArrayList<>(chat.getParticipants().size());

            final String domainName = Core.INSTANCE.getXmppDomainName();
            // Each id is reduced with stripDomain and given this server's XMPP domain. Entries
            // with a null or empty id are dropped, as is the entry whose stripped id matches the
            // stripped own jid, so the creator is never sent as a participant.
            for (com.ixnenex.core.sample.model.Contact contact1 : chat.getParticipants()) {
                final String contactId = contact1.getId();

                if (contactId != null && !contactId.isEmpty()) {
                    final String selfName = MessageHelper.stripDomain(AppPreferences.instance.getOwnJid());
                    final String user = MessageHelper.stripDomain(contactId);
                    final String userJid = user + "@" + domainName;

                    if (selfName != null && selfName.equals(user)) {
                        continue;
                    }

                    participants.add(userJid);
                }
            }

            // Set before addChatParticipants is called, so the static field already holds the new
            // group's jid while that request is in flight.
            XmppMessageHandler.pendingGroupJid = groupJid;
            // Both outcomes hand back the group jid: by this point the group exists on the server,
            // so a failure to add participants does not fail the creation.
            groupManager.addChatParticipants(groupJid, participants, new CompletionCallback() {
                @Override
                public void onError(int errorCode) {
                    callback.onStringReceived(groupJid);
                }

                @Override
                public void onSuccess() {
                    callback.onStringReceived(groupJid);
                }
            });
        } else {
            callback.onStringReceived(groupJid);
        }
    }
    /**
     * Created on first use without a lock.
     */
    public static ChatController getInstance() {
        if (instance == null)
            instance = new ChatController();
        return instance;
    }



    /**
     * Resolves a content URI to a file path by querying its "_data" column. When the resolver
     * returns no cursor, the URI's own path is used. Any exception, such as the column being
     * absent (index -1), is swallowed and leaves the result null. updateProfile treats a null
     * result as "upload the original string as given".
     */
    private static String getRealPathFromUri(Uri contentUri) {
        String localUrl = null;
        Logger.debug(TAG, "getRealPathFromURI " + contentUri.toString());
        try {
            Cursor cursor = ContextHost.INSTANCE.getContext().getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                localUrl = contentUri.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex("_data");
                localUrl = cursor.getString(idx);
                cursor.close();
            }
        } catch (Exception e) {
            //ignore
        }
        Logger.debug(TAG, "getRealPathFromURI " + localUrl);
        return localUrl;
    }
    /**
     * Writes one status row per group member other than this user. The message id is used both as
     * the message key and as the last column, so the row set for a message can be found by that id
     * alone.
     */
    private void insertGroupMessageStatus(final Message message, final String msgStatus) {
        Logger.debug(TAG, "insertGroupMessageStatus");
        final List<GroupUser> list = DatabaseHub.groupUserManager.listGroupMembersExcludingSelf(message.getChatUser());
        final String msgId = message.getMid();
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final GroupUser groupUser = list.get(i);
            DatabaseHub.messageStatusManager.insertStatus(msgId, groupUser.getUserJid(), msgStatus, msgId);
        }
    }

    /**
     * Handles the server's reply to a sent stanza. It stamps the ack time with status "A" under
     * the stanza id, which equals the message id because both send paths set it, and it posts that
     * status to the bus when the stored status matches. Any exception in these steps turns into
     * onError(negOne) instead of success.
     */
    private void onStanzaSent(final ChatMessage chatMessage, final CompletionCallback completionCallback, Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {

        try {

            DatabaseHub.messageStatusManager.setAckTimeForMessage(stanza.getStanzaId(), "A", "0");
            sendMessageStatus(chatMessage.getMid(), "A");
            completionCallback.onSuccess();

        } catch (Exception e) {
            DebugLog.logError(e);
            completionCallback.onError(ResultCodes.negOne);
        }

    }
    /**
     * Runs on QueueRegistry.chatQueue through sendMessagesStatusAsync. Each JSON object needs
     * "messageID", "status" and "chatID"; entries that are not objects are skipped. The shared
     * messagesArray and size let StatusSendCallback fire the caller's callback once all receipts
     * have been answered.
     */
    private void sendMessagesStatus(final JSONArray jsonArray, final CompletionCallback callback) {


        final GroupManager groupManager = new GroupManager();
        final int size = jsonArray.length();
        final JSONArray messagesArray = new JSONArray();
        final AccountManager accountManager = new AccountManager();

        for (int i = 0; i < size; i++) {
            final JSONObject jsonObject = jsonArray.optJSONObject(i);

            if (jsonObject != null) {

                final String messageId = jsonObject.optString("messageID");

                final String messageStatus = jsonObject.optString("status");
                final String chatId = jsonObject.optString("chatID");
                AMessage.MessageStatus iconId = AMessage.MessageStatus.NONE;


                // The local row is always set to "S", while the bus event carries the status
                // string from the JSON, so listeners see the incoming value.
                DatabaseHub.messageRepository.updateMessageStatus(messageId, "S");
                postBusEvent(ChatEvents.statusMessageReceived(chatId, messageId, messageStatus));

                //send
                if (accountManager.isReadReceiptEnabled()) {
                    groupManager.sendMessageExtension(chatId, messageId, messageStatus, new StatusSendCallback(this, messagesArray, messageId, size, callback));
                }

            }
        }
    }

    /**
     * When the group has exactly one administrator, the first participant whose id differs from
     * jid is promoted by posting a makeAdmin action to the bus. This way a group this user leaves
     * does not end up without an admin. The roster must map to a GroupChat, because the result is
     * cast without a check.
     */
    private void transferAdminIfLast(Roster roster, final String jid) {
        final AItem chat = ChatMapper.chatFromRoster(roster);
        AItem contact = null;
        if(null != chat )
        {
            GroupChat groupChat = (GroupChat) chat;
            List<com.ixnenex.core.sample.model.Contact> participents =  groupChat.getParticipants();
            List<com.ixnenex.core.sample.model.Contact> admin = groupChat.getAdministrators();
            if(null != participents  && admin.size() == 1){
                int len = participents.size();
                for(int i=0;i < len;i++)
                {
                    AItem candidate = participents.get(i);
                    if((null != candidate) && ((candidate.getId() != null) && (candidate.getId().equals(jid) == false)))
                    {
                        contact = candidate;
                        break;
                    }
                }

            }

            if(contact != null)
            {
                BusSingleton.INSTANCE.postAction(ServiceMessages.makeAdmin(chat.getId(), contact.getId()));
            }

        }

    }

    /**
     * Re-reads the chat and current status of the message and posts a status event only when the
     * stored status already equals status. For example, after onStanzaSent stores "A", this posts
     * "A". If the row is missing or holds another status, nothing is posted.
     */
    private void sendMessageStatus(final String messageId, final String status) {
        Logger.debug(TAG, "sendMessageStatus " + messageId + "-" + status);

        final MessageRepository messageRepository = DatabaseHub.messageRepository;
        final String chatId = messageRepository.getChatUserOf(messageId);
        final String currentStatus = messageRepository.getMessageStatus(messageId);

        if (chatId != null && currentStatus != null && currentStatus.equals(status)) {
            Logger.debug(TAG, "sendMessageStatus-resolve ok-" + chatId + "-" + messageId + "-" + status);

            postBusEvent(ChatEvents.statusMessageReceived(chatId, messageId, status));
        }
    }
    /**
     * Tells bus subscribers that a broadcast list now exists. The chat must already carry its new
     * id, so createBroadcastList sets it first.
     */
    private void sendBroadcastCreated(final BroadcastChat broadcastChat) {
        Logger.debug(TAG, "sendBroadcastCreated " + broadcastChat.getId() + "-" + broadcastChat.getTitle());
        postBusEvent(ChatEvents.groupCreationReceived(broadcastChat));
    }
    /**
     * Sends the new title and image of a chat. The two extra fields are empty strings and the flag
     * is false.
     */
    private void sendGroupInformationChanged(final String messageId, final String title, final String imageUrl) {
        Logger.debug(TAG, "sendGroupInformationChanged " + messageId + "-" + title + "-" + imageUrl);
        postBusEvent(ChatEvents.groupInformationChanged(messageId, title, imageUrl, "", "", false));
    }
    /**
     * The user jid is resolved through ContactManager, so subscribers receive a contact object and
     * not a bare jid.
     */
    private void sendGroupUserAdded(final String chatJid, final String userJid) {
        Logger.debug(TAG, "sendGroupUserAdded " + chatJid + "-" + userJid);
        postBusEvent(ChatEvents.groupUserAdded(chatJid, ContactManager.INSTANCE.getContactFromId(userJid)));
    }
    /**
     * Mirrors sendGroupUserAdded for a removed member.
     */
    private void sendGroupUserRemoved(final String chatJid, final String userJid) {
        Logger.debug(TAG, "sendGroupUserRemoved " + chatJid + "-" + userJid);
        postBusEvent(ChatEvents.groupUserRemoved(chatJid, ContactManager.INSTANCE.getContactFromId(userJid)));
    }
    /**
     * Turns a Message into the JSON that sendMessageToServer expects. It rewrites the body JSON
     * first (drops media.local_path, sets Deleted_message to "1" or "0"), then serialises the
     * whole Message with Gson. A body that is not valid JSON is logged and sent unchanged.
     */
    private void sendChatMessage(final Message message, final CompletionCallback msgComletionCallback, final boolean isAndroid) {
        Logger.debug(TAG, "sendChatMessage");

        //Set Deleted
        String msgBody = message.getMsgBody();
        boolean fromEvent = false;

        if (msgBody != null) {

            try {
                JSONObject json = new JSONObject(msgBody);

                JSONObject mediaObject = json.optJSONObject("media");
                if (mediaObject != null) {
                    // The device-local file path is taken out of the body so it never goes to the
                    // server; the rest of the media object is kept.
                    mediaObject.remove("local_path");
                }

                json.putOpt("Deleted_message", message.isMarkDeleted() ? "1" : "0");

                JSONObject e_jsonObject = json.optJSONObject("event_message");

                if (e_jsonObject != null) {
                    String e_type = e_jsonObject.optString("event_type");

                    if (!e_type.isEmpty()) {
                        // Only an event_message whose event_type is "event_attendance", in any
                        // case, sets fromEvent. That value becomes the last argument of
                        // sendMessageToServer and, through it, setStored on the group IQ.
                        fromEvent = e_type.equalsIgnoreCase("event_attendance");

                    }
                }

                msgBody = json.toString();
                message.setMsgBody(msgBody);
            } catch (JSONException e1) {
                DebugLog.logError(e1);
            }
        }




        // Gson output of the whole Message; mBodyObject is removed so only the string body goes to
        // the server.
        String jsonMessage = MessageFactory.createGson().toJson(message);
        JSONObject jsonObject = JsonUtils.parseJsonObject(jsonMessage);

        if (jsonObject != null) {

            jsonObject.remove("mBodyObject");

            // put `deleted` field
            if (message.isMarkDeleted())
                JsonUtils.putValue(jsonObject, "Deleted_message", "1");
            jsonMessage = jsonObject.toString();

        }

        sendMessageToServer(jsonMessage, msgComletionCallback, isAndroid,fromEvent);

    }
    /**
     * Notifies Core first, then posts the message to the bus on the main thread. The system
     * messages for broadcast changes go through here so they appear like received messages.
     */
    private void sendIncomingMessage(final AChat chat, final Message message) {
        Logger.debug(TAG, "sendIncomingMessage " + message.getMid());
        Core.INSTANCE.notifyNewMessageReceived(message);
        postBusEvent(ChatEvents.messageReceived(chat, message));
    }
    /**
     * Builds a one-to-one XMPP chat stanza. Its id is the message id, so onStanzaSent can find the
     * row again from the reply. The body goes through SecurityUtils.encryptWithDefaultIv together
     * with that id. chatUser and broadcastMsgId go into the ChatContentElement only when
     * broadcastMsgId is non-empty. broadcastMsgId must not be null, and sendMessageToServer always
     * passes at least "".
     */
    private void controllerSendMessage(final ChatMessage chatMessage, final String contentType, String chatUser, String broadcastMsgId, CompletionCallback completionCallback,boolean isDeleted) {
        Logger.debug(TAG, "controllerSendMessage");
        try {
            if(chatMessage !=null) {
                Logger.debug(TAG, "controllerSendMessage msgID= " + chatMessage.getMid());
            }

            org.jivesoftware.smack.packet.Message messageStanza = new org.jivesoftware.smack.packet.Message();

            messageStanza.setTo(JidCreate.from(chatMessage.getChatUser()));

            final String groupChatSender = chatMessage.getGroupChatSender();
            if (groupChatSender != null) {
                // A group-sender jid, when present, becomes the stanza's from address; otherwise
                // Smack leaves the from address unset here.
                messageStanza.setFrom(JidCreate.from(groupChatSender));

            }
            messageStanza.setBody(SecurityUtils.encryptWithDefaultIv(chatMessage.getMsgBody(), chatMessage.getMid()));
            messageStanza.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            messageStanza.setStanzaId(chatMessage.getMid());


            if(broadcastMsgId.isEmpty()== false) {

                messageStanza.addExtension(new ChatContentElement(contentType, chatUser, broadcastMsgId));
            }
            else
            {
                messageStanza.addExtension(new ChatContentElement(contentType, "", ""));
            }



            Logger.logError(TAG, "-->message str=" + messageStanza.toXML(null));

            // Sent asynchronously. A reply counts as success only when it is non-null and carries
            // no error, and both failure paths report ResultCodes.negOne.
            XMPPClient.INSTANCE.newAsyncCall(messageStanza, new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                    if (null != packet && null == packet.getError()) {
                        onStanzaSent(chatMessage, completionCallback, packet);
                    } else {
                        completionCallback.onError(ResultCodes.negOne);
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    completionCallback.onError(ResultCodes.negOne);
                }
            }, new RequestCallback() {



            },false);
        } catch (Exception e) {
            Logger.debug(TAG, "controllerSendMessage Exception");
            DebugLog.logError(e);
        }
    }
    /**
     * Clears unread counts on the selected recent chats and deletes each one's history on the
     * server, then reports once for the whole batch. pending counts the outstanding requests plus
     * one guard, held until the loop ends, so that onSuccess cannot fire while requests are still
     * being started. failed makes sure only the first error is reported.
     */
    public void deleteRecents(final boolean onlyGroups, final CompletionCallback callback) {
        GroupManager gm = new GroupManager();
        List<Recent> recentList = onlyGroups ? DatabaseHub.recentChatManager.getGroupChats() : DatabaseHub.recentChatManager.getAllRecents();
        final AtomicInteger pending = new AtomicInteger(1);
        final AtomicBoolean failed = new AtomicBoolean(false);

        for (Recent recent : recentList) {
            // Mapped as the chats list maps it: a sender with no stored roster row gets one built from the recent.
            List<AChat> chats = ChatLoader.buildChatsFromRecents(java.util.Collections.singletonList(recent));
            AChat chat = chats == null || chats.isEmpty() ? null : chats.get(0);
            // Unread count is reset and saved before the server request; a save failure is only
            // logged and does not stop the other chats.
            recent.setUnReadCount(0);
            try {
                DatabaseHub.recentChatManager.saveRecent(recent);
            } catch (Exception e) {
                DebugLog.logError(e);
            }

            // Only recents that map to a chat with an id take part in the server delete and the
            // counter; the others are only reset.
            if (null != chat && null != chat.getId()) {
                pending.incrementAndGet();
                inviteMember(ChatMapper.chatTypeOf(chat), chat.getId(), new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                        MessageHelper.deleteChat(chat.getId());
                        // Success is reported by whichever decrement reaches zero, and never once
                        // an error has been reported. Example with two chats: pending goes 1 → 3,
                        // the two replies and the final guard release bring it to 0 in any order.
                        if (pending.decrementAndGet() == 0 && !failed.get()) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        // compareAndSet lets exactly one error through, even if several requests
                        // fail.
                        if (failed.compareAndSet(false, true)) {
                            callback.onError(errorCode);
                        }
                    }
                });
            }
        }


        // Releases the guard. With no recents, pending drops from 1 to 0 right here, and onSuccess
        // is called before the method returns.
        if (pending.decrementAndGet() == 0 && !failed.get()) {
            callback.onSuccess();
        }
    }

    /**
     * Fetches the chat's unseen messages (the repository call also marks them) and, only if read
     * receipts are on, sends a "seen" receipt for each. Results of the receipt sends are ignored.
     */
    public void markMessagesSeen(final String chatId) {

        List<Message> messageList = DatabaseHub.messageRepository.getAndMarkUnseenMessages(chatId);

        if (messageList != null && messageList.size() > 0 && new AccountManager().isReadReceiptEnabled()) {

            final int size = messageList.size();
            final GroupManager gm = new GroupManager();
            for (int i = 0; i < size; i++) {
                Message message = messageList.get(i);

                // In a group, the receipt is addressed to the member who sent that message;
                // otherwise it goes to the chat id.
                gm.sendMessageExtension(message.getGroupChatSender() == null ? chatId : message.getGroupChatSender(), message.getMid(), "seen", new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });

            }
        }
    }

    /**
     * Renames the broadcast list on the server, and only on success saves its contact row and two
     * system messages (title changed, icon changed). Each message gets a recent entry and is
     * posted through sendIncomingMessage.
     */
    public void createBroadcast(final BroadcastChat chat, final CompletionCallback callback) {
        GroupManager gm = new GroupManager();
        gm.updateBroadcastName(chat.getId(), chat.getTitle(), new CompletionCallback() {
            @Override
            public void onSuccess() {
                Contact contact = new Contact();
                contact.setJid(chat.getId());
                contact.setNickName(chat.getTitle());
                // A picture is set only when its URL is non-empty, and it is stored as the upload
                // path that MediaFileHelper derives from it.
                if (chat.getPictureUrl() != null && !chat.getPictureUrl().isEmpty()) {
                    final String url = MediaFileHelper.getUploadPath(Uri.parse(chat.getPictureUrl()), "image");
                    contact.setImage(url);
                }

                DatabaseHub.contactRepository.saveContact(contact, "broadcast");
                // The caller is told about success before the system messages are written, so work
                // it starts right away may not yet see them.
                callback.onSuccess();
                sendGroupInformationChanged(chat.getId(), chat.getTitle(), contact.getImage());
                Message message = MessageFactory.groupTitleChangedMessage(chat.getId(), AppPreferences.instance.getOwnJid(), chat.getTitle());
                message.setIsDeleted(false);

                DatabaseHub.messageRepository.insertMessage(message);
                DatabaseHub.recentChatManager.addRecent(message.getMid(), chat.getId(), "broadcast", 0, message.getAllMessageInfo());
                sendIncomingMessage(chat, message);

                final Message changePicMessage = MessageFactory.changeGroupIconMessage(chat.getId(), AppPreferences.instance.getOwnJid());
                changePicMessage.setIsDeleted(false);

                DatabaseHub.messageRepository.insertMessage(changePicMessage);
                DatabaseHub.recentChatManager.addRecent(changePicMessage.getMid(), chat.getId(), "broadcast", 0, changePicMessage.getAllMessageInfo());
                sendIncomingMessage(chat, changePicMessage);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Null-tolerant way to report success.
     */
    public void notifySuccess(CompletionCallback callback) {
        if (callback != null)
            callback.onSuccess();
    }
    /**
     * Deletes the broadcast list on the server, then clears its members, hides its messages,
     * removes its recent entry and roster row, and sends the delete-chat notice. Both the callback
     * and the listener are optional, and each gets the outcome.
     */
    public void deleteBroadcast(final String jid, final CompletionCallback cb, final ChatDeleteListener listener) {
        final GroupManager gm = new GroupManager();
        gm.deleteBroadcast(jid, new CompletionCallback() {
            @Override
            public void onSuccess() {

                DatabaseHub.groupUserManager.deleteByJid(jid);
                DatabaseHub.messageRepository.hideChatMessages(jid);
                DatabaseHub.recentChatManager.deleteChat(jid);
                DatabaseHub.contactRepository.deleteRosterByJid(jid);
                gm.sendDeleteChat(jid);

                if (cb != null) {
                    cb.onSuccess();
                }

                if (listener != null)
                    listener.onDeleted(jid);

            }

            @Override
            public void onError(int errorCode) {
                if (cb != null) {
                    cb.onError(errorCode);
                }

                if (listener != null)
                    listener.onError(errorCode, jid);
            }
        });
    }

    /**
     * Clears history through clearHistory and turns any error code into ResultCodes.negOne for the
     * caller.
     */
    public void resetAllChats(final CompletionCallback callback) {

        clearHistory(new CompletionCallback() {
            @Override
            public void onSuccess() {

                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(int errorCode) {

                if (callback != null)
                    callback.onError(ResultCodes.negOne);
            }
        });


        notifySuccess(new CompletionCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int errorCode) {

            }
        });


    }

    /**
     * The caller's callback is handed straight to GroupManager.getGroups, which decides when and
     * how it fires.
     */
    public void clearHistory(final CompletionCallback callback) {

        GroupManager gm = new GroupManager();
        gm.getGroups(callback);
    }

    public void leaveGroupSimple(String chatUser, CompletionCallback callback) {
        leaveGroup(chatUser, callback, null);
    }

    /**
     * Removes this user from the group on the server and, on success, does the same local cleanup
     * as deleteBroadcast. The exit reason depends on the local member row: "admin_exit_group" for
     * an admin, "user_exit_group" otherwise, including when there is no row.
     */
    public void leaveGroup(final String chatUser, final CompletionCallback mainCallback, final ChatDeleteListener listener) {

        final GroupManager gm = new GroupManager();
        gm.deleteBroadcast(chatUser, null);
        CompletionCallback cb = new CompletionCallback() {
            @Override
            public void onSuccess() {

                DatabaseHub.groupUserManager.deleteByJid(chatUser);
                DatabaseHub.messageRepository.hideChatMessages(chatUser);
                DatabaseHub.recentChatManager.deleteChat(chatUser);
                DatabaseHub.contactRepository.deleteRosterByJid(chatUser);
                gm.sendDeleteChat(chatUser);

                if (mainCallback != null) {
                    mainCallback.onSuccess();
                }

                if (listener != null)
                    listener.onDeleted(chatUser);

            }

            @Override
            public void onError(int errorCode) {
                if (mainCallback != null) {
                    mainCallback.onError(errorCode);
                }

                if (listener != null)
                    listener.onError(errorCode, chatUser);
            }
        };

        final GroupUser groupUser = DatabaseHub.groupUserManager.findUser(chatUser, AppPreferences.instance.getOwnJid());

        if (groupUser != null && groupUser.getIsAdmin()) {
            gm.removeChatParticipant(chatUser, AppPreferences.instance.getOwnJid(), "admin_exit_group", cb);
        } else {
            gm.removeChatParticipant(chatUser, AppPreferences.instance.getOwnJid(), "user_exit_group", cb);
        }
    }

    /**
     * Chooses between uploading the image and updating the info directly. Uploading happens when
     * the image string is non-empty and either the URI did not resolve to a path or it resolved to
     * a file that exists. A resolved path with no file, or an empty image, skips the upload and
     * sends the profile as it is.
     */
    public void updateProfile(final Profile profile, final CompletionCallback callback) {
        String localUrl = null;
        if (profile.getImage() != null && !profile.getImage().isEmpty()) {
            localUrl = getRealPathFromUri(Uri.parse(profile.getImage()));
        }

        if ((localUrl == null && profile.getImage() != null && !profile.getImage().isEmpty())
                || ((localUrl != null && new File(localUrl).exists()))
        ) {

            Logger.debug(TAG, "upload profile image " + localUrl);
            MediaTransfer.getInstance().prefetchImage(profile.getImage(), "", false, new DetailsCallback() {
                @Override
                public void onDetailsLoaded(final String imgUrl, String thumbImage, String encryptedImage, int sizeType) {
                    Logger.debug(TAG, "upload profile image done, imgUrl=" + imgUrl);
                    // The profile's image is replaced by the uploaded URL before the update, so
                    // the server stores a remote address and not the local URI.
                    profile.setImage(imgUrl);

                    GroupManager groupManager = new GroupManager();
                    groupManager.updateGroupInfo(profile, callback);

                }

                @Override
                public void onIdReceived(String id) {

                }

                @Override
                public void onError(int errorCode) {
                    Logger.debug(TAG, "upload profile image failed");
                    callback.onError(errorCode);
                }
            });
        } else {
            Logger.debug(TAG, "no img upload, update " + profile.getStatus());
            GroupManager groupManager = new GroupManager();
            groupManager.updateGroupInfo(profile, callback);
        }
    }

    /**
     * Wraps userJid in a one-item list, passes it to GroupManager.addBroadcastUsers and to
     * MessageHelper.deleteMessages. The delete runs right away, without waiting for the server's
     * answer.
     */
    public void removeGroupMember(String chatUser, String userJid, CompletionCallback callback) {

        List<String> contactList = new ArrayList<>(1);
        contactList.add(userJid);
        new GroupManager().addBroadcastUsers(chatUser, contactList, callback);
        MessageHelper.deleteMessages(contactList);

    }

    /**
     * Passes on only the outcome of GroupManager.getParticipants for chatUser.
     */
    public void removeGroup(String chatUser, final CompletionCallback callback) {

        GroupManager gm = new GroupManager();
        gm.getParticipants(chatUser, new CompletionCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Local messages of the listed users are deleted only after the server has accepted the
     * request.
     */
    public void removeGroupMembers(String chatUser, final List<String> contactList, final CompletionCallback callback) {

        GroupManager gm = new GroupManager();
        gm.addBroadcastUsers(chatUser, contactList, new CompletionCallback() {
            @Override
            public void onSuccess() {

                MessageHelper.deleteMessages(contactList);
                callback.onSuccess();

            }

            @Override
            public void onError(int errorCode) {

                callback.onError(errorCode);
            }
        });
    }

    /**
     * Starts the upload that matches the message type and passes the result to detailsCallback.
     * Types other than image, file, video and audio start nothing, so the callback never fires for
     * them. Images and videos in a chat whose media is hidden are sent with the hidden flag set.
     */
    public void uploadMessageMedia(Message message, AChat chat, DetailsCallback detailsCallback) {
        Logger.debug(TAG, "upload url=" + message.getLocalPath());
        MediaTransfer mediaTransfer = MediaTransfer.getInstance();

        final boolean isMedia = ("image".equals(message.getMsgType()) || "video".equals(message.getMsgType()));
        boolean hidden = false;

        if (isMedia) {
            String chatUser = chat.getId();
            boolean isChatHidden = Core.INSTANCE.isMediaHidden(chatUser);

            if (isChatHidden) {
                hidden = true;
            }
        }

        if ("image".equals(message.getMsgType())) {

            String thumbUrl = message.getThumbImage();

            // When the message has no thumbnail column, the thumbnail is taken from the media
            // object inside the JSON body, if there is one.
            if (thumbUrl == null || thumbUrl.isEmpty()) {
                MessageDetail messageDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);

                if (messageDetail != null) {
                    final MediaDetail detail = messageDetail.getMedia();

                    if (detail != null) {
                        thumbUrl = detail.getThumbImage();
                    }
                }
            }


            // Images go through fetchImageSimple with the local path, the thumbnail and the
            // message id.
            mediaTransfer.fetchImageSimple(message.getLocalPath(), thumbUrl, message.getMid(),hidden, detailsCallback);

        } else if ("file".equals(message.getMsgType())) {
            String thumbUrl = message.getThumbImage();

            if (thumbUrl == null || thumbUrl.isEmpty()) {
                MessageDetail messageDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);

                if (messageDetail != null) {
                    final MediaDetail detail = messageDetail.getMedia();

                    if (detail != null) {
                        thumbUrl = detail.getThumbImage();
                    }
                }
            }

            // Files use loadAudioFile with its last flag set to false.
            mediaTransfer.loadAudioFile(message.getLocalPath(), thumbUrl,message.getMid(), detailsCallback,false);
        } else if ("video".equals(message.getMsgType())) {

            // Videos are handed whole to VideoUploadManager, which reads what it needs from the
            // message.
            VideoUploadManager.getInstance().uploadVideo(message, detailsCallback);

        } else if ("audio".equals(message.getMsgType())) {

             // Audio is passed to downloadAudio with the local path and message id.
             mediaTransfer.downloadAudio(message.getLocalPath(),message.getMid(),detailsCallback);

        }
    }



    /**
     * Same as deleteChat, with no ChatDeleteListener.
     */
    public void deleteChatSimple(String chatUser, CompletionCallback callback) {
        deleteChat(chatUser, callback, null);
    }

    /**
     * Deletes one-to-one history on the server, then hides the local messages, clears and removes
     * the recent entry, and sends the delete-chat notice. Unlike the broadcast and group paths,
     * the roster row and member rows are kept.
     */
    public void deleteChat(final String chatUser, final CompletionCallback callback, final ChatDeleteListener listener) {
        final GroupManager gm = new GroupManager();
        gm.deleteAllChatMessages("chat", chatUser, new CompletionCallback() {
            @Override
            public void onSuccess() {
                DatabaseHub.messageRepository.hideChatMessages(chatUser);
                DatabaseHub.recentChatManager.clearLastMessage(chatUser);
                DatabaseHub.recentChatManager.deleteChat(chatUser);
                gm.sendDeleteChat(chatUser);

                if (callback != null) {
                    callback.onSuccess();
                }

                if (listener != null)
                    listener.onDeleted(chatUser);

            }

            @Override
            public void onError(int errorCode) {
                if (callback != null) {
                    callback.onError(errorCode);
                }

                if (listener != null)
                    listener.onError(errorCode, chatUser);
            }
        });
    }

    /**
     * Downloads at normal quality; autoDownload is passed on as the size-check flag.
     */
    public void downloadMedia(Message message, boolean autoDownload, SyncCallback callback) {
        downloadMessageFile(message, autoDownload,false, callback);
    }

    /**
     * Wraps the caller's SyncCallback so that each progress, finish and error event is first
     * written to the stored message and then passed to the caller and to every registered
     * listener. A null message or one without an id is ignored, and no callback fires for it.
     */
    public void downloadMessageFile(Message message, boolean autoDownload,boolean  isHighQuality, SyncCallback callback) {

        if (message != null && message.getMid() != null) {
            final String messageId = message.getMid();
            startMediaTransfer(message, autoDownload,isHighQuality, new SyncCallback() {
                @Override
                public void onRangeUpdated(String messageID, int count, int max) {
                    try {
                        final MessageRepository messageRepository = DatabaseHub.messageRepository;
                        final Message oldMessage = messageRepository.getActiveMessageById(messageId);
                        if (oldMessage != null) {

                            // Progress is cumulative: the stored byte count plus this chunk, as a
                            // percentage of max. Example: stored "300", count 200, max 1000 → 500
                            // stored, progress 50. A non-numeric stored count starts at 0.
                            int transferredCount = JsonUtils.isNumeric(oldMessage.getDataTransferred()) ? Integer.parseInt(oldMessage.getDataTransferred()): 0;
                            transferredCount = transferredCount + count;
                            int progressStatus = 0;

                            // Guards against division by zero: a max of 0 leaves progress at 0.
                            if (transferredCount != 0 && max != 0) {
                                progressStatus = (transferredCount * 100 / max);
                            }
                            oldMessage.setProgressStatus(String.valueOf(progressStatus));
                            oldMessage.setIsUploading(3);
                            oldMessage.setDataTransferred(String.valueOf(transferredCount));
                            messageRepository.updateMessage(oldMessage);

                            if (callback != null) {
                                callback.onCountChanged(messageID, progressStatus);
                            }
                            notifyDownloadProgress(messageID, progressStatus);
                        }else{

                            if (callback != null)
                                callback.onRangeUpdated(messageID,count,max);
                        }
                    } catch (Exception e) {
                        Logger.logStackTrace(e);
                    }
                }

                @Override
                public void onCountChanged(String messageID, int count) {


                }

                // Finish event: stores the local path both in the message column and in the media
                // object of the JSON body. It then removes the message from the in-flight map, and
                // informs the caller and the listeners.
                @Override
                public void onNameChanged(String messageID, String localUrl) {
                    Logger.debug(TAG, "onMediaDownloaded localUrl=" + localUrl);
                    final MessageRepository messageRepository = DatabaseHub.messageRepository;
                    final Message oldMessage = messageRepository.getActiveMessageById(messageId);
                    if (oldMessage != null) {
                        oldMessage.setLocalPath(localUrl);
                        MessageDetail messageDetail = MessageFactory.createGson().fromJson(oldMessage.getMsgBody(), MessageDetail.class);
                        if (messageDetail != null && messageDetail.getMedia() != null) {
                            Logger.debug(TAG, "onMediaDownloaded getMedia().setLocalPath=" + localUrl);
                            messageDetail.getMedia().setLocalPath(localUrl);
                            oldMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                        }

                        messageRepository.updateMessage(oldMessage);
                    }
                    FileDownloader.getMap().remove(messageId);
                    callback.onNameChanged(messageID, localUrl);
                    notifyDownloadSuccess(messageID, localUrl);
                }

                // Error event: resets the stored progress and byte count to "0", sets upload state
                // 5, removes the message from the in-flight map and reports errorCode to the
                // caller and the listeners.
                @Override
                public void onStatusChanged(String messageID, int errorCode) {
                    Logger.debug(TAG, "onError downloadMessageFile");
                    final MessageRepository messageRepository = DatabaseHub.messageRepository;
                    final Message oldMessage = messageRepository.getActiveMessageById(messageId);
                    if (oldMessage != null) {
                        oldMessage.setProgressStatus("0");
                        oldMessage.setIsUploading(5);
                        oldMessage.setDataTransferred("0");
                        messageRepository.updateMessage(oldMessage);
                    }
                    FileDownloader.getMap().remove(messageId);
                    callback.onStatusChanged(messageID, errorCode);
                    notifyDownloadError(messageID, errorCode);
                }
            });
        }
    }

    /**
     * Starts a FileDownloader for the message's URL and records the message in the shared
     * in-flight map under its id. The completion and error handlers above and deleteMessageFile
     * remove that entry. Images and videos of a chat whose media is hidden are downloaded with the
     * hidden flag.
     */
    public void startMediaTransfer(Message message, boolean checkSize, boolean isHighQuality, SyncCallback callback) {

        final FileDownloader downloader = new FileDownloader();
        final String messageId = message.getMid();
        final String messageType = message.getMsgType();
        boolean hidden = false;

        if (((messageType != null && messageType.equalsIgnoreCase("image")) || (messageType != null && messageType.equalsIgnoreCase("video")))) {

            String chatUser = message.getChatUser();

            // A message without a chat user takes the one stored for the same id, so the hidden
            // check still works.
            if (chatUser == null || chatUser.isEmpty()) {
                final MessageRepository messageRepository = DatabaseHub.messageRepository;
                final Message oldMessage = messageRepository.getActiveMessageById(messageId);
                if (oldMessage != null)
                    chatUser = oldMessage.getChatUser();
            }


            boolean isChatHidden = chatUser != null && Core.INSTANCE.isMediaHidden(chatUser);


            if (isChatHidden) {
                hidden = true;
            }
        }

        String fileSize = message.getFileSize();

        // The download URL is built by MediaTransfer from the message and its file URL.
        String url = MediaTransfer.buildMessageUrl(message, message.getFileUrl());

        downloader.startDownload(message.getFileName(), messageId, url, fileSize, messageType, checkSize, hidden,isHighQuality, callback);

        FileDownloader.getMap().put(messageId, message);
    }

    /**
     * Leaves a group and keeps it administered. A user with no local member row gets onError(-1).
     * A non-admin exits with "user_exit_group". An admin exits with "admin_exit_group"; if other
     * members remain but none of them is an admin, the first of them is promoted first, and the
     * exit happens only after that promotion succeeds.
     */
    public void exitGroup(final String chatUser, final CompletionCallback callback) {

        final GroupManager gm = new GroupManager();
        final AItem contact = ContactManager.INSTANCE.getContactFromId(AppPreferences.instance.getJid());


        final GroupUser groupUser = DatabaseHub.groupUserManager.findUser(chatUser, contact.getId());

        if (groupUser == null) {
            callback.onError(-1);
            return;
        }
        if (groupUser != null && groupUser.getIsAdmin()) {


            // Members other than this user; an admin who is the only member exits without
            // promoting anyone.
            final List<GroupUser> list = DatabaseHub.groupUserManager.listGroupMembersExcludingSelf(chatUser);

            if (list != null && list.size() > 0) {

                int adminsLength = 0;
                for (GroupUser user : list) {
                    if (user.getIsAdmin()) {
                        adminsLength += 1;
                    }
                }

                if (adminsLength > 0) {
                    gm.exitChat(chatUser, "admin_exit_group", callback);
                } else {

                    gm.makeAdmin(chatUser, list.get(0).getUserJid(), new CompletionCallback() {
                        @Override
                        public void onSuccess() {

                            gm.exitChat(chatUser, "admin_exit_group", callback);

                        }

                        @Override
                        public void onError(int errorCode) {
                            callback.onError(errorCode);
                        }
                    });

                }

            } else {
                gm.exitChat(chatUser, "admin_exit_group", callback);
            }
        } else {
            gm.exitChat(chatUser, "user_exit_group", callback);

        }
    }

    /**
     * Runs synchronously on the calling thread; the time spent building the chats is logged before
     * the callback.
     */
    public void loadArchivedChats(final ChatListCallback callback) {
        Date date = new Date();
        final List<Recent> list = DatabaseHub.recentChatManager.getArchivedRecents();
        List<AChat> chatList = ChatLoader.buildChatsFromRecents(list);

        Logger.toDate(date, "StoreChat:getAllArchivedChats");
        callback.onChatsLoaded(chatList);
    }



    /**
     * Attaches the roster and its vcard to the recent entry before mapping, so the chat carries
     * name and picture. A missing recent is passed to chatFromRecent as null.
     */
    public AChat getChat(final String contactId) {
        final Recent recent = DatabaseHub.recentChatManager.findRecent(contactId);

        if (recent != null) {
            Roster roster = DatabaseHub.contactRepository.findRoster(recent.getJid());

            if (roster != null) {
                roster.setVcard(DatabaseHub.vcardRepository.findVcardByJid(roster.getJid()));
            }

            recent.setRoster(roster);
        }

        return ChatMapper.chatFromRecent(recent);
    }
    /**
     * Builds (contact, time) pairs for who received and who saw a message, and returns seen first,
     * received second. Stored times are divided by 1000 before being used as milliseconds:
     * "2000000" becomes 2000 ms. Entries whose time does not parse are skipped silently.
     */
    public void loadMessageStatuses(String mid, ContactPairsCallback callback) {
        List<MsgStatus> receivedList = DatabaseHub.messageStatusManager.getReceivedByMessage(mid);
        List<MsgStatus> seenList = DatabaseHub.messageStatusManager.getSeenByMessage(mid);

        List<Pair<com.ixnenex.core.sample.model.Contact, Date>> recievers = new ArrayList();
        List<Pair<com.ixnenex.core.sample.model.Contact, Date>> seenList2 = new ArrayList();

        if (receivedList != null) {
            for (MsgStatus status : receivedList) {
                try {
                    AItem contact = ContactManager.INSTANCE.getContactFromId(status.getJid());
                    Date date = new Date(Long.parseLong(status.getReceivedTime()) / 1000l);
                    Pair<com.ixnenex.core.sample.model.Contact, Date> pair = new Pair(contact, date);
                    recievers.add(pair);
                } catch (Exception e) {

                }
            }
        }

        if (seenList != null) {
            AccountManager accountManager = new AccountManager();
            // Seen entries are reported only while read receipts are on; otherwise the seen list
            // stays empty.
            if (accountManager.isReadReceiptEnabled()) {

                for (MsgStatus status : seenList) {
                    try {
                        AItem contact = ContactManager.INSTANCE.getContactFromId(status.getJid());
                        Date date = new Date(Long.parseLong(status.getSeenTime()) / 1000l);
                        Pair<com.ixnenex.core.sample.model.Contact, Date> pair = new Pair(contact, date);
                        seenList2.add(pair);
                    } catch (Exception e) {

                    }
                }
            }
        }


        callback.onPairsLoaded(seenList2, recievers);
    }

    /**
     * Writes the per-recipient status rows for a new message. For broadcasts, copies are handed
     * out to members only when isGroupAndroid is true. Every other chat type goes through
     * insertGroupMessageStatus.
     */
    public void insertStatuses(final Message message, final String chatType, boolean isGroupAndroid) {


        //insert status for group
        Logger.debug(TAG, "insertStatuses");
        if ("broadcast".equals(chatType)) {


            if (isGroupAndroid) {
                ChatHelper.distributeToMembers(message, chatType);
            }

        } else {

            insertGroupMessageStatus(message, chatType);
        }
    }



    public void addGroupMember(String chatJid, String userId, StatusCallback callback) {


        // A bare id is given this server's domain: "bob" becomes "bob@" plus the XMPP domain,
        // while an id already containing "@" is kept.
        final String contactJid = userId.contains("@") == false ? userId + "@" + Core.INSTANCE.getXmppDomainName() : userId;
        GroupManager gm = new GroupManager();
        // The qualified jid is passed to GroupManager.makeAdmin, and on success the caller
        // receives chatJid.
        gm.makeAdmin(chatJid, contactJid, new CompletionCallback() {
            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onSuccess() {

                callback.onStatusReceived(chatJid);
            }
        });


    }

    /**
     * Passes a download error to every non-null registered listener; does nothing when none are
     * registered.
     */
    public void notifyDownloadError(String messagID, int error) {

        if (listeners != null && listeners.size() > 0) {

            for (SyncCallback listener : listeners) {
                if (listener != null)
                    listener.onStatusChanged(messagID, error);
            }
        }
    }

    /**
     * Same pattern for a finished download.
     */
    public void notifyDownloadSuccess(String messageID, String url) {

        if (listeners != null && listeners.size() > 0) {

            for (SyncCallback listener : listeners) {
                if (listener != null)
                    listener.onNameChanged(messageID, url);
            }
        }

    }

    /**
     * Same pattern for progress, in percent.
     */
    public void notifyDownloadProgress(String messageID, int progress) {

        if (listeners != null && listeners.size() > 0) {

            for (SyncCallback listener : listeners) {
                if (listener != null)
                    listener.onCountChanged(messageID, progress);
            }
        }
    }

    /**
     * Finishes a media send once its file is on the server. It builds two bodies from the same
     * JSON: messageDetail without a local path, which is sent, and storedDetail with the local
     * path, which is saved. Both carry upload state 2, the remote URL, size, type and thumbnail.
     * The saved message then gets its statuses and recent entry, and the outgoing copy goes to
     * sendMessageToAll.
     */
    public void onUploadComplete(Message message, AChat chat, String fileUrl, String thumbUrl, int fileSize, String mediaLocalPath, String chatType, CompletionCallback msgCompletionCallback, boolean isMedia) {

        Logger.debug(TAG, "onUpload url=" + fileUrl + "-encImg=" + thumbUrl);
        Logger.debug(TAG, "onUpload message chatUser= " + message.getChatUser());
        String extension = MediaFileHelper.getUriExtension(Uri.parse(mediaLocalPath));

        // For "file" messages the original file name is kept; for other types the file URL is used
        // as the name.
        String fName = fileUrl;

        if (message.getMsgType().equals("file")) {
            fName = message.getFileName();
        }
        message.setForceUpload(false);
        message.setUploadingCancelled(false);
        // The body must hold a media object, because its setters are called without a null check.
        MessageDetail messageDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        messageDetail.getMedia().setDataTransferred(null);
        messageDetail.getMedia().setProgressStatus(null);
        messageDetail.getMedia().setLocalPath(null);
        messageDetail.getMedia().setFileUrl(fileUrl);
        messageDetail.getMedia().setFileName(fName);
        messageDetail.getMedia().setFileSize(String.valueOf(fileSize));
        messageDetail.getMedia().setFileType(extension);
        messageDetail.getMedia().setThumbImage(thumbUrl);
        messageDetail.getMedia().setIsUploading(2);

        MessageDetail storedDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        storedDetail.getMedia().setDataTransferred(null);
        storedDetail.getMedia().setProgressStatus(null);
        storedDetail.getMedia().setLocalPath(mediaLocalPath);
        storedDetail.getMedia().setFileUrl(fileUrl);
        storedDetail.getMedia().setFileName(fName);
        storedDetail.getMedia().setFileSize(String.valueOf(fileSize));
        storedDetail.getMedia().setFileType(extension);
        storedDetail.getMedia().setThumbImage(thumbUrl);
        storedDetail.getMedia().setIsUploading(2);

        // The outgoing copy gets the body without a local path, while message keeps the body with
        // it, so the device path is not sent.
        Message outgoingMessage = message.cloneMessage();


        outgoingMessage.setFileUrl(fileUrl);
        outgoingMessage.setFileName(fName);
        outgoingMessage.setLocalPath(mediaLocalPath);
        outgoingMessage.setFileSize(String.valueOf(fileSize));
        outgoingMessage.setThumbImage(thumbUrl);
        outgoingMessage.setProgressStatus("0");
        outgoingMessage.setIsUploading(2);
        outgoingMessage.setDataTransferred("0");
        outgoingMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        message.setFileUrl(fileUrl);
        message.setFileName(fName);
        message.setLocalPath(mediaLocalPath);
        message.setFileSize(String.valueOf(fileSize));
        message.setThumbImage(thumbUrl);
        message.setIsUploading(2);
        message.setMsgBody(MessageFactory.createGson().toJson(storedDetail));

        ChatHelper.saveMessage(message, chatType);

        insertStatuses(message, chatType, isMedia);

        DatabaseHub.recentChatManager.addRecent(message.getMid(), message.getChatUser(), chatType, 0, message.getAllMessageInfo());


        sendMessageToAll(outgoingMessage, msgCompletionCallback, isMedia);
        if (null != Core.getMessageCallBack()) {
            Core.getMessageCallBack().onSuccess();
        }

    }
    /**
     * Removes recipients from a broadcast list on the server, then, for each one still stored
     * locally, deletes the member row, posts the removal and writes a "user removed" system
     * message. The caller hears success only after all of them are handled.
     */
    public void removeBroadcastRecipients(final BroadcastChat chat, List<com.ixnenex.core.sample.model.Contact> participants, final CompletionCallback callback) {
        List<String> userJids = new ArrayList<>();

        for (com.ixnenex.core.sample.model.Contact contact : participants) {
            userJids.add(contact.getId());
        }

        GroupManager gm = new GroupManager();
        gm.removeBroadcastUsers(chat.getId(), userJids, new CompletionCallback() {
            @Override
            public void onSuccess() {

                for (String userJid : userJids) {
                    // Recipients that are not stored locally get no event or system message, so
                    // repeated removals do not add duplicate messages.
                    if (DatabaseHub.groupUserManager.hasUser(chat.getId(), userJid)) {

                        DatabaseHub.groupUserManager.deleteMembership(chat.getId(), userJid);
                        sendGroupUserRemoved(chat.getId(), userJid);

                        final Message message = MessageFactory.groupUserRemovedMessage(chat.getId(), AppPreferences.instance.getOwnJid(), userJid);

                        message.setIsDeleted(false);
                        message.setChatType("broadcast");
                        DatabaseHub.messageRepository.insertMessage(message);
                        DatabaseHub.recentChatManager.addRecent(message.getMid(), chat.getId(), "broadcast", 0, message.getAllMessageInfo());
                        sendIncomingMessage(chat, message);
                    }
                }

                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });

    }
    /**
     * Sends one removal request per participant and gives each the same callback, so the caller
     * may be told once per participant. Ids without "@" get this server's domain. The reason is
     * "admin_remove_admin" for a stored admin, otherwise "admin_remove_participant".
     */
    public void removeGroupParticipants(GroupChat chat, List<com.ixnenex.core.sample.model.Contact> participants, CompletionCallback callback) {
        GroupManager gm = new GroupManager();
        for (com.ixnenex.core.sample.model.Contact contact : participants) {

            String userJid = contact.getId();
            if (!userJid.contains("@")) {
                userJid = userJid + "@" + Core.INSTANCE.getXmppDomainName();
            }
            final GroupUser groupUser = DatabaseHub.groupUserManager.findUser(chat.getId(), userJid);

            if (groupUser != null && groupUser.getIsAdmin()) {
                gm.removeChatParticipant(chat.getId(), userJid, "admin_remove_admin", callback);
            } else {
                gm.removeChatParticipant(chat.getId(), userJid, "admin_remove_participant", callback);
            }
        }

    }
    /**
     * Adds recipients to a broadcast list through GroupManager.createBroadcast, then stores only
     * those not yet stored. For each of those it posts the addition and writes a "user added"
     * system message; a null factory message is skipped.
     */
    public void addBroadcastRecipients(final BroadcastChat chat, List<com.ixnenex.core.sample.model.Contact> contacts, final CompletionCallback callback) {
        List<String> userJids = new ArrayList<>();

        for (com.ixnenex.core.sample.model.Contact contact : contacts) {
            userJids.add(contact.getId());
        }

        GroupManager gm = new GroupManager();
        gm.createBroadcast(chat.getId(), userJids, new CompletionCallback() {
            @Override
            public void onSuccess() {

                for (String userJid : userJids) {
                    if (!DatabaseHub.groupUserManager.hasUser(chat.getId(), userJid)) {

                        DatabaseHub.groupUserManager.insertOrUpdateGroupUser(chat.getId(), userJid, "", "");
                        sendGroupUserAdded(chat.getId(), userJid);

                        final Message message = MessageFactory.groupUserAddedMessage(chat.getId(), AppPreferences.instance.getOwnJid(), userJid);
                        if (message != null) {

                            message.setIsDeleted(false);
                            message.setChatType("broadcast");
                            DatabaseHub.messageRepository.insertMessage(message);
                            DatabaseHub.recentChatManager.addRecent(message.getMid(), chat.getId(), "broadcast", 0, message.getAllMessageInfo());
                            sendIncomingMessage(chat, message);
                        }

                    }
                }

                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });


    }

    /**
     * Registers a download listener once; a listener already in the list (by equals) is not added
     * again.
     */
    public void addListener(SyncCallback listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    /**
     * Prepares a message before dispatchMessage. It writes reply, deleted and forwarded flags into
     * the JSON body, copies the thumbnail into the media object, and for images detects GIFs. The
     * message type given to dispatchMessage comes from the body, not from the message's own type
     * field.
     */
    public void sendMessage(final Message message, AChat chat, CompletionCallback msgCompletionCallback, boolean isMedia, MessageSentListener listener) {


        if (message == null) {
            Logger.logError(TAG, "-->Cannot send null message!!!");
            return;
        }

        Logger.debug(TAG, "sendChatMessage=" + message.getMid());


        final Date date = new Date();

        Logger.toDate(date, "getCMessageFromAMessage");

        MessageDetail messageDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        messageDetail.setReplyTo(message.getReplyTo());
        messageDetail.setDeletedMessage(message.isMarkDeleted() ? "1" : "0");
        messageDetail.setForwardedMessage(!message.isForwarded() ? "0" : "1");
        final MediaDetail detail = messageDetail.getMedia();

        final String msgType = message.getMsgType();

        if (detail != null && msgType != null && ((msgType.equalsIgnoreCase("image") || msgType.equalsIgnoreCase("video") || msgType.equalsIgnoreCase("file") || msgType.equalsIgnoreCase("audio")))) {
            final String encodedImage = message.getThumbImage();

            // The body's thumbnail is overwritten only when the message has one, so an empty
            // column never erases it.
            if (encodedImage != null) {
                detail.setThumbImage(encodedImage);


            }
        }

        boolean isGif = false;
        String gifLocalUrl = null;

        if ("image".equals(message.getMsgType())) {
            // For "image" messages the body must hold a media object, because detail is used here
            // without a check.
            String localUrl = detail.getLocalPath();

            // A local path counts as a GIF only when it is a valid URL, a GIF, and starts with
            // "http". A GIF file URL, checked next, wins when both are present.
            if (localUrl != null && URLUtil.isValidUrl(localUrl) && MediaBitmapUtils.isGifUrl(localUrl) && localUrl.startsWith("http")) {
                isGif = true;
                gifLocalUrl = localUrl;

            }

            String message_local_url = message.getFileUrl();
            if (message_local_url != null && !message_local_url.isEmpty()) {
                if (MediaBitmapUtils.isGifUrl(message_local_url)) {
                    isGif = true;
                    gifLocalUrl = message_local_url;
                }
            }
        }

        if (isGif) {
            detail.setLocalPath(gifLocalUrl);
            detail.setFileUrl(gifLocalUrl);

            if (detail != null) {
                detail.setFileName(detail.getFileName());
            } else {
                detail.setFileName(gifLocalUrl);
            }

            message.setFileUrl(gifLocalUrl);

            // A remote GIF is marked upload state 2, which sends it down dispatchMessage's direct
            // path with no upload.
            if (gifLocalUrl != null && gifLocalUrl.startsWith("http")) {
                detail.setIsUploading(2);
                message.setIsUploading(2);
            }
        }

        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        dispatchMessage(message, chat, messageDetail.getMessageType(), message.getChatType(), msgCompletionCallback, isMedia, listener);

    }

    /**
     * Ids that are null or empty are logged and skipped. Ids without "@" get this server's domain,
     * and the whole list goes to the server in one request.
     */
    public void addGroupParticipants(GroupChat chat, List<com.ixnenex.core.sample.model.Contact> participants, CompletionCallback callback) {
        GroupManager gm = new GroupManager();

        List<String> participantList = new ArrayList<>();

        for (com.ixnenex.core.sample.model.Contact contact : participants) {
            String contactId = contact.getId();

            if (contactId == null || contactId.isEmpty()) {
                Logger.logError(TAG, "null contactId!");
                Logger.logError(TAG, "name=" + contact.getName());
                Logger.logError(TAG, "number=" + contact.getPhoneNumber());
                continue;
            }

            if (!contactId.contains("@")) {
                contactId = contactId + "@" + Core.INSTANCE.getXmppDomainName();
            }

            participantList.add(contactId);
        }
        gm.addChatParticipants(chat.getId(), participantList, callback);
    }

    /**
     * Removes the message from the in-flight download map and cancels its transfer through
     * FileDownloader.cancel2.
     */
    public void deleteMessageFile(Message message) {
        final String messageId = message.getMid();
        FileDownloader.getMap().remove(messageId);
        FileDownloader.cancel2(messageId);


    }

    /**
     * Group chats use the group chat-state request, and every other chat uses the one-to-one
     * request; both pass actionTypeDelete on.
     */
    public void clearChatHistory(AChat chat, boolean actionTypeDelete, CompletionCallback callback) {


        GroupManager gm = new GroupManager();

        if (chat instanceof GroupChat) {
            gm.sendGroupChatState(chat.getId(), actionTypeDelete, callback);
        } else {
            gm.sendChatState(chat.getId(), actionTypeDelete, callback);
        }
    }

    /**
     * Removes all download listeners but keeps the list object.
     */
    public void clearListeners() {

        if (listeners != null) {
            listeners.clear();
        }
    }
    /**
     * Sends a group message as a MessagePublishIQ from this user's bare jid (the part before the
     * slash). isDeleted is passed to setStored. Any reply is handed to onStanzaSent, which does
     * not check it for an error.
     */
    public void controllerSendGroupMessage(final String contentType, final ChatMessage chatMessage, CompletionCallback completionCallback, boolean isDeleted) {
        Logger.debug(TAG, "controllerSendGroupMessage");
        try {
            if (chatMessage != null) {
                Logger.debug(TAG, "controllerSendMessage msgID= " + chatMessage.getMid());
            }

            final MessagePublishIQ messagePublishIQ = new MessagePublishIQ(chatMessage, SecurityUtils.beforeSlash(Core.INSTANCE.getJID()),contentType);
            messagePublishIQ.setStored(isDeleted);

            Logger.logError(TAG, "-->message str=" + messagePublishIQ.toXML(null));
            XMPPClient.INSTANCE.newAsyncCall(messagePublishIQ, new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {

                    onStanzaSent(chatMessage, completionCallback, packet);

                }
            }, new RequestCallback() {




            });
        } catch (Exception e) {
            Logger.debug(TAG, "controllerSendGroupMessage Exception");
            DebugLog.logError(e);

        }
    }

    /**
     * Saves a message and sends it, uploading its media first when needed. Stickers, non-media
     * types and messages already in upload state 2 are saved, given statuses and a recent entry,
     * reported to the listener, and then sent at once. Other media messages either reuse a
     * forwarded message's finished upload or start a new upload, and the DetailsCallback below
     * finishes the send.
     */
    public void dispatchMessage(final Message message, AChat chat, String messageType, String chatType, CompletionCallback msgCompletionCallback, final boolean isAndroid, MessageSentListener listener) {
        Logger.debug(TAG, "sendMessage");

        if (message == null) {
            Logger.logError(TAG, "cannot send null chat message!!");
            return;
        }

        Logger.debug(TAG, "send message id= " + message.getMid());
        Logger.debug(TAG, "send message chatUser= " + message.getChatUser());

        try {
            if (messageType.equalsIgnoreCase("sticker") || !MediaFileUtils.isMediaType(messageType) || 2 == message.getIsUploading()) {


                ChatHelper.saveMessage(message, chatType);// save message
                insertStatuses(message, chatType, true);
                DatabaseHub.recentChatManager.addRecent(message.getMid(), message.getChatUser(), chatType, 0, message.getAllMessageInfo());// add to recent chat
                if (listener != null) {
                    listener.onMessageSent(message);
                }
                sendMessageToAll(message, msgCompletionCallback, isAndroid);
                // On this path the caller's callback gets onSuccess right after the send request,
                // in addition to the per-stanza results that sendMessageToAll reports to it.
                msgCompletionCallback.onSuccess();
            }
            //--------------------------- send media message --------------------------
            else {

                ChatHelper.saveMessage(message, chatType);// save message

                // check if forwarded to get media
                boolean forwardedUploadWaiting = false;
                Message forwardedMessage = null;
                MessageDetail forwardedMsgDetails = null;

                // A forwarded message points to its source by id; the source is looked up to see
                // whether its upload can be reused.
                if (message.getForwardedFrom() != null && !message.getForwardedFrom().isEmpty())
                    forwardedMessage = DatabaseHub.messageRepository.getActiveMessageById(message.getForwardedFrom());


                // forceUpload turns off reuse, so the file is uploaded again even if the source
                // has one.
                if (forwardedMessage != null && forwardedMessage.getMsgBody() != null && !message.isForceUpload()) {


                    try {
                        forwardedMsgDetails = MessageFactory.createGson().fromJson(forwardedMessage.getMsgBody(), MessageDetail.class);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }

                    if (forwardedMsgDetails != null) {
                        MediaDetail details = forwardedMsgDetails.getMedia();


                        // The source counts when its body's media is in upload state 2, 3 or 4;
                        // the check below also accepts those states on the source's own column.
                        if (details != null && (details.getIsUploading() == 2 || details.getIsUploading() == 3 || details.getIsUploading() == 4)) {
                            forwardedUploadWaiting = true;
                        }


                    }
                }


                //if forwarded message, then set params and send
                String fileUrl = null;
                String encImage = null;
                String localPath = null;
                String fileSize = null;
                String fileName = null;
                boolean forwarded = false;

                if (forwardedMessage != null && (forwardedUploadWaiting || (forwardedMessage.getIsUploading() == 2 || forwardedMessage.getIsUploading() == 3 || forwardedMessage.getIsUploading() == 4)) && forwardedMsgDetails != null && forwardedMsgDetails.getMedia() != null) {
                    final MediaDetail object_ = forwardedMsgDetails.getMedia();
                    fileName = object_.getFileName();
                    fileUrl = object_.getFileUrl();
                    encImage = object_.getThumbImage();
                    fileSize = object_.getFileSize();
                    localPath = forwardedMessage.getLocalPath();
                    String objectLocalUrl = object_.getLocalPath();

                    // The source's local path falls back to the one in its body, and its thumbnail
                    // to the source's column, when the first choice is empty.
                    if ((localPath == null || localPath.isEmpty()) && objectLocalUrl != null && !objectLocalUrl.isEmpty()) {
                        localPath = objectLocalUrl;
                    }



                    if (encImage == null || encImage.isEmpty()) {
                        String fEncImage = forwardedMessage.getThumbImage();
                        if (fEncImage != null && !fEncImage.isEmpty()) {
                            encImage = fEncImage;
                        }
                    }

                    // Reuse needs every field: local path, file name, URL, a numeric size and a
                    // thumbnail. If any is missing, the media is uploaded again instead.
                    if (localPath != null && !localPath.isEmpty() && fileName != null && !fileName.isEmpty() && fileUrl != null && !fileUrl.isEmpty() && JsonUtils.isNumeric(fileSize) && encImage != null && !encImage.isEmpty()) {
                        forwarded = true;
                    }
                }

                if (forwarded) {

                    // fileSize has passed the isNumeric check above before it is parsed.
                    onUploadComplete(message, chat, fileUrl, encImage, Integer.parseInt(fileSize), localPath, chatType, msgCompletionCallback, isAndroid);
                    if (listener != null) {
                        listener.onMessageSent(message);
                    }

                } else {
                    ChatHelper.saveMessage(message, chatType);// save message
                    insertStatuses(message, chatType, false);


                    //send message to server
                    uploadMessageMedia(message, chat, new DetailsCallback() {


                        // Handles a failed upload after the delay below. For any code but 22, the
                        // stored message goes back to upload state 0, or is inserted with state 2
                        // if it has no row yet, and both the caller and Core's message callback
                        // get the error. Code 22 only sets state 8 on the in-memory message and
                        // reports nothing.
                        private void handleUploadError(int errorCode, Message message, final CompletionCallback msgCompletionCallback) {

                            if (errorCode != 22) {
                                final MessageRepository messageRepository = DatabaseHub.messageRepository;
                                final Message oldMessage = messageRepository.getActiveMessageById(message.getMid());

                                if (oldMessage != null && oldMessage.getIsUploading() != 0) {
                                    oldMessage.setIsUploading(0);
                                    messageRepository.updateMessage(oldMessage);
                                }

                                if (oldMessage == null) {
                                    message.setIsUploading(2);
                                    messageRepository.insertMessage(message);
                                }

                                msgCompletionCallback.onError(errorCode);

                                if (null != Core.getMessageCallBack()) {
                                    Core.getMessageCallBack().onError(errorCode);
                                }

                            } else {
                                message.setIsUploading(8);
                            }


                        }

                        @Override
                        public void onDetailsLoaded(final String message_fileUrl, String localPath, String encodedImage, int fileSize) {
                            String message_encodedImage;
                            if (encodedImage == null || encodedImage.isEmpty()) {
                                message_encodedImage = message.getThumbImage();

                                if (message_encodedImage == null || message_encodedImage.isEmpty()) {
                                    JSONObject messageObject = JsonUtils.parseJsonObject(message.getMsgBody());
                                    if (messageObject != null) {
                                        JSONObject mediaObject = JsonUtils.parseJsonObject(messageObject.optString("media"));
                                        String imgString = messageObject.optString("thumb_image");
                                        if (!imgString.isEmpty()) {
                                            encodedImage = imgString;
                                        }
                                    }
                                    message_encodedImage = encodedImage;
                                }
                            } else {
                                message_encodedImage = encodedImage;
                            }

                            onUploadComplete(message, chat, message_fileUrl, message_encodedImage, fileSize, localPath, chatType, msgCompletionCallback, isAndroid);

                            if (listener != null) {
                                listener.onMessageSent(message);
                            }
                        }


                        @Override
                        public void onIdReceived(final String localUrl) {

                            final MessageDetail messageDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
                            messageDetail.getMedia().setDataTransferred(null);
                            messageDetail.getMedia().setProgressStatus(null);
                            messageDetail.getMedia().setLocalPath(localUrl);
                            final boolean pending = MediaTransfer.getInstance().isPending(message.getMid());
                            if (pending) {
                                messageDetail.getMedia().setIsUploading(6);
                                message.setIsUploading(6);
                            } else {
                                messageDetail.getMedia().setIsUploading(1);
                                message.setIsUploading(1);
                            }


                            if (message.getMsgType().equals("file")) {
                                String msgFileName = message.getFileName();
                                messageDetail.getMedia().setFileName(msgFileName);
                            }


                            message.setLocalPath(localUrl);
                            message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

                            final MessageRepository messageRepository = DatabaseHub.messageRepository;
                            // Read before the save, so an empty result means this message is the
                            // first one in the chat.
                            final List<Message> databaseMessages = messageRepository.getRecentMessages(chat.getId());

                            ChatHelper.saveMessage(message, chatType);// save message

                            insertStatuses(message, chatType, false);
                            chat.setDataBaseMessages(databaseMessages);

                            if (listener != null) {
                                listener.onMessageSent(message);
                            }

                            Logger.debug(TAG, "onLocalUrl message chatUser= " + message.getChatUser());
                            Logger.debug(TAG, "onLocalUrl message chat Id= " + chat.getId());
                            DatabaseHub.recentChatManager.addRecent(message.getMid(), message.getChatUser(), chatType, 0, message.getAllMessageInfo());// add to recent chat

                            // if chat does not exist
                            if (databaseMessages == null || databaseMessages.size() == 0) {
                                final List<Message> messageList = messageRepository.getRecentMessages(chat.getId());
                                final List<Message> nonNullMessages;


                                if (messageList != null) {
                                    nonNullMessages = new ArrayList<>();
                                    for (Message message : messageList) {
                                        if (message != null) {
                                            nonNullMessages.add(message);
                                        }
                                    }
                                } else {

                                    nonNullMessages = null;

                                }


                                final ServiceEnvelope serviceEnvelope = new ServiceEnvelope();
                                serviceEnvelope.event = new MessageSummary(chat.getId(), nonNullMessages);
                                serviceEnvelope.request = ServiceMessages.getMessages(chat);
                                postBusEvent(serviceEnvelope);

                            }

                        }

                        @Override
                        public void onError(final int errorCode) {

                            Logger.debug(TAG, "onError errorCode=" + errorCode);

                            // Errors are handled one second later on the main thread.
                            MainThread.INSTANCE.runDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    handleUploadError(errorCode, message, msgCompletionCallback);

                                }
                            }, 1000);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "sendMessage Exception");
            Logger.logException("Octochat", e);
            msgCompletionCallback.onError(ResultCodes.negOne);
        }
    }
    /**
     * Creates a broadcast list under a newly generated jid. A participant with an id is included
     * unless its stripped id equals this user's username. One without an id is included through
     * the chat jid built from its phone number, unless that number equals the username. On success
     * the caller receives the jid before the chat's id is set and the creation events and message
     * are written.
     */
    public void createBroadcastList(final BroadcastChat chat, final TextCallback callback) {

        final String jid = MessageHelper.generateJid();
        GroupManager groupManager = new GroupManager();
        List<String> contactList = new ArrayList<>();

        for (com.ixnenex.core.sample.model.Contact c : chat.getParticipants()) {
            final String userName = c.getId();
            final String number = c.getPhoneNumber();
            final String numberJid = MessageHelper.toChatJid(number);
            final String alias = AppPreferences.instance.getUsername();

            if (userName != null) {
                final String sId = MessageHelper.stripDomain(userName);

                if (sId != null && !sId.equals(alias)) {
                    contactList.add(userName);
                }
            } else if (number != null && !number.equals(alias) && numberJid != null) {
                contactList.add(numberJid);
            }
        }

        final List<String> userJids = contactList;
        groupManager.createNamedBroadcast(jid, chat.getTitle(), userJids, new CompletionCallback() {
            @Override
            public void onSuccess() {

                Contact contact = new Contact();
                contact.setJid(jid);
                contact.setNickName(chat.getTitle());

                // A non-null picture URL becomes its upload path; otherwise the image is stored as
                // "".
                if (chat.getPictureUrl() != null) {
                    final String url = MediaFileHelper.getUploadPath(Uri.parse(chat.getPictureUrl()), "image");
                    contact.setImage(url);
                } else {
                    contact.setImage("");
                }

                DatabaseHub.contactRepository.saveContact(contact, "broadcast");
                // Members are stored under the stripped jid, while the contact row keeps the full
                // jid.
                String chatUser = MessageHelper.stripDomain(jid);
                for (String userJid : userJids) {
                    DatabaseHub.groupUserManager.insertOrUpdateGroupUser(chatUser, userJid, "", "");
                }

                callback.onTextReceived(jid);

                chat.setId(jid);
                sendBroadcastCreated(chat);

                final Message message = MessageFactory.groupCreationMessage(jid, AppPreferences.instance.getOwnJid(), "Broadcast created");
                message.setIsDeleted(false);

                DatabaseHub.messageRepository.insertMessage(message);

                // The recent entry keeps the chat's own creation date and is stored with type
                // "groupchat".
                DatabaseHub.recentChatManager.addRecentWithDate(message.getMid(), jid, "groupchat", 0, message.getAllMessageInfo(), chat.getCreationDate());
                sendIncomingMessage(chat, message);

            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Creates a group in steps: upload the picture, create the group, set its profile, then add
     * participants in createGroupWithProfile. Titles shorter than four characters are rejected at
     * once with INVALID_TITLE: "Team" passes, "Dev" fails.
     */
    public void createGroup(final GroupChat chat, final StringResultCallback resultCallback) {

        if (chat.getTitle() == null || chat.getTitle().length() < 4) {

            resultCallback.onError(ResultCodes.INVALID_TITLE);
            return;
        }

        final GroupManager gm = new GroupManager();
        final String jid = MessageHelper.generateMixJid();

        uploadFile(chat.getPictureUrl(), new GroupImageUploadListener(this, gm, jid, chat, resultCallback));
    }

    /**
     * A broadcast is sent as one one-to-one message per recipient status row stored for its id,
     * each given the broadcast's body; every other type is sent once. A null message sends
     * nothing.
     */
    public void sendMessageToAll(Message message, CompletionCallback callback, boolean isAndroid) {
        Logger.debug(TAG, "sendMessage");

        if (message == null) {
            return;
        }

        Logger.debug(TAG, "sendMessage= " + message.getMid());

        if ("broadcast".equals(message.getChatType())) {

            final List<MsgStatus> list = DatabaseHub.messageStatusManager.getStatusesByBroadcast(message.getMid());
            final int size = list.size();

            for (int i = 0; i < size; i++) {
                final MsgStatus status = list.get(i);
                final Message msg = status.getMessage();
                msg.setMsgBody(message.getMsgBody());
                sendChatMessage(msg, callback, isAndroid);
            }

        } else {
            sendChatMessage(message, callback, isAndroid);
        }
    }

    /**
     * Leaves every group and deletes every broadcast found in the live roster list. pendingDeletes
     * holds one listener per jid, and success is reported when a delete empties the map. A failed
     * jid is only recorded in list; no error reaches the caller. With no rosters, or none of those
     * two types, success is reported at once.
     */
    public void deleteAllRosters(final CompletionCallback callback) {
        final HashMap<String, ChatDeleteListener> pendingDeletes = new HashMap<>();
        final List<String> list = new ArrayList<>();
        final List<Roster> rosters = DatabaseHub.contactRepository.getLiveRosters();

        if (rosters == null || rosters.size() == 0) {
            if (callback != null)
                callback.onSuccess();
            return;
        }

        final CompletionCallback dummyCallback = new CompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int errorCode) {
            }
        };

        final String jid = Core.INSTANCE.getJID();
        boolean cleared = false;

        for (Roster roster : rosters) {
            final String chatJid = roster.getJid();
            final String chatType = roster.getRosterType();
            Logger.debug("dev", "delete " + roster.getJid() + "-" + roster.getRosterType());

            if (chatType != null && (chatType.equalsIgnoreCase("groupchat") || chatType.equalsIgnoreCase("broadcast"))) {
                ChatDeleteListener innerListener = new ChatDeleteListener() {
                    @Override
                    public void onDeleted(final String responseString) {

                        pendingDeletes.remove(responseString);
                        if (pendingDeletes.size() == 0) {
                            if (callback != null)
                                callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(int errorCode, final String responseString) {
                        // if error, add jid to exception list
                        pendingDeletes.remove(responseString);
                        list.add(responseString);
                    }
                };

                pendingDeletes.put(chatJid, innerListener);
                cleared = true;

                switch (roster.getRosterType()) {
                    case "chat":
                        deleteChat(roster.getJid(), dummyCallback, innerListener);
                        break;
                    case "groupchat":
                        // Before leaving, an admin is passed on through transferAdminIfLast, using
                        // this user's jid as the one to skip.
                        transferAdminIfLast(roster, jid);
                        leaveGroup(roster.getJid(), dummyCallback, innerListener);
                        break;
                    case "broadcast":
                        deleteBroadcast(roster.getJid(), dummyCallback, innerListener);
                        break;
                    default:
                        break;
                }


            }
        }

        if (!cleared && callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Sends a receipt only when read receipts are on; on success the message is stored as "S" and
     * the change is posted. When receipts are off it reports success at once without touching the
     * row, so callback must be non-null in that case.
     */
    public void updateMessageStatus(final String chatUser, final String messageId, final String status, final CompletionCallback callback) {

        boolean readReceiptEnabled = new AccountManager().isReadReceiptEnabled();

        if (readReceiptEnabled) {

            final GroupManager gm = new GroupManager();
            gm.sendMessageExtension(chatUser, messageId, status, new CompletionCallback() {
                @Override
                public void onSuccess() {

                    Logger.debug(TAG, "message status onSuccess ");
                    DatabaseHub.messageRepository.updateMessageStatus(messageId, "S");
                    postBusEvent(ChatEvents.statusMessageReceived(chatUser, messageId, "S"));

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    Logger.logError(TAG, "message status "+"--->ErrorCode, sendMessageStatus: " + errorCode);
                    if (callback != null) {
                        callback.onError(errorCode);
                    }
                }
            });
        } else {
            callback.onSuccess();
        }
    }
    /**
     * Deletes the chat locally through MessageHelper first, then asks the server to delete its
     * messages for the given type, and passes that result on.
     */
    public void inviteMember(String messageType, String msgId, final CompletionCallback callback) {

        final GroupManager gm = new GroupManager();
        MessageHelper.deleteChat(msgId);

        gm.deleteAllChatMessages(messageType, msgId, new CompletionCallback() {
            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Parses the JSON back into a ChatMessage, fixes the one-to-one chat user to this server's
     * domain, and URL-encodes the body with "+" turned into "%20" ("a b" → "a%20b"). It sends only
     * when isAndroid is true: "chat" as a stanza, "groupchat" as a publish IQ. Other types and
     * isAndroid false send nothing and call no callback.
     */
    public void sendMessageToServer(String jsonMessageString, final CompletionCallback completionCallback, boolean isAndroid,boolean isDeleted) {
        Logger.debug(TAG, "sendMessageToServer:msg=" + jsonMessageString);

        final ChatMessage chatMessage = MessageFactory.createGson().fromJson(jsonMessageString, ChatMessage.class);
        final String chatUser = chatMessage.getChatUser();
        final String chatType_ = chatMessage.getChatType();

        if (chatUser != null && chatType_ != null && chatType_.equals("chat")) {
            final String alias_ = MessageHelper.stripDomain(chatUser);

            if (alias_ != null) {
                chatMessage.setChatUser(alias_ + "@" + Core.INSTANCE.getXmppDomainName());
            }
        }


        String msgBody = MediaBitmapUtils.urlEncode(chatMessage.getMsgBody()).replace("+", "%20");
        chatMessage.setMsgBody(msgBody);

        if (isAndroid) {

            if ("chat".equals(chatMessage.getChatType())) {
                String receipientId = "";
                String broadcastMessageId = "";
                final MsgStatus status = DatabaseHub.messageStatusManager.getStatusByMid(chatMessage.getMid());
                // A chat message that is one copy of a broadcast carries the broadcast id and the
                // stripped jid of the broadcast's chat. Otherwise both stay "", which
                // controllerSendMessage needs, as it calls isEmpty on the id.
                if (status != null && !TextUtils.isEmpty((broadcastMessageId=status.getBroadcastMsgId()))) {

                    receipientId = MessageHelper.stripDomain(DatabaseHub.messageRepository.getChatUserOfMessage(broadcastMessageId));
                } else {
                    broadcastMessageId = "";
                }

                controllerSendMessage(chatMessage, chatMessage.getMsgType(), receipientId, broadcastMessageId, completionCallback,isDeleted);

            } else if ("groupchat".equals(chatMessage.getChatType())) {
                controllerSendGroupMessage(chatMessage.getMsgType(), chatMessage, completionCallback,isDeleted);
            }
        }

    }

    /**
     * A null or empty array returns at once without calling the callback; otherwise the work runs
     * on the chat queue.
     */
    public void sendMessagesStatusAsync(final JSONArray jsonArray, final CompletionCallback callback) {

        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }

        QueueRegistry.chatQueue.execute(() -> sendMessagesStatus(jsonArray, callback));

    }

    /**
     * Deletes the server history of every recent chat first (deleteAllRecentsOnly), then deletes,
     * leaves or removes each one that remains by type. Success needs the pending map to be empty
     * and no error recorded. Each failure calls mainCallback.onError, so several errors give
     * several calls. With omitOwnedGroupChat, groups where this user still has a member row are
     * kept and counted as done.
     */
    public void deleteAllChats(final CompletionCallback mainCallback, final boolean omitOwnedGroupChat) {
        final HashMap<String, ChatDeleteListener> pendingDeletes = new HashMap<>();
        final List<String> list = new ArrayList<>();

        deleteAllRecentsOnly(new CompletionCallback() {
            @Override
            public void onSuccess() {
                final List<Recent> recentList = DatabaseHub.recentChatManager.getRecents();
                if (recentList == null || recentList.size() == 0) {
                    if (mainCallback != null) {
                        mainCallback.onSuccess();
                    }
                    return;
                }

                final CompletionCallback dummyCallback = new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                };

                for (final Recent recent : recentList) {
                    final String jid = recent.getJid();
                    Logger.debug(TAG, "delete " + recent.getJid() + "-");

                    String chatType = recent.getChatType();

                    // A recent with no chat type takes it from its roster, looked up by jid if not
                    // attached; without a roster it stays null and fails below.
                    if (chatType == null || chatType.isEmpty()) {
                        Logger.logError(TAG, "chatType is null!!!");
                        Roster roster = recent.getRoster();

                        if (roster == null) {
                            roster = DatabaseHub.contactRepository.findRoster(jid);
                        }

                        if (roster != null) {
                            chatType = roster.getRosterType();
                            recent.setChatType(chatType);
                        } else {
                            Logger.logError(TAG, "No roster in db!");
                        }
                    }

                    ChatDeleteListener innerListener = new ChatDeleteListener() {
                        @Override
                        public void onDeleted(final String responseString) {

                            pendingDeletes.remove(responseString);
                            if (pendingDeletes.size() == 0 && list.size() == 0 && mainCallback != null) {
                                mainCallback.onSuccess();
                            }
                        }

                        @Override
                        public void onError(int errorCode, final String responseString) {
                            // if error, add jid to exception list
                            pendingDeletes.remove(responseString);
                            list.add(responseString);
                            if (mainCallback != null) {

                                mainCallback.onError(errorCode);
                            }
                        }
                    };

                    // A chat whose type cannot be found is reported as an error at once and never
                    // enters the pending map.
                    if (chatType == null) {
                        innerListener.onError(ResultCodes.negOne, jid);
                        continue;
                    }
                    pendingDeletes.put(jid, innerListener);

                    switch (chatType) {
                        case "chat":
                            deleteChat(jid, dummyCallback, innerListener);
                            break;
                        case "groupchat":

                            if (!omitOwnedGroupChat) {
                                leaveGroup(jid, dummyCallback, innerListener);
                            } else {

                                GroupUser groupUser = DatabaseHub.groupUserManager.findUser(jid, AppPreferences.instance.getOwnJid());

                                // not a member of the group: leave it, otherwise keep it
                                if (groupUser == null) {
                                    leaveGroup(jid, dummyCallback, innerListener);
                                } else
                                {
                                    innerListener.onDeleted(jid);
                                }
                            }

                            break;
                        case "broadcast":
                            deleteBroadcast(jid, dummyCallback, innerListener);
                            break;
                        default:
                            break;
                    }
                }

            }

            @Override
            public void onError(int errorCode) {
                mainCallback.onError(errorCode);
            }
        });
    }
    private static void postResponse(ServiceEnvelope bus) {
        BusSingleton.INSTANCE.postResponse(bus);
    }

    private void markSeen(String chatUser) {
        markMessagesSeen(chatUser);
    }

    /**
     * Bus posts always happen on the main thread, whatever thread the calling callback ran on.
     */
    private void postBusEvent(final ServiceEnvelope bus) {
        MainThread.INSTANCE.run(new Runnable() {
            @Override
            public void run() {
                postResponse(bus);
            }
        });
    }
    /**
     * Resets group recents first, then GroupExitAllListener exits every stored group and reports
     * the result lists.
     */
    public void exitAllGroups(final ListsCallback callback) {
        deleteRecents(true, new GroupExitAllListener(this,callback));
    }

    public void deleteAllChatsWithDefault(CompletionCallback callback) {
        deleteAllChats(callback, false);
    }

    public void deleteAllRecentsOnly(CompletionCallback callback) {
        deleteRecents(false, callback);
    }

    /**
     * Runs markMessagesSeen on the shared chat queue instead of the caller's thread.
     */
    public void markMessagesSeenAsync(final String chatUser) {
        QueueRegistry.chatQueue.execute(() -> markSeen(chatUser));
    }

    /**
     * dispatchMessage with no MessageSentListener.
     */
    public void sendMessageNoListener(final Message message, AChat chat, String messageType, String chatType_, CompletionCallback msgCompletionCallback, boolean isAndroid) {
    dispatchMessage(message,chat,messageType,chatType_,msgCompletionCallback,isAndroid, null);
    }

    /**
     * Sends an already-saved message through sendMessageToAll with isAndroid set to true; nothing
     * is written locally.
     */
    public void sendMessage(final Message message, final CompletionCallback msgCompletionCallback) {
        sendMessageToAll(message,msgCompletionCallback,true);
    }
}
