/*
 * Bundles the outcome of a contact operation: an integer status, an optional message, and one kind
 * of payload picked by which constructor is used. The payload is a contact list, a JSON array of
 * deleted contacts, a JSON object of updated contacts, or a list of JSON objects with a header
 * object and a count. The constants are the values meant for the status field, and each
 * constructor fills only the fields it takes, leaving the rest null or zero.
 */
package com.ixnenex.core.sample.model;

import com.ixnenex.model.GoChatContact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactResult {

    /**
     * Status codes for the status field; all seven values are distinct, success is 0 and the error
     * code is the only negative one.
     */
    public static final int SYNC_ALREADY_IN_PLACE = 1;
    public static final int SYNC_FAILED_DUE_TO_PERMISSION = 2;
    public static final int SYNC_SUCCESS = 0;
    public static final int SYNC_ERROR = -6;
    public static final int LOCAL_CONTACTS_READY = 3;
    public static final int SYNC_BATCH_PROGRESS = 4;
    public static final int SYNC_NOT_NEEDED = 5;
    /**
     * Set only by the JSONArray constructor and null for a result built any other way.
     */
    private JSONArray mDeletedContacts;
    private int status;
    private String errorMessage;
    /**
     * Set only by the List constructor; the payload fields in this group are each filled by
     * exactly one constructor.
     */
    private List<GoChatContact> mContactList;
    private JSONObject mUpdatedContactList;
    private int mRealContactsCount;

    /**
     * Can be used in case of an error
     *
     * @param status  status
     * @param message message
     */
    public ContactResult(int status, String message) {
        // Every payload field stays null here, so getDeletedContacts and getContactsList return
        // null for a result built this way.
        this.status = status;
        this.errorMessage = message;
    }


    /**
     * sets up the status with the contact list
     *
     * @param status
     * @param message
     * @param contactList
     */
    public ContactResult(int status, String message, List<GoChatContact> contactList) {
        this.status = status;
        this.errorMessage = message;
        this.mContactList = contactList;
    }

    /**
     * sets up the status with the deleted list
     *
     * @param status
     * @param message
     * @param deleteList
     */
    public ContactResult(int status, String message, JSONArray deleteList) {
        this.status = status;
        this.errorMessage = message;
        this.mDeletedContacts = deleteList;
    }

    public ContactResult(int status, String message, JSONObject updatedList) {
        this.status = status;
        this.errorMessage = message;
        this.mUpdatedContactList = updatedList;
    }

    private ArrayList<JSONObject> mContactsList;
    private JSONObject mLastHeaderObj;




    public int getStatus() {
        return status;
    }

    public ArrayList<JSONObject> getContactsList() {
        return mContactsList;
    }

    public JSONArray getDeletedContacts() {
        return mDeletedContacts;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JSONObject getLastHeaderObj() {
        return mLastHeaderObj;
    }

    /**
     * Leaves status at the int default 0, the same value as SYNC_SUCCESS, and leaves errorMessage
     * null.
     */
    public ContactResult(ArrayList<JSONObject> list, JSONObject lastHeaderObj, int realContactsCount) {
        this.mContactsList = list;
        this.mLastHeaderObj = lastHeaderObj;
        this.mRealContactsCount = realContactsCount;
    }

    public int getRealContactsCount() {
        return mRealContactsCount;
    }

}
