package ads;

import app.util.CommonUtils;

import java.lang.reflect.Method;

public final class BlendAdUtils {

    private BlendAdUtils() {
    }

    public static int dpToPx(float dp) {
        return CommonUtils.dpFloatToPx(dp);
    }

    /**
     * Reads an Android system property; null when it cannot be read.
     */
    public static String getSystemProperty(String name) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
