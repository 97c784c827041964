package com.ixnenex.core.sample.model;

/**
 * The Message type for Block a Sender
 *
 */

public class BlockSenderMessage extends AEventMessage {

    /**
     * Inherits the event message rule that its status is always READ.
     */
    public BlockSenderMessage() {
        super();
    }
}
