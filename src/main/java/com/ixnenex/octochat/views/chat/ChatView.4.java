package com.ixnenex.octochat.views.chat;

import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.util.CommonUtils;
import app.util.Logger2;
import app.util.MessageDescComparator;
import util.MessageFactory;
import app.json.JsonUtils;
import app.core.DbUtils;
import app.call2.ContactApi;
import app.callback.CompletionCallback;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.image.RequestHandle;
import listener.MediaDownloadListener;
import media.MediaHelper;
import analytics.EventTracker;
import app.events2.LocalNotifier;
import app.events2.NotificationHub;
import audio.AudioPlayer;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.GsonUtils;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageHelper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one open chat. It acts as the listener for the input bar, the message list, the
 * attachment menu, in-chat search and the core message and chat events, so all of those callbacks
 * land in this one class.
 */
public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener, ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener, MessagesListAdapter.OnMessageLongClickListener<Message>, MessagesListAdapter.OnMessageClickListener, MessagesListAdapter.OnMessageSelectionListener<Message>, MessagesListAdapter.OnMessageAvatarClickListener, AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener, InstantMessageManager.MessageListener, Core.MessagesObserver, SearchNavigationBar.ToggleListener, MessagesListAdapter.OnMessageViewClickListener {

    private static final String TAG = ChatView.class.getSimpleName();

    public ChatMessagesAdapter messagesAdapter;
    private AttachmentMenu2 attachmentSheet;

    protected ChatModel chatModel;
    protected String audioFilePath;
    protected MediaRecorder mediaRecorder;
    private MediaHelper mediaHelper;
    private Call fetchCall;

    protected ArrayList<Message> selectedMessages;
    protected Handler handler;
    protected String chatId, chatUserId;
    protected boolean isOffline, chatArchived;
    private List<JSONObject> pendingFiles;
    private JSONObject pendingJson;
    protected List<com.ixnenex.model.Message> dbMessages;

    public List<Message> messages;
    public HashMap<String, Message> messagesById;
    protected HashMap<String, JSONObject> bodyCache;

    PopupFactory.PopupBuilder popup;

    protected ImageView backgroundImage;
    protected FrameLayout container;
    FrameLayout attachmentContainer;
    protected boolean isActive, isReady, hasPendingUpload;

    protected Toast toast;

    protected Message pendingMessage;
    protected ChatInputBar inputBar;
    protected LinkPreview attachmentPanel;
    protected Author author;
    protected Runnable pendingRunnable;
    protected Runnable postedTask;
    private boolean initialized = false;

    protected JSONObject extraData;

    private void attachFile(@NonNull JSONObject item) {
        final String path = item.optString("path");
        final long fileSize = item.optLong("fileSize");
        // Integer division rounds down to whole megabytes. A file of 104,857,599 bytes gives 99
        // and passes the "> 100" check. Only 101 MB or more is rejected.
        final long fileSizeInMb = item.optLong("fileSize") / (1024 * 1024);
        final long filePages = item.optLong("filePages");
        if (pendingJson == null) {
            pendingJson = new JSONObject();
        }
        // The pending map is keyed by path, so attaching the same path twice sends only once. A
        // path stays in the map even when the size checks below reject it.
        if (pendingJson.has(path))
            return;
        JsonUtils.putJsonObject(pendingJson, path, item);
        final String displayName = item.optString("displayName");

        boolean isVideo = isVideoFile(path);
        boolean isImage = isImageFile(path);
        boolean isAudio = isAudioFile(path);
        if (isImage) {
            JSONObject json = new JSONObject();
            JsonUtils.putObject(json, "image", Uri.parse(path));
            sendJsonMessage(json);
        } else if (isVideo) {
            sendTextToChat(path);
        } else if (isAudio) {
            if (fileSizeInMb > 100) {
                ChatActionController.getInstance().showFileTooLargeError();
                return;
            }
            String publicPath = path;
            // Without scoped storage, the content Uri is turned into a real file path before the
            // audio is sent. With scoped storage, the Uri string is passed on unchanged.
            if (!MediaFileHelper.isScopedStorage())
                publicPath = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(path), "audio");
            sendAudioMessage(publicPath, null, true);
        } else {
            String localFilePath;
            String uid = Core.INSTANCE.getMessageId();
            MessageDetail detail = new MessageDetail();
            MediaDetail mediaDetail = MediaFileUtils.createMediaDetail("file", path, displayName);
            com.ixnenex.model.Message message = MessageFactory.create(uid, chatModel.getId());
            message.setMsgType("file");
            detail.setMessageType("file");
            message.setIsSender(true);
            message.setChatType(chatModel.getTrueChatType());
            // The loader is shown before the size and path checks. The too-large return just below
            // does not hide it; only the missing-path branch does.
            LoaderPopupView.getInstance().show();
            if (fileSizeInMb > 100) {
                ChatActionController.getInstance().showFileTooLargeError();
                return;
            }
            localFilePath = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(path), "file");
            if (localFilePath == null || localFilePath.isEmpty()) {
                LoaderPopupView.getInstance().hide();
                Logger2.debug(TAG, "unable to share file with path=\n" + path);
                return;
            }
            // This is a second size limit, applied to the resolved local file, separate from the
            // 100 MB check on the reported size.
            if (MediaFileHelper.isWithinMaxSize(localFilePath)) {
                fetchPdfPages(new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, localFilePath, mediaDetail);
                // The message is filled in right after fetchPdfPages is started, without waiting
                // for its response. The page count therefore comes from the item's "filePages"
                // field, not from the fetch.
                message.setLocalPath(localFilePath);

                String fileType = MediaFileHelper.getUriExtension(Uri.parse(localFilePath));
                message.setFileType(fileType);
                message.setCaption(displayName);
                message.setFileName(displayName);
                message.setFileSize(String.valueOf(fileSize));
                message.setIsUploading(1);
                message.setFileSize(String.valueOf(fileSize));
                mediaDetail.setLocalPath(localFilePath);
                mediaDetail.setFileType(fileType);
                mediaDetail.setFileSize(String.valueOf(fileSize));
                mediaDetail.setFilePages(String.valueOf(filePages));
                mediaDetail.setFileName(displayName);
                mediaDetail.setFileSize(String.valueOf(fileSize));
                mediaDetail.setCaption(displayName);
                if (inputBar != null) {
                    if (inputBar.getReplyID() != null) {
                        message.setReplyTo(inputBar.getReplyID());
                        detail.setReplyTo(inputBar.getReplyID());
                    }
                }
                detail.setMedia(mediaDetail);
                message.setMsgBody(GsonUtils.getGson().toJson(detail));
                message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

                // Sending is posted to the main thread so the list update happens on the UI
                // thread, whichever thread attachFile was called on.
                postToMainThread(() -> sendFileMessage(message));
            } else {
                ChatActionController.getInstance().showFileTooLargeError();
            }
        }
    }

    private void resetPendingUpload() {
        ChatActionController cm = ChatActionController.getInstance();
        // This only clears the offline flag when the network is back. It never sets the flag.
        if (cm.isNetworkAvailable()) isOffline = false;
    }

    private void processPendingFiles() {
        if (pendingFiles != null && pendingFiles.size() > 0) {
            int size = pendingFiles.size();
            // The size is read once before the loop, so attachFile must not add to or remove from
            // pendingFiles while the loop runs.
            for (int i = 0; i < size; i++) {
                attachFile(pendingFiles.get(i));
            }
            // drop every file that has already been handled
            Iterator<String> keys = pendingJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject itemJson = pendingJson.optJSONObject(key);
                if (pendingFiles != null)
                    pendingFiles.remove(itemJson);
            }

            // The label is hidden only when every pending file was consumed.
            if (pendingFiles.size() == 0) {
                LabelContainerView.getInstance().hide();
            }

        } else {
            LabelContainerView.getInstance().hide();
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private void showAttachmentPopup() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        initAttachmentOverlay();

        if (popup == null)
            popup = new PopupFactory.PopupBuilder(getContext());
        // the bottom sheet is the contents of the attachment menu
        if (attachmentSheet == null)
            attachmentSheet = new AttachmentMenu2(getContext());

        // There are two base rows, and groups get one more. Channels configure extra items but
        // keep the row count.
        int rowCount = 2;
        if (chatModel != null) {
            if (chatModel.isGroup()) {
                attachmentSheet.configureGroupRow();
                rowCount += 1;
                attachmentSheet.configureGroupItems();
            }
            if (chatModel.isChannel()) {
                attachmentSheet.configureChannelRow();
                attachmentSheet.configureChannelItems();
            }
        }
        int borderMargin = dpToPx(8);
        attachmentSheet.setBorderMargin(borderMargin);
        int marginsHeight = rowCount - 1;
        int rowHeight = dpToPx(72); // Height for each row
        int rowSpacing = dpToPx(24); // Spacing between rows
        int spacingHeight = dpToPx(24); // additional spacing

        // Example with two rows: 2*72dp of rows plus 1*24dp between them is 168dp. The popup is
        // 24dp*2 taller, 216dp, to leave space above and below.
        int imageHeight = rowHeight * rowCount;
        marginsHeight *= rowSpacing;

        int expectedHeight = imageHeight + marginsHeight;

        int expectedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // builds parameters for the popup
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(expectedWidth, expectedHeight + spacingHeight * 2);
        params.setMarginEnd(borderMargin);
        params.setMarginStart(borderMargin);
        params.bottomMargin = borderMargin + dpToPx(15);
        params.gravity = Gravity.BOTTOM;

        popup.setLayoutParams(params);
        popup.setBackgroundColor(0xFFFF0000);
        attachmentSheet.setBackgroundColor(0xFF0000FF);
        // Create a solid fill background with rounded corners
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColor("bottom_sheet_bg"));
        drawable.setCornerRadius(dpToPx(16));
        attachmentSheet.attachmentListener = this;
        popup.setBackground(drawable);

        // The sheet and popup are detached from any earlier parent before being added again.
        // Otherwise re-adding a view that already has a parent would throw on a repeated open.
        attachmentSheet.removeFromParent();
        popup.setContent(attachmentSheet, getColor("bottom_sheet_bg"), dpToPx(16), expectedHeight + dpToPx(24) * 2);
        // The container is removed and then added back, so it always ends up as the topmost child
        // of the chat container.
        container.removeView(attachmentContainer);
        popup.removeFromParent();
        container.addView(attachmentContainer);
        attachmentContainer.addView(popup.getContentView());
        attachmentSheet.setBackground(drawable);
    }


    private void deleteChat(String chatId) {
        final AChat chat = ChatManager.getInstance().getChat(chatId);
        if (chat != null) {
            FireEventsManager.getInstance().onChatOpened(chat);
            ChatManager.getInstance().deleteChat(chat, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    // The chat list is reloaded after a delete. The view navigates away only if
                    // the deleted chat is the one currently shown.
                    postToMainThread(() -> ChatManager.getInstance().loadChats(list -> {
                        ChatActionController.getInstance().updateChatList(list);
                        if (chatModel != null && chatModel.areEquals(chatId)) {
                            NotificationHub.notifyEvent("OPEN_CHAT_BASE");
                        }
                    }));
                }

                @Override
                public void onError(int errorCode) {
                    postToMainThread(() -> App.instance.showAlertPopup(localize("delete_chat_error")));
                }
            });
        }
    }

    /**
     * Marks a message's status as "X" and persists the change in the repository
     */
    private void markAsDeleted(com.ixnenex.model.Message msg) {
        // The status "X" is written straight to the user repository. No list or adapter update
        // happens here.
        msg.setStatus("X");
        DatabaseHub.userRepository.update(msg);
    }

    private void refreshNavigation() {
        if (isActive) {
            showChatInfo();
            mNavigationView.updateChat(chatModel);
        }
    }

    /**
     * Dispatches menu actions to the appropriate message-specific handler.
     */
    protected void handleMenuAction(String identifier, Message message) {
        if (identifier == null || message == null)
            return;
        // Identifiers that are not listed here are ignored. "delete" acts on the current
        // selection, not only on the given message.
        switch (identifier) {
            case "copy":
                copyMessageText(message);
                break;
            case "share":
                forwardMessage(message);
                break;
            case "delete":
                deleteMessage();
                break;
            case "reply":
                replyToDbMessage(message);
                break;

            case "info":
                showMessageInfo(message);
                break;
        }
    }

    protected void sortMessages() {
        // Sort failures are only logged, and the list is left in whatever order it had.
        try {
            Collections.sort(messages, new MessageDescComparator());
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger2.error(TAG, "sortDesc exception!!");
        }
    }

    protected void deleteSelectedMessages() {
        com.ixnenex.model.Message lastDbMsg = null;
        if (chatModel != null) lastDbMsg = chatModel.getLastDbMessage();
        // The adapter is updated before the loop, and the loop still reads selectedMessages.
        // resetSelection must stay after the loop.
        messagesAdapter.delete(selectedMessages);

        List<String> pendingDeleteIds = new ArrayList<>();
        List<String> pollIdList = new ArrayList<>();
        List<String> eventIdList = new ArrayList<>();
        String uids = "";
        for (int i = 0; i < selectedMessages.size(); i++) {
            Message selected = selectedMessages.get(i);
            if (selected != null && selected.getId() != null) {
                String mid = selected.getId();
                // The chat's cached last message is flagged as deleted when it is among the
                // deleted ones.
                if (lastDbMsg != null && lastDbMsg.getMid() != null && lastDbMsg.getMid().equals(mid)) {
                    lastDbMsg.setIsDeleted(true);
                }
                if (messagesById != null) {
                    Message m = messagesById.get(mid);
                    if (m != null && messages != null) messages.remove(m);
                }
                pendingDeleteIds.add(mid);
                uids = CommonUtils.appendWithAmpersand(uids, mid);
                com.ixnenex.model.Message dbMsg = selected.getOriginalDbMessage();
                // dbMsg is assumed to be non-null for every selected message.
                if ("poll_message".equals(dbMsg.getMsgType())) {
                    JSONObject pollMsg = MessageBodyHelper.getPollMessage(dbMsg);
                    if (pollMsg != null) {
                        String pollId = pollMsg.optString("poll_id");
                        if (pollId != null)
                            pollIdList.add(pollId);
                    }
                }
                if ("event_message".equals(dbMsg.getMsgType())) {
                    JSONObject eventMsg = MessageBodyHelper.getEventMessageBody(dbMsg);
                    String eventId = eventMsg.optString("event_id");
                    String eventMsgType = eventMsg.optString("event_type");
                    // An empty event type counts as a plain event. The event id is parsed as an
                    // int notification id, so a non-numeric id throws here.
                    if (StringUtils.isNullOrEmpty(eventMsgType) || eventMsgType.equalsIgnoreCase("event_message")) {
                        if (eventId != null) {
                            eventIdList.add(eventId);
                            LocalNotifier.getInstance().cancelNotification(getContext(), Integer.parseInt(eventId));
                        }
                    }
                }

                // stop playback if this audio message is the one being played
                if ("audio".equals(dbMsg.getMsgType()) && AudioPlayer.getInstance().hasCell(dbMsg.getMid())) {
                    AudioPlayer.getInstance().clearCells();
                    AudioPlayer.getInstance().stopPlayer(true);
                }
                JSONObject multiMediaMessageMap = selected.getMultiMediaMap();
                // Grouped attachments are deleted together with their parent. The parent id is
                // skipped so it is not added twice.
                if (selected.getMessageRelativeGroupIDs() != null) {
                    JSONArray attachArray = JsonUtils.parseJsonArray(selected.getMessageRelativeGroupIDs());
                    if (attachArray != null && attachArray.length() > 0) {
                        int totalItems = attachArray.length();
                        for (int index = 0; index < totalItems; index++) {
                            String attId = attachArray.optString(index);
                            if (!attId.isEmpty()) {
                                if (multiMediaMessageMap != null && multiMediaMessageMap.has(attId)) {
                                    com.ixnenex.model.Message dbMessage = (com.ixnenex.model.Message) multiMediaMessageMap.opt(attId);
                                    if (dbMessage != null)
                                        dbMessage.setIsDeleted(true);
                                }
                                if (!attId.equalsIgnoreCase(mid)) {
                                    pendingDeleteIds.add(attId);
                                }
                            }
                        }
                        selected.setMessageRelativeGroupIDs(null);

                    }
                }
                updateLastMessageExcluding(mid);
                chatModel.removeMessage(mid);
                fetchChatMessages(mid);
            }

        }
        // The storage deletes and the tracking run after the loop, in one batch for all collected
        // ids. uids joins the ids with ampersands.
        resetSelection();
        MessageHelper.deleteMessages(pendingDeleteIds);
        DatabaseHub.fileRepository.deleteByMessageIds(pendingDeleteIds);
        DatabaseHub.inviteRepository.deleteByMessageIds(pendingDeleteIds);
        String[] multiarray = {uids, chatUserId};
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_USER", chatId, multiarray, getChatType());

    }

    protected void startRecording() {
        // Recording starts only when no recorder is active and permission is granted. Calling it
        // again while recording does nothing.
        if (mediaRecorder == null && PermissionsManager.getInstance().isRecordingGranted((MainActivity) getContext())) {
            Window window = ((MainActivity) getContext()).getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            audioFilePath = MediaFileHelper.getPublicFileDefault(new Date().getTime() + ".aac", "audio", true, true, true).getAbsolutePath();
            // On API 31 and above, the context-taking constructor is used.
            if (Build.VERSION.SDK_INT >= 31)
                mediaRecorder = new MediaRecorder(getContext());
            else
                mediaRecorder = new MediaRecorder();

            // MediaRecorder requires this order: source, then format, then encoder, then output
            // file, then prepare, then start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);

            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.setOutputFile(audioFilePath);
            try {
                mediaRecorder.prepare();
                if (mediaRecorder != null)
                    mediaRecorder.start();

            } catch (final IOException e) {
                // When prepare or start fails, the recorder is kept and audio focus is still
                // requested. stopRecording then handles the cleanup.
                DebugLog.logError(e);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            AudioRouter.getInstance().requestAudioFocus();
        }
    }


    protected void downloadMedia(com.ixnenex.model.Message message) {
        // A second download is refused while the message's media is still pending.
        if (ChatManager.getInstance().isMessagePending(message.getMid())) {
            ChatActionController.getInstance().showToast(localize("media_downloading_in_progress"));
            return;
        }
        ChatMessageManager.getInstance().ensureMediaLocal(message, true, new MediaDownloadListener() {
            @Override
            public void onMessageChanged(com.ixnenex.model.Message msg, boolean wasAlreadyDownloaded) {
                String mediaFilePath = msg.getLocalPath();
                if (mediaFilePath != null)
                    PermissionsManager.getInstance().addImageToGalleryDefault(mediaFilePath, chatModel.getId());
                if (!wasAlreadyDownloaded)
                    ChatActionController.getInstance().showToast(localize("media_downloaded"));
                else
                    ChatActionController.getInstance().showToast(localize("media_already_downloaded"));
                resetSelection();
                notifyDataSetChanged();
            }

            @Override
            public void onEmpty() {
                App.instance.showAlertPopup(localize("failed_to_download_media"));
            }
        });
    }

    protected Message createContactMessage(AChat chat, com.ixnenex.model.Message dbMessage, boolean dateHeaders, boolean useReadStatus) {
        final ChatModel activeChat = new ChatModel();
        activeChat.mChat = chat;
        ChatModel.MessageType type = activeChat.getMessageType(dbMessage);
        // Non-contact messages return null. So do personal chats whose contact is unknown, because
        // && binds tighter than ||.
        if (activeChat.isPersonalChat() && activeChat.getContact() == null || type != ChatModel.MessageType.CONTACT)
            return null;
        Message message = convertToMessage(dbMessage);
        if (message == null) return null;
        // If the body has no contact, the message is still added, just without contact details.
        MessageDetail details = DbUtils.createGson().fromJson(dbMessage.getMsgBody(), MessageDetail.class);
        if (details != null) {
            ContactMessage contact = details.getContact();
            if (contact != null) {
                message.setContact(contact);
            }
        }
        message.setType(type);
        addMessage(dbMessage, message, dateHeaders, useReadStatus);
        return message;
    }

    protected boolean stopRecording(long maxValue, boolean showToastError) {
        if (audioFilePath == null)
            return false;

        Window window = ((MainActivity) getContext()).getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Recordings shorter than 1500 are rejected. Without a toast, the recorder is left running
        // and audio focus is kept.
        if (maxValue < 1500L) {
            if (showToastError) {
                App.instance.showAlertPopup(localize("recording_too_short"));
                cancelVoiceRecording();
            }
            return false;
        }

        // If stop throws, release is skipped and the recorder field stays set. This can happen
        // when stop follows start too closely.
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
            App.instance.showAlertPopup(localize("error_code"));
        }
        AudioRouter.getInstance().releaseAudioFocus();

        return true;
    }

    protected void markMessagesRead(List<String> uids) {
        int count = uids.size();
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            String uid = uids.get(i);
            // Null and empty ids, and the literal text "null", are dropped before the request.
            if (uid != null && !uid.isEmpty() && !uid.equalsIgnoreCase("null")) {
                list.put(uid);
            }
        }
        // Only one lookup can be in flight. A new call cancels the previous one, so only the
        // latest result refreshes the list.
        if (fetchCall != null) {
            fetchCall.cancel();
            fetchCall = null;
        }
        fetchCall = ContactApi.getInstance().fetchMsisdnFromUid(list, new CompletionCallback() {
            @Override
            public void onSuccess() {
                fetchCall = null;
                postToMainThread(() -> messagesAdapter.notifyDataSetChanged());
            }

            @Override
            public void onError(int ignored) {
                fetchCall = null;
            }
        });

    }

    protected Message createFileMessage(AChat chat, com.ixnenex.model.Message dbMessage, boolean dateHeaders, boolean useReadStatus) {
        final ChatModel activeChat = new ChatModel();
        activeChat.mChat = chat;
        ChatModel.MessageType type = activeChat.getMessageType(dbMessage);
        // This follows the same filter as createContactMessage, but for FILE messages.
        if (activeChat.isPersonalChat() && activeChat.getContact() == null || type != ChatModel.MessageType.FILE)
            return null;
        Message message = convertToMessage(dbMessage);
        if (message == null) return null;
        message.setFileName(MessageBodyHelper.getFileName(dbMessage));
        message.setFileSize(MessageBodyHelper.getFileSize(dbMessage));
        message.setType(type);
        addMessage(dbMessage, message, dateHeaders, useReadStatus);
        return message;
    }

    protected void showUnarchivePopup() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.createBuilder(context).setTexts(localize("unarchive_chat"), localize("unarchive_question"), localize("unarchive_popUp_chat"), localize("cancel")).setListener(new PopupFactory.PopupListener2() {
            @Override
            public void onPositive(PopupFactory.PopupItem item) {
                // Unarchiving persists the chat, refreshes the list and clears the local archived
                // flag. Cancel does nothing.
                ChatManager.getInstance().persistChat(chatModel.mChat);
                ChatManager.getInstance().refreshChatsView();
                ChatActionController.getInstance().onChatUnarchived();
                chatArchived = false;
                EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_UNARCHEIVE_CHAT", chatId, new String[]{chatUserId}, getChatType());
            }

            @Override
            public void onNegative(PopupFactory.PopupItem item) {
            }

        }).build());
    }

    protected void refreshChatInBackground() {
        // The field is copied to a local first, so a concurrent change cannot slip in between the
        // null check and its use.
        ChatModel chat = chatModel;
        if (chat == null)
            return;
        String id = chat.getId();
        if (id == null || id.isEmpty())
            return;
        // The vCard is loaded on the shared executor, off the main thread.
        ChatActionController.executor.execute(() -> loadVcard(id));
    }

}
