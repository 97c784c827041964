/*
 * Builds the user's own profile screen: a full-width avatar, a rounded card overlapping its bottom
 * edge with name, phone and status, and a list of settings rows generated from ITEM_IDS.
 * initContext must run first, since it creates every view, the adapter and ITEM_IDS that the other
 * methods use without null checks. Profile data arrives asynchronously: getUserProfile and
 * uploadProfileImage post requests on the bus, and the replies come back as HANDLE_CORE_RESPONSE
 * notifications that onNotification moves to the main thread and handleNotification routes into
 * setData or into the photo-update outcome. The fields profile, profileImageUrl and
 * pendingImageUri carry state between an upload request and its reply, so a failed update can roll
 * back to the previous image.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import app.events2.NotificationHub;

import app.call2.MediaTransfer;
import app.contact2.QrCodeView;
import app.contacts3.DatabaseHub;
import app.event.ErrorResponse;
import app.event.ProfileItem;
import app.image.ImageLoader;
import app.listener.EWalletPinActionTextListener;
import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;
import app.util.Logger2;
import app.util.PrefsStore;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.StarredMessage;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ImageMessageView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.EWalletHomeView;
import com.ixnenex.octochat.views.ewallet.EWalletView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.ewallet.installation.EWalletPromotionView;
import com.ixnenex.octochat.views.settings.components.ContactHeaderView;
import com.ixnenex.octochat.views.settings.components.EditFieldView;
import com.ixnenex.octochat.views.settings.components.ProfilePhotoPicker;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Child screens are opened by pushing them with setNavigationViewItemState, and the navigation bar
 * is styled differently depending on the modal flag.
 */
public class ProfileSettingsView extends NavBarMenuView {

    /**
     * -1 means no orientation has been recorded yet. viewWillAppear fills it in once, and
     * onConfigurationChanged compares against it so the avatar is reloaded only when the
     * orientation actually changes.
     */
    protected int lastOrientation = -1;
    protected NestedScrollView scrollView;
    protected FrameLayout contentLayout;
    protected LinearLayout listContainer;
    /**
     * Used only as a background layer: it gets the rounded card drawable and shares
     * listContainer's layout params, so it sits directly under the header and list.
     */
    protected ImageView cardView;
    protected GradientDrawable cardBackground;
    View divider;
    protected ContactHeaderView headerView;
    protected ImageView profileImage;
    protected ImageView cameraIcon;
    protected FrameLayout avatarContainer;
    /**
     * Read once from the favorites database in initContext. Later row rebuilds and the
     * starred-messages screen reuse this same list.
     */
    protected List<StarredMessage> starredMessages;
    /**
     * Current row data, rebuilt by loadSettingsItems and shared with adapter.items.
     * notifyItemChangedById looks up row positions in this array.
     */
    protected JSONArray items;
    protected RecyclerView recyclerView;
    protected ProfileItemsAdapter adapter;
    /**
     * Non-null while the profile error popup is showing. showProfileErrorDialog returns early
     * while it is set, so at most one such popup is shown at a time.
     */
    protected PopupFactory.PopupItem errorDialog;
    /**
     * Null until a getUserProfile reply or the cached user_info JSON supplies it. The editors, the
     * photo picker and uploads show the error dialog instead of proceeding while it is null.
     */
    protected Profile profile;
    protected ChatBaseView.TabSelectionListener listener;
    /**
     * Last resolved avatar source, or the string "null" when there is none. uploadProfileImage
     * overwrites it with the pre-upload image so a failed update can restore that image.
     */
    protected String profileImageUrl;
    /**
     * Image sent with the latest profile update. It is applied when the reply succeeds and cleared
     * after every updateUserProfile reply.
     */
    protected Uri pendingImageUri;

    /**
     * Set through setModal. It decides whether back presses are consumed, whether the scroll view
     * keeps a 56dp bottom margin, and how the navigation bar is configured.
     */
    protected boolean modal;

    /**
     * Static and reassigned by every initContext. The array order is the row order, and
     * "separator" entries are turned into hide_separator flags by markSeparators.
     */
    protected static String[] ITEM_IDS;

    public ProfileSettingsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Passed to the loader as its callback in uploadProfileImage, so it runs when the loader gives
     * up waiting for the update reply. It hides the loader and shows a timeout message.
     */
    private void showProfilePhotoError() {
        LoaderPopupView.getInstance().hide();
        String errorMessage = getLoaderTimeoutMessage(localize("updating_profile_photo"));
        App.instance.showAlertPopup(errorMessage);
    }

    /**
     * Called at init and on every theme change. The card drawable is rebuilt each time so new
     * theme colors take effect, and the list gets a 5dp elevation only in the light theme.
     */
    private void setColors() {
        int bgColor = getColor("app_bg");

        if (contentLayout != null) {
            contentLayout.setBackgroundColor(bgColor);
        }

        if (recyclerView != null) {
            recyclerView.setBackgroundColor(bgColor);
            recyclerView.setElevation(ThemeHelper.theme.equalsIgnoreCase("light") ? dpToPx(5) : dpToPx(0));
        }

        if (divider != null) {
            divider.setBackgroundColor(bgColor);
        }

        cardBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{getColor("bottom_sheet_bg"), getColor("bottom_sheet_bg")}
        );
        cardBackground.setShape(GradientDrawable.RECTANGLE);
        cardBackground.setStroke(dpToPx(1), getColor("app_bg"));

        int r = dpToPx(25);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top two corners are rounded by 25dp.
        cardBackground.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        cardView.setBackground(cardBackground);
    }

    /**
     * Always runs on the main thread, because onNotification posts it there, so it can touch views
     * directly.
     */
    private void handleNotification(String event, Object data) {

        switch (event) {
            case "RECEIVE_PHOTO_FROM_CAMERA":
                if (data instanceof JSONObject) {
                    JSONObject photoData = (JSONObject) data;
                    // Video captures are ignored; only still photos become the profile image.
                    if (photoData.optBoolean("isVideo")) {
                        return;
                    }

                    String path = (String) photoData.opt("data");
                    uploadProfileImage(Uri.parse(path));
                }
                break;
            case "HANDLE_CORE_RESPONSE":
                ServiceEnvelope envelope = (ServiceEnvelope) data;
                // A reply without a request action cannot be matched to either case below, so the
                // loader is hidden to avoid leaving it spinning.
                if (envelope == null || envelope.request == null || envelope.request.action == null) {
                    LoaderPopupView.getInstance().hide();
                    return;
                }

                switch (envelope.request.action) {
                    case "updateUserProfile":
                        LoaderPopupView.getInstance().hide();
                        cameraIcon.setVisibility(View.GONE);

                        // On failure the avatar reverts to profileImageUrl, which
                        // uploadProfileImage set to the image before the upload. The cached
                        // user_info JSON then resets the rest of the profile through setData.
                        if (envelope.event instanceof ErrorResponse) {
                            profileImage.setImageDrawable(null);
                            profile.setImage(profileImageUrl);
                            ImageLoader.loadWithPlaceholderOverride(
                                    profileImageUrl,
                                    ThemeHelper.getThemedIcon("contact_profile"),
                                    profileImage
                            );
                            String jsonProfile = AppPreferences.instance.getJsonString("user_info");
                            if (jsonProfile != null) {
                                Gson gson = new Gson();
                                Profile oldProfile = gson.fromJson(jsonProfile, Profile.class);
                                if (oldProfile != null) {
                                    profile = oldProfile;
                                    setData(profile);
                                }
                            }
                            App.instance.showAlertPopup(localize("failed_to_update_profile"));
                        } else {
                            // On success the pending image is shown and its URI is saved under
                            // "profileImage". setData and loadProfileImage prefer that local file
                            // while it still exists.
                            Uri uri = pendingImageUri;
                            if (uri != null) {
                                profileImage.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
                                PrefsStore.putString("profileImage", uri.toString());
                                // With scoped storage the image is loaded from the upload path
                                // that MediaFileHelper derives from the URI, not from the URI
                                // string itself.
                                if (MediaFileHelper.isScopedStorage()) {
                                    String path = MediaFileHelper.getUploadPath(uri, "image");

                                    ImageLoader.loadWithPlaceholderOverride(
                                            path,
                                            ThemeHelper.getThemedIcon("contact_profile"),
                                            profileImage
                                    );
                                } else {
                                    ImageLoader.loadWithPlaceholderOverride(
                                            uri.toString(),
                                            ThemeHelper.getThemedIcon("contact_profile"),
                                            profileImage
                                    );
                                }
                            } else {
                                // When this view set no pending image, the placeholder is applied
                                // only if the profile also has no image.
                                if (profile == null || StringHelper.isNullOrEmptyString(profile.getImage())) {
                                    profileImage.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
                                }
                            }
                        }

                        // Cleared after both outcomes so that a later, unrelated reply cannot
                        // apply a stale image.
                        pendingImageUri = null;
                        break;
                    case "getUserProfile":

                        if (envelope.event instanceof ProfileItem) {
                            ProfileItem profileItem = (ProfileItem) envelope.event;
                            // This local profile shadows the field. setData is what stores it into
                            // the field.
                            Profile profile = profileItem.getProfile();
                            // When Core reports VIP but the server profile's level is 0,
                            // handleVipActivated is called before the data is shown.
                            if (Core.INSTANCE.isVIPUser() && profile != null && profile.getLevel() == 0) {
                                App.instance.handleVipActivated();
                            }
                            if (profile != null) {
                                setData(profile);
                                loadSettingsItems();
                            }
                            // Returns without hiding the loader.
                            return;
                        }
                        // Any reply to getUserProfile that is not a ProfileItem is handled as an
                        // ErrorResponse.
                        ErrorResponse error = (ErrorResponse) envelope.event;
                        int resultCode = error.getResultCode();

                        // The loader is left showing for this result code
                        if (resultCode == ResultCodes.three) {
                            return;
                        }
                        LoaderPopupView.getInstance().hide();
                        break;
                }
                break;
            // Redraws the header badge from Core's current VIP flag.
            case "VIP_REFRESH":
                if (!Core.INSTANCE.isVIPUser()) {
                    headerView.hideVipBadge();
                } else {
                    headerView.showVipBadge(true, true);
                }
                break;
        }
    }

    /**
     * Fills the header and avatar from a profile and stores it as the current one. Null input is
     * ignored.
     */
    public void setData(Profile data) {
        if (data == null) {
            return;
        }

        // The name falls back to the nickname, then to the formatted phone number. For example, an
        // empty name with nickname "nick" shows "nick". The header keeps its old text if all three
        // are empty.
        String name = data.getName();
        if (StringHelper.isNullOrEmptyString(name)) {
            name = data.getNickName();
        }
        if (StringHelper.isNullOrEmptyString(name)) {
            name = CommonUtils.formatPhoneNumber(data.getMobileNumber());
        }

        if (!StringHelper.isNullOrEmptyString(name)) {
            headerView.setFirstLabelText(name);
        }

        String status = data.getStatus();
        // Missing statuses, including the literal strings "null" and " ", are replaced with the
        // localized default, and the replacement is written back into the profile.
        if (status == null || status.equals("null") || status.equals("") || status.equals(" ")) {
            status = localize("hey_there");
            data.setStatus(status);
        }
        if (status != null) {
            headerView.getSecondSubLabel().setSingleLine(false);
            headerView.setSubSecondLabelText(status);
            headerView.layoutViews(false, dpToPx(20));
        }

        String image = data.getImage();
        if (!StringHelper.isNullOrEmptyString(image) && !image.contains("https://")) {

            image = MediaTransfer.buildUrl(image);
        }

        // The saved local image wins when it exists and either the remote value is missing, is not
        // https, or ends in "null", or the file also passes fileExistsInStorage. For example, a
        // valid https URL with a local file that fails fileExistsInStorage keeps the remote URL.
        String localFile = PrefsStore.getString("profileImage");
        boolean localExists = !StringHelper.isNullOrEmptyString(localFile) && MediaFileUtils.mediaExists(localFile);
        if (localExists && (image == null || !image.contains("https://") || image.endsWith("null")
                || CommonUtils.fileExistsInStorage(localFile))) {
            image = localFile;
        }

        // Values equal to or ending in "null" count as no image. The else branch clears the view,
        // stores the "null" sentinel in the profile and shows the camera icon instead.
        if (image != null && !image.equals("") && !image.equals("null") && !image.endsWith("null")) {
            if (profileImage != null) {
                ImageLoader.loadWithPlaceholderOverride(image, ThemeHelper.getThemedIcon("contact_profile"), profileImage);
            }
            if (cameraIcon != null) {
                cameraIcon.setVisibility(View.GONE);
            }
        } else {
            profileImage.setImageResource(0);
            image = "null";
            data.setImage(image);
            if (cameraIcon != null) {
                cameraIcon.setVisibility(View.VISIBLE);
            }
        }

        profileImageUrl = image;

        // When the profile's number differs from the one Core reports, Core's number replaces it,
        // both in the header and in the profile object.
        String msisdn = data.getMobileNumber();
        String localMsisdn = Core.INSTANCE.getCurrentMSIDN();
        if (localMsisdn != null && !localMsisdn.isEmpty() && msisdn != null && !msisdn.equalsIgnoreCase(localMsisdn)) {
            data.setMobileNumber(localMsisdn);
            msisdn = localMsisdn;
        }
        String msisdnStr = CommonUtils.formatPhoneNumber(msisdn);
        if (msisdnStr != null) {
            headerView.setSubFirstLabelText(msisdnStr);
        }

        Logger2.debug("This account name is:", AppPreferences.instance.getJsonString("profile_name"));

        // The field is updated before the own-contact entry, so ChatContactManager receives the
        // normalized status, image and number.
        profile = data;
        ChatContactManager.getInstance().updateOwnContact(profile);

        // If the header badge and Core's VIP flag disagree, the matching App handler is called
        // first. The badge is then redrawn from Core's flag.
        boolean isVIPLocal = Core.INSTANCE.isVIPUser();
        if (headerView.isVipVisible() && !isVIPLocal) {
            App.instance.handleVipActivated();
        } else if (!headerView.isVipVisible() && isVIPLocal) {
            App.instance.refreshVipAndAds();
        }
        headerView.showVipBadge(true, isVIPLocal);
        // The header text may have changed height, so the layout is recomputed.
        updateLayoutParams();
    }

    /**
     * Separate from openStatusEditor so that subclasses can override the tracking call.
     */
    protected void trackCreateStatus() {
        App.instance.logMissedCallEvent("Create_Status");
    }

    /**
     * The status editor accepts up to 139 characters. Without a loaded profile the editor is never
     * pushed and the error dialog is shown instead.
     */
    protected void openStatusEditor() {
        EditFieldView editStatus = new EditFieldView(getContext());
        editStatus.setMaxCharacters(139);

        if (profile == null) {
            showProfileErrorDialog();
            return;
        }
        editStatus.mode = "profile_status";
        editStatus.setData(profile);
        setNavigationViewItemState(editStatus, true);
        trackCreateStatus();

        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_EDIT_STATUS");
    }

    /**
     * Same flow as the status editor, but with a 25-character limit and the "profile_name" mode.
     */
    protected void openNameEditor() {
        EditFieldView editName = new EditFieldView(getContext());
        editName.setMaxCharacters(25);

        if (profile == null) {
            showProfileErrorDialog();
            return;
        }
        editName.mode = "profile_name";
        editName.setData(profile);
        setNavigationViewItemState(editName, true);

        EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_EDIT_NAME");
    }

    /**
     * Opened from the navigation bar button with tag 19. Any popup on top is dismissed first, so
     * the picker popup does not stack on it.
     */
    private void showPhotoOptions() {
        PopupOverlay.getInstance().dismissTopPopup();
        ProfilePhotoPicker editPhoto = new ProfilePhotoPicker(getContext());
        editPhoto.fromProfileSettings = true;
        editPhoto.mNavigationView = this.mNavigationView;
        editPhoto.cropFor = ImageCropView.CropFor.PROFILE_IMAGE;
        editPhoto.profile = this.profile;
        if (profile != null) {
            String image = profile.getImage();
            // The picker's remove option is toggled from whether the current profile image is
            // missing, empty or the "null" sentinel.
            editPhoto.setRemoveVisible(image == null || image.isEmpty() || image.equals("null"));
        } else {
            editPhoto.setRemoveVisible(true);
        }
        editPhoto.listener = new ProfilePhotoPicker.ProfilePhotoListener() {
            @Override
            public void onAction(JSONObject obj, String type) {

                // "remove" uploads an empty URI, which clears the profile image string. Any other
                // action copies the chosen image into a local file with the same name, deletes the
                // original from the media store and uploads the local copy.
                if (type.equals("remove")) {
                    Uri uri = Uri.parse("");
                    uploadProfileImage(uri);
                } else {
                    if (obj == null) {
                        return;
                    }

                    setNavigationViewItem(ProfileSettingsView.this, true);

                    Uri imageUri = (Uri) obj.opt("image");
                    String localUri = MediaFileHelper.copyToLocalWithName(imageUri, "image", MediaFileHelper.getNameAfterSlash(imageUri.toString()));
                    deleteFromMediaStore(getContext(), imageUri.toString());
                    uploadProfileImage(Uri.parse(localUri));
                }
            }

            @Override
            public void onCancel() {
                showProfileErrorDialog();
            }
        };

        PopupFactory.PopupBuilder builder = PopupFactory.createBuilder(getContext());
        builder.setContentView(editPhoto);
        PopupFactory.PopupItem item = builder.build();
        PopupOverlay.getInstance().showAttachment(item);
    }

    /**
     * Sets hide_separator=true on the row just before each "separator" row. For example, in [help,
     * separator] the help row gets the flag.
     */
    protected void markSeparators() {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = JsonUtils.getJsonObjectAt(items, i);
            String id = item.optString("id");
            if (id.equals("separator")) {
                JSONObject preDataItem = JsonUtils.getJsonObjectAt(items, i - 1);
                JsonUtils.putObject(preDataItem, "hide_separator", true);
            }
        }
    }

    /**
     * Keeps the current row data but installs a new adapter, so RecyclerView rebuilds every row
     * view. onThemeChanged relies on this to restyle the rows.
     */
    private void refreshAdapter() {
        if (adapter != null && adapter.items != null) {
            JSONArray items = adapter.items;
            createAdapter();
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resolves the avatar source with the same rules as setData but leaves the header alone. In
     * the else branch it does not clear the image view.
     */
    protected void loadProfileImage(Profile data) {
        if (data == null) {
            return;
        }
        String image = data.getImage();
        if (!StringHelper.isNullOrEmptyString(image) && !image.contains("https://")) {

            image = MediaTransfer.buildUrl(image);
        }

        String localFile = PrefsStore.getString("profileImage");
        boolean localExists = !StringHelper.isNullOrEmptyString(localFile) && MediaFileUtils.mediaExists(localFile);
        if (localExists && (image == null || !image.contains("https://") || image.endsWith("null")
                || CommonUtils.fileExistsInStorage(localFile))) {
            image = localFile;
        }

        if (image != null && !image.equals("") && !image.equals("null") && !image.endsWith("null")) {
            if (profileImage != null) {
                ImageLoader.loadWithPlaceholderOverride(image, ThemeHelper.getThemedIcon("contact_profile"), profileImage);
            }
            if (cameraIcon != null) {
                cameraIcon.setVisibility(View.GONE);
            }
        } else {
            image = "null";
            data.setImage(image);
            if (cameraIcon != null) {
                cameraIcon.setVisibility(View.VISIBLE);
            }
        }

        profileImageUrl = image;
    }

    /**
     * Rebuilds the rows from ITEM_IDS. go_vip_title is dropped when ApiUrls.featureEnabled is set,
     * and app_icon is dropped when it is set or the user is not VIP. With the flag off and no VIP,
     * 12 of the 13 ids remain; with the flag on, 11 remain.
     */
    public void loadSettingsItems() {
        items = new JSONArray();
        for (String id : ITEM_IDS) {
            JSONObject row = new JSONObject();

            if (id.equalsIgnoreCase("go_vip_title") && ApiUrls.featureEnabled) {
                continue;
            }

            if (id.equalsIgnoreCase("app_icon") && (ApiUrls.featureEnabled ||
                    !Core.INSTANCE.isVIPUser())) {
                continue;
            }

            if (id.equalsIgnoreCase("starred_messages")) {
                if (starredMessages != null) {
                    // Only the starred row carries a count, taken from the list loaded at init. It
                    // is left out when that list is null.
                    JsonUtils.putString(row, "count", CommonUtils.formatInt(starredMessages.size()));
                }
            }
            // The id doubles as the localization key and the icon name.
            JsonUtils.putString(row, "id", id);
            JsonUtils.putString(row, "name", localize(id));
            JsonUtils.putString(row, "icon", id);
            items.put(row);
        }

        markSeparators();

        // Needs the adapter that initContext creates before its first call here.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Must be called before the view appears, since viewWillAppear and updateLayoutParams read
     * both values.
     */
    public void setModal(boolean modal, ChatBaseView.TabSelectionListener listener) {
        this.modal = modal;
        this.listener = listener;
    }

    /**
     * The new adapter starts with null items, so it reports 0 rows until items are assigned.
     */
    protected void createAdapter() {
        adapter = new ProfileItemsAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected void showProfileErrorDialog() {
        if (errorDialog != null) {
            return;
        }
        String title = localize("profile_info");
        String message = localize("unable_to_retrieve_profile_data");
        String actionText = localize("try_again");
        String closeText = localize("cancel");
        // "Try again" removes the popup, clears the guard and requests the profile again. "Cancel"
        // only clears the guard.
        errorDialog = PopupFactory.createAlert(getContext()).setTexts(title, message, actionText, closeText).setListener(new PopupFactory.PopupListener2() {
            @Override
            public void onPositiveClick(PopupFactory.PopupItem item) {
                PopupOverlay.getInstance().removePopup(errorDialog);
                errorDialog = null;
                getUserProfile();
            }

            @Override
            public void onNegativeClick(PopupFactory.PopupItem item) {
                errorDialog = null;
            }
        });
        PopupOverlay.getInstance().showAttachment(errorDialog);
    }

    /**
     * Sends a profile update carrying the new image. It stops quietly when offline, and shows the
     * error dialog instead when no profile is loaded.
     */
    protected void uploadProfileImage(Uri uri) {

        if (!ChatActionController.getInstance().ensureInternetConnection()) {
            return;
        }

        if (profile == null) {
            showProfileErrorDialog();
            return;
        }

        // The pre-upload image is saved so that the failure branch in handleNotification can
        // restore it.
        profileImageUrl = profile.getImage();
        if (profileImageUrl == null || profileImageUrl.isEmpty()) {
            App.instance.logMissedCallEvent("Create_Profile_Picture");
        } else {
            App.instance.logMissedCallEvent("Update_Profile_Picture");
        }

        // A null URI keeps the current image, but the update is still sent.
        if (uri != null) {
            pendingImageUri = uri;
            String uriString = uri + "";
            profile.setImage(uriString);
        }

        // The loader stays up until the updateUserProfile reply hides it, or until its callback
        // showProfilePhotoError runs.
        LoaderPopupView.getInstance().showOnMainThread(this::showProfilePhotoError);

        // Re-registers for replies in case viewWillDisappear removed the listener. The reply is
        // handled in the updateUserProfile case of handleNotification.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        BusSingleton.INSTANCE.postAction(ServiceMessages.updateUserProfile(profile));

        EventTracker.getInstance().trackEvent("SETUP_PROFILE_UPDATE_IMAGE");
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        ITEM_IDS = new String[]{
                "separator",
                "starred_messages",
                "settings",
                "qr_code",
                "invite_friend",
                "app_passcode",
                "app_icon",
                "separator",
                "manage_ewallet",
                "separator",
                "go_vip_title",
                "help",
                "separator",
        };

        scrollView = new NestedScrollView(context);
        addView(scrollView);

        contentLayout = new FrameLayout(context);
        scrollView.addView(contentLayout);

        avatarContainer = new FrameLayout(context);
        contentLayout.addView(avatarContainer);

        profileImage = new ImageView(context);
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profileImage.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        profileImage.setOnClickListener(this::onProfileImageClick);
        avatarContainer.addView(profileImage);

        cameraIcon = new ImageView(context);
        cameraIcon.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        cameraIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Shares avatarContainer with profileImage and is drawn above it. setData and
        // loadProfileImage toggle its visibility depending on whether an image exists.
        avatarContainer.addView(cameraIcon);

        cardView = new ImageView(context);
        contentLayout.addView(cardView);

        listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setFocusable(true);
        listContainer.setFocusableInTouchMode(true);
        contentLayout.addView(listContainer);

        headerView = new ContactHeaderView(context);
        listContainer.addView(headerView);

        divider = new View(context);
        listContainer.addView(divider);

        // Tapping the name or status opens the matching editor, and the VIP marker opens the VIP
        // list.
        headerView.listener = new ContactHeaderView.ProfileHeaderListener() {
            @Override
            public void onOptionSelected(String id) {
                if (id.equals("vip_marker")) {
                    ChatActionController.getInstance().showVipList("Profile", null);
                }
            }

            @Override
            public void onNameTapped() {
                openNameEditor();
            }

            @Override
            public void onStatusTapped() {
                openStatusEditor();
            }
        };

        headerView.setFirstLabelText(localize("name"));
        headerView.setSubFirstLabelText("");
        headerView.setSecondLabelText(localize("status"));
        headerView.setSubSecondLabelText(localize("hey_there"));

        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        createAdapter();
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                SettingsTextRowView rowView = (SettingsTextRowView) view;
                JSONObject data = rowView.getData();
                // Rows without an id are ignored.
                if (!data.has("id")) {
                    return;
                }
                String id = data.optString("id");
                openSettingsItem(id);
            }

            @Override
            public void onItemLongClick(View view, int pos) {
            }
        }));
        // The outer NestedScrollView handles scrolling for the whole page, including the list.
        recyclerView.setNestedScrollingEnabled(false);
        listContainer.addView(recyclerView);

        starredMessages = DatabaseHub.favoritesDatabaseManager.getAllStarredMessages();

        // Subclass hook, called before the first row build and layout pass.
        onSetupComplete();

        loadSettingsItems();
        updateLayoutParams();

        setColors();

        setBackgroundColor(Color.TRANSPARENT);

        // Registered again in viewWillAppear, which also adds RECEIVE_PHOTO_FROM_CAMERA.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        NotificationHub.addListener("VIP_REFRESH", this);
    }

    protected void onSetupComplete() {
        // Hook for subclasses
    }

    /**
     * Removes any visible error popup, then requests the profile. The reply arrives through the
     * getUserProfile case of handleNotification.
     */
    protected void getUserProfile() {
        if (errorDialog != null) {
            PopupOverlay.getInstance().removePopup(errorDialog);
        }
        BusSingleton.INSTANCE.postAction(ServiceMessages.getUserProfile());
    }

    /**
     * Falls back to the cached user_info JSON only while no profile is held. setData ignores a
     * null result.
     */
    protected void reloadProfile() { // reload profile on view refresh
        if (profile == null) {
            String jsonProfile = AppPreferences.instance.getJsonString("user_info");
            if (jsonProfile != null) {
                Gson gson = new Gson();
                Profile oldProfile = gson.fromJson(jsonProfile, Profile.class);
                profile = oldProfile;
            }
        }
        setData(profile);
    }

    @Override
    public void onThemeChanged(String colorTheme) {
        super.onThemeChanged(colorTheme);
        if (mNavigationView != null && appeared) {
            mNavigationView.applyTransparentStyle();
        }
        headerView.onThemeChanged(colorTheme);
        refreshAdapter();
        setColors();
    }

    @Override
    public boolean onBackPressed() {
        if (modal) {
            ChatActionController.getInstance().goBack();
        }

        return modal;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutParams();
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            loadProfileImage(profile);
        }
    }

    @Override
    public void onNavBarClick(int tag, JSONObject data) {
        super.onNavBarClick(tag, data);
        if (tag == 19) {
            showPhotoOptions();
        }
    }

    @Override
    public void onNotification(String event, Object data) {
        super.onNotification(event, data);
        postToMainThread(() -> handleNotification(event, data));
    }

    /**
     * Avatar height is 0.8638 of the screen width. For example, 1080px gives 932px after the int
     * cast. The card and list start 24dp above the avatar's bottom; at density 3 that is 932 - 72
     * = 860px.
     */
    protected void updateLayoutParams() {
        int screenWidth = getScreenWidth(true);
        int profileHeight = (int) (0.8638 * screenWidth);
        int margin = dpToPx(10);
        int margin4 = dpToPx(24);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In modal mode a 56dp bottom margin keeps the content clear of the bottom area.
        scrollParams.bottomMargin = modal ? dpToPx(56) : 0;
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams1);

        // avatar + camera
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, profileHeight);
        avatarContainer.setLayoutParams(avatarParams);
        FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        profileImage.setLayoutParams(childParams);
        cameraIcon.setLayoutParams(childParams);

        // card/list overlay
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        cardParams.topMargin = profileHeight - margin4;
        cardView.setLayoutParams(cardParams);
        // cardView and listContainer share one params object, so the background card always
        // matches the list's position.
        listContainer.setLayoutParams(cardParams);

        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        divider.setLayoutParams(separatorParams);

        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        infoParams.topMargin = margin * 2;

        headerView.setLayoutParams(infoParams);
        headerView.requestLayout(false);

        LinearLayout.LayoutParams recyclerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        recyclerParams.topMargin = margin;
        recyclerView.setLayoutParams(recyclerParams);

        // Resets the page to the top after each layout pass.
        scrollView.fullScroll(View.FOCUS_UP);
    }

    @Override
    public void viewWillAppear(Boolean newView) {
        super.viewWillAppear(newView);
        reloadProfile();

        notifyItemChangedById("starred_messages");
        updateLayoutParams();

        if (modal) {
            mNavigationView.resetNavigationBar();
            if (listener != null) {
                listener.onTabsRefreshed();
            }
            mNavigationView.applyShadowBackground();
            mNavigationView.showProfileEditButton();
            mNavigationView.setBackButtonTint(getColor("white"));
            mNavigationView.alignTitleStart(false);
        } else {
            mNavigationView.hideAllBars();
            mNavigationView.applyShadowBackground();
            mNavigationView.showProfileEditButton();
            mNavigationView.setBackButtonTint(getColor("white"));
        }

        mNavigationView.showNavigationBar();

        // Listeners are added on every appearance, because viewWillDisappear may have removed
        // them.
        NotificationHub.addListener("RECEIVE_PHOTO_FROM_CAMERA", this);
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        NotificationHub.addListener("VIP_REFRESH", this);

        // A returning view fetches a fresh profile, and the reply rebuilds the rows again. A new
        // view builds the rows straight away.
        if (!newView) {
            getUserProfile();
        } else {
            loadSettingsItems();
        }
        loadSettingsItems();

        if (lastOrientation == -1) {
            lastOrientation = getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void viewWillDisappear(Boolean backView) {
        super.viewWillDisappear(backView);
        if (!backView) {
            NotificationHub.removeListener(this);
        }
    }

    /**
     * Refreshes only the first row whose id matches, ignoring case. Empty ids and an empty row
     * list do nothing.
     */
    protected void notifyItemChangedById(String id) {
        if (id == null || id.isEmpty()) {
            return;
        }

        if (this.items == null || this.items.length() <= 0) {
            return;
        }

        int len = this.items.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = this.items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String itemId = item.optString("id");
            if (itemId.equalsIgnoreCase(id)) {
                if (this.adapter != null) {
                    this.adapter.notifyItemChanged(i);
                }
                break;
            }
        }

    }

    /**
     * Maps external action ids to screen actions. Only "vip" passes data along. "icons" has no row
     * in ITEM_IDS but is still handled by openSettingsItem. Unknown or empty ids are ignored.
     */
    public void handleSettingsAction(String id, String data) {
        if (id != null && !id.isEmpty()) {
            switch (id) {
                case "edit_profile_name":
                    openNameEditor();
                    break;
                case "edit_status":
                    openStatusEditor();
                    break;
                case "qr_code":
                case "icons":
                    openSettingsItem(id);
                    break;
                case "vip":
                    ChatActionController.getInstance().showVipList("Profile", data);
                    break;
                case "app_passcode":
                case "app_icon":
                case "starred_messages":
                case "manage_ewallet":
                case "help":
                    openSettingsItem(id);
                    break;
                default:
                    break;

            }

        }
    }

    /**
     * Uses the same source resolution as setData. When no usable image remains, a toast is shown
     * instead of the full-screen viewer.
     */
    protected void openProfilePhoto() {
        if (profile == null) {
            return;
        }
        String image = profile.getImage();
        if (!StringHelper.isNullOrEmptyString(image) && !image.contains("https://")) {

            image = MediaTransfer.buildUrl(image);
        }

        String localFile = PrefsStore.getString("profileImage");
        boolean localExists = !StringHelper.isNullOrEmptyString(localFile) && MediaFileUtils.mediaExists(localFile);
        if (localExists && (image == null || !image.contains("https://") || image.endsWith("null")
                || CommonUtils.fileExistsInStorage(localFile))) {
            image = localFile;
        }

        if (image != null && !image.equals("") && !image.equals("null") && !image.endsWith("null")) {
            ImageMessageView view = new ImageMessageView(getContext());
            view.cropFor = ImageCropView.CropFor.PROFILE_IMAGE;
            view.showImage(image, localize("profile_photo"));
            setNavigationViewItemState(view, true);

            EventTracker.getInstance().trackEvent("SETUP_PROFILE_OPEN_PICTURE");
        } else {
            String message = localize("no_picture_available");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void onProfileImageClick(View view) {
        openProfilePhoto();
    }

    /**
     * Each id pushes its screen onto the navigation stack or dispatches a notification. Unknown
     * ids do nothing.
     */
    protected void openSettingsItem(String id) {
        switch (id) {
            case "settings":
                SettingsListView settingsList = new SettingsListView(context);
                setNavigationViewItemState(settingsList, true);
                break;
            case "starred_messages":
                StarredMessagesView messagesView = new StarredMessagesView(getContext());
                messagesView.setDataSource(starredMessages);
                setNavigationViewItemState(messagesView, true);
                messagesView.setChatId(null);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_STARRED_MESSAGES");
                break;
            case "qr_code":
                QrCodeView qrCodeView = new QrCodeView(getContext());
                setNavigationViewItemState(qrCodeView, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_QR_CODE");
                break;
            case "invite_friend":
                // Invites are not opened here. An INVITE_FRIEND notification tagged "Profile" is
                // dispatched instead.
                EventTracker.trackInviteFriends("Profile", false);
                NotificationHub.dispatch("INVITE_FRIEND", "Profile");
                break;
            case "app_passcode":
                AppPasscodeView appPasscodeView = new AppPasscodeView(getContext());
                setNavigationViewItemState(appPasscodeView, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_APP_PASSCODE");
                break;
            case "icons":
            case "app_icon":
                ChatActionController.getInstance().showVipPopup();
                break;

            case "go_vip_title":
                ChatActionController.getInstance().showVipList("Profile", null);
                break;

            case "manage_ewallet":
                ThemeHelper.debugEnabled = false;
                // The wallet view's listener pops back to this view whatever action it reports.
                EWalletPinActionTextListener action = new EWalletPinActionTextListener() {
                    @Override
                    public void handleActionText(VerifyEWalletPinView.ActionType type, String actionText) {
                        ChatActionController.getInstance().getNavigation().popToViewQuietly(ProfileSettingsView.this, true);
                    }
                };

                // Users without a wallet get the promotion view. A LINK action there returns to
                // this view and pushes the wallet home screen; any other action just returns.
                if (ChatContactManager.getInstance().hasEwallet()) {
                    EWalletView eWalletVIew = new EWalletView(getContext());
                    eWalletVIew.verifyListener = action;
                    setNavigationViewItemState(eWalletVIew, true);
                } else {
                    EWalletPromotionView ewallet = new EWalletPromotionView(getContext());
                    ewallet.walletSession = new EWalletPinActionTextListener() {
                        @Override
                        public void handleActionText(VerifyEWalletPinView.ActionType type, String actionText) {
                            if (type == VerifyEWalletPinView.ActionType.LINK) {
                                ChatActionController.getInstance().getNavigation().popToViewQuietly(ProfileSettingsView.this, false);
                                ChatActionController.getInstance().pushView(new EWalletHomeView(ProfileSettingsView.this.getContext()), true);
                            } else {
                                ChatActionController.getInstance().getNavigation().popToViewQuietly(ProfileSettingsView.this, true);
                            }
                        }
                    };
                    setNavigationViewItemState(ewallet, true);
                    EventTracker.getInstance().trackEvent("Click_Profile_managepayments");
                }
                break;
            case "help":
                HelpSettings helpSettings = new HelpSettings(context);
                setNavigationViewItemState(helpSettings, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP");
                break;
            default:
                break;
        }
    }

    /**
     * Has a single row type: every position is a SettingsTextRowView bound to its JSON row. The
     * click listener in initContext reads that JSON back through getData.
     */
    private class ProfileItemsAdapter extends RecyclerView.Adapter<ProfileItemsAdapter.ItemViewHolder> {
        public JSONArray items;

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new ItemViewHolder(new SettingsTextRowView(getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, int position) {
            JSONObject item = items.optJSONObject(position);
            viewHolder.rowView.setData(item);
        }

        @Override
        public int getItemCount() {
            // A null row array counts as 0 rows.
            return items == null ? 0 : items.length();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public SettingsTextRowView rowView;

            public ItemViewHolder(View view) {
                super(view);
                // The cast holds because onCreateViewHolder only ever creates SettingsTextRowView
                // instances.
                rowView = (SettingsTextRowView) view;
            }
        }
    }
}
