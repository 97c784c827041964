/*
 * Carries an optional summary string together with a list of Message objects as a CoreResult.
 */
package app.event;

import androidx.annotation.Nullable;

import com.ixnenex.model.Message;

import java.util.List;

public class MessageSummary extends CoreResult {
    private String summary;
    private List<Message> messages;

    public MessageSummary(@Nullable String summary, List<Message> messages) {
        super();
        this.summary = summary;
        this.messages = messages;
    }

    /**
     * The summary may be null, as the constructor's annotation allows, so callers must handle that
     * case.
     */
    public String getSummary() {
        return this.summary;
    }

    public List<Message> getMessages() {
        return this.messages;
    }
}
