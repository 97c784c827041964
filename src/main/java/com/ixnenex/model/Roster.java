package com.ixnenex.model;

import com.ixnenex.dao.RosterDao;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

import app.core.DaoSession;

/*
* This class is for the table structure for Roster
* */
public class Roster {

	/**
	 * Transient session, used to resolve the vcard and group user relations.
	 */
	private transient DaoSession daoSession;

	public Roster() {
	}

	public Roster(String jid) {
		this.jid = jid;
	}

	public Roster(String rosterType, String customTone, Boolean isMute,
                  String isActiveType, String jid, Integer isBlock) {
		this.rosterType = rosterType;
		this.customTone = customTone;
		this.isMute = isMute;
		this.jid = jid;
		this.isActiveType = isActiveType;
		this.isBlock = isBlock;
	}

	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getRosterDao() : null;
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

	public String getCustomTone() {
		return customTone;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<GroupUser> getGroupUserList() {
		// The list is cached until resetGroupUserList. The double check keeps the first list
		// stored if two threads query concurrently.
		if (groupUserList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<GroupUser> groupUserListNew = daoSession.getGroupUserDao().findByJid(jid);
			synchronized (this) {
				if (groupUserList == null) {
					groupUserList = groupUserListNew;
				}
			}
		}
		return groupUserList;
	}

	public String getIsActiveType() {
		return isActiveType;
	}

	public Integer getIsBlock() {
		return isBlock;
	}

	/**
	 * A null stored mute value reads as false.
	 */
	public Boolean getIsMute() {
		return isMute == null ? false : isMute;
	}

	public String getJid() {
		return jid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getRosterType() {
		// Never returns null. An unset roster type reads as an empty string.
		return rosterType == null ? "" : rosterType;
	}

	/** To-one relationship, resolved on first access. */
	public Vcard getVcard() {
		String __key = this.jid;
		// The vcard cache is keyed on jid, so changing jid triggers a reload on the next call.
		if (vcard__resolvedKey == null || vcard__resolvedKey != __key) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			Vcard vcardNew = daoSession.getVcardDao().load(__key);
			synchronized (this) {
				vcard = vcardNew;
				vcard__resolvedKey = __key;
			}
		}
		return vcard;
	}

	/**
	 * This uses only the already-resolved vcard. It returns false until getVcard or setVcard has
	 * run.
	 */
	public boolean isVip() {
		boolean isVip = false;
		if (vcard != null) {
			isVip = vcard.isVip();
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

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetGroupUserList() {
		groupUserList = null;
	}

	public void setCustomTone(String customTone) {
		this.customTone = customTone;
	}

	public void setIsActiveType(String isActiveType) {
		this.isActiveType = isActiveType;
	}

	public void setIsBlock(Integer isBlock) {
		this.isBlock = isBlock;
	}

	public void setIsMute(Boolean isMute) {
		this.isMute = isMute;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setRosterType(String rosterType) {
		this.rosterType = rosterType;
	}

	/** To-one relationship, set from the target side */
	public void setVcard(Vcard targetEntity) {
		// Assigning a vcard overwrites this roster's jid with the vcard's jid. A null vcard clears
		// the jid.
		synchronized (this) {
			this.vcard = targetEntity;
			jid = targetEntity == null ? null : targetEntity.getJid();
			vcard__resolvedKey = jid;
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

	private String rosterType;
	private String customTone;
	private Boolean isMute;
	private String jid;
	private String phoneNumber;
	private String isActiveType;
	private Integer isBlock;

	private Vcard vcard;
	private String vcard__resolvedKey;

	/** Used for active entity operations. */
	private transient RosterDao myDao;

	/** Used to resolve relations */
	private List<GroupUser> groupUserList;

}
