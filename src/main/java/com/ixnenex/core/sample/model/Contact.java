package com.ixnenex.core.sample.model;

import com.ixnenex.core.Core;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.Date;
import java.util.List;

public class Contact extends AItem {

    private List<String> mContactNumbersTypes;
    private List<String> mContactPhoneNumbers;
    private String mContactUsername;
    private List<String> mContactUsernames;
    private boolean mIsBlocked;
    private boolean mIsGroupContact;
    private boolean mIsMute;
    private boolean mIsOnline;
    private boolean mIsTyping;
    private boolean mIsVip;
    private Date mLastOnline;
    private String mMobileNumber;
    private String mName;
    private String mNativeContactID;
    private String mPhoneNumber;
    private String mPictureUrl;
    private String mPresentationSentence;
    private String mPicturePath;


    /**
     * Tells whether the contact is the signed-in user, matching the own jid either in full or with
     * the domain stripped. A null contact counts as the user; an unknown own jid counts as nobody.
     */
    public static boolean isUser(Contact contact) {
        if (contact == null) {
            return true;
        }

        String ownJid = AppPreferences.instance.getOwnJid();
        if (StringHelper.isNullOrEmptyString(ownJid)) {
            return false;
        }

        if (ownJid.equals(contact.getId())) {
            return true;
        }

        String ownUsername = MessageHelper.stripDomain(ownJid);
        if (StringHelper.isNullOrEmptyString(ownUsername)) {
            return false;
        }

        return ownUsername.equals(contact.getId());
    }

    public List<String> getContactNumbersTypes() {
        return mContactNumbersTypes;
    }

    public List<String> getContactPhoneNumbers() {
        return mContactPhoneNumbers;
    }

    public String getContactUsername() {
        return mContactUsername;
    }

    public List<String> getContactUsernames() {
        return mContactUsernames;
    }

    public Date getLastOnline() {
        return mLastOnline;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public String getName() {
        return mName;
    }

    public String getNativeContactID() {
        return mNativeContactID;
    }

    public String getPhoneNumber() {
        return getPhoneNumber(false);
    }

    public String getPhoneNumberValue() {
        return mPhoneNumber;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getPresentationSentence() {
        return mPresentationSentence;
    }

    /**
     * Lazily takes the last URL segment as the path and caches it; it is not refreshed if the URL
     * changes later.
     */
    public String getPicturePath() {
        if (mPicturePath == null || mPicturePath.isEmpty()) {
            if (mPictureUrl != null && !mPictureUrl.isEmpty()) {
                String[] paths = mPictureUrl.split("/");
                if (paths.length > 0) {
                    mPicturePath = paths[paths.length - 1];
                }
            }
        }
        return mPicturePath;
    }


    public boolean isBlocked() {
        return mIsBlocked;
    }

    /**
     * An id containing "mix" also marks a group contact, even when the flag is false.
     */
    public boolean isIsGroupContact() {
        String id = getId();
        return mIsGroupContact || (id != null && id.contains("mix"));
    }

    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Logs a debug line when the name equals the id, ignoring case.
     */
    public void setName(String name) {
        this.mName = name;
        String id = this.getId();
        if (id != null && id.equalsIgnoreCase(this.mName)) {
            Logger.debug("Contact", "setting name to ID!!!!");
        }
    }

    /**
     * Keeps the full path given as it is; a null or empty path leaves the old value.
     */
    public void setPicturePath(String picturePath) {
        if (picturePath != null && !picturePath.isEmpty()) {
            String[] paths = picturePath.split("/");
            if (paths.length > 0) {
                mPicturePath = paths[paths.length - 1];
            }
            mPicturePath = picturePath;
        }
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public boolean isTyping() {
        return mIsTyping;
    }

    public boolean isVip() {
        return mIsVip;
    }

    /**
     * Looks the number up by username, falling back to the jid with its domain stripped. When the
     * lookup fails, returns null if justDomainMobile is set, otherwise the stored number.
     */
    public String getPhoneNumber(boolean justDomainMobile) {
        String username = mContactUsername;
        if (username == null || username.isEmpty()) {
            String jid = getId();
            if (jid != null && !jid.isEmpty()) {
                username = MessageHelper.stripDomain(jid);
            }
        }

        String phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(username);
        if (phoneNumber != null) {
            return phoneNumber;
        }

        if (justDomainMobile) {
            return null;
        }

        return mPhoneNumber;
    }

    public void setContactNumbersTypes(List<String> contactNumbersTypes) {
        mContactNumbersTypes = contactNumbersTypes;
    }

    public void setContactPhoneNumbers(List<String> contactPhoneNumbers) {
        mContactPhoneNumbers = contactPhoneNumbers;
    }

    public void setContactUsername(String contactUsername) {
        mContactUsername = contactUsername;
    }

    public void setContactUsernames(List<String> contactUsernames) {
        mContactUsernames = contactUsernames;
    }

    public void setIsBlocked(boolean isBlocked) {
        mIsBlocked = isBlocked;
    }

    public void setIsGroupContact(boolean isGroupContact) {
        this.mIsGroupContact = isGroupContact;
    }

    public void setIsTyping(boolean isTyping) {
        mIsTyping = isTyping;
    }

    public void setIsVip(boolean isVip) {
        mIsVip = isVip;
    }

    public void setLastOnline(Date lastOnline) {
        mLastOnline = lastOnline;
    }

    public void setMobileNumber(String mobileNumber) {
        mMobileNumber = mobileNumber;
    }

    public void setMute(boolean isMute) {
        mIsMute = isMute;
    }

    public void setNativeContactID(String nativeContactID) {
        mNativeContactID = nativeContactID;
    }

    public void setOnline(boolean online) {
        mIsOnline = online;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setPictureUrl(String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    public void setPresentationSentence(String presentationSentence) {
        mPresentationSentence = presentationSentence;
    }

    @Override
    public String toString() {
        return mName;
    }
}
