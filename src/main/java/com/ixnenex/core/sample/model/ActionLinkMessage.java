package com.ixnenex.core.sample.model;

/**
 * The Message type for Action Link.
 *
 */

public class ActionLinkMessage extends AMessage {

    /**
     * No extra state; it only marks the action link message type.
     */
    public ActionLinkMessage() {
        super();
    }
}
