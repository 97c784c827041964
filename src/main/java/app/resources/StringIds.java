/*
 * Groups two fixed int constants, named as string identifiers, for reference by name.
 */
package app.resources;

public final class StringIds {
    public static final int primaryString = 0x7f1200d0;
    public static final int secondaryString = 0x7f120205;
}
