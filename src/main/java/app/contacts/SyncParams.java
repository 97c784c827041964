/*
 * Holds a phone number, its formatted form and a validity flag.
 */
package app.contacts;

public class SyncParams {
    public String number;
    public String formattedNumber;
    public boolean valid;
}
