/*
 * Represents one contact card as a greenDAO entity with profile text fields, a level and a lazily
 * loaded UserInfo that shares its jid. An instance starts detached; __setDaoSession attaches it,
 * after which getUserInfo can load the related record and delete, refresh and update act on the
 * stored row. Level is kept as a string behind int accessors, and setUserInfo overwrites jid with
 * the related user's jid.
 */
package com.ixnenex.model;

import com.ixnenex.dao.VcardDao;

import app.core.DaoSession;

import org.greenrobot.greendao.DaoException;

public class Vcard {
    private String jid;
    private String nickName;
    private String description;
    private String image;
    private String unSentMessage;
    private String email;
    /**
     * Defaults to "0", so both the no-argument and seven-argument constructors give getLevel 0 and
     * isVip false.
     */
    private String level = "0";
    private String serverUserName;
    private String mobileNumber;
    private String phoneName;
    private UserInfo userInfo;
    /**
     * Remembers which jid the cached userInfo was loaded for; null means nothing has been resolved
     * yet.
     */
    private String userInfo__resolvedKey;
    public Vcard() {
    }

    public Vcard(String jid) {
        this.jid = jid;
    }

    public Vcard(String jid, String nickName, String image, String unSentMessage, String email, String serverUserName, String description) {
        this.jid = jid;
        this.nickName = nickName;
        this.image = image;
        this.unSentMessage = unSentMessage;
        this.email = email;
        this.serverUserName = serverUserName;
        this.description = description;
    }

    /**
     * Unlike the seven-argument form, this one can set level to any string, including one getLevel
     * cannot parse.
     */
    public Vcard(String jid, String nickName, String image, String unSentMessage, String email, String serverUserName, String description, String level) {
        this.jid = jid;
        this.nickName = nickName;
        this.image = image;
        this.unSentMessage = unSentMessage;
        this.email = email;
        this.serverUserName = serverUserName;
        this.description = description;
        this.level = level;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getImage() {
        return image;
    }

    public String getJid() {
        return jid;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public String getServerUserName() {
        return serverUserName;
    }

    public String getUnSentMessage() {
        return unSentMessage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * For example, setLevel(1) stores "1", which makes isVip return true.
     */
    public void setLevel(int level) {
        this.level = String.valueOf(level);
    }

    /**
     * Null or empty gives 0; any other text is parsed, so a level such as "abc" from the string
     * constructor makes this throw NumberFormatException.
     */
    public int getLevel() {
        if (level == null || level.isEmpty())
            return 0;
        return Integer.parseInt(level);
    }

    /**
     * Only the exact string "1" counts; a level of "2" or "01" returns false even though getLevel
     * reads them as 2 and 1.
     */
    public boolean isVip() {
        if (level != null && level.equals("1"))
            return true;
        return false;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setServerUserName(String serverUserName) {
        this.serverUserName = serverUserName;
    }

    public void setUnSentMessage(String unSentMessage) {
        this.unSentMessage = unSentMessage;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public UserInfo getUserInfo() {
        // The database is read only when no key has been resolved or the resolved key is not this
        // jid; otherwise the cached object is returned as is.
        String __key = this.jid;
        if (userInfo__resolvedKey == null || userInfo__resolvedKey != __key) {
            // While detached it returns null and caches nothing, so a later call after attaching
            // still loads.
            if (daoSession == null) {
                return null;
            }
            UserInfo userInfoNew = daoSession.getUserInfoDao().load(__key);
            // The load runs outside the lock; only the pair of cache fields is updated together
            // under it.
            synchronized (this) {
                userInfo = userInfoNew;
                userInfo__resolvedKey = __key;
            }
        }
        return userInfo;
    }

    /**
     * Sets the related user info and takes its jid as this entity's key.
     */
    public void setUserInfo(UserInfo userInfo) {
        synchronized (this) {
            this.userInfo = userInfo;
            // Passing null clears jid as well, so the card loses the key that links it to any
            // UserInfo.
            jid = userInfo == null ? null : userInfo.getJid();
            // Marking this key as resolved lets the next getUserInfo return the given object
            // without reading the database.
            userInfo__resolvedKey = jid;
        }
    }

    /**
     * Transient, so Java serialization skips these links; they stay null until __setDaoSession
     * runs.
     */
    private transient DaoSession daoSession;
    private transient VcardDao myDao;

    /**
     * Attaches this entity to the given session and its Vcard DAO.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getVcardDao() : null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
