/*
 * Holds one link entry tied to a message and chat: text and identifier strings, preview title,
 * image and description, and boolean flags, each with plain accessors. updateFrom overwrites an
 * existing instance in place with another instance's values. That lets an object that is already
 * referenced elsewhere be refreshed while keeping its own selection flag, position and DAO
 * attachment. __setDaoSession attaches the instance to a session and derives the LinksDao from it.
 */
package com.ixnenex.model;

import com.ixnenex.dao.LinksDao;

import app.core.DaoSession;

public class Link {

    private String chatId;
    private String chatSender;
    private String chatType;
    private boolean isDeleted;
    private boolean isFavourite;
    private boolean isFetched;
    private boolean isMarkDeleted;
    /**
     * Not copied by updateFrom, so a refreshed instance keeps its own selection state.
     */
    private boolean isSelected;
    private boolean isSender;
    private String linkDescription;
    private String linkID;
    private String linkImage;
    private String linkText;
    private String linkTitle;
    private String messageId;
    private String messageTime;
    private String messageType;


    /**
     * Set only by callers through setPositionInRecycler, and not copied by updateFrom, so an
     * instance keeps its own position when refreshed.
     */
    private int positionInRecycler;

    private transient DaoSession daoSession;

    private transient LinksDao myDao;

    public Link() {

    }

    /**
     * A null session clears both the session and the DAO reference.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLinksDao() : null;
    }

    /**
     * Copies every field except isSelected, positionInRecycler and the two session references,
     * then returns this for chaining. A null argument throws NullPointerException. A field added
     * to the class is not copied unless it is also listed here.
     */
    public Link updateFrom(Link link) {
        messageId = link.messageId;
        linkText = link.linkText;
        messageType = link.messageType;
        messageTime = link.messageTime;
        chatId = link.chatId;
        chatSender = link.chatSender;
        chatType = link.chatType;
        linkTitle = link.getLinkTitle();
        linkImage = link.getLinkImage();
        linkDescription = link.getLinkDescription();
        isSender = link.isSender;
        isFavourite = link.isFavourite;
        isMarkDeleted = link.isMarkDeleted;
        isDeleted = link.isDeleted;
        isFetched = link.isFetched;
        linkID = link.linkID;

        return this;
    }

    // Public

    public String getChatId() {
        return chatId;
    }

    public String getChatSender() {
        return chatSender;
    }

    public String getChatType() {
        return chatType;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public String getLinkID() {
        return linkID;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkTitle() {
        return linkTitle;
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

    public int getPositionInRecycler() {
        return positionInRecycler;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public boolean isFetched() {
        return isFetched;
    }

    public boolean isMarkDeleted() {
        return isMarkDeleted;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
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

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    public void setFetched(boolean fetched) {
        isFetched = fetched;
    }

    /**
     * The only setter named with the "is" prefix. isSelected is also the one flag that updateFrom
     * leaves unchanged.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public void setLinkID(String linkID) {
        this.linkID = linkID;
    }

    public void setLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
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

    public void setPositionInRecycler(int positionInRecycler) {
        this.positionInRecycler = positionInRecycler;
    }

    public void setSender(boolean sender) {
        isSender = sender;
    }
}
