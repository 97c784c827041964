/*
 * Flattens a chat Message into a record of one file attachment. It takes the file details from the
 * "media" object inside the message's JSON body, plus the message's id, type, time, flags, sender
 * and chat. The same extraction runs in the Message constructor and in updateFrom, which refreshes
 * an existing instance and returns it for chaining. A copy constructor duplicates every data
 * field, and a three-argument constructor sets only the ids. A DAO session can be attached
 * afterwards through __setDaoSession.
 */
package com.ixnenex.model;

import com.ixnenex.dao.FilesDao;

import org.json.JSONObject;

import app.core.DaoSession;
import app.core.Logger2;

public class DbFileMessage {
    private String messageId;
    private String messageType;
    private String chatType;
    private String fileName;
    private String fileLocalPath;
    private String messageTime;
    /**
     * Whether the local user sent the message; it also forces isDownloaded to true during
     * extraction.
     */
    private boolean isSender;
    private boolean isDeleted;
    private boolean isMarkDeleted;
    private boolean isFavourite;
    private String chatSender;
    private String chatID;
    /**
     * Derived on extraction: true when the message's download flag is 1 or the user is the sender.
     */
    private boolean isDownloaded;
    private String filePreview;

    // FileInfo
    private String pages;
    /**
     * Filled from the media object's keys; in the Message constructor they stay null when the body
     * has no media object and become "" when media lacks a key.
     */
    private String fileType;
    private String fileSize;
    private String fileUrl;

    /**
     * Transient and not set by any constructor, so even a copy starts with no session.
     */
    private transient DaoSession daoSession;
    private transient FilesDao myDao;

    /**
     * Sets only the sender, chat and message ids; every other field stays null or false until
     * updateFrom fills it.
     */
    public DbFileMessage(String chatSender, String chatID, String messageId) {
        this.chatSender = chatSender;
        this.chatID = chatID;
        this.messageId = messageId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears the DAO.
        myDao = daoSession != null ? daoSession.getFilesDao() : null;
    }

    /**
     * Refreshes this instance from msg and returns it. If the body fails to parse, the error is
     * logged and pages, fileType, fileSize and fileUrl keep their earlier values, as they also do
     * when the body has no media object. Every other field is overwritten.
     */
    public DbFileMessage updateFrom(Message msg) {
        String mediaMsgBody = msg.getMsgBody();
        JSONObject mediMsgBodyObj = null;
        try {
            mediMsgBodyObj = new JSONObject(mediaMsgBody);
        } catch (Exception e) {
            Logger2.logException(e);
        }

        if (mediMsgBodyObj != null) {
            JSONObject fileObject = mediMsgBodyObj.optJSONObject("media");
            if (fileObject != null) {
                pages = fileObject.optString("file-pages");
                fileType = fileObject.optString("file_type");
                fileSize = fileObject.optString("file_size");
                fileUrl = fileObject.optString("file_url");
            }
        }
        messageId = msg.getMid();
        messageType = msg.getMsgType();
        chatType = msg.getChatType();
        fileName = msg.getFileName();
        fileLocalPath = msg.getLocalPath();
        messageTime = msg.getMsgTime();
        isSender = msg.getIsSender();
        isDeleted = msg.getIsDeleted();
        isMarkDeleted = msg.isMarkDeleted();
        isFavourite = msg.getFavourite();
        chatSender = msg.getGroupChatSender();
        chatID = msg.getChatUser();
        // Example: a received file with download flag 0 gives false; the same message with
        // isSender true gives true whatever the flag.
        isDownloaded = msg.getIsDownloaded() == 1 || msg.getIsSender();
        filePreview = msg.getThumbImage();
        return this;
    }

    /**
     * Copies each data field through the getters; the DAO session and DAO are not copied, so the
     * new instance starts unbound.
     */
    public DbFileMessage(DbFileMessage copy) {
        messageId = copy.getMessageId();
        messageType = copy.getMessageType();
        chatType = copy.getChatType();
        fileName = copy.getFileName();
        fileLocalPath = copy.getFileLocalPath();
        messageTime = copy.getMessageTime();
        isSender = copy.isSender();
        isDeleted = copy.isDeleted();
        isMarkDeleted = copy.isMarkDeleted();
        isFavourite = copy.isFavourite();
        chatSender = copy.getChatSender();
        chatID = copy.getChatID();
        isDownloaded = copy.isDownloaded();
        filePreview = copy.getFilePreview();
        pages = copy.getPages();
        fileType = copy.getFileType();
        fileSize = copy.getFileSize();
        fileUrl = copy.getFileUrl();
    }

    /**
     * Same extraction as updateFrom but on a new object, so when the body fails to parse or has no
     * media object the four file fields stay null.
     */
    public DbFileMessage(Message msg) {
        String mediaMsgBody = msg.getMsgBody();
        JSONObject mediMsgBodyObj = null;
        try {
            mediMsgBodyObj = new JSONObject(mediaMsgBody);
        } catch (Exception e) {
            Logger2.logException(e);
        }

        if (mediMsgBodyObj != null) {
            JSONObject fileObject = mediMsgBodyObj.optJSONObject("media");
            if (fileObject != null) {
                // "file-pages" uses a hyphen while the other keys use underscores; the read
                // depends on that exact key.
                pages = fileObject.optString("file-pages");
                fileType = fileObject.optString("file_type");
                fileSize = fileObject.optString("file_size");
                fileUrl = fileObject.optString("file_url");
            }
        }
        messageId = msg.getMid();
        messageType = msg.getMsgType();
        chatType = msg.getChatType();
        fileName = msg.getFileName();
        fileLocalPath = msg.getLocalPath();
        messageTime = msg.getMsgTime();
        isSender = msg.getIsSender();
        isDeleted = msg.getIsDeleted();
        isMarkDeleted = msg.isMarkDeleted();
        isFavourite = msg.getFavourite();
        // The sender comes from getGroupChatSender and the chat id from getChatUser.
        chatSender = msg.getGroupChatSender();
        chatID = msg.getChatUser();
        isDownloaded = msg.getIsDownloaded() == 1 || msg.getIsSender();
        filePreview = msg.getThumbImage();
    }

    public String getChatID() {
        return chatID;
    }

    public String getChatSender() {
        return chatSender;
    }

    public String getChatType() {
        return chatType;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePreview() {
        return filePreview;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageTime() {
        return messageTime;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPages() {
        return pages;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public boolean isMarkDeleted() {
        return isMarkDeleted;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    public void setChatSender(String chatSender) {
        this.chatSender = chatSender;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePreview(String filePreview) {
        this.filePreview = filePreview;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setMarkDeleted(boolean markDeleted) {
        isMarkDeleted = markDeleted;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    /**
     * Changes only the sender flag; isDownloaded, which was derived from it during extraction, is
     * not recomputed.
     */
    public void setSender(boolean sender) {
        isSender = sender;
    }
}
