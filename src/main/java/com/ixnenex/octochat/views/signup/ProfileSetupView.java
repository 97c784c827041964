/*
 * Builds and runs the signup profile setup screen. The screen has a photo area with an edit
 * button, name and about fields, an optional referral field and a Next button. On a forward
 * appearance it loads the user's profile in one of two ways: through the live profile service when
 * XMPP and RPC are both connected, or otherwise by fetching the user's vCard. setData fills the
 * fields from each loaded profile and keeps it in the shared profile field. Name and photo edits
 * change that profile and send it through saveProfileToServer, which restores the stored
 * "user_info" copy on failure. Next checks the nickname, completes login state, then either claims
 * the referral code or moves on.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.util.CommonUtils;
import app.util.Logger2;
import app.util.PrefsStore;

import analytics.EventTracker;
import app.events2.NotificationHub;

import app.account2.AccountManager;
import app.call.RpcManager;
import services.HandlerManager;
import app.call2.MediaTransfer;
import app.call2.UserProfileManager;
import app.callback.CompletionCallback;
import app.callback.ProfileCallback;
import app.codeinput.CountedInput;
import app.codeinput.ReferralCodeScreen;
import app.config.ThemeHelper;
import app.contacts2.ContactSync;
import app.contacts3.DatabaseHub;
import app.event.ErrorResponse;
import app.event.ProfileItem;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ImageMessageView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.discover.DiscoverView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.SecureStorage;

import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the submit listener for the name input and as the result listener for the referral
 * editor screen, so both kinds of edit report back into this view.
 */
public class ProfileSetupView extends NavBarMenuView implements CountedInput.OnSubmitListener, ReferralCodeScreen.ReferralListener {

    protected ScrollView scrollView;
    protected FrameLayout contentLayout;
    protected FrameLayout photoLayout;
    protected ImageView profileImageView;
    protected ImageView fallbackImageView;

    protected IconButton editButton;
    protected FrameLayout nameLayout;
    protected LabelView nameField;
    protected CountedInput nameInput;

    protected FrameLayout referralLayout;
    protected LabelView referralField;
    protected CountedInput referralInput;

    protected FrameLayout aboutLayout;
    protected LabelView aboutField;
    protected CountedInput statusInput;
    protected LabelView statusCountField;

    protected LinearLayout infoLayout;
    protected TextView headerText;
    protected TextView phoneText;
    protected PrimaryButton nextButton;

    /**
     * The profile being edited. It stays null until setData or the empty-vCard path assigns it,
     * and every editor opener returns early while it is null.
     */
    protected Profile profile;
    protected PopupFactory.PopupItem profilePopup;

    /**
     * The in-flight vCard request. The response and completion callbacks clear it, and
     * cancelLoading cancels it when a new fetch starts or the view disappears.
     */
    protected Call vcardCall;
    /**
     * The image last chosen for display, or the text "null" when there is none. A failed save puts
     * it back into the profile and the image view.
     */
    protected String imageUrl;
    /**
     * The picture waiting for the server to confirm a save. It is set by updateProfilePicture and
     * cleared once either the save callback or the updateUserProfile notification settles.
     */
    protected Uri pendingImageUri;
    protected PopupFactory.PopupBuilder photoPopup;
    protected View placeholderView;
    /**
     * Non-null while a referral rules fetch is outstanding, which makes requestReferralRules
     * ignore repeat calls.
     */
    RequestHandle referralRequest;
    /**
     * Non-null while a referral claim is outstanding, which makes submitReferralCode ignore repeat
     * taps until onReferralResult clears it.
     */
    RequestHandle codeRequest = null;
    /**
     * Set by setReferralEnabled and consumed once by viewWillAppear, which resets it after showing
     * the loader.
     */
    private boolean referralEnabled = false;
    /**
     * Default accepted code length range, 4 to 12 characters. The "min" and "max" keys in the
     * rules passed to setReferralEnabled override it.
     */
    private int minCodeLength = 4;
    private int maxCodeLength = 12;
    protected int lastOrientation = -1; // Last seen orientation, -1 until first shown

    public ProfileSetupView(@NonNull Context context) {
        super(context);
    }


    /**
     * Scheduled 10 seconds after a live profile request. It falls back to the vCard fetch only if
     * no profile has arrived by then.
     */
    private void retryFetchProfile() {
        if (profile == null) {
            fetchProfileFromServer();
        }
    }

    /**
     * Runs on the main thread, posted there by onNotification. It handles core service replies and
     * camera results.
     */
    private void handleCoreResponse(String key, Object payload) {
        switch (key) {
            case "HANDLE_CORE_RESPONSE":
                ServiceEnvelope envelope = (ServiceEnvelope) payload;
                // An envelope without a request or action does nothing except hide the loader.
                if (envelope != null && envelope.request != null && envelope.request.action != null) {
                    switch (envelope.request.action) {
                        case "getUserProfile":
                            // A ProfileItem is applied through setData. In both branches the Next
                            // spinner is hidden 200 ms later.
                            if (envelope.event instanceof ProfileItem) {
                                Profile profile = ((ProfileItem) envelope.event).getProfile();
                                if (profile != null) {
                                    setData(profile);
                                }
                                postDelayed(this::resetNextButton, 200);
                            } else {
                                // Any other event is treated as an ErrorResponse. The loader is
                                // left showing only for one particular result code and is hidden
                                // for every other one.
                                ErrorResponse error = (ErrorResponse) envelope.event;
                                if (error.getResultCode() != ResultCodes.three) {
                                    LoaderPopupView.getInstance().hide();
                                }
                                postDelayed(this::resetNextButtonDelayed, 200);
                            }
                            break;

                        // Settles a profile save in the same way as the callbacks in
                        // saveProfileToServer.
                        case "updateUserProfile":
                            LoaderPopupView.getInstance().hide();
                            fallbackImageView.setVisibility(View.GONE);

                            if (envelope.event instanceof ErrorResponse) {
                                // On failure, the image captured in imageUrl goes back into the
                                // profile and the view. The stored "user_info" JSON then replaces
                                // the edited profile, so the unsaved name or picture is discarded.
                                profile.setImage(imageUrl);
                                ImageLoader.loadWithPlaceholderOverride(imageUrl,ThemeHelper.getThemedIcon("contact_profile"), profileImageView);

                                String existingProfile = AppPreferences.instance.getJsonString("user_info");
                                if (existingProfile != null) {
                                    Gson gson = new Gson();
                                    Profile updatedProfile = gson.fromJson(existingProfile, Profile.class);
                                    if (updatedProfile != null) {
                                        profile = updatedProfile;
                                        setData(profile);
                                    }
                                }
                                App.instance.showAlertPopup(localize("failed_to_update_profile"));
                            } else if (pendingImageUri != null) {
                                PrefsStore.putString("profileImage", pendingImageUri.toString());
                                ImageLoader.loadWithPlaceholderOverride(pendingImageUri.toString(),ThemeHelper.getThemedIcon("contact_profile"), profileImageView);
                            }
                            pendingImageUri = null;
                            break;
                    }
                } else {
                    LoaderPopupView.getInstance().hide();
                }
                break;

            // Camera results marked as video are ignored. Otherwise the "data" string is parsed
            // into a Uri and saved as the new profile picture.
            case "RECEIVE_PHOTO_FROM_CAMERA":
                if (payload instanceof JSONObject) {
                    JSONObject obj = (JSONObject) payload;
                    if (obj.optBoolean("isVideo")) {
                        return;
                    }

                    String data = (String) obj.opt("data");
                    updateProfilePicture(Uri.parse(data));
                }
                break;
        }
    }

    /**
     * Clears codeRequest so a later claim can start, logs any reply, and moves on to the next
     * screen whether data is null or not.
     */
    private void onReferralResult(JSONObject data) {
        codeRequest = null;

        if (data != null) {
            String tag = ProfileSetupView.class.getSimpleName();
            Logger2.debug(tag, "sendMemberActivity : " + data);
        }
        skipToNextScreen();
    }

    /**
     * Runs when the loader times out during a photo save. It replaces the spinner with an alert
     * built from the loader timeout message.
     */
    private void showUpdatingPhotoMessage() {
        LoaderPopupView.getInstance().hide();
        String message = getLoaderTimeoutMessage(localize("updating_profile_photo"));
        App.instance.showAlertPopup(message);
    }

    /**
     * Same as the photo timeout handler, but with the name update wording.
     */
    private void showUpdatingNameMessage() {
        LoaderPopupView.getInstance().hide();
        String message = getLoaderTimeoutMessage(localize("update_profile_name"));
        App.instance.showAlertPopup(message);
    }

    /**
     * Shows a code only when the reply has "status" 0 and a "referral_code" whose length falls
     * within [minLength, maxLength]. For example, with limits 4 and 12, a six-character code is
     * shown in blue with the localized accepted suffix. A three-character code leaves the field
     * unchanged.
     */
    private void applyReferralResult(JSONObject json, int minLength, int maxLength) {
        LoaderPopupView.getInstance().hide();

        if (json == null || !json.has("status")) {
            return;
        }

        int status = json.optInt("status");
        if (status != 0) {
            return;
        }

        if (json.has("referral_code")) {
            String code = json.optString("referral_code");
            int length = code.length();

            if (length >= minLength && length <= maxLength) {
                referralInput.setText(code + " (" + localize("code_accepted") + ")");
                referralInput.getInputText().setTextColor(getColor("gochat_blue"));
            }
        }
    }

    /**
     * Called from the fetch callback. It clears the pending request and moves the UI work to the
     * main thread.
     */
    private void handleReferralRules(int minLength, int maxLength, JSONObject data) {
        referralRequest = null;

        postToMainThread(() -> applyReferralResult(data, minLength, maxLength));
    }

    /**
     * The counter is suppressed while the decorated text is written, so the status suffix is not
     * counted toward the length. An empty or null code restores the placeholder. Otherwise the
     * code gets the accepted suffix in blue or the invalid suffix in the delete colour.
     */
    @Override
    public void onResult(String referral, boolean valid) {
        referralInput.setCounterSuppressed(true);

        String displayText;
        if (referral == null || referral.isEmpty()) {
            referralInput.setText("");
            referralInput.setPlaceHolder(localize("your_referral_code"));
        } else {
            if (valid) {
                displayText = referral.concat(" (" + localize("code_accepted") + ")");
                referralInput.getInputText().setTextColor(getColor("gochat_blue"));
            } else {
                displayText = referral.concat(" (" + localize("invalid_code") + ")");
                referralInput.getInputText().setTextColor(getColor("delete_button"));
            }
            referralInput.setText(displayText);
        }

        referralInput.setCounterSuppressed(false);
    }

    /**
     * Looks up the user's own vCard by the JID with its domain stripped. There is nothing to fetch
     * without one.
     */
    protected void fetchProfileFromServer() {
        String jid = MessageHelper.stripDomain(AppPreferences.instance.getJid());
        if (jid == null || jid.isEmpty()) return;

        // Cancels any earlier vCard request, so only the latest response is applied.
        cancelLoading();

        JSONArray uids = new JSONArray().put(jid);
        vcardCall = ContactManager.INSTANCE.fetchVCards(uids, new ContactManager.JsonCallback() {
            @Override
            public void onJsonResult(JSONObject response) {
                vcardCall = null;

                if (response == null) return;

                JSONObject uidMap = response.optJSONObject("uid_to_vcard");
                // With no vCards in the reply, the spinner is just hidden and no profile is set.
                if (uidMap == null || uidMap.length() <= 0) {
                    postToMainThread(this::hideNextSpinner);
                    return;
                }

                Iterator<String> keys = uidMap.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only the entry keyed by the stripped JID is used, and the first match ends
                    // the loop through return.
                    if (!key.equals(jid)) continue;

                    JSONObject vcardData = uidMap.optJSONObject(key);
                    JSONObject profileJson = null;

                    if (vcardData != null) {
                        String vcard = vcardData.optString("vcard");
                        // Converts the vCard XML into profile JSON. An empty or unparseable vCard
                        // yields null or an empty object, which leads to the fallback branch.
                        profileJson = MessageFactory.parseProfileXml(vcard);

                        // A vCard without "level" data refetches the subscription level before the profile
                        // is applied.
                        if (!vcard.contains("level")) {
                            clearContactCache();
                        }
                    }

                    // A parsed profile gets its full JID rebuilt from the key. Its raw JSON is
                    // saved as "user_info", which is the copy that failed saves restore. It
                    // becomes Core's current profile and is applied on the main thread.
                    if (profileJson != null && profileJson.length() > 0) {
                        Gson gson = MessageFactory.createGson();
                        Profile profile = gson.fromJson(profileJson.toString(), Profile.class);
                        profile.setJid(Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(key)));

                        AppPreferences.instance.putString("user_info", profileJson.toString());
                        Core.INSTANCE.setCurrentProfile(profile);

                        postToMainThread(() -> applyProfile(profile));
                        return;
                    } else {
                        // With no usable vCard, a bare profile holding only the JID and the
                        // session phone number is stored in the field. applyStoredProfile then
                        // reads that field on the main thread.
                        Logger2.debug(ProfileSetupView.class.getName(), "empty vcard .. go to hell our server");
                        profile = new Profile();
                        profile.setJid(jid);
                        profile.setMobileNumber(Core.INSTANCE.getCurrentMSIDN());

                        postToMainThread(this::applyStoredProfile);
                        return;
                    }
                }
            }

            // Helpers reached only through postToMainThread, so view updates happen on the UI
            // thread.
            private void applyProfile(Profile profile) {
                setData(profile);
                nextButton.hideSpinner();
            }

            private void applyStoredProfile() {
                setData(profile);
                nextButton.hideSpinner();
            }

            private void hideNextSpinner() {
                nextButton.hideSpinner();
            }
        }, new CompletionCallback() {

            // Both completion outcomes clear vcardCall. Only an error hides the spinner here,
            // because success is handled by the JSON callback.
            @Override
            public void onSuccess() {
                vcardCall = null;
            }

            @Override
            public void onError(int errorCode) {
                vcardCall = null;
                postToMainThread(this::hideNextSpinner);
            }

            private void hideNextSpinner() {
                nextButton.hideSpinner();
            }

        });
    }

    /**
     * Disabling only records the flag. Enabling shows the referral block, applies any "min"/"max"
     * overrides and starts the rules fetch. For example, rules {"min":6} give a range of 6 to 12.
     * The block is positioned by layoutViews only while visible, so it is placed on the next
     * layout pass, such as the one in viewWillAppear.
     */
    public void setReferralEnabled(boolean enabled, JSONObject rules) {
        referralEnabled = enabled;

        if (!enabled) return;

        referralLayout.setVisibility(View.VISIBLE);

        if (rules != null) {
            if (rules.has("min")) {
                minCodeLength = rules.optInt("min");
            }

            if (rules.has("max")) {
                maxCodeLength = rules.optInt("max");
            }
        }

        requestReferralRules(minCodeLength, maxCodeLength);
    }

    /**
     * Builds the whole view tree in a fixed order: scroll view, then content frame, then photo
     * frame with its two stacked images, then the edit button, name, about, referral and Next. It
     * then calls onExtraViewsCreated, layoutViews and onViewsReady in that order, and subscribes
     * to core responses.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new FrameLayout(context);
        scrollView.addView(contentLayout);

        photoLayout = new FrameLayout(context);
        contentLayout.addView(photoLayout);

        profileImageView = new ImageView(context);
        profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profileImageView.setBackgroundColor(Color.TRANSPARENT);
        profileImageView.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        profileImageView.setOnClickListener(this::onPhotoClicked);
        photoLayout.addView(profileImageView);

        // Added after profileImageView, so the default icon sits on top of it. The visibility
        // changes in setData and displayProfileImage decide which of the two shows.
        fallbackImageView = new ImageView(context);
        fallbackImageView.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        fallbackImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoLayout.addView(fallbackImageView);

        editButton = new IconButton(context);
        editButton.setIconResource(ThemeHelper.getThemedIcon("profile_edit"), 0);
        editButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                // The previous popup's contents are cleared before a new builder replaces it, so
                // repeated taps do not keep old menus.
                FrameLayout frameLayout = ProfileSetupView.this.photoPopup;
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }

                ProfileSetupView.this.photoPopup = new PopupFactory.PopupBuilder(ProfileSetupView.this.getContext());
                AttachmentMenu attachmentMenu = new AttachmentMenu(ProfileSetupView.this.getContext());
                attachmentMenu.setPopupTitle(ProfileSetupView.this.localize("profile_photo"));

                // Set listener for camera and gallery selection
                attachmentMenu.listener = new AttachmentMenu.OnAttachmentSelectedListener() {
                    @Override
                    public void onItemSelected(int i, BaseView item) {
                        // The popup is removed from the overlay only after its dismiss animation
                        // ends. Item 0 opens the camera and item 2 the gallery. Any other index
                        // only dismisses.
                        ProfileSetupView.this.photoPopup.dismiss(new PopupFactory.PopupAnimationListener() {
                            @Override
                            public void onAnimationEnd() {
                                PopupOverlay.getInstance().removePopup(ProfileSetupView.this.photoPopup);
                            }
                        });

                        if (i == 0) {
                            // Camera selected
                            ProfileSetupView.this.onChangePhotoRequested();
                        } else if (i == 2) {
                            // Gallery selected
                            ProfileSetupView.this.onPickPhotoRequested();
                        }
                    }
                };

                ProfileSetupView.this.photoPopup.setContent(attachmentMenu);
                PopupOverlay.getInstance().showAttachment(ProfileSetupView.this.photoPopup.build());
            }
        });
        contentLayout.addView(editButton);

        nameLayout = new FrameLayout(context);
        nameLayout.setFocusable(true);
        nameLayout.setFocusableInTouchMode(true);
        contentLayout.addView(nameLayout);

        nameField = new LabelView(context);
        nameField.setText(localize("name"));
        applyFont(nameField.getLabel(), Typeface.NORMAL, 12, getColor("about_color"));
        nameLayout.addView(nameField);

        // createNameInput must assign nameInput before these calls configure it. The name is
        // limited to 25 characters, one line, with a Done action.
        createNameInput();
        nameInput.setMaxLines(1);
        nameInput.setInputPadding(0, 0, 0, 0);
        nameInput.focusInput();
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameInput.setMaxLength(25);
        nameInput.setPlaceHolder(localize("your_name_here"));
        nameInput.submitListener = this;
        nameInput.setTextSize(16);
        nameInput.clearInput();
        // The text field cannot take focus, so tapping it opens NameEntryView instead of editing
        // inline.
        nameInput.getInputText().setFocusable(false);
        nameInput.getInputText().setOnClickListener(this::onNameClicked);
        nameInput.setSeparatorsVisible(true);
        nameInput.tapOverlay.setOnTapListener(this::onNameTapped);
        nameInput.tapOverlay.hide();
        nameInput.setBackgroundColor(getColor("app_bg"));
        nameLayout.addView(nameInput);

        aboutLayout = new FrameLayout(context);
        // Clicks on the about block, on its overlay or on its text all lead to openStatusEditor.
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileSetupView.this.openStatusEditor();
            }
        });
        contentLayout.addView(aboutLayout);

        aboutField = new LabelView(context);
        aboutField.setText(localize("about").toUpperCase());
        applyFont(aboutField.getLabel(), Typeface.NORMAL, 12, getColor("about_color"));
        aboutField.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        aboutLayout.addView(aboutField);

        createStatusInput();
        statusInput.setCounterSuppressed(true);
        statusInput.setText(localize("hey_there"));
        statusInput.getInputText().setFocusable(false);
        statusInput.setTextSize(16);
        statusInput.setInputPadding(0, 0, 0, 0);
        statusInput.focusInput();
        statusInput.clearInput();
        statusInput.tapOverlay.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                ProfileSetupView.this.openStatusEditor();
            }
        });
        statusInput.tapOverlay.hide();
        statusInput.getInputText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileSetupView.this.openStatusEditor();
            }
        });

        statusInput.setSeparatorsVisible(true);
        statusInput.setBackgroundColor(getColor("app_bg"));
        aboutLayout.addView(statusInput);

        this.statusCountField = new LabelView(context);
        // The counter label shows a fixed count of 139 in place of "$count" and is not updated as
        // the status changes.
        String statusCounter = localize("status_count_label").replace("$count", String.valueOf(139));
        this.statusCountField.setText(statusCounter);
        applyFont(this.statusCountField.getLabel(), Typeface.NORMAL, 12, getColor("about_color"));
        this.statusCountField.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        aboutLayout.addView(this.statusCountField);

        referralLayout = new FrameLayout(context);
        contentLayout.addView(referralLayout);
        referralField = new LabelView(context);
        referralField.setText(localize("referral_code"));
        applyFont(referralField.getLabel(), Typeface.NORMAL, 12, getColor("about_color"));
        referralLayout.addView(referralField);

        createReferralInput();
        referralInput.setMaxLines(1);
        referralInput.setInputPadding(0, 0, 0, 0);
        referralInput.focusInput();
        referralInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        referralInput.clearInput();
        referralInput.setPlaceHolder(localize("your_referral_code"));
        referralInput.getInputText().setFocusable(false);
        referralInput.getInputText().setOnClickListener(this::onReferralClicked);
        referralInput.setSeparatorsVisible(true);
        referralInput.tapOverlay.hide();
        referralInput.setTextSize(16);
        referralInput.tapOverlay.setOnTapListener(this::onReferralTapped);
        referralInput.setBackgroundColor(getColor("app_bg"));
        // Counting is suppressed so the decorated text written by onResult and applyReferralResult
        // is not checked against a limit.
        referralInput.setCounterSuppressed(true);
        applyFont(referralInput.getInputText(), Typeface.NORMAL, 16, getColor("text_color"));
        referralLayout.addView(referralInput);
        // The block stays hidden, and unpositioned by layoutViews, until setReferralEnabled(true,
        // ...) shows it.
        referralLayout.setVisibility(View.GONE);

        // In right-to-left layouts, all three inputs are forced to right-to-left text direction.
        if (isRtlLayout()) {
            nameInput.getInputText().setTextDirection(View.TEXT_DIRECTION_RTL);
            statusInput.getInputText().setTextDirection(View.TEXT_DIRECTION_RTL);
            referralInput.getInputText().setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setVisibility(View.GONE);

        headerText = new TextView(context);
        infoLayout.addView(headerText);

        phoneText = new TextView(context);
        infoLayout.addView(phoneText);

        nextButton = new PrimaryButton(context);
        nextButton.setText(localize("next"));
        nextButton.setElevation(dpToPx(5));
        nextButton.setLabelFont(2, 20, getColor("white"));
        // completeSignup runs first. A referral claim follows only when the referral block is
        // visible and holds text, and onReferralResult then moves on. Otherwise the next screen is
        // shown at once.
        nextButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                PrefsStore.putBoolean("ACCOUNT_DELETED", false);
                ProfileSetupView.this.completeSignup();
                if (ProfileSetupView.this.referralLayout.getVisibility() != View.VISIBLE || ProfileSetupView.this.referralInput == null || ProfileSetupView.this.referralInput.getText().isEmpty()) {
                    ProfileSetupView.this.skipToNextScreen();
                } else {
                    ProfileSetupView.this.submitReferralCode();
                }
            }
        });
        contentLayout.addView(nextButton);

        setBackgroundColor(ThemeHelper.getColorId("edit_profile_bg"));

        onExtraViewsCreated();
        layoutViews();
        onViewsReady();

        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
    }

    /**
     * Only the name input is handled. The new text is compared with getName, and a save happens
     * only when it differs.
     */
    @Override
    public void onSubmit(CountedInput input, String newText) {

        if (input.equals(nameInput)) {
            if (!newText.equals(profile.getName())) {   // Update name if it has changed
                updateProfileName(newText);
            }
        }
    }

    /**
     * Places every child by top margins inside the content FrameLayout, so each block's offset is
     * the running total currentY. Heights are in pixels from dp, and the photo takes 48% of the
     * screen height.
     */
    protected void layoutViews() {
        int screenHeight = getScreenHeight();
        int photoSize = (int) (screenHeight * 0.48);
        int fieldHeight = dpToPx(74);
        int labelHeight = dpToPx(30);
        int inputHeight = dpToPx(44);
        int spacing = dpToPx(24);
        int padding = dpToPx(16);
        int buttonHeight = dpToPx(45);

        int cameraSize = dpToPx(65);
        int navOffset = dpToPx(56);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentLayout.setLayoutParams(contentParams);

        FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                photoSize
        );
        // The photo starts 56 dp down, leaving room for the navigation area above it.
        photoParams.topMargin = navOffset;
        photoLayout.setLayoutParams(photoParams);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        profileImageView.setLayoutParams(imageParams);
        fallbackImageView.setLayoutParams(imageParams);

        // Worked example at 2 px per dp with a 2000 px screen: photoSize is 960, so the name block
        // top is 112 + 960 + 48 = 1120.
        int currentY = navOffset + photoSize + spacing;
        FrameLayout.LayoutParams nameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fieldHeight
        );
        nameLayoutParams.topMargin = currentY;
        nameLayout.setLayoutParams(nameLayoutParams);

        FrameLayout.LayoutParams nameFieldParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                labelHeight
        );
        nameFieldParams.setMarginStart(padding);
        nameField.setLayoutParams(nameFieldParams);
        nameField.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams nameInputParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                inputHeight
        );
        nameInputParams.topMargin = labelHeight;
        nameInput.setLayoutParams(nameInputParams);
        nameInput.getInputText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        currentY += fieldHeight + spacing;
        FrameLayout.LayoutParams aboutLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fieldHeight + labelHeight
        );
        // The about block is one label height taller than the other fields, which makes room for
        // the counter label under the input.
        aboutLayoutParams.topMargin = currentY;
        aboutLayout.setLayoutParams(aboutLayoutParams);

        FrameLayout.LayoutParams aboutFieldParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                labelHeight
        );
        aboutFieldParams.setMarginStart(padding);
        aboutField.setLayoutParams(aboutFieldParams);
        aboutField.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams statusInputParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                inputHeight
        );
        statusInputParams.topMargin = labelHeight;
        statusInput.setLayoutParams(statusInputParams);
        statusInput.getInputText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Status count label
        FrameLayout.LayoutParams statusCountParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                labelHeight
        );
        statusCountParams.setMarginStart(padding);
        // The counter sits directly below the status input, at label height plus input height.
        statusCountParams.topMargin = labelHeight + inputHeight;
        this.statusCountField.setLayoutParams(statusCountParams);
        this.statusCountField.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Continuing the example: the about top is 1120 + 148 + 48 = 1316, and this step brings
        // currentY to 1316 + 148 + 32 + 60 = 1556.
        currentY += fieldHeight + padding + labelHeight;
        // A visible referral block adds padding above it, then its height plus spacing. In the
        // example it sits at 1588 and Next moves to 1784. When hidden, Next stays at 1556.
        if (referralLayout.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams referralLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    fieldHeight
            );
            currentY += padding;
            referralLayoutParams.topMargin = currentY;
            referralLayoutParams.bottomMargin = padding;
            referralLayout.setLayoutParams(referralLayoutParams);

            FrameLayout.LayoutParams referralFieldParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    labelHeight
            );
            referralFieldParams.setMarginStart(padding);
            referralField.setLayoutParams(referralFieldParams);
            referralField.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams referralInputParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    inputHeight
            );
            referralInputParams.topMargin = labelHeight;
            referralInput.setLayoutParams(referralInputParams);
            referralInput.getInputText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            currentY += fieldHeight + spacing;
        }

        FrameLayout.LayoutParams infoLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fieldHeight
        );
        infoLayoutParams.topMargin = currentY;
        infoLayout.setLayoutParams(infoLayoutParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                buttonHeight
        );
        // Next shares its top with infoLayout, with padding on the sides and below so the scroll
        // content ends with a gap.
        buttonParams.topMargin = currentY;
        buttonParams.leftMargin = padding;
        buttonParams.rightMargin = padding;
        buttonParams.bottomMargin = padding;
        nextButton.setLayoutParams(buttonParams);

        // Edit button at the top end corner of the photo
        int cameraY = navOffset + padding;
        FrameLayout.LayoutParams cameraParams = new FrameLayout.LayoutParams(
                cameraSize,
                cameraSize
        );
        cameraParams.gravity = Gravity.END;
        cameraParams.topMargin = cameraY;
        cameraParams.setMarginEnd(padding / 2);
        editButton.setLayoutParams(cameraParams);
    }

    /**
     * The editor is pushed only when a profile is loaded. Opening it also logs the status creation
     * event.
     */
    protected void openStatusEditor() {
        StatusEditView statusEditor = new StatusEditView(context);
        if (profile == null) {
            return;
        }

        statusEditor.setData(profile);
        mNavigationView.pushView(statusEditor, true);
        trackStatusCreated();
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_EDIT_STATUS");
    }

    /**
     * A camera photo needs a loaded profile, because the result is saved into it.
     */
    protected void onChangePhotoRequested() {
        if (profile == null) {
            return;
        }
        openCameraForPhoto();
    }

    /**
     * The request goes out as an OPEN_CAMERA notification with video ignored. The photo returns as
     * RECEIVE_PHOTO_FROM_CAMERA, which viewWillAppear subscribes to.
     */
    protected void openCameraForPhoto() {
        JSONObject data = new JSONObject();
        JsonUtils.putObject(data, "ignoreVideo", true);
        JsonUtils.putObject(data, "isFromProfileSettings", true);
        JsonUtils.putString(data, "purpose", "profile_pic");
        NotificationHub.dispatch("OPEN_CAMERA", data);
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_CAMERA");
    }

    /**
     * Pushes NameEntryView with the current profile. Nothing happens before a profile is loaded.
     */
    protected void openNameEditor() {
        NameEntryView nameEditor = new NameEntryView(context);
        if (profile == null) {
            return;
        }
        nameEditor.setData(profile);
        mNavigationView.pushView(nameEditor, true);
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_EDIT_NAME");
    }

    /**
     * Cancels the outstanding vCard call and clears it, so its callbacks are not the only thing
     * resetting the field.
     */
    @Override
    public void cancelLoading() {
        if (vcardCall != null) {
            vcardCall.cancel();
            vcardCall = null;
        }
    }

    /**
     * This view becomes the result listener, so the editor's outcome arrives in onResult. The
     * editor gets the current length limits.
     */
    protected void openReferralEditor() {
        ReferralCodeScreen referralEditor = new ReferralCodeScreen(context);
        if (profile == null) {
            return;
        }
        referralEditor.nameResultListener = this;
        referralEditor.setData(profile);
        referralEditor.setLengthLimits(minCodeLength, maxCodeLength);

        // The accepted and invalid suffixes are stripped, so the editor receives only the raw
        // code.
        if (!referralInput.getText().isEmpty()) {
            String referralCode = referralInput.getText()
                    .replace(" (" + localize("code_accepted") + ")", "")
                    .replace(" (" + localize("invalid_code") + ")", "");

            referralEditor.setReferralCode(referralCode);
        }
        mNavigationView.pushView(referralEditor, true);
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_EDIT_REFERRAL_CODE");
    }

    /**
     * Decides which picture to open. A stored local image wins when the profile has no https URL,
     * or when it has one and the stored file still exists. For example, an https profile URL with
     * a missing stored file opens the https URL.
     */
    protected void openProfilePictureViewer() {

        if (profile == null) {
            return;
        }

        String imageUrl = profile.getImage();
        String storedImage = PrefsStore.getString("profileImage");

        if (storedImage != null) {
            // Handle HTTPS URLs
            if (imageUrl != null && imageUrl.contains("https://") && !imageUrl.endsWith("null")) {
                // If stored image exists, use it
                if (CommonUtils.fileExistsInStorage(storedImage)) {
                    imageUrl = storedImage;
                }
            } else {
                // If no HTTPS URL exists, use stored image
                imageUrl = storedImage;
            }
        }

        // A null, empty, "null" or "null"-ending value counts as no picture and shows a toast
        // instead.
        if (imageUrl == null || imageUrl.equals("") || imageUrl.equals("null") || imageUrl.endsWith("null")) {
            Toast.makeText(context, localize("no_picture_available"), Toast.LENGTH_SHORT).show();
        } else {
            ImageMessageView imageMessage = new ImageMessageView(getContext());
            // The viewer is told it shows a profile image, which matches the crop mode used by the
            // gallery picker.
            imageMessage.cropFor = ImageCropView.CropFor.PROFILE_IMAGE;
            imageMessage.showImage(imageUrl, localize("profile_photo"));
            setNavigationViewItemState(imageMessage, true);
            EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_PICTURE");
        }
    }

    protected void onPickPhotoRequested() {
        if (profile == null) {
            return;
        }
        openGalleryPicker();
    }

    /**
     * Opens a single-select gallery with fixed-size profile cropping. Only the single-selection
     * callback does anything.
     */
    protected void openGalleryPicker() {
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_GALLERY");
        PhotosGalleryView galleryView = new PhotosGalleryView(getContext());
        galleryView.useFixedSize = true;
        galleryView.cropFor = ImageCropView.CropFor.PROFILE_IMAGE;
        galleryView.setSingleSelect(true);
        galleryView.callback = new GalleryView.SelectionCallback() {
            @Override
            public void onImagesSelected(JSONArray selections) {
            }

            @Override
            public void onImageSelected(JSONObject selection) {
                // Navigation returns to this view first. The picked image is then copied into
                // local storage under its own file name, removed from the media store, and the
                // local copy is saved as the new picture.
                setNavigationViewItem(ProfileSetupView.this, true);
                final Uri optUri = (Uri) selection.opt("image");
                String copyToLocalWithName = MediaFileHelper.copyToLocalWithName(optUri, "image", MediaFileHelper.getNameAfterSlash(optUri.toString()));
                ProfileSetupView.this.deleteFromMediaStore(ProfileSetupView.this.getContext(), optUri.toString());
                ProfileSetupView.this.updateProfilePicture(Uri.parse(copyToLocalWithName));
            }
        };

        setNavigationViewItemState(galleryView, true);
    }

    /**
     * Clears any profile popup and shows the Next spinner. Without both XMPP and RPC connections
     * it goes straight to the vCard fetch.
     */
    protected void getUserProfile() {
        if (this.profilePopup != null) {
            PopupOverlay.getInstance().removePopup(this.profilePopup);
        }
        nextButton.showSpinner();

        boolean xmppConnected = XMPPClient.INSTANCE.isXMPPConnected();
        if (!xmppConnected || !RpcManager.getInstance().isConnected()) {
            fetchProfileFromServer();
        } else {
            UserProfileManager.getInstance().getUserProfile(new ProfileCallback() {
                // A live profile is applied and then triggers a subscription status refetch, as
                // the vCard path does for vCards without "level" data. The spinner is hidden even
                // when the response is null.
                private void applyProfile(Profile response) {
                    if (response != null) {
                        setData(response);
                        // Refetches the subscription level after a live profile is applied, as the vCard
                        // path does for vCards without "level" data.
                        clearContactCache();
                    }
                    nextButton.hideSpinner();
                }

                @Override
                public void onProfileLoaded(final Profile profile) {
                    postToMainThread(() -> applyProfile(profile));
                }

                @Override
                public void onError(int errorCode) {
                    fetchProfileFromServer();
                }
            });

            // This safety net is scheduled only on the live path. It fetches the vCard if nothing
            // has arrived within 10 seconds.
            postDelayed(this::retryFetchProfile, 10000);
        }
    }

    // Displays or clears the profile image based on valid stored URI and sets placeholder if needed.
    protected void displayProfileImage(Profile profile) {

        // A null profile changes nothing, including imageUrl.
        if (profile == null) {
            return;
        }
        // Stays as the text "null" unless a usable image is found, and that text is what imageUrl
        // records for restores.
        String finalUrl = "null";
        String imageUrl = profile.getImage();
        String storedUrl = PrefsStore.getString("profileImage");

        // Use the profile's own image unless the stored image applies
        if (storedUrl == null || imageUrl != null && imageUrl.contains("https://") && !imageUrl.endsWith("null") && !CommonUtils.fileExistsInStorage(storedUrl)) {
            // The profile's own image replaces the stored one when nothing is stored, or when the
            // profile has an https URL whose stored local file is gone.
            storedUrl = profile.getImage();
        }

        // Null, empty and "null"-like values mark the profile image as "null" and show the default
        // icon.
        if (storedUrl == null || storedUrl.equals("") || storedUrl.equals("null") || storedUrl.endsWith("null")) {
            profile.setImage("null");
            if (fallbackImageView != null) {
                fallbackImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (profileImageView != null) {
                profileImageView.setVisibility(View.VISIBLE);
                ImageLoader.loadWithPlaceholderOverride(storedUrl,ThemeHelper.getThemedIcon("contact_profile"), profileImageView);
            }

            if (fallbackImageView != null) {
                fallbackImageView.setVisibility(View.GONE);
            }
            finalUrl = storedUrl;
        }
        // Records what is on screen, so a failed save can roll back to it.
        this.imageUrl = finalUrl;
    }

    /**
     * Only one claim runs at a time. The display suffixes are removed before the code is sent.
     */
    protected void submitReferralCode() {
        if (codeRequest != null) {
            return;
        }

        String code = referralInput.getText()
                .replace(" (" + localize("code_accepted") + ")", "")
                .replace(" (" + localize("invalid_code") + ")", "");

        codeRequest = ServiceManager.getInstance().dataManager.claimReferral(code, this::onReferralResult);
    }

    /**
     * Signup stops with an alert while the profile has no nickname. Otherwise it stores the
     * session JWT, marks the user as logged in and starts notification, message and user data
     * loading.
     */
    protected void completeSignup() {
        // Check if name is empty
        if (profile == null || profile.getNickName() == null || profile.getNickName().isEmpty()) {
            App.instance.showAlertPopup(localize("please_enter_your_name"));
            EventTracker.getInstance().trackEvent("SETUP_PROFILE_NEXT_ERROR_NO_NAME");
            return;
        }
        EventTracker.trackAdjustEvent("m3nc94");

        String token = Core.INSTANCE.getJWToken();
        if (token != null && !token.isEmpty()) {
            SecureStorage.getInstance().setJwtToken(token);
        }

        App.instance.setCrashlyticsUser();
        AppPreferences.instance.putBoolean("is_logged_in", true);
        ChatManager.getInstance().registerNotificationDefault();

        ServiceManager.getInstance().messageStore.refresh();
        ServiceManager.getInstance().dataManager.loadUserData(null);
        // After blocked contacts sync, any stored contacts are handed to ChatManager. An empty
        // list leaves it untouched, and errors are ignored.
        ContactSync.getInstance().syncBlockedContacts(true, new CompletionCallback() {
            @Override
            public void onSuccess() {
                List<Contact> contactList = DatabaseHub.goChatContactRepository.getCurrentContacts();
                if (contactList != null && contactList.size() > 0) {
                    ChatManager.getInstance().setContacts(contactList);
                }
            }

            @Override
            public void onError(int errorCode) {
            }

        });
        // Reloads the discover view only when a chat list and its discover view already exist.
        ChatBaseView chatListView = ChatActionController.getInstance().getChatListView();
        if (chatListView != null) {
            DiscoverView discoverView = chatListView.getDiscoverView();

            if (discoverView != null) {
                discoverView.reload();
            }
        }
        // Core's current profile is cleared before navigating on to contact sync.
        Core.INSTANCE.setCurrentProfile(null);
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_NEXT_SUCCESS");
        setNavigationViewItemState(new ContactSyncView(getContext()), true);

    }

    /**
     * Sends the whole current profile. Both outcomes are handled on the main thread, which hides
     * the loader opened by the name or photo update.
     */
    protected void saveProfileToServer() {
        if (profile == null) {
            return;
        }

        AccountManager.getInstance().updateProfile(profile, new CompletionCallback() {
            @Override
            public void onSuccess() {
                postToMainThread(() -> onProfileUpdated());
            }

            @Override
            public void onError(int errorCode) {
                postToMainThread(() -> onProfileUpdateFailed());
            }

            // With a pending picture, its URI is stored as "profileImage". The view loads the
            // profile's image through MediaTransfer.buildUrl when one is set, or the pending URI
            // directly when not.
            private void onProfileUpdated() {
                LoaderPopupView.getInstance().hide();
                fallbackImageView.setVisibility(View.GONE);

                if (pendingImageUri != null) {
                    PrefsStore.putString("profileImage", pendingImageUri.toString());

                    String imageUrl = profile.getImage();
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        profileImageView.setVisibility(View.VISIBLE);
                        String thumbnailUrl = MediaTransfer.buildUrl(imageUrl);
                        ImageLoader.loadWithPlaceholderOverride(thumbnailUrl, ThemeHelper.getThemedIcon("contact_profile"), profileImageView);
                    } else {
                        profileImageView.setVisibility(View.VISIBLE);
                        ImageLoader.loadUriWithPlaceholder(pendingImageUri, ThemeHelper.getThemedIcon("contact_profile"), profileImageView);
                    }
                }
                pendingImageUri = null;
            }

            // Rolls back to the image recorded in imageUrl. The stored "user_info" profile then
            // replaces the edited one before the failure alert is shown.
            private void onProfileUpdateFailed() {
                profile.setImage(imageUrl);
                // Update UI to show old image
                if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("null")) {
                    profileImageView.setVisibility(View.VISIBLE);
                    ImageLoader.loadWithPlaceholderOverride(imageUrl, ThemeHelper.getThemedIcon("contact_profile"), profileImageView);
                }

                // Restore the last saved profile
                String existingProfile = AppPreferences.instance.getJsonString("user_info");
                if (existingProfile != null) {
                    Gson gson = new Gson();
                    Profile updatedProfile = gson.fromJson(existingProfile, Profile.class);
                    if (updatedProfile != null) {
                        profile = updatedProfile;
                        setData(profile);
                    }
                }

                LoaderPopupView.getInstance().hide();
                App.instance.showAlertPopup(localize("failed_to_update_profile"));
            }
        });
    }

    /**
     * Needs a connection and a loaded profile. imageUrl captures the current image first, so a
     * failed save can restore it.
     */
    protected void updateProfilePicture(Uri uri) {
        if (!ChatActionController.getInstance().ensureInternetConnection()) {
            return;
        }

        if (profile == null) {
            return;
        }
        imageUrl = profile.getImage();

        if (imageUrl == null || imageUrl.isEmpty()) {
            App.instance.logMissedCallEvent("Create_Profile_Picture");
        } else {
            App.instance.logMissedCallEvent("Update_Profile_Picture");
        }
        // The profile's image becomes the URI text before saving. A null uri re-saves the profile
        // unchanged.
        if (uri != null) {
            pendingImageUri = uri;
            String imageStringUrl = uri + "";
            profile.setImage(imageStringUrl);
        }
        // Shows the loader, with a timeout that switches to the photo alert.
        LoaderPopupView.getInstance().showOnMainThread(() -> showUpdatingPhotoMessage());

        // Subscribing here lets the updateUserProfile branch of handleCoreResponse also settle
        // this save.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);

        saveProfileToServer();
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_UPDATE_IMAGE");

    }

    /**
     * Same flow as the picture update, for the nickname. On failure the nickname is rolled back by
     * restoring "user_info".
     */
    protected void updateProfileName(String newName) {
        if (!ChatActionController.getInstance().ensureInternetConnection()) {
            return;
        }

        if (profile == null) {
            return;
        }

        String nickName = profile.getNickName();

        if (nickName == null || nickName.isEmpty()) {
            App.instance.logMissedCallEvent("Create_Profile_Name");
        } else {
            App.instance.logMissedCallEvent("Update_Profile_Name");
        }
        profile.setNickName(newName);

        // Show the loader; on timeout report the name update
        LoaderPopupView.getInstance().showOnMainThread(() -> showUpdatingNameMessage());

        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        saveProfileToServer();
    }

    /**
     * The layout is always recalculated, because the photo height follows the screen height. The
     * image reloads only on a real orientation change, such as portrait to landscape, and not on
     * other configuration changes.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        layoutViews();

        // Only update profile image if orientation actually changed, not just configuration
        if (lastOrientation != newConfiguration.orientation) {
            lastOrientation = newConfiguration.orientation;
            displayProfileImage(profile);
        }
    }

    /**
     * Every notification this view receives is handled on the main thread by handleCoreResponse.
     */
    @Override
    public void onNotification(final String key, final Object object) {
        super.onNotification(key, object);
        this.postToMainThread(() -> handleCoreResponse(key, object));
    }

    /**
     * Reapplies the theme colours that initContext set, because labels, input backgrounds and the
     * page background keep their old colours otherwise.
     */
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        profileImageView.setBackgroundColor(Color.TRANSPARENT);
        int color = getColor("about_color");
        int appBgColor = getColor("app_bg");

        nameField.getLabel().setTextColor(color);
        aboutField.getLabel().setTextColor(color);
        this.statusCountField.getLabel().setTextColor(color);
        referralField.getLabel().setTextColor(color);

        nameInput.setBackgroundColor(appBgColor);
        statusInput.setBackgroundColor(appBgColor);
        referralInput.setBackgroundColor(appBgColor);
        referralInput.getInputText().setTextColor(getColor("text_color"));

        nextButton.setTextColor(getColor("white"));

        setBackgroundColor(ThemeHelper.getColorId("edit_profile_bg"));

    }

    /**
     * Skips the call while a rules fetch is pending. The given limits are captured for checking
     * the code that comes back.
     */
    protected void requestReferralRules(int minLength, int maxLength) {
        if (referralRequest != null) {
            return;
        }

        referralRequest = ServiceManager.getInstance().dataManager.fetchReferralCode(
                json -> handleReferralRules(minLength, maxLength, json)
        );
    }

    /**
     * The main entry for showing a profile. It fills the name, status, image and phone number,
     * then adopts the profile as the shared field. A null profile changes nothing.
     */
    public void setData(Profile profile) {
        if (profile == null) {
            return;
        }
        // The full name is shown when present, and the nickname otherwise.
        String nameText = profile.getName();

        if (nameText == null) {
            nameText = profile.getNickName();
        }

        if (nameInput != null) {

            if (nameText != null) {
                // Counting is suppressed while loaded text is written, then turned back on and
                // refreshed.
                nameInput.setCounterSuppressed(true);
                nameInput.setText(nameText);
                nameInput.setCounterSuppressed(false);
            } else {
                nameInput.setCounterSuppressed(false);
                nameInput.setText("");
            }
            nameInput.refreshCounter();
        }
        String statusText = profile.getStatus();

        // A null, empty, "null" or single-space status is replaced with the localized default and
        // written back into the profile.
        if (statusText == null || statusText.equals("null") || statusText.equals("") || statusText.equals(" ")) {
            statusText = localize("hey_there");
            profile.setStatus(statusText);
        }

        if (statusText != null && aboutField != null) {
            statusInput.setText(statusText);
        }
        // Profile image handling
        String finalUrl = "null";
        String imageUrl = profile.getImage(); // Get profile image URL
        String storedUrl = PrefsStore.getString("profileImage"); // Get stored image URI

        // Use the current profile picture unless the stored image applies
        if (storedUrl == null || imageUrl != null && imageUrl.contains("https://") && !imageUrl.endsWith("null") && !CommonUtils.fileExistsInStorage(storedUrl)) {
            // Unlike displayProfileImage, this fallback takes Core's current profile picture
            // rather than the profile's own image. The stored local copy is still preferred when
            // the file exists or the profile has no https URL.
            storedUrl = Core.INSTANCE.getCurrentProfilePic();
        }

        // Apply the image to the UI
        if (storedUrl == null || storedUrl.equals("") || storedUrl.equals("null") || storedUrl.endsWith("null")) {
            // No usable image marks the profile's image as "null" and shows the default icon.
            profile.setImage("null"); // Reset profile object
            if (fallbackImageView != null) {
                fallbackImageView.setVisibility(View.VISIBLE); // Show default image
            }
        } else {
            if (profileImageView != null) {
                profileImageView.setVisibility(View.VISIBLE);
                ImageLoader.loadWithPlaceholderOverride(storedUrl,ThemeHelper.getThemedIcon("contact_profile"), profileImageView);
            }

            if (fallbackImageView != null) {
                fallbackImageView.setVisibility(View.GONE); // Hide default image
            }
            finalUrl = storedUrl;
        }

        // Store final image URL
        this.imageUrl = finalUrl;

        // When the session has a number and the profile's number differs from it, the session
        // number is written into the profile. A null profile number is left as is.
        String directPhoneNumber = profile.getMobileNumber();
        String sessionPhoneNumber = Core.INSTANCE.getCurrentMSIDN();
        if (sessionPhoneNumber != null && !sessionPhoneNumber.isEmpty()) {
            if (directPhoneNumber != null && !directPhoneNumber.equalsIgnoreCase(sessionPhoneNumber)) {
                directPhoneNumber = sessionPhoneNumber;
                profile.setMobileNumber(directPhoneNumber);
            }
        }

        if (phoneText != null) {
            String formattedPhone = CommonUtils.formatPhoneNumber(directPhoneNumber);
            phoneText.setText(formattedPhone);
        }

        String currentProfileString = AppPreferences.instance.getJsonString("profile_name");

        String tag = "This account name is:";
        Logger2.debug(tag, currentProfileString);

        // The profile is adopted only after the fields are filled, and it is pushed to the contact
        // list as the user's own contact.
        this.profile = profile;
        ChatContactManager.getInstance().updateOwnContact(this.profile);

        String nameInputText = nameInput.getInputText().getText().toString();

        String statusInputText = statusInput.getInputText().getText().toString();

        // Next appears only when both name and status hold text. The scroll view then moves to it.
        if (!nameInputText.isEmpty() && !statusInputText.isEmpty()) {
            nextButton.show();
            scrollView.scrollTo((int) nextButton.getX(), (int) nextButton.getY());
        } else {
            nextButton.hide();
        }
        this.profile.getLevel();

    }

    /**
     * Hides the navigation bars, subscribes to camera and core replies, and redraws the current
     * profile. It fetches a fresh profile only on forward navigation, not when returning from an
     * editor.
     */
    @Override
    public void viewWillAppear(Boolean back) {
        super.viewWillAppear(back);
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(localize("setup_profile"), false);

        NotificationHub.addListener("RECEIVE_PHOTO_FROM_CAMERA", this);
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);

        setData(this.profile);

        if (!back) {
            getUserProfile();
        }

        // Initialize orientation tracking
        if (lastOrientation == -1) {
            lastOrientation = getResources().getConfiguration().orientation;
        }

        layoutViews();

        nameInput.requestFocus();

        // A pending referral setup shows the loader once. applyReferralResult hides it when the
        // rules arrive.
        if (referralEnabled) {
            referralEnabled = false;

            LoaderPopupView.getInstance().showOnMainThread(null);
        }
    }

    @Override
    public void viewWillDisappear(Boolean back) {
        // Drops every subscription of this view and cancels any vCard fetch, so replies that
        // arrive while it is hidden are not handled.
        super.viewWillDisappear(back);
        NotificationHub.removeListener(this);
        cancelLoading();
    }

    /**
     * Tapping the photo opens the full picture viewer. The edit button opens the camera or gallery
     * menu instead.
     */
    private void onPhotoClicked(View view) {
        openProfilePictureViewer();
    }

    /**
     * Both the text click and the overlay tap open the name editor.
     */
    private void onNameClicked(View view) {
        openNameEditor();
    }

    private void onNameTapped(BaseView item) {
        openNameEditor();
    }

    /**
     * Both the text click and the overlay tap open the referral editor.
     */
    private void onReferralClicked(View view) {
        openReferralEditor();
    }

    private void onReferralTapped(BaseView item) {
        openReferralEditor();
    }

    /**
     * Posted 200 ms after a getUserProfile reply to stop the Next spinner.
     */
    private void resetNextButton() {
        this.nextButton.hideSpinner();
    }

    private void resetNextButtonDelayed() {
        this.nextButton.hideSpinner();
    }

    /**
     * Requests the subscription status again with no callback. It is called when a profile lacks
     * "level" data or after a live profile arrives.
     */
    public void clearContactCache() {
        ServiceManager.getInstance().cacheManager.fetchSubscriptionStatus(null);
    }

    /**
     * Factory hooks called from initContext. A subclass may return a different CountedInput, but
     * the field must be set before the configuration calls that follow.
     */
    protected void createNameInput() {
        nameInput = new CountedInput(getContext());
    }

    protected void createReferralInput() {
        referralInput = new CountedInput(getContext());
    }

    protected void createStatusInput() {
        statusInput = new CountedInput(getContext());
    }

    /**
     * Hook run after all views are built and before the first layout. Empty here.
     */
    protected void onExtraViewsCreated() {
    }

    /**
     * Logs the status creation event each time the status editor opens.
     */
    protected void trackStatusCreated() {
        App.instance.logMissedCallEvent("Create_Status");
    }

    /**
     * Moves on through HandlerManager. It is used when there is no referral code and after a
     * referral claim settles.
     */
    protected void skipToNextScreen() {
        HandlerManager.getInstance().showNextScreen(null);
    }

    /**
     * Hook run after the first layout pass. Empty here.
     */
    protected void onViewsReady() {
    }

    /**
     * Always returns true, so every back press is reported as handled by this view.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
