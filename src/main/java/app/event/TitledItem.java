package app.event;

/**
 * Result that carries a named value.
 */
public class TitledItem extends CoreResult {
    private String title;
    private String value;

    public TitledItem(String title, String value) {
        super();
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return this.title;
    }

    public String getValue() {
        return this.value;
    }
}
