/*
 * Pairs a reference string with a MessageStatusDetail as a CoreResult; only the detail has a
 * getter, the reference is held privately.
 */
package app.event;

import com.ixnenex.core.sample.model.MessageStatusDetail;

public class StatusDetailItem extends CoreResult {
    private String reference;
    private MessageStatusDetail detail;

    public StatusDetailItem(String reference, MessageStatusDetail detail) {
        super();
        this.reference = reference;
        this.detail = detail;
    }

    public MessageStatusDetail getDetail() {
        return this.detail;
    }
}
