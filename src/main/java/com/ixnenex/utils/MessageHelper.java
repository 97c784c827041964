package com.ixnenex.utils;

import android.util.Pair;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.library.models.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.model.OfflineReceipt;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.ui.models.MessageDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.call2.NotificationReceptionManager;
import app.callback.CompletionCallback;
import app.chat.mapping.ChatMapper;
import app.chat.send.ChatController;
import app.contacts3.DatabaseHub;
import app.util.CommonUtils;
import network.HttpRequest;
import okhttp3.FormBody;

/**
 * Helpers for jids ("user@domain/resource"), chat ids and the message actions that work on them.
 */
public class MessageHelper {

    public static String stripDomain(String jid) {
        return StringHelper.stripDomain(toBareJid(jid));
    }

    public static String toBareJid(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    public static String getUserPart(String jid) {
        if (jid == null) {
            return "";
        }
        return toBareJid(jid).replace(Core.INSTANCE.getXmppDomainName(), "");
    }

    public static String getNodeFromJid(String jid) {
        return stripDomain(jid);
    }

    public static String extractUserId(String jid) {
        return jid == null ? null : stripDomain(jid);
    }

    public static String getRealId(String id) {
        return stripDomain(id);
    }

    public static String parentPath(String username) {
        return stripDomain(username);
    }

    public static boolean areSameUser(String first, String second) {
        return first != null && second != null && stripDomain(first).equalsIgnoreCase(stripDomain(second));
    }

    public static String toChatJid(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        id = toBareJid(id);
        return id.contains("@") ? id : id + "@" + Core.INSTANCE.getXmppDomainName();
    }

    public static String withDomain(String groupId) {
        if (groupId == null || groupId.contains("@")) {
            return groupId;
        }
        return groupId + "@mix." + Core.INSTANCE.getXmppDomainName();
    }

    /**
     * The two forms a chat is known under: the bare jid on the XMPP domain (the stored key, the one
     * toChatJid gives) and the user part alone. A group jid ("@mix.") has only its full form.
     */
    public static Pair<String, String> toChatPair(String jid) {
        String bare = toBareJid(jid);
        if (bare == null || bare.contains("@mix.")) {
            return new Pair<>(bare, bare);
        }
        String user = StringHelper.stripDomain(bare);
        return new Pair<>(user + "@" + Core.INSTANCE.getXmppDomainName(), user);
    }

    public static Pair<String, String> buildJidPair(String jid, String chatType) {
        if ("groupchat".equals(chatType) || "broadcast".equals(chatType)) {
            String bare = toBareJid(jid);
            return new Pair<>(bare, bare);
        }
        return toChatPair(jid);
    }

    public static String generateJid() {
        return UUID.randomUUID().toString() + "@" + Core.INSTANCE.getXmppDomainName();
    }

    public static String generateMixJid() {
        return UUID.randomUUID().toString() + "@mix." + Core.INSTANCE.getXmppDomainName();
    }

    public static String getChatTypeName(AChat chat) {
        return ChatMapper.chatTypeOf(chat);
    }

    public static String getSender(Message message) {
        return toChatJid(message.getChatUser());
    }

    public static String getSenderJid(org.jivesoftware.smack.packet.Message message) {
        if (message == null || message.getFrom() == null) {
            return "";
        }
        return message.getFrom().asBareJid().toString();
    }

    public static String getDisplayName(String jid) {
        return CommonUtils.getDisplayName(jid);
    }

    public static String getContactName(Contact contact) {
        return StringHelper.trimOrEmpty(contact.getNickName());
    }

    public static String formatPhoneNumber(String phoneNumber) {
        return CommonUtils.formatPhoneNumber(phoneNumber);
    }

    public static String getNationalNumber(String phoneNumber) {
        return CommonUtils.getNationalNumber(phoneNumber);
    }

    /**
     * Orders the delivery states of a message: new, acknowledged by the server, delivered, seen. A
     * failed or unknown state ranks lowest.
     */
    public static int getStatusCode(String status) {
        if (status == null) {
            return -1;
        }
        switch (status) {
            case "N":
                return 0;
            case "A":
                return 1;
            case "D":
                return 2;
            case "S":
                return 3;
            default:
                return -1;
        }
    }

    public static OfflineReceipt createReceipt(String mid, String type, String toJid) {
        return new OfflineReceipt(null, mid, type, toJid);
    }

    public static void resetBadgeCount(String chatId) {
        DatabaseHub.recentChatManager.markAsRead(chatId);
    }

    public static void deleteMessages(List<String> messageIds) {
        if (messageIds == null) {
            return;
        }
        DatabaseHub.messageRepository.hideMessages(new ArrayList<>(messageIds));
    }

    public static void deleteChat(String jid) {
        if (jid == null) {
            return;
        }
        DatabaseHub.messageRepository.hideChatMessages(jid);
        DatabaseHub.recentChatManager.deleteChat(jid);
    }

    public static void sendBusyStatus(String to) {
        String text = AppPreferences.instance.getJsonString("user_busy_status");
        if (to == null || text.isEmpty()) {
            return;
        }
        Message message = app.util.MessageFactory.create(Core.INSTANCE.getMessageId(), toChatJid(to));
        MessageDetail body = new MessageDetail();
        body.setMessageType("auto_text");
        body.setMessage(text);
        message.setMsgType("auto_text");
        message.setMsgText(text);
        message.setChatType("chat");
        message.setMsgBody(MessageFactory.createGson().toJson(body));
        new ChatController().sendMessage(message, null);
    }

    /**
     * Reports to the server that a message received through a push has been delivered; the
     * server's answer goes to the listener.
     */
    public static void sendStatusReport(String messageId, String messageFrom, String messageTo, String groupChatUser, String chatType, HttpRequest.ResponseCallback listener) {
        FormBody body = new FormBody.Builder()
                .add("messageId", StringHelper.trimOrEmpty(messageId))
                .add("messageFrom", StringHelper.trimOrEmpty(messageFrom))
                .add("messageTo", StringHelper.trimOrEmpty(messageTo))
                .add("groupChatUser", StringHelper.trimOrEmpty(groupChatUser))
                .add("chatType", StringHelper.trimOrEmpty(chatType))
                .add("status", "D")
                .add("token", StringHelper.trimOrEmpty(Core.INSTANCE.getJWToken()))
                .build();
        HttpRequest request = new HttpRequest(ContextHost.INSTANCE.getContext(), false);
        request.setCallback(response -> {
            if (listener != null) {
                listener.onApiResponse(response);
            }
        });
        request.setBody(body);
        request.setUrl(ApiUrls.getServerApiUrl() + "user/message/delivered");
    }

    public static void sendPushClicked(List<String> messageIds, List<String> notificationIds, CompletionCallback callback) {
        if (notificationIds != null) {
            for (String id : notificationIds) {
                NotificationReceptionManager.getInstance().reportOpened(id);
            }
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static void loadMessages(String email, CompletionCallback callback) {
        ChatActionController.getInstance().sendEmail(email.startsWith("mailto:") ? email : "mailto:" + email);
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
