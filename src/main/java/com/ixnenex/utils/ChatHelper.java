package com.ixnenex.utils;

import android.util.Pair;

import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Vcard;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;

import java.util.List;

import app.contacts3.DatabaseHub;

/**
 * Stores chats and messages that arrive or leave outside an open chat view.
 */
public class ChatHelper {

    public static void saveMessage(Message message, String chatType) {
        if (message == null) return;
        if (message.getChatType() == null) {
            message.setChatType(chatType);
        }
        DatabaseHub.messageRepository.insertMessage(message);
        if ("chat".equals(message.getChatType())) {
            DatabaseHub.messageStatusManager.ensureStatus(message.getMid(), message.getChatUser(), "chat");
        }
    }

    /**
     * Gives every member of the broadcast list (stored under the list id without its domain when
     * the list is made, with it when a recipient is added) a one-to-one copy of the list message,
     * with a status row that names the list message.
     */
    public static void distributeToMembers(Message message, String chatType) {
        List<GroupUser> members = DatabaseHub.groupUserManager.findGroupUsers(message.getChatUser());
        if (members == null) return;
        String mid = message.getMid();
        for (GroupUser member : members) {
            if (member.getUserJid().equals(AppPreferences.instance.getOwnJid())) continue;
            Message copy = message.cloneMessage();
            copy.setMid(com.ixnenex.core.Core.INSTANCE.getMessageId());
            copy.setChatUser(MessageHelper.toChatJid(member.getUserJid()));
            copy.setChatType("chat");
            DatabaseHub.messageRepository.insertMessage(copy);
            DatabaseHub.messageStatusManager.insertStatus(copy.getMid(), member.getUserJid(), "chat", mid);
        }
    }

    public static Pair<Vcard, Recent> createGroupChat(String mid, String creator, String groupJid, String title, String lastMessage) {
        Vcard vcard = new Vcard(groupJid);
        vcard.setNickName(title);
        vcard.setServerUserName(title);
        DatabaseHub.vcardRepository.saveVcard(vcard);
        DatabaseHub.contactRepository.insertRoster(groupJid, "groupchat", "live_contact");
        Recent recent = DatabaseHub.recentChatManager.addRecent(mid, groupJid, "groupchat", 0, lastMessage);
        if (recent != null) {
            recent.setCreator(creator);
            DatabaseHub.recentChatManager.saveRecent(recent);
        }
        return new Pair<>(vcard, recent);
    }

    /**
     * Builds the message of a push, stores it and counts it as unread on its chat. A group message
     * names the group in msgFrom and its author in msgSentFrom.
     */
    public static Message createReceivedMessage(String messageId, String msgTime, String msgFrom, String msgSentFrom, MessageDetail messageDetail) {
        if (messageId == null || msgFrom == null || msgFrom.isEmpty()) return null;
        Message message = new Message();
        message.setMid(messageId);
        message.setMsgTime(msgTime);
        message.setChatUser(msgFrom);
        message.setIsSender(false);
        message.setIsDeleted(false);
        String chatType = msgFrom.contains("mix") ? "groupchat" : "chat";
        message.setChatType(chatType);
        if (msgSentFrom != null && !msgSentFrom.isEmpty()) {
            message.setGroupChatSender(msgSentFrom);
        }
        if (messageDetail != null) {
            message.setMsgType(StringHelper.trimOrEmpty(messageDetail.getMessageType()));
            MediaDetail media = messageDetail.getMedia();
            if (media != null && MediaFileUtils.isMediaType(message.getMsgType())) {
                message.setDuration(StringHelper.trimOrEmpty(media.getDuration()));
                message.setCaption(StringHelper.trimOrEmpty(media.getCaption()));
                message.setFileName(StringHelper.trimOrEmpty(media.getFileName()));
                message.setFileSize(StringHelper.trimOrEmpty(media.getFileSize()));
                message.setFileType(StringHelper.trimOrEmpty(media.getFileType()));
                message.setFileUrl(StringHelper.trimOrEmpty(media.getFileUrl()));
                message.setThumbImage(StringHelper.trimOrEmpty(media.getThumbImage()));
                message.setIsDownloaded(5);
                message.setIsUploading(0);
                message.setDataTransferred("0");
                message.setProgressStatus("0");
            }
        }
        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
        message.setStatus("A");
        DatabaseHub.messageRepository.insertMessage(message);
        DatabaseHub.recentChatManager.addRecent(messageId, msgFrom, chatType, 1, message.getAllMessageInfo());
        return message;
    }
}
