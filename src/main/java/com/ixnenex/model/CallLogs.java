/*
 * Plain data holder for one call log entry: a boxed Long id, a Boolean deletion flag and eight
 * string fields, all set through the constructor or setters without any validation or parsing.
 */
package com.ixnenex.model;

public class CallLogs {
    /**
     * The fields are package-private, so other classes in this package can read or set them
     * without the accessors; the no-argument constructor leaves all of them null.
     */
    Boolean isDeleted;
    Long id;
    String toUser, callType, inOutType, serverDbId, callStatus, startTime, endTime, fromUser;

    public CallLogs() {
    }

    /**
     * The argument order differs from the field declarations: callStatus comes after callType,
     * serverDbId and inOutType follow endTime, and fromUser is last, so check positions when
     * calling.
     */
    public CallLogs(Long id, String toUser, String callType, String callStatus, String startTime, String endTime,
                    String serverDbId, String inOutType, Boolean isDeleted, String fromUser) {
        this.id = id;
        this.callStatus = callStatus;
        this.callType = callType;
        this.toUser = toUser;
        this.fromUser = fromUser;
        this.startTime = startTime;
        this.endTime = endTime;
        this.serverDbId = serverDbId;
        this.inOutType = inOutType;
        this.isDeleted = isDeleted;

    }

    public String getCallStatus() {
        return this.callStatus;
    }

    public String getCallType() {
        return this.callType;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public String getFromUser() {
        return this.fromUser;
    }

    public Long getId() {
        return this.id;
    }

    public String getInOutType() {
        return this.inOutType;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it straight into a boolean would throw
     * NullPointerException.
     */
    public Boolean getIsDeleted() {
        return this.isDeleted;
    }

    public String getServerDbId() {
        return this.serverDbId;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getToUser() {
        return this.toUser;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInOutType(String inOutType) {
        this.inOutType = inOutType;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setServerDbId(String serverDbId) {
        this.serverDbId = serverDbId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }
}
