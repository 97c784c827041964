package app.event;

/**
 * Progress or completion of a media download; the path is set once the file is stored.
 */
public class DownloadResult extends CoreResult {
    private String chatId;
    private String messageId;
    private String path;
    private int progress;

    public DownloadResult(String chatId, String messageId, String path, int progress) {
        super();
        this.chatId = chatId;
        this.messageId = messageId;
        this.path = path;
        this.progress = progress;
    }

    public String getChatUser() {
        return this.chatId;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getMid() {
        return this.messageId;
    }

    public String getPath() {
        return this.path;
    }

    public String getLocalPath() {
        return this.path;
    }

    public String getFilePath() {
        return this.path;
    }

    public int getProgress() {
        return this.progress;
    }
}
