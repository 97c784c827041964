/*
 * Carries a list of AChat entries as a CoreResult; getChats returns the very list passed to the
 * constructor.
 */
package app.event;

import com.ixnenex.core.sample.model.AChat;

import java.util.List;

public class ChatList extends CoreResult {
    private List<AChat> chats;

    public ChatList(List<AChat> chats) {
        super();
        this.chats = chats;
    }

    public List<AChat> getChats() {
        return this.chats;
    }
}
