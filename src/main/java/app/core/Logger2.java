/*
 * Global switch around android.util.Log: while enabled is false, nothing is logged. logException
 * also ignores a null throwable and substitutes fixed text for a null message.
 */
package app.core;

import android.util.Log;

public class Logger2 {


    public static boolean enabled = true;

    public static void logError(String tag,String data){
        if (enabled)
            Log.e(tag, data);
    }


    public static void logException(Throwable data){
        if (data==null)
            return;
        if (enabled) {
            data.printStackTrace();
            Log.e("ERROR:",data.getMessage()==null?"Eorror":data.getMessage());
        }
    }
    public static void setEnabled(boolean enabled){
        Logger2.enabled = enabled;
    }

}
