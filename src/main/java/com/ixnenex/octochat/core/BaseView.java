/*
 * Base FrameLayout for the app's screens. It combines unit and screen-geometry helpers, navigation
 * forwarding, media-store queries, text styling and a set of empty lifecycle hooks that subclasses
 * override. Every constructor runs initContext, which stores the context that the
 * screen-dimension, mime-type and orientation helpers later read. dealloc clears that context
 * along with the navigation view, data and frame. Navigation calls move to the main thread through
 * postToMainThread before touching mNavigationView. The screen-size classification and the pending
 * timer are static, so all instances share them, and the size is classified only once per process.
 */
package com.ixnenex.octochat.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.image.RequestHandle;
import app.util.FontCache;
import app.util.Logger2;
import app.util.StringUtils2;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaStorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gochat.app.R;

import org.json.JSONObject;

public class BaseView extends FrameLayout {
    /**
     * Shared by every BaseView instance. cancelPendingTimer is the only shown code that clears it,
     * and both orientation helpers call it.
     */
    private static Timer pendingTimer;
    /**
     * is10inch and is7inch are filled lazily by detectScreenSize and read through is10inchTablet
     * and is7inchTablet. screenSizeDetected makes every later detection call return at once.
     */
    protected static boolean is10inch;
    protected static boolean is7inch;
    protected static boolean screenSizeDetected;
    /**
     * Copy of the constructor context, read by the screen-dimension, mime-type and portrait-lock
     * helpers. dealloc sets it to null, and after that those helpers dereference null.
     */
    protected Context context;
    protected KeyboardListener keyboardListener;
    /**
     * Kept so that removeKeyboardListener and dealloc unregister the same listener instance that
     * setKeyboardListener added to the view tree observer.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Navigation container that push, pop and item changes are forwarded to. The forwarding
     * methods do nothing while it is null, for example after dealloc.
     */
    public NavigationView mNavigationView;
    /**
     * Assigned through setFrameRect. Each getFrame accessor reports 0 while it is null.
     */
    private Rect frameRect;
    public int mIndex;
    public JSONObject data = null;

    /**
     * Callbacks driven by the global-layout listener that setKeyboardListener installs.
     */
    public interface KeyboardListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden();
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing BaseView. Only
     * the second value has a getter.
     */
    public class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Bundles a Size with an offset. offset.first holds left and offset.second holds top, in the
     * order the constructor receives them.
     */
    public class LayoutInfo {
        public Size  size;
        public IntPair offset;

        public LayoutInfo(int width, int height, int left, int top) {
            this.size = new Size(width, height);
            this.offset = new IntPair(left, top);
        }
    }

    /**
     * Stops the shared timer's scheduled tasks, removes them from its queue and drops the
     * reference. It does nothing when no timer exists.
     */
    protected void cancelPendingTimer() {
        if (BaseView.pendingTimer != null) {
            BaseView.pendingTimer.cancel();
            BaseView.pendingTimer.purge();
            BaseView.pendingTimer = null;
        }
    }

    /**
     * Classifies the physical screen diagonal once and caches the result in static fields. The
     * context must be an Activity, because the metrics come from its WindowManager.
     */
    protected void detectScreenSize() {
        if (BaseView.screenSizeDetected) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        float xDpi = displayMetrics.xdpi;
        float yDpi = displayMetrics.ydpi;

        // Pixels divided by dots per inch give the length of each side in inches. For example,
        // 1600 px at 320 dpi is 5 inches.
        float widthInches = widthPixels / xDpi;
        float heightInches = heightPixels / yDpi;

        // The Pythagorean theorem on the two sides gives the diagonal. For example, sides of 6 and
        // 9.6 inches give about 11.3, which lands in the first branch.
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        // A diagonal of 10 inches or more sets is10inch, and a diagonal from 6 up to 10 inches
        // sets is7inch.
        if (diagonalInches >= 10) {
            BaseView.is10inch = true;
            BaseView.is7inch = false;
        } else if (diagonalInches >= 6) {
            BaseView.is10inch = false;
            BaseView.is7inch = true;

        } else {
            BaseView.is10inch = true;
            BaseView.is7inch = false;
        }

        BaseView.screenSizeDetected = true;
    }

    /**
     * Lays out grid columns in the screen width that remains after two 16dp and two 19dp margins,
     * and returns the span count and the column width in px. For example, at 1080 px wide and
     * density 3, the usable width is 1080 - 96 - 114 = 870 and a third is 290. A preferred width
     * of 360 gives (3, 290), and a preferred width of 240 gives (870/240 = 3, 240).
     */
    protected Pair<Integer, Integer> computeColumnSpan(int preferredWidthPx) {
        int screenWidth = getScreenWidth(isPortrait()) - dpToPx(16) * 2 - dpToPx(19) * 2;
        int columnWidth3 = screenWidth / 3;

        // When three columns would each be wider than preferred, it uses as many preferred-width
        // columns as fit. Otherwise it falls back to three equal columns. preferredWidthPx must be
        // positive, because a zero value reaches the division.
        if (columnWidth3 > preferredWidthPx) {
            int spanCount = screenWidth / preferredWidthPx;
            return new Pair<>(spanCount, preferredWidthPx);
        } else {
            return new Pair<>(3, columnWidth3);
        }
    }

    /**
     * Every constructor calls this. setFilterTouchesWhenObscured makes the view discard touches
     * delivered while another visible window covers it.
     */
    protected void initContext(Context context) {
        this.frameRect = null;
        this.context = context;
        this.setFilterTouchesWhenObscured(true);
    }

    /**
     * Reads the layout direction from the current configuration. The locale or the developer
     * setting decides it, not the view's own layout direction attribute.
     */
    public boolean isRtlLayout() {
        return this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Uses the width for the current orientation. A device that is in neither portrait nor
     * landscape gets the landscape width, because isPortrait returns false.
     */
    public int getNumOfColumns(int cellWidth, int gutter) {
        int screenWidth;

        screenWidth = getScreenWidth(isPortrait());

        return getNumOfColumns(screenWidth, cellWidth, gutter);
    }

    /**
     * Integer division truncates. For example, screenWidth 1080, gutter 40 and cellWidth 250 give
     * (1080 - 80) / 250 = 4. A cellWidth of zero throws ArithmeticException.
     */
    public int getNumOfColumns(int screenWidth, int cellWidth, int gutter) {
        return (screenWidth - gutter * 2) / cellWidth;
    }

    /**
     * Multiplies by the display density and truncates toward zero. For example, 16dp at density
     * 2.625 is 42 px.
     */
    public int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;

        return (int) (dp * density);
    }

    /**
     * Float variant that keeps the fractional pixel, useful for sizes such as corner radii or
     * stroke widths.
     */
    public float dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;

        return (density * dp);
    }

    public int spToPx(int sp) {
        float density = getContext().getResources().getDisplayMetrics().density;

        return (int) (sp * density);
    }

    public float spToPx(float sp) {
        float density = getContext().getResources().getDisplayMetrics().density;

        return (density * sp);
    }

    public int pxToDp(int px) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns false when resources or configuration are unavailable. An undefined orientation also
     * makes both isLandscape and isPortrait return false.
     */
    protected boolean isLandscape() {
        Resources res = getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null) {
                return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }

        return false;
    }

    protected boolean isPortrait() {
        Resources res = getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null) {
                return (config.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }

        return false;
    }

    /**
     * Pops from the navigation stack. Off the main thread, the pop is posted, and the null check
     * runs inside the runnable, so it sees mNavigationView as it is when the runnable executes.
     */
    public void setNavigationFlag(final boolean flag) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mNavigationView != null) {
                        mNavigationView.popView(flag);
                    }
                }
            });
        } else {
            if (mNavigationView != null) {
                mNavigationView.popView(flag);
            }
        }
    }

    /**
     * Same thread hop as setNavigationFlag, but it forwards the view and flag to the navigation
     * view's setNavigationViewItem.
     */
    public void setNavigationViewItem(final BaseView view, final boolean flag) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mNavigationView != null) {
                        mNavigationView.setNavigationViewItem(view, flag);
                    }
                }
            });
        } else {
            if (mNavigationView != null) {
                mNavigationView.setNavigationViewItem(view, flag);
            }
        }
    }

    /**
     * Pushes the given view onto the navigation stack, with the same main-thread hop and late null
     * check as the other navigation forwarders.
     */
    public void setNavigationViewItemState(final BaseView view, final boolean flag) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mNavigationView != null) {
                        mNavigationView.pushView(view, flag);
                    }
                }
            });
        } else {
            if (mNavigationView != null) {
                mNavigationView.pushView(view, flag);
            }
        }
    }

    /**
     * Delegates to the ChatActionController singleton. The navigation forwarders and the
     * image-save delivery both rely on this to reach the UI thread.
     */
    public void postToMainThread(Runnable runnable) {
        ChatActionController.getInstance().runOnMainThread(runnable);
    }

    /**
     * Follows the system auto-rotate setting, where 1 means enabled and a missing setting counts
     * as 0. Enabled gives free sensor rotation, and disabled locks to portrait. A context that is
     * not an Activity leaves orientation unchanged and keeps the shared timer.
     */
    protected void applyAutoRotation() {
        Context context = getContext();

        if (!(context instanceof Activity)) {
            return;
        }

        int accelerometerRotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

        if (accelerometerRotation == 1) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // Any pending timer is cancelled after the orientation request, on this path and in
            // lockOrientation.
            cancelPendingTimer();
        } else {
            lockOrientation();
        }
    }

    /**
     * Requests sensor portrait, which allows either portrait way up. A null context returns early,
     * but a non-null context must be an Activity or the cast throws.
     */
    protected void lockOrientation() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        cancelPendingTimer();

        return;
    }

    /**
     * Applies the cached typeface for the style id, a text size in density-independent pixels and
     * the color, in that order.
     */
    public void applyFont(TextView textView, int typefaceStyle, int fontSize, int fontColor) {
        FontCache.applyTypeface(textView, typefaceStyle);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        textView.setTextColor(fontColor);
    }

    public void applyFontWithSPSizeUnit(TextView textView, int typefaceStyle, int fontSize, int fontColor) {
        FontCache.applyTypeface(textView, typefaceStyle);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        textView.setTextColor(fontColor);
    }

    /**
     * Rebuilds the menu from the map. The menu is cleared, then one item is added per entry in
     * ascending key order, because TreeMap iterates sorted. Each key becomes the item id and its
     * value is localized for the title. A null menu, or a null or empty map, returns null and
     * leaves the menu untouched.
     */
    @SuppressLint("RestrictedApi")
    public Menu createMenuData(TreeMap<Integer, String> menuItemMap, Menu menu) {
        if ((menu == null) || (menuItemMap == null) || (menuItemMap.size() == 0)) {
            return null;
        }

        menu.clear();

        for (int menuItemKey:menuItemMap.keySet()) {
            menu.add(Menu.NONE, menuItemKey, Menu.NONE, localize(menuItemMap.get(menuItemKey)));
        }

        return menu;
    }

    /**
     * Unregisters the keyboard layout listener before dropping references. globalLayoutListener
     * itself stays set, so a later removeKeyboardListener repeats the removal call. After this,
     * helpers that read context or mNavigationView see null.
     */
    public void dealloc() {
        if (globalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        mNavigationView = null;
        data = null;
        frameRect = null;
        context = null;
    }

    /**
     * delete a media entry from the MediaStore.
     * @param context
     * @param path content uri or file path of the media
     */
    public void deleteFromMediaStore(Context context, String path) {
        // A null or empty path is ignored, so callers may pass an unchecked insertImage result.
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            if (MediaFileHelper.isScopedStorage() || path.startsWith("content://")) {
                int deletedMediaCount = getContext().getContentResolver().delete(Uri.parse(path),
                        null,
                        null);
                Logger2.debug("deleteFromMediaStore:", "-->Deleting path=" + path);
                Logger2.debug("deleteFromMediaStore:", "-->deleted=" + deletedMediaCount);
            } else {
                if (new File(path).exists()) {
                    context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                } else {
                    if (path.startsWith("file://")) {
                        String extraPath = Uri.parse(path).getPath();
                        if (new File(extraPath).exists()) {
                            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                                    MediaStore.MediaColumns.DATA + "=?", new String[]{extraPath});
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers get no signal that deletion
            // failed.
            DebugLog.logError(e);
        }
    }

    /**
     * The context must be a BaseActivity. It hides the status and navigation bars, and immersive
     * sticky lets a swipe show them briefly before they hide again.
     */
    public void enterFullScreen() {
        Window window = ((BaseActivity)getContext()).getWindow();
        if (window == null) {
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Reverses enterFullScreen by swapping the window flags back and clearing all system UI
     * visibility flags.
     */
    public void exitFullScreen() {
        Window window = ((BaseActivity)getContext()).getWindow();
        if (window == null) {
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Stacks the background color over the border color. The insets on the upper layer leave the
     * border color visible in the uncovered margins.
     */
    public LayerDrawable getBorders(int bgColor, int borderColor, int top, int bottom, int left, int right) {
        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(borderColor);
        layers[1] = new ColorDrawable(bgColor);
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, top, bottom, left, right);

        return layerDrawable;
    }

    /**
     * Returns 0 when there is no soft navigation bar or no context or resources. Otherwise it
     * returns the framework's navigation_bar_height dimension in px, or 0 when the identifier is
     * not found.
     */
    public int getBottomNavBarHeight() {
        boolean hasSoftKeys = hasSoftNavigationBar();
        if (!hasSoftKeys) {
            return 0;
        }

        int result = 0;
        Context context = getContext();
        if (context == null) {
            return result;
        }

        Resources resources = context.getResources();
        if (resources == null) {
            return result;
        }

        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Both getColor overloads resolve named theme colors through ThemeHelper. The second applies
     * the given alpha.
     */
    public int getColor(String colorName) {
        return ThemeHelper.getColorId(colorName);
    }

    public int getColor(String colorName, float alpha) {
        return ThemeHelper.colorWithAlpha(colorName, alpha);
    }

    /**
     * On API 30 and up the context's own display is used, and older versions use the WindowManager
     * default display. Real metrics include system decorations. When no display is available, the
     * returned metrics keep their default empty values.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getContext().getDisplay()
                : ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            display.getRealMetrics(dm);
        }
        return dm;
    }

    /**
     * Saves under the title "Title" as a permanent entry.
     */
    public void getImageUri(Context context, Bitmap inImage, RequestHandle.ResponseListener listener) {
        getImageUri(context, inImage, "Title", false, listener);
    }

    public void getImageUri(Context context, Bitmap inImage, String title, RequestHandle.ResponseListener listener) {
        getImageUri(context, inImage, title,false, listener);
    }

    /**
     * When image storage access is missing, it returns without saving and the listener is never
     * called. Otherwise the insert runs on AsyncTask's background executor, and the result reaches
     * the listener on the main thread.
     */
    public void getImageUri(Context context,
                            Bitmap inImage,
                            String title,
                            boolean isTemp,
                            RequestHandle.ResponseListener listener) {
        //first check preconditions
        if (!PermissionsManager.getInstance().hasImageStorageAccess()) {
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AsyncTask.execute(() -> insertImageAndDeliver(context, inImage, title, listener, isTemp));


    }

    private void insertImageAndDeliver(Context ctx,
                                       Bitmap img,
                                       String title,
                                       RequestHandle.ResponseListener cb,
                                       boolean isTemp) {
        // insertImage writes the bitmap into the images collection and returns the new entry's URI
        // string, or null if the insert fails.
        String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), img, title, null);
        // Without a listener the image is still saved, but nothing is delivered and a temporary
        // entry is not removed.
        if (cb != null) postToMainThread(() -> deliverSavedImage(cb, url, isTemp, ctx));
    }

    /**
     * The listener receives the URL before a temporary entry is deleted. Anything that needs the
     * stored image must finish inside onResponse, since deletion follows as soon as it returns.
     */
    private void deliverSavedImage(RequestHandle.ResponseListener cb, String url, boolean isTemp, Context ctx) {
        cb.onResponse(url);
        if (isTemp) deleteFromMediaStore(ctx, url);
    }

    /**
     * Reverse geocodes with the default locale. Note the argument order: Geocoder takes latitude
     * first. The lookup may block on the network. It returns "" when there is no result or on
     * IOException. It can return null when the address has neither a first line nor a feature
     * name. A name containing "unnamed" is replaced by the localized "location" string.
     */
    public String getLocationName(double lng, double lat) {
        String result = "";
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                try {
                    result = address.getAddressLine(0);
                } catch (Exception e) {
                    DebugLog.logError(e);
                    result = address.getFeatureName();
                }
                if (result != null && result.toLowerCase().contains("unnamed")) {
                    result = localize("location");
                }
            }
        } catch (IOException e) {
            DebugLog.logError(e);
        }

        return result;
    }

    /**
     * Picks the light popup style only when the theme is exactly "light". Any other theme gets the
     * dark style.
     */
    public Context getPopupMenuContext() {
        if (ThemeHelper.theme.equals("light")) {
            return new ContextThemeWrapper(getContext(), R.style.PopupMenuStyle);
        } else {
            return new ContextThemeWrapper(getContext(), R.style.PopupMenuStyleDark);
        }
    }

    /**
     * RTL selects the RTL popup style. Otherwise it uses the light style regardless of the current
     * theme.
     */
    public Context getPopupMenuContext(boolean isRTL) {
        if (isRTL) {
            return new ContextThemeWrapper(getContext(), R.style.PopupMenuStyleRTL);
        } else {
            return new ContextThemeWrapper(getContext(), R.style.PopupMenuStyle);
        }
    }

    /**
     * The answer does not depend on orientation. largest picks the longer side of the real
     * display, and false picks the shorter side. The context must be an Activity.
     */
    public int getRealScreenHeight(boolean largest) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int pixelHeight = dm.heightPixels;
        int pixelWidth = dm.widthPixels;
        if (largest) {
            return Math.max(pixelHeight, pixelWidth);
        }

        return Math.min(pixelWidth, pixelHeight);
    }

    /**
     * Looks up a drawable by name in the app package. It returns 0 when no such drawable exists.
     */
    public int getResourceId(String pVariableName) {
        return getResources().getIdentifier(pVariableName, "drawable",
                getContext().getPackageName());
    }

    /**
     * The no-argument getScreenHeight and getScreenWidth always request portrait dimensions,
     * whatever the current orientation.
     */
    public int getScreenHeight() {
        return getScreenHeight(true);
    }

    /**
     * Measured through StringUtils2 using the stored context field, so it fails after dealloc has
     * cleared that field.
     */
    public int getScreenHeight(boolean portrait) {
        return StringUtils2.getScreenDimension(context, portrait);
    }

    public int getScreenWidth() {
        return getScreenWidth(true);
    }

    public int getScreenWidth(boolean portrait) {
        return StringUtils2.getScreenWidthDimension(context, portrait);
    }

    /**
     * Reads the framework status_bar_height dimension in px, or returns 0 when the identifier is
     * absent.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    /**
     * Never less than 23dp. For example, at density 2 a reported 40 px is raised to 46 px.
     */
    public int getStatusBarTop() {
        int top = getStatusBarHeight();
        int limit = dpToPx(23);
        if (top < limit) {
            top = limit;
        }

        return top;
    }

    /**
     * Synchronous counterpart of getImageUri that runs on the calling thread. It returns ""
     * without storage access, and otherwise the insertImage result, which may be null.
     */
    public String getSyncImageUri(Context context, Bitmap inImage) {
        if (!PermissionsManager.getInstance().hasImageStorageAccess()) {
            return "";
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
    }

    /**
     * Portrait screen height minus 60dp. For example, 1920 px at density 3 gives 1740. Landscape
     * tablets use the portrait width minus 60dp instead.
     */
    public int getViewHeight() {
        int height = getScreenHeight();

        height = height - dpToPx(60);

        if (isTablet() && isLandscape()) {
            height = getScreenWidth() - dpToPx(60);
        }

        return height;
    }

    /**
     * Returns -1 on phones, and half the portrait screen width on tablets.
     */
    public int getViewWidth() {
        int width = -1;

        if (isTablet()) {
            width = getScreenWidth() / 2;
        }

        return width;
    }


    /**
     * True on builds whose fingerprint starts with "generic", or when the framework
     * config_showNavigationBar boolean is set.
     */
    public boolean hasSoftNavigationBar() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return Build.FINGERPRINT.startsWith("generic") || (id > 0 && resources.getBoolean(id));
    }

    public void highlightText(TextView textView, String text, String sourceText, int color) {
        highlightText(textView, text, sourceText, color, -1);
    }

    /**
     * Colors the first case-insensitive occurrence of text inside sourceText and sets the result
     * on textView. It returns without changes when any input is null or empty, or when text is
     * longer than sourceText.
     */
    public void highlightText(TextView textView,
                              String text,
                              String sourceText,
                              int color,
                              int typefaceStyle) {
        if ((textView == null) || (sourceText == null) || (sourceText.length() == 0)
                || (text == null) || (text.length() == 0)) {
            return;
        }

        if (sourceText.length() < text.length()) {
            return;
        }

        // The builder starts from plain sourceText, so any spans already on textView are replaced
        // when the text is set.
        SpannableStringBuilder res = new SpannableStringBuilder(sourceText);
        Pattern pattern = Pattern.compile(Pattern.quote(text));
        Matcher matcher;

        try {
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                // Both strings are lower-cased before the search, so "Chat" matches "chat" and the
                // span covers the original characters. With no match it stops, and the text is
                // still set without spans.
                int start = sourceText.toLowerCase().indexOf(text.toLowerCase());
                if (start < 0) {
                    break;
                }
                int end = start + text.length();

                // The style span is added only when a style id is given and FontCache has a
                // typeface for it. It carries just the typeface's bold or italic flags.
                if (typefaceStyle != -1 && FontCache.getTypeface(typefaceStyle) != null) {
                    res.setSpan(new StyleSpan(FontCache.getTypeface(typefaceStyle).getStyle()), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                res.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            textView.setText(res);
        } catch (IllegalArgumentException e) {
            // If span or text setting throws IllegalArgumentException, it is logged and textView
            // keeps its previous text.
            Logger2.error("android 14", "highlightText: ");
        }

    }

    /**
     * True only on tablets classified as 10-inch. The first call runs detectScreenSize.
     */
    public boolean is10inchTablet() {
        detectScreenSize();

        boolean result = false;
        if (isTablet()) {
            result = BaseView.is10inch;
        }

        return result;
    }

    public boolean is7inchTablet() {
        detectScreenSize();

        boolean result = false;
        if (isTablet()) {
            result = BaseView.is7inch;
        }

        return result;
    }

    /**
     * Tries the content resolver's reported type first, which covers content URIs, then guesses
     * from the file name's extension. Any type starting with "audio" counts. The stored context
     * must still be set.
     */
    public boolean isAudioFile(String url) {
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            String type = cr.getType(Uri.parse(url));
            if ((type != null) && type.startsWith("audio")) {
                return true;
            }
        }

        String mType = URLConnection.guessContentTypeFromName(url);
        if ((mType != null) && mType.startsWith("audio")) {
            return true;
        }

        return false;
    }

    /**
     * Resolver types count when they are "image/jpeg" or contain jpg, png, bmp or gif. The
     * name-based fallback accepts any type starting with "image".
     */
    public boolean isImageFile(String url) {
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            String type = cr.getType(Uri.parse(url));
            if ((type != null) && (type.equals("image/jpeg") ||
                    type.contains("jpg") ||
                    type.contains("png") ||
                    type.contains("bmp") ||
                    type.contains("gif"))) {
                return true;
            }
        }

        try {
            String mType = URLConnection.guessContentTypeFromName(url);
            if ((mType != null) && mType.startsWith("image")) {
                return true;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return false;
    }

    /**
     * False when the context is null. Otherwise it is true for a requested portrait or
     * sensor-portrait orientation, and the context must be a BaseActivity.
     */
    public boolean isPortraitLocked() {
        return context == null ? false : ((BaseActivity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || ((BaseActivity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isSmallDevice() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Physical height is real pixel height divided by vertical dpi. For example, 1280 px at
        // 320 dpi is exactly 4.0, which is not counted as small.
        float heightInches = dm.heightPixels / dm.ydpi;

        int screenHeight = getScreenHeight();
        int screenWidth = getScreenWidth();

        return heightInches < 4.0f;
    }

    /**
     * Uses the application's resources, so the result is the same for every view. A large or
     * xlarge screen layout bucket counts as a tablet. It returns false until App.instance is set.
     */
    public boolean isTablet() {
        if (App.instance == null) {
            return false;
        }

        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        if ((deviceManufacturer != null) && deviceManufacturer.equalsIgnoreCase("huawei") && (deviceModel != null)) {
            deviceModel.equalsIgnoreCase("BG2-U01");
        }

        Resources res = App.instance.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null) {
                return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
        }

        return false;
    }

    public boolean isVideoFile(String url) {
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            // A resolver-reported type counts only when it is exactly "video/mp4". Other video
            // types fall through to the name-based checks.
            String type = cr.getType(Uri.parse(url));
            if ((type != null) && type.equals("video/mp4")) {
                return true;
            }
        }

        try {
            String mType = URLConnection.guessContentTypeFromName(url);
            // For content URIs whose name gives no type, the URI is resolved to a file path and
            // the type is looked up from that path's extension.
            if ((url != null) && url.startsWith("content") && (mType == null)) {
                String path = MediaStorageUtils.getFilePathFromUri(Uri.parse(url));
                if ((path != null) && path.contains(".")) {
                    String extension = MediaFileHelper.getFileExtension(path);
                    if (extension != null) {
                        mType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
            }
            if ((mType != null) && mType.startsWith("video")) {
                return true;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return false;
    }

    /**
     * Without storage access, or with a null or empty path, it returns false, meaning the file is
     * not reported as corrupted.
     */
    public boolean isVideoFileCorrupted(String videoPath) {

        boolean isCorrupted = false;
        if (!PermissionsManager.getInstance().hasImageStorageAccess() || (videoPath == null) || videoPath.isEmpty()) {
            return isCorrupted;
        }

        if (Uri.parse(videoPath) == null) {
            return isCorrupted;
        }
        // On Android Q and later it queries the URI and treats a duration of zero or less as
        // corrupted. No row, no duration column or a query failure leaves the result false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor videoCursor = null;
            try {
                videoCursor = getContext().getContentResolver().query(Uri.parse(videoPath),
                        null, null, null, null);
                if (videoCursor != null && videoCursor.moveToFirst()) {

                    int durationIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    if (durationIndex >= 0) {
                        long duration = videoCursor.getInt(durationIndex);
                        if (duration <= 0) {
                            isCorrupted = true;
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            } finally {
                if (videoCursor != null) {
                    videoCursor.close();
                }
            }

        } else {
            // On older versions, a non-content path whose file is missing returns true
            // immediately, and the finally block still releases the retriever. Otherwise the
            // metadata must report has-video as "yes", and any failure leaves hasVideo null, which
            // counts as corrupted.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String hasVideo = null;
            try {
                if (!videoPath.startsWith("content")) {
                    File f = new File(videoPath);
                    if (!f.exists())
                        return true;
                }
                Logger2.error("isVideoFileCorrupted", "path : " + videoPath);
                retriever.setDataSource(getContext(), Uri.parse(videoPath));
                hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            } catch (Exception e) {
                DebugLog.logError(e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
            isCorrupted = (hasVideo == null || !hasVideo.equals("yes"));
        }

        return isCorrupted;
    }

    /**
     * Both localize overloads go through ThemeHelper. The second formats the localized string with
     * the given value.
     */
    public String localize(String key) {
        return ThemeHelper.getString(key);
    }

    public String localize(String key, String value) {
        return ThemeHelper.getFormattedString(key, value);
    }

    /**
     * Detaches this view only when its parent is a ViewGroup. Otherwise it does nothing.
     */
    public void removeFromParent() {
        ViewParent parent = getParent();
        if ((parent != null) && ViewGroup.class.isInstance(parent)) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    /**
     * Clearing the field first also silences a layout pass already queued, because the listener
     * reads the field at callback time.
     */
    public void removeKeyboardListener() {
        keyboardListener = null;
        if (globalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Same detach rule as removeFromParent, applied to an arbitrary view. A null view is ignored.
     */
    public void removeViewFromParent(View view) {
        if (view == null) {
            return;
        }

        ViewParent parent = view.getParent();
        if ((parent != null) && ViewGroup.class.isInstance(parent)) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Clickable and focusable are required for the ripple foreground to receive pressed and
     * focused states.
     */
    public void setClickEffect() {
        setClickable(true);
        setFocusable(true);

        setForeground(getContext().getDrawable(R.drawable.ripple));
    }

    public void setClickableHighLightedText(TextView tv, String matchedStr, int color, View.OnClickListener listener) {
        setClickableHighLightedText(tv, matchedStr, color, listener, null);
    }

    public void setClickableHighLightedText(TextView tv, String matchedStr, int color, boolean underline, View.OnClickListener listener) {
        setClickableHighLightedText(tv, matchedStr, color, underline, listener, null);
    }

    public void setClickableHighLightedText(TextView tv, String matchedStr, int color, View.OnClickListener listener, View.OnClickListener parentListener) {
        setClickableHighLightedText(tv, matchedStr, color, false, listener, parentListener);
    }

    /**
     * Searches tv's current text for matchedStr and places the styled clickable span on each
     * occurrence found. When parentListener is given, the text before an occurrence gets the
     * parent span. LinkMovementMethod is installed so the spans receive taps. tv, its text and
     * matchedStr must be non-null.
     */
    public void setClickableHighLightedText(final TextView tv, String matchedStr, final int color, final boolean underline, final View.OnClickListener listener, final View.OnClickListener parentListener) {
        String tvt = tv.getText().toString();
        int ofe = tvt.indexOf(matchedStr, 0);

        ClickableSpan parentClickableSpan = null;
        if (parentListener != null) {
            // Keeps the surrounding text in the view's default color without underline, so it
            // looks unchanged but still forwards taps to parentListener.
            parentClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    if (parentListener != null) {
                        parentListener.onClick(textView);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    super.updateDrawState(ds);
                    ds.setColor(tv.getTextColors().getDefaultColor());
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            };

        }

        // The matched text is drawn in the given color and underlined only when requested.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setColor(color);
                ds.setUnderlineText(underline);
            }
        };

        SpannableString spannableString = new SpannableString(tv.getText());
        for (int ofs = 0; ofs < tvt.length() && ofe != -1; ofs = ofe + 1) {


            ofe = tvt.indexOf(matchedStr, ofs);
            if (ofe == -1)
                break;
            else {
                // clickable
                if (parentClickableSpan != null && ofe > 0)
                    spannableString.setSpan(parentClickableSpan, 0, ofe - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(clickableSpan, ofe, ofe + matchedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannableString, TextView.BufferType.SPANNABLE);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }

        }
        // When matchedStr does not occur, the loop body never runs and this sets the unchanged
        // text with the movement method.
        tv.setText(spannableString, TextView.BufferType.SPANNABLE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());


    }

    /**
     * Sets size aw by ah with left and top margins ax and ay plus gravity. The params are
     * FrameLayout ones, so the parent should be a FrameLayout. setFrame_2 does the same without
     * gravity.
     */
    public void setFrame(int ax, int ay, int aw, int ah, int gravity) {
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(aw, ah);
        params.setMargins(ax, ay, 0, 0);
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void setFrame_2(int ax, int ay, int aw, int ah) {
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(aw, ah);
        params.setMargins(ax, ay, 0, 0);
        setLayoutParams(params);
    }

    /**
     * Each global layout compares the root view's height with the visible window frame. A
     * shortfall of more than 100 px is reported as a shown keyboard of that height, and anything
     * else as hidden. Callbacks therefore repeat on every layout pass, not just on changes.
     */
    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);

                // For example, a root of 2400 px with a visible frame of 1500 px gives 900, so
                // onKeyboardShown(900) fires. A 70 px difference, such as from system bars,
                // reports hidden.
                int heightDiff = getRootView().getHeight() - (r.bottom - r.top);

                if (heightDiff > 100) {
                    KeyboardListener keyboardListener = BaseView.this.keyboardListener;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardShown(heightDiff);
                    }

                } else {
                    KeyboardListener keyboardListener = BaseView.this.keyboardListener;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardHidden();
                    }

                }
            }
        };

        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public void setLineHeight(TextView tv, int aHeight) {
        setLineHeight(tv, aHeight, false);
    }

    /**
     * Converts from sp or dp to px before setting the line height. Below API 28 it does nothing.
     */
    public void setLineHeight(TextView tv, int aHeight, boolean isSp) {
        if (tv == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tv.setLineHeight(isSp? spToPx(aHeight) : dpToPx(aHeight));
        }
    }

    public void setText(String text) {
        // Do nothing, let the subclass override
    }

    /**
     * Radius and elevation are taken as px. The rounded rectangle replaces any existing
     * background.
     */
    public void setViewCornerRadius(int radius, int color, int elevation) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);

        this.setBackground(gradientDrawable);
        this.setElevation(elevation);
    }

    public void cancelLoading() {
        // Nothing to cancel
    }

    /**
     * The current-screen width and height follow the present orientation, unlike the no-argument
     * getters, which always request portrait.
     */
    public int getCurrentScreenWidth() {
        return getScreenWidth(isPortrait());
    }

    public int getCurrentScreenHeight() {
        return getScreenHeight(isPortrait());
    }

    public JSONObject getData() {
        return data;
    }

    public int getFrameHeight() {
        int height = 0;
        if (frameRect != null) {
            height = frameRect.height();
        }

        return height;
    }

    public int getFrameWidth() {
        int width = 0;
        if (frameRect != null) {
            width = frameRect.width();
        }

        return width;
    }

    public int getFrameX() {
        int x = 0;
        if (frameRect != null) {
            x = frameRect.left;
        }

        return x;
    }

    public int getFrameY() {
        int y = 0;
        if (frameRect != null) {
            y = frameRect.top;
        }

        return y;
    }

    /**
     * Grid layout with a preferred column width of 120dp. For example, at density 2 the preferred
     * width is 240 px, which computeColumnSpan fits into the usable width.
     */
    protected Pair<Integer, Integer> getGridSpanCount() {
        return computeColumnSpan(dpToPx(120));
    }

    public String getLoaderTimeoutMessage(String loaderMessage) {
        return ThemeHelper.getActionTimeout(loaderMessage);
    }

    /**
     * Counts cells when gutters sit only between cells. For example, width 1080, cell 300 and
     * gutter 20 give 1100 / 320 = 3.
     */
    public int getScreenColumns(int cellWidth, int gutterWidth) {
        int screenWidth = getScreenWidth(isPortrait());

        int numCellsPerLine = (screenWidth + gutterWidth)/ (cellWidth + gutterWidth);
        return numCellsPerLine;
    }

    /**
     * One dp in px, truncated. For example, density 2.625 gives 2.
     */
    public int getSeparatorHeight() {
        return dpToPx(1);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * INVISIBLE also counts as hidden, although hide itself uses GONE.
     */
    public boolean isHidden() {
        return (getVisibility() == GONE) || (getVisibility() == INVISIBLE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Let subclass override
    }

    /**
     * The base implementation handles nothing and returns false.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onCreate() {
        // Do nothing, let the subclass override
    }

    public void onDestroy() {
        // Do nothing, let the subclass override
    }

    public void onNavBarClick(int index, JSONObject actionParams) {
        // Let subclass override
    }

    public void onNewBadgeReceived(int newBadgeCount) {
        // Let subclass override
    }

    public void onPause() {
        // Do nothing, let the subclass override
    }

    public void onPostResume() {
        // Do nothing, let the subclass override
    }

    public void onResume() {
        // Do nothing, let the subclass override
    }

    public void onStart() {
        // Do nothing, let the subclass override
    }

    public void onStop() {
        // Do nothing, let the subclass override
    }

    public void onTabBarClick(int index, JSONObject actionParams) {
        // Let subclass override
    }

    public void onThemeChanged(String theme) {
        // Let subclass override
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setFrameRect(Rect frame) {
        this.frameRect = frame;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void updateFont() {
        // Let sub classes implement this
    }

    public void viewDidAppear(Boolean animated) {
        // Let subclass override
    }

    public void viewDidDisappear(Boolean animated) {
        // Let subclass override
    }

    public void viewWillAppear(Boolean animated) {
        // Let subclass override
    }

    public void viewWillDisappear(Boolean animated) {
        // Let subclass override
    }

    /**
     * All three constructors pass through initContext right after the framework constructor.
     */
    public BaseView(@NonNull Context context) {
        super(context);
        this.initContext(context);
    }

    public BaseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initContext(context);
    }

    public BaseView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initContext(context);
    }
}
