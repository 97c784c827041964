/*
 * Holds one channel message, filled either from a server JSON object by the constructor or by Gson
 * through the @SerializedName field mappings. The constructor copies only non-empty values, so
 * absent keys leave fields null. A local Message is kept separately as JSON text in
 * mDatabaseMessage. That text is set through setDBMessage and parsed back into a Message by
 * getDatabaseMessage on each call.
 */
package com.ixnenex.model;

import com.google.gson.annotations.SerializedName;
import com.ixnenex.dao.ChannelMessageDao;

import org.json.JSONObject;

import app.core.DaoSession;
import app.core.DbUtils;
import app.core.Logger2;

public class ChannelMessage  implements Cloneable{


    @SerializedName("id")
    private String mId;

    @SerializedName("messageId")
    private String mMessageId;

    @SerializedName("channelId")
    private String mChannelId;

    @SerializedName("sender")
    private String mSender;

    @SerializedName("message")
    private String mStanzaMessage;

    /**
     * Raw JSON of a local Message; only getDatabaseMessage interprets it.
     */
    private String mDatabaseMessage;

    @SerializedName("seen_counter")
    private String mSeenCounter;

    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("message_type")
    private String mMessageType;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("search_key")
    private String mSearchKey;

    /**
     * Int flag; isFromFirebaseOrSocket treats only 1 as true.
     */
    private int mIsFromFirebaseOrSocket;

    private int mIsPushed;


    /**
     * Transient, so Gson skips it by default and it never appears in serialized output.
     */
    private transient DaoSession daoSession;
    private transient ChannelMessageDao myDao;


    /**
     * optString returns "" for a missing key, so each value is stored only when non-empty; a key
     * that is absent or set to "" leaves its field null, as does a null messageObject.
     */
    public ChannelMessage(JSONObject messageObject) {
        if (messageObject != null) {
           String id = messageObject.optString("id");
           if(!id.isEmpty()){
               mId = id;
           }
            String messageId = messageObject.optString("messageId");
            if(!messageId.isEmpty()){
                mMessageId = messageId;
            }
            String channelId = messageObject.optString("channelId");
            if(!channelId.isEmpty()){
                mChannelId = channelId;
            }
            String sender = messageObject.optString("sender");
            if(!sender.isEmpty()){
                mSender = sender;
            }
            String message = messageObject.optString("message");
            if(!message.isEmpty()){
                mStanzaMessage = message;
            }
            String seenCounter = messageObject.optString("seen_counter");
            if(!seenCounter.isEmpty()){
                mSeenCounter = seenCounter;
            }
            String createdAt = messageObject.optString("created_at");
            if(!createdAt.isEmpty()){
                mCreatedAt = createdAt;
            }
            String messageType = messageObject.optString("message_type");
            if(!messageType.isEmpty()){
                mMessageType = messageType;
            }
            String status = messageObject.optString("status");
            if(!status.isEmpty()){
                mStatus = status;
            }
            String searchKey = messageObject.optString("search_key");
            if(!searchKey.isEmpty()){
                mSearchKey = searchKey;
            }

        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears the DAO as well.
        myDao = daoSession != null ? daoSession.getChannelMessageDao() : null;
    }

    /**
     * Parses the stored text into a new Message on each call, using the Gson from
     * DbUtils.createGson, so edits to the result are kept only if written back with setDBMessage.
     * Null or empty text gives null, and so does any parse error, which is logged.
     */
    public Message getDatabaseMessage() {
        if(mDatabaseMessage != null && !mDatabaseMessage.isEmpty()){

            try{
                return DbUtils.createGson().fromJson(mDatabaseMessage,Message.class);
            }catch (Exception e){
                Logger2.logException(e);
            }
        }
        return null;
    }

    public ChannelMessage() {

    }


    public String getChannelId() {
        return this.mChannelId;
    }

    public String getCreatedAt() {
        return this.mCreatedAt;
    }

    public String getDBMessage() {
        return this.mDatabaseMessage;
    }

    public String getId() {
        return this.mId;
    }

    public String getMessageId() {
        return this.mMessageId;
    }

    public String getMessageType() {
        return this.mMessageType;
    }

    public String getSearchKey() {
        return this.mSearchKey;
    }

    public String getSeenCounter() {
        return this.mSeenCounter;
    }

    public String getSender() {
        return this.mSender;
    }

    public String getStanzaMessage() {
        return this.mStanzaMessage;
    }

    public String getStatus() {
        return this.mStatus;
    }

    /**
     * Only the exact value 1 counts; 0 or any other int gives false.
     */
    public boolean isFromFirebaseOrSocket() {
        return this.mIsFromFirebaseOrSocket == 1;
    }

    /**
     * Returns the raw int flag, unlike isFromFirebaseOrSocket, which converts its flag to a
     * boolean.
     */
    public int isPushed() {
        return this.mIsPushed;
    }

    public void setChannelId(String channelId) {
        this.mChannelId = channelId;
    }

    public void setCreatedAt(String createdAt) {
        this.mCreatedAt = createdAt;
    }

    /**
     * Stores the JSON text as given; it is not checked until getDatabaseMessage parses it.
     */
    public void setDBMessage(String databaseMessage) {
        this.mDatabaseMessage = databaseMessage;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setIsFromFirebaseOrSocket(int isFromFirebaseOrSocket) {
        this.mIsFromFirebaseOrSocket = isFromFirebaseOrSocket;
    }

    public void setIsPushed(int isPushed) {
        this.mIsPushed = isPushed;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }

    public void setMessageType(String messageType) {
        this.mMessageType = messageType;
    }

    public void setSearchKey(String searchKey) {
        this.mSearchKey = searchKey;
    }

    public void setSeenCounter(String seenCounter) {
        this.mSeenCounter = seenCounter;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public void setStanzaMessage(String stanzaMessage) {
        this.mStanzaMessage = stanzaMessage;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

}
