package com.ixnenex.core.sample.model;

import com.google.gson.annotations.SerializedName;

/**
 * A CancelledEventModel
 */
public class CancelledEventModel {

    /**
     * True if the event was deleted
     */
    @SerializedName("deleted_event")
    private boolean isDeleted;

    /**
     * Reason
     */
    private String reason;

    /**
     * Gets the reason.
     *
     * @return the reason
     */
    public String getReason() {
        // Model read by Gson; the JSON key "deleted_event" maps to isDeleted and "reason" maps to
        // reason.
        return reason;
    }

    /**
     * Gets the isDeleted.
     *
     * @return the isDeleted
     */
    public boolean isDeleted() {
        // False when the key is missing from the JSON, since that is the default for a boolean
        // field.
        return isDeleted;
    }

    /**
     * Sets the isDeleted.
     *
     * @param deleted the isDeleted to set
     */
    public void setDeleted(final boolean deleted) {
        this.isDeleted = deleted;
    }

    /**
     * Sets the reason.
     *
     * @param reason the reason to set
     */
    public void setReason(final String reason) {
        this.reason = reason;
    }

}
