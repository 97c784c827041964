/*
 * Tab notification entry that Gson maps from JSON keys such as "category" and "created_at", and
 * that can be bound to a DAO session. The new and opened states are kept as ints and read as
 * booleans through isNew and isOpened.
 */
package com.ixnenex.model;

import com.google.gson.annotations.SerializedName;
import com.ixnenex.dao.TabsNotificationsDao;

import app.core.DaoSession;

/*
* This class is JSON Object structure for Tabs
* */
public class TabsNotification implements Cloneable{

	/**
	 * Transient, so Gson leaves the session and the DAO out of the JSON.
	 */
	private transient DaoSession daoSession;

	private transient TabsNotificationsDao myDao;

	@SerializedName("category")
	private String mCategory;
	@SerializedName("content_identifier")
	private String mContentIdentifier;
	@SerializedName("content_value")
	private String mContentValue;
	@SerializedName("created_at")
	private String mCreatedAt;
	@SerializedName("id")
	private String mId;
	/**
	 * Kept as an int to match the JSON value; isNew reads it as a flag.
	 */
	@SerializedName("isNew")
	private int mIsNew;
	@SerializedName("isOpened")
	private int mIsOpened;
	@SerializedName("menu")
	private String mMenu;

	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// A null session clears myDao too.
		myDao = daoSession != null ? daoSession.getTabsNotificationsDao() : null;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public String getContentIdentifier() {
		return mContentIdentifier;
	}

	public void setContentIdentifier(String contentIdentifier) {
		this.mContentIdentifier = contentIdentifier;
	}

	public String getContentValue() {
		return mContentValue;
	}

	public void setContentValue(String contentValue) {
		this.mContentValue = contentValue;
	}

	public String getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(String createdAt) {
		this.mCreatedAt = createdAt;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public int getIsNew() {
		return mIsNew;
	}

	public void setIsNew(int isNew) {
		this.mIsNew = isNew;
	}

	public int getIsOpened() {
		return mIsOpened;
	}

	public void setIsOpened(int isOpened) {
		this.mIsOpened = isOpened;
	}

	public String getMenu() {
		return mMenu;
	}

	public void setMenu(String menu) {
		this.mMenu = menu;
	}

	public boolean isNew() {
		// Only exactly 1 counts as true: 0, 2 or -1 all give false.
		return mIsNew == 1;
	}

	public boolean isOpened() {
		// Same rule for opened: 1 is true, every other value is false.
		return mIsOpened == 1;
	}


}
