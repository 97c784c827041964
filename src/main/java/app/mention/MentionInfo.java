/*
 * Holds one rendered mention: its range, raw and shown names, and vcard.
 */
package app.mention;

public class MentionInfo {

    public int start;
    public int end;

    public CharSequence rawName;
    public String displayText;
    public com.ixnenex.model.Vcard vcard;
    public String trimmedName;
}
