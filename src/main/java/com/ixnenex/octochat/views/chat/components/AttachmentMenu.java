/*
 * Builds a small attachment panel: a title line over a row of tappable attachment buttons. Each
 * button carries an index (camera 0, search 1, gallery 2), and onTap passes that index to the
 * external listener. The panel registers for "CHANGE_THEME" notifications. onNotification posts
 * the work to the main thread, and handleNotification then calls onThemeChanged, which re-resolves
 * colors and themed icons. initContext creates every child view before calling layoutItems,
 * because layoutItems sets layout params on those views.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.AttachmentView;
import com.ixnenex.octochat.core.components.IconButton;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

import net.gochat.app.R;

/**
 * Implements both callback interfaces so the panel can be the tap handler for its own buttons and
 * the receiver of hub notifications.
 */
public class AttachmentMenu extends BaseView implements IconButton.OnTapListener, NotificationHub.NotificationListener {
    protected LinearLayout container;
    protected FrameLayout buttonsRow;
    protected TextView titleView;
    /**
     * May stay null; onTap then drops taps silently.
     */
    public OnAttachmentSelectedListener listener;
    public AttachmentView cameraButton;
    public AttachmentView searchButton;
    public AttachmentView galleryButton;
    /**
     * Given in dp and converted with dpToPx in layoutItems.
     */
    public int iconSize = 150;

    @Override
    protected void initContext(Context context) {
        // Children must exist before layoutItems runs, since it dereferences container, titleView,
        // buttonsRow, cameraButton and galleryButton.
        super.initContext(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        this.addView(container);

        titleView = new TextView(context);
        applyFont(titleView, 0, 16, getColor("text_color"));
        titleView.setText(localize("group_icon"));
        container.addView(titleView);

        buttonsRow = new FrameLayout(context);
        container.addView(buttonsRow);

        cameraButton = new AttachmentView(context);
        cameraButton.setIconResource(ThemeHelper.getThemedIcon("camera_attachment"), 0);
        // mIndex is the value onTap reports to the listener, so each button needs a distinct index
        // for the listener to tell them apart.
        cameraButton.mIndex = 0;
        cameraButton.setText(localize("camera"));
        cameraButton.setOnTapListener(this);
        buttonsRow.addView(cameraButton);

        searchButton = new AttachmentView(context);
        searchButton.setIconResource(R.drawable.search, 0);
        searchButton.mIndex = 1;
        searchButton.setOnTapListener(this);

        galleryButton = new AttachmentView(context);
        galleryButton.setIconResource(ThemeHelper.getThemedIcon("gallery_attachment"), 0);
        galleryButton.mIndex = 2;
        galleryButton.setText(localize("gallery"));
        galleryButton.setOnTapListener(this);
        buttonsRow.addView(galleryButton);

        // Registers this panel so later theme switches reach onNotification.
        NotificationHub.addListener("CHANGE_THEME", this);
        layoutItems();

        setBackgroundColor(getColor(""));
    }

    /**
     * Sizes are in dp converted to px. Buttons are 84x72dp, and the title row is 30dp high with
     * 24dp side and top margins.
     */
    protected void layoutItems() {
        int iconSizePx = dpToPx(iconSize);
        int titleHeight = dpToPx(30);
        int margin = dpToPx(24);
        int rowBottomMargin = dpToPx(10);
        int buttonWidth = dpToPx(84);
        int buttonHeight = dpToPx(72);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight);
        titleParams.setMarginStart(margin);
        titleParams.setMarginEnd(margin);
        titleParams.topMargin = margin;
        titleParams.gravity = Gravity.START;
        titleView.setLayoutParams(titleParams);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams buttonsRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsRowParams.topMargin = margin;
        buttonsRowParams.bottomMargin = rowBottomMargin;
        buttonsRow.setLayoutParams(buttonsRowParams);

        FrameLayout.LayoutParams cameraParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        cameraParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The camera button is offset by one button width from the start edge. The gallery button
        // has no margin, so gallery covers 0–84dp and camera covers 84–168dp of the row.
        cameraParams.setMarginStart(buttonWidth);
        cameraButton.setLayoutParams(cameraParams);

        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        centerParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams galleryParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        galleryParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        galleryButton.setLayoutParams(galleryParams);
    }

    /**
     * Only "CHANGE_THEME" triggers work; any other notification name is ignored.
     */
    private void handleNotification(String name) {
        switch (name) {
            case "CHANGE_THEME":
                // Passes the current theme name from ThemeHelper, not the notification's data
                // payload.
                onThemeChanged(ThemeHelper.theme);
                break;
            default:
                break;
        }
    }

    public AttachmentMenu(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onTap(BaseView view) {
        if (listener != null) {
            // Reads mIndex from the tapped view, so the listener receives 0, 1 or 2 depending on
            // which button fired.
            listener.onItemSelected(view.mIndex, view);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        // Colors and themed icons were resolved once at creation, so each one is fetched again
        // here to match the new theme.
        super.onThemeChanged(theme);
        titleView.setTextColor(getColor("text_color"));
        cameraButton.setLabelColor(getColor("text_color"));
        galleryButton.setLabelColor(getColor("text_color"));
        cameraButton.setIconResource(ThemeHelper.getThemedIcon("camera_attachment"), 0);
        galleryButton.setIconResource(ThemeHelper.getThemedIcon("gallery_attachment"), 0);
    }

    @Override
    public void onNotification(String name, Object data) {
        // Does not touch views inline; the update is posted with postToMainThread and handled
        // later by handleNotification.
        postToMainThread(() -> handleNotification(name));
    }

    /**
     * Replaces the default localized title set in initContext.
     */
    public void setPopupTitle(String title) {
        titleView.setText(title);
    }

    public interface OnAttachmentSelectedListener {

        /**
         * index is the mIndex of the tapped button; item is the button view itself.
         */
        void onItemSelected(int index, BaseView item);
    }
}
