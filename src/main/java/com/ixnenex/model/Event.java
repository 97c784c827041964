/*
 * Holds one event record, keeping its attendee and message-ID lists as JSON string arrays in
 * String fields. Each list field has two setters: a List overload that serialises through the Gson
 * instance from DbUtils, and a String overload that stores raw text. The matching *List getters
 * parse that text again on every call. Cancellation state is a single JSON object string, written
 * by setDeleted and read by isDeleted and getDeleteReason. Location is kept as JSON object text
 * and can be parsed back with getLocationDic.
 */
package com.ixnenex.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixnenex.dao.EventDao;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.DbUtils;
import app.core.DaoSession;

public class Event {

    private String endTime;
    private String eventCancellation;
    private String eventCreationDate;
    private String eventCreator;
    private String eventDescription;
    private String eventGroupId;
    private String eventId;
    private String eventImage;
    private String eventName;
    private String goingUsers; // JSON array of strings
    private String location;
    private String maybeGoingUsers; // JSON array of strings
    private String messageIds; // JSON array of strings
    private String notGoingUsers; // JSON array of strings
    private String startTime;

    /**
     * Marked transient so Java serialisation and Gson's default configuration skip the session
     * reference; it is set only through __setDaoSession.
     */
    private transient DaoSession daoSession;

    private transient EventDao myDao;

    public Event() {

    }

    /**
     * A null session clears both the session and the DAO derived from it, which detaches the
     * entity.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEventDao() : null;
    }

    // Private helper methods

    private List<String> getListFromString(String string) {
        // Null or empty text yields a new empty list. This matches getStringFromList, which writes
        // "" for an empty list, so an empty list round-trips as "".
        if (string == null || string.isEmpty()) {
            return new ArrayList<String>();
        }

        // The anonymous TypeToken subclass captures List<String> so Gson builds a list of strings.
        // Malformed JSON makes fromJson throw JsonSyntaxException rather than return an empty
        // list.
        Type type = new TypeToken<List<String>>() {}.getType();
        Gson gson = DbUtils.createGson();

        List<String> list = gson.fromJson(string, type);
        // The literal text null parses to null, so it also becomes an empty list. Valid text such
        // as ["a","b"] gives the list [a, b].
        if (list == null) {
            return new ArrayList<String>();
        }

        return list;
    }

    private String getStringFromList(List<String> list) {
        // Null and empty both become "" rather than "[]". For example, the list [u1, u2] becomes
        // the text ["u1","u2"].
        if (list == null || list.size() == 0) {
            return "";
        }

        Type type = new TypeToken<List<String>>() {}.getType();
        Gson gson = DbUtils.createGson();
        String string = gson.toJson(list, type);

        if (string == null) {
            return "";
        }

        return string;
    }

    // Public
    public String getDeleteReason() {
        // optString returns "" when the key is missing. The result is therefore "" both when there
        // is no cancellation data and when the cancellation object has no reason.
        String reason = "";
        if (eventCancellation != null) {
            JSONObject jsonObject = DbUtils.parseJsonObject(eventCancellation);
            if (jsonObject != null) {
                reason = jsonObject.optString("reason");
            }
        }
        return reason;
    }

    public boolean isDeleted() {
        boolean isDeleted = false;
        if (eventCancellation != null) {
            JSONObject jsonObject = DbUtils.parseJsonObject(eventCancellation);
            if (jsonObject != null) {
                // optBoolean gives false when deleted_event is absent, so an event with no
                // cancellation text or with an unparsable one reads as not deleted.
                isDeleted = jsonObject.optBoolean("deleted_event");
            }
        }
        return isDeleted;
    }

    /**
     * Replaces eventCancellation with a fresh JSON object holding the deleted_event and reason
     * keys, the same keys isDeleted and getDeleteReason read back. Any other keys in the previous
     * value are lost.
     */
    public void setDeleted(boolean deleted, String reason) {
        JSONObject jsonObject = new JSONObject();
        DbUtils.putBoolean(jsonObject, "deleted_event", true);
        DbUtils.putString(jsonObject, "reason", reason);

        eventCancellation = jsonObject.toString();
    }

    public void setGoingUsers(List<String> goingUsers) {
        this.goingUsers = getStringFromList(goingUsers);
    }

    /**
     * A null object leaves the stored location unchanged, whereas the String overload below
     * overwrites it with null.
     */
    public void setLocation(JSONObject location) {
        if (location != null) {
            this.location = location.toString();
        }
    }

    public void setMaybeGoingUsers(List<String> maybeGoingUsers) {
        this.maybeGoingUsers = getStringFromList(maybeGoingUsers);
    }

    public void setMessageIds(List<String> messageIds) {
        this.messageIds = getStringFromList(messageIds);
    }

    public void setNotGoingUsers(List<String> notGoingUsers) {
        this.notGoingUsers = getStringFromList(notGoingUsers);
    }

    /**
     * Stores the text as is, without the null-to-"" handling of the List overload. The text must
     * be a JSON string array or empty, or getGoingUsersList will fail to parse it.
     */
    public void setGoingUsers(String goingUsers) {
        this.goingUsers = goingUsers;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMaybeGoingUsers(String maybeGoingUsers) {
        this.maybeGoingUsers = maybeGoingUsers;
    }

    public void setMessageIds(String messageIds) {
        this.messageIds = messageIds;
    }

    public void setNotGoingUsers(String notGoingUsers) {
        this.notGoingUsers = notGoingUsers;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEventCancellation() {
        return eventCancellation;
    }

    public String getEventCreationDate() {
        return eventCreationDate;
    }

    public String getEventCreator() {
        return eventCreator;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public String getEventGroupId() {
        return eventGroupId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventImage() {
        return eventImage;
    }

    public String getEventName() {
        return eventName;
    }

    public String getGoingUsers() {
        return goingUsers;
    }

    /**
     * Parses the stored text on every call and returns a new list. Editing that list does not
     * change goingUsers unless it is passed back to setGoingUsers(List); the other *List getters
     * behave the same way.
     */
    public List<String> getGoingUsersList() {
        return getListFromString(goingUsers);
    }

    public String getLocation() {
        return location;
    }

    /**
     * Parses location on each call into a new JSONObject. What comes back for null or non-object
     * text depends on DbUtils.parseJsonObject.
     */
    public JSONObject getLocationDic() {
        return DbUtils.parseJsonObject(location);
    }

    public String getMaybeGoingUsers() {
        return maybeGoingUsers;
    }

    public List<String> getMaybeGoingUsersList() {
        return getListFromString(maybeGoingUsers);
    }

    public String getMessageIds() {
        return messageIds;
    }

    public List<String> getMessageIdsList() {
        return getListFromString(messageIds);
    }

    public String getNotGoingUsers() {
        return notGoingUsers;
    }

    public List<String> getNotGoingUsersList() {
        return getListFromString(notGoingUsers);
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEventCancellation(String eventCancellation) {
        this.eventCancellation = eventCancellation;
    }

    public void setEventCreationDate(String eventCreationDate) {
        this.eventCreationDate = eventCreationDate;
    }

    public void setEventCreator(String eventCreator) {
        this.eventCreator = eventCreator;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public void setEventGroupId(String eventGroupId) {
        this.eventGroupId = eventGroupId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventImage(String eventImage) {
        this.eventImage = eventImage;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
