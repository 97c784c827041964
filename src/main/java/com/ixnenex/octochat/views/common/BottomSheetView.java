/*
 * Provides a sheet panel whose background is a theme-colored shape with rounded top corners. It
 * registers with NotificationHub for "CHANGE_THEME" and, on the main thread, rebuilds that
 * background through onThemeChanged. The delegate is only stored here.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.listener.LifecycleListener;

import com.ixnenex.octochat.core.BaseView;

public class BottomSheetView extends BaseView implements NotificationHub.NotificationListener {
    protected LifecycleListener delegate;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        applyBackground();
        NotificationHub.addListener("CHANGE_THEME", this);
    }

    void applyBackground() {
        // A fresh drawable each call, so the current "bottom_sheet_bg" color is read again.
        GradientDrawable background = new GradientDrawable();

        background.setColor(getColor("bottom_sheet_bg"));

        // round only the top corners
        float r = 40;
        // Radii come in x/y pairs ordered top-left, top-right, bottom-right, bottom-left, so the
        // four 40px values round the top corners and the zeros leave the bottom square.
        float[] radii = new float[] { r, r, r, r, 0, 0, 0, 0 };

        background.setCornerRadii(radii);
        setBackground(background);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        applyBackground();
    }

    public BottomSheetView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onNotification(String nId, Object object) {
        // The work is posted so the background swap happens on the main thread, whatever thread
        // delivered the notification.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                switch (nId) {
                    case "CHANGE_THEME":
                        onThemeChanged(ThemeHelper.theme);
                        break;
                }
            }
        });
    }

    public void setDelegate(LifecycleListener delegate) {
        this.delegate = delegate;
    }
}
