/*
 * A process-wide static string that stays null until setStoredValue runs; each later call
 * overwrites the value.
 */
package ads.sdk;

public class SdkStringHolder {
    private static String storedValue;

    public static String getStoredValue() {
        return storedValue;
    }

    public static void setStoredValue(String value) {
        storedValue = value;
    }
}
