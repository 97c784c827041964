package com.ixnenex.core.sample.model;

/**
 * Channel specific message model
 */
public class AChannelNotificationMessage extends ANotificationMessage {
    /**
     * channel specific information
     */
    private String mAction;

    /**
     * @return the action related to the message
     */
    public String getAction() {
        return mAction;
    }

    /**
     * @param action the action for the message
     */
    public void setAction(String action) {
        mAction = action;
    }
}
