/*
 * Holds a subject string and a list of recipient strings as a CoreResult, both set in the
 * constructor.
 */
package app.event;

import java.util.List;

public class RecipientList extends CoreResult {
    private String subject;
    private List<String> recipients;

    public RecipientList(String subject, List<String> recipients) {
        super();
        this.subject = subject;
        this.recipients = recipients;
    }
}
