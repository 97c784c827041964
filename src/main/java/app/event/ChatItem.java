/*
 * Carries one AChat as a CoreResult, handing back the same instance through getChat.
 */
package app.event;

import com.ixnenex.core.sample.model.AChat;

public class ChatItem extends CoreResult {
    private AChat chat;

    public ChatItem(AChat chat) {
        super();
        this.chat = chat;
    }

    public AChat getChat() {
        return this.chat;
    }
}
