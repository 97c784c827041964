/*
 * Groups two fixed int constants, named as layout identifiers, in one final class.
 */
package app.resources;

public final class LayoutIds {
    public static final int primaryLayout = 0x7f030003;
    public static final int secondaryLayout = 0x7f030004;
}
