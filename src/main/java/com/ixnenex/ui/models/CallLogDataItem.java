/*
 * Read-only Gson mapping of one call-log entry. Fields are filled from the JSON keys in their
 * annotations and can only be read through getters, since there are no setters.
 */
package com.ixnenex.ui.models;

import com.google.gson.annotations.SerializedName;

public class CallLogDataItem {

    @SerializedName("call_status")
    private String callStatus;
    @SerializedName("call_type")
    private String callType;
    /**
     * The timestamps stay as raw strings; nothing here parses them.
     */
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("end_time")
    private String endTime;
    @SerializedName("from")
    private String from;
    /**
     * id is the one int field, so it reads 0 when the key is absent, while the String fields stay
     * null.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("to")
    private String to;
    @SerializedName("updated_at")
    private String updatedAt;

    public String getCallStatus() {
        return callStatus;
    }

    public String getCallType() {
        return callType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getFrom() {
        return from;
    }

    public int getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTo() {
        return to;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

}
