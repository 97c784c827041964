package com.ixnenex.ui.models;

import com.google.gson.annotations.SerializedName;
import com.ixnenex.core.sample.model.ActionLinkModel;
import com.ixnenex.core.sample.model.ChannelDetailModel;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.PaymentModel;
import com.ixnenex.core.sample.model.PollMessageModel;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.error.DebugLog;

/**
 * Message detail.
 */
public class MessageDetail {

    /**
     * Aggregate of every message kind; which nested model is filled depends on the message, and
     * unused ones stay null.
     */
    @SerializedName("action_link_message")
    private ActionLinkModel actionLinkModel;
    @SerializedName("channel_message")
    private ChannelDetailModel channelMessage;
    private ContactMessage contact;
    private List<ContactMessage> contacts;
    @SerializedName("displayname")
    private String displayName;
    @SerializedName("event_message")
    private EventMessageModel eventMessage;
    /**
     * The JSON key starts with a capital D; it must match the payload exactly.
     */
    @SerializedName("Deleted_message")
    private String mIsDeletedMessage;
    @SerializedName("forwarded_message")
    private String mIsForwardedMessage;
    @SerializedName("link_address")
    private String mLinkAddress;
    @SerializedName("link_description")
    private String mLinkDescription;
    @SerializedName("link_image")
    private String mLinkImage;
    @SerializedName("link_title")
    private String mLinkTitle;
    /**
     * The groupid key feeds the media group id, not the chat group.
     */
    @SerializedName("groupid")
    private String mMediaGroupId;
    @SerializedName("link_original")
    private String mOriginalLink;
    @SerializedName("poll_addNewOptions")
    private String mPollAddNewOptions;
    @SerializedName("poll_createDate")
    private String mPollCreationDate;
    @SerializedName("poll_creator")
    private String mPollCreator;
    @SerializedName("poll_endDate")
    private String mPollEndDate;
    @SerializedName("poll_multivote")
    private String mPollMultiVote;
    /**
     * Tags are stored as one string of key:value pairs joined by commas, e.g. "a:1,b:2".
     */
    @SerializedName("tags")
    private String mTagsData;
    @SerializedName("tags_server_names")
    private String mTagsServerNames;
    private MediaDetail media;
    private LocationMessage location;
    private String message;
    @SerializedName("message_type")
    private String messageType;
    @SerializedName("mobile_number")
    private String mobileNumber;
    @SerializedName("poll_message")
    private PollMessageModel pollMessage;
    @SerializedName("payment_message")
    private PaymentModel paymentDetails;
    private String previousMobileNumber;
    private String replyTo;
    @SerializedName("total_multi_media_size")
    private String totalMediaSize;
    @SerializedName("utc_message_time")
    private String utcMessageTime;

    /**
     * Gets tags data JSON
     *
     * @return tags
     */
    public JSONObject getTagsData() {
        // Null or empty stored tags give null, never an empty JSONObject.
        if (mTagsData == null || mTagsData.isEmpty()) {
            return null;
        } else {
            String[] strings = mTagsData.split(",");
            JSONObject jsonObject = new JSONObject();
            for (String string : strings) {
                // Only the first two colon-separated parts are used, so "a:1:2" yields key a with
                // value 1; an entry without a colon is skipped.
                String[] parts = string.split(":");
                if (parts.length >= 2) {
                    try {
                        // A repeated key keeps the last value, e.g. "a:1,a:2" gives a=2.
                        jsonObject.put(parts[0], parts[1]);
                    } catch (JSONException e) {
                        DebugLog.logError(e);
                    }
                }
            }

            return jsonObject;
        }
    }

    /**
     * Gets tags names data json.
     *
     * @return the tags names data
     */
    public JSONObject getTagsNamesData() {
        // Same comma and colon format as the tags data, read from the server names field.
        if (mTagsServerNames == null || mTagsServerNames.isEmpty()) {
            return null;
        } else {
            String[] strings = mTagsServerNames.split(",");
            JSONObject jsonObject = new JSONObject();
            for (String string : strings) {
                String[] parts = string.split(":");
                if (parts.length >= 2) {
                    try {
                        jsonObject.put(parts[0], parts[1]);
                    } catch (JSONException e) {
                        DebugLog.logError(e);
                    }
                }
            }

            return jsonObject;
        }
    }

    /**
     * Set tags.
     *
     * @param tags the tags
     */
    public void setTags(String tags) {
        // Null is stored as an empty string, which getTagsData then reports as null.
        if (tags == null) {
            mTagsData = "";
        } else {
            mTagsData = tags;
        }
    }

    /**
     * Sets tags data.
     *
     * @param tagsData the tags data
     */
    public void setTagsData(JSONObject tagsData) {
        // Builds the comma and colon form from a JSON object; a null object clears the tags.
        if (tagsData == null) {
            mTagsData = "";
        } else {
            Iterator<?> keys = tagsData.keys();
            mTagsData = "";
            int i = 0;
            int tagsLength = tagsData.length();
            while (keys.hasNext()) {
                i++;
                String key = (String) keys.next();
                String value = tagsData.optString(key);
                // Pairs with an empty key or value are dropped, but i still counts them.
                if (!key.isEmpty() && !value.isEmpty()) {
                    mTagsData = mTagsData.concat(key + ":" + value);
                    // The comma depends on position among all keys, so a dropped final pair leaves
                    // a trailing comma; e.g. {a:1, b:""} gives "a:1,". The reader ignores the
                    // empty piece.
                    if (i < tagsLength) {
                        mTagsData = mTagsData.concat(",");
                    }
                }
            }
        }
    }

    /**
     * Sets tags.
     *
     * @param tags the tags
     */
    public void setTagsNames(String tags) {
        // Null is stored as an empty string, which getTagsNamesData then reports as null.
        if (tags == null) {
            mTagsServerNames = "";
        } else {
            mTagsServerNames = tags;
        }
    }

    /**
     * Sets tags names data.
     *
     * @param tagsNameData the tags name data
     */
    public void setTagsNamesData(JSONObject tagsNameData) {
        // Same encoding as setTagsData, written to the server names field instead.
        if (tagsNameData == null) {
            mTagsServerNames = "";
        } else {
            Iterator<?> keys = tagsNameData.keys();
            mTagsServerNames = "";
            int i = 0;
            int tagsLength = tagsNameData.length();
            while (keys.hasNext()) {
                i++;
                String key = (String) keys.next();
                String value = tagsNameData.optString(key);
                if (!key.isEmpty() && !value.isEmpty()) {
                    mTagsServerNames = mTagsServerNames.concat(key + ":" + value);
                    if (i < tagsLength) {
                        mTagsServerNames = mTagsServerNames.concat(",");
                    }
                }
            }
        }
    }

    /**
     * Gets action link model.
     *
     * @return the action link model
     */
    public ActionLinkModel getActionLinkModel() {
        return actionLinkModel;
    }

    /**
     * Gets channel details.
     *
     * @return the channel message
     */
    public ChannelDetailModel getChannelMessage() {
        return channelMessage;
    }

    /**
     * Gets contact message.
     *
     * @return the contact
     */
    public ContactMessage getContact() {
        return contact;
    }

    /**
     * Gets contacts of message.
     *
     * @return the contacts
     */
    public List<ContactMessage> getContacts() {
        return contacts;
    }

    /**
     * Gets the display name of contact.
     *
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets event.
     *
     * @return the event message
     */
    public EventMessageModel getEventMessage() {
        return eventMessage;
    }

    /**
     * Gets is deleted message.
     *
     * @return the is deleted message
     */
    public String getIsDeletedMessage() {
        return mIsDeletedMessage;
    }

    /**
     * Returns 1 for forwarded message or 0 for not forwarded message.
     *
     * @return the is forwarded message
     */
    public String getIsForwardedMessage() {
        return mIsForwardedMessage;
    }

    /**
     * Gets link address.
     *
     * @return the link address
     */
    public String getLinkAddress() {
        return mLinkAddress;
    }

    /**
     * Gets link description.
     *
     * @return the link description
     */
    public String getLinkDescription() {
        return mLinkDescription;
    }

    /**
     * Gets link image.
     *
     * @return the link image
     */
    public String getLinkImage() {
        return mLinkImage;
    }

    /**
     * Gets link title.
     *
     * @return the link title
     */
    public String getLinkTitle() {
        return mLinkTitle;
    }

    /**
     * Gets location message.
     *
     * @return the location
     */
    public LocationMessage getLocation() {
        return location;
    }

    /**
     * Gets media detail.
     *
     * @return the media detail
     */
    public MediaDetail getMedia() {
        return media;
    }

    /**
     * Gets media group id.
     *
     * @return the media group id
     */
    public String getMediaGroupId() {
        return mMediaGroupId;
    }

    /**
     * Gets message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets message grouping ids; always null.
     *
     * @return null
     */
    public String getMessageGroupingIDs() {
        // Always null regardless of any earlier call to the setter.
        return null;
    }

    /**
     * Does nothing.
     *
     * @param mMessageGroupingIDs ignored
     */
    public void setMessageGroupingIDs(String mMessageGroupingIDs) {
    }

    /**
     * Gets message type.
     *
     * @return the message type
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Gets mobile number of sender.
     *
     * @return the mobile number
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Gets original link of shared link.
     *
     * @return the original link
     */
    public String getOriginalLink() {
        return mOriginalLink;
    }

    /**
     * Gets payment detail.
     *
     * @return the payment details
     */
    public PaymentModel getPaymentDetails() {
        return paymentDetails;
    }

    /**
     * Returns 1 if allow add new options or 0 for not allowed new options.
     *
     * @return the poll add new options
     */
    public String getPollAddNewOptions() {
        return mPollAddNewOptions;
    }

    /**
     * Gets poll creation date.
     *
     * @return the poll creation date
     */
    public String getPollCreationDate() {
        return mPollCreationDate;
    }

    /**
     * Gets poll creator.
     *
     * @return the poll creator
     */
    public String getPollCreator() {
        return mPollCreator;
    }

    /**
     * Gets poll end date.
     *
     * @return the poll end date
     */
    public String getPollEndDate() {
        return mPollEndDate;
    }

    /**
     * Gets poll message.
     *
     * @return the poll message
     */
    public PollMessageModel getPollMessage() {
        return pollMessage;
    }

    /**
     * Gets is multivote poll.
     *
     * @return the poll multi vote
     */
    public String getPollMultiVote() {
        return mPollMultiVote;
    }

    /**
     * Gets previous phone number of sender.
     *
     * @return the previous mobile number
     */
    public String getPreviousMobileNumber() {
        return previousMobileNumber;
    }

    /**
     * Gets reply for message.
     *
     * @return the reply to
     */
    public String getReplyTo() {
        return replyTo;
    }

    /**
     * Gets total media size.
     *
     * @return the total media size
     */
    public String getTotalMediaSize() {
        return totalMediaSize;
    }

    /**
     * Gets UTC message time.
     *
     * @return the utc message time
     */
    public String getUtcMessageTime() {
        return utcMessageTime;
    }

    /**
     * Sets action link message data.
     *
     * @param actionLinkMessageModel the action link model
     */
    public void setActionLinkModel(ActionLinkModel actionLinkMessageModel) {
        this.actionLinkModel = actionLinkMessageModel;
    }

    /**
     * Sets channel details.
     *
     * @param channelMessage the channel message
     */
    public void setChannelMessage(ChannelDetailModel channelMessage) {
        this.channelMessage = channelMessage;
    }

    /**
     * Sets contact message.
     *
     * @param contact the contact
     */
    public void setContact(ContactMessage contact) {
        this.contact = contact;
    }

    /**
     * Sets contacts message array.
     *
     * @param contacts array of contact message
     */
    public void setContacts(List<ContactMessage> contacts) {
        this.contacts = contacts;
    }

    /**
     * Sets 1 is deleted message or 0 is not deleted message.
     *
     * @param deletedMessage Set to 1 for deleted message or 0 for not deleted message
     */
    public void setDeletedMessage(String deletedMessage) {
        mIsDeletedMessage = deletedMessage;
    }

    /**
     * Sets display name of contact message.
     *
     * @param displayName display name of contact message
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets event message.
     *
     * @param eventMessage value of event message
     */
    public void setEventMessage(EventMessageModel eventMessage) {
        this.eventMessage = eventMessage;
    }

    /**
     * Sets 1 for forwarded message or 0 for not forwarded message.
     *
     * @param forwardedMessage Set to 1 for forwarded message or 0 for not forwarded message
     */
    public void setForwardedMessage(String forwardedMessage) {
        mIsForwardedMessage = forwardedMessage;
    }

    /**
     * Sets shared link address.
     *
     * @param linkAddress link address
     */
    public void setLinkAddress(String linkAddress) {
        mLinkAddress = linkAddress;
    }

    /**
     * Sets shared link description.
     *
     * @param linkDescription link description
     */
    public void setLinkDescription(String linkDescription) {
        mLinkDescription = linkDescription;
    }

    /**
     * Sets shared link image.
     *
     * @param linkImage link image
     */
    public void setLinkImage(String linkImage) {
        mLinkImage = linkImage;
    }

    /**
     * Sets shared link title.
     *
     * @param linkTitle link title
     */
    public void setLinkTitle(String linkTitle) {
        mLinkTitle = linkTitle;
    }

    /**
     * Sets location details.
     *
     * @param location object of location message
     */
    public void setLocation(LocationMessage location) {
        this.location = location;
    }

    /**
     * Sets media detail.
     *
     * @param media value of media information.
     */
    public void setMedia(MediaDetail media) {
        this.media = media;
    }

    /**
     * Sets media group id.
     *
     * @param mediaGroupId group id of media message
     */
    public void setMediaGroupId(String mediaGroupId) {
        mMediaGroupId = mediaGroupId;
    }

    /**
     * Sets message.
     *
     * @param message message value
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets message type.
     *
     * @param messageType message type
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Sets mobile number of sender.
     *
     * @param mobileNumber mobile number of sender
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * Sets original link of shared link.
     *
     * @param originalLink Original link of shared link
     */
    public void setOriginalLink(String originalLink) {
        mOriginalLink = originalLink;
    }

    /**
     * Sets payment details.
     *
     * @param paymentDetail model of payment message.
     */
    public void setPaymentDetails(PaymentModel paymentDetail) {
        this.paymentDetails = paymentDetail;
    }

    /**
     * Sets 1 to add new poll options or 0 for not add new options.
     *
     * @param pollAddNewOptions Set 1 to add new poll options or 0 for not add new options
     */
    public void setPollAddNewOptions(String pollAddNewOptions) {
        mPollAddNewOptions = pollAddNewOptions;
    }

    /**
     * Sets poll creation date.
     *
     * @param pollCreationDate poll creation date
     */
    public void setPollCreationDate(String pollCreationDate) {
        mPollCreationDate = pollCreationDate;
    }

    /**
     * Sets poll creator id.
     *
     * @param pollCreator poll creator id
     */
    public void setPollCreator(String pollCreator) {
        mPollCreator = pollCreator;
    }

    /**
     * Sets poll end date.
     *
     * @param pollEndDate poll end date
     */
    public void setPollEndDate(String pollEndDate) {
        mPollEndDate = pollEndDate;
    }

    /**
     * Sets poll model.
     *
     * @param pollMessage poll model value
     */
    public void setPollMessage(PollMessageModel pollMessage) {
        this.pollMessage = pollMessage;
    }

    /**
     * Sets to 1 if poll can have multiple vote or 0 if not.
     *
     * @param pollMultiVote if poll can have multiple vote
     */
    public void setPollMultiVote(String pollMultiVote) {
        mPollMultiVote = pollMultiVote;
    }

    /**
     * Sets previous mobile number.
     *
     * @param previousMobileNumber previous mobile number
     */
    public void setPreviousMobileNumber(String previousMobileNumber) {
        this.previousMobileNumber = previousMobileNumber;
    }

    /**
     * Sets reply for message id.
     *
     * @param replyTo message id for reply message
     */
    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * Sets total size of media.
     *
     * @param totalMediaSize total size of media
     */
    public void setTotalMediaSize(String totalMediaSize) {
        this.totalMediaSize = totalMediaSize;
    }

    /**
     * Sets UTC message time.
     *
     * @param uTCMessageTime UTC message time
     */
    public void setUtcMessageTime(String uTCMessageTime) {
        utcMessageTime = uTCMessageTime;
    }
}
