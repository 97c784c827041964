/*
 * Poll entity bound to a DAO session: __setDaoSession stores the session and takes its PollDao,
 * and delete, refresh and update pass this object to that DAO, throwing DaoException when none is
 * attached. Choices are held as one comma-separated string that getChoicesSize counts. The rest of
 * the poll data, including voters, images and dates, is kept as plain strings and booleans with
 * matching getters and setters.
 */
package com.ixnenex.model;

import com.ixnenex.dao.PollDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

import app.core.DaoSession;

/*
* This class is the entity structure for Poll
* */
public class Poll {
	private String mPollID;
	private String mMessageID;
	private String mPollName;
	private String mPollUser;
	private String mPollCreator;
	/**
	 * Comma-separated list of choices; getChoicesSize splits it on commas.
	 */
	private String mPollChoices;
	private String mPollImages;
	private String mPollVoters;
	private String mGroupID;
	private String mPollCreationDate;
	private String mPollEndDate;
	private boolean mAllowToAddOptions;
	private boolean mAllowMultipleVotes;
	private String mLastPollState;

	/**
	 * Transient so serialization skips the session; it is only replaced through __setDaoSession.
	 */
	private transient DaoSession daoSession;

	/**
	 * Used for active entity operations.
	 */
	private transient PollDao myDao;

	/**
	 * Only the ID is set; every other field stays null or false until its setter runs.
	 */
	public Poll(String mPollID) {
		this.mPollID = mPollID;
	}

	public String getGroupID() {
		return mGroupID;
	}

	public String getLastPollState() {
		return mLastPollState;
	}

	public String getMessageID() {
		return mMessageID;
	}

	public String getPollChoices() {
		return mPollChoices;
	}

	public String getPollCreationDate() {
		return mPollCreationDate;
	}

	public String getPollCreator() {
		return mPollCreator;
	}

	public String getPollEndDate() {
		return mPollEndDate;
	}

	public String getPollID() {
		return mPollID;
	}

	public String getPollImages() {
		return mPollImages;
	}

	public String getPollName() {
		return mPollName;
	}

	public String getPollUser() {
		return mPollUser;
	}

	public String getPollVoters() {
		return mPollVoters;
	}

	public boolean isAllowMultipleVotes() {
		return mAllowMultipleVotes;
	}

	public boolean isAllowToAddOptions() {
		return mAllowToAddOptions;
	}

	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null clears myDao as well, after which delete, refresh and update throw.
		myDao = daoSession != null ? daoSession.getPollDao() : null;
	}

	/**
	 * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity
	 * context.
	 */
	public void delete() {
		// Guard shared by delete, refresh and update: without a bound DAO the call fails with
		// DaoException rather than a NullPointerException.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/** Number of comma-separated poll choices. */
	public int getChoicesSize() {
		int selectedCount = 0;
		// Counts the pieces from String.split, which drops trailing empty strings: "A,B,C" gives
		// 3, "A,B," gives 2 and "" gives 1; a null mPollChoices throws NullPointerException here.
		String selectedOption[] = mPollChoices.split(",");
		if (selectedOption != null) {
			selectedCount = selectedOption.length;
		}
		return selectedCount;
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

	public void setAllowMultipleVotes(boolean multipleVotes) {
		this.mAllowMultipleVotes = multipleVotes;
	}

	public void setAllowToAddOptions(boolean addOptions) {
		this.mAllowToAddOptions = addOptions;
	}

	public void setGroupID(String groupID) {
		this.mGroupID = groupID;
	}

	public void setLastPollState(String pollLastState) {
		this.mLastPollState = pollLastState;
	}

	public void setMessageID(String messageID) {
		this.mMessageID = messageID;
	}

	public void setPollChoices(String pollChoices) {
		this.mPollChoices = pollChoices;
	}

	public void setPollCreationDate(String pollCreationDate) {
		this.mPollCreationDate = pollCreationDate;
	}

	public void setPollCreator(String pollCreator) {
		this.mPollCreator = pollCreator;
	}

	public void setPollEndDate(String pollEndDate) {
		this.mPollEndDate = pollEndDate;
	}

	public void setPollID(String pollID) {
		this.mPollID = pollID;
	}

	public void setPollImages(String pollImages) {
		this.mPollImages = pollImages;
	}

	public void setPollName(String pollName) {
		this.mPollName = pollName;
	}

	public void setPollUser(String pollUser) {
		this.mPollUser = pollUser;
	}

	public void setPollVoters(String pollVoters) {
		this.mPollVoters = pollVoters;
	}

	/**
	 * Writes this object's current field values through PollDao.update; __setDaoSession with a
	 * non-null session must come first.
	 */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/**
	 * Argument order differs from field order (choices, images and group come before user and
	 * voters, and creator is last), so callers must match this list; mLastPollState is not a
	 * parameter and starts null.
	 */
	public Poll(String mPollID, String mMessageID, String mPollName,
                String mPollChoices, String mPollImages, String mGroupID,
                String mPollUser, String mPollVoters, String mPollCreationDate,
                String mPollEndDate, boolean mAllowToAddOptions, boolean mAllowMultipleVotes,
                String mPollCreator) {
		super();
		this.mPollID = mPollID;
		this.mMessageID = mMessageID;
		this.mPollName = mPollName;
		this.mPollUser = mPollUser;
		this.mPollChoices = mPollChoices;
		this.mPollImages = mPollImages;
		this.mPollVoters = mPollVoters;
		this.mGroupID = mGroupID;
		this.mPollCreationDate = mPollCreationDate;
		this.mPollEndDate = mPollEndDate;
		this.mAllowMultipleVotes = mAllowMultipleVotes;
		this.mAllowToAddOptions = mAllowToAddOptions;
		this.mPollCreator = mPollCreator;
	}

}
