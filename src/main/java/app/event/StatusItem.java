/*
 * Pairs a name with a boolean status as a CoreResult.
 */
package app.event;

public class StatusItem extends CoreResult {
    private String name;
    private boolean status;

    /**
     * The no-argument form leaves name null and status false, which are Java's field defaults.
     */
    public StatusItem() {
        super();
    }

    public StatusItem(String name, boolean status) {
        super();
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return this.name;
    }

    public boolean isStatus() {
        return this.status;
    }
}
