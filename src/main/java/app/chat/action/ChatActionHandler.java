/*
 * Serves chat requests that arrive as ServiceMessage objects. handleAction stores the request and
 * its ActionCallback, switches on the action string and unpacks arguments from the request's
 * Bundle, mapping chat, message and contact bundles to model objects. It then calls one public
 * method per action. Most of those methods delegate to a new ChatController, to ChatLoader or to a
 * DatabaseHub manager, passing an anonymous callback whose success or error path calls a private
 * reply helper. Each helper wraps an event in a ServiceEnvelope tagged with the stored request, so
 * replies can arrive later, on whatever thread the delegate's callback runs. Membership changes
 * and admin promotion first check the current user's admin flag in the local group-user table and
 * report -4 when that check fails.
 */
package app.chat.action;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import app.account.ChatLoader;
import app.account.ParticipantHelper;
import app.bundle.ChatBundleMapper;
import app.bundle.ContactBundleMapper;
import app.bundle.MessageBundleMapper;
import app.callback.ChatListCallback;
import app.callback.CompletionCallback;
import app.callback.ContactPairsCallback;
import app.callback.NameCallback;
import app.callback.ParticipantListCallback;
import app.callback.StatusCallback;
import app.callback.StringResultCallback;
import app.callback.TextCallback;
import app.chat.XmppMessageHandler;
import app.chat.mapping.ChatMapper;
import app.chat.mapping.MessageMapper;
import app.chat.send.ChatController;
import app.contacts3.DatabaseHub;
import app.contacts3.GroupUserManager;
import app.error.DebugLog;
import app.event.ChatItem;
import app.event.ChatList;
import app.event.ErrorResponse;
import app.event.HeaderItem;
import app.event.MessageSummary;
import app.event.ParticipantList;
import app.event.StatusDetailItem;
import app.event.TextItem;
import app.action.ActionHandler;
import app.json.JsonUtils;
import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.sample.model.MessageStatusDetail;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Participant;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActionHandler implements ActionHandler {
    private static final String TAG = "a";
    /**
     * Both fields are overwritten by every handleAction call and read by each reply helper at send
     * time. A handler must therefore receive handleAction before any public method that replies.
     * One instance also serves one outstanding request: an asynchronous reply that fires after a
     * newer handleAction call carries the newer request.
     */
    private ActionCallback callback = null;
    private ServiceMessage request;

    /**
     * The reply helpers differ only in the event they wrap. replyChatId, replyAdminId and
     * replyStatusSent all send a TextItem holding a single string.
     */
    private void replyChatId(String chatId) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new TextItem(chatId);
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    /**
     * Sends the stored preference back as a HeaderItem keyed by chat id and preference key, with
     * jsonVal exactly as AppPreferences returned it.
     */
    private void replyChatPreference(String chatId, String key, String jsonVal) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new HeaderItem(chatId, key, jsonVal);
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    private void replyChatList(List<AChat> chats) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new ChatList(chats);
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    private void replyChat(AChat chat) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new ChatItem(chat);
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    /**
     * Wraps a numeric result code in an ErrorResponse. Codes come from ChatController or
     * ChatLoader callbacks, from ResultCodes, or are the -4 used when the admin check fails.
     */
    private void replyError(int code) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new ErrorResponse(code);
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    private void replyParticipants(List<Participant> participants) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new ParticipantList(participants);
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    private void replyAdminId(String userId) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new TextItem(userId);
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    private void replyStatusSent(String result) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new TextItem(result);
        envelope.request = request;
        callback.sendResponse(envelope);

    }

    private void replyMessageStatus(String result, MessageStatusDetail statusDetail) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new StatusDetailItem(result, statusDetail);
        envelope.request = request;
        callback.sendResponse(envelope);

    }

    private void replyMessages(String chatId, List<Message> messages) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new MessageSummary(chatId, messages);
        envelope.request = request;
        callback.sendResponse(envelope);

    }

    /**
     * Signals success with nothing to return: the envelope carries only the request and leaves
     * event unset.
     */
    private void replyOk() {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = request;
        callback.sendResponse(envelope);
    }

    @Override
    public void handleAction(ServiceMessage request, ActionCallback callback) {
        // Request and callback are stored before dispatch so that every reply helper, including
        // ones fired later from asynchronous callbacks, tags its response with this request. An
        // action string that matches no case sends no reply.
        this.request = request;
        this.callback = callback;
        switch (request.action) {
            case "clearAllChatMessages": {
                // ARG_CHAT holds a Bundle that ChatBundleMapper turns into an AChat, and the
                // called methods branch on its runtime subtype with instanceof.
                Bundle bundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(bundle);
                clearChatMessages(chat);
                break;
            }
            case "dearchiveAllChat":
                dearchiveAllChats();
                break;
            case "updateChatList":
                updateChatList();
                break;
            case "archiveAllChats":
                archiveAllChats();
                break;
            case "exitGroupChat": {
                Bundle bundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(bundle);
                exitGroupChat(chat);
                break;
            }
            case "deleteGroup": {
                String groupId = request.arguments.getString("ARG_GROUP_ID");
                deleteGroup(groupId);
                break;
            }
            case "messagesSendStatus": {
                String rawMessages = request.arguments.getString("ARG_MESSAGE");
                try {
                    // Here ARG_MESSAGE is a JSON array string. An empty array sends nothing, and
                    // unparsable text is logged through DebugLog with no reply to the caller.
                    JSONArray jsonChat = new JSONArray(rawMessages);
                    if (jsonChat.length() > 0) sendMessagesStatus(jsonChat);
                } catch (JSONException e) {
                    DebugLog.logError(e);
                }
                break;
            }
            case "getMessageStatusDetail": {
                String msgId = request.arguments.getString("ARG_MESSAGE_ID");
                loadMessageStatus(msgId);
                break;
            }
            case "removeContactsFromChat": {
                // Contact bundles pass through two mappers, ContactBundleMapper and then
                // MessageMapper.toContacts, to reach the Contact model that the membership methods
                // take.
                ArrayList<Bundle> bundles = request.arguments.getParcelableArrayList("ARG_CONTACTS");
                List<Contact> contacts = MessageMapper.toContacts(ContactBundleMapper.fromBundleList(bundles));
                AChat chat = ChatBundleMapper.chatFromBundle(request.arguments.getBundle("ARG_CHAT"));
                // Passing null makes removeContacts fall back to its own callback, which replies
                // OK or the error code.
                removeContacts(chat, contacts, null);
                break;
            }
            case "addContactsInChat": {
                ArrayList<Bundle> bundles = request.arguments.getParcelableArrayList("ARG_CONTACTS");
                List<Contact> contacts = MessageMapper.toContacts(ContactBundleMapper.fromBundleList(bundles));
                AChat chat = ChatBundleMapper.chatFromBundle(request.arguments.getBundle("ARG_CHAT"));
                addContacts(chat, contacts);
                break;
            }
            case "sendStatus": {
                Bundle chatBundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(chatBundle);
                Bundle messageBundle = request.arguments.getBundle("ARG_MESSAGE");
                Message message = MessageBundleMapper.buildMessageFromBundle(messageBundle);
                String status = request.arguments.getString("ARG_STATUS");
                // The raw ARG_STATUS string is converted to a receipt label by MessageMapper
                // before it is sent.
                String receipt = MessageMapper.getReceiptLabel(status);
                sendMessageStatus(chat, message, receipt);
                break;
            }
            case "sendGoneStatus": {
                String jid = request.arguments.getString("ARG_TO_USER");
                String chatType = request.arguments.getString("ARG_CHAT_TYPE");
                sendGoneStatus(jid, chatType);
                break;
            }
            case "getMediaMessages": {
                String chatId = request.arguments.getString("ARG_ID");
                loadMediaMessages(chatId);
                break;
            }
            case "getAllChats":
                loadAllChats();
                break;
            case "getAllArchivedChats":
                loadArchivedChats();
                break;
            case "getMessages": {
                Bundle bundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(bundle);
                loadChatMessages(chat);
                break;
            }
            case "getGroupParticipants": {
                String groupId = request.arguments.getString("ARG_GROUP_ID");
                loadGroupParticipants(groupId);
                break;
            }
            case "createChat": {
                Bundle arg = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(arg);
                createChat(chat);
                break;
            }
            case "updateChatInfo": {
                Bundle arg = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(arg);
                updateChatInfo(chat);
                break;
            }
            case "sendComposingStatus": {
                Bundle chatBundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(chatBundle);
                boolean status = request.arguments.getBoolean("ARG_COMPOSING");
                sendComposingStatus(chat, status);
                break;
            }
            case "muteUnmuteChat": {
                Bundle bundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(bundle);
                boolean payload = request.arguments.getBoolean("ARG_MUTE");
                // A chat bundle that maps to null is dropped without any reply. The archiveChat
                // and dearchiveChat cases below do the same.
                if (chat != null) muteChat(chat, payload);
                break;
            }
            case "updateSeenMessages": {
                String chat = request.arguments.getString("ARG_CHAT");
                updateSeenMessages(chat);
                break;
            }
            case "archiveChat": {
                Bundle chatBundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(chatBundle);
                if (chat != null) archiveChat(chat);
                break;
            }
            case "dearchiveChat": {
                Bundle chatBundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(chatBundle);
                if (chat != null) dearchiveChat(chat);
                break;
            }
            case "deleteMessage": {
                Bundle chatBundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(chatBundle);
                String id = request.arguments.getString("ARG_ID");
                deleteMessage(chat, id);
                break;
            }
            case "makeAdmin": {
                // Despite the local name, this value is the group id, passed as makeAdmin's first
                // parameter. The member to promote travels under ARG_ID.
                String userId = request.arguments.getString("ARG_GROUP_ID");
                String id = request.arguments.getString("ARG_ID");
                makeAdmin(userId, id);
                break;
            }
            case "getChatNotificationPreference": {
                String userId = request.arguments.getString("ARG_ID");
                String key = request.arguments.getString("ARG_NOTIFICATION_SETTINGS_KEY");
                loadChatNotificationPreference(userId, key);
                break;
            }
            case "updateChatNotificationPreference": {
                String id = request.arguments.getString("ARG_ID");
                String key = request.arguments.getString("ARG_NOTIFICATION_SETTINGS_KEY");
                String value = request.arguments.getString("ARG_NOTIFICATION_SETTINGS_VALUE");
                updateChatNotification(id, key, value);
                break;
            }
            case "deleteMessages": {
                Bundle bundle = request.arguments.getBundle("ARG_CHAT");
                AChat chat = ChatBundleMapper.chatFromBundle(bundle);
                ArrayList<String> ids = request.arguments.getStringArrayList("ARG_IDS");
                deleteMessages(chat, ids);
                break;
            }
            case "updateGroupParticipants": {
                String groupId = request.arguments.getString("ARG_GROUP_ID");
                updateGroupParticipants(groupId);
                break;
            }
            case "deleteAllChats":
                deleteAllChats();
                break;
            case "clearAllChatsMessages":
                clearAllChatsMessages();
                break;
            case "sendEmail":
                String to = request.arguments.getString("ARG_SEND_EMAIL");
                sendEmail(to);
                break;

        }
    }

    /**
     * Returns early on a null or empty array, repeating the length check in handleAction so the
     * method also holds up when called directly. A success sends no envelope, while an error code
     * is replied.
     */
    public void sendMessagesStatus(JSONArray jsonChat) {
        if (jsonChat == null || jsonChat.length() == 0)
            return;

        new ChatController().sendMessagesStatusAsync(jsonChat, new CompletionCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void updateChatInfo(AChat chat) {
        CompletionCallback completionCallback = new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        };
        // A group chat is pushed as a Profile: the id becomes the jid, the title the nick name,
        // the picture URL the image and the group description the status. A broadcast list is
        // resubmitted whole through createBroadcast. Any other chat type calls nothing and sends
        // no reply.
        if (chat instanceof GroupChat) {
            final Profile profile = new Profile();
            profile.setJid(chat.getId());
            profile.setNickName(chat.getTitle());
            profile.setImage(chat.getPictureUrl());
            profile.setStatus(((GroupChat) chat).getDescription());
            new ChatController().updateProfile(profile, completionCallback);
        } else if (chat instanceof BroadcastChat) {
            new ChatController().createBroadcast((BroadcastChat) chat, completionCallback);
        }
    }

    public void updateChatNotification(String groupJid, String key, String value) {
        // Preferences are stored per chat under the key chat_<id>_<key>; for example, id g1 and
        // key sound give chat_g1_sound. loadChatNotificationPreference reads the same pattern, so
        // the two methods must change together.
        AppPreferences.instance.putString("chat_" + groupJid + "_" + key, value);
        replyOk();
    }

    public void addContacts(AChat chat, List<Contact> contacts) {
        // Public entry point that hands addContactsToChat a callback answering the stored request
        // with OK or the error code.
        addContactsToChat(chat, contacts, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void addContactsToChat(AChat chat, List<Contact> contacts, CompletionCallback completionCallback) {
        // A null callback is replaced by one that replies OK or the error, so a caller can pass
        // null to get the standard reply.
        if (completionCallback == null)
            completionCallback = new CompletionCallback() {
                @Override
                public void onSuccess() {
                    replyOk();
                }

                @Override
                public void onError(int code) {
                    replyError(code);
                }
            };
        final CompletionCallback finalCompletionCallback = completionCallback;
        String groupJID = chat.getId();
        String myJID = AppPreferences.instance.getOwnJid();
        GroupUserManager userManager = DatabaseHub.groupUserManager;
        // The permission test below works like this. If a membership row exists, its admin flag
        // decides. With no row, only a non-group chat passes. So a broadcast with no row proceeds,
        // a group with no row or a non-admin row fails with -4, and a group where the user is
        // admin proceeds.
        GroupUser admin = userManager.findUser(groupJID, myJID);
        // Only group admins may change the member list
        if (admin != null ? admin.getIsAdmin() : !(chat instanceof GroupChat)) {
            if (chat instanceof GroupChat) {
                new ChatController().addGroupParticipants((GroupChat) chat, contacts, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        // After ChatController accepts the change, the local member table is
                        // updated. Each contact id is split by MessageHelper.toChatPair and its
                        // second part is stored as a member with the values n and an empty string.
                        // An empty contact list skips the loop.
                        if (contacts.size() > 0) {
                            String groupJid = chat.getId();
                            for (Contact contact : contacts) {
                                String contactId = MessageHelper.toChatPair(contact.getId()).second;
                                DatabaseHub.groupUserManager.insertOrUpdateGroupUser(groupJid, contactId, "n", "");
                            }
                        }
                        // The caller hears success only after the local rows are written.
                        finalCompletionCallback.onSuccess();
                    }

                    @Override
                    public void onError(int code) {
                        finalCompletionCallback.onError(code);
                    }
                });
            } else if (chat instanceof BroadcastChat) {
                // Broadcast additions go straight to ChatController with the caller's callback and
                // touch no local member rows.
                new ChatController().addBroadcastRecipients((BroadcastChat) chat, contacts, finalCompletionCallback);
            }
        } else {
            finalCompletionCallback.onError(-4);
        }
    }


    public void archiveAllChats() {
        // Archiving runs synchronously through the recent-chat manager, and OK is replied right
        // after it.
        DatabaseHub.recentChatManager.archiveAll();
        replyOk();
    }

    public void archiveChat(AChat chat) {
        DatabaseHub.recentChatManager.archiveChat(chat.getId());
        replyOk();
    }

    public void createChat(AChat chat) {
        // Group and broadcast creation reply with the id string that ChatController returns. A
        // plain one-to-one chat is instead recorded through addRecent.
        if (chat instanceof GroupChat) {
            new ChatController().createGroup((GroupChat) chat, new StringResultCallback() {
                @Override
                public void onStringReceived(String result) {
                    replyChatId(result);
                }

                @Override
                public void onError(int code) {
                    replyError(code);
                }
            });
        } else if (chat instanceof BroadcastChat) {
            new ChatController().createBroadcastList((BroadcastChat) chat, new TextCallback() {
                @Override
                public void onTextReceived(String result) {
                    replyChatId(result);
                }

                @Override
                public void onError(int code) {
                    replyError(code);
                }
            });
        } else if (chat instanceof Chat) {
            Contact self = ((Chat) chat).getContact();
            // Nothing is created when the chat id, its contact or the contact's id is missing.
            if (chat.getId() == null || self == null || self.getId() == null) {
                return;
            }
            //we need to see if this contact has mobile number
            //if it does, let's create this chat
            String mobileNumber = self.getMobileNumber();
            // Falls back to Core's phone lookup, using the JID with its domain stripped, when the
            // contact has no number or when ContactManager finds the number identical to the JID.
            // For example, a contact with an empty stored number gets the number Core returns. If
            // that is also empty or identical to the JID, the else branch below only logs.
            if (mobileNumber == null || mobileNumber.isEmpty()
                    || ContactManager.INSTANCE.isNumberAndJIDIdentical(chat.getId(), mobileNumber))
                mobileNumber = Core.INSTANCE.getPhoneNumberWithUsername(MessageHelper.stripDomain(chat.getId()));
            if (mobileNumber != null && !mobileNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(chat.getId(), mobileNumber)) {
                // The number is stored with the recent as stanza JSON of the form body containing
                // mobile_number, together with the chat type chat and 0.
                JSONObject stanzaObj = new JSONObject();
                JSONObject bodyObj = new JSONObject();
                JsonUtils.putObject(stanzaObj, "body", bodyObj);
                JsonUtils.putString(bodyObj, "mobile_number", mobileNumber);
                DatabaseHub.recentChatManager.addRecent(chat.getId(), ((Chat) chat).getContact().getId(), "chat", 0, stanzaObj.toString());
            } else {
                Logger.debug(TAG, "ALERT!!! creating chat without mobile number!!");
            }
        }
    }

    public void dearchiveChat(AChat chat) {
        // Maps the chat subtype to the type string the recent-chat manager uses: GroupChat becomes
        // groupchat and BroadcastChat becomes broadcast. Bot and channel chats return early, and
        // any other subtype stays chat.
        String type = "chat";
        if (chat instanceof GroupChat) type = "groupchat";
        else if (chat instanceof BroadcastChat) type = "broadcast";
        else if (chat instanceof BotChat) {
            // Bot and channel chats are not stored as recents
            replyOk();
            return;
        } else if (chat instanceof ChannelChat) {
            replyOk();
            return;
        }
        DatabaseHub.recentChatManager.updateRecentWithArchive("", chat.getId(), type, 0, 0, true, true);
        replyOk();
    }

    public void deleteGroup(String groupId) {
        // Goes through deleteChat, so the id's roster or recent type, not the action name, decides
        // which ChatController call runs.
        deleteChat(groupId, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void deleteChat(String id, CompletionCallback completionCallback) {
        // The roster entry takes priority. A groupchat roster type leaves the group, broadcast
        // deletes the list, and any other roster type deletes a one-to-one chat.
        Roster item = DatabaseHub.contactRepository.findRoster(id);
        // Without a roster entry the chat type is taken from the recent entry
        if (item == null) {
            // Each of the three recent types maps to its own call. A recent of any other type
            // calls nothing, so the callback is never invoked. When no recent exists at all,
            // ResultCodes.six is reported, provided a callback was given.
            Recent recent = DatabaseHub.recentChatManager.findRecent(id);
            if (recent != null) {
                if ("chat".equals(recent.getChatType())) {
                    new ChatController().deleteChatSimple(id, completionCallback);
                } else if ("groupchat".equals(recent.getChatType())) {
                    new ChatController().leaveGroupSimple(id, completionCallback);
                } else if ("broadcast".equals(recent.getChatType())) {
                    new ChatController().deleteBroadcastSimple(id, completionCallback);
                }
            } else {
                if (completionCallback != null) {
                    completionCallback.onError(ResultCodes.six);
                }
            }
            return;
        }
        if ("groupchat".equals(item.getRosterType())) {
            new ChatController().leaveGroupSimple(id, completionCallback);
        } else if ("broadcast".equals(item.getRosterType())) {
            new ChatController().deleteBroadcastSimple(id, completionCallback);
        } else {
            new ChatController().deleteChatSimple(id, completionCallback);
        }
    }

    public void loadArchivedChats() {
        // Only the loaded-list method is overridden here, so the only reply produced is a
        // ChatList.
        new ChatController().loadArchivedChats(new ChatListCallback() {
            @Override
            public void onChatsLoaded(List<AChat> chats) {
                replyChatList(chats);
            }
        });
    }

    public void loadChatNotificationPreference(String chatId, String key) {
        // Uses the same chat_<id>_<key> key as updateChatNotification and reads the value back
        // through getJsonString.
        String settings = AppPreferences.instance.getJsonString("chat_" + chatId + "_" + key);
        replyChatPreference(chatId, key, settings);
    }

    public void loadGroupParticipants(String chatJid) {
        // ParticipantHelper fetches the member list for the group JID, and the list is replied as
        // a ParticipantList or the error code is replied.
        ParticipantHelper.fetchParticipants(chatJid, new ParticipantListCallback() {
            @Override
            public void onParticipantsLoaded(List<Participant> participants) {
                replyParticipants(participants);
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void loadAllChats() {
        // The Date is captured before loading starts and is handed to Logger.toDate with a label
        // once the chats arrive.
        final Date date = new Date();
        ChatLoader.loadRecentChats(new ChatLoader.ChatsCallback() {
            @Override
            public void onChatsLoaded(List<AChat> aChats) {
                Logger.toDate(date, "RepositoryChat:getAllChats");
                // The reply is posted as a Runnable through MainThread.INSTANCE.run; this is the
                // only reply in this handler routed that way.
                MainThread.INSTANCE.run(new Runnable() {
                    @Override
                    public void run() {
                        replyChatList(aChats);
                    }
                });
            }
        });
    }

    public void makeAdmin(String groupId, String contactId) {

        StatusCallback statusCallback = new StatusCallback() {
            @Override
            public void onStatusReceived(String userId) {
                replyAdminId(userId);
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        };
        GroupUserManager gum = DatabaseHub.groupUserManager;
        String currentJid = Core.INSTANCE.getJID();
        // Unlike the membership methods, this reads the current user from Core.INSTANCE.getJID. A
        // missing row counts as not admin whatever the chat type, so a user with no row in the
        // group always gets -4.
        GroupUser user = gum.findUser(groupId, currentJid);
        boolean isAdmin = user != null && user.getIsAdmin();
        if (!isAdmin)
            statusCallback.onError(-4);
        else
            new ChatController().addGroupMember(groupId, contactId, statusCallback);

    }

    public void loadMessageStatus(String chatId) {
        // The parameter carries a message id (handleAction passes ARG_MESSAGE_ID), copied to a
        // final local for use in the callback. Read and delivery lists hold pairs of contact and
        // time; they are wrapped together in a MessageStatusDetail and replied with that id.
        final String msgId = chatId;
        new ChatController().loadMessageStatuses(chatId, new ContactPairsCallback() {
            @Override
            public void onPairsLoaded(List<Pair<Contact, Date>> reads, List<Pair<Contact, Date>> deliveries) {
                MessageStatusDetail statusDetail = new MessageStatusDetail();
                statusDetail.setReads(reads);
                statusDetail.setDeliveries(deliveries);
                replyMessageStatus(msgId, statusDetail);
            }
        });
    }

    public void sendGoneStatus(String from, String chatType) {
        // Delegates to ChatLoader.awaitMessageStatus with the target JID and chat type, then
        // replies with the name string its callback yields as a TextItem, or with the error code.
        ChatLoader.awaitMessageStatus(from, chatType, new NameCallback() {
            @Override
            public void onNameReceived(String name) {
                replyStatusSent(name);
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void sendComposingStatus(AChat chat, boolean composing) {
        // Forwards the chat and the composing flag to ChatController.clearChatHistory and replies
        // OK or the error code.
        new ChatController().clearChatHistory(chat, composing, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void sendMessageStatus(AChat chat, Message message, String status) {
        final Message msg = message;
        // A null message returns at once with no reply.
        if (msg == null)
            return;
        // Only the message's group-chat sender and message id reach ChatController, together with
        // the receipt label. On success the reply carries the message id.
        new ChatController().updateMessageStatus(msg.getGroupChatSender(), msg.getMid(), status, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyStatusSent(msg.getMid());
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void updateChatList() {
        // Calls ChatController.resetAllChats and logs under TAG which outcome is about to be
        // replied.
        new ChatController().resetAllChats(new CompletionCallback() {
            @Override
            public void onSuccess() {
                Logger.debug(TAG, "Sending Success, on updateChatList");
                replyOk();
            }

            @Override
            public void onError(int code) {
                Logger.debug(TAG, "Sending Error, on updateChatList");
                replyError(code);
            }
        });
    }

    public void updateGroupParticipants(String groupId) {
        // Passes the group id to ChatController.removeGroup and replies OK or the error code.
        new ChatController().removeGroup(groupId, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void updateSeenMessages(String chatJid) {
        // A null JID is ignored. Otherwise marking runs through the async ChatController call, and
        // no reply is sent in either case.
        if (chatJid == null) {
            return;
        }
        new ChatController().markMessagesSeenAsync(chatJid);
    }

    public void clearChatMessages(AChat chat) {
        // Passes the chat type from ChatMapper.chatTypeOf and the chat id to
        // ChatController.inviteMember. On success it replies with the same chat as a ChatItem
        // rather than a bare OK. The chat must be non-null, because getId is called unguarded.
        new ChatController().inviteMember(ChatMapper.chatTypeOf(chat), chat.getId(), new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyChat(chat);
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void clearAllChatsMessages() {
        // Calls ChatController.deleteAllRecentsOnly and replies OK or the error code.
        new ChatController().deleteAllRecentsOnly(new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void sendEmail(String message) {
        CompletionCallback completionCallback = new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        };
        // The ARG_SEND_EMAIL string is passed unchanged to MessageHelper.loadMessages, which
        // reports through the OK-or-error callback built above.
        MessageHelper.loadMessages(message, completionCallback);
    }

    public void dearchiveAllChats() {
        new ChatController().loadArchivedChats(new ChatListCallback() {
            @Override
            public void onChatsLoaded(List<AChat> aChats) {
                // Updates the recent entry of every archived chat. Only GroupChat and
                // BroadcastChat get their own type; any other subtype is written as chat. An empty
                // archive skips the loop and still replies OK, and the reply waits until every
                // update has run.
                for (AChat item : aChats) {
                    String type = "chat";
                    if (item instanceof GroupChat) type = "groupchat";
                    else if (item instanceof BroadcastChat) type = "broadcast";
                    DatabaseHub.recentChatManager.updateRecent("", item.getId(), type, 0, 0, true);
                }
                replyOk();
            }
        });
    }

    public void deleteAllChats() {

        // The false flag is passed unchanged to ChatController.deleteRecents, which reports
        // through the OK-or-error reply.
        new ChatController().deleteRecents(false, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void deleteMessage(AChat chat, String messageId) {
        // Sends the chat type and a single message id to ChatController.removeGroupMember.
        // deleteMessages below does the same for a list of ids through removeGroupMembers.
        new ChatController().removeGroupMember(ChatMapper.chatTypeOf(chat), messageId, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void deleteMessages(AChat chat, List<String> ids) {
        new ChatController().removeGroupMembers(ChatMapper.chatTypeOf(chat), ids, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }


    public void exitGroupChat(AChat chat) {
        // Exits the group identified by the chat id through ChatController.exitGroup. The chat
        // must be non-null, because getId is called unguarded.
        new ChatController().exitGroup(chat.getId(), new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        });
    }

    public void loadMediaMessages(String chatId) {
        List<Message> messages = null;
        List<Message> list = DatabaseHub.messageRepository.getLocalMediaMessages(chatId);
        // A null result from the repository is replied as a null list, while a non-null result
        // yields a filtered list that may be empty. Example: an image with a local path, a text
        // message and a video without a local path reduce to just the image.
        if (list != null) {
            messages = new ArrayList<>();
            for (Message msg : list) {
                if (msg != null && isMediaMessage(msg) && msg.getLocalPath() != null)
                    messages.add(msg);
            }
        }
        replyMessages(chatId, messages);
    }

    public void loadChatMessages(AChat chat) {
        List<Message> messages = null;
        // Same null handling as loadMediaMessages, but only null entries are dropped, and the
        // reply is keyed by the chat's id.
        List<Message> list = DatabaseHub.messageRepository.getRecentMessages(chat.getId());
        if (list != null) {
            messages = new ArrayList<>();
            for (Message msg : list) {
                if (msg != null)
                    messages.add(msg);
            }
        }
        replyMessages(chat.getId(), messages);
    }

    public boolean isMediaMessage(Message item) {
        // Matches four type names ignoring case, so IMAGE and Audio both count. A null type is not
        // media.
        String type = item.getMsgType();
        return type != null &&
                (type.equalsIgnoreCase("image") ||
                        type.equalsIgnoreCase("video") ||
                        type.equalsIgnoreCase("file") ||
                        type.equalsIgnoreCase("audio")
                );
    }

    public void removeContacts(AChat chat, List<Contact> contacts, CompletionCallback completionCallback) {
        // Built up front because it serves two roles: the fallback when the caller passes null,
        // and the receiver of -4 when the permission test fails.
        CompletionCallback finalCompletionCallback = new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        };
        if (completionCallback == null)
            completionCallback = finalCompletionCallback;
        GroupUserManager userManager = DatabaseHub.groupUserManager;
        String userId = AppPreferences.instance.getOwnJid();
        GroupUser admin = userManager.findUser(chat.getId(), userId);
        // Same permission test as addContactsToChat. When a row exists, the user's admin flag
        // decides; without a row, only non-group chats pass.
        if (admin != null ? admin.getIsAdmin() : !(chat instanceof GroupChat)) {
            if (chat instanceof GroupChat) {
                CompletionCallback finalCompletionCallback1 = completionCallback;
                new ChatController().removeGroupParticipants((GroupChat) chat, contacts, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        // After ChatController removes the members, each contact with a local
                        // membership row has that row deleted, and the XMPP client's message
                        // observer, when there is one, is called with the group and contact ids.
                        // Contacts without a row are skipped.
                        if (contacts.size() > 0) {
                            String groupJid = chat.getId();
                            for (Contact contact : contacts) {
                                String contactId = contact.getId();
                                GroupUserManager groupUsers = DatabaseHub.groupUserManager;
                                GroupUser user = groupUsers.findByJidAndUser(groupJid, contactId);
                                if (user != null) {
                                    XmppMessageHandler msgObserver = XMPPClient.INSTANCE.getMsgObserver();
                                    groupUsers.deleteMembership(groupJid, contactId);
                                    if (msgObserver != null) msgObserver.onGroupUserAdded(groupJid, contactId);
                                }
                            }
                        }
                        // The chosen callback fires only after every contact's local row has been
                        // handled.
                        finalCompletionCallback1.onSuccess();
                    }

                    @Override
                    public void onError(int code) {
                        finalCompletionCallback1.onError(code);
                    }
                });
            } else if (chat instanceof BroadcastChat) {
                Log.i("", "removeContactsFromChat: ");
                // Broadcast removals go straight to ChatController with the chosen callback and
                // touch no local member rows.
                new ChatController().removeBroadcastRecipients((BroadcastChat) chat, contacts, completionCallback);
            }
        } else {
            finalCompletionCallback.onError(-4);
        }
    }

    public void muteChat(AChat chat, boolean mute) {
        CompletionCallback completionCallback = new CompletionCallback() {
            @Override
            public void onSuccess() {
                replyOk();
            }

            @Override
            public void onError(int code) {
                replyError(code);
            }
        };
        // Delegates to ChatLoader.setMute with the chat id and the flag. handleAction has already
        // dropped a null chat before this point.
        ChatLoader.setMute(chat.getId(), mute, completionCallback);
    }
}
