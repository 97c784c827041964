/*
 * Holds one chat channel's metadata as plain fields, filled from a server JSON object in the
 * constructor and turned back into JSON on demand by getChannelObject. Later partial payloads go
 * through updateChannelObject, which overwrites only the keys they carry. Getters such as
 * isChannelUser, isVerified and isAdminOrOwner derive membership and status from the stored type,
 * subscription flag and role string. The JSON kept in mChannelObject is shared state: the
 * constructor stores the given object, getChannelObject builds one only when none is held, and no
 * setter changes it. A DAO session can be attached separately through __setDaoSession.
 */
package com.ixnenex.model;

import com.ixnenex.dao.ChannelDao;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.Logger2;

public class Channel implements Cloneable{

    /**
     * Public, static and not final, so setJOINED replaces this label for every caller in the
     * process; NEW has no setter here but can be reassigned directly.
     */
    public static String NEW = "New";
    public static String JOINED = "Joined";
    /**
     * Either the exact object passed to the constructor or the one lazily built by
     * getChannelObject; field changes made after that are not reflected in it.
     */
    protected JSONObject mChannelObject;
    private String mName;
    private String mId;
    private String mDescription;
    private String mPicture;
    private String mLink;
    private String mWelcomeMessage;
    /**
     * Type as a string; "0" and "1" mark an official channel, which isOfficialChannel, isVerified
     * and the constructor's role default all check.
     */
    private String mType;
    private String mVisibility;
    private String mVerified;
    private String mAppearance;
    private String mCreatedDate;
    private String mUpdatedDate;
    private String mLastMessage;
    private String mAdmins;
    private String mCreator;
    private int mSubscribers;
    private int mIsArchived;
    private int mIsPinned;
    private int mIsJoined;
    private int mIsMuted;
    private int mIsFavorite;
    private int mUnreadCount;
    private String mTagName;
    private String mTagTextColor;
    private String mTagBgColor;
    /**
     * Numeric role kept as a string; "-1" means no role, isChannelUser accepts "0" to "3", and
     * isAdminOrOwner accepts only "2" and "3".
     */
    private String mUserRole;
    private String mJoinDate;
    /**
     * Welcome-message flag, added to the unread count only by getUnreadCount(true).
     */
    private int mIsWelcomeMsgUnread;

    /**
     * Transient, so Java serialization skips it, and Gson also skips it by default.
     */
    private transient DaoSession daoSession;
    private transient ChannelDao myDao;

    /**
     * With a null object every field keeps its default, the same as the no-argument constructor.
     * optString returns an empty string for a missing key, so the string fields are never null
     * here and mType.equals below cannot throw.
     */
    public Channel(JSONObject channelObject) {
        if (channelObject != null) {
            mChannelObject = channelObject;
            mName = channelObject.optString("name");
            mId = channelObject.optString("channelId");
            mDescription = channelObject.optString("description");
            mPicture = channelObject.optString("picture");
            mLink = channelObject.optString("link");
            mWelcomeMessage = channelObject.optString("welcome_message");
            mType = channelObject.optString("type");
            mVisibility = channelObject.optString("visibility");
            mVerified = channelObject.optString("verified");
            mAppearance = channelObject.optString("appearance");
            mCreatedDate = channelObject.optString("created_at");
            mUpdatedDate = channelObject.optString("updated_at");
            // usersCount is read first and then replaced when subscribersCount is present; for
            // {"usersCount":5,"subscribersCount":7} the result is 7, and with neither key it is 0.
            mSubscribers = channelObject.optInt("usersCount");
            mIsJoined = channelObject.optInt("subscribed");
            mIsMuted = channelObject.optInt("muted");
            mUnreadCount = channelObject.optInt("unreadCount");

            if (channelObject.has("subscribersCount")) {
                mSubscribers = channelObject.optInt("subscribersCount");
            }
            // A server "state" wins; otherwise an official type or subscribed == 1 gives role "0",
            // and everything else gives "-1". Example: type "2", subscribed 0 and no state give
            // "-1", so isChannelUser returns false.
            if (channelObject.has("state")) {
                mUserRole = channelObject.optString("state");
            } else if (mType.equals("0") || mType.equals("1") || mIsJoined == 1) {
                mUserRole = "0";
            } else {
                mUserRole = "-1";
            }

            // optInt yields 0 for a missing or non-numeric type, so joined_at is read only for a
            // numeric type other than 0 or 1; official channels keep a null join date.
            int type = channelObject.optInt("type");
            if (type != 0 && type != 1) {
                mJoinDate = channelObject.optString("joined_at");
            }

            if (channelObject.has("isWelcomeMsgUnread")) {
                mIsWelcomeMsgUnread = channelObject.optInt("isWelcomeMsgUnread");
            }

            // optJSONObject returns null when tag is not an object, so a tag set to a string or
            // null leaves the three tag fields null.
            if (channelObject.has("tag")) { //Only get if Tag exists in channel object
                JSONObject tagObject = channelObject.optJSONObject("tag");
                if (tagObject != null) {
                    setTagName(tagObject.optString("label"));
                    setTagTextColor(tagObject.optString("text_color"));
                    setTagBgColor(tagObject.optString("bg_color"));
                }
            }

        }

    }

    /** Binds this entity to its DAO session. */
    public void __setDaoSession(DaoSession daoSession) {
        // Stores the session and takes this entity's DAO from it, clearing both when the session
        // is null.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getChannelDao() : null;
    }

    /**
     * Returns the cached object when one exists; otherwise builds it from the current fields using
     * keys the constructor reads, so a Channel made from the result reads most of these values
     * back. Tag fields and the pinned, archived and favorite flags are not written. The role goes
     * through getUserRole, so a null role is stored as "-1". org.json drops a key whose value is
     * null, so unset string fields are simply absent.
     */
    public JSONObject getChannelObject() {
        if(mChannelObject == null){
            mChannelObject = new JSONObject();
            try {
                mChannelObject.put("channelId",getId());
                mChannelObject.put("name",getName());
                mChannelObject.put("description",getDescription());
                mChannelObject.put("picture",getPicture());
                mChannelObject.put("link",getLink());
                mChannelObject.put("welcome_message",getWelcomeMessage());
                mChannelObject.put("type",getType());
                mChannelObject.put("visibility",getVisibility());
                mChannelObject.put("verified",getVerified());
                mChannelObject.put("appearance",getAppearance());
                mChannelObject.put("created_at",getCreatedDate());
                mChannelObject.put("updated_at",getUpdatedDate());
                mChannelObject.put("usersCount",getSubscribers());
                mChannelObject.put("subscribed",isJoined());
                mChannelObject.put("muted",isMuted());
                mChannelObject.put("unreadCount",getUnreadCount());
                mChannelObject.put("state",getUserRole());
                mChannelObject.put("joined_at",getJoinedAt());
                mChannelObject.put("isWelcomeMsgUnread",isWelcomeMsgUnread());
            } catch (JSONException e) {
                Logger2.logException(e);
                return null;
            }
        }
        return mChannelObject;
    }

    /**
     * Raw server count without the welcome-message flag; use getUnreadCount(true) to include it.
     */
    public int getUnreadCount() {
        return getUnreadCount(false);
    }
    /**
     * Official channels count as joined for everyone. Otherwise the user belongs when subscribed
     * == 1 or the parsed role is 0 to 3. For example, role "2" without a subscription gives true,
     * and role "-1" gives false.
     */
    public boolean isChannelUser() {
        if (isOfficialChannel()) {
            return true;
        }

        boolean isSubscribed = (isJoined() == 1);
        int role = -1;
        if (mUserRole != null && !mUserRole.isEmpty()) {
            // A role that is not numeric, for example a non-numeric "state" from the server,
            // leaves the role at -1.
            try {
                role = Integer.parseInt(mUserRole);
            } catch (NumberFormatException e) {
                role = -1;
            }
        }
        if (isSubscribed || (role >= 0 && role <= 3)) {
            return true;
        }

        return false;
    }

    /**
     * This is a partial update: only keys present in channelJson overwrite fields, and absent keys keep
     * their current values. It does not touch the cached payload from getChannelObject. A null channelJson
     * is ignored.
     */
    public void updateChannelObject(JSONObject channelJson){
        // Unlike the constructor, this reads only usersCount and not subscribersCount, sets
        // joined_at whatever the type, and ignores tag and isWelcomeMsgUnread.
        if(channelJson != null){
           if(channelJson.has("name")){
               setName(channelJson.optString("name"));
           }
            if(channelJson.has("description")){
                setDescription(channelJson.optString("description"));
            }
            if(channelJson.has("picture")){
                setPicture(channelJson.optString("picture"));
            }
            if(channelJson.has("link")){
                setLink(channelJson.optString("link"));
            }
            if(channelJson.has("welcome_message")){
                setWelcomeMessage(channelJson.optString("welcome_message"));
            }
            if(channelJson.has("type")){
                setType(channelJson.optString("type"));
            }
            if(channelJson.has("verified")){
                setVerified(channelJson.optString("verified"));
            }
            if(channelJson.has("visibility")){
                setVisibility(channelJson.optString("visibility"));
            }
            if(channelJson.has("appearance")){
                setAppearance(channelJson.optString("appearance"));
            }
            if(channelJson.has("usersCount")){
                setSubscribers(channelJson.optInt("usersCount"));
            }
            if(channelJson.has("subscribed")){
                setIsJoined(channelJson.optInt("subscribed"));
            }
            if(channelJson.has("muted")){
                setIsMuted(channelJson.optInt("muted"));
            }
            if(channelJson.has("unreadCount")){
                setUnreadCount(channelJson.optInt("unreadCount"));
            }
            if(channelJson.has("state")){
                setUserRole(channelJson.optString("state"));
            }
            if(channelJson.has("joined_at")){
                setJoinedAt(channelJson.optString("joined_at"));
            }
        }
    }

    /**
     * With isOnlyCount true the welcome flag is added, so 4 unread plus flag 1 gives 5; with false
     * it returns the stored count alone.
     */
    public int getUnreadCount(boolean isOnlyCount) {
        if (!isOnlyCount) {
            return mUnreadCount;
        } else {
            return mUnreadCount + mIsWelcomeMsgUnread;
        }
    }

/**
 * Leaves every field at its default; mUserRole stays null until set, though getUserRole still
 * reports "-1".
 */
public Channel() {

}


    public static String getJOINED() {
        return JOINED;
    }

    /**
     * Assigns the shared static, changing JOINED for all code that reads it.
     */
    public static void setJOINED(String JOINED) {
        Channel.JOINED = JOINED;
    }


    public String getAdmins() {
        return this.mAdmins;
    }

    public String getAppearance() {
        return this.mAppearance;
    }

    public String getCreatedDate() {
        return this.mCreatedDate;
    }

    public String getCreator(){
        return this.mCreator;
    }
    public String getDescription() {
        return this.mDescription;
    }

    public String getId() {
        return this.mId;
    }

    public String getJoinedAt(){
        return this.mJoinDate;
    }

    public String getLastMessage() {
        return this.mLastMessage;
    }

    public String getLink() {
        return this.mLink;
    }

    public String getName() {
        return this.mName;
    }

    public String getPicture() {
        return this.mPicture;
    }

    public int getSubscribers() {
        return this.mSubscribers;
    }

    public String getTagBgColor() {
        return this.mTagBgColor;
    }

    public String getTagName() {
        return this.mTagName;
    }

    public String getTagTextColor() {
        return this.mTagTextColor;
    }

    public String getType() {
        return this.mType;
    }

    public String getUpdatedDate() {
        return this.mUpdatedDate;
    }

    /**
     * Maps an unset role to "-1", matching setUserRole, so callers always get a string.
     */
    public String getUserRole(){
        return mUserRole == null ? "-1" : this.mUserRole;
    }

    public String getVerified() {
        return this.mVerified;
    }

    public String getVisibility() {
        return this.mVisibility;
    }

    public String getWelcomeMessage() {
        return this.mWelcomeMessage;
    }

    /**
     * Only roles "2" and "3" qualify; the default "0" given to official or subscribed channels
     * does not.
     */
    public boolean isAdminOrOwner(){
        return (mUserRole != null && (mUserRole.equalsIgnoreCase("3") || mUserRole.equalsIgnoreCase("2")));
    }

    public int isArchived() {
        return this.mIsArchived;
    }

    public int isFavorite() {
        return this.mIsFavorite;
    }

    /**
     * Returns the server's subscribed value as an int; callers compare it to 1, as isChannelUser
     * does.
     */
    public int isJoined() {
        return this.mIsJoined;
    }

    public int isMuted() {
        return this.mIsMuted;
    }

    /**
     * Official means type "0" or "1"; a null type or any other value is not official.
     */
    public boolean isOfficialChannel() {
        return (mType != null && (mType.equalsIgnoreCase("0") || mType.equalsIgnoreCase("1")));
    }

    public int isPinned() {
        return this.mIsPinned;
    }

    /**
     * True when verified is "1" or the channel is official by type, so official channels count as
     * verified whatever their verified field says.
     */
    public boolean isVerified() {
        return ((mVerified != null && mVerified.equalsIgnoreCase("1")) || (mType != null && (mType.equalsIgnoreCase("0") || mType.equalsIgnoreCase("1"))) ? true : false);
    }

    public int isWelcomeMsgUnread() {
        return this.mIsWelcomeMsgUnread;
    }

    public void setAdmins(String admins) {
        this.mAdmins = admins;
    }

    public void setAppearance(String appearance) {
        this.mAppearance = appearance;
    }

    public void setCreatedDate(String createdDate) {
        this.mCreatedDate = createdDate;
    }

    public void setCreator(String creator){

        mCreator = creator;
    }
    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setIsArchived(int isArchived) {
        this.mIsArchived = isArchived;
    }

    public void setIsFavorite(int isFavorite) {
        this.mIsFavorite = isFavorite;
    }

    public void setIsJoined(int isJoined) {
        this.mIsJoined = isJoined;
    }

    public void setIsMuted(int isMuted) {
        this.mIsMuted = isMuted;
    }

    public void setIsPinned(int isPinned) {
        this.mIsPinned = isPinned;
    }

    public void setIsWelcomeMsgUnread(int isWelcomeMsgUnread) {
        this.mIsWelcomeMsgUnread = isWelcomeMsgUnread;
    }

    public void setJoinedAt(String joinDate){

        mJoinDate = joinDate;
    }
    public void setLastMessage(String lastMessage) {
        this.mLastMessage = lastMessage;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPicture(String picture) {
        this.mPicture = picture;
    }

    public void setSubscribers(int subs) {
        this.mSubscribers = subs;
    }

    public void setTagBgColor(String tagBgColor) {
        this.mTagBgColor = tagBgColor;
    }

    public void setTagName(String tagName) {
        this.mTagName = tagName;
    }

    public void setTagTextColor(String tagTextColor) {
        this.mTagTextColor = tagTextColor;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setUnreadCount(int unreadCount) {
        this.mUnreadCount = unreadCount;
    }

    public void setUpdatedDate(String updatedDate) {
        this.mUpdatedDate = updatedDate;
    }

    /**
     * A null role is stored as "-1", so after this call mUserRole is never null.
     */
    public void setUserRole(String userRole){
        if(userRole == null)
            userRole = "-1";

        mUserRole = userRole;
    }

    public void setVerified(String verified) {
        this.mVerified = verified;
    }

    public void setVisibility(String visibility) {
        this.mVisibility = visibility;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.mWelcomeMessage = welcomeMessage;
    }

}
