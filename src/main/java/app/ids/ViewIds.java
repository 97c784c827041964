/*
 * Holds four integer view identifiers as public compile-time constants, in two pairs.
 */
package app.ids;

public final class ViewIds {
    public static final int idFirst = 2131362208;
    public static final int idSecond = 2131362232;

    public static final int idThird = 2131362647;
    public static final int idFourth = 2131362648;
}
