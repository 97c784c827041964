/*
 * A message that adds a group id to the fields it inherits from AMessage.
 */
package com.ixnenex.core.sample.model;

public class EventMeetMessage extends AMessage {
    private String mGroupId;

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupID) {
        this.mGroupId = groupID;
    }
}
