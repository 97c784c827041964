/*
 * Phone contact record that Gson reads and writes under the JSON keys named on its fields, and
 * that can be bound to a DAO session through __setDaoSession. Two flags, updated and exist, sit
 * beside the contact data and are only set and read back here.
 */
package com.ixnenex.model;

import com.google.gson.annotations.SerializedName;
import com.ixnenex.dao.PhoneContactDao;

import app.core.DaoSession;

/*
* This class is for the table structure for PhoneContact
* */
public class PhoneContact implements Cloneable {

	/**
	 * Marked transient so Gson skips the session and the DAO when serializing a contact.
	 */
	private transient DaoSession daoSession;

	private transient PhoneContactDao myDao;

	@SerializedName("contactPhoneId")
	private String mContactPhoneId;
	@SerializedName("name")
	private String mName;
	@SerializedName("number")
	private String mNumber;
	@SerializedName("numberType")
	private String mNumberType;
	@SerializedName("phone_names")
	private String mPhoneNames;
	/**
	 * No SerializedName here, so Gson uses the field names themselves as keys for these two flags.
	 */
	private boolean mIsUpdated;
	private boolean mIsExist;

	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// A null session also clears myDao, so rebinding with null detaches the contact.
		myDao = daoSession != null ? daoSession.getPhoneContactDao() : null;
	}

	public String getContactPhoneId() {
		return mContactPhoneId;
	}

	public void setContactPhoneId(String mContactPhoneId) {
		this.mContactPhoneId = mContactPhoneId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	public String getNumberType() {
		return mNumberType;
	}

	public void setNumberType(String mNumberType) {
		this.mNumberType = mNumberType;
	}

	public String getPhoneNames() {
		return mPhoneNames;
	}

	public void setPhoneNames(String mPhoneNames) {
		this.mPhoneNames = mPhoneNames;
	}

	public boolean isIsUpdated() {
		return mIsUpdated;
	}

	public void setIsUpdated(boolean mIsUpdated) {
		this.mIsUpdated = mIsUpdated;
	}

	public boolean isExist() {
		return mIsExist;
	}

	public void setIsExist(boolean mIsExist) {
		this.mIsExist = mIsExist;
	}


}
