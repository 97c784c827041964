/*
 * Wraps a single text string as a CoreResult, returned unchanged by getText.
 */
package app.event;

public class TextItem extends CoreResult {
    private String text;

    public TextItem(String text) {
        super();
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
