/*
 * Shows a full-screen, clickable overlay with a rounded centred box and a spinner, and reports
 * through a callback when the loader has stayed up too long. Each show method marks it visible,
 * stores the callback and arms one timeout on a shared Timer. The timer thread hands off to the
 * main thread before the callback runs. dismissLoader and hide cancel the pending task and hide
 * the spinner, while cancelTimer discards the whole Timer so the next show builds a fresh one. One
 * lazily created instance is kept in a static field.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import java.util.Timer;
import java.util.TimerTask;

import ui.loader.ImageLoaderView;
import ui.loader.SpinnerProgressBar;

public class LoaderPopupView extends BaseView {

    public interface DismissCallback {
        void onTimeout();
    }

    protected FrameLayout container;
    protected GradientDrawable backgroundDrawable;
    protected ImageLoaderView loaderView;
    protected SpinnerProgressBar progressView;
    protected DismissCallback dismissCallback;

    /**
     * Set by the show methods and cleared only by dismissLoader; isShowing reports this flag, not
     * whether the view is attached.
     */
    private boolean visible;
    private Timer timer;
    private TimerTask timeoutTask;

    /**
     * A timeout of -1 selects the 30000 ms default; any other value is a delay in milliseconds, so
     * 5000 fires after five seconds. Any pending task is cancelled first, so at most one timeout
     * is armed at a time.
     */
    private void scheduleAutoHide(int timeout) {
        if (timer == null) timer = new Timer();
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the callback and the field
                // reset are posted to the main thread. The callback is read only then, so clearing
                // dismissCallback beforehand suppresses it.
                postToMainThread(() -> {
                    DismissCallback callback = dismissCallback;
                    if (callback != null) {
                        callback.onTimeout();
                    }
                    timeoutTask = null;
                });
            }
        };
        timeoutTask = task;

        if (timeout != -1) {
            timer.schedule(task, timeout);
        } else {
            timer.schedule(task, 30000);
        }
    }

    private static LoaderPopupView instance;
    /**
     * Creates the shared instance with the first context passed; later contexts are ignored until
     * clearInstance resets the field.
     */
    public static LoaderPopupView getOrCreate(Context context) {
        if (instance == null) instance = new LoaderPopupView(context);
        return instance;
    }

    private void showOnPopupStack(DismissCallback callback) {
        // An Android view can have only one parent, so it is detached before the overlay attaches
        // it again.
        if (getParent() != null) {
            removeFromParent();
        }
        PopupOverlay.getInstance().showAttachment(this);
        super.show();
        showUntilDismissed(callback);
    }

    public LoaderPopupView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new FrameLayout(context);
        addView(container);
        backgroundDrawable = new GradientDrawable();
        container.setBackground(backgroundDrawable);
        backgroundDrawable.setCornerRadius(dpToPx(20));
        backgroundDrawable.setColor(getColor("background_color"));
        loaderView = new ImageLoaderView(context);
        loaderView.setLoaderSize(dpToPx(50));
        progressView = new SpinnerProgressBar(context);
        addView(progressView);
        // Clickable with sound off, so taps anywhere on the full-screen view are consumed silently
        // instead of reaching views underneath.
        setClickable(true);
        setSoundEffectsEnabled(false);
        updateLayout();
    }

    public void clearCallback() {
        cancelTimer();
        dismissCallback = null;
    }

    @Override
    public void hide() {
        // The callback is cleared before cancelling, so a timeout already posted to the main
        // thread finds no callback to run.
        dismissCallback = null;
        dismissLoader();
        super.hide();
        PopupOverlay.getInstance().removePopup(this);
    }

    public void updateLayout() {
        int containerSize = dpToPx(100);
        int spinnerSize = dpToPx(30);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(containerSize, containerSize);
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);

        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.gravity = Gravity.CENTER;
        progressView.setLayoutParams(spinnerParams);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void cancelTimer() {
        // A cancelled Timer rejects further scheduling, so the field is nulled and
        // scheduleAutoHide creates a new Timer on the next show.
        if (timer != null) timer.cancel();
        timer = null;
    }

    public void showInPopupQueue(DismissCallback callback, int timeout) {
        PopupOverlay.getInstance().showAttachment(this);
        super.show();
        showWithTimeout(callback, timeout);
    }

    public void showTimed(DismissCallback callback, int timeout) {
        super.show();
        showWithTimeout(callback, timeout);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        refreshBackgroundColor();
    }

    public void showUntilDismissed(DismissCallback callback) {
        visible = true;
        dismissCallback = callback;
        // When loaderView is present, passing -1 arms the 30000 ms fallback timeout.
        if (loaderView != null) {
            scheduleAutoHide(-1);
        }
        progressView.setVisibility(VISIBLE);
    }

    public void showWithTimeout(DismissCallback callback, int timeout) {
        visible = true;
        dismissCallback = callback;
        scheduleAutoHide(timeout);
        progressView.setVisibility(VISIBLE);
    }

    public void dismissLoader() {
        visible = false;
        if (timeoutTask != null) {
            TimerTask task = timeoutTask;
            task.cancel();
            timeoutTask = null;
        }
        progressView.setVisibility(GONE);
    }

    public void setElevation(int elevation) {
        container.setElevation(elevation);
        progressView.setElevation(elevation);
    }

    public static void clearInstance() { instance = null; }
    public static LoaderPopupView getInstance() { return instance; }
    public boolean isShowing() { return visible; }
    public void refreshBackgroundColor() { backgroundDrawable.setColor(getColor("background_color")); }
    /**
     * Posts to the main thread so this can be called from any thread; the popup is attached and
     * shown there.
     */
    public void showOnMainThread(DismissCallback callback) { postToMainThread(() -> showOnPopupStack(callback)); }
}
