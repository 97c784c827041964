/*
 * Recent-chat entity that ties a jid and a message id to lazily loaded Roster and Message objects
 * through the bound DaoSession. The constructor and setLastMessage both parse the last message
 * JSON to fill mMobileNumber. getMessage and getRoster cache the loaded entity with the key it was
 * loaded for, and setMessage and setRoster set entity, key and cache together. delete, refresh and
 * update need __setDaoSession first.
 */
package com.ixnenex.model;

import com.ixnenex.dao.RecentDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.Logger2;

/*
* This class is for the table structure for Recent
* */
public class Recent {

	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient RecentDao myDao;

	public Recent() {
	}

	public Recent(Long id) {
		this.id = id;
	}

	/**
	 * All eight values are stored before any parsing, so a malformed last message still leaves a
	 * fully populated object.
	 */
	public Recent(Long id, String jid, String mid, Integer mArchived, Integer unReadCount,
                  String mCreationDate, String mCreator, String mLastMessage) {
		this.id = id;
		this.jid = jid;
		this.mid = mid;
		this.mArchived = mArchived;
		this.unReadCount = unReadCount;
		this.mCreationDate = mCreationDate;
		this.mCreator = mCreator;
		this.mLastMessage = mLastMessage;

		if (mLastMessage == null || mLastMessage.isEmpty()) {
			return;
		}

		try {
			// mLastMessage is read as a JSON object whose "body" value is itself a JSON string
			// holding "mobile_number"; optString returns an empty string for a missing key, which
			// the next check turns into an early return.
			JSONObject msgObj = new JSONObject(mLastMessage);
			String msgBody = msgObj.optString("body");
			if (msgBody == null || msgBody.isEmpty()) {
				return;
			}

			msgObj = new JSONObject(msgBody);
			// A body without "mobile_number" sets mMobileNumber to an empty string, not null.
			mMobileNumber = msgObj.optString("mobile_number");

		} catch (Exception ex) {
			// Any parse failure is only logged, leaving mMobileNumber as it was.
			Logger2.logException(ex);
		}
	}

	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getRecentDao() : null;
	}

	/**
	 * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity
	 * context.
	 */
	public void delete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/** To-one relationship, resolved on first access. */
	public Message getMessage() {
		String __key = this.mid;
		// Reuses the cached Message only while message__resolvedKey is the same String object as
		// mid; setMid with another instance, or a null key, triggers a fresh load.
		if (message__resolvedKey == null || message__resolvedKey != __key) {
			// Unlike getRoster, a detached entity here throws instead of returning null.
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			Message messageNew = daoSession.getMessageDao().load(__key);
			// The entity and its key are assigned together under the same lock that setMessage
			// uses.
			synchronized (this) {
				message = messageNew;
				message__resolvedKey = __key;
			}
		}
		return message;
	}

	/** To-one relationship, resolved on first access. */
	public Roster getRoster() {
		String __key = this.jid;
		if (roster__resolvedKey == null || roster__resolvedKey != __key) {
			// A detached entity yields null rather than an exception, so callers must handle a
			// missing roster.
			if (daoSession == null) {
				return null;
			}
			Roster rosterNew = daoSession.getRosterDao().load(__key);
			synchronized (this) {
				roster = rosterNew;
				roster__resolvedKey = __key;
			}
		}
		return roster;
	}

	public boolean isVip() {
		boolean isVip = false;
		// Reads only the cached roster field and never loads it, so this is false until getRoster
		// or setRoster has filled it.
		if (roster != null) {
			isVip = roster.isVip();
		}
		return isVip;
	}

	/**
	 * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity
	 * context.
	 */
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}

	public void setLastMessage(String mLastMessage) {
		this.mLastMessage = mLastMessage;

		// Null or empty input leaves mMobileNumber holding the number parsed from the previous
		// message.
		if (mLastMessage == null || mLastMessage.isEmpty()) {
			return;
		}

		try {
			JSONObject msgObj = new JSONObject(mLastMessage);
			String msgBody = msgObj.optString("body");
			if (msgBody == null || msgBody.isEmpty()) {
				return;
			}

			msgObj = new JSONObject(msgBody);
			mMobileNumber = msgObj.optString("mobile_number");

		} catch (Exception ex) {
			Logger2.logException(ex);
		}
	}

	/** To-one relationship, set from the target side */
	public void setMessage(Message targetEntity) {
		synchronized (this) {
			this.message = targetEntity;
			// Keeps mid and the resolved key in step with the new target, so the next getMessage
			// returns it without a load; null clears both.
			mid = targetEntity == null ? null : targetEntity.getMid();
			message__resolvedKey = mid;
		}
	}

	/** To-one relationship, set from the target side */
	public void setRoster(Roster targetEntity) {
		synchronized (this) {
			this.roster = targetEntity;
			// Same for the roster: jid follows the target and getRoster will return it from cache.
			jid = targetEntity == null ? null : targetEntity.getJid();
			roster__resolvedKey = jid;
		}
	}

	/**
	 * Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity
	 * context.
	 */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	public Integer getArchived() {
		return mArchived;
	}

	public String getChatType() {
		return mChatType;
	}

	public String getCreationDate() {
		return mCreationDate;
	}

	public String getCreator() {
		return mCreator;
	}

	public Long getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public String getLastMessage() {
		return mLastMessage;
	}

	public String getMid() {
		return mid;
	}

	public String getMobileNumber() {
		return mMobileNumber;
	}

	public Integer getUnReadCount() {
		return unReadCount;
	}

	public void setArchived(Integer mArchived) {
		this.mArchived = mArchived;
	}

	public void setChatType(String chatType) {
		this.mChatType = chatType;
	}

	public void setCreationDate(String mCreationDate) {
		this.mCreationDate = mCreationDate;
	}

	public void setCreator(String mCreator) {
		this.mCreator = mCreator;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setMobileNumber(String mMobileNumber) {
		this.mMobileNumber = mMobileNumber;
	}

	public void setUnReadCount(Integer unReadCount) {
		this.unReadCount = unReadCount;
	}

	private static final String TAG = Recent.class.getSimpleName();

	private Long id;
	private String jid;
	private String mid;
	private Integer mArchived;
	private Integer unReadCount;
	private String mCreationDate;
	private String mCreator;
	private String mLastMessage;
	// Parsed from the last message body
	private String mMobileNumber;
	private String mChatType;

	private Message message;
	/**
	 * Key the cached message was loaded or set for; getMessage compares it against mid.
	 */
	private String message__resolvedKey;

	private Roster roster;
	private String roster__resolvedKey;

}
