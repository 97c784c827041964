package app.event;

/**
 * Result that carries a chat id, the typing contact and whether that contact is typing.
 */
public class ContactTypingEvent extends CoreResult {
    private String chatId;
    private String contactId;
    private boolean typing;

    public ContactTypingEvent(String chatId, String contactId, boolean typing) {
        super();
        this.chatId = chatId;
        this.contactId = contactId;
        this.typing = typing;
    }

    public String getContactJid() {
        return this.chatId;
    }

    public String getLocationDate() {
        return this.contactId;
    }

    public boolean isTypingStatus() {
        return this.typing;
    }
}
