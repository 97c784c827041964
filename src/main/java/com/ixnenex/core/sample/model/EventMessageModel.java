/*
 * Holds one event as Gson maps it from snake_case JSON keys, including attendance lists and an
 * optional cancel record. Attendance can be set from a List, which is stored as given, or from a
 * JSONArray, which is turned into a fresh list of non-empty usernames. isEventCancelled and
 * mayAttendEvent derive their answers from these fields, and mayAttendEvent also checks the
 * username from Core.INSTANCE. updateModel copies another instance's fields onto this one.
 */
package com.ixnenex.core.sample.model;

import com.google.gson.annotations.SerializedName;
import com.ixnenex.core.Core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EventMessageModel {
    /**
     * Gson fills each field from the key in its annotation; a key missing from the JSON leaves a
     * String, object or list field null.
     */
    @SerializedName("creation_date")
    private String mCreationDate;
    @SerializedName("end_date")
    private String mEndDate;
    @SerializedName("event_creator")
    private MessageUser mEventCreator;
    @SerializedName("event_description")
    private String mEventDescription;
    @SerializedName("event_id")
    private String mEventID;
    @SerializedName("event_group_id")
    private String mEventGroupId;
    @SerializedName("event_image")
    private String mEventImage;
    /**
     * Uses the LocationMessage type from the ui.models package, not the class of that name in this
     * package.
     */
    @SerializedName("event_location")
    private com.ixnenex.ui.models.LocationMessage eventLocation;
    @SerializedName("event_name")
    private String mEventName;
    /**
     * Read by isEventCancelled and never set by updateModel, so it keeps its old value across
     * updates.
     */
    @SerializedName("event_type")
    private String eventType;
    @SerializedName("going_users")
    private List<String> mGoingUsers;
    @SerializedName("maybe_going_users")
    private List<String> mMaybeGoingUsers;
    @SerializedName("not_going_users")
    private List<String> mNotGoingUsers;
    @SerializedName("start_date")
    private String mStartDate;
    @SerializedName("cancel_event")
    private CancelledEventModel mCancelledEvent;

    /**
     * is cancelled event
     *
     * @return boolean
     */
    public boolean isEventCancelled() {
        // The result is true only when a cancel record exists; eventType alone cannot make it
        // true, so eventType "event_cancel" with a null record still gives false.
        boolean isCancelled = false;
        CancelledEventModel cancelledEventModel = getCancelledEvent();
        if (cancelledEventModel != null) {
            // With a record present, either its deleted flag or the exact, case-sensitive type
            // "event_cancel" is enough.
            if (cancelledEventModel.isDeleted() || (eventType != null && eventType.equals("event_cancel"))) {
                isCancelled = true;
            }
        }
        return isCancelled;
    }

    /**
     * May have option to attend event
     *
     * @return boolean {true, if is going or maybe} {false, otherwise}
     */
    public boolean mayAttendEvent() {
        boolean mayAttend = false;

        List<String> mGoing = getGoingUsers();
        List<String> mMaybeGoing = getMaybeGoingUsers();

        // A null or empty username always yields false, even if the lists hold an empty string.
        String username = Core.INSTANCE.getUsername();
        if (username == null || username.isEmpty()) {
            return mayAttend;
        }

        // The not-going list is never checked; a user in both going and not-going still yields
        // true because contains uses equals.
        if ((mGoing != null && mGoing.contains(username)) || (mMaybeGoing != null && mMaybeGoing.contains(username))) {
            mayAttend = true;
        }

        return mayAttend;
    }

    public void setGoingUsers(List<String> mGoingUsers) {
        this.mGoingUsers = mGoingUsers;
    }

    public void setMaybeGoingUsers(List<String> mMaybeGoingUsers) {
        this.mMaybeGoingUsers = mMaybeGoingUsers;
    }

    public void setNotGoingUsers(List<String> mNotGoingUsers) {
        this.mNotGoingUsers = mNotGoingUsers;
    }

    /**
     * Takes a non-null model (a null argument throws NullPointerException on the first getter) and
     * overwrites ten scalar fields, including with nulls. The three lists are stored by reference,
     * so both models then share the same List objects.
     */
    public void updateModel(EventMessageModel updatedEvent) {

        setEventID(updatedEvent.getEventID());
        setEventName(updatedEvent.getEventName());
        setEventDescription(updatedEvent.getEventDescription());
        setEventLocation(updatedEvent.getEventLocation());
        setEventGroupId(updatedEvent.getEventGroupId());
        setEventImage(updatedEvent.getEventImage());
        setEventCreator(updatedEvent.getEventCreator());
        setCreationDate(updatedEvent.getCreationDate());
        setStartDate(updatedEvent.getStartDate());
        setEndDate(updatedEvent.getEndDate());

        setGoingUsers(updatedEvent.getGoingUsers());
        setNotGoingUsers(updatedEvent.getNotGoingUsers());
        setMaybeGoingUsers(updatedEvent.getMaybeGoingUsers());

        // The cancel record is replaced only when the incoming event counts as cancelled, so an
        // existing record here is kept when the update carries none.
        if (updatedEvent.isEventCancelled()) {
            setCancelledEvent(updatedEvent.getCancelledEvent());
        }
    }

    /**
     * Null or empty input gives a new empty list, never null. Otherwise a new list takes each
     * element as optString gives it and skips empty strings, so ["u1", "", "u2"] becomes ["u1",
     * "u2"].
     */
    public void setGoingUsers(JSONArray goingUsersJson) {
        if (goingUsersJson == null || goingUsersJson.length() == 0) {
            mGoingUsers = new ArrayList<>();
        }

        if (goingUsersJson != null && goingUsersJson.length() > 0) {
            mGoingUsers = new ArrayList<>();
            int len = goingUsersJson.length();
            for (int i = 0; i < len; i++) {
                String username = goingUsersJson.optString(i);
                if (!username.isEmpty()) {
                    mGoingUsers.add(username);
                }
            }
        }
    }

    /**
     * Works the same way as the JSONArray setter for going users, and fills the maybe-going list.
     */
    public void setMaybeGoingUsers(JSONArray maybeGoingUsersJson) {
        if (maybeGoingUsersJson == null || maybeGoingUsersJson.length() == 0) {
            mMaybeGoingUsers = new ArrayList<>();
        }

        if (maybeGoingUsersJson != null && maybeGoingUsersJson.length() > 0) {
            mMaybeGoingUsers = new ArrayList<>();
            int len = maybeGoingUsersJson.length();
            for (int i = 0; i < len; i++) {
                String username = maybeGoingUsersJson.optString(i);
                if (!username.isEmpty()) {
                    mMaybeGoingUsers.add(username);
                }
            }
        }
    }

    /**
     * Works the same way as the other JSONArray setters, and fills the not-going list.
     */
    public void setNotGoingUsers(JSONArray notGoingUsersJson) {
        if (notGoingUsersJson == null || notGoingUsersJson.length() == 0) {
            mNotGoingUsers = new ArrayList<>();
        }

        if (notGoingUsersJson != null && notGoingUsersJson.length() > 0) {
            mNotGoingUsers = new ArrayList<>();
            int len = notGoingUsersJson.length();
            for (int i = 0; i < len; i++) {
                String username = notGoingUsersJson.optString(i);
                if (!username.isEmpty()) {
                    mNotGoingUsers.add(username);
                }
            }
        }
    }

    public CancelledEventModel getCancelledEvent() {
        return mCancelledEvent;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public MessageUser getEventCreator() {
        return mEventCreator;
    }

    public String getEventDescription() {
        return mEventDescription;
    }

    public String getEventGroupId() {
        return mEventGroupId;
    }

    public String getEventID() {
        return mEventID;
    }

    public String getEventImage() {
        return mEventImage;
    }

    public com.ixnenex.ui.models.LocationMessage getEventLocation() {
        return eventLocation;
    }

    public String getEventName() {
        return mEventName;
    }

    public String getEventType() {
        return eventType;
    }

    public List<String> getGoingUsers() {
        return mGoingUsers;
    }

    public List<String> getMaybeGoingUsers() {
        return mMaybeGoingUsers;
    }

    public List<String> getNotGoingUsers() {
        return mNotGoingUsers;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setCancelledEvent(CancelledEventModel cancelledEvent) {
        this.mCancelledEvent = cancelledEvent;
    }

    public void setCreationDate(String creationDate) {
        this.mCreationDate = creationDate;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public void setEventCreator(MessageUser eventCreator) {
        this.mEventCreator = eventCreator;
    }

    public void setEventDescription(String eventDescription) {
        this.mEventDescription = eventDescription;
    }

    public void setEventGroupId(String eventGroupId) {
        this.mEventGroupId = eventGroupId;
    }

    public void setEventID(String eventID) {
        this.mEventID = eventID;
    }

    public void setEventImage(String eventImage) {
        this.mEventImage = eventImage;
    }

    public void setEventLocation(com.ixnenex.ui.models.LocationMessage eventLocation) {
        this.eventLocation = eventLocation;
    }

    public void setEventName(String eventName) {
        this.mEventName = eventName;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setStartDate(String startDate) {
        this.mStartDate = startDate;
    }
}
