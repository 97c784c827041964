package com.ixnenex.core.sample.model;

/**
 * Event noting that a contact changed number, keeping the previous one.
 */
public class ContactChangeNumberMessage extends AEventMessage {
    private String oldNumber;

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }
}
