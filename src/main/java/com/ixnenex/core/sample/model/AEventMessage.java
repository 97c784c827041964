package com.ixnenex.core.sample.model;

/**
 * Event specific message model
 */
public class AEventMessage extends AMessage {

    /**
     * @return the status of the message
     */
    @Override
    public MessageStatus getStatus() {
        // Fixed to READ regardless of any status set.
        return MessageStatus.READ;
    }

    /**
     * @param status the event status of the message
     */
    @Override
    public void setStatus(MessageStatus status) {
    }
}
