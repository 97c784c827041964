/*
 * An AEventMessage that carries the group's new description text.
 */
package com.ixnenex.core.sample.model;

public class GroupDescriptionChangedMessage extends AEventMessage {

    private String mNewDescription;

    public String getNewDescription() {
        return mNewDescription;
    }

    public void setNewDescription(String mNewDescription) {
        this.mNewDescription = mNewDescription;
    }
}
