package com.ixnenex.core.sample.model;

import com.ixnenex.model.Message;

import app.sort.MessageSorter;
import app.json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This abstract class will be the parent class of the chat classes for the Domain module defining basic properties for
 * every chat.
 */
public abstract class AChat extends AItem {
    /**
     * Pattern with a numeric offset such as +0100.
     */
    public static final String SMILES_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Pattern with an ISO offset such as +01:00 or Z.
     */
    public static final String CHANNEL_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    // List of messages loaded from db
    private List<Message> mDataBaseMessages;

    /**
     * Messages show in the UI
     */
    private List<AMessage> mMessages;
    private AMessage mLastMessage;
    private boolean mIsArchived;
    private boolean mIsMute;
    private int mUnreadCount;
    private String mTypingUser;
    private Date mCreationDate;
    private String mCreator;
    private String mContactNumber;
    private String mChatCreationDate;
    protected boolean mIsVip;

    private Message mLastDbMessage;
    private Message mReadyToSendMessage;
    private List<Message> mSearchedMessages;
    private String mSearchedMessageID;
    private boolean mSendingBusyForCall;
    private boolean mIsChatSelected = false;
    private boolean mShowSearch;

    /**
     * This method adds Message to mDataBaseMessages if already does not occurred in the list.
     *
     * @param msg Message
     */
    public void addDbMessage(Message msg) {
        // The list is replaced by a fresh copy, so a list obtained earlier from
        // getDataBaseMessages is not changed by this call.
        if (mDataBaseMessages == null) {
            mDataBaseMessages = new ArrayList<>(1);
        }
        List<Message> messages = new ArrayList<>(mDataBaseMessages);
        // Duplicate detection uses Message.equals; a message equal to one already held is not
        // added.
        if (!messages.contains(msg)) {
            messages.add(msg);
        }
        mDataBaseMessages = messages;
    }

    /**
     * This method adds AMessage to mMessages if already does not occurred in the list.
     *
     * @param msg AMessage
     */
    public void addMessage(AMessage msg) {
        // Unlike addDbMessage, this changes mMessages in place, so callers holding the list see
        // the addition, and the list is not re-sorted.
        if (mMessages == null) {
            mMessages = new ArrayList<>(1);
        }
        if (!mMessages.contains(msg)) {
            mMessages.add(msg);
        }
    }

    /**
     * This method returns last message date using difference from 1, 1970.
     *
     * @return Date
     */
    public Date getLastMessageDate() {

        // Returns null when there is no last database message or its time is not numeric.
        if (mLastDbMessage != null) {

            String msgTime = mLastDbMessage.getMsgTime();
            if (!JsonUtils.isNumeric(msgTime)) {
                return null;
            }

            // because actually time is in microseconds and we want to convert it in milliseconds
            Long timeInTimestamp = Long.parseLong(msgTime) / 1000;
            return new Date(timeInTimestamp);
        } else {
            return null;
        }
    }

    /**
     * This method returns all unread messages in the messages list.
     *
     * @return List
     */
    public List<AMessage> getAllUnreadMessages() {
        // Returns null, not an empty list, when there are no messages; a non-empty list with no
        // unread entries yields an empty list.
        if (mMessages != null && mMessages.size() > 0) {
            List<AMessage> unreadMessages = new ArrayList<AMessage>();
            for (AMessage message : mMessages) {
                // A message counts as unread when it is from someone other than the user and its
                // status is not READ, so NONE and null statuses count.
                if (!Contact.isUser(message.getOwner()) && message.getStatus() != AMessage.MessageStatus.READ) {
                    unreadMessages.add(message);
                }
            }
            return unreadMessages;
        }
        return null;
    }

    /**
     * @return the last message
     */
    public AMessage getLastMessage() {
        return mLastMessage;
    }

    /**
     * @return the number of the unread messages in the messages list
     */
    public int getNbUnreadMessage() {
        // Uses the same unread rule as getAllUnreadMessages and returns 0 for a null list; it does
        // not read mUnreadCount.
        int nbUnreadMessages = 0;
        if (mMessages != null) {
            for (AMessage message : mMessages) {
                if (!Contact.isUser(message.getOwner()) && message.getStatus() != AMessage.MessageStatus.READ) {
                    nbUnreadMessages++;
                }
            }
        }
        return nbUnreadMessages;
    }

    /**
     * This method sets mMessages and sorts them.
     *
     * @param msgs AMessage
     */

    public void setMessages(List<AMessage> msgs) {
        // The given list is kept and sorted in place, so the caller's list is reordered too.
        mMessages = msgs;

        // sort the messages list by date
        sortMessages();
    }

    /**
     * Sorts mMessages in place by date; does nothing when no list is set.
     */
    public void sortMessages() {
        if (mMessages == null) return;

        // sort the messages list by date
        MessageSorter sorter = new MessageSorter();
        sorter.sortByDate(mMessages);
    }

    /**
     * @return the last message
     */
    public AMessage getLastMessage(boolean isReadShown) {
        return mLastMessage;
    }

    /**
     * This method returns mIsArchived
     *
     * @return boolean
     */
    public boolean isArchived() {
        return mIsArchived;
    }

    /**
     * Returns true if typing sending is busy for call.
     *
     * @return boolean
     */
    public boolean isSendingBusyForCall() {
        return mSendingBusyForCall;
    }

    /**
     * This method always returns false
     *
     * @return boolean
     */
    public boolean isVip() {
        return false;
    }

    public void setIsVip(boolean vip) {
        this.mIsVip = vip;
    }

    /**
     * This method returns mIsMute
     *
     * @return boolean
     */
    public boolean isMute() {
        return mIsMute;
    }

    public void setBusyForCall(boolean sendingBusyForCall) {
        this.mSendingBusyForCall = sendingBusyForCall;
    }

    /**
     * This method returns mUnreadCount
     *
     * @return int
     */
    public int getUnreadCount() {
        return mUnreadCount;
    }

    /**
     * This method returns mTypingUser
     *
     * @return String
     */
    public String getTypingUser() {
        return mTypingUser;
    }

    /**
     * This method returns mCreationDate
     *
     * @return Date
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * This method returns mCreator
     *
     * @return String
     */
    public String getCreator() {
        return mCreator;
    }

    /**
     * This method returns mChatCreationDate
     *
     * @return String
     */
    public String getChatCreationDate() {
        return mChatCreationDate;
    }

    /**
     * This method returns mMessages list
     *
     * @return List
     */
    public List<AMessage> getMessages() {
        return mMessages;
    }

    /**
     * This method returns mDataBaseMessages list
     *
     * @return List
     */
    public List<Message> getDataBaseMessages() {
        return mDataBaseMessages;
    }

    /**
     * This method returns mLastDbMessage
     *
     * @return Message
     */
    public Message getLastDbMessage() {

        return mLastDbMessage;
    }

    /**
     * Gets the Picture URL for the chat.
     *
     * @return {@link String}
     */
    public abstract String getPictureUrl();

    /**
     * This method returns mReadyToSendMessage
     *
     * @return Message
     */
    public Message getReadyToSendMessage() {

        return mReadyToSendMessage;
    }

    /**
     * This method returns mShowSearch
     *
     * @return boolean
     */
    public boolean isSearchShown() {
        return mShowSearch;
    }

    /**
     * This method returns mSearchedMessages
     *
     * @return List
     */
    public List<Message> getSearchedMessages() {
        return mSearchedMessages;
    }

    /**
     * This method returns mSearchedMessageID
     *
     * @return String
     */
    public String getSearchedMessageID() {
        return mSearchedMessageID;
    }

    /**
     * Gets the title for the chat.
     *
     * @return {@link String}
     */
    public abstract String getTitle();

    /**
     * This method sets mIsArchived
     *
     * @param isArchived boolean
     */
    public void setIsArchived(boolean isArchived) {
        this.mIsArchived = isArchived;
    }

    /**
     * This method sets mIsMute
     *
     * @param isMute boolean
     */
    public void setMute(boolean isMute) {
        this.mIsMute = isMute;
    }


    /**
     * This method sets mUnreadCount
     *
     * @param unreadCount int
     */
    public void setUnreadCount(int unreadCount) {
        this.mUnreadCount = unreadCount;
    }

    /**
     * This method sets mTypingUser
     *
     * @param typingUser String
     */
    public void setTypingUser(String typingUser) {
        this.mTypingUser = typingUser;
    }


    /**
     * This method sets mCreationDate
     *
     * @param creationDate Date
     */
    public void setCreationDate(Date creationDate) {
        this.mCreationDate = creationDate;
    }

    /**
     * This method sets mCreator
     *
     * @param creator String
     */
    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    /**
     * This method sets mChatCreationDate
     *
     * @param chatCreationDate String
     */
    public void setChatCreationDate(String chatCreationDate) {
        this.mChatCreationDate = chatCreationDate;
    }

    /**
     * This method sets mDataBaseMessages
     */
    public void setDataBaseMessages(List<Message> dataBaseMessages) {
        this.mDataBaseMessages = dataBaseMessages;
    }

    /**
     * This method sets mLastDbMessage
     *
     * @param lastDbMessage Message
     */
    public void setLastDbMessage(Message lastDbMessage) {
        this.mLastDbMessage = lastDbMessage;
    }

    public void setLastMessage(AMessage lastMessage) {
        this.mLastMessage = lastMessage;
    }

    /**
     * This method sets mReadyToSendMessage
     *
     * @param readyToSendMessage Message
     */
    public void setReadyToSendMessage(Message readyToSendMessage) {
        this.mReadyToSendMessage = readyToSendMessage;
    }

    /**
     * This method sets mShowSearch
     *
     * @param showSearch boolean
     */
    public void showSearch(boolean showSearch) {
        this.mShowSearch = showSearch;
    }

    /**
     * This method sets mSearchedMessages
     *
     * @param searchedMessages List
     */
    public void setSearchedMessages(List<Message> searchedMessages) {
        this.mSearchedMessages = searchedMessages;
    }

    /**
     * This method sets mSearchedMessageID
     *
     * @param searchedrMessageID String
     */
    public void setSearchedMessageID(String searchedrMessageID) {
        this.mSearchedMessageID = searchedrMessageID;
    }

    /**
     * Always true here; subclasses may override.
     */
    public boolean isValid() {
        return true;
    }

    public boolean isChatSelected() {
        return mIsChatSelected;
    }

    public void setIsChatSelected(boolean isChatSelected) {
        this.mIsChatSelected = isChatSelected;
    }

    /**
     * This method returns contact mobile number.
     *
     * @return String
     */
    public String getContactNumber() {
        return mContactNumber;
    }

    /**
     * This method sets contact mobile number.
     *
     * @param contactNumber String
     */
    public void setContactNumber(String contactNumber) {
        this.mContactNumber = contactNumber;
    }
}
