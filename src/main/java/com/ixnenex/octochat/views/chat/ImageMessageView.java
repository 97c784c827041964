/*
 * Full-screen image viewer with a navigation bar, hosting a zoomable photo view inside a frame
 * that can be filled from a URL, a resource, a URI or a chat message. The URL-based setters store
 * the URL in imageUrl and call probeImage, which reloads it as a GIF with FallbackLoadListener as
 * the failure fallback. The options menu takes its entries from ChatMessageManager and dispatches
 * them in handleMenuAction, while bar buttons go through onNavBarClick to forwarding, starring or
 * the group icon picker. Setters taking a plain URL, title or resource clear message, and that
 * field decides what viewWillAppear puts in the bar.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.util.StringUtils2;
import app.json.JsonUtils;
import app.listener.MessageActionListener;
import app.error.DebugLog;
import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;
import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.octochat.views.settings.components.ProfilePhotoPicker;

import zoom.ZoomImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageMessageView extends NavBarMenuView {
    protected ZoomImageView photoView;
    protected FrameLayout imageContainer;
    protected String title;
    /**
     * Must be set before a message is shown or the menu opens, since loadActions and the message
     * branch of viewWillAppear call isChannel on it directly.
     */
    public ChatModel chatModel;
    /**
     * Null when the view shows a plain URL, resource or titled image; when set, viewWillAppear
     * shows sender and time, and the menu actions apply to it.
     */
    protected Message message;
    /**
     * Builder of the options popup last shown, kept so that a menu selection can dismiss and
     * remove it.
     */
    protected PopupFactory.PopupBuilder popup;
    public ImageCropView.CropFor cropFor;
    protected ProfilePhotoPicker.ProfilePhotoListener settingsDelegate;
    /**
     * Last URL loaded; showGroupIconPopup treats null, empty or the literal text "null" as having
     * no icon.
     */
    private String imageUrl;
    protected JSONArray actions;

    public ImageMessageView(@NonNull Context context) {
        super(context);
    }

    /**
     * Fetched again on every menu open for the current message and cached in actions; needs both
     * message and chatModel.
     */
    private JSONArray loadActions() {
        actions = ChatMessageManager.getInstance().getMediaOptions(message, chatModel.isChannel());
        return actions;
    }

    /**
     * Stores the URL, then asks ImageLoader.checkGifAsync about it; only a true result in the
     * callback triggers a second load.
     */
    private void probeImage(String imageUrl) {
        this.imageUrl = imageUrl;
        ImageLoader.checkGifAsync(imageUrl, reachable -> loadIfReachable(imageUrl, reachable));
    }

    /**
     * On a true result the scale type is reset and the URL is reloaded as a GIF, and a failed GIF
     * load then falls back through FallbackLoadListener; a false result leaves the first load in
     * place.
     */
    private void loadIfReachable(String url, boolean reachable) {
        if (reachable) {
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.loadGifWithListener(url, photoView, new FallbackLoadListener(this, url));
        }
    }

    /**
     * Tap handler for the photo: switches between bar shown with normal screen and bar hidden with
     * full screen, re-applying layout params after each switch. Nothing happens until a navigation
     * view with a bar exists.
     */
    private void toggleChrome(View view, float x, float y) {
        if (mNavigationView != null) {
            BaseView bar = mNavigationView.navBar;
            if (bar != null) {
                if (bar.isHidden()) {
                    mNavigationView.navBar.show();
                    exitFullScreen();
                    fitLayoutParams();
                } else {
                    mNavigationView.navBar.hide();
                    enterFullScreen();
                    fitLayoutParams();
                }
            }
        }
    }

    /**
     * Channel messages are shared only after ChatMessageManager.loadMedia reports back to
     * ForwardResultListener, which alerts instead if nothing loads; other chat types are shared to
     * the list straight away.
     */
    private void forwardMessage(List list) {
        if (message.getChatType().equals("channel")) {
            ChatMessageManager.getInstance().loadMedia(message, new ForwardResultListener(this, list));
        } else {
            ChatActionController.getInstance().shareMessageTo(message, list);
        }
    }

    /**
     * Points the message at the rewritten file and reloads it, passing the signature when one is
     * set; then, if the chat list view is open, the message id goes to addBlockedUser and the list
     * is told its data changed.
     */
    private void refreshImage(String localPath) {
        message.setLocalPath(localPath);
        if (message.getSignature() != null && !message.getSignature().isEmpty()) {
            ImageLoader.loadSigned(localPath, photoView, message.getSignature());
        } else {
            ImageLoader.loadWithFlag(localPath, photoView, true);
        }
        if (ChatContactManager.getInstance().chatView != null) {
            ChatContactManager.getInstance().addBlockedUser(message.getMid());
            ChatContactManager.getInstance().chatView.notifyDataSetChanged();
        }
    }

    /**
     * A null action, or a missing chatModel or message, returns without doing anything; action
     * strings not listed below are ignored.
     */
    private void handleMenuAction(String action) {
        if (action == null) return;
        if (chatModel == null || message == null) return;
        switch (action) {
            case "save_to_gallery":
                // Only channel messages are acted on here: ensureMediaLocal makes the media local
                // first, then the file is added to the gallery under the chat id.
                if (message.getChatType().equals("channel")) {
                    ChatMessageManager.getInstance().ensureMediaLocal(message, true, new MessageActionListener() {
                        @Override
                        public void onMessageChanged(Message message, boolean changed) {
                            PermissionsManager.getInstance().addImageToGalleryDefault(message.getLocalPath(), chatModel.getId());
                            ChatActionController.getInstance().showToast(localize("media_saved_to_gallery"));
                        }

                        @Override
                        public void onEmpty() {
                            App.instance.showAlertPopup(localize("download_picture_failed"));
                        }
                    });
                }
                break;
            case "set_as_profile_photo":
                String path = MessageBodyHelper.getLocalPath(message);
                String set = path;
                if (set != null && set.startsWith("/storage")) {
                    set = "file://" + set;
                }
                ChatMessageManager.getInstance().changeProfileImage(set);
                break;
            case "delete":
                // Deletes from the chat held in chatModel.mChat, with no completion listener.
                ChatMessageManager.getInstance().deleteMessage(chatModel.mChat, message, null);
                break;
            case "rotate":
                String imagePath = message.getLocalPath();
                // Rotation needs a non-empty local path and image storage access; without either,
                // the case does nothing.
                if (imagePath != null && !imagePath.isEmpty() && PermissionsManager.getInstance().hasImageStorageAccess()) {
                    Bitmap bitmap = null;
                    // Under scoped storage or for content-prefixed paths, the image is read
                    // through the content resolver; if that throws or decodes to null, decodeFile
                    // on the raw path is tried next.
                    if (MediaFileHelper.isScopedStorage() || imagePath.startsWith("content")) {
                        try {
                            InputStream inputStream = getContext().getContentResolver().openInputStream(Uri.parse(imagePath));
                            BufferedInputStream inputBuffer = new BufferedInputStream(inputStream);
                            bitmap = BitmapFactory.decodeStream(inputBuffer);
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    }
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(imagePath);
                    }
                    if (bitmap != null) {
                        bitmap = StringUtils2.rotateBitmap(bitmap, 90);
                        // A new signature from the current time is stored on the message and
                        // persisted before the file is rewritten, so later signed loads of the
                        // same path carry a different value than before.
                        long millis = System.currentTimeMillis();
                        message.setSignature(String.valueOf(millis));
                        DatabaseHub.messageRepository.updateMessage(message);
                        // Scoped storage writes JPEG back through the content resolver to the same
                        // URI and reloads via refreshImage after 250 ms; otherwise the file is
                        // overwritten in place as PNG and reloaded at once. Both keep the original
                        // path.
                        if (MediaFileHelper.isScopedStorage()) {
                            try {
                                OutputStream outputStream = getContext().getContentResolver().openOutputStream(Uri.parse(imagePath));
                                if (outputStream != null) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                    outputStream.close();
                                    postDelayed(() -> refreshImage(imagePath), 250L);
                                }
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        } else {
                            File finalFile = new File(imagePath);
                            try {
                                FileOutputStream out = new FileOutputStream(finalFile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                message.setLocalPath(finalFile.getAbsolutePath());
                                // Same list refresh as in refreshImage, done inline because this
                                // branch reloads without the signature.
                                if (ChatContactManager.getInstance().chatView != null) {
                                    ChatContactManager.getInstance().addBlockedUser(message.getMid());
                                    ChatContactManager.getInstance().chatView.notifyDataSetChanged();
                                }
                                ImageLoader.loadWithFlag(finalFile.getAbsolutePath(), photoView, true);
                            } catch (Exception e2) {
                                DebugLog.logError(e2);
                            }
                        }
                    }
                }
                break;
            case "all_media":
                ChatMessageManager.getInstance().openMediaView(chatModel);
                break;
            case "show_in_chat":
            // Both labels open the chat and scroll it to this message id.
            case "show_in_channel":
                ChatMessageManager.getInstance().openChatAndScroll(chatModel, message.getMid());
                break;
            case "share":
                // As with saving, only channel messages are handled: the media is made local, then
                // the returned message is passed to shareMessage.
                if (message.getChatType().equals("channel")) {
                    ChatMessageManager.getInstance().ensureMediaLocal(message, true, new MessageActionListener() {

                        @Override
                        public void onMessageChanged(Message message, boolean changed) {
                            shareMessage(message);
                        }

                        @Override
                        public void onEmpty() {
                            App.instance.showAlertPopup(localize("download_picture_failed"));
                        }
                    });
                }
                break;
            case "view_in_gallery":
                // Hands the stored local path to ChatMessageManager.openFile as it is.
                ChatMessageManager.getInstance().openFile(message.getLocalPath());
                break;
        }
    }

    /**
     * The star selected flag is the old favourite value, which equals the negation of the new
     * one. This matches the setStarSelected(!getFavourite()) call in viewWillAppear.
     */
    private void starMessage() {
        // Example: with favourite false, the message and ChatMessageManager both receive true, and
        // setStarSelected receives false.
        boolean favourite = message.getFavourite();
        message.setFavourite(!favourite);
        ChatMessageManager.getInstance().setMessageFavourite(message, !favourite);
        mNavigationView.setStarSelected(favourite);
    }


    /**
     * Closes the top popup, then shows a ProfilePhotoPicker for the group icon in an attachment
     * popup, wired to settingsDelegate and cropFor. The remove option is shown only when imageUrl
     * is null, empty or "null", and hidden when a URL is present.
     */
    private void showGroupIconPopup() {
        PopupOverlay.getInstance().dismissTopPopup();
        ProfilePhotoPicker picker = new ProfilePhotoPicker(getContext());
        picker.profile = new Profile();
        picker.mNavigationView = mNavigationView;
        picker.listener = settingsDelegate;
        picker.fromProfileSettings = true;
        picker.cropFor = cropFor;
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "target", "group_icon");
        picker.setData(data);
        picker.setTitle(localize("group_icon"));
        if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equalsIgnoreCase("null")) {
            picker.setRemoveVisible(true);
        } else {
            picker.setRemoveVisible(false);
        }
        PopupFactory.PopupBuilder builder = PopupFactory.create(getContext());
        builder.setContent(picker);
        PopupOverlay.getInstance().showAttachment(builder.build());
    }

    /**
     * Builds the view tree: a frame container holding the zoomable photo view, zoom limited to 1
     * to 20 with a medium scale of 10, a tap handler that toggles the bar, and a black background.
     * fitLayoutParams runs last because it sets params on both photoView and imageContainer, which
     * must already exist.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        imageContainer = new FrameLayout(context);

        addView(imageContainer);
        photoView = new ZoomImageView(context, null);
        photoView.setMaximumScale(20f);
        photoView.setMediumScale(10);
        photoView.setMinimumScale(1.0f);
        photoView.setZoomable(true);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setOnViewTapListener((view, x, y) -> toggleChrome(view, x, y));
        this.setBackgroundColor(Color.BLACK);
        imageContainer.addView(photoView);
        fitLayoutParams();
    }


    @Override
    protected void showPopupMenu() {
        MessageOptionsView options = new MessageOptionsView(getContext());
        options.setDataSource(loadActions());
        options.listener = new MessageOptionsView.OptionSelectedListener() {
            @Override
            public void onOptionSelected(String action, JSONObject item) {
                // The popup is removed from the overlay only after its dismiss animation ends,
                // while the action itself runs at once without waiting.
                if (popup != null) {
                    popup.dismiss(new PopupFactory.PopupAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            PopupOverlay.getInstance().removePopup(popup);
                        }
                    });
                }
                handleMenuAction(action);
            }
        };
        // popup is assigned before the popup is shown, so by the time any option can be chosen the
        // listener sees this builder.
        popup = new PopupFactory.PopupBuilder(getContext());
        popup.setContent(options);
        PopupOverlay.getInstance().showAttachment(popup.build());
    }

    @Override
    public void onNavBarClick(int code, JSONObject data) {
        super.onNavBarClick(code, data);
        // 13: edit group icon, 16: forward, 18: star
        if (code == 13) {
            showGroupIconPopup();
        } else if (code == 16) {
            // Forwarding opens a contacts chooser whose selected list goes to forwardMessage;
            // without a message the button does nothing.
            if (message != null) {
                ChatView2 cView = new ChatView2(getContext());
                cView.setTitle(localize("forward_to"));
                cView.setContactsSource(true);
                cView.selectionListener = list -> forwardMessage(list);
                setNavigationViewItemState(cView, true);
            }
        } else if (code == 18) {
            starMessage();
        }
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        mNavigationView.getTitleLabel().setTextColor(Color.WHITE);
        mNavigationView.setNavigationBarBackgroundColor(getColor("player_overlay"));
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Photo and container both fill the parent in every state; this runs again on each full-screen
     * toggle.
     */
    protected void fitLayoutParams() {
        int navBarHeight = dpToPx(56);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        photoView.setLayoutParams(imageParams);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageContainer.setLayoutParams(containerParams);
    }

    /**
     * Clearing message hides sender details in viewWillAppear; imageUrl is left as it was and no
     * GIF probe runs.
     */
    public void setImageResource(int imgRes) {
        message = null;
        photoView.setImageResource(imgRes);
    }

    /**
     * Unlike the other setters, this leaves message, title and imageUrl untouched and runs no
     * probe.
     */
    public void setImageURI(Uri imgUri) {
        photoView.setImageURI(imgUri);
    }

    /**
     * Loads the URL straight away; probeImage may reload it as a GIF once its check returns.
     */
    public void setImageUrl(String imgUrl) {
        message = null;
        imageUrl = imgUrl;
        ImageLoader.loadWithFlag(imgUrl, photoView, true);
        probeImage(imgUrl);
    }

    /**
     * For the model-layer message, its original database message drives the menu and bar, while
     * the image comes from the model's URL with the photo view at least screen width.
     */
    public void setMessage(com.ixnenex.octochat.model.Message dbMessage) {
        if (dbMessage == null) return;
        message = dbMessage.getOriginalDbMessage();
        String imgUrl = dbMessage.getImageUrl();
        imageUrl = imgUrl;
        photoView.setMinimumWidth(getScreenWidth());
        ImageLoader.loadWithFlag(imgUrl, photoView, true);
        probeImage(imgUrl);
    }

    /**
     * With message cleared, viewWillAppear shows this title unless chatModel is a channel, which
     * takes precedence.
     */
    public void setTitle(String imgTitle) {
        message = null;
        title = imgTitle;
    }

    public void showImage(String imgUrl, String imgTitle) {
        message = null;
        title = imgTitle;
        imageUrl = imgUrl;
        ImageLoader.loadWithFlag(imgUrl, photoView, true);
        probeImage(imgUrl);
    }

    /**
     * A non-null delegate adds the edit button in the titled layout of viewWillAppear and is
     * handed to the group icon picker.
     */
    public void setSettingsDelegate(ProfilePhotoPicker.ProfilePhotoListener settingsDelegate) {
        this.settingsDelegate = settingsDelegate;
    }

    @Override
    public void viewWillAppear(Boolean shouldAnimated) {
        super.viewWillAppear(shouldAnimated);
        exitFullScreen();
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setBackButtonTint(-1);
        mNavigationView.setNavigationBarBackgroundColor(getColor("player_overlay"));
        if (message != null) {
            ChatModel cModel = new ChatModel();
            // message time is divided by 1000 before being used as milliseconds
            Date date = new Date(Long.parseLong(message.getMsgTime()) / 1000);
            String time = cModel.getDate(date);
            Contact sender = MessageBodyHelper.resolveSender(message);
            // Channel messages show the channel title with the time and verified flag; a null
            // channel leaves the title unset.
            if (chatModel.isChannel()) {
                ChannelChat channel = (ChannelChat) chatModel.mChat;
                if (channel != null) {
                    String title = channel.getTitle();
                    mNavigationView.setNavBarItemsFlag(title, time, channel.isVerified());
                }
            } else {
                String name;
                // A missing sender or the current user is shown as the localized "you" label.
                if (sender == null || ChatContactManager.getInstance().isCurrentUser(sender)) {
                    name = localize("you");
                } else {
                    String strNumber = MessageHelper.stripDomain(sender.getId());
                    name = ContactDisplay.getDisplayName(sender);
                    // When the contact name is empty or only the stripped id, the number comes
                    // from the contact, then Core by username, then the message body, with the
                    // first non-empty one used; it is passed with the id to getDisplayName.
                    if (StringHelper.isNullOrEmptyString(name) || name.equals(strNumber)) {
                        String number = sender.getPhoneNumber();
                        if (number == null || number.isEmpty()) {
                            number = Core.INSTANCE.getPhoneNumberWithUsername(strNumber);
                        }
                        if (number == null || number.isEmpty()) {
                            number = MessageBodyHelper.getMobileNumber(message);
                        }
                        name = ChatContactManager.getInstance().getDisplayName(number, sender.getId());
                    }
                }
                mNavigationView.setNavBarItems(name, time);
            }
            mNavigationView.showExtraButton();
            // The forward button and the star with its favourite state apply only to non-channel messages.
            if (!message.isChannelMessage()) {
                mNavigationView.showForwardButton();
                mNavigationView.showStarButtonAt(dpToPx(88));
                mNavigationView.setStarSelected(!message.getFavourite());
            }
        } else if (chatModel != null && chatModel.isChannel()) {
            ChannelChat channel = (ChannelChat) chatModel.mChat;
            if (channel != null) {
                mNavigationView.setNavBarItemsFlag(channel.getTitle(), "", channel.isVerified());
            }
        } else if (title != null) {
            mNavigationView.setColoredTitle(title, -1);
            mNavigationView.alignTitleStart(true);
            if (settingsDelegate != null) {
                mNavigationView.showSettingsButtonAt(dpToPx(8), ThemeHelper.getThemedIcon("profile_edit_icon"));
                mNavigationView.setSettingsButtonTint(-1);
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean shouldAnimated) {
        // Leaving full screen here means a hidden bar from a tap does not stay in effect after
        // this view goes away.
        super.viewWillDisappear(shouldAnimated);
        exitFullScreen();
    }

    /**
     * Channel messages load from the file URL in the message body instead of the local path; a
     * non-empty signature selects the signed loader, otherwise the GIF loader without a listener
     * is used, and probeImage follows either way.
     */
    public void setMessage(Message chatMessage) {
        if (chatMessage == null) {
            return;
        }
        message = chatMessage;
        String imgUrl = message.getLocalPath();
        if (message.isChannelMessage()) {
            imgUrl = MessageBodyHelper.getFileUrl(message);
        }
        imageUrl = imgUrl;
        photoView.setMinimumWidth(getScreenWidth());
        if (message.getSignature() != null && !message.getSignature().isEmpty()) {
            ImageLoader.loadSigned(imgUrl, photoView, message.getSignature());
        } else {
            ImageLoader.loadGifNoListener(imgUrl, photoView);
        }
        probeImage(imgUrl);
    }

    /**
     * Builds an ACTION_SEND chooser for the message's media. For video, a non-empty original path
     * from VideoUploadManager replaces the local path. A null path sends nothing.
     */
    public void shareMessage(Message chatMessage) {
        if (chatMessage == null) return;
        String imagePath = chatMessage.getLocalPath();
        if ("video".equals(chatMessage.getMsgType())) {
            String output = VideoUploadManager.getInstance().findOriginalPath(imagePath);
            if (!StringHelper.isNullOrEmptyString(output)) {
                imagePath = output;
            }
        }
        String aType = MediaTransfer.getMimeType(imagePath);
        if (imagePath != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            File file = new File(imagePath);
            // An existing file is sent as a file URI; any other string, such as a content URI, is
            // parsed as given.
            if (file.exists()) {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
            }
            // A missing or empty MIME type falls back to image/jpeg.
            share.setType(aType == null || aType.isEmpty() ? "image/jpeg" : aType);
            // Only image and video messages carry a non-empty caption, which is put in a "caption"
            // extra.
            if ("image".equals(chatMessage.getMsgType()) || "video".equals(chatMessage.getMsgType())) {
                String caption = MessageBodyHelper.getCaption(chatMessage);
                if (!StringHelper.isNullOrEmptyString(caption)) {
                    share.putExtra("caption", caption);
                }
            }
            getContext().startActivity(Intent.createChooser(share, localize("send")));
        }
    }
}
