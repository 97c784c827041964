/*
 * Carries a single boolean hidden flag, set once in the constructor.
 */
package app.event;

public class HiddenItem extends CoreResult {
    private boolean hidden;

    public HiddenItem(boolean hidden) {
        super();
        this.hidden = hidden;
    }
}
