/*
 * Pairs a text string with a boolean flag as a CoreResult; both are fixed at construction and read
 * through getters.
 */
package app.event;

public class TextState extends CoreResult {
    private String text;
    private boolean flagged;

    public TextState(String text, boolean flagged) {
        super();
        this.text = text;
        this.flagged = flagged;
    }

    public String getText() {
        return this.text;
    }

    public boolean isFlagged() {
        return this.flagged;
    }
}
