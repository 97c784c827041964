/*
 * Builds a popup sheet titled "profile photo" with Gallery, Camera, Remove and Cancel rows,
 * stacked with separators in a vertical LinearLayout. Each tap first dismisses the top popup and
 * then acts. Gallery opens a PhotosGalleryView, Camera dispatches an OPEN_CAMERA notification, and
 * Remove reports to the listener. The caller sets profile, cropFor, listener and
 * fromProfileSettings before a tap; with a null profile, Gallery and Camera only call onCancel.
 * CHANGE_THEME notifications from NotificationHub are moved to the main thread and recolor the
 * header and buttons.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.JsonUtils;

import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.settings.ImageCropView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilePhotoPicker extends BaseView implements NotificationHub.NotificationListener {

    protected LinearLayout container;
    protected FrameLayout photoContainer;
    protected LabelView titleView;

    /**
     * Rows, top to bottom: gallery, camera, remove, cancel.
     */
    protected LabeledButton galleryButton, cameraButton, removeButton, cancelButton;

    /**
     * Checked only for null, as the gate that lets Gallery or Camera proceed.
     */
    public Profile profile;
    public ImageCropView.CropFor cropFor;
    public ProfilePhotoListener listener;

    private View topSeparator;
    private View cameraSeparator;
    private View removeSeparator;
    private View cancelSeparator;

    /**
     * Reset to false in initContext. When true, the camera payload carries isFromProfileSettings
     * true and the gallery uses a fixed size.
     */
    public boolean fromProfileSettings;

    /**
     * The picker is dismissed before the gallery opens, so the two are never shown at once.
     */
    private void onGalleryTap(BaseView view) {
        PopupOverlay.getInstance().dismissTopPopup();
        openGallery();
    }

    private void onCameraTap(BaseView view) {
        PopupOverlay.getInstance().dismissTopPopup();
        openCamera();
    }

    private static void onCancelTap(BaseView view) {
        PopupOverlay.getInstance().dismissTopPopup();
    }

    /**
     * A removal is reported with null data and the action "remove".
     */
    private void onRemoveTap(BaseView view) {
        PopupOverlay.getInstance().dismissTopPopup();
        if (listener != null) {
            listener.onAction(null, "remove");
        }
    }



    /**
     * The info object is ignored. Work is posted to the main thread, so view updates happen there
     * whichever thread dispatched the notification.
     */
    @Override
    public void onNotification(String notification_id, Object info) {
        postToMainThread(() -> handleNotification(notification_id));
    }

    /**
     * Only CHANGE_THEME is handled; other ids do nothing.
     */
    private void handleNotification(String notification_id) {
        switch (notification_id) {
            case "CHANGE_THEME":
                onThemeChanged(ThemeHelper.theme);
                break;
        }
    }



    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyHeaderColors();
        applyButtonColors();
    }


    /**
     * Each view is null-checked, so this can run at any point during setup. Cancel is bold in the
     * secondary-button color, Remove uses the delete color, and Gallery and Camera use the
     * settings title color.
     */
    private void applyButtonColors() {
        int separatorColor = getColor("attachment_sep_bg");
        int buttonTextColor = getColor("settings_title");
        if(topSeparator != null){
            topSeparator.setBackgroundColor(separatorColor);
        }
        if(cameraSeparator != null){
            cameraSeparator.setBackgroundColor(separatorColor);
        }
        if(removeSeparator != null){
            removeSeparator.setBackgroundColor(separatorColor);
        }
        if(cancelSeparator != null){
            cancelSeparator.setBackgroundColor(separatorColor);
        }
        if(cancelButton != null){
            cancelButton.setLabelFont(Typeface.BOLD, 16, getColor("secondary_button"));
        }
        if(removeButton != null){
            removeButton.setLabelFont(Typeface.NORMAL, 16, getColor("delete_button"));
        }
        if(cameraButton != null){
            applyFont(cameraButton.getLabel(), Typeface.NORMAL, 16, buttonTextColor);
        }
        if(galleryButton != null){
            galleryButton.setLabelFont(Typeface.NORMAL, 16, buttonTextColor);
        }
    }
    /**
     * Uses titleView and photoContainer without null checks, so it must run only after
     * addProfileHeader has created both, as it does there and in onThemeChanged.
     */
    private void applyHeaderColors() {
        int titleColor = getColor("about_color");
        applyFont(titleView.getLabel(), Typeface.NORMAL, 14, titleColor);
        photoContainer.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("selector_bg")));

    }




    public ProfilePhotoPicker(@NonNull Context context) {
        super(context);
    }

    /**
     * Listening is tied to the window: registering on attach and removing on detach means a
     * detached picker gets no theme events.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationHub.addListener("CHANGE_THEME", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationHub.removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * The order matters: the container must exist before the header and buttons are added to it.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        fromProfileSettings = false;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);

        NotificationHub.addListener("CHANGE_THEME", this);

        addContainer();
        addProfileHeader();
        addButtons();

        // A clickable view consumes touches, so taps on the sheet's empty areas do not reach views
        // behind it.
        setClickable(true);
    }

    protected void addContainer(){
        container = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    /**
     * The header is a 60dp frame with the title filling it, inset 30dp from the start.
     */
    protected void addProfileHeader(){
        int height = dpToPx(60);
        photoContainer = new FrameLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // Match parent's width
                height
        );
        photoContainer.setLayoutParams(params);
        container.addView(photoContainer);

        titleView = new LabelView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        layoutParams.setMarginStart(dpToPx(30));
        titleView.setLayoutParams(layoutParams);

        titleView.setText(ThemeHelper.getString("profile_photo"));
        titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        applyHeaderColors();
        photoContainer.addView(titleView);

    }

    /**
     * Each row is 60dp. The top separator spans the full width and the others are inset 30dp on
     * both sides. With all four rows visible the sheet is 60 + 4 × 60 = 300dp plus four separator
     * heights.
     */
    protected void addButtons(){
        int startMargin = dpToPx(30);
        int height = dpToPx(60);
        int separatorHeight = getSeparatorHeight();

        // Top separator - full width
        topSeparator = new View(getContext());
        LinearLayout.LayoutParams topSeparatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                separatorHeight
        );
        topSeparator.setLayoutParams(topSeparatorParams);
        container.addView(topSeparator);

        // Gallery button
        galleryButton = new LabeledButton(getContext());
        LinearLayout.LayoutParams galleryButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
        );
        galleryButton.setLayoutParams(galleryButtonParams);
        galleryButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, startMargin);
        galleryButton.setText(ThemeHelper.getString("gallery"));
        container.addView(galleryButton);

        // Middle separator - with margins
        cameraSeparator = new View(getContext());
        LinearLayout.LayoutParams cameraSeparatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                separatorHeight
        );
        cameraSeparatorParams.setMarginStart(startMargin);
        cameraSeparatorParams.setMarginEnd(startMargin);
        cameraSeparator.setLayoutParams(cameraSeparatorParams);
        container.addView(cameraSeparator);

        // Camera button
        cameraButton = new LabeledButton(getContext());
        LinearLayout.LayoutParams cameraButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
        );
        cameraButton.setLayoutParams(cameraButtonParams);
        cameraButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, startMargin);
        cameraButton.setText(ThemeHelper.getString("camera"));
        container.addView(cameraButton);

        // Middle separator - with margins (for remove button)
        removeSeparator = new View(getContext());
        LinearLayout.LayoutParams removeSeparatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                separatorHeight
        );
        removeSeparatorParams.setMarginStart(startMargin);
        removeSeparatorParams.setMarginEnd(startMargin);
        removeSeparator.setLayoutParams(removeSeparatorParams);
        container.addView(removeSeparator);

        // Remove button (zero height while hidden)
        removeButton = new LabeledButton(getContext());
        // The remove row gets a height of 0 if the new button already reports itself hidden, and
        // 60dp otherwise.
        int removeButtonHeight = removeButton.isHidden() ? 0 : height;
        LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                removeButtonHeight
        );
        removeButton.setLayoutParams(removeButtonParams);
        removeButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, startMargin);
        removeButton.setText(ThemeHelper.getString("remove_photo"));
        container.addView(removeButton);

        // Middle separator - with margins (before cancel button)
        cancelSeparator = new View(getContext());
        LinearLayout.LayoutParams cancelSeparatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                separatorHeight
        );
        cancelSeparatorParams.setMarginStart(startMargin);
        cancelSeparatorParams.setMarginEnd(startMargin);
        cancelSeparator.setLayoutParams(cancelSeparatorParams);
        container.addView(cancelSeparator);

        // Cancel button
        cancelButton = new LabeledButton(getContext());
        LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
        );
        cancelButton.setLayoutParams(cancelButtonParams);
        cancelButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, startMargin);
        cancelButton.setText(ThemeHelper.getString("cancel_small"));
        container.addView(cancelButton);


        // Set listeners
        galleryButton.setOnTapListener(this::onGalleryTap);
        cameraButton.setOnTapListener(this::onCameraTap);
        removeButton.setOnTapListener(this::onRemoveTap);
        cancelButton.setOnTapListener(ProfilePhotoPicker::onCancelTap);

        applyButtonColors();
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    /**
     * Passing true hides the remove row and its separator and gives the button zero height.
     * Passing false shows both at the full 60dp. The layout params are rebuilt in either case.
     */
    public void setRemoveVisible(boolean isVisible) {
        int height = dpToPx(60);

        if (isVisible) {
            height = 0;
            removeSeparator.setVisibility(GONE);
            removeButton.hide();
        } else {
            removeSeparator.setVisibility(VISIBLE);
            removeButton.show();
        }

        LinearLayout.LayoutParams removeButtonParams =  new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
        );
        removeButton.setLayoutParams(removeButtonParams);
    }

    /**
     * Builds the OPEN_CAMERA payload with videos excluded and the settings flag. The purpose is
     * the inherited data object's "target" if it is non-empty, otherwise "profile_pic". The event
     * is tracked after dispatch.
     */
    protected void openCamera() {
        if(profile == null){
            if(listener != null){
                listener.onCancel();
            }
            return;
        }

        JSONObject data = new JSONObject();

        JsonUtils.putObject(data, "ignoreVideo", true);
        JsonUtils.putObject(data, "isFromProfileSettings", fromProfileSettings);
        if(this.data != null && !this.data.optString("target").isEmpty()){
            JsonUtils.putString(data, "purpose", this.data.optString("target"));
        } else {
            JsonUtils.putString(data, "purpose", "profile_pic");
        }
        NotificationHub.dispatch("OPEN_CAMERA", data);

        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_CAMERA");
    }

    /**
     * Configures a single-select gallery with this picker's crop mode. Only a single chosen image
     * is forwarded, as the action "update"; the multi-image callback does nothing. The gallery is
     * handed to setNavigationViewItemState.
     */
    protected void openGallery(){
        if(profile == null){
            if(listener != null){
                listener.onCancel();
            }
            return;
        }

        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_GALLERY");

        PhotosGalleryView galleryView = new PhotosGalleryView(getContext());
        if(fromProfileSettings) {
            galleryView.useFixedSize = true;
        }
        galleryView.cropFor = cropFor;
        galleryView.setSingleSelect(true);

        galleryView.callback = new GalleryView.SelectionCallback() {
            @Override
            public void onImageSelected(JSONObject data) {
                if(listener != null){
                    listener.onAction(data, "update");
                }
            }

            @Override
            public void onImagesSelected(JSONArray data) {

            }
        };

        setNavigationViewItemState(galleryView, true);
    }

    /**
     * onAction receives "update" with the selected image's data, or "remove" with null. onCancel
     * fires when Gallery or Camera is tapped without a profile.
     */
    public interface ProfilePhotoListener {
        void onAction(JSONObject data, String action);
        void onCancel();
    }
}
