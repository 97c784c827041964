/*
 * Runs the screen for editing a channel's profile. It reuses the profile-setup screen and shows
 * the name, description, welcome message and link as read-only fields; a tap on any of them opens
 * a separate editor, and the picture is changed through a bottom sheet. On first appearance
 * setData fills the fields from the Channel and lays them out again. Photo changes and
 * welcome-message edits call saveChannelInfo, which may upload the picture first and then send one
 * update request. The response either persists the channel or restores the picture and welcome
 * message from the imageUrl and welcomeMessageJson snapshots, which act as shared restore points.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.documentfile.provider.DocumentFile;

import app.account2.AccountManager;
import app.call2.MediaTransfer;
import app.callback.DetailsCallback;
import app.channel.ChannelMessageSender;
import input.TextInputField;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.ui.sheets.PopupSheet;
import app.util.Logger2;
import app.events2.NotificationHub;
import app.config.ThemeHelper;

import com.ixnenex.core.ContextHost;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChannelCachedModel;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.signup.ProfileSetupView;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.StringHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the parent for nameInput, statusInput, the image views, editButton and contentLayout.
 * Most entry points return early while channel is null, so setData must run before any editor or
 * save does anything.
 */
public class ChannelInfoEditView extends ProfileSetupView {

    //region FIELDS
    private static final String logTag = ChannelInfoEditView.class.getName();
    /**
     * The Channel being edited. It is changed in place by picture updates and upload results, and
     * it stays null until setData receives a non-null channel.
     */
    protected Channel channel;
    protected FrameLayout welcomeMessageContainer;
    /**
     * Parsed welcome message as last loaded or last confirmed by the server. It is the value
     * written back into the channel when a save fails, and it is null whenever
     * JsonUtils.parseJsonObject could not parse the stored text.
     */
    protected JSONObject welcomeMessageJson;
    protected LabelView welcomeMessageLabel;
    protected TextInputField welcomeMessageInput;
    protected FrameLayout channelLinkContainer;
    protected LabelView channelLinkLabel;
    protected TextInputField channelLinkInput;
    /**
     * Character limit shared by the description input and the description editor.
     */
    private final int descriptionMaxLength = 200;
    /**
     * Character limit shared by the name input, the link input and their editors.
     */
    private final int shortFieldMaxLength = 25;
    /**
     * Rows for the photo bottom sheet, rebuilt by buildPhotoOptions each time the edit button is
     * tapped.
     */
    protected JSONArray actionItems;

    /**
     * When true, saveChannelInfo leaves "PICTURE" out of the actions and skips the upload. The
     * welcome-message listener sets it, and saveProfileToServer resets it to false.
     */
    private boolean skipPictureUpload;
    //endregion

    //region CONSTRUCTORS
    public ChannelInfoEditView(Context context) {
        super(context);
    }
    //endregion

    //region OVERRIDES
    @Override
    protected void layoutViews() {
        // The parent lays out first; the views below are then repositioned, and the new rows are
        // stacked by hand through top margins.
        super.layoutViews();
        final int focusMargin = dpToPx(30);
        final int focusFabHeight = dpToPx(24);
        final int focusStatusMargin = dpToPx(32);
        // With 56dp plus 32dp this is 88dp, the vertical reference used to place the edit button.
        final int normalStatusMargin = dpToPx(56) + focusStatusMargin;
        final int normalHeight = dpToPx(138);
        final int focusHeight = dpToPx(44);
        final int firstVisibleMarginTop = dpToPx(16);

        // Position the edit button halfway over the image
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(focusFabHeight * 2, focusFabHeight * 2);
        params.gravity = Gravity.END;
        // The button is 48dp square, so its top margin is 88 - 12 = 76dp and its end margin is 32
        // - 12 = 20dp; the 24dp icon is centred inside.
        params.topMargin = normalStatusMargin - focusFabHeight / 2;
        params.setMarginEnd(focusStatusMargin - focusFabHeight / 2);
        editButton.setLayoutParams(params);
        editButton.setIconSize(focusFabHeight, focusFabHeight, Gravity.CENTER);

        // Description input
        FrameLayout.LayoutParams aboutParams;
        FrameLayout.LayoutParams nameParams;
        FrameLayout.LayoutParams statusParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The description keeps a 138dp minimum height even when it is empty, and it sits 30dp
        // below its label with 24dp below it.
        statusInput.setMinimumHeight(normalHeight);
        statusParams.topMargin = focusMargin;
        statusParams.bottomMargin = focusFabHeight;
        statusInput.setLayoutParams(statusParams);

        // Measure the about layout to place the welcome message below it
        aboutParams = (FrameLayout.LayoutParams) aboutLayout.getLayoutParams();
        aboutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        aboutParams.bottomMargin = focusMargin;
        aboutLayout.setLayoutParams(aboutParams);
        // Measuring here gives a height before the real layout pass, so the welcome block can be
        // placed directly under the about block.
        aboutLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int currentTopMargin = aboutParams.topMargin;
        // The welcome block's top is the about block's top margin plus its measured height; for
        // example, a top of 300px and a height of 200px give 500px.
        int topMargin = currentTopMargin + aboutLayout.getMeasuredHeight();

        final FrameLayout.LayoutParams welcomeMessageContainerLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        welcomeMessageContainerLayoutParams.topMargin = topMargin;
        welcomeMessageContainerLayoutParams.bottomMargin = focusFabHeight;
        welcomeMessageContainer.setLayoutParams(welcomeMessageContainerLayoutParams);

        // Welcome message label
        FrameLayout.LayoutParams aboutLabelParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, focusMargin);
        aboutLabelParams.setMarginStart(firstVisibleMarginTop);
        welcomeMessageLabel.setLayoutParams(aboutLabelParams);
        welcomeMessageLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Set welcome message height
        FrameLayout.LayoutParams welcomeMessageInputParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        welcomeMessageInputParams.topMargin = focusMargin;
        welcomeMessageInput.setMinimumHeight(focusHeight * 2);
        welcomeMessageInput.setLayoutParams(welcomeMessageInputParams);
        welcomeMessageInput.getInputText().setGravity(Gravity.START);

        // The container is measured after its label and input have their params, so its measured
        // height covers both.
        welcomeMessageContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        final FrameLayout.LayoutParams channelNameLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The link row starts below the welcome row: the welcome top, plus 24dp, plus the welcome
        // container's measured height.
        channelNameLayoutParams.topMargin =
                welcomeMessageContainerLayoutParams.topMargin
                        + welcomeMessageContainerLayoutParams.bottomMargin
                        + welcomeMessageContainer.getMeasuredHeight();
        channelNameLayoutParams.bottomMargin = focusFabHeight;
        channelLinkContainer.setLayoutParams(channelNameLayoutParams);

        // Channel link label
        aboutLabelParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, focusMargin);
        aboutLabelParams.setMarginStart(firstVisibleMarginTop);
        channelLinkLabel.setLayoutParams(aboutLabelParams);
        channelLinkLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Set channel link height
        nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, focusHeight);
        nameParams.topMargin = focusMargin;
        channelLinkInput.setLayoutParams(nameParams);
        channelLinkInput.getInputText().setGravity(Gravity.START);
    }

    @Override
    protected void createNameInput() {
        // Replaces the parent's name input with a multiline TextInputField whose counter text is
        // 14pt normal in the about colour.
        nameInput = new TextInputField(getContext());
        TextInputField textInputField = (TextInputField) nameInput;
        textInputField.applyMultilineLayout();
        ((TextInputField) nameInput).setCountTextStyle(
                Typeface.NORMAL, 14, super.getColor("about_color"));
    }

    @Override
    protected void createStatusInput() {
        // Same treatment as the name input, applied to the description field.
        statusInput = new TextInputField(getContext());
        TextInputField textInputField = (TextInputField) this.statusInput;
        textInputField.applyMultilineLayout();
        ((TextInputField) statusInput).setCountTextStyle(
                Typeface.NORMAL, 14, super.getColor("about_color"));
    }

    @Override
    protected void initContext(Context context) {
        // Creates this screen's own rows before super.initContext. editButton, nameField,
        // nameInput, statusInput and contentLayout are only touched after that call.
        welcomeMessageContainer = new FrameLayout(context);
        welcomeMessageContainer.setOnClickListener(v -> {
            openWelcomeMessageEditor();
        });

        welcomeMessageLabel = new LabelView(context);
        welcomeMessageLabel.setText(localize("welcome_message").toUpperCase());
        applyFont(welcomeMessageLabel.getLabel(),
                Typeface.NORMAL, 12, getColor("about_color"));
        welcomeMessageLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        welcomeMessageContainer.addView(welcomeMessageLabel);

        welcomeMessageInput = new TextInputField(context);
        welcomeMessageInput.setInputPadding(0, 0, 0, 0);
        welcomeMessageInput.applyFlatStyle();
        // The welcome message preview accepts up to 512 characters.
        welcomeMessageInput.setMaxLength(512);
        welcomeMessageInput.setPlaceHolder("");
        welcomeMessageInput.applyCompactStyle();
        welcomeMessageInput.applyMultilineLayout();
        // The text is not focusable, so a tap never opens the keyboard; it goes to onPhotoClicked,
        // which opens the welcome message editor.
        welcomeMessageInput.getInputText().setFocusable(false);
        welcomeMessageInput.getInputText().setOnClickListener(this::onPhotoClicked);
        welcomeMessageInput.tapOverlay.hide();
        welcomeMessageInput.setBackgroundColor(getColor("app_bg"));
        welcomeMessageContainer.addView(welcomeMessageInput);

        channelLinkContainer = new FrameLayout(context);
        channelLinkContainer.setOnClickListener(v -> {
            openChannelLinkEditor();
        });

        channelLinkLabel = new LabelView(context);
        channelLinkLabel.setText(localize("channel_link").toUpperCase());
        applyFont(channelLinkLabel.getLabel(),
                Typeface.NORMAL, 12, getColor("about_color"));
        channelLinkLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        channelLinkContainer.addView(channelLinkLabel);

        channelLinkInput = new TextInputField(context);
        channelLinkInput.setMaxLines(1);
        channelLinkInput.setInputPadding(0, 0, 0, 0);
        channelLinkInput.applyFlatStyle();
        // The link preview uses the same 25-character limit as the link editor it opens.
        channelLinkInput.setMaxLength(shortFieldMaxLength);
        channelLinkInput.setPlaceHolder("");
        channelLinkInput.applyCompactStyle();
        channelLinkInput.applyMultilineLayout();
        channelLinkInput.getInputText().setFocusable(false);
        // The tap is routed through onNameClicked, which opens the channel link editor rather than
        // the name editor.
        channelLinkInput.getInputText().setOnClickListener(this::onNameClicked);
        channelLinkInput.tapOverlay.hide();
        channelLinkInput.setBackgroundColor(getColor("app_bg"));
        channelLinkContainer.addView(channelLinkInput);

        super.initContext(context);

        editButton.setIconResource(ThemeHelper.getThemedIcon("profile_edit_icon"), 0);
        editButton.setFilterColor(getColor("flag_border_color"));

        editButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                // Empties the previous popup before a new builder replaces it, so repeated taps do
                // not stack old content.
                if (photoPopup != null) {
                    photoPopup.removeAllViews();
                }

                photoPopup = new PopupFactory.PopupBuilder(getContext());
                // Rows are rebuilt on every tap, so the titles and colours come from localize and
                // getColor at that moment.
                buildPhotoOptions();

                PopupSheet sheet = new PopupSheet(getContext());
                sheet.setDataSource(actionItems);
                sheet.setTitle(localize("channel_photo"));
                sheet.listener = new MessageOptionsView.OptionSelectedListener() {
                    private void dispatchOption(final String key) {
                        // The popup is removed from the overlay before any action runs. A null key
                        // only closes it, and "cancel" reaches default, which also only closes.
                        PopupOverlay.getInstance().removePopup(photoPopup);
                        if (key == null) return;
                        switch (key) {
                            case "camera":
                                onChangePhotoRequested();
                                break;
                            case "remove":
                                removePicture();
                                break;
                            case "gallery":
                                onPickPhotoRequested();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onOptionSelected(String key, JSONObject option) {
                        // The chosen action runs only after the popup's dismissal, through
                        // dismissWithAction.
                        photoPopup.dismissWithAction(
                                () -> {
                                    dispatchOption(key);
                                }
                        );
                    }
                };
                photoPopup.setContent(sheet);
                PopupOverlay.getInstance().showAttachment(photoPopup.getPopupView());
            }
        });

        nameField.setText(localize("channel_name").toUpperCase());
        nameInput.setPlaceHolder("");
        // Name and description cannot be edited in place; the openNameEditor and openStatusEditor
        // overrides send the user to ChannelEditor instead.
        nameInput.setEditable(false);
        nameInput.setMaxLength(shortFieldMaxLength);

        aboutField.setText(localize("channel_description").toUpperCase());
        // The description counter is hidden, although statusInput still enforces the 200-character
        // limit.
        statusCountField.hide();
        statusInput.setPlaceHolder("");
        statusInput.setEditable(false);
        statusInput.setMaxLength(descriptionMaxLength);

        contentLayout.addView(welcomeMessageContainer);
        contentLayout.addView(channelLinkContainer);

        // The setup flow's next button is removed; changes are saved from the editors and the
        // photo actions.
        contentLayout.removeView(nextButton);

        setBackgroundColor(ThemeHelper.getColorId("settings_title_bg"));
        fallbackImageView.setImageResource(ThemeHelper.getThemedIcon("group_profile"));

        lockOrientation();
    }
    //endregion

    //region LIFECYCLE METHODS
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void viewWillAppear(Boolean firstTime) {
        // Phones keep a locked orientation, while tablets rotate automatically.
        if (!isTablet()) {
            lockOrientation();
        } else {
            applyAutoRotation();
        }

        mNavigationView.hideAllBars();
        mNavigationView.hideAllBars();
        mNavigationView.setNavigationBarBackgroundColor(getColor("app_bg"));

        mNavigationView.navBar.setElevation(dpToPx(8));
        mNavigationView.setTitleWithFlag(localize("edit_channel_info"), true);
        // Listeners are added every time the view appears, for camera photos and core responses.
        NotificationHub.addListener("RECEIVE_PHOTO_FROM_CAMERA", this);
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);

        // Fields are filled only on the first appearance; later appearances keep what the fields
        // currently show.
        if (firstTime)
            setData(channel);
    }
    //endregion

    //region ON-CLICK METHODS
    @Override
    protected void onChangePhotoRequested() {
        // Without a channel, the camera is not opened.
        if (channel == null)
            return;

        openCameraForPhoto();
    }

    @Override
    protected void onPickPhotoRequested() {
        // Without a channel, the gallery is not opened.
        if (channel == null)
            return;

        openGalleryPicker();
    }

    @Override
    protected void saveProfileToServer() {
        // Refreshes the picture preview and hides the loader, then clears the skip flag so this
        // save includes the picture upload.
        updatePictureView();
        skipPictureUpload = false;
        saveChannelInfo();
    }

    @Override
    protected void updateProfilePicture(Uri uri) {
        // When offline or without a channel, nothing happens, and no loader is shown.
        if (!ChatActionController.getInstance().isNetworkAvailable() || channel == null) return;

        // A null uri keeps the current picture. removePicture passes Uri.parse(""), which sets the
        // picture to an empty string, so the save skips the upload and sends "picture" as "".
        if (uri != null) {
            pendingImageUri = uri;
            channel.setPicture(uri.toString());
        }

        // Show the loader with a timeout message callback
        LoaderPopupView.getInstance().showOnMainThread(() -> showPhotoUpdateError());
        saveProfileToServer();
    }
    //endregion

    //region PUBLIC
    public void setData(Channel channel) {
        // A null argument leaves the screen unchanged, including any channel set earlier.
        if (channel == null)
            return;

        this.channel = channel;

        if (channel.getName() != null)
            this.nameInput.setText(channel.getName());

        if (channel.getDescription() != null) {
            this.statusInput.setText(channel.getDescription());
        } else {
            this.statusInput.setText("");
        }

        String welcomeMessage = channel.getWelcomeMessage();
        // A welcome message stored as a JSON object shows only its "en" text, and optString gives
        // "" when that key is missing. A message that does not parse is shown as raw text.
        welcomeMessageJson = JsonUtils.parseJsonObject(welcomeMessage);

        if (welcomeMessageJson != null) {
            welcomeMessage = welcomeMessageJson.optString("en");
        }

        if (welcomeMessage != null) {
            this.welcomeMessageInput.setText(welcomeMessage);
        }

        if (channel.getLink() != null) {
            String link = channel.getLink();
            // The literal text "null" is shown as an empty link.
            link = (link == null) || link.equals("null") ? "" : link;
            this.channelLinkInput.setText(link);
        }

        String imageUrl =  channel.getPicture();
        String type = channel.getType();

        // Picture priority is: a non-empty URL is loaded; otherwise channel types "0" and "1" get
        // a built-in icon; any other type shows the fallback image.
        if ((imageUrl != null) && !imageUrl.isEmpty()) {
            ImageLoader.loadWithTimestampSignature(imageUrl, profileImageView);
            fallbackImageView.setVisibility(View.GONE);
        } else {
            if ((type != null) && (type.equals("0") || (type.equals("1")))) {
                profileImageView.setImageResource(
                        ThemeHelper.getThemedIcon("gochat_channel_info")
                );
                fallbackImageView.setVisibility(View.GONE);
            } else {
                fallbackImageView.setVisibility(View.VISIBLE);
            }
        }
        // Remembered as the picture to restore if a later save fails.
        this.imageUrl = imageUrl;
        // Channels of type "3" hide the link row entirely.
        if (String.valueOf(3).equalsIgnoreCase(channel.getType())) {
            this.channelLinkContainer.setVisibility(GONE);
        }
        // Laid out again because new text changes the measured heights that the stacked rows
        // depend on.
        layoutViews();
    }
    //endregion

    //region HELPER METHODS
    private void showPhotoUpdateError() {
        // Hides the loader and shows the localized timeout alert. It is used both as the loader's
        // timeout callback and for upload errors.
        LoaderPopupView.getInstance().hide();
        String body = getLoaderTimeoutMessage(localize("updating_channel_photo"));
        App.instance.showAlertPopup(body);
    }

    protected void openWelcomeMessageEditor() {
        if (channel == null)
            return;

        // The editor receives the same Channel instance, so any change it makes to that object is
        // what saveChannelInfo later sends.
        WelcomeMessageSettingsView settingsView = new WelcomeMessageSettingsView(getContext());
        settingsView.setData(channel);
        setUpWelcomeMessageDelegate(settingsView);
        setNavigationViewItemState(settingsView, true);
    }

    protected void setUpWelcomeMessageDelegate(WelcomeMessageSettingsView settingsView) {
        // Each change reported by the editor triggers a full save. The editor decides through
        // skipUploadPhoto whether the picture is uploaded again.
        settingsView.changeListener = new WelcomeMessageSettingsView.ChangeListener() {
            @Override
            public void onChanged(boolean skipUploadPhoto) {
                skipPictureUpload = skipUploadPhoto;
                saveChannelInfo();
            }
        };
    }

    protected void openTextEditor(String title, int maxLength) {
        if (channel == null)
            return;

        // The title key becomes the editor's mode. Its sync flag comes from canEditWelcomeMessage,
        // which returns true here and which subclasses may override.
        ChannelEditor textEditor = new ChannelEditor(context);
        textEditor.mode = title;
        textEditor.syncEnabled = canEditWelcomeMessage();
        textEditor.setMaxCharacters(maxLength);
        textEditor.setData(channel);
        setNavigationViewItemState(textEditor, true);
    }

    protected boolean canEditWelcomeMessage() {
        return true;
    }

    protected void openChannelLinkEditor() {
        openTextEditor("channel_link", shortFieldMaxLength);
    }

    protected void saveChannelInfo() {
        // Without a channel, only the navigation flag is set and no request is sent.
        if (channel == null) {
            setNavigationFlag(true);
            return;
        }

        // The request mirrors the whole channel each time. Description, welcome message, picture,
        // link and appearance turn null into "", while the id, name, visibility and verified
        // values are passed as they are.
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "channelId", channel.getId());
        JsonUtils.putString(json, "name", channel.getName());
        JsonUtils.putString(json, "description", channel.getDescription() == null ? "" : channel.getDescription());
        JsonUtils.putString(json, "welcome_message", channel.getWelcomeMessage() == null ? "" : channel.getWelcomeMessage());
        JsonUtils.putString(json, "picture", channel.getPicture() == null ? "" : channel.getPicture());
        JsonUtils.putString(json, "link", channel.getLink() == null ? "" : channel.getLink());
        JsonUtils.putString(json, "visibility", channel.getVisibility());
        JsonUtils.putString(json, "verified", channel.getVerified());
        JsonUtils.putString(json, "appearance", channel.getAppearance() != null ? channel.getAppearance() : "");

        // "PICTURE" is listed unless skipPictureUpload is set; otherwise an empty actions array is
        // sent.
        JSONArray array = new JSONArray();
        if (!skipPictureUpload)
            array.put("PICTURE");
        JsonUtils.putObject(json, "actions", array);

        // The loader appears before either branch and is hidden later by the response handler or
        // by showPhotoUpdateError.
        LoaderPopupView.getInstance().showOnMainThread(null);

        // Upload channel photo if necessary
        if (!skipPictureUpload && !StringHelper.isNullOrEmptyString(channel.getPicture())) {
            uploadChannelPicture(new RequestHandle.ResponseListener() {
                @Override
                public void onResponse(String imgUrl) {
                    channel.setPicture(MediaTransfer.buildUrl(imgUrl));
                    JsonUtils.putString(json, "picture", channel.getPicture());
                    sendChannelUpdate(json);
                }
            });
        } else {
            sendChannelUpdate(json);
        }
    }

    protected void sendChannelUpdate(JSONObject json) {
        // Sends the request through the sync manager; the listener below turns the JSON reply into
        // either a commit or a rollback.
        ServiceManager.getInstance().syncManager
                .updateChannel(json, new JsonObjectListener() {
                    private void handleResponse(JSONObject responseJson) {
                        // The update counts as successful only if the response exists and has
                        // "status" equal to 0; a missing status fails.
                        boolean isSuccess = responseJson != null &&
                                responseJson.has("status") &&
                                responseJson.optInt("status") == 0;

                        if (isSuccess) {
                            // On success the channel is stored, the restore points imageUrl and
                            // welcomeMessageJson are advanced to the saved values, the channel is
                            // cached, and CHANNEL_INFO_UPDATED is broadcast.
                            DatabaseHub.channelRepository.updateChannel(channel);
                            imageUrl = channel.getPicture();
                            welcomeMessageJson = JsonUtils.parseJsonObject(channel.getWelcomeMessage());
                            ServiceManager.getInstance().syncManager.cacheChannel(channel);
                            NotificationHub.dispatch("CHANNEL_INFO_UPDATED", channel);
                            JSONArray messages = responseJson.optJSONArray("relatedMessages");

                            // Only the first related message is saved, and only if a chat cache
                            // exists for this channel.
                            if (messages != null && messages.length() > 0) {
                                ChannelCachedModel cache = ChannelMessageSender.getInstance().getChatCache(channel.getId());
                                if (cache != null)
                                    cache.saveChannelMessage(channel, messages.optJSONObject(0));
                            }

                            LoaderPopupView.getInstance().hide();
                        } else {
                            // On failure the picture reverts to imageUrl, and the welcome message
                            // reverts only if a parsed snapshot exists. Other fields stay as the
                            // editors left them before setData redraws them.
                            channel.setPicture(imageUrl);

                            if (welcomeMessageJson != null)
                                channel.setWelcomeMessage(welcomeMessageJson.toString());

                            setData(channel);
                            LoaderPopupView.getInstance().hide();

                            // The server's own "message" text is shown when the response carries
                            // one.
                            if (responseJson != null && responseJson.has("message"))
                                App.instance.showAlertPopup(responseJson.optString("message"));
                        }
                    }

                    @Override
                    public void onJsonObject(JSONObject responseJson) {
                        // The reply may arrive off the main thread, so all of its handling,
                        // including the UI updates, is posted there.
                        postToMainThread(() -> handleResponse(responseJson));
                    }
                });
    }
    //endregion

    //region PROTECTED
    protected void uploadChannelPicture(RequestHandle.ResponseListener callback) {
        // Without a channel there is nothing to upload, and the callback is not called.
        if (channel == null)
            return;

        // Get channel picture and upload it
        // Try to obtain picture path from channel object
        String uri = channel.getPicture();
        // The picture string is resolved to a file path by AccountManager. An empty value or the
        // literal "null" gives "".
        String imgPath = (uri != null) && !uri.isEmpty() && !uri.equals("null") ?
                AccountManager.getInstance().getFilePathFromUri(Uri.parse(uri)) : "";
        boolean isAllowed = false;
        // Paths starting with "http" are treated as remote; only local paths are checked for an
        // existing file.
        if ((imgPath != null) && !imgPath.isEmpty() && !imgPath.startsWith("http")) {
            // Image path is local
            // try to obtain photo file path
            File imageFile = new File(imgPath);
            isAllowed = imageFile.exists();
        }

        // Under scoped storage a path that File cannot read may still be a content URI, so its
        // existence is checked again through DocumentFile.
        if (MediaFileHelper.isScopedStorage()
                && !isAllowed
                && !StringHelper.isNullOrEmptyString(imgPath)) {
            DocumentFile document = DocumentFile.fromSingleUri(
                    ContextHost.INSTANCE.getContext(),
                    Uri.parse(imgPath)
            );
            isAllowed = document != null && document.exists();
        }

        // The callback is reached only from onDetailsLoaded, after a successful transfer of a file
        // found above.
        if (isAllowed) {
            // Upload image
            Logger2.debug(logTag, "upload channel image " + imgPath);

            MediaTransfer mediaTransfer = MediaTransfer.getInstance();
            // Uploads the file tagged with the channel id; the first value passed to
            // onDetailsLoaded is handed to the callback.
            mediaTransfer.fetchImage(imgPath, "", "", false,
                    false, channel.getId(), new DetailsCallback() {
                @Override
                public void onDetailsLoaded(String imgHash, String encKey, String md5, int chunkSize) {
                    Logger2.debug(logTag, "upload channel image done, imgUrl=" + imgHash);
                    // Transfer caches for this path are cleared once the upload finishes.
                    mediaTransfer.clearCaches(imgPath);

                    if (callback != null) {
                        callback.onResponse(imgHash);
                    }
                }

                @Override
                public void onIdReceived(String id) {
                    // Do nothing
                }

                @Override
                public void onError(int errorCode) {
                    Logger2.debug(logTag, "upload channel image failed");
                    // Errors are posted to the main thread, where the loader is hidden and the
                    // alert is shown.
                    postToMainThread(() -> showPhotoUpdateError());
                }
            });
        }
    }

    /**
     * Always hides the loader and the fallback image; the preview changes only while
     * pendingImageUri is set.
     */
    protected void updatePictureView() {
        LoaderPopupView.getInstance().hide();
        fallbackImageView.setVisibility(View.GONE);
        // Order is: the channel's picture if non-empty, else the pending URI if non-empty, else
        // the type icon or fallback. After removePicture both are "", so a type "1" channel shows
        // the built-in icon.
        if (pendingImageUri != null) {
            String imgUrl = channel.getPicture();
            if ((imgUrl != null) && !imgUrl.isEmpty()) {
                profileImageView.setVisibility(VISIBLE);
                ImageLoader.loadWithTimestampSignature(imgUrl, profileImageView);
            } else {
                if (!pendingImageUri.toString().isEmpty()) {
                    profileImageView.setVisibility(VISIBLE);
                    ImageLoader.loadUriWithPlaceholder(
                            pendingImageUri, -1, profileImageView
                    );
                } else {
                    if ((channel != null) && (channel.getType() != null) &&
                            (channel.getType().equals("0") || channel.getType().equals("1"))) {
                        profileImageView.setImageResource(
                                ThemeHelper.getThemedIcon("gochat_channel_info")
                        );
                        profileImageView.setVisibility(VISIBLE);
                        fallbackImageView.setVisibility(View.GONE);
                    } else {
                        profileImageView.setVisibility(View.GONE);
                        fallbackImageView.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    protected void removePicture() {
        // Only acts when a picture is set, and it reuses the normal update path with an empty URI.
        if (!StringHelper.isNullOrEmptyString(channel.getPicture())) {
            updateProfilePicture(Uri.parse(""));
        }
    }

    @Override
    protected void openStatusEditor() {
        // The description editor gets the 200-character limit.
        openTextEditor("channel_description", descriptionMaxLength);
    }

    /**
     * Opens the channel link editor.
     */
    private void onNameClicked(View view) {
        openChannelLinkEditor();
    }

    /**
     * Opens the welcome message editor.
     */
    private void onPhotoClicked(View view) {
        openWelcomeMessageEditor();
    }

    @Override
    protected void openNameEditor() {
        // The name editor gets the 25-character limit.
        openTextEditor("channel_name", shortFieldMaxLength);
    }

    public void buildPhotoOptions() {
        // Builds four rows in order: gallery, camera, remove and cancel. Their "key" values are
        // the ones dispatchOption matches; cancel has no separator colour and is handled by the
        // default branch.
        actionItems = new JSONArray();

        JSONObject galleryItem = new JSONObject();
        JsonUtils.putString(galleryItem, "key", "gallery");
        JsonUtils.putString(galleryItem, "id", "gallery");
        JsonUtils.putString(galleryItem, "title", localize("gallery"));
        JsonUtils.putInt(galleryItem, "color", getColor("settings_title"));
        JsonUtils.putInt(galleryItem, "separator_color", getColor("gochat_separator"));
        JsonUtils.appendObject(actionItems, galleryItem);

        JSONObject cameraItem = new JSONObject();
        JsonUtils.putString(cameraItem, "key", "camera");
        JsonUtils.putString(cameraItem, "id", "camera");
        JsonUtils.putString(cameraItem, "title", localize("camera"));
        JsonUtils.putInt(cameraItem, "color", getColor("settings_title"));
        JsonUtils.putInt(cameraItem, "separator_color", getColor("gochat_separator"));
        JsonUtils.appendObject(actionItems, cameraItem);

        JSONObject removeItem = new JSONObject();
        JsonUtils.putString(removeItem, "key", "remove");
        JsonUtils.putString(removeItem, "id", "remove");
        JsonUtils.putString(removeItem, "title", localize("remove_photo"));
        JsonUtils.putInt(removeItem, "color", getColor("delete_button"));
        JsonUtils.putInt(removeItem, "separator_color", getColor("gochat_separator"));
        JsonUtils.appendObject(actionItems, removeItem);

        JSONObject cancelItem = new JSONObject();
        JsonUtils.putString(cancelItem, "key", "cancel");
        JsonUtils.putString(cancelItem, "id", "cancel");
        JsonUtils.putString(cancelItem, "title", localize("cancel_lowercase"));
        JsonUtils.putInt(cancelItem, "color", getColor("gochat_blue"));
        JsonUtils.appendObject(actionItems, cancelItem);
    }
    //endregion
}
