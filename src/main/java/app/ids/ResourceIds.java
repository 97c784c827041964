/*
 * Holds two integer resource identifiers as public compile-time constants.
 */
package app.ids;

public final class ResourceIds {
    public static final int idFirst = 2131558514;
    public static final int idSecond = 2131558613;
}
