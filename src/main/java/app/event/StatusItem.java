package app.event;

public class StatusItem extends CoreResult {
    private String name;
    private boolean status;

    /**
     * Fields are never set here, so the getters return null and false.
     */
    public StatusItem() {
        super();
    }

    public String getName() {
        return this.name;
    }

    public boolean isStatus() {
        return this.status;
    }
}
