package app.event;

/**
 * Result that carries a new delivery status of one message in a chat.
 */
public class StatusMessageEvent extends CoreResult {
    private String chatId;
    private String messageId;
    private String status;

    public StatusMessageEvent(String chatId, String messageId, String status) {
        super();
        this.chatId = chatId;
        this.messageId = messageId;
        this.status = status;
    }

    public String getChatId() {
        return this.chatId;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getStatus() {
        return this.status;
    }
}
