package app.event;

/**
 * Result of an OTP request: the id of the sent code and the seconds before another can be asked.
 */
public class ChallengeReply extends CoreResult {
    private String otpCode;
    private int seconds;

    public ChallengeReply(String otpCode, int seconds) {
        super();
        this.otpCode = otpCode;
        this.seconds = seconds;
    }

    public String getOtpCode() {
        return this.otpCode;
    }

    public int getSeconds() {
        return this.seconds;
    }
}
