/*
 * Represents a bot entry and keeps it in two forms at once: typed fields and a JSONObject cached
 * in mBotObject. The JSON constructor copies the keys it recognises into fields and keeps the
 * given object itself as the cache. getBotObject returns that cache or, if there is none, builds
 * one from the getters. updateBotObject writes a partial update into both the fields and any
 * existing cache. The plain setters do not touch the cache, so after a setter call the JSON from
 * getBotObject can disagree with the getters. __setDaoSession attaches a DAO session and caches
 * its bot DAO.
 */
package com.ixnenex.model;

import app.core.DaoSession;
import app.core.Logger2;

import com.ixnenex.dao.BotDao;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Bot implements Cloneable {

    /**
     * The cached JSON form. It is the very object passed to the JSON constructor, not a copy, so
     * updateBotObject's writes also show up in the caller's object.
     */
    protected JSONObject mBotObject;
    private int mAvailability;
    private int mConsumable;
    private String mCreationDate;
    private String mDescription;
    private String mDiscover;
    private String mId;
    /**
     * The archived, favourite and typing flags are never read from JSON here; they change only
     * through their setters and start as 0 or false.
     */
    private int mIsArchived;
    private int mIsFavorite;
    private int mIsMuted;
    private boolean mIsTyping;
    private int mIsWelcomeMsgUnread;
    private String mLastMessage;
    private int mLimit;
    private String mLink;
    private int mMaxText;
    private String mName;
    private String mPicture;
    private int mRank;
    private int mUnreadCount;
    private String mVerified;
    private int mVisibility;
    private String mWelcomeMessage;

    /**
     * Set only through setWelcomeMessageId; neither the constructor nor updateBotObject reads it.
     */
    private String mWelcomeMessageId;

    public Bot() {
    }

    /**
     * A null object leaves every field at its default and the cache null, so a later getBotObject
     * builds a fresh object from those defaults.
     */
    public Bot(JSONObject botObject) {
        if (botObject != null) {
            this.mBotObject = botObject;

            // Each has() check leaves the field at its default when the key is absent; optInt
            // returns 0 for a value it cannot read as a number.
            if (botObject.has("name")) {
                this.mName = botObject.optString("name");
            }

            // botId is read without a has() check, so a missing key yields an empty string instead
            // of leaving mId null.
            this.mId = botObject.optString("botId");

            if (botObject.has("description")) {
                this.mDescription = botObject.optString("description");
            }
            if (botObject.has("picture")) {
                this.mPicture = botObject.optString("picture");
            }
            if (botObject.has("limit")) {
                this.mLimit = botObject.optInt("limit");
            }
            if (botObject.has("consumable")) {
                this.mConsumable = botObject.optInt("consumable");
            }
            if (botObject.has("rank")) {
                this.mRank = botObject.optInt("rank");
            }
            if (botObject.has("maxText")) {
                this.mMaxText = botObject.optInt("maxText");
            }
            if (botObject.has("link")) {
                this.mLink = botObject.optString("link");
            }
            if (botObject.has("welcome_message")) {
                this.mWelcomeMessage = botObject.optString("welcome_message");
            }
            if (botObject.has("last_message")) {
                this.mLastMessage = botObject.optString("last_message");
            }
            // visibility, muted, unreadCount, isWelcomeMsgUnread and available are read as ints;
            // verified stays text and is interpreted by isVerified.
            if (botObject.has("visibility")) {
                this.mVisibility = botObject.optInt("visibility");
            }
            if (botObject.has("muted")) {
                this.mIsMuted = botObject.optInt("muted");
            }
            if (botObject.has("unreadCount")) {
                this.mUnreadCount = botObject.optInt("unreadCount");
            }
            if (botObject.has("isWelcomeMsgUnread")) {
                this.mIsWelcomeMsgUnread = botObject.optInt("isWelcomeMsgUnread");
            }
            if (botObject.has("created_at")) {
                this.mCreationDate = botObject.optString("created_at");
            }
            if (botObject.has("verified")) {
                this.mVerified = botObject.optString("verified");
            }
            if (botObject.has("available")) {
                this.mAvailability = botObject.optInt("available");
            }
        }
    }

    public JSONObject getBotObject() {
        // Built lazily only when nothing is cached. Once built, the object is kept and returned on
        // every later call, even after setters change the fields.
        if (mBotObject == null) {

            mBotObject = new JSONObject();

            try {
                // String getters can return null here, for example after the no-argument
                // constructor; put with a null value removes the key rather than storing it, so
                // such keys are simply absent.
                mBotObject.put("botId", getId());
                mBotObject.put("name", getName());
                mBotObject.put("description", getDescription());
                mBotObject.put("picture", getPicture());
                mBotObject.put("discover", getDiscover());
                mBotObject.put("limit", getLimit());
                mBotObject.put("consumable", getConsumable());
                mBotObject.put("rank", getRank());
                mBotObject.put("maxText", getMaxText());
                mBotObject.put("link", getLink());
                mBotObject.put("welcome_message", getWelcomeMessage());
                mBotObject.put("last_message", getLastMessage());
                mBotObject.put("visibility", getVisibility());
                mBotObject.put("available", getAvailability());
                // muted and isWelcomeMsgUnread go in as ints, matching how the constructor reads
                // them with optInt.
                mBotObject.put("muted", isMuted());
                mBotObject.put("unreadCount", getUnreadCount());
                mBotObject.put("isWelcomeMsgUnread", isWelcomeMsgUnread());
            } catch (JSONException e) {
                // The error is logged and null returned, so callers must handle a null result.
                Logger2.logException(e);
                return null;
            }
        }

        return mBotObject;
    }

    /**
     * Applies a partial update through the setters; only keys present in the object change. The
     * given keys are also copied into a cached mBotObject so getBotObject reflects the update.
     * isWelcomeMsgUnread is not read here.
     */
    public void updateBotObject(JSONObject botObject) {
        // A null update is ignored. Unlike the constructor, keys absent from the update leave
        // current values untouched, and botId is never read, so the id cannot change here.
        if (botObject != null) {
            if (botObject.has("name")) {
                this.setName(botObject.optString("name"));
            }

            if (botObject.has("description")) {
                this.setDescription(botObject.optString("description"));
            }
            if (botObject.has("picture")) {
                this.setPicture(botObject.optString("picture"));
            }
            if (botObject.has("discover")) {
                this.setDiscover(botObject.optString("discover"));
            }
            if (botObject.has("limit")) {
                this.setLimit(botObject.optInt("limit"));
            }
            if (botObject.has("consumable")) {
                this.setConsumable(botObject.optInt("consumable"));
            }
            if (botObject.has("rank")) {
                this.setRank(botObject.optInt("rank"));
            }
            if (botObject.has("maxText")) {
                this.setMaxText(botObject.optInt("maxText"));
            }
            if (botObject.has("link")) {
                this.setLink(botObject.optString("link"));
            }
            if (botObject.has("welcome_message")) {
                this.setWelcomeMessage(botObject.optString("welcome_message"));
            }
            if (botObject.has("last_message")) {
                this.setLastMessage(botObject.optString("last_message"));
            }
            if (botObject.has("visibility")) {
                this.setVisibility(botObject.optInt("visibility"));
            }
            if (botObject.has("muted")) {
                this.setIsMuted(botObject.optInt("muted"));
            }
            if (botObject.has("unreadCount")) {
                this.setUnreadCount(botObject.optInt("unreadCount"));
            }
            if (botObject.has("verified")) {
                this.setVerified(botObject.optString("verified"));
            }
            if (botObject.has("created_at")) {
                this.setCreationDate(botObject.optString("created_at"));
            }
            if (botObject.has("available")) {
                this.setAvailability(botObject.optInt("available"));
            }
            // With no cache yet, nothing is copied, and the next getBotObject builds from the
            // fields just set. Otherwise every key in the update is copied, including keys with no
            // matching setter, and existing keys are overwritten.
            if (mBotObject != null) {
                Iterator<String> keys = botObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        mBotObject.put(key, botObject.opt(key));
                    } catch (JSONException e) {
                        // A failed put is logged and skipped, so the remaining keys are still
                        // copied.
                        Logger2.logException(e);
                    }
                }
            }
        }
    }

    public int getUnreadCount() {
        return getUnreadCount(false);
    }

    /**
     * @param includeWelcomeMessage -
     *                              If true, unReadCount will include isWelcomeMsgUnread,
     *                              else unReadCount will omit isWelcomeMsgUnread
     */
    public int getUnreadCount(boolean includeWelcomeMessage) {
        // For example, mUnreadCount 3 and mIsWelcomeMsgUnread 1 give 4 here, and 3 when the flag
        // is false.
        if (includeWelcomeMessage) {
            return mUnreadCount + mIsWelcomeMsgUnread;
        }
        return mUnreadCount;
    }


    public int getAvailability() {
        return mAvailability;
    }

    public int getConsumable() {
        return mConsumable;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDiscover() {
        return mDiscover;
    }

    public String getId() {
        return mId;
    }

    /**
     * These flags are returned as the raw ints from JSON or the setters, not converted to
     * booleans.
     */
    public int isArchived() {
        return mIsArchived;
    }

    public int isFavorite() {
        return mIsFavorite;
    }

    public int isMuted() {
        return mIsMuted;
    }

    public boolean isTyping() {
        return mIsTyping;
    }

    /**
     * Returned as an int so it can be added directly to the unread count in getUnreadCount(true).
     */
    public int isWelcomeMsgUnread() {
        return mIsWelcomeMsgUnread;
    }


    public String getLastMessage() {
        return mLastMessage;
    }

    public int getLimit() {
        return mLimit;
    }

    public String getLink() {
        return mLink;
    }

    public int getMaxText() {
        return mMaxText;
    }

    public String getName() {
        return mName;
    }

    public String getPicture() {
        return mPicture;
    }


    public int getRank() {
        return mRank;
    }

    public String getVerified() {
        return mVerified;
    }

    public boolean isVerified() {
        // Only the text "1" counts as verified: null, "0" and "true" all give false.
        if (mVerified == null) {
            return false;
        }
        return mVerified.equalsIgnoreCase("1");
    }

    public int getVisibility() {
        return mVisibility;
    }

    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public String getWelcomeMessageId() {
        return mWelcomeMessageId;
    }

    public void setAvailability(int mAvailability) {
        this.mAvailability = mAvailability;
    }

    public void setConsumable(int mConsumable) {
        this.mConsumable = mConsumable;
    }

    public void setCreationDate(String mCreationDate) {
        this.mCreationDate = mCreationDate;
    }


    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setDiscover(String mDiscover) {
        this.mDiscover = mDiscover;
    }

    public void setId(String mId) {
        this.mId = mId;
    }


    public void setIsArchived(int mIsArchived) {
        this.mIsArchived = mIsArchived;
    }


    public void setIsFavorite(int mIsFavorite) {
        this.mIsFavorite = mIsFavorite;
    }


    public void setIsMuted(int mIsMuted) {
        this.mIsMuted = mIsMuted;
    }


    public void setIsTyping(boolean mIsTyping) {
        this.mIsTyping = mIsTyping;
    }


    public void setIsWelcomeMsgUnread(int mIsWelcomeMsgUnread) {
        this.mIsWelcomeMsgUnread = mIsWelcomeMsgUnread;
    }


    public void setLastMessage(String mLastMessage) {
        this.mLastMessage = mLastMessage;
    }


    public void setLimit(int mLimit) {
        this.mLimit = mLimit;
    }


    public void setLink(String mLink) {
        this.mLink = mLink;
    }


    public void setMaxText(int mMaxText) {
        this.mMaxText = mMaxText;
    }


    public void setName(String mName) {
        this.mName = mName;
    }


    public void setPicture(String mPicture) {
        this.mPicture = mPicture;
    }


    public void setRank(int mRank) {
        this.mRank = mRank;
    }

    public void setUnreadCount(int mUnreadCount) {
        this.mUnreadCount = mUnreadCount;
    }

    public void setVerified(String mVerified) {
        this.mVerified = mVerified;
    }


    public void setVisibility(int mVisibility) {
        this.mVisibility = mVisibility;
    }


    public void setWelcomeMessage(String mWelcomeMessage) {
        this.mWelcomeMessage = mWelcomeMessage;
    }


    public void setWelcomeMessageId(String mWelcomeMessageId) {
        this.mWelcomeMessageId = mWelcomeMessageId;
    }

    /**
     * Marked transient so that Java serialization and Gson with its default settings skip the
     * session and the DAO.
     */
    private transient DaoSession daoSession;
    private transient BotDao myDao;

    /**
     * Binds this entity to a DAO session and caches its bot DAO.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears the cached DAO instead of calling into it.
        myDao = daoSession != null ? daoSession.getBotDao() : null;
    }
}
