/*
 * Stores the delivery state of one message for one recipient: the recipient jid, the message key
 * mid, an optional broadcast id, and the ack, received and seen times as strings.
 * Message.getMsgStatusList finds these records by mid. In the other direction, getMessage resolves
 * the owning Message lazily through the attached DaoSession and caches it against the mid it was
 * loaded for.
 */
package com.ixnenex.model;

import com.ixnenex.dao.MessageDao;
import com.ixnenex.dao.MsgStatusDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

import app.core.DaoSession;

public class MsgStatus {

    private Long id;
    private String jid;
    private String mid;
    private String broadcastMsgId;
    private String chatType;
    private String ackTime;
    private String receivedTime;
    private String seenTime;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MsgStatusDao myDao;

    private Message message;
    /**
     * The mid that the cached message was loaded for. getMessage loads again when it differs.
     */
    private String message__resolvedKey;


    public MsgStatus() {
    }

    public MsgStatus(Long id) {
        this.id = id;
    }

    public MsgStatus(Long id, String jid, String mid, String broadcastMsgId, String chatType, String ackTime, String receivedTime, String seenTime) {
        this.id = id;
        this.jid = jid;
        this.mid = mid;
        this.broadcastMsgId = broadcastMsgId;
        this.chatType = chatType;
        this.ackTime = ackTime;
        this.receivedTime = receivedTime;
        this.seenTime = seenTime;
    }

    /**
     * Passing null detaches the record, after which delete, refresh and update throw DaoException.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMsgStatusDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getBroadcastMsgId() {
        return broadcastMsgId;
    }

    public void setBroadcastMsgId(String broadcastMsgId) {
        this.broadcastMsgId = broadcastMsgId;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getAckTime() {
        return ackTime;
    }

    public void setAckTime(String ackTime) {
        this.ackTime = ackTime;
    }

    public String getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(String receivedTime) {
        this.receivedTime = receivedTime;
    }

    public String getSeenTime() {
        return seenTime;
    }

    public void setSeenTime(String seenTime) {
        this.seenTime = seenTime;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Message getMessage() {
        // It reloads when no key is cached or when the cached key is not the same String instance
        // as mid, since != compares references. The entity must be attached before the first load.
        String __key = this.mid;
        if (message__resolvedKey == null || message__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            // load returns null when no message has this mid, and that null is cached.
            Message messageNew = targetDao.load(__key);
            // The lock updates the cached message and its key together, so a reader does not see
            // one without the other.
            synchronized (this) {
                message = messageNew;
            	message__resolvedKey = __key;
            }
        }
        return message;
    }

    /**
     * Null is rejected because mid must not be null. Setting mid and the resolved key from the
     * given message means the next getMessage returns it without a query.
     */
    public void setMessage(Message message) {
        if (message == null) {
            throw new DaoException("To-one property 'mid' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.message = message;
            mid = message.getMid();
            message__resolvedKey = mid;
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
