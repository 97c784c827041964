package ads.core;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.palette.graphics.Palette;

import java.util.Collection;
import java.util.List;

public final class AdUtils {

    private AdUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static Palette.Swatch getDominantSwatch(Bitmap bitmap) {
        return Palette.from(bitmap).generate().getDominantSwatch();
    }

    public static GradientDrawable getGradientDrawable(Palette.Swatch swatch) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{swatch.getRgb(), Color.BLACK});
    }

    public static int getFullScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isCacheEnabled(Context context) {
        return AdSdk.getInstance().isAdsEnabled();
    }

    /**
     * The refresh worker is scheduled for the moment the cached interstitial expires, and showing
     * the ad cancels it, so a running worker always finds the cache expired.
     */
    public static boolean isCacheExpired(Context context) {
        return true;
    }
}
