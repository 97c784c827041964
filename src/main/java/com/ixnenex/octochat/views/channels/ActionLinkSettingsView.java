/*
 * Builds a scrollable form for composing an action link: a message text, URL, button label,
 * description and image, all kept in the inherited `data` JSONObject. The text fields are not
 * edited in place; tapping one pushes ActionLinkFieldEditView with the same `data` object, and
 * each time this view reappears, viewWillAppear calls setData to refill the fields and decide
 * whether the preview button is enabled. The image comes from a popup sheet offering gallery,
 * camera or removal. A gallery pick writes the "image" key inside its callback, while a camera
 * photo arrives later through the RECEIVE_PHOTO_FROM_CAMERA notification that viewWillAppear
 * subscribes to. The preview button pushes ActionLinkPreviewView with the current data, the chat
 * model and the send delegate.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.utils.MediaFileHelper;

import app.chat2.CountedTextField;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.ui.sheets.PopupSheet;
import analytics.EventTracker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for filling in an action link; it works on the inherited `data` object and the navigation
 * stack of NavBarMenuView.
 */
public class ActionLinkSettingsView extends NavBarMenuView {
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected CountedTextField messageInput;
    protected TextView urlLabel;
    protected CountedTextField urlInput;
    protected TextView buttonLabelLabel;
    protected CountedTextField buttonInput;
    protected TextView descriptionLabel;
    protected CountedTextField descriptionInput;
    protected TextView imageLabel;
    protected LinearLayout imageContainer;
    protected IconView imageSelector;
    protected ThemedButton previewButton;

    /**
     * Stays null until setSendActionLinkDelegate is called; the preview view is only given a
     * delegate when this is non-null at tap time.
     */
    private ActionLinkPreviewView.SendActionLinkDelegate sendActionLinkDelegate;

    // Channel model, forwarded to the preview view.
    public ChatModel chatModel;

    public ActionLinkSettingsView(Context context) {
        super(context);
    }

    // -----------------------------------------------------------------------
    // UI construction
    // -----------------------------------------------------------------------

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        // Message / hero text input
        messageInput = new CountedTextField(context);
        // With maxChars 0 configureInput hides the counter, and a null paramName means no click
        // handler is attached, so this field only shows its localized text and never opens an
        // editor.
        configureInput(messageInput, 2, 0, null, localize("action_link_message"), null);
        messageInput.applyFont(messageInput.getInputText(), 0, 17, getColor("navigation_title"));
        messageInput.applyInputLayout();
        contentLayout.addView(messageInput);

        // URL section label
        urlLabel = new TextView(context);
        urlLabel.setText(localize("url").toUpperCase());
        applyFont(urlLabel, Typeface.NORMAL, 12, getColor("about_color"));
        contentLayout.addView(urlLabel);

        // URL input
        urlInput = new CountedTextField(context);
        // A limit of -1 hides the counter and also makes showTextEntry skip setMaxCharacters, so
        // the URL editor gets no length cap here.
        configureInput(urlInput, 4, -1, localize("enter_link_here"), null, "url");
        urlInput.applyFont(urlInput.getInputText(), 0, 16, getColor("settings_title"));
        contentLayout.addView(urlInput);

        // Button label label
        buttonLabelLabel = new TextView(context);
        buttonLabelLabel.setText(localize("button_label").toUpperCase());
        applyFont(buttonLabelLabel, Typeface.NORMAL, 12, getColor("about_color"));
        contentLayout.addView(buttonLabelLabel);

        // Button label input (max 25 chars)
        buttonInput = new CountedTextField(context);
        // One line and 25 characters; the same 25 is captured in the click handler and passed on
        // to the field editor.
        configureInput(buttonInput, 1, 25, localize("enter_text_here"), null, "button_label");
        buttonInput.applyFont(buttonInput.getInputText(), 0, 16, getColor("settings_title"));
        contentLayout.addView(buttonInput);

        // Description label
        descriptionLabel = new TextView(context);
        descriptionLabel.setText(localize("description").toUpperCase());
        applyFont(descriptionLabel, Typeface.NORMAL, 12, getColor("about_color"));
        contentLayout.addView(descriptionLabel);

        // Description input (max 512 chars, multi-line)
        descriptionInput = new CountedTextField(context);
        // maxLines -1 fails the `maxLines > 0` check, so setMaxLines is never called and the field
        // keeps its default line setting; 512 is both the counter limit and the editor limit.
        configureInput(descriptionInput, -1, 512, localize("enter_text_here"), null, "description");
        descriptionInput.applyFont(descriptionInput.getInputText(), 0, 16, getColor("settings_title"));
        contentLayout.addView(descriptionInput);

        // Image section label
        imageLabel = new TextView(context);
        imageLabel.setText(localize("image_header").toUpperCase());
        applyFont(imageLabel, Typeface.NORMAL, 12, getColor("about_color"));
        contentLayout.addView(imageLabel);

        imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(imageContainer);

        // Image selector (click to pick photo)
        imageSelector = new IconView(context);
        // The same placeholder icon is restored by removePhoto, so the two calls must name the
        // same resource.
        imageSelector.setImageResource(ThemeHelper.getThemedIcon("gochat_event_photo_no_backgroud"));
        imageSelector.getIcon().setBackgroundColor(getColor("profile_curve_bg"));
        imageSelector.getIcon().setClipToOutline(true);
        imageSelector.getIcon().setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(android.view.View view, Outline outline) {
                // Rebuilt from the view's current width and height each time the outline is
                // requested, so the 10dp rounded clip follows size changes.
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(10));
            }
        });
        imageSelector.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The builder is created before the listener so the anonymous listener can capture
                // it and remove that exact popup later.
                final PopupFactory.PopupBuilder builder = new PopupFactory.PopupBuilder(getContext());
                buildPopupOptions();
                PopupSheet sheet = new PopupSheet(getContext());
                sheet.setDataSource(buildPopupOptions());
                sheet.setTitle(localize("channel_photo"));
                sheet.listener = new MessageOptionsView.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(final String key, JSONObject data) {
                        // Handling is deferred to the builder's dismiss callback, so camera,
                        // gallery or removal only starts once the sheet has closed. The "cancel"
                        // key matches no case in handleSelection and simply ends after the popup
                        // is removed.
                        builder.onDismiss(() -> handleSelection(builder, key));
                    }

                    private void handleSelection(final PopupFactory.PopupBuilder builder, String key) {
                        // The popup is removed before the key is inspected, so it goes away even
                        // for a null or unknown key.
                        PopupOverlay.getInstance().removePopup(builder);
                        if (key == null) return;
                        switch (key) {
                            case "camera":
                                openCamera();
                                break;
                            case "gallery":
                                openGallery();
                                break;
                            case "remove":
                                removePhoto();
                                break;
                        }
                    }
                };
                builder.setContent(sheet);
                PopupOverlay.getInstance().showAttachment(builder.build());
            }
        });
        imageContainer.addView(imageSelector);

        // Preview button
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getColor("gochat_blue"));
        gd.setCornerRadius(dpToPx(8));
        previewButton = new ThemedButton(context);
        previewButton.setBackground(gd);
        previewButton.setText(localize("preview_action_link"));
        // Starts disabled; viewWillAppear enables it only once the URL, button label and
        // description all have text.
        previewButton.setEnabledState(false);
        previewButton.setElevation(1.0f);
        previewButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView tappedView) {
                // A fresh preview view is built on each tap and given the current `data` object,
                // so it reflects whatever the fields hold at that moment.
                ActionLinkPreviewView previewView = new ActionLinkPreviewView(context);
                // Forward the channel model to the preview
                previewView.chatModel = chatModel;
                previewView.setData(data);
                if (sendActionLinkDelegate != null) {
                    previewView.setSendActionLinkDelegate(sendActionLinkDelegate);
                }
                setNavigationViewItemState(previewView, true);
            }
        });
        imageContainer.addView(previewButton);

        setBackgroundColor(getColor("settings_title_bg"));
        layoutViews();
    }

    @Override
    public void onNotification(String action, Object data) {
        super.onNotification(action, data);
        // Only camera results are handled here, and only when the payload is a JSONObject; other
        // actions go to the superclass alone.
        if (action.equals("RECEIVE_PHOTO_FROM_CAMERA")
                && (data instanceof JSONObject)) {
            JSONObject photoData = (JSONObject) data;
            // The photo location is read from the payload's "data" key and cast to String.
            String photoUrl = (String) photoData.opt("data");
            // `this.data` is needed because the parameter named `data` hides the field. The string
            // passes through Uri.parse and toString before being stored as "image", and
            // loadImagePreview then shows it.
            JsonUtils.putString(this.data, "image", Uri.parse(photoUrl).toString());
            loadImagePreview();
        }
    }

    // -----------------------------------------------------------------------
    // Layout
    // -----------------------------------------------------------------------

    protected void layoutViews() {
        // Pixel sizes derived from dp: 16dp horizontal padding, 7dp vertical gap, 31dp gap above
        // each section label, 24dp around the image and 50dp button height.
        int hp = dpToPx(16);
        int vp = dpToPx(7);
        int thirtyOneDp = dpToPx(31);
        int twentyFourDp = dpToPx(24);
        // Screen width minus 16dp on each side. For example, 360px screen width at 1x density
        // gives 360 - 32 = 328px.
        int contentWidth = getScreenWidth() - hp * 2;
        int fiftyDp = dpToPx(50);

        // Scroll view
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The scroll area starts 56dp below the top of this view instead of filling it.
        scrollLp.topMargin = dpToPx(56);
        scrollView.setLayoutParams(scrollLp);

        // Content
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLp.topMargin = vp;
        contentLayout.setLayoutParams(contentLp);

        // Message input
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(84));
        messageLp.topMargin = hp;
        messageInput.setLayoutParams(messageLp);

        // URL label
        LinearLayout.LayoutParams urlLabelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        urlLabelLp.topMargin = vp; urlLabelLp.bottomMargin = vp; urlLabelLp.setMarginStart(hp);
        urlLabel.setLayoutParams(urlLabelLp);

        // URL input
        LinearLayout.LayoutParams urlLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        urlInput.setLayoutParams(urlLp);
        urlInput.setMinimumHeight(dpToPx(44));
        urlInput.applyMultilineLayout();

        // Button label section label
        LinearLayout.LayoutParams bLabelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bLabelLp.topMargin = thirtyOneDp; bLabelLp.bottomMargin = vp; bLabelLp.setMarginStart(hp);
        buttonLabelLabel.setLayoutParams(bLabelLp);

        // Button label input
        LinearLayout.LayoutParams bInputLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Unlike the URL input, this field and the description use WRAP_CONTENT width; the minimum
        // height is set on the inner text view rather than on the field itself.
        buttonInput.setLayoutParams(bInputLp);
        buttonInput.getInputText().setMinimumHeight(dpToPx(44));

        // Description label
        LinearLayout.LayoutParams dLabelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dLabelLp.topMargin = thirtyOneDp; dLabelLp.bottomMargin = vp; dLabelLp.setMarginStart(hp);
        descriptionLabel.setLayoutParams(dLabelLp);

        // Description input
        LinearLayout.LayoutParams dInputLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionInput.setLayoutParams(dInputLp);
        descriptionInput.getInputText().setMinimumHeight(dpToPx(138));
        descriptionInput.applyMultilineLayout();

        // Image section label
        LinearLayout.LayoutParams imgLabelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgLabelLp.topMargin = thirtyOneDp; imgLabelLp.bottomMargin = vp; imgLabelLp.setMarginStart(hp);
        imageLabel.setLayoutParams(imgLabelLp);

        // Image container
        LinearLayout.LayoutParams imgContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageContainer.setLayoutParams(imgContainerLp);
        imageContainer.setBackgroundColor(getColor("app_bg"));

        // Image selector icon
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageSelector.setLayoutParams(iconLp);
        // Height is derived from width: with contentWidth 328px, 328 * 0.8261 = 270.96, and the
        // int cast truncates it to 270px.
        FrameLayout.LayoutParams innerIconLp = new FrameLayout.LayoutParams(contentWidth, (int) (contentWidth * 0.8261));
        innerIconLp.topMargin = twentyFourDp; innerIconLp.bottomMargin = twentyFourDp;
        innerIconLp.setMarginStart(hp); innerIconLp.setMarginEnd(hp);
        // On tablets the derived size is replaced by a fixed 382 by 271dp and the image is
        // centered horizontally, so the 16dp side margins no longer set its width.
        if (isTablet()) { innerIconLp.width = dpToPx(382); innerIconLp.height = dpToPx(271); innerIconLp.gravity = Gravity.CENTER_HORIZONTAL; }
        imageSelector.getIcon().setLayoutParams(innerIconLp);
        imageSelector.getIcon().setClipToOutline(true);
        imageSelector.getIcon().setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Preview button
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fiftyDp);
        btnLp.setMarginStart(hp); btnLp.setMarginEnd(hp); btnLp.bottomMargin = twentyFourDp;
        previewButton.setLayoutParams(btnLp);
    }

    // -----------------------------------------------------------------------
    // Data lifecycle
    // -----------------------------------------------------------------------

    @Override
    public void setData(JSONObject newData) {
        super.setData(newData);
        // If null was passed, an empty object is put in place so the optString reads below and
        // later puts into `data` have a target.
        if (newData == null) {
            this.data = new JSONObject();
        }
        String url = data.optString("url");
        // optString returns "" for a missing key, so an absent or empty value shows the
        // placeholder; setText still runs, clearing any previous text.
        if (url.isEmpty()) urlInput.setPlaceHolder(localize("enter_link_here"));
        urlInput.setText(url);

        String buttonLabel = data.optString("button_label");
        if (buttonLabel.isEmpty()) buttonInput.setPlaceHolder(localize("enter_text_here"));
        buttonInput.setText(buttonLabel);

        String desc = data.optString("description");
        if (desc.isEmpty()) descriptionInput.setPlaceHolder(localize("enter_text_here"));
        descriptionInput.setText(desc);

        // Shows the stored image, if any, then reapplies every layout parameter, since this is
        // also called after returning from editors and the gallery.
        loadImagePreview();
        layoutViews();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("create_action_link"), true);
        // The camera result is delivered through this notification, which onNotification handles.
        NotificationHub.addListener("RECEIVE_PHOTO_FROM_CAMERA", this);
        // Reloads the fields from `data`, so values stored there while another screen was on top
        // become visible.
        setData(data);

        // enable preview button only when all fields are non-empty
        String url    = urlInput.getText();
        String btnLbl = buttonInput.getText();
        String desc   = descriptionInput.getText();
        // The message text and image are not required. For example, a URL and button label with an
        // empty description keep the button disabled.
        if (!url.isEmpty() && !btnLbl.isEmpty() && !desc.isEmpty()) {
            previewButton.setEnabledState(true);
        } else {
            previewButton.setEnabledState(false);
        }
    }

    /** Asks for a camera photo with a square crop. */
    protected void openCamera() {
        final JSONObject extra = new JSONObject();
        // No video, and a 271 by 271 aspect ratio; the result comes back as
        // RECEIVE_PHOTO_FROM_CAMERA rather than as a return value.
        JsonUtils.putObject(extra, "ignoreVideo", true);
        JsonUtils.putObject(extra, "isFromProfileSettings", true);
        JsonUtils.putString(extra, "purpose", "profile_pic");
        JsonUtils.putInt(extra, "aspectRatioX", 271);
        JsonUtils.putInt(extra, "aspectRatioY", 271);
        NotificationHub.dispatch("OPEN_CAMERA", extra);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private void configureInput(CountedTextField input, int maxLines, int maxChars,
            String placeHolder, String value, final String paramName) {
        // Values of zero or below leave the field's line limit untouched; the description passes
        // -1 for this reason.
        if (maxLines > 0) input.setMaxLines(maxLines);
        input.setInputPadding(0, 0, 0, 0);
        input.focusInput();
        // Both 0 and -1 count as "no limit" here: the counter is hidden and no maximum length is
        // set.
        if (maxChars <= 0) {
            input.setCounterSuppressed(true);
        } else {
            input.setMaxLength(maxChars);
        }
        input.setPlaceHolder(placeHolder);
        // The field is cleared before setText so only the given value remains, which is null for
        // every field except the message.
        input.clearInput();
        // The inner text view is made non-focusable so tapping it does not start editing in place;
        // the tap reaches the click listener below instead.
        input.getInputText().setFocusable(false);
        input.setText(value);
        if (paramName != null) {
            // paramName and maxChars are captured per field, so each field opens the editor for
            // its own key and limit.
            input.getInputText().setOnClickListener(v -> onInputClick(paramName, maxChars, v));
        }
        input.tapOverlay.hide();
        input.setBackgroundColor(getColor("app_bg"));
    }

    private void onInputClick(String paramName, int maxChars, View view) {
        showTextEntry(paramName, maxChars);
    }

    private void showTextEntry(String paramName, int maxChars) {
        ActionLinkFieldEditView editView = new ActionLinkFieldEditView(getContext());
        editView.mode = paramName;
        // Only -1 skips the limit, so the URL editor is uncapped while the button label and
        // description get 25 and 512.
        if (maxChars != -1) editView.setMaxCharacters(maxChars);
        // The editor is handed the same `data` object this form reads from in setData.
        editView.setData(data);
        setNavigationViewItemState(editView, true);
    }

    protected void openGallery() {
        EventTracker.getInstance().trackEvent("OPEN_CHAT_CREATE_ACTION_LINK_OPEN_GALLERY");
        final PhotosGalleryView gallery = new PhotosGalleryView(getContext());
        // Fixed 271 by 271 pick size with the action-link crop mode; single selection means only
        // onImageSelected is expected to fire.
        gallery.useFixedSize = true;
        gallery.pickWidth = 271;
        gallery.pickHeight = 271;
        gallery.cropFor = ImageCropView.CropFor.ACTION_LINK_OPTION;
        gallery.setSingleSelect(true);
        gallery.callback = new GalleryView.SelectionCallback() {
            @Override
            public void onImageSelected(JSONObject imgData) {
                // Navigates back to this form before the picked image is processed.
                setNavigationViewItem(ActionLinkSettingsView.this, true);
                // The picked image is expected under "image" as a Uri object, not a string.
                Uri imageUri = (Uri) imgData.opt("image");
                // The picked image is copied through MediaFileHelper using the part of the URI
                // after its last slash as the name, then deleteFromMediaStore is called with the
                // original URI, and only the new path is stored in `data`.
                String newPath = MediaFileHelper.copyToLocalWithName(imageUri, "image", MediaFileHelper.getNameAfterSlash(imageUri.toString()));
                deleteFromMediaStore(getContext(), imageUri.toString());
                JsonUtils.putString(data, "image", Uri.parse(newPath).toString());
                // setData is posted to the main thread so the field refresh, image load and layout
                // run there.
                postToMainThread(() -> refresh());
            }

            @Override
            public void onImagesSelected(JSONArray dataArr) {}

            private void refresh() {
                setData(data);
            }
        };
        setNavigationViewItemState(gallery, true);
    }

    /**
     * Builds the four sheet entries in display order: gallery, camera, remove and cancel. Each
     * "key" must match a case in handleSelection; "cancel" has no matching case and no separator
     * color, and removal is drawn in the delete color.
     */
    public JSONArray buildPopupOptions() {
        JSONArray options = new JSONArray();

        JSONObject galleryOpt = new JSONObject();
        JsonUtils.putString(galleryOpt, "key", "gallery");
        JsonUtils.putString(galleryOpt, "id", "gallery");
        JsonUtils.putString(galleryOpt, "title", localize("gallery"));
        JsonUtils.putInt(galleryOpt, "color", getColor("settings_title"));
        JsonUtils.putInt(galleryOpt, "separator_color", getColor("gochat_separator"));
        JsonUtils.appendObject(options, galleryOpt);

        JSONObject cameraOpt = new JSONObject();
        JsonUtils.putString(cameraOpt, "key", "camera");
        JsonUtils.putString(cameraOpt, "id", "camera");
        JsonUtils.putString(cameraOpt, "title", localize("camera"));
        JsonUtils.putInt(cameraOpt, "color", getColor("settings_title"));
        JsonUtils.putInt(cameraOpt, "separator_color", getColor("gochat_separator"));
        JsonUtils.appendObject(options, cameraOpt);

        JSONObject removeOpt = new JSONObject();
        JsonUtils.putString(removeOpt, "key", "remove");
        JsonUtils.putString(removeOpt, "id", "remove");
        JsonUtils.putString(removeOpt, "title", localize("remove_photo"));
        JsonUtils.putInt(removeOpt, "color", getColor("delete_button"));
        JsonUtils.putInt(removeOpt, "separator_color", getColor("gochat_separator"));
        JsonUtils.appendObject(options, removeOpt);

        JSONObject cancelOpt = new JSONObject();
        JsonUtils.putString(cancelOpt, "key", "cancel");
        JsonUtils.putString(cancelOpt, "id", "cancel");
        JsonUtils.putString(cancelOpt, "title", localize("cancel_lowercase"));
        JsonUtils.putInt(cancelOpt, "color", getColor("gochat_blue"));
        JsonUtils.appendObject(options, cancelOpt);

        return options;
    }

    protected void removePhoto() {
        // restores the placeholder icon and clears the stored image
        if (imageSelector != null) {
            imageSelector.setImageResource(ThemeHelper.getThemedIcon("gochat_event_photo_no_backgroud"));
            // The key is set to an empty string rather than removed, so loadImagePreview's isEmpty
            // check skips loading on the next setData.
            JsonUtils.putString(data, "image", "");
        }
    }

    protected void loadImagePreview() {
        // load the stored image into the selector icon
        String imagePath = data.optString("image");
        // With no stored image nothing is loaded, so the icon keeps the placeholder or whatever it
        // last showed.
        if (!imagePath.isEmpty()) {
            ImageLoader.loadWithTimestampSignature(imagePath, imageSelector.getIcon());
        }
    }

    public void setSendActionLinkDelegate(ActionLinkPreviewView.SendActionLinkDelegate delegate) {
        // Must be set before the preview button is tapped; a preview that is already open is not
        // updated.
        this.sendActionLinkDelegate = delegate;
    }

}
