/*
 * A compile-time constant, so Java inlines it into callers, which need recompiling when it
 * changes.
 */
package ads.sdk;

public final class BuildFlags {
    public static final boolean debugEnabled = true;
}
