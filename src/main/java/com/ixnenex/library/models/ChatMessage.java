package com.ixnenex.library.models;

import org.json.JSONObject;

/**
 * A chat message read from a stanza; its field names match com.ixnenex.model.Message.
 */
public class ChatMessage {
    private String mid;
    private String chatUser;
    private String chatType;
    private String msgType;
    private String msgBody;
    private String msgTime;
    private String groupChatSender;
    private transient JSONObject delay;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getChatUser() {
        return chatUser;
    }

    public void setChatUser(String chatUser) {
        this.chatUser = chatUser;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getGroupChatSender() {
        return groupChatSender;
    }

    public void setGroupChatSender(String groupChatSender) {
        this.groupChatSender = groupChatSender;
    }

    public JSONObject getDelay() {
        return delay;
    }

    public void setDelay(JSONObject delay) {
        this.delay = delay;
    }
}
