/*
 * Describes a channel message waiting to be sent, with its text, ids and the progress of an
 * upload; it only stores values and keeps no rules between them.
 */
package com.ixnenex.model;

public class UnsentChannelMessage implements Cloneable {

    private String channelId;

    /**
     * isMedia and isUploaded are primitive longs, so a fresh instance reports 0 for both rather
     * than null; other values get their meaning only from callers.
     */
    private long isMedia;

    private long isUploaded;

    private String message;

    private String messageId;

    /**
     * Stored as given; nothing here keeps it within 0 to 100 or ties it to isUploaded.
     */
    private long uploadPercentage;

    private String uploadUrl;

    public UnsentChannelMessage() {
    }

    public String getChannelId() {
        return channelId;
    }

    public long getIsMedia() {
        return isMedia;
    }

    public long getIsUploaded() {
        return isUploaded;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getUploadPercentage() {
        return uploadPercentage;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setIsMedia(long isMedia) {
        this.isMedia = isMedia;
    }

    public void setIsUploaded(long isUploaded) {
        this.isUploaded = isUploaded;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setUploadPercentage(long uploadPercentage) {
        this.uploadPercentage = uploadPercentage;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

}
