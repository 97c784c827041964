package com.ixnenex.model;

import com.ixnenex.dao.GroupUserDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

import app.core.DaoSession;

/**
 * Membership of one user in a group. The user relation is resolved through jid, which must be
 * non-null before saving.
 */
public class GroupUser {

    private Long id;
    /** Not-null value; ensure this value is available before it is saved to the database. */
    private String jid;
    private String userJid;
    private String itemId;
    private Boolean isAdmin;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupUserDao myDao;

    private Roster user;
    private String user__resolvedKey;

    public GroupUser() {
    }

    public GroupUser(Long id) {
        this.id = id;
    }

    public GroupUser(Long id, String jid, String userJid, String itemId, Boolean isAdmin) {
        this.id = id;
        this.jid = jid;
        this.userJid = userJid;
        this.itemId = itemId;
        this.isAdmin = isAdmin;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public Boolean getIsAdmin() {
        // A null isAdmin reads as false, so callers cannot tell an unset value from an explicit
        // false.
        return isAdmin == null ? false : isAdmin;
    }

    public String getItemId() {
        return itemId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public String getJid() {
        return jid;
    }

    public String getUserJid() {
        return userJid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    /** To-one relationship, resolved on first access. */
    public Roster getUser() {
        String __key = this.jid;
        // The key is compared with != (reference, not equals). An equal but distinct jid string
        // triggers a reload, which repeats a lookup but still gives the correct Roster.
        if (user__resolvedKey == null || user__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock, so two threads may both load. The last one to assign
            // wins, and both results are for the same key.
            Roster userNew = daoSession.getRosterDao().load(__key);
            synchronized (this) {
                user = userNew;
            	user__resolvedKey = __key;
            }
        }
        return user;
    }

    /**
     * Setting the user also overwrites jid and marks it resolved, so the next getUser returns this
     * object without a database load.
     */
    public void setUser(Roster user) {
        if (user == null) {
            throw new DaoException("To-one property 'jid' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.user = user;
            jid = user.getJid();
            user__resolvedKey = jid;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
