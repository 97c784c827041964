package app.event;

public class StatusItem extends CoreResult {
    private String status;
    private boolean active;

    /**
     * Fields are never set here, so the getters return null and false.
     */
    public StatusItem() {
        super();
    }

    public String getStatus() {
        return this.status;
    }

    public boolean isActive() {
        return this.active;
    }
}
