package app.util;

import android.content.Context;

import com.ixnenex.utils.StringHelper;

public class StringUtils2 extends CommonUtils {

    public static boolean isNullOrEmptyString(String str) {
        return StringHelper.isNullOrEmptyString(str);
    }

    public static String normalize(String text) {
        return normalizeWhitespace(text);
    }

    public static int getScreenWidthDimension(Context context, boolean portrait) {
        return getWindowScreenDimension(context, portrait);
    }
}
