/*
 * Builds the shared base screen for the activities below: a full-screen white FrameLayout becomes
 * the content view and is exposed as contentLayout for subclasses to add their own views. onCreate
 * runs prepareWindow before the framework's onCreate, then sets the content view, then styles the
 * status bar through setupStatusBar, which subclasses may override. It also provides keyboard show
 * and hide helpers, a short toast helper, a start-edge slide enter transition, and default loader
 * callbacks that do nothing.
 */
package com.ixnenex.octochat.activites;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONObject;

import app.config.ThemeHelper;

public class BaseActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    protected FrameLayout contentLayout;

    public JSONObject extraData;
    public JSONObject cachedData;

    /**
     * Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are both
     * needed for setStatusBarColor to take effect, so the order of these three calls matters.
     */
    protected void setupStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ThemeHelper.getColorId("status_bar_bg"));
    }

    /**
     * Asks the input method to hide using both the content layout's window token and the focused
     * view's token, then clears focus so the focused view no longer holds the keyboard.
     */
    protected void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if(contentLayout != null)
              imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
            if (currentFocus != null)
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        if(currentFocus != null)
            currentFocus.clearFocus();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate and before any content is set, so subclasses can change
        // window features here.
        prepareWindow();
        super.onCreate(savedInstanceState);

        contentLayout = new FrameLayout(this);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setBackgroundColor(Color.WHITE);
        setContentView(contentLayout);

        // Runs after setContentView because the window decor exists by then; a subclass override
        // of setupStatusBar is called here.
        setupStatusBar();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Slide slide = new Slide();
        // Resolves START to an absolute edge for the current layout direction: left in
        // left-to-right layouts and right in right-to-left layouts.
        int gravity = GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection());
        slide.setSlideEdge(gravity);
        getWindow().setEnterTransition(slide);
    }

    protected void prepareWindow() {
    }

    protected void requestPermissionsIfNeeded() {
        // Bluetooth connect permission is requested only on API 31 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionsManager.getInstance().requestBluetoothConnect( this, null);
        }
    }

    /**
     * Uses SHOW_FORCED on both the content layout and the focused view, if there is one.
     */
    protected void showKeyboard() {
        View currentFocus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if(contentLayout != null)
                imm.showSoftInput(contentLayout, InputMethodManager.SHOW_FORCED);
            if (currentFocus != null)
                imm.showSoftInput(currentFocus, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Returns null for a null or empty message and shows nothing, so callers that keep the
     * returned Toast must check for null.
     */
    public Toast showToast(String message) {
        if (message == null || message.isEmpty())
            return null;
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        View view = toast.getView();
        toast.show();
        return toast;
    }

    /**
     * The loader callbacks do nothing by default; subclasses that start loaders override them.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return null;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Public entry point so code outside the class can re-run status bar styling; it calls
     * whatever setupStatusBar override the running activity has.
     */
    public void reapplyStatusBar() {
        setupStatusBar();
    }

    /**
     * Empty hook for subclasses; it is not called anywhere in this class.
     */
    public void onAfterStart(){

    }
}
