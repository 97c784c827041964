package com.ixnenex.octochat.activites;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.editor.PhotoEditorView;
import app.editor.StickerPopup;
import app.util.CommonUtils;
import util.PreferenceStore;
import app.config.ThemeHelper;
import app.account.UserFacade;
import app.call2.ContactApi;
import app.callback.CompletionCallback;
import app.listener.ConfirmListener;
import app.json.JsonUtils;
import app.contacts3.ContactRepository;
import app.contacts3.DatabaseHub;
import app.service.message.ServiceMessages;
import app.ui.sheets.ExitOrMuteSheet;
import app.events2.NotificationHub;
import analytics.EventTracker;
import logging.ErrorLogger;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.backend.managers.SyncManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.DataStore;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.chat.ChatRepository;
import com.ixnenex.octochat.views.common.ColorGridView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;

import ja.burhanrashid52.photoeditor.l_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.gochat.app.R;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActionController {

    /**
     * One shared background thread, so tasks submitted here run one at a time in order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String TAG = ChatActionController.class.getSimpleName();

    protected static String[] wallpaperOptions = new String[]{
            "wallpaper_library", "gallery", "solid_color", "default", "no_wallpaper"
    };
    protected boolean busy = false;
    private final Runnable backgroundRunnable;
    boolean contactsVisible = false;
    protected boolean participant;
    protected boolean isReadOnly;
    protected boolean isActive;
    protected ChatActionController.JsonResultCallback listener;

    PopupFactory.PopupBuilder popup;
    MainActivity activity;

    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();
    public String messageDate;
    public Date date;
    String pendingText;
    private boolean active;
    private boolean hasNetwork;
    private boolean isPaused;
    private ChatModel chatModel;
    public AChat chat;

    private ChatView chatView;
    ChatProfileView profileView;

    private Handler handler;
    private StickerPopup dialog;
    private BottomSheetDialog bottomSheet;
    private PopupWindow popupWindow;

    public void showDataPopup(JSONObject jsonObject) {
        final PopupFactory.PopupTextView popup = new PopupFactory.PopupTextView(ContextHost.INSTANCE.getContext());
        popup.setData(jsonObject);
        popup.setDismissListener(new PopupFactory.PopupDismissListener() {
            @Override
            public void onDismissed(PopupFactory.PopupTextView popupView) {
                // Dismiss and close do the same cleanup: remove this popup and refresh the backup
                // manager.
                PopupOverlay.getInstance().removePopup(popup);
                ServiceManager.getInstance().backupManager.refresh();
            }

            @Override
            public void onClose() {
                PopupOverlay.getInstance().removePopup(popup);
                ServiceManager.getInstance().backupManager.refresh();
            }
        });
        popup.build();
        PopupOverlay.getInstance().showPopup(popup);
        // The popup overlay resets its background through this class once the popup goes away.
        PopupOverlay.getInstance().setBackgroundDelegate(ChatActionController::resetPopupBackground);
    }

    public void setNavigationEnabled(boolean enable) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.setNavigationEnabled(enable);
        }
    }

    public void refreshMain() {
        if (activity == null) return;

        activity.refresh();
    }

    public void handleSharedIntent(Intent intent) {
        // Shares are ignored until a user is logged in.
        if (!getInstance().isLoggedIn()) {
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        // Media types first ask for storage or audio permission and only send once it is granted.
        // The chat refresh posts below fire at once, without waiting for that result.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/x-vcard".equals(type)) {
                handleSharedVCard(intent);
            } else if (type.startsWith("text/")) {
                handleSharedText(intent);
            } else if (type.startsWith("image/")) {
                PermissionsManager.getInstance().requestStoragePermission(result -> {
                    if (result) {
                        handleSendImage(intent);
                    }
                });
            } else if (type.startsWith("video/")) {
                PermissionsManager.getInstance().requestStoragePermission(result -> {
                    if (result) {
                        handleSendVideo(intent);
                    }
                });
            } else if (type.startsWith("application/")) {
                PermissionsManager.getInstance().requestStoragePermission(result -> {
                    if (result) {
                        handleSendFile(intent);
                    }
                });
            } else if (type.startsWith("audio/")) {
                PermissionsManager.getInstance().requestPermission(PermissionsManager.FileType.AUDIOS, result -> {
                    if (result) {
                        handleSendAudio(intent);
                    }
                });
            }
            NotificationHub.post("NOTIFY_CHATS_CHANGED");
            NotificationHub.post("REFRESH_CHAT_MESSAGES");
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            // Multiple items may mix images and videos, so permission for both kinds is asked.
            PermissionsManager.getInstance().requestPermission(PermissionsManager.FileType.BOTH, result -> {
                if (result) {
                    handleSendMultiple(intent);
                }
            });
        }
    }

    public void showSolidColorPicker() {
        ColorGridView colorView = new ColorGridView(activity);
        colorView.dismissNavigation();
        colorView.listener = new ColorGridView.ColorSelectionListener() {
            @Override
            public void onItemSelected(int color) {
                saveWallpaper("solid_color", String.valueOf(color));
                JSONObject jsonObject = new JSONObject();
                JsonUtils.putString(jsonObject, "type", "solid_color");
                JsonUtils.putString(jsonObject, "value", String.valueOf(color));
                App.instance.logMissedCallEvent("Change_Wallpaper");
                NotificationHub.postWithData("UPDATE_WALLPAPER", jsonObject);
                EventTracker.getInstance().trackEvent("SET_WALLPAPER_SOLID_COLOR");
                showToast(ThemeHelper.getString("wallpaper_set"));
            }

            @Override
            public void onDone() {

            }
        };

        activity.pushView(colorView, true);
    }

    public void pushView(BaseView view, boolean animationFromBottom) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.pushView(view, animationFromBottom);
        }
    }

    public void showImageCrop(Uri imageUri, ImageCropView.CropFor cropFor
            , int aspectRatioWidth, int aspectRatioHeight, GalleryView.SelectionCallback callback) {

        ImageCropView imageCropView = new ImageCropView(activity);
        imageCropView.cropFor = cropFor;
        // The aspect ratio is only fixed when both sides are positive; zero or a negative value
        // leaves cropping free.
        if (aspectRatioWidth > 0 && aspectRatioHeight > 0) {
            imageCropView.setAspectRatio(aspectRatioWidth, aspectRatioHeight);
        }
        if (cropFor == ImageCropView.CropFor.EVENT_OPTION) {
            imageCropView.buildButtons();
        }
        imageCropView.setImageUri(imageUri, callback);

        activity.navigator.pushView(imageCropView, true);
    }

    public void showConfirmPopup(String title, String content, String action,
                                 boolean hasClose, PopupFactory.PopupListener2 listener) {
        // The alert is tied to the app's main activity and also rebinds it; with no main activity
        // nothing is shown.
        if (App.instance != null && App.instance.mainActivity != null) {
            bindActivity(App.instance.mainActivity);
            String closeText = ThemeHelper.getString("close").toUpperCase();
            // A null close text leaves the alert with only the action button.
            if (!hasClose) {
                closeText = null;
            }
            PopupFactory.PopupItem popup = PopupFactory.createAlert(App.instance.mainActivity)
                    .setTexts(title, content, action, closeText)
                    .setButtonStyle(1, 14, ThemeHelper.getColorId("gochat_blue"))
                    .setPadding(CommonUtils.dpIntToPx(40))
                    .setListener(listener)
                    .build();
            PopupOverlay.getInstance().showPopup(popup);
        }
    }

    /**
     * The listener's primary click means go on to the system request or permission granted, and
     * secondary means declined. In the first-time popup the buttons are reversed, so "not now" is
     * primary and "continue" is secondary, and each is mapped back.
     */
    public void requestRecordAudioPermission(Object button, boolean fromChat, PopupFactory.PopupListener2 listener) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the custom popup is skipped and the caller goes
            // straight on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                if (listener != null) {
                    listener.onPrimaryClick(null);
                }
            } else {
                // Permission requested first time
                String title = activity.getResources().getString(R.string.app_name);
                PopupOverlay.getInstance().showPopup(PopupFactory.createAlert(activity).setTexts(
                        ThemeHelper.getString("microphone_permission_message").replace("$app", title),
                        null,
                        ThemeHelper.getString("not_now").toUpperCase(),
                        ThemeHelper.getString("continue").toUpperCase())
                        .setPadding(CommonUtils.dpIntToPx(40))
                        .setTitleStyle(1, 16, 1)
                        .setMessageStyle(1, 14)
                        .setListener(new PopupFactory.PopupListener2() {
                            @Override
                            public void onPrimaryClick(PopupFactory.PopupItem item) {
                                if (listener != null) {
                                    listener.onSecondaryClick(null);
                                }
                            }

                            @Override
                            public void onSecondaryClick(PopupFactory.PopupItem item) {
                                if (listener != null) {
                                    listener.onPrimaryClick(null);
                                }
                            }
                        }).build());

            }
        } else {
            if (listener != null) {
                listener.onPrimaryClick(null);
            }
        }
    }

    public void handleSharedVCard(Intent intent) {
        if (intent != null && activity != null) {
            JSONArray contacts = new JSONArray();
            JSONObject contact = new JSONObject();
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) return;
            // A "TEL;" line is tried first and "TEL:" only if that yields nothing; the name comes
            // from the "FN:" line.
            String nums = readFileValue(uri, "TEL;");
            if (nums == null) {
                nums = readFileValue(uri, "TEL:");
            }
            final String name = readFileValue(uri, "FN:");
            if (nums != null) {
                // Strips leading zeros first, then every non-digit, so "+0044 12" ends up "4412";
                // the later "+" and " " replacements find nothing left to remove.
                String number = nums.replaceAll("^0+", "").replaceAll("[^0-9]", "").replace("+", "").replace(" ", "");
                final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // Validity is tested as if the digits already carried a country code; a valid
                    // parse leaves the number as is.
                    if (phoneUtil.isValidNumber(phoneUtil.parse("+" + number, ""))) {
                    } else {

                        // An invalid but parseable number is prefixed with the default country
                        // code, as a national number would be. A parse failure is only logged and
                        // the number stays bare.
                        number = Core.INSTANCE.getDefaultCountryCode() + number;
                    }
                } catch (final NumberParseException e) {
                    ErrorLogger.log(e);
                }
                Contact appContact = DataStore.getInstance().findContact(number);
                ContactRepository contactRepository = DatabaseHub.cursorRepository;
                JSONObject jsonObject = contactRepository.findByNumber(number);
                JSONObject cursorContact = null;
                // The repository result is keyed by the number itself, so a hit without that key
                // falls back to the local store's JSON.
                if (jsonObject != null && jsonObject.has(number)) {
                    cursorContact = jsonObject.optJSONObject(number);
                } else {
                    cursorContact = DataStore.getInstance().findContactJson(number);
                }
                if (appContact == null) {
                    appContact = new Contact();
                    appContact.setPhoneNumber(number);
                }
                if (cursorContact == null) cursorContact = new JSONObject();
                // A name from the vCard always wins; otherwise an existing name is kept, and an
                // empty one is replaced with the formatted number.
                if (name != null) {
                    appContact.setName(name);
                    JsonUtils.putString(cursorContact, "displayName", name);
                    JsonUtils.putString(cursorContact, "name", name);
                } else {
                    if (appContact.getName() == null || appContact.getName().isEmpty()) {
                        final String nameNumber = CommonUtils.formatPhoneNumber(number);
                        appContact.setName(nameNumber);
                        JsonUtils.putString(cursorContact, "displayName", nameNumber);
                        JsonUtils.putString(cursorContact, "name", nameNumber);
                    }
                }
                final String phoneNumber = CommonUtils.formatPhoneNumber(number);
                JsonUtils.putString(cursorContact, "phoneNumber", phoneNumber);
                // A native contact ID means the device knows the contact, so its full number list
                // is used; otherwise a single-entry list is built from the formatted number.
                final String nativeID = cursorContact.optString("nativeContactID");
                if (!StringHelper.isNullOrEmptyString(nativeID)) {
                    final JSONArray numbers = contactRepository.findNumbersByNativeId(nativeID).optJSONArray(nativeID);
                    JsonUtils.putObject(cursorContact, "numbers", numbers);
                } else {
                    JSONObject num = new JSONObject();
                    JsonUtils.putString(num, "number", phoneNumber);
                    JsonUtils.putString(cursorContact, "mobileNumber", phoneNumber);
                    if (!cursorContact.optString("username").isEmpty()) {
                        JsonUtils.putString(num, "username", cursorContact.optString("username"));
                    }
                    JSONArray numbersArray = new JSONArray();
                    numbersArray.put(num);
                    JsonUtils.putObject(cursorContact, "numbers", numbersArray);
                }
                if (appContact.getId() != null) {
                    JsonUtils.putString(cursorContact, "id", appContact.getId());
                }
                contacts.put(cursorContact);

                ContactsView contactsView = new ChatView2(activity);
                contactsView.setContactsSource(true);
                // The selected chats get the vCard contact array built above; the picker is only
                // shown when a phone number was found.
                contactsView.selectionListener = list -> showContactPicker(contacts, list);
                activity.pushView(contactsView, true);
            }
        }
    }

    /**
     * Returns isReadOnly, which is reset to false at the start and not set again here, so callers
     * always get false; a null model or ID also returns false before any popup.
     */
    public boolean showDeleteGroupDialog(
            ChatModel chatModel, Context context, View view
            , boolean includeExitButton, ConfirmListener listener) {
        String msg;
        this.isReadOnly = false;
        if (chatModel == null || chatModel.getId() == null) {
            return false;
        }

        Contact meContact = DataStore.getInstance().getMyContact();
        // The participant flag is stored on the controller because deleteOrQuitGroup reads it
        // later to choose quitting over deleting.
        this.participant = chatModel.isParticipant();
        msg = ThemeHelper.getString(this.participant ? "exit_group_msg" : "delete_group_msg");
        msg = msg.replace("$grp", chatModel.getGroupName());

        String confirmText = ThemeHelper.getString(this.participant ? "exit_game" : "delete");
        String title = ThemeHelper.getString(this.participant ? "quit_group_confirmation" : "delete_group_confirmation");
        if (includeExitButton) {
            PopupOverlay.getInstance().hidePopups();
            ExitOrMuteSheet exitOrMuteSheet = new ExitOrMuteSheet(activity);
            // Muting is only offered to a participant whose chat is not already muted.
            exitOrMuteSheet.setMuteVisible(!chatModel.isChatMuted() && this.participant);
            exitOrMuteSheet.setTexts(msg, confirmText);
            // In this sheet onRetry means exit or delete, onConfirm means mute, and onCancel means
            // dismiss; the caller's listener hears each after the local action.
            exitOrMuteSheet.choiceListener = new ConfirmListener() {
                @Override
                public void onRetry() {
                    deleteOrQuitGroup(chatModel, meContact);
                    if (listener != null) {
                        listener.onRetry();
                    }
                }

                @Override
                public void onConfirm() {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.createMuteAction(chatModel.mChat, true));
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }

                @Override
                public void onCancel() {
                    ChatActionController.getInstance().closeActiveDialog();
                    // The group ID is the part of the chat ID before "@"; an ID without "@" gives
                    // indexOf -1 and substring throws.
                    String id = chatModel.getId().substring(0
                            , chatModel.getId().indexOf("@"));
                    EventTracker.getInstance().trackEventWithParams("CHATS_DELETE_GROUP_CANCEL", new String[]{id});
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            };
            PopupFactory.PopupBuilder builder = PopupFactory.createBuilder(activity);
            builder.setContentView(exitOrMuteSheet);
            PopupOverlay.getInstance().showPopup(builder.build());
        } else {
            String cancelText = ThemeHelper.getString("cancel");
            PopupFactory.PopupItem popup = PopupFactory.createDialog(context)
                    .setTexts(msg, title, confirmText, cancelText)
                    .setListener(new PopupFactory.PopupListener2() {
                        // The secondary button is cancel here; the primary button runs the delete
                        // or quit.
                        @Override
                        public void onSecondaryClick(PopupFactory.PopupItem item) {
                            ChatActionController.getInstance().closeActiveDialog();
                            String id = chatModel.getId().substring(0
                                    , chatModel.getId().indexOf("@"));
                            EventTracker.getInstance().trackEventWithParams("CHATS_DELETE_GROUP_CANCEL", new String[]{id});
                        }

                        @Override
                        public void onPrimaryClick(PopupFactory.PopupItem item) {
                            deleteOrQuitGroup(chatModel, meContact);
                        }
                    });
            PopupOverlay.getInstance().showPopup(popup);
        }
        return this.isReadOnly;
    }

    /**
     * Shutdown order: UI popups, local data, sync, the user session and a saved deleted flag, then
     * services, the sync counter and cookies, and last the app data and restart. The flag is saved
     * before the data wipe.
     */
    public void onAccountDeleted() {
        LoaderPopupView.getInstance().hide();
        activity.popupManager.removePendingPopup();
        DataStore.getInstance().clear();
        SyncManager.getInstance().reset();
        UserFacade.clear();
        PreferenceStore.put("ACCOUNT_DELETED", true);
        PreferenceStore.save();
        SmilesViewsRouter.reset();

        App.instance.resetState(true);
        EventTracker.getInstance().reset();
        ServiceManager.getInstance().shutdown();
        ContactApi.syncRequestCount = 0;
        ClientOkhttp.INSTANCE.clearCookieJar();
        App.instance.clearData();
        App.instance.restart(true);
        // The activity is checked here, but activity.popupManager above already needs it to be
        // non-null.
        if (activity != null) {
            PopupOverlay.getInstance().clearPopups();
            if (activity.chatsView != null)
                activity.chatsView.reset();
            activity.restartApp();
        }
    }

    public void resetSession() {
        if (activity != null) {
            if (activity.chatsView != null)
                activity.chatsView.reset();
        }
        SmilesCore.INSTANCE.clear();
        DataStore.getInstance().clearCache();
    }


    public void showPhotoEditor(l_2 editorOptions, Uri imageUri,
                                PhotoEditorView.EditCallback callback) {
        PhotoEditorView view = new PhotoEditorView(activity);
        view.loadImage(imageUri, editorOptions, callback);

        pushView(view, true);
    }

    public void deleteOrQuitGroup(ChatModel chatModel, Contact meContact) {
        // The loader is shown before the request, and its callback shows the quit error if it
        // still has to fire.
        LoaderPopupView.getInstance().showOnMainThread(() -> showQuitGroupError());
        String groupId = chatModel.getId().substring(0, chatModel.getId().indexOf("@"));
        activity.selectedChat = chatModel.mChat;
        // A participant leaves with a quit action and cleans up calendar events at once; a
        // non-participant deletes the group on the server and only updates the list after the
        // callback.
        if (participant) {
            App.instance.logMissedCallEvent("Quit_Group");
            BusSingleton.INSTANCE.postAction(ServiceMessages.createQuitAction(chatModel.mChat));
            EventTracker.getInstance().trackEventWithParams("CHATS_QUIT_GROUP", new String[]{groupId});
            ChatRepository.getInstance().deleteCalendarEvents(chatModel.getId());
        } else {
            ChatManager.getInstance().deleteGroup(chatModel.mChat, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    // The delete callbacks may arrive off the main thread, so UI work is posted
                    // back before the loader is hidden.
                    runOnMainThread(() -> {
                        LoaderPopupView.getInstance().hide();
                        ChatManager.getInstance().removeChat(chatModel.getId());
                        String groupId = chatModel.getId().substring(0, chatModel.getId().indexOf("@"));
                        EventTracker.getInstance().trackEventWithParams("CHATS_DELETE_GROUP", new String[]{groupId});
                        // The chat list is reloaded after the local removal, so counts and open
                        // profile or chat screens show the change.
                        ChatManager.getInstance().loadChats(list -> refreshChatsAfterLoad(list));
                    });
                }

                @Override
                public void onError(int code) {
                    runOnMainThread(() -> {
                        LoaderPopupView.getInstance().hide();
                        String groupId = chatModel.getId().substring(0, chatModel.getId().indexOf("@"));
                        String message = ThemeHelper.getString("delete_chat_error");
                        App.instance.showToast(message);
                    });
                }

                private void refreshChatsAfterLoad(List list) {
                    updateChatList(list);
                    showMessage("chats", ChatManager.getInstance().getChatsCount());
                    if (activity != null && activity.navigator != null) {
                        BaseView view = activity.navigator.getCurrentView();
                        if (view instanceof ChatProfileView || view instanceof ChatView) {
                            refreshChatsScreen();
                        }
                    }
                }
            });
            App.instance.logMissedCallEvent("Delete_Group");
        }
        // The dialog closes right away on both paths, without waiting for the server result.
        this.getInstance().closeActiveDialog();
    }

    public void startMainActivityForResult(Intent intent, int requestCode) {
        if (activity != null) {
            activity.startForResult(intent, requestCode);
        }
    }

    public void hideMenu() {
        if (activity != null) {
            activity.menu.close();
        }
    }

    public void sendImageMessage(JSONObject gif) {
        if (activity == null) return;
        if (gif != null) {
            String url = gif.optString("url");
            String name = gif.optString("name");
            Message message = new Message();
            MessageDetail messageDetail = new MessageDetail();
            MediaDetail mediaDetail = MediaFileUtils.createMediaDetail("image", url, "");
            // Message time is in microseconds: milliseconds times 1000, so 1700000000000 ms
            // becomes 1700000000000000.
            message.setMsgTime(String.valueOf((new Date()).getTime() * 1000));
            message.setFileName(name);
            mediaDetail.setFileName(name);
            message.setFileUrl(url);
            mediaDetail.setFileUrl(url);
            String fileType = MediaFileHelper.getMimeType(Uri.parse(url));
            message.setFileType(fileType);
            mediaDetail.setFileType(fileType);
            message.setMsgType("image");
            messageDetail.setMessageType("image");
            message.setStatus("N");
            message.setIsSender(true);
            message.setGroupChatSender(Core.INSTANCE.getCurrentJid());

            activity.navigator.getCurrentView();
            ChatView chatView = null;
            if (DataStore.getInstance().activeChatView != null) {
                chatView = DataStore.getInstance().activeChatView;
                // When the active chat holds a declined payment message, only its payment_message
                // part is copied into the new body. The body is read from the new message itself,
                // so the copied part may be null.
                Message message1 = DataStore.getInstance().activeChatView.getDeclinedMessage();
                if (message1 != null && "payment_message".equals(message1.getMsgType())) {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject2 = JsonUtils.parse(message.getMsgBody());
                    if (jsonObject2 == null) {
                        jsonObject2 = new JSONObject();
                    }
                    JsonUtils.putJsonObject(jsonObject, "payment_message"
                            , jsonObject2.optJSONObject("payment_message"));
                    message.setMsgBody(jsonObject.toString());
                }
            }
            // Reply state is taken from the active chat view and cleared there, so the reply is
            // not sent twice.
            if (chatView != null) {
                // This overwrites the controller's chatModel field, so a later call with no active
                // view reuses the last chat.
                chatModel = chatView.getChatModel();
                String rID = chatView.getReplyID();
                message.setReplyTo(rID);
                messageDetail.setReplyTo(rID);
                chatView.hideReplyMessage();
            }
            // Without a chat model the user first picks recipients; otherwise the GIF goes through
            // the edit view, carrying over any text already typed.
            if (chatModel == null) {
                ContactsView view = new ChatView2(activity);
                view.closeOnDone = false;
                view.setContactsSource(true);
                view.selectionListener = selection -> {
                    sendGifMessages(url, message, mediaDetail, messageDetail, selection);
                };
                activity.pushView(view, false);
            } else {
                message.setChatType(chatModel.getTrueChatType());
                ImageEditView imageEditView = createChatView(activity, chatModel);
                imageEditView.setGifUrl(url);
                final ChatView finalChatView = chatView;
                imageEditView.sendCallback = new MediaSendListener(finalChatView, messageDetail, message, mediaDetail, chatModel);
                activity.pushView(imageEditView, false);
                if (finalChatView != null && !finalChatView.getInputText().isEmpty()) {
                    imageEditView.setLegendText(finalChatView.getInputText());
                }
            }
        }
    }

    public void dismissSheet() {
        // From Android N on, the bottom sheet dialog is used; older versions close the popup
        // builder and finish dismissing on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bottomSheet.dismiss();
        } else {
            popup.dismiss(this::dismissSheetOnMain);
        }
    }

    public void openExternalLink(String url, boolean withChooser) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // The chooser shows the app picker even when there is a default handler.
            if (withChooser) {
                intent = Intent.createChooser(intent, ThemeHelper.getString("choose_application"));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            App.instance.showToast(ThemeHelper.getString("unable_to_open_link"));
        }
    }

    public void removeChatEventListener(ChatEventManager.ChatEventListener listener) {
        if (activity != null) {
            if (activity.chatEventListeners != null && listener != null) {
                activity.chatEventListeners.remove(listener);
            }
        }
    }
}
