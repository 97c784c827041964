package app.event;

public class TransferError extends CoreResult {
    private String chatId;
    private String messageId;
    private int errorCode;

    public TransferError(String chatId, String messageId, int errorCode) {
        super();
        this.chatId = chatId;
        this.messageId = messageId;
        this.errorCode = errorCode;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getMid() {
        return this.messageId;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
