package app.event;

public class ErrorResponse extends CoreResult {
    private int code;
    private String messageString;
    private int seconds;

    public ErrorResponse(int code) {
        this(code, null, 0);
    }

    public ErrorResponse(int code, String messageString, int seconds) {
        super();
        this.code = code;
        this.messageString = messageString;
        this.seconds = seconds;
    }

    public int getCode() {
        return this.code;
    }

    public int getErrorCode() {
        return this.code;
    }

    public int getResultCode() {
        return this.code;
    }

    public String getMessageString() {
        return this.messageString;
    }

    public int getSeconds() {
        return this.seconds;
    }
}
