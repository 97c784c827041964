/*
 * Holds one chat message as a database entity. Stored columns (sender, chat user, JSON body, type,
 * times, media transfer state) sit beside fields the full constructor leaves unset, such as
 * selection, playback and upload flags. The raw body string msgBody is parsed lazily into
 * mBodyObject, a cache shared by the channel, mobile-number, payment and channel-type accessors;
 * setMsgBody and setAllTags refresh it. Delivery statuses load on first access through the
 * attached DaoSession, so __setDaoSession must run before getMsgStatusList, delete, refresh or
 * update.
 */
package com.ixnenex.model;

import com.google.gson.annotations.SerializedName;
import com.ixnenex.dao.MessageDao;
import com.ixnenex.dao.MsgStatusDao;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.DbUtils;
import app.core.Logger2;

/**
 * Cloneable lets cloneMessage use Object.clone, which gives a shallow copy.
 */
public class Message  implements java.lang.Cloneable {

    protected String groupChatSender;
    protected String chatUser;
    protected String msgBody;
    protected String mid;
    protected String msgType;
    protected String chatType;
    protected Boolean isSender;
    protected String msgTime;
    protected String status;
    protected String duration;
    /**
     * The SerializedName annotations make Gson read and write these fields under snake_case keys,
     * the same keys getAllMediaMessageInfo writes for local_path and is_uploading.
     */
    @SerializedName("file_size")
     protected  String fileSize;
    @SerializedName("file_type")
    protected String fileType;
    @SerializedName("file_url")
    protected String fileUrl;
    /**
     * Stored as an int flag rather than a boolean; the full constructor turns a null value into 0.
     */
    @SerializedName("is_uploading")
    protected  int isUploading;
    @SerializedName("is_downloaded")
    protected int isDownloaded;
    @SerializedName("local_path")
    protected   String localPath;
    @SerializedName("thumb_image")
    protected    String thumbImage;
    protected String caption;
    protected String fileName;
    protected String progressStatus;
    protected String dataTransferred;
    protected Boolean isCarbon;
    protected Boolean isFavourite;
    protected String replyTo;
    protected Boolean isDeleted;
    private String mobileNumber;
    private String mSignature;
    protected JSONObject msgDelay;
    protected String msgGroupIDs;
    protected String msgText;
    private String mRequestId;
    protected boolean mForceUpload;
    protected boolean isBroadcastMessage;
    private String compressedLocalPath;
    private String compressionProgress;
    private String originalLocalPath;
    protected boolean mIsSelected;
    protected boolean mIsPlaying;
    protected boolean isForwarded;
    /**
     * Parsed form of msgBody. It may be null when parsing yields null. setBodyObject can replace
     * it without touching msgBody, so the two can differ.
     */
    private JSONObject mBodyObject;
    protected boolean isUploadingCancelled;
    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient MessageDao myDao;


    protected boolean isMarkDeleted;
    protected boolean isHeard;
    private Boolean mIsAnswered;
    private String paymentStatus;


    /**
     * Null means not loaded yet. resetMsgStatusList sets it back to null to force a reload from
     * MsgStatusDao.
     */
    private List<MsgStatus> msgStatusList;

    private String mForwardedFrom;

    private String oneSigNotificationID;

    private String mImpressionDate;
    private int mImpressionCount;



    public Message() {
    }

    /**
     * Passing null detaches the entity, after which delete, refresh and update throw DaoException.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    /**
     * The copy shares mBodyObject, msgDelay and msgStatusList with the original, so changing those
     * objects affects both. The class implements Cloneable, so null is returned only if clone
     * still throws.
     */
    public Message cloneMessage() {
        Message clone = null;
        try {
            clone = (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            Logger2.logException(e);
        }
        return clone;
    }

    /** Convenient constructor for query with parameters. */
    public Message(String mid) {
        // Only the key is set. The Boolean wrappers stay null, which getters such as getIsSender
        // read as false.
        this.mid = mid;
    }

    /**
     * Null wrapper arguments become false or 0, so the stored flags are never null after this
     * constructor.
     */
    public Message(String groupChatSender, String chatUser, String msgBody, String mid, String msgType, String chatType, Boolean isSender, String msgTime, String status, String duration, String fileSize, String fileType, String fileUrl, Integer isUploading, Integer isDownloaded, String localPath, String thumbImage, String caption, String fileName, String progressStatus, String dataTransferred, Boolean isCarbon, Boolean isFavourite, String replyTo, Boolean isDeleted, boolean isMarkDeleted, boolean isHeard) {
        this.groupChatSender = groupChatSender;
        this.chatUser = chatUser;
        this.msgBody = msgBody;
        // Parsed at once so mBodyObject matches msgBody from the start.
        this.mBodyObject = DbUtils.parseJsonObject(msgBody);
        this.mid = mid;
        this.msgType = msgType;
        this.chatType = chatType;
        if (isSender == null)
            this.isSender = false;
        else
            this.isSender = isSender;

        this.msgTime = msgTime;
        this.status = status;
        this.duration = duration;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.fileUrl = fileUrl;
        if (isUploading == null)
            this.isUploading = 0;
        else
            this.isUploading = isUploading;
        if (isDownloaded == null)
            this.isDownloaded = 0;
        else
            this.isDownloaded = isDownloaded;

        this.localPath = localPath;
        this.thumbImage = thumbImage;
        this.caption = caption;
        this.fileName = fileName;
        this.progressStatus = progressStatus;
        this.dataTransferred = dataTransferred;
        if (isCarbon == null)
            this.isCarbon = false;
        else
            this.isCarbon = isCarbon;
        if (isFavourite == null)
            this.isFavourite = false;
        else
            this.isFavourite = isFavourite;

        this.replyTo = replyTo;
        if (isDeleted == null)
            this.isDeleted = false;
        else
            this.isDeleted = isDeleted;

        this.isMarkDeleted = isMarkDeleted;
        this.isHeard = isHeard;

    }


    /**
     * Re-parses the string from getAllMessageInfo and adds local file and transfer progress keys.
     * If that parse yields null, the base string is returned unchanged.
     */
    public String getAllMediaMessageInfo() {
        String originalMessageInfo = getAllMessageInfo();
        JSONObject messageInfo = DbUtils.parseJsonObject(originalMessageInfo);
        if (messageInfo!= null)
        {
            DbUtils.putString(messageInfo,"local_path" , localPath);
            DbUtils.putString(messageInfo,"originalLocalPath" , originalLocalPath);
            DbUtils.putString(messageInfo,"compressedLocalPath",compressedLocalPath);
            DbUtils.putString(messageInfo,"compressionProgress",compressionProgress);
            DbUtils.putInt(messageInfo,"is_uploading",isUploading);
            DbUtils.putString(messageInfo,"dataTransferred",dataTransferred);
            return messageInfo.toString();
        }
        return originalMessageInfo;
    }

    /**
     * Builds a JSON snapshot of the core fields and returns it as a string. msgBody goes in as a
     * string value, not as a nested object.
     */
    public String getAllMessageInfo() {
        JSONObject messageInfo = new JSONObject();
        DbUtils.putString(messageInfo,"msgTime" , msgTime);
        DbUtils.putString(messageInfo,"msgBody" , msgBody);
        DbUtils.putString(messageInfo,"status" , status);
        DbUtils.putString(messageInfo,"chatUser" , chatUser);
        DbUtils.putString(messageInfo,"groupChatSender" , groupChatSender);
        DbUtils.putString(messageInfo,"mid" , mid);
        DbUtils.putString(messageInfo,"replyTo" , replyTo);
        DbUtils.putBoolean(messageInfo,"isMarkDeleted" , isMarkDeleted);
        DbUtils.putString(messageInfo,"file_url" , fileUrl);
        // Null flags are written as false so readers always find a boolean.
        if (isDeleted == null)
            DbUtils.putBoolean(messageInfo,"isDeleted" , false);
        else
        DbUtils.putBoolean(messageInfo,"isDeleted" , isDeleted);

        if (isSender == null)
            DbUtils.putBoolean(messageInfo,"isSender" , false);
        else
        DbUtils.putBoolean(messageInfo,"isSender" , isSender);

        DbUtils.putString(messageInfo,"msgType" , msgType);


        return messageInfo.toString();
    }

    /**
     * A null or empty body returns a fresh empty object that is not cached, so changes to it are
     * lost and each call returns a new instance. A body that parses to null gives null here, and
     * parsing is retried on the next call.
     */
    public JSONObject getBodyObject() {
        if (mBodyObject == null) {
            if (msgBody == null || msgBody.isEmpty())
                return new JSONObject();
            mBodyObject = DbUtils.parseJsonObject(msgBody);
        }

        return mBodyObject;
    }

    /**
     * Reads channel_message.channel_id. For example, a body of
     * {"channel_message":{"channel_id":"42"}} gives "42". It returns null when there is no parsed
     * body or no channel_message object, and "" when channel_message lacks channel_id.
     */
    public String getChannelId() {
        if(mBodyObject == null) {
            mBodyObject = DbUtils.parseJsonObject(msgBody);
        }
        if (mBodyObject != null)
        {
            JSONObject channelMessage = mBodyObject.optJSONObject("channel_message");
            if (channelMessage != null)
                return channelMessage.optString("channel_id");
        }
        return null;
    }

    /**
     * Follows the same path as getChannelId but reads channel_name.
     */
    public String getChannelName() {
        if(mBodyObject == null) {
            mBodyObject = DbUtils.parseJsonObject(msgBody);
        }
        if (mBodyObject != null)
        {
            JSONObject channelMessage = mBodyObject.optJSONObject("channel_message");
            if (channelMessage != null)
                return channelMessage.optString("channel_name");
        }
        return null;
    }

    /**
     * A non-empty value set through setMobileNumber wins. Otherwise the body's mobile_number is
     * copied into the field, so later calls skip the body. If neither gives a value, the field is
     * returned as it is, null or empty.
     */
    public String getMobileNumber() {
        if (this.mobileNumber != null && !this.mobileNumber.isEmpty())
            return this.mobileNumber;

        if(mBodyObject == null) {
            mBodyObject = DbUtils.parseJsonObject(msgBody);
        }
        if (mBodyObject != null && !mBodyObject.optString("mobile_number").isEmpty())
            this.mobileNumber = mBodyObject.optString("mobile_number");
        return this.mobileNumber;
    }

    /**
     * The query runs outside the lock. If two threads race, both query, but only the first list
     * stored is kept and returned. The entity must be attached only until the list has been
     * loaded.
     */
    public List<MsgStatus> getMsgStatusList() {

        if(msgStatusList == null)
        {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MsgStatusDao targetDao = daoSession.getMsgStatusDao();
            List<MsgStatus> msgStatusListsNew = targetDao.findByMid(mid);
            synchronized (this) {
                if(msgStatusList == null) {
                    msgStatusList= msgStatusListsNew;
                }
            }
        }
        return msgStatusList;
    }

    /**
     * The next getMsgStatusList call queries the database again.
     */
    public synchronized void resetMsgStatusList() {
        msgStatusList=null;
    }

    /**
     * Parses msgBody again on each call instead of using mBodyObject. It reads "tags" in the form
     * that setAllTags writes: "u1:555,u2:777" becomes {"u1":"555","u2":"777"}. Entries with no
     * colon are skipped, and only the first two colon-separated parts are used. It returns null
     * for a null body, empty tags or invalid JSON.
     */
    public JSONObject getMsgTags() {
        if (msgBody != null) {
            try {
                JSONObject msgBodyObject = new JSONObject(msgBody);
                String allTags = msgBodyObject.optString("tags");
                if (!allTags.isEmpty()) {
                    String[] tags = allTags.split(",");

                    JSONObject tagsJsonObject = new JSONObject();
                    for (String string : tags) {
                        String[] arr = string.split(":");
                        if (arr.length >= 2)
                            tagsJsonObject.put(arr[0], arr[1]);
                    }
                    return tagsJsonObject;
                }
            } catch (JSONException e) {
                Logger2.logException(e);
            }
        }
        return null;
    }

    /**
     * Same parsing as getMsgTags, applied to the tags_server_names entry.
     */
    public JSONObject getMsgTagsNames() {
        if (msgBody != null) {
            try {
                JSONObject msgBodyObject = new JSONObject(msgBody);
                String allTags = msgBodyObject.optString("tags_server_names");
                if (!allTags.isEmpty()) {
                    String[] tags = allTags.split(",");

                    JSONObject tagsJsonObject = new JSONObject();
                    for (String string : tags) {
                        String[] arr = string.split(":");
                        if (arr.length >= 2)
                            tagsJsonObject.put(arr[0], arr[1]);
                    }
                    return tagsJsonObject;
                }
            } catch (JSONException e) {
                Logger2.logException(e);
            }
        }
        return null;
    }

    /**
     * payment_message holds JSON text inside the body, so it is parsed a second time. The result
     * is not cached. It returns null when the body is missing or the entry is empty.
     */
    public JSONObject getPaymentDetails() {

        if (mBodyObject == null) {
            mBodyObject = DbUtils.parseJsonObject(msgBody);
        }

        if (mBodyObject == null)
            return null;

        String paymentMessageStr = mBodyObject.optString("payment_message");
        if (paymentMessageStr == null || paymentMessageStr.isEmpty())
            return null;

        return DbUtils.parseJsonObject(paymentMessageStr);
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Checks myDao, which __setDaoSession sets, before handing the entity to the DAO.
        if (myDao == null) {
            throw new DaoException("Entity Message is detached from DAO context");
        }
        myDao.delete(this);
    }


    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    /**
     * This getter and the other text getters written this way turn null into "", unlike getMsgBody
     * and getStatus, so callers cannot tell unset from empty.
     */
    public String getCaption() {
        return caption == null ? "" : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public String getGroupChatSender() {
        return groupChatSender;
    }

    public void setGroupChatSender(String groupChatSender) {
        this.groupChatSender = groupChatSender;
    }

    public String getChatUser() {
        return chatUser;
    }

    public void setChatUser(String chatUser) {
        this.chatUser = chatUser;
    }

    public String getMsgBody() {
        return msgBody;
    }

    /**
     * Re-parses at once to keep the cache in step. A body that parses to null clears the cache,
     * and the body-based getters then return null.
     */
    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
        this.mBodyObject = DbUtils.parseJsonObject(msgBody);
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * A null flag, possible after the no-arg or key-only constructor, reads as false.
     */
    public Boolean getIsSender() {
        return isSender != null && isSender;
    }

    public void setIsSender(Boolean isSender) {
        this.isSender = isSender;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDuration() {
        return duration == null ? "" : duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFileSize() {
        return fileSize == null ? "" : fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType == null ? "" : fileType;
    }

    public String getFileUrl() {
        return fileUrl == null ? "" : fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }


    public int getIsUploading() {
        return isUploading;
    }

    public void setIsUploading(int isUploading) {
        this.isUploading = isUploading;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getLocalPath() {
        return localPath == null ? "" : localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getThumbImage() {
        return thumbImage == null ? "" : thumbImage;
    }

    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    public String getProgressStatus() {
        return progressStatus == null ? "" : progressStatus;
    }

    public void setProgressStatus(String progressStatus) {
        this.progressStatus = progressStatus;
    }

    public String getDataTransferred() {
        return dataTransferred == null ? "" : dataTransferred;
    }

    public void setDataTransferred(String dataTransferred) {
        this.dataTransferred = dataTransferred;
    }

    public Boolean getIsCarbon() {
        return isCarbon != null && isCarbon;
    }

    public void setIsCarbon(Boolean isCarbon) {
        this.isCarbon = isCarbon;
    }

    /**
     * Like getIsSender, a null flag reads as false.
     */
    public Boolean getFavourite() {
        return isFavourite != null && isFavourite;
    }

    public void setFavourite(Boolean favourite) {
        isFavourite = favourite;
    }

    public boolean isMarkDeleted() {
        return isMarkDeleted;
    }

    public void setMarkDeleted(boolean markDeleted) {
        isMarkDeleted = markDeleted;
    }

    public boolean isHeard() {
        return isHeard;
    }

    public void setHeard(boolean heard) {
        isHeard = heard;
    }

    public Boolean getIsDeleted() {
        return isDeleted != null && isDeleted;
    }

    public void setIsDeleted(Boolean mIsDeleted) {
        this.isDeleted = mIsDeleted;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public JSONObject getMsgDelay() {
        return msgDelay;
    }

    public void setMsgDelay(JSONObject msgDelay) {
        this.msgDelay = msgDelay;
    }

    public String getMsgGroupIDs() {
        return msgGroupIDs;
    }

    public void setMsgGroupIDs(String msgGroupIDs) {
        this.msgGroupIDs = msgGroupIDs;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public boolean isForceUpload() {
        return mForceUpload;
    }

    public void setForceUpload(boolean forceUpload) {
        mForceUpload = forceUpload;
    }

    public String getCompressedLocalPath() {
        return compressedLocalPath;
    }

    public void setCompressedLocalPath(String compressedLocalPath) {
        this.compressedLocalPath = compressedLocalPath;
    }

    public String getOriginalLocalPath() {
        return originalLocalPath;
    }

    public void setOriginalLocalPath(String originalLocalPath) {
        this.originalLocalPath = originalLocalPath;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setPlaying(boolean playing) {
        mIsPlaying = playing;
    }

    public boolean isForwarded() {
        return isForwarded;
    }

    public void setForwarded(boolean forwarded) {
        isForwarded = forwarded;
    }

    public boolean isUploadingCancelled() {
        return isUploadingCancelled;
    }

    public void setUploadingCancelled(boolean uploadingCancelled) {
        isUploadingCancelled = uploadingCancelled;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getCompressionProgress() {
        return compressionProgress;
    }

    public void setCompressionProgress(String compressionProgress) {
        this.compressionProgress = compressionProgress;
    }

    /**
     * Replaces the cache but not msgBody. Channel, mobile-number and payment lookups then read
     * this object, while getMsgTags, getAllMessageInfo and setAllTags still read msgBody.
     */
    public void setBodyObject(JSONObject bodyObject) {
        mBodyObject = bodyObject;
    }

    /**
     * A null flag reads as false.
     */
    public Boolean isAnswered() {
        return mIsAnswered != null && mIsAnswered;
    }

    public void setIsAnswered(Boolean isAnswered) {
        mIsAnswered = isAnswered;
    }

    public void setIsBroadcastMessage(boolean isBroadcastMessage) {
        this.isBroadcastMessage = isBroadcastMessage;
    }

    public String getPaymentStatus() {
        return paymentStatus == null ? "" : paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * A chat type of "channel" decides it first. Otherwise the presence of a channel_message key
     * in the body decides it, so a chat type of "single" with that key still gives true.
     */
    public boolean isChannelMessage() {
        if (chatType != null && chatType.equals("channel"))
            return true;

        if(mBodyObject == null) {
            mBodyObject = DbUtils.parseJsonObject(msgBody);
        }

        if(mBodyObject == null || !mBodyObject.has("channel_message"))
            return false;

        return true;
    }
    /**
     * Unlike isChannelMessage, this looks only at chatType and never at the body.
     */
    public boolean isBotMessage() {
        if (chatType != null && chatType.equals("bot"))
            return true;

        return false;
    }

    public String getForwardedFrom() {
        return mForwardedFrom;
    }

    public void setForwardedFrom(String forwardedFrom) {
        mForwardedFrom = forwardedFrom;
    }

    public String getOneSigNotificationID() {
        return oneSigNotificationID;
    }

    public boolean isBroadcastMessage() {
        return isBroadcastMessage;
    }

    public void setOneSigNotificationID(String oneSigNotificationID) {
        this.oneSigNotificationID = oneSigNotificationID;
    }

    /**
     * The input maps each participant id to an object with mobileNumber and nickName. Entries
     * whose value is not an object are skipped. For example,
     * {"u1":{"mobileNumber":"555","nickName":"Ann"}} writes tags "u1:555" and tags_server_names
     * "u1:Ann" into the body. A missing mobileNumber writes "u1:", which getMsgTags then drops
     * because split leaves only "u1".
     */
    public void setAllTags(JSONObject jsonObject) {

        if (jsonObject == null) return;

        Iterator<String> iter = jsonObject.keys();
        String tags = "";
        String allTagsServerNames = "";

        while (iter.hasNext()) {
            String participantId = iter.next();

            JSONObject user = jsonObject.optJSONObject(participantId);
            if (user != null) {
                String participantPhNo = user.optString("mobileNumber");
                String serverName = user.optString("nickName");

                // Each entry ends with a comma, and the last comma is trimmed below.
                tags = tags + participantId + ":" + participantPhNo + ",";
                allTagsServerNames = allTagsServerNames + participantId + ":" + serverName + ",";
            }
        }
        try {
            // Re-parses msgBody, so any object set through setBodyObject is discarded. If the body
            // parses to null, the method returns without changes.
            mBodyObject = DbUtils.parseJsonObject(msgBody);
            if (mBodyObject == null) return;
            int tagsLen = tags.length();
            // The check skips the put when no participant object was found, so existing tags stay
            // as they are.
            if (tagsLen >= 1) {
                tags = tags.substring(0, tagsLen - 1);
                mBodyObject.put("tags", tags);
            }
            int sizes = allTagsServerNames.length();
            if (sizes >= 1) {
                allTagsServerNames = allTagsServerNames.substring(0, allTagsServerNames.length() - 1);
                mBodyObject.put("tags_server_names", allTagsServerNames);
            }

            // Assigns the field directly instead of calling setMsgBody. mBodyObject already holds
            // the updated object, so the two stay in step without parsing again.
            String bodyStr = mBodyObject.toString();
            msgBody = bodyStr;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public int getImpressionsCount() {
        return mImpressionCount;
    }

    public void setImpressionsCount(int impressionCount) {
        mImpressionCount = impressionCount;
    }

    public String getImpressionDate() {
        return mImpressionDate;
    }

    public void setImpressionDate(String impressionDate) {
        mImpressionDate = impressionDate;
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. */
    public void refresh() {
        // Reloads this entity's fields from the database through the attached DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. */
    public void update() {
        // Writes the current field values back to the database row.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
