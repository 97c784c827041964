/*
 * Extends TitledItem, passing caption and subtitle up to it and keeping the title itself.
 */
package app.event;

public class HeaderItem extends TitledItem {
    private String title;

    public HeaderItem(String title, String caption, String subtitle) {
        super(caption, subtitle);
        this.title = title;
    }
}
