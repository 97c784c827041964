package app.contacts;

/**
 * Plain holder with public fields and no logic.
 */
public class SyncParams {
    public String name;
    public String value;
    public boolean flag;
}
