package com.ixnenex.core.sample.model;

import androidx.annotation.Nullable;

import app.json.JsonUtils;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * This abstract class is the parent class of every specific Message class in order to define the properties of the
 * received messages.
 *
 */
public abstract class AMessage extends AItem {
    @Nullable
    private Contact mOwner;
    private boolean mIsForwarded;
    private boolean mIsStarred;
    private String mForwardedFrom;
    private PaymentModel mPaymentMsgBody;
    private JSONObject mDelayInformation;

    private JSONObject mTags;
    private JSONObject mTagsNames;
    private String mReplyTo;
    private String mSenderMobileNumber;
    private String mSenderDisplayName;

    private boolean mIsGif;
    private long mTime;
    private Date mDate;
    private MessageStatus mStatus;
    private String mChatType;
    private EventMessageModel mEventModel;
    private ChannelDetailModel mChannelModel;
    private ActionLinkModel mActionLinkModel;
    private String mChatUser;
    private String mMediaGroupId;
    private String mMessageRelativeGroupIDs;
    /**
     * message marked as deleted
     */
    private boolean mIsMarkDeleted;

    /**
     * payment status
     */
    private String mPaymentStatus;
    /**
     * message deleted
     */
    private boolean mIsDeleted;

    private String mTotalMediaSize;

    /**
     * uploading file
     */
    private boolean mIsUploading;
    private boolean mIsPaymentDeclined;

    private int mUploadState;


    /**
     * value will be true if message is heard/played else false
     */
    private boolean mIsHeard;
    private boolean mIsBroadcastMessage;

    /**
     * Status progression values; READ is what excludes a message from the unread count.
     */
    public enum MessageStatus {
        NONE, SENT, DELIVERED, READ
    }


    /**
     * To fill the basic attributes of a given AMessage.
     *
     * @param mess the given message
     */
    public void fillAMessageBasics(AMessage mess) {
        if (mess != null) {
            // Objects such as owner, date and JSON tags are shared by reference, not duplicated.
            mess.setOwner(getOwner());
            mess.setDate(getDate());
            mess.setTime(getTime());
            mess.setStatus(getStatus());
            mess.setStarred(isStarred());
            mess.setDelayInformation(getDelayInformation());
            mess.setTags(getTags());
            mess.setTagsNames(getTagsNames());
            mess.setReplyTo(getReplyTo());
            mess.setSenderMobileNumber(getSenderMobileNumber());
            mess.setSenderDisplayName(getSenderDisplayName());
            mess.setChatType(getChatType());
            mess.setMessageRelativeGroupIDs(getMessageRelativeGroupIDs());
            mess.setTotalMediaSize(getTotalMediaSize());
            mess.setChatUser(getChatUser());
            mess.setChatType(getChatType());
            mess.setMediaGroupId(getMediaGroupId());
            mess.setIsGif(getIsGif());
            mess.setIsDeleted(isDeleted());
            mess.setIsMarkDeleted(isMarkDeleted());
            mess.setForwarded(isForwarded());
            mess.setIsUploading(isUploading());

            // A null channel model here leaves the target's channel model unchanged.
            if (mChannelModel != null) {
                mess.mChannelModel = mChannelModel;
            }
        }
    }

    /**
     * True if the chat type is "channel" in any case, or if a channel model has a non-empty
     * channel ID.
     */
    public boolean isChannelMessage() {
        String chatType = getChatType();
        if (chatType != null && chatType.equalsIgnoreCase("channel")) {
            return true;
        }

        ChannelDetailModel channelModel = getChannelModel();
        if (channelModel != null &&
                channelModel.getChannelID() != null && !channelModel.getChannelID().isEmpty()) {

            return true;
        }

        return false;

    }

    /**
     * Splits a map keyed by tag into two maps with the same keys: mobile numbers and nicknames.
     */
    public void setAllTags(JSONObject tagsandTagsName) {
        // A null input leaves the existing tags untouched.
        if (tagsandTagsName == null) {
            return;
        }
        Iterator<String> iterator = tagsandTagsName.keys();

        JSONObject mTags = new JSONObject();
        JSONObject mTagsNames = new JSONObject();

        while (iterator.hasNext()) {
            String key = iterator.next();

            // Entries whose value is not a JSON object are skipped.
            JSONObject internalRTObject = tagsandTagsName.optJSONObject(key);

            if (internalRTObject != null) {

                // optString yields an empty string for a missing field, so the key is still
                // stored.
                String mMobileNumber = internalRTObject.optString("mobileNumber");
                String mNickName = internalRTObject.optString("nickName");

                JsonUtils.put(mTags, key, mMobileNumber);
                JsonUtils.put(mTagsNames, key, mNickName);

            }
        }
        // Both maps are replaced even when the input is empty, clearing previous tags.
        AMessage.this.mTags = mTags;
        AMessage.this.mTagsNames = mTagsNames;
    }

    /**
     * @return the action link model
     */
    public ActionLinkModel getActionLinkModel() {
        return mActionLinkModel;
    }

    /**
     * @param actionLinkModel the action model(link, title, image, description)
     */
    public void setActionLinkModel(ActionLinkModel actionLinkModel) {
        this.mActionLinkModel = actionLinkModel;
    }

    /**
     * @return the channel info model
     */
    public ChannelDetailModel getChannelModel() {
        return mChannelModel;
    }

    /**
     * @param channelModel the channel info add in the message that was received
     */
    public void setChannelModel(ChannelDetailModel channelModel) {
        this.mChannelModel = channelModel;
    }

    /**
     * To get the copy of this AMessage.
     *
     * @return the copy
     */
    public AMessage getMessageCopy() {
        // Returns null here; subclasses must override to get a real copy.
        return null;
    }

    /**
     * @return the owner contact
     */
    public Contact getOwner() {
        return mOwner;
    }

    /**
     * This method returns mTime.
     *
     * @return long
     */
    public long getTime() {
        return mTime;
    }

    /**
     * This method returns mDate.
     *
     * @return Date
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * This method returns mStatus.
     *
     * @return MessageStatus
     */
    public MessageStatus getStatus() {
        return mStatus;
    }

    /**
     * This method returns mIsStarred.
     *
     * @return boolean
     */
    public boolean isStarred() {
        return mIsStarred;
    }

    /**
     * This method returns mForwardedFrom
     *
     * @return String
     */
    public String getForwardedFrom() {
        return mForwardedFrom;
    }

    public PaymentModel getPaymentMsgBody() {
        return mPaymentMsgBody;
    }

    public void setPaymentMessage(PaymentModel model) {
        this.mPaymentMsgBody = model;
    }

    /**
     * Never returns null; a missing status becomes an empty string.
     */
    public String getPaymentStatus() {
        if (mPaymentStatus == null) {
            return "";
        }
        return mPaymentStatus;
    }

    /**
     * This method returns mIsForwarded
     *
     * @return boolean
     */
    public boolean isForwarded() {
        return mIsForwarded;
    }

    /**
     * This method returns mIsGif
     *
     * @return boolean
     */
    public boolean getIsGif() {
        return mIsGif;
    }

    /**
     * This method sets mIsGif
     *
     * @param isGif boolean
     */
    public void setIsGif(boolean isGif) {
        this.mIsGif = isGif;
    }

    /**
     * This method returns mIsDeleted
     *
     * @return boolean
     */
    public boolean isDeleted() {
        return mIsDeleted;
    }

    /**
     * This method sets mIsDeleted
     *
     * @param isDeleted boolean
     */
    public void setIsDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public boolean getIsPaymentDeclined() {
        return mIsPaymentDeclined;
    }

    /**
     * This method sets forwarded from
     *
     * @param forwardedFrom
     * @return void
     */
    public void setForwardedFrom(String forwardedFrom) {
        this.mForwardedFrom = forwardedFrom;
    }


    /**
     * This method sets mIsForwarded
     *
     * @param isForwarded boolean
     */
    public void setForwarded(boolean isForwarded) {
        this.mIsForwarded = isForwarded;
    }

    /**
     * @param isStarred the starred flag
     */
    public void setStarred(boolean isStarred) {
        this.mIsStarred = isStarred;
    }

    /**
     * This method sets mTime.
     *
     * @param time long
     */
    public void setTime(long time) {
        this.mTime = time;
    }

    /**
     * This method sets mDate.
     *
     * @param date Date
     */
    public void setDate(Date date) {
        this.mDate = date;
    }

    /**
     * @param owner the owner contact
     */
    public void setOwner(Contact owner) {
        this.mOwner = owner;
    }

    public void setStatus(MessageStatus status) {
        this.mStatus = status;
    }

    public void setDelayInformation(JSONObject delayInformation) {
        this.mDelayInformation = delayInformation;
    }

    public JSONObject getDelayInformation() {
        return mDelayInformation;
    }

    /**
     * @return JSONObject
     */
    public JSONObject getTags() {
        return this.mTags;
    }

    public JSONObject getTagsNames() {
        return this.mTagsNames;
    }

    public void setTagsNames(JSONObject tagsNames) {
        this.mTagsNames = tagsNames;
    }


    /**
     * This method sets mTags
     *
     * @param tags type JSONObject
     */
    public void setTags(JSONObject tags) {
        this.mTags = tags;
    }

    /**
     * This method returns mReplyTo
     *
     * @return String
     */
    public String getReplyTo() {
        return this.mReplyTo;
    }

    /**
     * This method sets mReplyTo
     *
     * @param replyTo type String
     */
    public void setReplyTo(String replyTo) {
        this.mReplyTo = replyTo;
    }

    /**
     * This method returns mSenderMobileNumber
     *
     * @return String
     */
    public String getSenderMobileNumber() {
        return this.mSenderMobileNumber;
    }

    /**
     * This method sets mSenderMobileNumber
     *
     * @param senderMobileNumber, The mobile number of sender
     */
    public void setSenderMobileNumber(String senderMobileNumber) {
        this.mSenderMobileNumber = senderMobileNumber;
    }

    /**
     * This method returns mSenderDisplayName
     *
     * @return String
     */
    public String getSenderDisplayName() {
        return this.mSenderDisplayName;
    }

    /**
     * This method sets mSenderDisplayName
     *
     * @param senderDisplayName, The display name of sender
     */
    public void setSenderDisplayName(String senderDisplayName) {
        this.mSenderDisplayName = senderDisplayName;
    }

    /**
     * This method returns mChatType
     *
     * @return String
     */
    public String getChatType() {
        return this.mChatType;
    }

    /**
     * This method sets mChatType
     *
     * @param chatType String
     */
    public void setChatType(String chatType) {
        this.mChatType = chatType;
    }

    /**
     * This method sets mEventModel
     *
     */
    public void setEventModel(EventMessageModel eventModel) {
        this.mEventModel = eventModel;
    }

    /**
     * This method returns mEventModel
     */
    public EventMessageModel getEventModel() {
        return mEventModel;
    }


    public String getChatUser() {
        return mChatUser;
    }

    public void setChatUser(String mChatUser) {
        this.mChatUser = mChatUser;
    }

    public void setMediaGroupId(String mediaGroupId) {
        this.mMediaGroupId = mediaGroupId;
    }

    public String getMediaGroupId() {
        return mMediaGroupId;
    }

    public void setMessageRelativeGroupIDs(String messageRelativeGroupIDs) {
        this.mMessageRelativeGroupIDs = messageRelativeGroupIDs;
    }

    public String getMessageRelativeGroupIDs() {
        return mMessageRelativeGroupIDs;
    }

    public boolean isMarkDeleted() {
        return mIsMarkDeleted;
    }

    public void setIsMarkDeleted(boolean mIsMarkDeleted) {
        this.mIsMarkDeleted = mIsMarkDeleted;
    }

    public String getTotalMediaSize() {
        return mTotalMediaSize;
    }

    public void setTotalMediaSize(String mTotalMediaSize) {
        this.mTotalMediaSize = mTotalMediaSize;
    }

    /**
     * This method set mIsUploading
     *
     */
    public void setIsUploading(boolean isUploading) {
        this.mIsUploading = isUploading;
    }

    /**
     * This method get mIsUploading
     */
    public boolean isUploading() {
        return mIsUploading;
    }

    public void setUploadState(int uploadState) {
        this.mUploadState = uploadState;
    }

    public int getUploadState() {
        return mUploadState;
    }

    public boolean isHeard() {
        return mIsHeard;
    }

    public void setIsHeard(boolean isHeard) {

        this.mIsHeard = isHeard;
    }

    public boolean isBroadcastMessage() {
        return mIsBroadcastMessage;
    }

    public void setIsBroadcastMessage(boolean isBroadcastMessage) {
        this.mIsBroadcastMessage = isBroadcastMessage;
    }

    public void setIsPaymentDeclined(boolean isDeclined) {
        this.mIsPaymentDeclined = isDeclined;
    }

}
