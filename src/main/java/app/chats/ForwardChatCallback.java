package app.chats;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards the messages to one contact once its chat has been found or created.
 */
public class ForwardChatCallback implements ChatManager.ChatCallback {

    private final ChatActionController controller;
    private final Contact contact;
    private final int count;
    private final List<Message> messages;
    private final String caption;
    private final Message[] forwarded;
    private final AtomicReference<AChat> lastChat;

    public ForwardChatCallback(ChatActionController controller, Contact contact, int count, List<Message> messages,
                               String caption, Message[] forwarded, AtomicReference<AChat> lastChat) {
        this.controller = controller;
        this.contact = contact;
        this.count = count;
        this.messages = messages;
        this.caption = caption;
        this.forwarded = forwarded;
        this.lastChat = lastChat;
    }

    @Override
    public void onChat(AChat chat) {
        ChatActionController.forwardNext(controller, contact, count, messages, caption, forwarded, lastChat, chat);
    }
}
