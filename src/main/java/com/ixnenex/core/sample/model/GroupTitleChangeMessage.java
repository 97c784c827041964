/*
 * An AEventMessage that carries the group's new title.
 */
package com.ixnenex.core.sample.model;

public class GroupTitleChangeMessage extends AEventMessage {

    private String mNewGroupTitle;

    public String getNewGroupTitle() {
        return mNewGroupTitle;
    }

    public void setNewGroupTitle(String mNewGroupTitle) {
        this.mNewGroupTitle = mNewGroupTitle;
    }

}
