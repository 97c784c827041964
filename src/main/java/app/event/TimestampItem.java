/*
 * Pairs a caption string with a long timestamp as a CoreResult; only the timestamp is readable,
 * through getTimestamp.
 */
package app.event;

public class TimestampItem extends CoreResult {
    private String caption;
    private long timestamp;

    public TimestampItem(String caption, long timestamp) {
        super();
        this.caption = caption;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
