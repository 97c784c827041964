/*
 * Carries a single boolean flag as a CoreResult, read back through isEnabled.
 */
package app.event;

public class EnabledItem extends CoreResult {
    private boolean enabled;

    public EnabledItem(boolean enabled) {
        super();
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
