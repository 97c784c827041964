/*
 * Holds one message record as plain mutable fields: sender and recipient, body, an id string, type
 * labels, numeric status flags and a time string. Values are stored exactly as given, with no
 * validation or conversion, and any field not passed to a constructor stays null.
 */
package com.ixnenex.model;

public class TempMessage {
    /**
     * Numeric key; the one-argument constructor sets only this field and leaves every other field
     * null.
     */
    private Long id;
    private String from;
    private String to;
    private String msgBody;
    private String mid;
    private String msgType;
    private String chatType;
    /**
     * The three status values are boxed Integers rather than primitives, so a record built without
     * them reports null instead of 0; unboxing such a null in calling code throws
     * NullPointerException.
     */
    private Integer mediaStatus;
    private Integer isSeenSent;
    private Integer isSender;
    /**
     * Kept as a String, so sorting or comparing times depends on whatever text format the producer
     * used.
     */
    private String msgTime;


    public TempMessage() {
    }

    public TempMessage(Long id) {
        this.id = id;
    }

    /**
     * Arguments are assigned in the order declared; since most share the type String or Integer,
     * two swapped arguments still compile without error.
     */
    public TempMessage(Long id, String from, String to, String msgBody, String mid, String msgType, String chatType, Integer mediaStatus, Integer isSeenSent, Integer isSender, String msgTime) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.msgBody = msgBody;
        this.mid = mid;
        this.msgType = msgType;
        this.chatType = chatType;
        this.mediaStatus = mediaStatus;
        this.isSeenSent = isSeenSent;
        this.isSender = isSender;
        this.msgTime = msgTime;
    }

    public String getChatType() {
        return chatType;
    }

    public String getFrom() {
        return from;
    }

    public Long getId() {
        return id;
    }

    public Integer getIsSeenSent() {
        return isSeenSent;
    }

    public Integer getIsSender() {
        return isSender;
    }

    public Integer getMediaStatus() {
        return mediaStatus;
    }

    public String getMid() {
        return mid;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getTo() {
        return to;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsSeenSent(Integer isSeenSent) {
        this.isSeenSent = isSeenSent;
    }

    public void setIsSender(Integer isSender) {
        this.isSender = isSender;
    }

    public void setMediaStatus(Integer mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
