/*
 * Wraps a single tag string as a CoreResult, returned by getTag.
 */
package app.event;

public class TagItem extends CoreResult {
    private String tag;

    public TagItem(String tag) {
        super();
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }
}
