/*
 * Pairs an AChat with a Message in one CoreResult; both fields are final, so the pairing set at
 * construction cannot change afterwards.
 */
package app.event;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;

public class ChatMessage2 extends CoreResult {
    private final AChat chat;
    private final Message message;

    public ChatMessage2(AChat chat, Message message) {
        super();
        this.chat = chat;
        this.message = message;
    }

    public AChat getChat() {
        return this.chat;
    }

    public Message getMessage() {
        return this.message;
    }
}
