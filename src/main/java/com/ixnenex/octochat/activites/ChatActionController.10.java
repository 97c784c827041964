package com.ixnenex.octochat.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.PopupWindow;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.tasks.Task;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.model.Poll;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;
import com.ixnenex.octochat.views.chat.polls.PollChatView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.WallpaperGridView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;
import com.ixnenex.octochat.views.vip.VipPlansView;
import com.ixnenex.utils.MessageHelper;

import actions.PendingAction;
import analytics.EventTracker;
import editor.ImageEditView;
import app.editor.StickerPopup;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.LifecycleListener;
import app.listener.PermissionCallback;
import app.service.message.ServiceMessages;
import app.config.ThemeHelper;
import app.util.CommonUtils;
import app.util.Logger2;
import web.BaseWebPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActionController {

    private static final String TAG = ChatActionController.class.getSimpleName();

    private StickerPopup dialog;
    private PopupWindow popupWindow;
    private ChatModel chatModel;
    private Handler handler;

    private BottomSheetDialog mBottomSheet;
    public AChat chat;
    public String text;
    public Date date;

    MainActivity activity;
    private ChatView chatView;
    PopupFactory.PopupBuilder popup;
    ChatProfileView chatProfileView;
    boolean pendingUpdate = false;

    private boolean forceReload;
    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();

    private void showCallScreen(Call call) {
        activity.callManager.showCall(call);
    }
    
    public interface JsonResultCallback {
        void onObjectResult(JSONObject o);

        void onArrayResult(JSONArray array);
    }

    public void goBack() {
        if (activity != null) {
            activity.handleBack();
        }
    }

    public void showPlansDialog(final List<JSONObject> plans, boolean animate) {
        // On API 24 (N) and above the terms view replaces the bottom sheet and reopens the plans
        // when closed; below that the current popup is removed and re-attached when the terms view
        // closes.
        final boolean useDialog = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        VipPlansView view = new VipPlansView(activity);
        view.setListOfPlans(plans);
        view.setDelegate(new LifecycleListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                TermsPrivacyView privacySettingsView = new TermsPrivacyView(activity);
                if (useDialog) {
                    privacySettingsView.setCloseDelegate(() -> {
                        // Reopens without animation so returning from the terms view does not
                        // replay the entry animation.
                        showPlansDialog(plans, false);
                    });
                    // Assumes mBottomSheet is set; it is dismissed before the terms view is pushed
                    // so the two do not stack.
                    mBottomSheet.dismiss();
                } else {
                    PopupOverlay.getInstance().removePopup(popup);
                    privacySettingsView.setCloseDelegate(() -> PopupOverlay.getInstance().showAttachment(popup));
                }
                showView(privacySettingsView, true);
            }

            @Override
            public void onClose() {
                dismissSheet();
            }
        });
        showBottomSheet(view, null, animate);
    }

    /**
     * Decides whether to show or hide notification navBar
     */
    public void showNotificationBar(boolean shouldShow, boolean isAnimated) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.setNavBarVisible(shouldShow, isAnimated);
        } else {
            Logger2.debug(TAG, "goCalls:showNotificationBar null Activity or NavigationView!");
        }
    }

    /**
     * Opens the camera unless a video call is using it
     */
    public void openCamera(final JsonResultCallback callback, boolean useFrontCamera, boolean videoAllowed, String chatId, boolean isFromChatVideo) {
        // Any video conference call blocks the camera; the callback is never invoked in that case,
        // so callers must not wait on it.
        if (App.instance.conferenceCallActivity != null && App.instance.conferenceCallActivity.callView != null
                && App.instance.conferenceCallActivity.callView.isVideoCall()) {
            getInstance().showToast(ThemeHelper.getString("unable_use_camera_during_video_call"));
            return;
        }
        // The callback is kept on App so the camera result can be delivered after permission and
        // capture flows finish.
        App.instance.callHandler = callback;
        startCamera(callback, useFrontCamera, videoAllowed, chatId, isFromChatVideo);
    }

    public void openDefaultCamera() {
        openCamera(null, false, false, "", false);
    }

    public void openCameraFor(JsonResultCallback callback) {
        openCamera(callback, false, false, "", false);
    }

    public void requestCamera(JsonResultCallback callback, boolean useFrontCamera, boolean showBack, String chatId, boolean isGroup, int width, int height) {
        listener = callback;
        PermissionsManager.getInstance().requestCameraAccess(false, useFrontCamera, showBack, chatId, isGroup, width, height);
    }

    public void openPollForMessage(Message message, ChatModel model) {
        if (activity == null) {
            return;
        }
        // The poll view is only opened while a popup is showing; otherwise the call does nothing.
        if (!isPopupShowing()) {
            return;
        }
        PollChatView pollChatView = new PollChatView(activity);
        pollChatView.setCurrentChat(ChatManager.getInstance().getChat(message.getChatUser()));
        pollChatView.setChatModel(model);
        pollChatView.setMessage(message);
        activity.pushView(pollChatView, true);
    }

    public void archiveChat(AChat chat, boolean active) {
        // The chat is marked archived and the service is notified before local pin and list state
        // are updated.
        chat.setIsArchived(true);
        BusSingleton.INSTANCE.postAction(ServiceMessages.archiveChat(chat));

        // A pinned chat is unpinned first; channels also have their channel pin toggled, which
        // assumes the channel pin matches the chat pin.
        if (ChatManager.getInstance().isPinned2(chat.getId())) {
            ChatManager.getInstance().unpinChat(chat.getId());

            if (chat instanceof ChannelChat) {
                ChatManager.getInstance().togglePinChannel(chat);
            }
        }

        // Both channel and bot archive calls run for every chat type; the generic archive is
        // skipped only for bots.
        ChatManager.getInstance().archiveChannel(chat);
        ChatManager.getInstance().archiveBot(chat);

        if (!(chat instanceof BotChat)) {
            ChatManager.getInstance().archiveChat(chat);
        }

        if (active) {
            ChatManager.getInstance().refreshChatsView();
        }
        String contact = CommonUtils.normalizeContact(chat.getId());
        // Tracking runs only when the id normalises to a non-empty contact.
        if (!contact.isEmpty()) {

            String phoneNumber = "N/A";
            String userName = "N/A";

            if (chat instanceof GroupChat) {
                phoneNumber = "N/A";
                // For groups the tracked name is the id part before the first "@"; for example
                // "team42@host" gives "team42".
                userName = chat.getId().split("@")[0];
            } else if (chat instanceof ChannelChat) {
                phoneNumber = "N/A";
                userName = chat.getId();
            } else if (chat instanceof BotChat) {
                phoneNumber = "N/A";
                userName = chat.getId();
            } else {
                // Plain chats report the contact's phone number, or "N/A" when no contact is
                // attached; the username stays "N/A".
                if (((Chat)chat).getContact() != null) {
                    phoneNumber = ((Chat)chat).getContact().getPhoneNumber();
                }
            }

            EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_ARCHEIVE_CHAT", phoneNumber, new String[]{userName}, MessageHelper.getChatTypeName(chat));

        }
    }

    public void openPoll(Poll poll, ChatModel model) {
        if (activity == null) {
            return;
        }
        if (!isPopupShowing()) {
            return;
        }
        PollChatView pollChatView = new PollChatView(activity);
        pollChatView.setCurrentChat(ChatManager.getInstance().getChat(poll.getGroupID()));
        pollChatView.setChatModel(model);
        pollChatView.setPoll(poll);
        activity.pushView(pollChatView, true);
    }

    protected boolean isActive;

    /**
     * Shows the view in a full-screen popup over the container and returns the view it was
     * shown over, or null if it was not shown.
     */
    public View showOverlayPopup(final View popupView, View containerView, LayoutParams params, boolean active, boolean forceShow, PopupOverlay.OverlayCallback callback) {
        // Returns null without showing anything when either view is null or the container is not
        // VISIBLE, so callers must treat null as "nothing shown".
        if (popupView == null || containerView == null) {
            return null;
        }
        if (containerView.getVisibility() != View.VISIBLE) {
            return null;
        }
        CommonUtils.getDisplayMetrics2();
        int popupSize = CommonUtils.dpIntToPx(250);
        // Stored so isOverlayActive can tell an "active" overlay from a passive one while the
        // window is showing.
        isActive = active;
        Context context = App.instance.getApplicationContext();
        FrameLayout popupContainer = new FrameLayout(context);
        popupContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        popupContainer.setBackgroundColor(ThemeHelper.getColorId("player_overlay"));
        popupContainer.addView(popupView);
        // A tap anywhere on the full-screen container, including the dimmed area around the popup
        // view, dismisses the popup with the same active flag and callback.
        popupContainer.setOnClickListener(v -> dismissPopup(active, callback, v));
        if (params != null) {
            popupView.setLayoutParams(params);
        } else {
            // Without explicit params the popup view is 250dp wide, height wraps its content, and
            // it is centred in the overlay.
            LayoutParams layDefault = new LayoutParams(popupSize, LayoutParams.WRAP_CONTENT);
            layDefault.gravity = Gravity.CENTER;
            popupView.setLayoutParams(layDefault);
        }
        // Replaces any earlier PopupWindow reference without dismissing it, so isOverlayActive
        // only reflects the most recent overlay. The final true makes the window focusable so it
        // takes touch and back input.
        popupWindow = new PopupWindow(popupContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        View parentView = null;
        // With forceShow the popup is anchored to the container even if its activity is not
        // visible; otherwise it falls back to the main activity's content layout.
        if (forceShow) {
            popupWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);
            parentView = containerView;
        } else {
            // The cast assumes the container's context is a BaseActivity; a view inflated with any
            // other context throws ClassCastException here.
            if (App.instance != null && App.instance.isActivityVisible((BaseActivity) containerView.getContext())) {
                popupWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);
                parentView = containerView;
            } else if (App.instance != null && App.instance.mainActivity != null) {
                popupWindow.showAtLocation(App.instance.mainActivity.contentLayout, Gravity.CENTER, 0, 0);
                parentView = App.instance.mainActivity.contentLayout;
            }
        }
        return parentView;
    }

    /**
     * True only while the last window created by showOverlayPopup is still showing and was opened
     * with active set.
     */
    public boolean isOverlayActive() {
        return popupWindow != null && popupWindow.isShowing() && isActive;
    }

    public void openWallpaperGallery() {
        WallpaperGridView settingsView = new WallpaperGridView(activity);
        settingsView.dismissNavigation();
        settingsView.selectionCallback = new GalleryView.SelectionCallback() {
            @Override
            public void onImageSelected(JSONObject data) {
                // The selected path is turned into a file URI string, and that value is both saved
                // and sent with the UPDATE_WALLPAPER event so listeners get the same value.
                String result = Uri.fromFile(ServiceManager.getInstance().fileManager.getFile(data.optString("path"))).toString();
                saveWallpaper("gallery", result);
                JSONObject dataObject = new JSONObject();
                JsonUtils.putString(dataObject, "type", "gallery");
                JsonUtils.putString(dataObject, "value", result);
                App.instance.logMissedCallEvent("Change_Wallpaper");
                NotificationHub.dispatch("UPDATE_WALLPAPER", dataObject);
                showToast(ThemeHelper.getString("wallpaper_set"));

                EventTracker.getInstance().trackEvent("SET_WALLPAPER_LIBRARY");
            }

            @Override
            public void onImagesSelected(JSONArray data) {

            }
        };
        activity.pushView(settingsView, true);
    }

    public ProfileSettingsView getSettingsView() {
        if (activity == null) {
            return null;
        }
        // The profile settings view is created once and cached on the activity, so later calls
        // reuse the same instance.
        if (activity.profileView == null) {
            activity.profileView = new ProfileSettingsView(activity);
        }
        return activity.profileView;
    }

    protected ChatView openChannelChat(Object chat, String chatId, String chatName, int followers, ChatView.CloseDelegate closeDelegate) {
        if (activity == null) {
            return null;
        }
        ChannelChatView chatView = new ChannelChatView(activity);
        chatView.mCloseDelegate = closeDelegate;

        // The chat's message notification is cleared as soon as the view opens.
        ETNotificationManager.INSTANCE.removeMessageNotification(chatId);

        if (chat instanceof ChannelChat) {
            ChannelChat channelChat = ((ChannelChat) chat);
            Channel channel = channelChat.getChannel();
            if (channel != null) {
                // A follower count from 0 to 3 marks the channel as joined (1); any other value,
                // including negatives, marks it as not joined (0).
                if (followers >= 0 && followers <= 3) {
                    channel.setIsJoined(1);
                } else {
                    channel.setIsJoined(0);
                }
            }

            // Mute state is copied from the stored channel, but only ever turned on here; an
            // unmuted stored channel leaves the current flag unchanged.
            Channel dbChannel = ServiceManager.getInstance().channelManager.getChannel(chatId);
            if (dbChannel != null) {
                Logger2.debug("CHANNELS_TAG", "openChannelChat:channelName:" + dbChannel.getName());

                if (dbChannel.isMuted() == 1) {
                    channelChat.setMute(true);
                }
            }

        }

        // The cast requires chat to be an AChat even though the parameter is Object; anything else
        // throws ClassCastException.
        chatView.setChat((AChat) chat);

        Logger2.debug("CHANNELS_TAG", "openChannelChat:calling prepareForMessages");
        // Messages are prepared before the view is pushed so it shows content when it appears.
        chatView.prepareForMessages();

        activity.pushView(chatView, true);
        // The opened view is kept so later calls through getChatView reach the current chat.
        this.chatView = chatView;
        EventTracker.getInstance().trackEventWithParams("CLICK_CHATS_OPEN_CHANNEL", new String[]{chatId});
        return this.chatView;
    }

    /**
     * Opens custom view with data in JSON
     */
    public void showDataView(final JSONObject o, String type) {
        if (activity == null) {
            return;
        }
        // Data is set after the page is pushed, so setData runs on a page already attached to the
        // activity.
        BaseWebPage v = new BaseWebPage(activity);
        v.setSource(type);
        activity.pushView(v, true);
        v.setData(o);
    }

    final void forwardToContacts(final Message message, final List<Contact> contacts, final String mediaType, final String data, final boolean existing, final AChat chat, final boolean isForwarding) {
    sendMessageToContacts(message, contacts, mediaType, data, existing, chat, isForwarding, true, null, null);
}

    public void sendMessagesWithType(final List<Message> messages, final List<Contact> forwardTo, String mediaType) {
    sendMessagesToContacts(messages, forwardTo, false, mediaType);
}

    public void sendMessages(final List<Message> messages, final List<Contact> forwardTo) {
        sendMessagesToContacts(messages, forwardTo, false, "");
    }

    private void updateChatsList(List pChatsList) {

        runOnMainThread(() -> {
            refreshChatsList(pChatsList);
        });
    }

    private void postJsonResult(JSONObject responseJson, String threadId, String requestId) {

        runOnMainThread(() -> {
            sendJsonResult(responseJson, threadId);
        });
    }

    private void postSupportData(JSONObject dataObject, String eventType, String eventId) {
        runOnMainThread(() -> {
            openSupportData(dataObject, eventType);
        });
    }

    private static void openSupportData(JSONObject obj, String type) {
        getInstance().showSupportData(obj, type);
    }

    private static void noOp() {
    }

    private static void hideLoader() {
        LoaderPopupView.getInstance().hide();
    }

    public MainActivity getActivity() {
        return activity;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    protected boolean isReadOnly;
    protected JsonResultCallback listener;

    private void onAudioPermissionResult(boolean allow) {
        if (allow) {
            activity.openAudioPicker();
        }
    }

    private void onBottomSheetShown(BaseView view, int width, DialogInterface dialogInterface) {
        // Only on tablets the sheet window is resized to the given width at full height; phones
        // keep the default sheet layout.
        if (view.isTablet()) {
            mBottomSheet.getWindow().setLayout(width, LayoutParams.MATCH_PARENT);
        }
    }

    private static void pushMessageToView(ChatView chatView, ChatModel chatModel, Message message) {
        // A null chat view makes this a no-op; chatModel is not checked for null.
        if (chatView != null) {
            chatView.pushMessage(chatModel.mChat, message, false);
        }
    }

    private static void startTaskManager() {
        ServiceManager.getInstance().taskManager.execute();
    }

    private void removeCurrentPopup() {
        PopupOverlay.getInstance().removePopup(popup);
    }

    private void closeCurrentPopup() {
        PopupOverlay.getInstance().removePopup(popup);
    }

    private void hideCurrentPopup() {
        PopupOverlay.getInstance().removePopup(popup);
    }

    private static void removePopupItem(PopupFactory.PopupBuilder item) {
        PopupOverlay.getInstance().removePopup(item);
    }

    private static void closePopupItem(PopupFactory.PopupBuilder item) {
        PopupOverlay.getInstance().removePopup(item);
    }

    private void onPendingAction(PendingAction action) {
        // The pending action runs when the current popup is dismissed, not right away; popup must
        // already be set.
        popup.setDismissAction(() -> handlePendingAction(action));
    }

    public static void forwardNext(ChatActionController controller, Contact contact, int index, List list, String mediaType, Message[] messages,
            AtomicReference reference, AChat chat) {
        controller.forwardMessages(contact, index, list, mediaType, messages, reference, chat);
    }

    private static void onTaskComplete(Task task) {
    }

    private static void onPermissionRequestResult(Object result) {
        // A non-null result must be a String or the cast throws; null is passed on as null.
        PermissionsManager.getInstance().handleRequestResult(result == null ? null : (String) result);
    }

    public void shareMessageTo(final Message message, final List<Contact> forwardTo) {
        shareMessage(message, forwardTo, "");
    }

    public void openChat(Object chat) {
        openChatWithOptions(chat, null, false);
    }

    public ChatView openChatWithDelegate(Object chat, ChatView.CloseDelegate closeDelegate) {
        return openChatWithOptions(chat, closeDelegate, false);
    }

    public ChatView openChatWithOptions(Object chat, ChatView.CloseDelegate closeDelegate, boolean auto) {
        return openChatView(chat, closeDelegate, auto, null);
    }

    public void toggleChatViewOn() {
        toggleChatView(true);
    }

    public void showNotEnoughCredit(String title, String message, PopupFactory.PopupListener2 listener) {
        showNotEnoughCreditPopup(title, message, listener, null);
    }

    public void showPopupMessage(String title, String message) {
        showNotEnoughCredit(title, message, null);
    }

    public PopupFactory.PopupItem showPopupWithButtons(String message, String hint, String value, PopupFactory.PopupListener2 listener) {
        return showPopupDialog(message, null, hint, value, listener);
    }

    public PopupFactory.PopupItem showOkPopup(String title) {
        return showPopupWithButtons(title, ThemeHelper.getString("okay").toUpperCase(), null, null);
    }

    public void showContinuePopup(String title, String message, PopupFactory.PopupListener2 listener) {
        showPopup(title, message, ThemeHelper.getString("cancel"), ThemeHelper.getString("continue").toUpperCase(), listener);
    }

    public void startCamera(ChatActionController.JsonResultCallback listener, boolean useFrontCamera, boolean showBack, String chatId, boolean isGroup) {
        requestCamera(listener, useFrontCamera, showBack, chatId, isGroup, 0, 0);
    }

    public void requestPhoneStatePermission(Object o, boolean initial, PopupFactory.PopupListener2 listener) {
        PermissionsManager.getInstance().requestPhoneStateDefault(activity, o, initial, new PermissionCallback() {
            @Override
            public void onResult(boolean isSupported) {
                // Record-audio permission is requested only after phone-state access is granted;
                // denial ends the chain with no callback to the listener.
                if (isSupported) {
                    requestRecordAudioPermission(o, initial, listener);
                }
            }
        });
    }

    protected void showBlockDialog(Object chat) {
        showBlockContactDialog(chat, false, null, null, null, false);
    }

    public void showBlockDialogFor(Object chat, boolean block, View anchorView, String header, String message) {
        showBlockContactDialog(chat, block, anchorView, header, message, false);
    }

    public void unarchive(AChat chat) {
        unarchiveChat(chat, true);
    }

    public void openLink(String url) {
        openExternalLink(url, true);
    }

    public void setNotificationBarVisible(boolean hidden) {
        showNotificationBar(hidden, false);
    }

    public void closeHost(Context context) {
        runOnMainThread(()-> closeHostIfNeeded(context));
    }

    /**
     * Opens the crop screen for the image without a fixed size
     */
    public void cropImage(Uri imageUri, ImageCropView.CropFor cropFor, GalleryView.SelectionCallback callback) {
        showImageCrop(imageUri, cropFor, 0, 0, callback);
    }

    public void editImage(Uri imageUri, ImageCropView.CropFor cropFor, ImageEditView.ResultListener callback) {
        showImageEdit(imageUri, cropFor, 0, 0, callback);
    }

    public void showConfirm(String title, String message, String hint, PopupFactory.PopupListener2 listener) {
        showConfirmPopup(title, message, hint, true, listener);
    }

    public void showConfirmMessage(String title, String message) {
        showConfirm(title, message, "", null);
    }

    public void dismissDialog() {
        // Throws if no sticker dialog has been assigned.
        dialog.dismiss();
    }

    public boolean confirmDeleteGroup(ChatModel chatModel, Context context, View v) {
        return showDeleteGroupDialog(chatModel, context, v, false, null);
    }

    public BottomSheetDialog getBottomSheet() {
        return mBottomSheet;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    protected boolean busy = false;

    public boolean isLaunching() {
        return activity != null && activity.isLaunching;
    }

    public boolean isBusy() {
        return busy;
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    public void requestContacts(PopupFactory.PopupListener2 listener) {
        requestContactsPermission(false, listener);
    }

    public void onContactSelected(Contact contact, String phone) {

    }

    public void handleCall(Call call) {
    }

    public boolean isLoggedIn() {
        return Core.INSTANCE.isLoggedIn();
    }

    public void requestAllChats() {
        BusSingleton.INSTANCE.postAction(ServiceMessages.getAllChats());
    }

    public boolean isTabBarVisible() {
        // Assumes tabBar is set whenever activity is non-null.
        return activity != null && !activity.tabBar.isHidden();
    }

    public boolean isAndroid10OrHigher() {
        // API level 29 is Android 10.
        return Build.VERSION.SDK_INT >= 29;
    }

    public boolean isAppVisible() {
        return App.instance.isAppVisible();
    }

    public void archive(AChat chat) {
        archiveChat(chat, true);
    }

    public void showGoServices(JSONObject data) {
        showGoServicesView(data, null);
    }

    public void showInfoMessage(String message) {
        showInfo(message, null);
    }

    public ChatModel.MessageType getMessageType(String path) {
        // Only the first element of the resolved pair is returned, cast to a MessageType.
        return (ChatModel.MessageType) resolveMessageType(path).first;
    }

    public void shareInvite(String data) {
        shareInvitation(data, ThemeHelper.getString("invitation_message"));
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void setChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }

    public void refreshMainViewLater() {
        runOnMainThread(() -> refreshMainView());
    }

    public void scheduleRefresh() {
        runOnMainThread(() -> performDeferredUpdate());
    }

    public ChatView getChatView() {
        return chatView;
    }

    /**
     * Shows the view in a popup over the container
     */
    public void showOverlayView(View popup, View containerView, FrameLayout.LayoutParams params) {
        showOverlay(popup, containerView, params, false);
    }

    /**
     * Shows the view in a popup over the container
     */
    public View showOverlay(View popup, View containerView, FrameLayout.LayoutParams params, boolean active) {
        return showOverlayPopup(popup, containerView, params, active, false, null);
    }

    /**
     * Shows the popup item over the container
     */
    public void showPopupItem(PopupFactory.PopupItem testView, View containerView) {
        showOverlay(testView, containerView, null, false);
    }

}
