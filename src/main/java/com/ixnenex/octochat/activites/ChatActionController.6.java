package com.ixnenex.octochat.activites;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import androidx.core.content.FileProvider;

import analytics.EventTracker;
import app.call.RpcManager;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.PermissionCallback;
import app.call2.MediaTransfer;
import app.service.message.ServiceMessages;
import app.util.CommonUtils;
import app.util.Logger2;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ArchiveChatsView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.media.ChatMediaView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.components.ConfirmActionPopup;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller class for handling chat-related actions and UI interactions.
 * This class manages various chat functionalities
 * including message handling, media operations, wallpaper management, and user interactions.
 * <p>
 * The controller serves as a bridge between the UI layer and the business logic,
 * providing methods for file operations, message management, popup displays,
 * and permission handling for chat-related features.
 * <p>
 * Key responsibilities include:
 * - Handling message attachments and media files
 * - Managing chat sessions and profiles
 * - Coordinating wallpaper settings
 * - Processing contact and invitation operations
 * - Managing chat states (archived, blocked, etc.)
 * - Handling various popup dialogs and actions
  */
public class ChatActionController {

    private static final String TAG = ChatActionController.class.getSimpleName();

    MainActivity activity;
    public AChat chat;
    public String text;
    String pendingText;
    private PopupWindow popupWindow;
    private String corruptionReason;
    protected boolean paused;
    PopupFactory.Popup popup;
    private ChatModel chatModel;
    private ChatView chatView;
    private Handler handler;
    protected ChatActionController.JsonResultCallback listener;

    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();
    boolean contactsVisible = false;
    ChatProfileView profileView;
    private final Runnable delayedTask;

    /**
     * Opens a file or URI in the appropriate application based on its type.
     * Handles various file types and sets up the appropriate MIME type for viewing.
     *
     * @param url The URL or file path to open
     */
    public void openUri(String url) {
        if (url != null && !url.isEmpty()) {
            Uri uri;
            File file = null;

            if (url.startsWith("http")) {
                uri = Uri.parse(url);
            } else {
                file = new File(url);
                uri = Uri.fromFile(file);
            }

            Logger2.error(TAG, "uri to open=" + uri.toString());
            String extension = MediaFileHelper.getFileExtension(url);

            boolean isAppGreaterThanQ = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;

            // Without an extension only content URIs get a second chance through their MIME type;
            // plain paths with no extension are silently not opened.
            if (extension == null) {
                Logger2.error(TAG, "extension is null!!");
                if (!url.startsWith("content://")) {
                    return;
                }
                String mimeType = MediaTransfer.getMimeType(url);
                MimeTypeMap m = MimeTypeMap.getSingleton();
                extension = m.getExtensionFromMimeType(mimeType);
                if (extension == null) {
                    return;
                }
            }

            Logger2.debug(TAG, "extension=" + extension);
            String type = null;
            // A type reported by the content resolver takes precedence; the extension table below
            // is only a fallback when it is null or empty.
            if (url.startsWith("content://")) {
                type = activity.getContentResolver().getType(Uri.parse(url));
            }
            Logger2.debug(TAG, "type=" + type);
            if (type == null || type.isEmpty()) {
                switch (extension) {
                    case "doc":
                    case "docx":
                        type = "application/msword";
                        break;
                    case "pdf":
                        type = "application/pdf";
                        break;
                    case "ppt":
                    case "pptx":
                        type = "application/vnd.ms-powerpoint";
                        break;
                    case "xls":
                    case "xlsx":
                        type = "application/vnd.ms-excel";
                        break;
                    case "zip":
                    case "rar":
                        type = "application/x-wav";
                        break;
                    case "rtf":
                        type = "application/rtf";
                        break;
                    case "wav":
                    case "mp3":
                        type = "audio/x-wav";
                        break;
                    case "gif":
                        type = "image/gif";
                        break;
                    case "jpg":
                    case "jpeg":
                    case "png":
                        type = "image/jpeg";
                        break;
                    case "txt":
                        type = "text/plain";
                        break;
                    case "3gp":
                    case "mpg":
                    case "mpeg":
                        type = "video/*";
                        break;
                    // Unknown extensions fall back to a wildcard type so a chooser can still offer
                    // any viewer.
                    default:
                        type = "*/*";
                        break;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // From Android Q on, the read grant is added and a local file is shared through the
            // FileProvider URI rather than a raw file URI.
            if (isAppGreaterThanQ) {
                Logger2.debug(TAG, "above android Q=" + url);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType(type);
                if (file != null) {
                    try {
                        // The authority string has to match a FileProvider declared by the app,
                        // otherwise getUriForFile throws and the raw URL is used instead.
                        uri = FileProvider.getUriForFile(ContextHost.INSTANCE.getContext(), "net.gochat.app", file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setDataAndType(uri, type);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                        intent.setDataAndType(Uri.parse(url), type);
                    }
                } else {
                    intent.setDataAndType(Uri.parse(url), type);
                }

                try {
                    // EXTRA_INITIAL_URI is put as a String here; a failure is only logged so
                    // opening still proceeds.
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, url);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            } else {
                intent.setDataAndType(uri, type);
            }

            // NEW_TASK lets the viewer start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // When no activity resolves the intent nothing is started and nothing is shown to
                // the user.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Logger2.debug(TAG, "couldn't find acivity!!");
                DebugLog.logError(e);
            }
        } else {
            Logger2.error(TAG, "cannot open a null url!!");
        }
    }

    public void resetWallpaper() {
        //set the no_wallpaper condition
        saveWallpaper("no_wallpaper", "no_wallpaper");
        // The broadcast uses the same type and value as the saved setting so listeners match
        // storage.
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "type", "no_wallpaper");
        JsonUtils.putString(data, "value", "no_wallpaper");
        App.instance.logMissedCallEvent("Change_Wallpaper");
        NotificationHub.dispatch("UPDATE_WALLPAPER", data);
        EventTracker.getInstance().trackEvent("SET_NO_WALLPAPER");
    }

    /**
     * Closes the stored chat sessions other than the current chat and keeps
     * the current one and those that could not be closed.
     */
    public void restoreOpenedChatSessions() {
        String map = AppPreferences.instance.getJsonString("OPENED_CHAT_SESSION");
        // A missing or empty stored value skips the whole pass, so the stored map is only
        // rewritten when there was at least one session to process.
        JSONObject json = map != null && !map.isEmpty() ? JsonUtils.parseJsonObject(map) : null;
        if (json != null && json.length() > 0) {
            Iterator<String> it = json.keys();
            JSONObject jsonObject = new JSONObject();
            while (it.hasNext()) {
                String id = it.next();
                int sessionId = json.optInt(id);
                // The current chat's session is always carried over, whatever the server would
                // answer, so an open chat keeps its session id.
                if (!isCurrentChat(id)) {
                    // Only sessions whose close succeeded are dropped; a failed close stays in the
                    // new map so the next call tries it again.
                    boolean success = RpcManager.getInstance().emitStatus("chat_session", id, sessionId, "close");
                    if (!success) {
                        JsonUtils.putInt(jsonObject, id, sessionId);
                    }
                } else {
                    JsonUtils.putInt(jsonObject, id, sessionId);
                }
            }
            // The map is rebuilt from scratch and written back, so any id not re-added above
            // disappears from storage after this call.
            AppPreferences.instance.putString("OPENED_CHAT_SESSION", jsonObject.toString());
        }
    }

    /**
     * Prepares and sends shared text content to the chat.
     * Handles text sharing from external sources and formats it appropriately.
     *
     * @param intent The intent containing the shared text
     */
    public void handleSharedText(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            boolean showNews = intent.getBooleanExtra("isGochatNews", false);
            String address = intent.getStringExtra(ThemeHelper.linkAddressKey);
            String title = intent.getStringExtra(ThemeHelper.linkTitleKey);
            String message = intent.getStringExtra("boldContent");
            updateIdMatch(text);
            JSONObject json = new JSONObject();
            JsonUtils.putString(json, "url", address);
            JsonUtils.putString(json, "title", title);
            JsonUtils.putObject(json, "isIMTShare", intent.getBooleanExtra("isIMTShare", false));
            JsonUtils.putString(json, "boldContent", message);
            sendText(text, json, showNews);
        }
    }

    /**
     * Opens a file message in the appropriate viewer or application.
     * Handles different file types.
     *
     * @param msg The message containing the file
     * @param chatId The ID of the chat containing the message
     * @param source The source of the file open action
     */
    public void openFileMessage(Message msg, String chatId, String source) {

        // Channel file messages are replaced by the stored copy when one exists, since that copy
        // is what the checks below read.
        if ("file".equals(msg.getMsgType()) && msg.isChannelMessage()) {
            Message channelMessage = getInstance().getDbMessage(msg.getMid());
            if (channelMessage != null) {
                msg = channelMessage;
            }
        }

        // Only file messages for which isDownloadNeeded returns true go on; all others return
        // without any feedback.
        if (!"file".equals(msg.getMsgType()) || !MessageBodyHelper.isDownloadNeeded(msg)) {
            return;
        }

        String path = msg.getLocalPath();
        if (path != null && path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        // The toast covers an empty path; the separate check below also returns on null without a
        // second toast.
        boolean isPathNull = StringUtils.isNullOrEmpty(path);
        if (isPathNull) {
            showToast(ThemeHelper.getString("error_code_try_again"));
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        PackageManager pm = activity.getPackageManager();
        Intent target = new Intent(Intent.ACTION_VIEW);

        // The extension is taken from the file URI first and falls back to the helper when
        // MimeTypeMap yields nothing, e.g. for names it cannot parse.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        if (extension == null || extension.isEmpty()) {
            extension = MediaFileHelper.getFileExtension(path);
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        target.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        target.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        // A provider URI is attached only for non-remote paths; a failure is logged and the raw
        // file URI stays as data.
        if (!path.startsWith("http")) {
            try {
                Uri url = FileProvider.getUriForFile(ContextHost.INSTANCE.getContext(), "net.gochat.app", new File(path));
                target.putExtra(Intent.EXTRA_STREAM, url);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }

        // For content URIs the resolver's type and the URI itself replace the file URI set above,
        // so setDataAndType must come after setType here.
        if (path.startsWith("content://")) {
            String type = activity.getContentResolver().getType(Uri.parse(path));

            target.setType(type);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                target.putExtra(DocumentsContract.EXTRA_INITIAL_URI, path);
            }

            target.setDataAndType(Uri.parse(path), type);
        }

        // This resolve check only decides whether to show the unsupported-format alert; the actual
        // opening is delegated to openUri, which builds its own intent.
        if (target.resolveActivity(pm) == null) {
            App.instance.showAlertPopup(ThemeHelper.getString("file_format_not_supported"));
            return;
        }

        ChatActionController.getInstance().openUri(path);
        AChat c = ChatManager.getInstance().getChat(chatId);
        // The event carries the message id and chat id; the chat lookup can return null and
        // MessageHelper receives it as is.
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_FILE", source, new String[]{msg.getMid(), chatId}, MessageHelper.getChatTypeName(c));
    }

    public void releaseListeners() {
        this.listener = null;
        App.instance.callHandler = null;
    }

    /**
     * Shows a dialog to block or unblock a contact.
     * Handles the user interface for contact blocking operations.
     *
     * @param object The contact object to block/unblock
     * @param isEnable Whether to show the confirmation as a centered dialog instead of an action popup
     * @param v The view to show the dialog on
     * @param title The dialog title
     * @param message The dialog message
     * @param showBlock Whether the action popup shows its secondary option
     */
    public void showBlockContactDialog(Object object, boolean isEnable, View v, String title, String message, boolean showBlock) {
        // Only Contact instances are handled; any other object returns with no dialog.
        if (object == null) {
            return;
        }
        Contact pContact = null;
        if (object instanceof Contact) {
            pContact = (Contact) object;
        }
        if (pContact == null) {
            return;
        }
        final boolean showPopup = isEnable;
        String id;
        String displayName;
        final String cid;
        id = pContact.getId();
        displayName = pContact.getName();
        if (StringHelper.isNullOrEmptyString(displayName)) {
            displayName = ChatContactManager.getInstance().getContactDisplayName(pContact);
        }

        final Contact contact = pContact;
        cid = id;
        // The current state from isContactKnown selects every label and is passed to
        // setContactBlocked, so the dialog text and the action agree.
        final boolean blocked = ChatManager.getInstance().isContactKnown(cid);
        // In right-to-left layouts the name gets a left-to-right mark so it renders in the right
        // order inside the title.
        if (App.instance.isRtl()) {
            displayName = CommonUtils.addLtrMark(displayName);
        }
        // Caller-supplied title and message win; defaults are only filled when they are null or
        // empty.
        if (StringUtils.isNullOrEmpty(title)) {
            title = ThemeHelper.getString((blocked) ? "unblock_contact_title" : "block_contact_title");
            title = title.replace("$name", displayName);
        }
        if (StringUtils.isNullOrEmpty(message)) {
            message = ThemeHelper.getString((blocked) ? "unblock_contact_message" : "block_contact_message");
        }
        String block = ThemeHelper.getString((blocked) ? "unblock_cap" : "block_cap");

        // true shows a centered dialog with 40dp side margins; false shows a confirm popup through
        // the overlay.
        if (isEnable) {
            int margin = CommonUtils.dpIntToPx(40);
            PopupFactory.PopupButton item = PopupFactory.createDialog(activity).setLabels(title, message, block, ThemeHelper.getString("cancel"))
                    .setSideMargin(margin).setItemSpacing(1, 20, 1)
                    .setDangerButton(ThemeHelper.getColorId("delete_button"))
                    .setActionListener(new PopupFactory.PopupActionListener() {
                        @Override
                        public void onConfirm(PopupFactory.PopupButton item) {
                            setContactBlocked(blocked, contact, showPopup, cid);
                        }

                        @Override
                        public void onCancel(PopupFactory.PopupButton item) {
                            if (showPopup && popupWindow != null) {
                                popupWindow.dismiss();
                            }
                        }
                    });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            params.gravity = Gravity.CENTER;
            showPopupWithLayout(item, v, params);
        } else {
            String blockTitle = ThemeHelper.getString((blocked) ? "unblock" : "block");
            final PopupFactory.Popup popupBuilder = PopupFactory.createPopup(activity);

            // The top popup is closed first so the new confirm popup is not stacked on it.
            PopupOverlay.getInstance().dismissTopPopup();
            ConfirmActionPopup actionPopup = new ConfirmActionPopup(activity);
            actionPopup.setContent(title, blockTitle);
            actionPopup.setSecondaryVisible(showBlock);
            actionPopup.setDelegate(new ConfirmActionPopup.ConfirmListener() {
                @Override
                public void onChoice(boolean isConfirmed) {
                    // onChoice blocks or unblocks regardless of isConfirmed; both branches dismiss
                    // the popup first.
                    dismissPopup(popupBuilder);
                    setContactBlocked(blocked, contact, showPopup, cid);
                }

                @Override
                public void onCancel() {
                    dismissPopup(popupBuilder);
                }
            });

            popupBuilder.addContentView(actionPopup, 0);
            PopupOverlay.getInstance().showAttachment(popupBuilder.build());
        }
    }

    /**
     * Dismisses a popup dialog.
     *
     * @param popupFactory The popup to dismiss
     */
    public void dismissPopup(final PopupFactory.Popup popupFactory) {
        if (popupFactory == null) {
            return;
        }

        // A popup without a parent is left alone; otherwise hiding runs as its dismiss action.
        if (popupFactory.getParent() != null) {
            popupFactory.setDismissAction(() -> hidePopup(popupFactory));
        }
    }

    /**
     * Requests media permissions and opens the document picker when they are granted.
     */
    public void requestPermissions() {
        if (activity == null) {
            return;
        }

        // The picker opens only when every requested media permission is granted; a denial does
        // nothing.
        PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    activity.openDocumentPicker();
                }
            }
        });
    }

    /**
     * Executes a runnable on the main thread.
     * Ensures UI operations are performed on the main thread.
     *
     * @param runnable The runnable to execute on the main thread
     */
    public void runOnMainThread(Runnable runnable) {
        // Falls back to MainThread when no activity is attached, so the runnable still reaches the
        // main thread.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            MainThread.INSTANCE.run(runnable);
        }

    }

    /**
     * Closes the stored profile sessions other than the current profile and keeps
     * the current one and those that could not be closed.
     */
    public void restoreOpenedProfileSessions() {
        String map = AppPreferences.instance.getJsonString("OPENED_PROFILE_SESSION");
        JSONObject json = map != null && !map.isEmpty() ? JsonUtils.parseJsonObject(map) : null;
        if (json != null && json.length() > 0) {
            Iterator<String> it = json.keys();
            JSONObject jsonObject = new JSONObject();
            while (it.hasNext()) {
                String id = it.next();
                int sessionId = json.optInt(id);
                // Same rule as for chat sessions: the current profile is kept, others are closed
                // and kept only when closing fails.
                if (!isCurrentProfile(id)) {
                    boolean success = RpcManager.getInstance().emitStatus("profile_session", id, sessionId, "close");
                    if (!success) {
                        JsonUtils.putInt(jsonObject, id, sessionId);
                    }
                } else {
                    JsonUtils.putInt(jsonObject, id, sessionId);
                }
            }
            // Overwrites the stored map with only the kept entries; an empty object is stored when
            // every close succeeded.
            AppPreferences.instance.putString("OPENED_PROFILE_SESSION", jsonObject.toString());
        }
    }

    /**
     * Opens a message in the appropriate viewer based on its type.
     * Handles different message types (text, file, media) and opens them accordingly.
     *
     * @param msg The message to open
     * @param position The position of the message in the chat
     * @param chatModel The chat model containing the message
     */
    public void openMessage(Message msg, int position, ChatModel chatModel) {
        if (msg != null) {
            ChatModel model = new ChatModel();
            // The type comes from a fresh ChatModel, while the passed model is used only for the
            // media viewer.
            final ChatModel.MessageType type = model.getMessageType(msg);
            final JSONObject body = MessageBodyHelper.parseBody(msg);
            switch (type) {
                case TEXT:
                    String url = body.optString("message");
                    // Text messages open only when the whole message text is a link; other text
                    // does nothing.
                    if (!CommonUtils.isLink(url)) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    this.activity.startActivity(intent);
                    break;
                case FILE:
                    // File messages open only with a local copy; otherwise nothing happens.
                    if (!MessageBodyHelper.isLocalFileAvailable(msg, body)) {
                        return;
                    }
                    String image = MessageBodyHelper.getLocalPath(msg, body);
                    getInstance().openUri(image);

                    break;
                default:
                    ChatMediaView chatMediaView = new ChatMediaView(activity);
                    chatMediaView.setChatModel(chatModel, position);
                    activity.pushView(chatMediaView, true);
                    break;
            }
        }
    }

    /**
     * Sends call logs via email or other applications.
     * Allows users to share their call history.
     */
    public void sendCallLogs() {
        // The log file path comes from the helper with this name; it is shared as a raw file URI.
        String fileName = MediaFileHelper.getLogFile(null, "CallLogs.txt/");
        Uri uri = Uri.fromFile(new File(fileName));
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");
        i.putExtra(Intent.EXTRA_EMAIL, "");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, "Call logs");
        this.activity.startActivity(Intent.createChooser(i, "Send email..."));
    }

    /**
     * Unarchives a chat and optionally updates the chat list view.
     * Removes the chat from archived status and refreshes the UI.
     *
     * @param chat The chat to unarchive
     * @param reload Whether to reload the chat list
     */
    public void unarchiveChat(AChat chat, boolean reload) {
        chat.setIsArchived(false);
        BusSingleton.INSTANCE.postAction(ServiceMessages.dearchiveChat(chat));
        // The chat is archived-flag cleared and the bus told before removal from the manager, so
        // the archive list built below no longer contains it.
        ChatManager.getInstance().removeChat(chat);
        // The list is rebuilt only when asked and the archive screen is on top, because the cast
        // below depends on that view.
        if (reload && activity != null && activity.navigator.getCurrentView() instanceof ArchiveChatsView) {

            List<AChat> dearchivedChats = ChatManager.getInstance().getArchivedChatsList();
            List<AChat> botChats = new ArrayList<>();
            List<Bot> dbBotList = DatabaseHub.instance.getBots();

            if (dbBotList != null && dbBotList.size() > 0) {
                for (Bot item : dbBotList) {
                    AChat botChat = new BotChat(item);
                    botChats.add(botChat);
                }
            }

            List<AChat> chats = new ArrayList<>();
            // Bot chats always come first, followed by the remaining archived chats.
            if (botChats != null && botChats.size() > 0) {
                chats.addAll(0, botChats);
            }

            if (dearchivedChats != null && dearchivedChats.size() > 0) {
                chats.addAll(dearchivedChats);
            }

            // An empty result leaves the archive screen by popping it; otherwise the screen gets
            // the new list.
            if (chats != null && chats.size() > 0) {
                ArchiveChatsView currentView = (ArchiveChatsView) activity.navigator.getCurrentView();
                currentView.setArchiveChatsDataSource(chats);
                ChatManager.getInstance().refreshChatsView();
            } else {
                ChatManager.getInstance().refreshChatsView();
                activity.navigator.popView(true);
            }
        }

        // Tracking runs only when the normalized id is non-empty. Group chats report the id part
        // before "@", e.g. "123@host" gives "123"; other non-contact chats report the full id.
        String contact = CommonUtils.normalizeContact(chat.getId());
        if (!contact.isEmpty()) {
            String groupId = "N/A";
            if (chat instanceof GroupChat) {
                contact = "N/A";
                groupId = chat.getId().split("@")[0];
            } else if (chat instanceof ChannelChat) {
                contact = "N/A";
                groupId = chat.getId();
            } else if (chat instanceof BotChat) {
                contact = "N/A";
                groupId = chat.getId();
            } else if (chat instanceof BroadcastChat) {
                contact = "N/A";
                groupId = chat.getId();
            } else if (((Chat) chat).getContact() != null) {
                contact = ((Chat) chat).getContact().getPhoneNumber();
            } else {
                contact = "N/A";
            }
            EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_UNARCHEIVE_CHAT", contact, new String[]{groupId}, MessageHelper.getChatTypeName(chat));
        }
    }

    /**
     * Sends an invitation to join the app via various methods.
     * Supports both SMS and other sharing options.
     *
     * @param number The phone number to invite (empty for sharing via other methods)
     * @param body The invitation message body
     */
    public void invite(String number, String body) {
        // The invite text and contact flag are stored even when no activity is attached and
        // nothing is sent.
        this.pendingText = body;
        this.contactsVisible = true;

        if (activity != null) {
            // A non-empty number goes to SMS; otherwise a generic share chooser is used.
            if (number != null && !number.isEmpty()) {
                sendSms(number, body);
            } else {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, ThemeHelper.getString("invitation_title"));
                i.putExtra(Intent.EXTRA_TEXT, body);
                i.setType("text/plain");
                activity.startActivity(Intent.createChooser(i, ThemeHelper.getString("invite_via")));
                App.instance.logMissedCallEvent("Invite_Friend");
            }
        }
    }

    /**
     * Shows a gallery for selecting a wallpaper.
     *
     * @param cropMode Whether to enable crop mode for the selected image; also shows a confirmation once the wallpaper is set
     */
    public void chooseWallpaperFromGallery(boolean cropMode) {
        PhotosGalleryView photosGalleryView = new PhotosGalleryView(activity);
        photosGalleryView.cropMode = cropMode;
        photosGalleryView.callback = new GalleryView.SelectionCallback() {
            @Override
            public void onImagesSelected(JSONArray array) {
                // do nothing
            }

            @Override
            public void onImageSelected(JSONObject data) {
                // The selected image is expected under "image" as a Uri; its string form is both
                // stored and broadcast.
                final String url = ((Uri) data.opt("image")).toString();
                saveWallpaper("gallery", url);
                final JSONObject data2 = new JSONObject();
                JsonUtils.putString(data2, "type", "gallery");
                JsonUtils.putString(data2, "value", url);
                App.instance.logMissedCallEvent("Change_Wallpaper");
                NotificationHub.dispatch("UPDATE_WALLPAPER", data2);
                EventTracker.getInstance().trackEvent("SET_WALLPAPER_GALLERY");
                // The confirmation toast is tied to crop mode; without crop mode the wallpaper is
                // set silently.
                if (cropMode) {
                    showToast(ThemeHelper.getString("wallpaper_set"));
                }
            }
        };
        activity.pushView(photosGalleryView, true);
    }

    /**
     * Shows a dialog to confirm unarchiving a chat.
     * Provides user confirmation before unarchiving.
     *
     * @param chat The chat to potentially unarchive
     */
    public void showUnarchiveDialog(AChat chat) {
        // The dialog is shown only with an activity and a chat that has an id; cancel does
        // nothing.
        if (activity != null && chat != null && chat.getId() != null) {
            PopupFactory.PopupActionListener listener = new PopupFactory.PopupActionListener() {
                @Override
                public void onConfirm(PopupFactory.PopupButton button) {
                    confirmUnarchive(chat);
                }

                @Override
                public void onCancel(PopupFactory.PopupButton button) {

                }
            };
            PopupOverlay.getInstance().showAttachment(
                    PopupFactory.createAlert(activity)
                            .setLabels(
                                    ThemeHelper.getString("unarchive_chat"),
                                    ThemeHelper.getString("unarchive_question"),
                                    ThemeHelper.getString("unarchive_popUp_chat"),
                                    ThemeHelper.getString("cancel")
                            )
                            .setActionListener(listener).build()
            );
        }
    }
}
