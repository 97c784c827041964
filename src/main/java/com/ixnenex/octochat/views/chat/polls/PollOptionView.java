/*
 * Edits a single poll option: a bordered row holding an image button and a 60-character text
 * field, with an add button at the bottom. Tapping the image opens a single-select photo gallery;
 * the picked file is copied to local storage and previewed. Saving, from the add button or the
 * keyboard's next action, rejects empty names and names already in existingOptions, ignoring case,
 * and stores the name in the inherited data object. When an image was picked it is uploaded first,
 * and the option reaches listener only after the upload succeeds. setData prefills an option being
 * edited and removes its own name from the duplicate set.
 */
package com.ixnenex.octochat.views.chat.polls;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.callback.DetailsCallback;
import app.call2.MediaTransfer;
import app.image.ImageLoader;
import app.events2.NotificationHub;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.utils.MediaFileHelper;

import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.JsonUtils;

public class PollOptionView extends NavBarMenuView {
    protected FrameLayout container;
    protected IconButton imageButton;
    protected EditText optionInput;
    protected ThemedButton addButton;
    private GradientDrawable border;

    public interface OptionListener {
        void onOptionSaved(JSONObject option);
    }

    /**
     * Receives the option object with name and, after an upload, image and local_path.
     */
    public OptionListener listener;

    /**
     * Local copy of the picked image; a non-null value makes saveOption upload it before reporting
     * the option.
     */
    private String imagePath;
    /**
     * Keys are the lowercased names of the other options, built by setOtherOptions; while it is
     * null no duplicate check is made.
     */
    private JSONObject existingOptions;
    private MediaTransfer uploader;
    /**
     * Kept so that cancelLoading can cancel the upload.
     */
    private Call uploadCall;

    public PollOptionView(@NonNull Context context) {
        super(context);
    }

    /**
     * Names are compared in lowercase: with "yes" already in existingOptions, typing "Yes" shows
     * the duplicate alert. The name is written into the inherited data, which is created only if
     * null, so keys set by setData survive an edit.
     */
    private void saveOption() {
        Editable editable = optionInput.getText();
        if (editable == null || editable.toString().isEmpty()) {
            App.instance.showAlertPopup(localize("empty_option"));
            return;
        }
        if (existingOptions != null && existingOptions.has(editable.toString().toLowerCase())) {
            App.instance.showAlertPopup(localize("duplicated_option"));
            return;
        }
        String optionName = editable.toString();

        if (data == null)
            data = new JSONObject();

        JsonUtils.putString(data, "name", optionName);

        // With an image, the listener fires only from onDetailsLoaded once the upload answers;
        // without one it fires at once.
        if (imagePath != null) {
            LoaderPopupView.getInstance().showOnMainThread(null);

            uploadCall = uploader.fetchImageSimple(imagePath, null, "", true, new DetailsCallback() {

                @Override
                public void onIdReceived(String s) {
                    // The id received first is stored as local_path and is later overwritten by
                    // the path from onDetailsLoaded.
                    JsonUtils.putString(data, "local_path", s);
                }

                @Override
                public void onDetailsLoaded(String imageUrl, String path, String mId, int responseCode) {
                    // Posted to the main thread because it hides the loader and navigates.
                    postToMainThread(() -> {
                        JsonUtils.putString(data, "image", imageUrl);
                        JsonUtils.putString(data, "local_path", path);
                        LoaderPopupView.getInstance().hide();
                        if (listener != null)
                            listener.onOptionSaved(data);
                        setNavigationFlag(true);
                    });
                }

                @Override
                public void onError(int responseCode) {
                    // On failure the loader is hidden and an alert is shown, and the view stays
                    // open.
                    postToMainThread(() -> {
                        LoaderPopupView.getInstance().hide();
                        App.instance.showAlertPopup(localize("unable_to_upload_image"));
                    });
                }
            });


        } else {
            // With no new image, any image and local_path keys from setData are passed on
            // unchanged.
            if (listener != null)
                listener.onOptionSaved(data);
            setNavigationFlag(true);
        }
    }

    /**
     * Accepts the image as a Uri object or a Uri string, and copies it to local storage for
     * upload. If neither form is present, imageUri stays null and the toString call throws.
     */
    private void loadImage(JSONObject imageData) {
        if (imageData == null)
            return;
        Uri imageUri = null;
        if (imageData.opt("image") instanceof Uri) {
            imageUri = (Uri)imageData.opt("image");
        } else if (!imageData.optString("image").isEmpty()){
            imageUri = Uri.parse(imageData.optString("image"));
        }

        setNavigationFlag(true);

        // The file is copied under "image", named from the part of the URI string that
        // getNameAfterSlash returns, and that local copy is what gets previewed and later
        // uploaded.
        imagePath = MediaFileHelper.copyToLocalWithName(imageUri, "image", MediaFileHelper.getNameAfterSlash(imageUri.toString()));

        ImageLoader.loadWithPlaceholderOverride(imagePath, ThemeHelper.getThemedIcon("poll_option_placeholder"),
                imageButton.getIcon());
    }

    /**
     * The row sits below the nav bar, 56dp + 16dp = 72dp from the top, and the input's start
     * margin equals the icon width (46dp), so the text begins just right of the image.
     */
    private void layoutViews() {
        int NAV_BAR_HEIGHT = 56;
        int buttonHeight = 64, margin = 16, iconSize = 46, iconImageSize = 18, addButtonHeight = 50;

        buttonHeight = dpToPx(buttonHeight);
        margin     = dpToPx(margin);
        NAV_BAR_HEIGHT = dpToPx(NAV_BAR_HEIGHT);
        iconSize = dpToPx(iconSize);
        iconImageSize = dpToPx(iconImageSize);
        addButtonHeight = dpToPx(addButtonHeight);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
        containerParams.setMarginStart(margin);
        containerParams.setMarginEnd(margin);
        containerParams.topMargin = NAV_BAR_HEIGHT + margin;
        container.setLayoutParams(containerParams);

        FrameLayout.LayoutParams imageButtonParams = new FrameLayout.LayoutParams(iconSize,  iconSize);
        imageButtonParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        imageButton.setLayoutParams(imageButtonParams);
        imageButton.setIconSize(iconImageSize, iconImageSize, Gravity.CENTER);

        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int leftMargin = iconSize + 0;
        inputParams.setMarginStart(leftMargin);
        inputParams.setMarginEnd(margin);
        optionInput.setLayoutParams(inputParams);

        FrameLayout.LayoutParams addButtonParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, addButtonHeight);
        addButtonParams.gravity = Gravity.BOTTOM;
        addButtonParams.bottomMargin = margin;
        addButtonParams.setMarginStart(margin);
        addButtonParams.setMarginEnd(margin);
        addButton.setLayoutParams(addButtonParams);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        border = new GradientDrawable();
        border.setStroke(dpToPx(1), getColor("edit_text_border"));
        float radius = dpToPx(12);
        border.setCornerRadius(radius);
        container.setBackground(border);
        addView(container);

        imageButton = new IconButton(context);
        // Rounds the icon's corners by 6dp; setClipToOutline below makes the outline clip the
        // image.
        imageButton.getIcon().setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                outline.setRoundRect(rect, dpToPx(6));
            }
        });
        imageButton.getIcon().setClipToOutline(true);
        imageButton.setIconResource(ThemeHelper.getThemedIcon("poll_option_placeholder"), 0);
        imageButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                PhotosGalleryView gallery = new PhotosGalleryView(getContext());
                gallery.useFixedSize = false;
                gallery.setSingleSelect(true);
                // Both selection callbacks go through loadImage, and the multi-image form uses
                // only the first entry.
                gallery.callback = new GalleryView.SelectionCallback() {
                    @Override
                    public void onImagesSelected(JSONArray images) {
                        if (images != null && images.length() > 0) {
                            JSONObject image = images.optJSONObject(0);
                            loadImage(image);
                        }
                    }

                    @Override
                    public void onImageSelected(JSONObject image) {
                        loadImage(image);
                    }
                };
                setNavigationViewItemState(gallery, true);
            }
        });
        container.addView(imageButton);

        optionInput = new EditText(context);
        optionInput.setBackground(null);
        optionInput.setHint(localize("option"));
        optionInput.setTextColor(getColor("settings_title"));
        optionInput.setHintTextColor(getColor("about_color"));
        // Names are capped at 60 characters, and the next action on the keyboard saves through
        // onEditorAction.
        InputFilter inputFilter = new InputFilter.LengthFilter(60);
        optionInput.setFilters(new InputFilter[] {inputFilter});
        optionInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        optionInput.setSingleLine(true);
        optionInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        optionInput.setOnEditorActionListener(this::onEditorAction);

        container.addView(optionInput);

        addButton = new ThemedButton(context);
        addButton.setText(localize("add"));
        addButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView button) {
                saveOption();
            }
        });
        addView(addButton);

        // The shared MediaTransfer instance performs the upload in saveOption.
        uploader = MediaTransfer.getInstance();

        setBackgroundColor(getColor("bottom_sheet_bg"));

        layoutViews();
    }

    /**
     * Also cancels an upload in flight; viewWillDisappear calls this, so leaving the screen
     * cancels a pending upload.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();

        if (uploadCall != null) {
            uploadCall.cancel();
            uploadCall = null;
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (addButton != null)
            addButton.onThemeChanged(theme);
        if (border != null) {
            border.setStroke(dpToPx(1), getColor("edit_text_border"));
            if (container != null)
                container.setBackground(border);
        }
        if (optionInput != null) {
            optionInput.setTextColor(getColor("settings_title"));
            optionInput.setHintTextColor(getColor("about_color"));
        }
        setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            String name = data.optString("name");
            String image = data.optString("image");
            String localPath = data.optString("local_path");
            if (!name.isEmpty()) {
                if (existingOptions != null && existingOptions.has(name.toLowerCase())) {
                    existingOptions.remove(name.toLowerCase());
                }
                optionInput.setText(name);
            }
            if (!image.isEmpty()) {
                // Prefers the local path for the preview and falls back to the URL built from the
                // stored image value.
                ImageLoader.loadWithPlaceholderOverride(localPath.isEmpty() ? MediaTransfer.buildUrl(image) : localPath,
                        ThemeHelper.getThemedIcon("poll_option_placeholder"), imageButton.getIcon());
            }
        }
    }

    /**
     * Entries that are null or have an empty name are skipped, and names differing only in case
     * collapse into one key; only the keys are used for the duplicate check.
     */
    public void setOtherOptions(JSONArray options) {
        existingOptions = new JSONObject();
        if (options != null && options.length() > 0) {
            int len = options.length();
            for (int i = 0; i < len; i++) {
                JSONObject otherObj = options.optJSONObject(i);
                if (otherObj == null || otherObj.optString("name").isEmpty())
                    continue;
                JsonUtils.putJsonObject(existingOptions, otherObj.optString("name").toLowerCase(), otherObj);
            }
        }
    }

    /**
     * Same as the JSONArray form, but the values stored are the name strings themselves.
     */
    public void setOtherOptions(List<String> options) {
        existingOptions = new JSONObject();
        if (options != null && options.size() > 0) {
            int len = options.size();
            for (int i = 0; i < len; i++) {
                String otherObj = options.get(i);
                if (otherObj == null || otherObj.isEmpty())
                    continue;
                JsonUtils.putString(existingOptions, otherObj.toLowerCase(), otherObj);
            }
        }
    }


    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("add_option"),true);
        // Focuses the field and posts SHOW_KEYBOARD so typing can start immediately.
        optionInput.requestFocus();
        NotificationHub.notifyEvent("SHOW_KEYBOARD");
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        cancelLoading();
        // Closes the host through ChatActionController whenever this view disappears.
        ChatActionController.getInstance().closeHost(getContext());
    }

    /**
     * Only the next action is consumed, by saving; any other action returns false.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            saveOption();
            return true;
        }
        return false;
    }
}
