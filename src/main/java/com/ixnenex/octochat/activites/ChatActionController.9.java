package com.ixnenex.octochat.activites;

import app.editor.StickerPopup;
import app.editor.TextEditView;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import androidx.core.content.ContextCompat;

import app.util.CommonUtils;
import app.util.Logger2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.RewardEngine.overlay.PopupOverlayView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.bot.BotInfoPage;
import com.ixnenex.octochat.views.common.BottomSheetView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.PosterSheetView;
import com.ixnenex.octochat.views.common.ThemePickerView;
import com.ixnenex.octochat.views.discover.stickers.StickerShopView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.vip.VipAppIconsView;
import com.ixnenex.octochat.views.vip.VipFeaturesView;
import com.ixnenex.octochat.views.vip.VipPurchaseHandler;
import com.ixnenex.octochat.views.vip.VipView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileHelper;
import app.loader.FreePackLoader;
import app.listener.JsonArrayListener;
import app.listener.JsonResultListener;
import app.listener.LifecycleListener;
import app.listener.PermissionCallback;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import analytics.EventTracker;
import app.events2.NotificationHub;
import app.config.ThemeHelper;
import app.json.JsonUtils;
import ja.burhanrashid52.photoeditor.l_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.gochat.app.R;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Handles chat-level actions such as attachments, popups, bottom sheets, contacts and VIP screens.
 */
public class ChatActionController {

    private static final String TAG = ChatActionController.class.getSimpleName();

    MainActivity activity;
    private PopupWindow popupWindow;
    public Date date;
    public AChat chat;
    public String text;

    ChatProfileView profileView;
    PopupFactory.PopupBuilder popup;
    private BottomSheetDialog bottomSheet;
    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();
    private Handler handler;
    protected boolean busy = false;
    protected boolean paused;
    protected boolean isReadOnly;

    public JSONObject buildFileAttachment(Uri sourceUri) {
        String uri = sourceUri.toString();
        File tempFile = new File(uri);
        String filePages = MediaFileHelper.isPdf(uri) ?
                String.valueOf(MediaBitmapUtils.getPdfPageCount(sourceUri)) :
                "0";
        String fileName = null;
        String fileLength = null;

        // Content uris have no usable path, so the display name and size must be read from the
        // provider through OpenableColumns.
        if (uri.startsWith("content://")) {
            Cursor returnCursor = null;
            try {
                returnCursor = activity.getContentResolver().query(sourceUri, null, null, null, null);
                // A null cursor or an empty result leaves fileName and fileLength null, and those
                // nulls are passed on to the JSON.
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int displayNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int fileSizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    fileName = returnCursor.getString(displayNameIndex);
                    // SIZE is read as a string because the JSON field "fileSize" is a string, for
                    // example "204800" bytes.
                    fileLength = returnCursor.getString(fileSizeIndex);
                }
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        } else if (uri.startsWith("file://")) {
            fileName = tempFile.getName();
        }

        JSONObject attachFile = new JSONObject();
        JsonUtils.putString(attachFile, "path", uri);
        JsonUtils.putString(attachFile, "displayName", fileName);
        JsonUtils.putString(attachFile, "fileSize", fileLength);
        JsonUtils.putString(attachFile, "filePages", filePages);
        return attachFile;
    }

    private StickerPopup dialog;

    public void closeMainActivity() {
        if (activity != null) {
            activity.openProfileSettings();
        }
    }

    public void registerEventListeners() {
        if (activity == null) {
            return;
        }
        NotificationHub.addListener("SHOW_KEYBOARD", activity);
        NotificationHub.addListener("CLOSE_KEYBOARD", activity);
        NotificationHub.addListener("CHANGE_THEME", activity);
        NotificationHub.addListener("REQUEST_GALLERY_PERMISSION", activity);
        NotificationHub.addListener("OPEN_CAMERA", activity);
        NotificationHub.addListener("OPEN_CHAT_LIST", activity);
        NotificationHub.addListener("OPEN_CALL_LOGS", activity);
        NotificationHub.addListener("OUTGOING_AUDIO_CALL", activity);
        NotificationHub.addListener("AUDIO_CALL", activity);
        NotificationHub.addListener("VIDEO_CALL", activity);
        NotificationHub.addListener("REQUEST_CONTACTS_PERMISSION", activity);
        NotificationHub.addListener("OPEN_CHAT_BASE", activity);
        NotificationHub.addListener("OPEN_CHAT_VIEW", activity);
        NotificationHub.addListener("BLOCK_UI", activity);
        NotificationHub.addListener("HIDE_BLOCK_UI", activity);
        NotificationHub.addListener("VIEW_PROFILE_INFO", activity);
        NotificationHub.addListener("NOT_SUPPORTED_IN_THIS_VERSION", activity);
        NotificationHub.addListener("TOGGLE_BLOCK_CONTACT", activity);
        NotificationHub.addListener("UPDATE_BLOCK_STATE", activity);
        NotificationHub.addListener("INVITE_FRIEND", activity);
        NotificationHub.addListener("SET_WALLPAPER", activity);
        NotificationHub.addListener("DELETE_ACCOUNT", activity);
        NotificationHub.addListener("ADD_NEW_CONTACT", activity);
        NotificationHub.addListener("REQUEST_CAMERA_STORAGE", activity);
        NotificationHub.addListener("SHOW_CALL_BAR", activity);
        NotificationHub.addListener("HIDE_CALL_BAR", activity);
        NotificationHub.addListener("CORRUPTED_CODE", activity);
        NotificationHub.addListener("NETWORK_CHANGE", activity);
        NotificationHub.addListener("XMPP_AUTHENTICATED", activity);
        NotificationHub.addListener("NOTIFY_DEBUGGER_ENABLED", activity);
    }

    public AChat getChatAt(int position) {
        AChat result = null;
        if (activity != null && activity.chatsView != null) {
            result = activity.chatsView.getChatAt(position);
        }
        return result;
    }

    public void openSubscriptions() {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Shows a poster popup that only closes through its own close or action, or through a
     * background tap. The overlay's dismiss lock is set while it is open.
     */
    public void showDataPopup(JSONObject data, JsonResultListener listener) {

        if (activity == null) {
            return;
        }

        PopupFactory.PopupBuilder builder = new PopupFactory.PopupBuilder(activity);
        final PosterSheetView posterView = new PosterSheetView(activity);
        posterView.setData(data);
        posterView.setListener(new PosterSheetView.PosterSheetListener() {
            @Override
            public void onClose() {
                // Each exit path swaps the dismiss callback before the popup is removed, so only
                // the handler for that path runs instead of the default onPopupDismissed.
                builder.setOnDismiss(() -> removeOnClose(builder));
                if (listener != null) {
                    listener.onDismiss();
                }
                // Releases the overlay lock taken when the popup was shown. Without this the
                // overlay would stay undismissable.
                PopupOverlay.getInstance().setDismissLocked(false);
            }

            @Override
            public void onAction() {
                // The action path does not release the dismiss lock here, unlike close and
                // background tap.
                builder.setOnDismiss(() -> removeOnAction(builder));
                if (listener != null) {
                    listener.onResult(data);
                }
            }
        });
        builder.setContentView(posterView, 0, 1, FrameLayout.LayoutParams.WRAP_CONTENT);
        builder.setOnDismiss(() -> onPopupDismissed(builder));
        PopupOverlay.getInstance().showAttachment(builder.getView());
        // The lock is taken after showAttachment, so it applies to the popup just shown.
        PopupOverlay.getInstance().setDismissLocked(true);
        PopupOverlay.getInstance().setBackgroundDelegate(new PopupOverlay.BackgroundDelegate() {
            @Override
            public void onBackgroundTapped() {
                builder.setOnDismiss(() -> removeOnBackgroundTap(builder));
                if (listener != null) {
                    listener.onDismiss();
                }
                PopupOverlay.getInstance().setDismissLocked(false);
            }
        });
    }

    private static void removeOnBackgroundTap(PopupFactory.PopupBuilder builder) {
        PopupOverlay.getInstance().removePopup(builder);
    }

    private static void removeOnClose(PopupFactory.PopupBuilder builder) {
        PopupOverlay.getInstance().removePopup(builder);
    }

    private static void removeOnAction(PopupFactory.PopupBuilder builder) {
        PopupOverlay.getInstance().removePopup(builder);
    }

    public void requestInAppReview() {

        if (activity == null || !Core.INSTANCE.isInAppReviewEnabled()) {
            return;
        }

        Logger2.debug(TAG, "ask for inApp review ratings");

        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> this.launchReview(manager, task));
    }

    /**
     * Appends a message to a chat and, when the same chat is open in the ChatView, to that open
     * copy too. This keeps both message lists in step. Ids are compared without regard to case.
     */
    public void addMessageToChat(AChat chat, Message mMessage) {

        if (activity == null || activity.navigator == null) {
            return;
        }

        BaseView currentView = activity.navigator.findViewByClass(ChatView.class);
        AChat cloneChat = null;
        // find the open chat with the same id and sync its messages
        if (currentView instanceof ChatView) {
            AChat currentChat = ((ChatView) currentView).getCurrentChat();
            if (currentChat != null && currentChat.getId() != null && chat != null && currentChat.getId().equalsIgnoreCase(chat.getId())) {
                cloneChat = currentChat;
                // If the open chat holds more database messages, the passed chat adopts that
                // longer list, so the new message is added to the fuller history. After this both
                // objects may share one list.
                if (chat.getDataBaseMessages().size() < currentChat.getDataBaseMessages().size()) {
                    chat.setDataBaseMessages(currentChat.getDataBaseMessages());
                }
            }
        }
        //Add message to chat object
        if (chat != null) {
            List<Message> messages = chat.getDataBaseMessages();
            // A null message list is replaced by a new one. setDataBaseMessages below stores it on
            // the chat.
            messages = messages == null ? new ArrayList<>() : messages;
            // Duplicate messages, as judged by Message.equals, are skipped. This matters because
            // both chats may share one list after the sync above.
            if (!messages.contains(mMessage)) {
                messages.add(mMessage);
                chat.setDataBaseMessages(messages);
            }
        }
        // Add message to cloned chat messages
        if (cloneChat != null) {
            List<Message> clonedMessages = cloneChat.getDataBaseMessages();
            clonedMessages = clonedMessages == null ? new ArrayList<>() : clonedMessages;
            if (!clonedMessages.contains(mMessage)) {
                clonedMessages.add(mMessage);
                cloneChat.setDataBaseMessages(clonedMessages);
            }
        }
    }

    public String getCurrentChatId() {
        if (activity == null) {
            return null;
        }
        return activity.chatsView.currentTab;
    }

    public void showVipPopup() {
        pushView(new VipAppIconsView(activity), true);
    }

    /**
     * Marks the controller busy while the sticker popup is open. Nothing shown here clears the
     * flag.
     */
    public void startSession(Context context, StickerPopup.BitmapCallback callback) {
        dialog = new StickerPopup(context, callback);
        dialog.show();
        busy = true;
    }

    /**
     * Looks up the chat by id. If it is not known, a placeholder is built whose type is chosen by
     * the id: ids containing "mix" become a GroupChat, all others a Chat. Null or empty ids are
     * ignored.
     */
    protected void addMessageToChatById(String chatId, Message message) {
        if (chatId == null || chatId.isEmpty()) {
            return;
        }
        AChat chat = ChatManager.getInstance().getChat(chatId);
        if (chat == null) {
            if (chatId.contains("mix")) {
                chat = new GroupChat();
            } else {
                chat = new Chat();
            }
            chat.setId(chatId);
        }
        addMessageToChat(chat, message);
    }

    public ChatBaseView getChatListView() {
        if (activity == null) {
            return null;
        }
        return activity.chatsView;
    }

    /**
     * Opens another installed app by package name. If the package has no launch intent, nothing
     * happens. If starting it throws, a retry toast is shown.
     */
    public void launchExternalApp(String packageName) {
        try {
            if (activity != null) {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // We found the activity now start the activity
                    activity.startActivity(intent);
                }
            }
        } catch (Exception e) {
            showToast(ThemeHelper.getString("error_code_try_again"));
        }
    }

    public void showStickerStore(boolean fromVipSubscription) {
        StickerShopView stickerShop = new StickerShopView(activity);
        stickerShop.setFromVIPSubscription(fromVipSubscription);
        stickerShop.stickerCache = new FreePackLoader();
        pushView(stickerShop, true);
    }

    public void notifyHostClosed(Context context) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showKeyboard();
        }
    }

    public void insertContact() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // The request code 13 is also put in the extras as "event_id".
        intent.putExtra("event_id", 13);
        startMainActivityForResult(intent, 13);
    }

    public ChatView getChatView() {
        if (activity == null || activity.navigator == null) {
            return null;
        }
        BaseView baseView = activity.navigator.findViewByClass(ChatView.class);
        return (ChatView) baseView;
    }

    public void openPhotoEditor(View imageContainerView, l_2 photoEditor, Uri imageUri, String imagePath, int colorCode, TextEditView.TextEditDelegate delegate) {
        TextEditView fragment = new TextEditView(activity);
        pushView(fragment, true);
        fragment.showTextEditor(imageUri, imageContainerView, photoEditor, delegate, imagePath, colorCode);
    }

    /**
     * Without contacts permission, this only asks for it and returns. The caller has to trigger
     * the action again after the grant.
     */
    public void addContactWithPermission(String jid, String name, String phone, PermissionCallback callback) {
        if (!PermissionsManager.getInstance().hasContactsPermission()) {
            PermissionsManager.getInstance().requestContactsDefault();
            return;
        }
        // The callback and pendingJid are stored on the activity so the result for request code 10
        // can be matched later. Note that pendingJid holds the phone argument, not the jid.
        activity.contactPickCallback = callback;
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, CommonUtils.formatPhoneNumber(phone));
        ChatActionController.getInstance().startMainActivityForResult(intent, 10);
        activity.pendingJid = phone;
    }

    protected void setupBotChat(ChatModel chatModel, Object data) {
        if (chatModel != null && chatModel.mChat instanceof BotChat) {
            profileView = new BotInfoPage(activity);
            showProfile(chatModel, (JSONObject) data);
        }
    }


    public void showProfileSheet(boolean animate) {

        BottomSheetView profile = new ThemePickerView(activity);

        profile.setDelegate(new LifecycleListener() {
            @Override
            public void onClose() {
                dismissSheet();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onStart() {
                onClose();
            }
        });

        showBottomSheet(profile, null, animate);
    }


    /**
     * Opens the system insert-or-edit contact screen, prefilled from a shared contact message.
     * Without permission, it only requests it and returns.
     */
    public void saveContact(ContactMessage message) {
        if (message == null || activity == null) {
            return;
        }

        if (!PermissionsManager.getInstance().hasContactsPermission()) {
            PermissionsManager.getInstance().requestContactsDefault();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        String contactName = message.getName();

        String contactNumber = message.getMobileNumber();
        // If there is no mobile number, the first listed phone number is used as the number the
        // name is matched against.
        if (StringUtils.isNullOrEmpty(contactNumber) && !ListUtils.isListEmpty(message.getPhoneNumber())) {
            contactNumber = message.getPhoneNumber().get(0);
        }

        String displayName = com.ixnenex.octochat.model.ContactDirectory.getInstance().getDisplayNameFromDirectory(contactNumber);
        // if we have a display name in directory use this one
        if (!StringUtils.isNullOrEmpty(displayName)) {
            if (StringUtils.isNullOrEmpty(contactName) || ChatContactManager.getInstance().isSameNumber(message.getId(), contactName)) {
                if (contactNumber == null || contactNumber.equalsIgnoreCase(CommonUtils.normalizeContact(displayName))) {
                    contactName = "";
                } else {
                    contactName = displayName;
                }
            }
        }
        // Retrieve contact phone numbers
        List<String> phoneNumber = message.getPhoneNumber();
        List<String> phoneNumberType = message.getNumberType();

        ArrayList<ContentValues> data = new ArrayList<>();

        // Phone rows are added only when numbers and types are parallel lists of equal length.
        // Pairs where either side is null are skipped. With mismatched lengths no typed rows are
        // added.
        if (phoneNumber != null && phoneNumberType != null && phoneNumber.size() == phoneNumberType.size()) {
            for (int i = 0; i < phoneNumber.size(); i++) {
                String phone = phoneNumber.get(i);
                String type = phoneNumberType.get(i);
                if (phone != null && type != null) {
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, CommonUtils.formatPhoneNumber(phone));
                    //ContactsContract.CommonDataKinds.Phone.TYPE_* constants
                    Integer typeCode = ChatMessageManager.getInstance().getPhoneTypeCode(type);
                    row.put(ContactsContract.CommonDataKinds.Phone.TYPE, typeCode);
                    data.add(row);
                }
            }

        }
        //If no type #, use TYPE_MOBILE
        if ((phoneNumberType == null || phoneNumberType.size() == 0) && contactNumber != null && !contactNumber.isEmpty()) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, CommonUtils.formatPhoneNumber(contactNumber));
            //ContactsContract.CommonDataKinds.Phone.TYPE_* constants
            Integer typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, typeCode);
            data.add(row);
        }


        intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        getInstance().startMainActivityForResult(intent, 10);
    }

    public BaseView getCurrentView() {
        if (activity == null) {
            return null;
        }
        return activity.navigator.getCurrentView();
    }

    /**
     * From API 24 (N) upward the view is shown in an expanded BottomSheetDialog that skips the
     * collapsed state. On older versions it is shown as a popup anchored to the bottom. The view's
     * own width and height size it in both cases.
     */
    public void showBottomSheet(BaseView baseView, JSONObject data, boolean animated) {
        final int viewWidth = baseView.getViewWidth();
        final int viewHeight = baseView.getViewHeight();
        if (data != null) {
            baseView.setData(data);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bottomSheet = new BottomSheetDialog(activity);
            bottomSheet.setContentView(baseView, new FrameLayout.LayoutParams(viewWidth, viewHeight));
            // Replaces the default sheet background with the rounded drawable. This needs the
            // design_bottom_sheet container that setContentView has just created.
            bottomSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackground(ContextCompat.getDrawable(activity, R.drawable.rounded_dialog));
            bottomSheet.setOnShowListener(dialog -> onBottomSheetShown(baseView, viewWidth, dialog));
            // The behavior belongs to the sheet container, so it must be taken from the view's
            // parent after setContentView has attached the view.
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) baseView.getParent());
            bottomSheetBehavior.setPeekHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetBehavior.setSkipCollapsed(true);
            if (!animated) {
                // -1 as the animation resource turns off the window enter and exit animation for
                // an immediate show.
                bottomSheet.getWindow().setWindowAnimations(-1);
            }
            bottomSheet.show();
        } else {
            popup = PopupFactory.create(activity);
            popup.setContentView(baseView);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(viewWidth, viewHeight);
            params1.gravity = Gravity.BOTTOM;
            baseView.setLayoutParams(params1);
            // The same params object is changed after it was set on the view. The view and the
            // popup share it, so both end up with BOTTOM | CENTER_HORIZONTAL.
            params1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            popup.setLayoutParams(params1);
            PopupOverlay.getInstance().showAttachment(popup.getView());
        }
    }

    /**
     * Runs only when ApiUrls.featureEnabled is false. It shows a loader, fetches the plans, then
     * pushes the VIP view on the main thread. A null plan array only hides the loader.
     */
    public void showVipList(String source, String data) {
        if (!ApiUrls.featureEnabled && activity != null) {
            LoaderPopupView.getInstance().showOnMainThread(()->onLoaderReady());
            EventTracker.trackVipSubscription(source, null);
            VipPurchaseHandler.getInstance().fetchPlans(new JsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray array) {
                    runOnMainThread(()->showVipSheet(array,data));
                }

                private void showVipSheet(JSONArray array, String data) {
                    LoaderPopupView.getInstance().hide();
                    if (activity == null || array == null) {
                        return;
                    }
                    final VipView subscription = new VipView(activity);
                    subscription.setDataArray(array);
                    // A non-empty data string is passed to the view as an initial action before it
                    // is pushed.
                    if (data != null && !data.isEmpty()) {
                        subscription.onAction(data);
                    }
                    pushView(subscription, true);
                }
            });
        }
    }

    /**
     * An empty or missing message falls back to the themed default. Every "$credit" in the message
     * is replaced by the credit value; for example "Need $credit" with credit "5" gives "Need 5".
     */
    public void showNotEnoughCreditPopup(String credit, String msgForCredit, PopupFactory.PopupListener2 confirmListener, PopupOverlay.BackgroundDelegate delegate) {

        if (msgForCredit == null || msgForCredit.isEmpty()) {
            msgForCredit = ThemeHelper.getString("not_enough_credit_msg");
        }

        msgForCredit = msgForCredit.replace("$credit", credit);

        // The keyboard is closed first so it does not cover the alert.
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        PopupOverlay.getInstance().showAttachment(PopupFactory.createAlert(App.instance.mainActivity)
                .setTexts(ThemeHelper.getString("not_enough_credit"), msgForCredit, "", ThemeHelper.getString("close").toUpperCase())
                .setButtonStyle(1, 14, ThemeHelper.getColorId("secondary_button")
                )
                .setSpacing(CommonUtils.dpIntToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem buttonItem) {
                        if (confirmListener != null) {
                            confirmListener.onPositive(buttonItem);
                        }
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem buttonItem) {

                        if (confirmListener != null) {
                            confirmListener.onNegative(buttonItem);
                        }
                    }
                }).build());

        PopupOverlay.getInstance().setBackgroundDelegate(new PopupOverlay.BackgroundDelegate() {
            @Override
            public void onBackgroundTapped() {
                if (delegate != null) {
                    delegate.onBackgroundTapped();
                }
                // The delegate is one-shot. It clears itself after the first tap so later popups
                // do not inherit it.
                PopupOverlay.getInstance().setBackgroundDelegate(null);
            }
        });
    }

    public void showOverlay(PopupOverlayView view, int createdMs, PopupOverlayView.DismissListener dismissListener) {
        if (activity != null) {
            activity.tabBar.attachOverlay(view, createdMs, dismissListener);
        }
    }

    public void requestAudioPermission() {
        if (activity == null) {
            return;
        }
        PermissionsManager.getInstance()
                .requestMediaPermission(PermissionsManager.FileType.AUDIOS, this::onAudioPermissionResult);
    }

    public void showVipItemsSheet(JSONArray jsonArray, int index, boolean animated) {
        VipFeaturesView vipFeaturesView = new VipFeaturesView(activity);
        vipFeaturesView.setDataSource(jsonArray);
        vipFeaturesView.setDelegate(new LifecycleListener() {
            @Override
            public void onClose() {
                dismissSheet();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onStart() {
                onClose();
            }
        });

        JSONObject data = new JSONObject();
        JsonUtils.putInt(data, "index", index);
        showBottomSheet(vipFeaturesView, data, animated);
    }

    public void confirmArchiveChat(AChat chat) {
        if (activity == null || chat == null || chat.getId() == null) {
            return;
        }

        PopupOverlay.getInstance().showAttachment(PopupFactory.createDialog(activity)
                .setTexts(ThemeHelper.getString("archived_chat"), ThemeHelper.getString("archive_question"),
                        ThemeHelper.getString("archive"), ThemeHelper.getString("cancel"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem buttonItem) {
                        archiveChat(chat);
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem buttonItem) {

                    }
                })
                .build());
    }

    /**
     * Returns null, without querying, while a database transaction is open. It also returns null
     * when the lookup throws; the error is logged. Callers cannot tell those cases apart from a
     * missing message.
     */
    public Message getDbMessage(String messageId) {
        if( DatabaseHub.isInTransaction() ) {
            Logger2.debug(TAG, "getDbMessage return null because database is in a current transaction");
            return null;
        }
        try {
            return DatabaseHub.userRepository.getActiveMessageById(messageId);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

}
