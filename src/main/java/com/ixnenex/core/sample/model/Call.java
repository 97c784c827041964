package com.ixnenex.core.sample.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Class Call.
 * 
 * Call object.
 *
 */
public class Call extends AItem {

    /**
     * Call status enumerator.
     */
    public enum CallStatus {

        /**
         * Outgoing call
         */
        OUTGOING,

        /**
         * Received call
         */
        RECEIVED,

        /**
         * Missed call
         */
        MISSED,

        /**
         * Ongoing call
         */
        ONGOING
    }

    /**
     * Call type enumerator.
     */
    public enum CallType {

        /**
         * Audio type.
         */
        AUDIO,

        /**
         * Video type
         */
        VIDEO
    }

    /**
     * The caller device.
     */
    private String mCallerDevice;

    /**
     * The related contact.
     */
    private Contact mContact;

    /**
     * User at the other end of the line.
     */
    private String mFromUser;

    /**
     * The date.
     */
    private Date mDate;

    /**
     * A list of call contacts.
     */
    private List<Contact> mCallContacts = new ArrayList<Contact>();

    /**
     * The call duration.
     */
    private long mDuration;

    /**
     * Is declined ?
     */
    private boolean mIsDeclined;

    /**
     * Is the first call in day.
     */
    private boolean mIsFirstCallInDay;

    /**
     * The server call status.
     */
    private String mRealCallStatus;

    /**
     * The call status.
     */
    private CallStatus mStatus;

    /**
     * The call type.
     */
    private CallType mType;

    /**
     * Display names of the other users in the call.
     */
    private String mOthersDisplayNames;

    /**
     * JIDs of the other users in the call.
     */
    private String mOthersJIDs;

    /**
     * Mobile numbers of the other users in the call.
     */
    private String mOthersMobileNumbers;

    /**
     * Socket IDs of the other users in the call.
     */
    private String mOthersSocketIDs;

    /**
     * JID of the second user.
     */
    private String mUser2JID;

    /**
     * Socket ID of the second user.
     */
    private String mUser2SocketID;

    /**
     * The waiting callee.
     */
    private String mWaitingCallee;

    /**
     * Is this cell selected ?
     */
    private boolean mIsCellSelected;

    /**
     * Add a call contact.
     * 
     * @param contact the contact to add
     */
    public synchronized void addCallContact(final Contact contact) {
        // Contacts without an id are ignored, because matching is done only by id.
        if (contact == null || contact.getId() == null) {
            return;
        }

        boolean found = false;
        int size = mCallContacts.size();
        for (int i = 0; i < size; i++) {
            Contact currentContact = mCallContacts.get(i);
            if (currentContact == null) {
                continue;
            }
            // Ids are compared ignoring case, so ids that differ only in case count as the same
            // contact and are added once.
            if (contact.getId().equalsIgnoreCase(currentContact.getId())) {
                found = true;
                break;
            }
        }

        if (!found) {
            mCallContacts.add(contact);
        }
    }

    /**
     * Has call contact ?
     * 
     * @param contact the contact to look for
     * @return true if the call contact exists
     */
    public synchronized boolean hasCallContact(final Contact contact) {
        boolean found = false;
        // A null contact or id always gives false.
        if (contact == null || contact.getId() == null) {
            return found;
        }

        int size = mCallContacts.size();
        for (int i = 0; i < size; i++) {
            Contact currentContact = mCallContacts.get(i);
            if (currentContact == null) {
                continue;
            }
            if (contact.getId().equalsIgnoreCase(currentContact.getId())) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Has call contact ?
     * 
     * @param contactId the contact id
     * @return true if the call contact exists
     */
    public synchronized boolean hasCallContactById(final String contactId) {
        if (contactId == null) {
            return false;
        }

        boolean found = false;
        int size = mCallContacts.size();
        for (int i = 0; i < size; i++) {
            Contact currentContact = mCallContacts.get(i);
            if (currentContact == null) {
                continue;
            }
            // Null entries in the list are skipped, not matched.
            if (contactId.equalsIgnoreCase(currentContact.getId())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Remove a call contact.
     * 
     * @param contact the contact to remove
     */
    public synchronized void removeCallContact(final Contact contact) {
        if (contact == null || contact.getId() == null) {
            return;
        }
        // Removes only the first entry whose id matches, ignoring case. The loop stops right after
        // the removal, so the index never passes the list's new size.
        int size = mCallContacts.size();
        for (int i = 0; i < size; i++) {
            Contact currentContact = mCallContacts.get(i);
            if (currentContact == null) {
                continue;
            }
            if (contact.getId().equalsIgnoreCase(currentContact.getId())) {
                mCallContacts.remove(i);
                break;
            }
        }
    }

    /**
     * Set the related contact.
     * 
     * @param contact the related contact.
     */
    public synchronized void setContact(final Contact contact) {
        // The contact is also added to the call contacts list without the id and duplicate checks
        // of addCallContact.
        mContact = contact;
        mCallContacts.add(contact);
    }

    /**
     * Set the date.
     * 
     * @param date the new date
     */
    public synchronized void setDate(final Date date) {
        mDate = date;
    }

    /**
     * Set the call status.
     * 
     * @param status the new status
     */
    public void setStatus(final CallStatus status) {
        mStatus = status;
    }

    @Override
    public synchronized String toString() {
        // Lists each non-null call contact as name|phone|id, one per line, between start and end
        // markers.
        StringBuilder builder = new StringBuilder("Call::Start \n");
        int size = mCallContacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = mCallContacts.get(i);
            if (contact == null) {
                continue;
            }
            builder.append(contact.getName()).append("|").append(contact.getPhoneNumber()).append("|")
                    .append(contact.getId()).append("\n");
        }
        builder.append("Call::End------------------------\n");
        return builder.toString();
    }

    /**
     * Update the call contact.
     * 
     * @param contact the call contact
     */
    public synchronized void updateCallContact(final List<Contact> contact) {
        // Replaces the list with the caller's list itself. Later changes to that list by the
        // caller are seen by this call.
        mCallContacts = contact;
    }

    /**
     * Get the call contact.
     * 
     * @return the list of related call contacts.
     */
    public synchronized List<Contact> getCallContacts() {
        // Returns the live list. The lock covers only this getter, not later use of the list by
        // the caller.
        return mCallContacts;
    }

    /**
     * Get the call device.
     * 
     * Optional or it may return null.
     * 
     * @return the call device
     */
    public String getCallerDevice() {
        return mCallerDevice;
    }

    /**
     * Get the related contact.
     * 
     * @return The contact or null
     */
    public Contact getContact() {
        return mContact;
    }

    /**
     * Get the date.
     * 
     * @return The call date
     */
    public synchronized Date getDate() {
        return mDate;
    }

    /**
     * Get the duration of the call
     * 
     * @return the call duration
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Get the from user.
     * 
     * Optional or it may return null.
     * 
     * @return the from user.
     */
    public String getFromUser() {
        return mFromUser;
    }

    /**
     * Get the others display names.
     * 
     * @return the display names list
     */
    public String getOthersDisplayNames() {
        return mOthersDisplayNames;
    }

    /**
     * Get the others JIDs.
     * 
     * @return the jids list
     */
    public String getOthersJIDs() {
        return mOthersJIDs;
    }

    /**
     * Get the other mobile numbers.
     * 
     * @return the others mobile phones
     */
    public String getOthersMobileNumbers() {
        return mOthersMobileNumbers;
    }

    /**
     * Get the others socket IDs.
     * 
     * @return the others socket ids
     */
    public String getOthersSocketIDs() {
        return mOthersSocketIDs;
    }

    /**
     * Get the real call status.
     * 
     * @return the real call status.
     */
    public String getRealCallStatus() {
        return mRealCallStatus;
    }

    /**
     * Get the call status.
     * 
     * @return the call status.
     */
    public CallStatus getStatus() {
        return mStatus;
    }

    /**
     * Get the call type.
     * 
     * @return the call type.
     */
    public CallType getType() {
        return mType;
    }

    /**
     * Get the user 2 JID.
     * 
     * @return the user 2 JID
     */
    public String getUser2JID() {
        return mUser2JID;
    }

    /**
     * Get the user 2 socket ID.
     * 
     * @return the user 2 socket ID
     */
    public String getUser2SocketID() {
        return mUser2SocketID;
    }

    /**
     * Get the waiting callee.
     * 
     * @return the waiting callee
     */
    public String getWaitingCallee() {
        return mWaitingCallee;
    }

    /**
     * Is the cell selected ?
     * 
     * @return true if selected by UI.
     */
    public boolean isCellSelected() {
        return mIsCellSelected;
    }

    /**
     * Is the first call of the day ?
     * 
     * @return true if the first call in day
     */
    public boolean isFirstCallInDay() {
        return mIsFirstCallInDay;
    }

    /**
     * Is declined ?
     * 
     * @return true if call is declined.
     */
    public boolean isIsDeclined() {
        return mIsDeclined;
    }

    /**
     * Set the call device.
     * 
     * @param callDevice the call device
     */
    public void setCallerDevice(final String callDevice) {
        mCallerDevice = callDevice;
    }

    /**
     * Set the duration of the call
     * 
     * @param duration the duration to set
     */
    public void setDuration(final long duration) {
        mDuration = duration;
    }

    /**
     * Set the user that was at the other end of the line.
     * 
     * @param fromUser the user at the other end
     */
    public void setFromUser(final String fromUser) {
        mFromUser = fromUser;
    }

    /**
     * Set the cell selected
     * 
     * @param isCellSelected to set
     */
    public void setIsCellSelected(final boolean isCellSelected) {
        mIsCellSelected = isCellSelected;
    }

    /**
     * Set is declined
     * 
     * @param isDeclined the is declined
     */
    public void setIsDeclined(final boolean isDeclined) {
        mIsDeclined = isDeclined;
    }

    /**
     * Set the is first call in day
     * 
     * @param isFirstCallInDay to set
     */
    public void setIsFirstCallInDay(final boolean isFirstCallInDay) {
        mIsFirstCallInDay = isFirstCallInDay;
    }

    /**
     * Set the others display names.
     * 
     * @param otherDisplayName the display name to set.
     */
    public void setOthersDisplayNames(final String otherDisplayName) {
        mOthersDisplayNames = otherDisplayName;
    }

    /**
     * Set the others JIDs.
     * 
     * @param otherJIDs the display jids to set.
     */
    public void setOthersJIDs(final String otherJIDs) {
        mOthersJIDs = otherJIDs;
    }

    /**
     * Set the others mobile numbers.
     * 
     * @param otherMobile the mobile numbers to set
     */
    public void setOthersMobileNumbers(final String otherMobile) {
        mOthersMobileNumbers = otherMobile;
    }

    /**
     * Set the others socket ids.
     * 
     * @param socketIDs the socket ids to set
     */
    public void setOthersSocketIDs(final String socketIDs) {
        mOthersSocketIDs = socketIDs;
    }

    /**
     * Set the real call status characters.
     * 
     * @param realCallStatus the real call status.
     */
    public void setRealCallStatus(final String realCallStatus) {
        mRealCallStatus = realCallStatus;
    }

    /**
     * Set the call type.
     * 
     * @param type the call type.
     */
    public void setType(final CallType type) {
        mType = type;
    }

    /**
     * Set the user 2 JID.
     * 
     * @param user2jid the user 2 jid to set
     */
    public void setUser2JID(final String user2jid) {
        mUser2JID = user2jid;
    }

    /**
     * Set the user 2 socket id.
     * 
     * @param user2socketId the others socket id to set
     */
    public void setUser2SocketID(final String user2socketId) {
        mUser2SocketID = user2socketId;
    }

    /**
     * Set the waiting callee.
     * 
     * @param waitingCallee the waiting callee to set
     */
    public void setWaitingCallee(final String waitingCallee) {
        mWaitingCallee = waitingCallee;
    }
}
