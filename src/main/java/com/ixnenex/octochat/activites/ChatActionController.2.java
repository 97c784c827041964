package com.ixnenex.octochat.activites;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.PopupWindow;

import broadcast.BroadcastView;
import app.channel.ChannelMessageSender;
import app.chat.send.ChatController;
import app.config.ThemeHelper;
import app.core.DbUtils;
import app.editor.StickerPopup;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.image.HttpClient;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.util.CommonUtils;
import app.util.Logger2;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.ChannelDetailModel;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.json.JsonUtils;

public class ChatActionController {

    private static final String TAG = ChatActionController.class.getSimpleName();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Date date;
    public String currentChatId;
    protected boolean isActive;
    boolean contactsVisible = false;
    String pendingText;
    MainActivity activity;
    protected boolean paused;
    private PopupWindow popupWindow;
    private ChatModel chatModel;
    private String draftText;
    private Handler handler;
    private boolean isBusy;
    private final Runnable backgroundRunnable;
    private RequestHandle dispatcher;
    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();

    /**
     * Takes at most one queued pair per call, in FIFO order. When the queue is empty, the
     * background runnable is unscheduled. Nothing is dequeued while isBusy is set.
     */
    private void sendNextQueuedMessage() {

        if (isBusy) return;

        synchronized (messagePairs) {

            if (messagePairs.size() > 0) {

                Logger2.debug(TAG, "dequeue AMessage: " + messagePairs.size());

                Pair<Message, Author> messagePair = messagePairs.remove(0);

                // A null author still gets sent; only the chat update is skipped.
                if (messagePair.second != null) {

                    updateChatForMessage(messagePair.first, messagePair.second.getId());
                }

                ChatManager.getInstance().sendMessageToAuthorDefault(messagePair.first, messagePair.second, null);

            } else {

                handler.removeCallbacks(backgroundRunnable);
            }
        }
    }

    private StickerPopup dialog;

    /**
     * Clears isActive even when no popup was showing.
     */
    private void dismissPopups() {

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        isActive = false;
    }

    /**
     * Shares picked media (files, audio, video, images) to one or more contacts, grouping runs of
     * caption-less media into albums. A loader stays visible until finishSharedMediaSend runs.
     */
    final void sendSharedMedia(final List<Contact> contactsList, JSONArray imagesArray) {

        LoaderPopupView.getInstance().showOnMainThread(null);

        Logger2.info("share media", "sendMultipleSharedMessages start");

        List<Message> tempMessages = new ArrayList<>();

        JSONArray tcMsgIds = new JSONArray();
        JSONObject mediaArray = new JSONObject();

        // First pass to combine media which have no captions.
        Date dateStr = new Date();
        long timeInLong = dateStr.getTime();
        // Group ids and message times are milliseconds multiplied by 1000, so one epoch
        // millisecond becomes the microsecond-scaled value the message fields carry; 1700000000000
        // ms becomes "1700000000000000".
        String groupId = String.valueOf(timeInLong * 1000);

        // The first pass stamps every entry with a fresh messageId and its fileSize, and collects
        // caption-less entries under a shared groupMediaId. The second pass reads those fields
        // back, so the two passes must stay in this order.
        for (int i = 0; i < imagesArray.length(); i++) {
            JSONObject imgObj = imagesArray.optJSONObject(i);
            String msgId = Core.INSTANCE.getMessageId();
            String caption = imgObj.optString("caption");
            JSONObject tags = imgObj.optJSONObject("tags");
            JsonUtils.putString(imgObj, "messageId", msgId);

            JSONObject previousImgObj = null;
            if ((i - 1) >= 0) {
                previousImgObj = imagesArray.optJSONObject((i - 1));
            }

            // Consecutive caption-less items share one group id. A captioned item ends the run,
            // and the next caption-less item starts a new group one second (1000 ms) later, so
            // adjacent runs never collide.
            if (caption.isEmpty()) {

                if (previousImgObj != null && !previousImgObj.optString("caption").isEmpty()) {
                    timeInLong = timeInLong + 1000;
                    groupId = String.valueOf(timeInLong * 1000);
                }

                JsonUtils.putString(imgObj, "groupMediaId", groupId);
                JsonUtils.putJsonObject(mediaArray, msgId, imgObj);

            } else {
                // Only media collected into mediaArray later gets a group id. A run of three or
                // fewer entries is discarded when a captioned item arrives, so small runs are sent
                // ungrouped. A run still open when the loop ends is kept whatever its size.
                if (mediaArray.length() <= 3) {
                    mediaArray = new JSONObject();
                }

                // Moving past a caption-less run shifts the clock by one second, so the group id
                // after a captioned item differs from the run before it.
                if (previousImgObj != null && previousImgObj.optString("caption").isEmpty()) {
                    timeInLong = timeInLong + 1000;
                }

                groupId = String.valueOf(timeInLong * 1000);
            }

            String imgUrl = imgObj.optString("image");

            // File.length() returns 0 for a path that does not exist or is not a plain file, so
            // content or unreadable URIs are recorded with size "0".
            File imgFile = new File(imgUrl);
            long imgFileSize = imgFile.length();

            JsonUtils.putString(imgObj, "fileSize", String.valueOf(imgFileSize));

            tcMsgIds.put(msgId);
        }

        // Each message below gets a time one second after the previous one, which keeps the shared
        // items strictly ordered by time in the order they were picked.
        long msgTimeLong = new Date().getTime();

        // Create all of the messages.
        for (int i = 0; i < imagesArray.length(); i++) {
            JSONObject imgObj = imagesArray.optJSONObject(i);
            String imgUrl = imgObj.optString("image");
            String caption = imgObj.optString("caption");

            String trimmedUri = "";
            if (imgObj.has("trimmedUri")) {
                trimmedUri = imgObj.optString("trimmedUri");
            } else {
                trimmedUri = imgUrl;
            }

            String msgId = imgObj.optString("messageId");

            ChatModel.MessageType messageType = getMessageType(imgUrl);

            Message tm = new Message();
            MessageDetail mDetail = new MessageDetail();
            MediaDetail imgDetail;

            if (messageType == ChatModel.MessageType.FILE) {

                String filePath = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(imgUrl), "file");

                // A file over the size limit is skipped. No message is built for it, although its
                // id is already in tcMsgIds and it may already sit in mediaArray.
                if (!MediaFileHelper.isWithinMaxSize(filePath)) continue;

                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                String imageName = imgUrl.substring(imgUrl.lastIndexOf("/")+1);

                int pageCount = 0;
                if (MediaFileHelper.isPdf(imgUrl)) {
                    pageCount = MediaBitmapUtils.getPdfPageCount(Uri.parse(imgUrl));
                }

                MessageRepository repository = DatabaseHub.messageRepository;

                // A file sent before keeps the file name stored with that earlier message. The
                // lookup tries the given path first, then the copy under the external "file"
                // directory.
                Message inDbMessage = repository.getMessageByLocalPath(imgUrl);
                if (inDbMessage != null) {

                    fileName = inDbMessage.getFileName();

                } else {

                    inDbMessage = repository.getMessageByLocalPath(MediaFileHelper.getExternalFilePath("file", imageName, true));
                    if (inDbMessage != null) {

                        fileName = inDbMessage.getFileName();
                    }
                }

                tm.setMsgType("file");
                mDetail.setMessageType("file");

                imgDetail = MediaFileUtils.createMediaDetail("file", filePath, fileName);

                tm.setCaption(fileName);
                tm.setFileName(fileName);

                imgDetail.setFileName(fileName);
                imgDetail.setFilePages(String.valueOf(pageCount));

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(filePath));

                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                tm.setLocalPath(filePath);

            } else if (messageType == ChatModel.MessageType.AUDIO) {

                tm.setMsgType("audio");
                mDetail.setMessageType("audio");

                imgDetail = MediaFileUtils.createMediaDetail("audio", imgUrl, "");

                tm.setLocalPath(imgUrl);
                imgDetail.setMusicFile(true);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(imgUrl));
                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);

            } else if (messageType == ChatModel.MessageType.VIDEO) {

                tm.setMsgType("video");
                mDetail.setMessageType("video");

                // Video uses the trimmed copy when the picker supplied one and falls back to the
                // original path otherwise.
                imgDetail = MediaFileUtils.createMediaDetail("video", trimmedUri, caption);

                tm.setLocalPath(trimmedUri);
                tm.setOriginalLocalPath(trimmedUri);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(trimmedUri));
                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);

            } else {

                tm.setMsgType("image");
                mDetail.setMessageType("image");

                imgDetail = MediaFileUtils.createMediaDetail("image", imgUrl, caption);

                tm.setLocalPath(imgUrl);
                tm.setOriginalLocalPath(imgUrl);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(imgUrl));
                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);
            }

            tm.setMsgTime(String.valueOf(msgTimeLong * 1000));
            msgTimeLong = msgTimeLong + 1000;

            tm.setMid(msgId);

            tm.setIsSender(true);
            tm.setStatus("N");
            tm.setGroupChatSender(Core.INSTANCE.getCurrentJid());

            tm.setIsUploading(1);

            tm.setMsgGroupIDs(null);

            // Only messages collected in the first pass carry a group id. Both the body and the
            // msgGroupIDs field are set so the two stay consistent.
            if (mediaArray.has(msgId)) {
                JSONObject media = mediaArray.optJSONObject(msgId);

                if (media != null) {
                    MessageBodyHelper.setGroupId(tm, media.optString("groupMediaId"));
                    tm.setMsgGroupIDs(media.optString("groupMediaId"));
                }
            }

            mDetail.setMedia(imgDetail);

            tm.setMsgBody(MessageFactory.createGson().toJson(mDetail));

            tempMessages.add(tm);
        }

        List<Message> msgList = tempMessages;

        int size = msgList.size();

        final List<Message> deliveredMessages = new ArrayList<>();

        final List<Contact> sendContacts = contactsList;

        // Images go through sendMessageToContacts with the full contact list. Other media are
        // fanned out here per contact with a fresh mid each.
        for (int i=0; i<size; i++) {
            final Message tempMsg = msgList.get(i);

            if ("image".equals(tempMsg.getMsgType())) {

                String caption = tempMsg.getCaption();
                String imagePath = tempMsg.getLocalPath();

                sendMessageToContacts(tempMsg, contactsList, caption, imagePath, false, null, false, false, null, new ChatController.MessageSentListener() {
                    @Override
                    public void onMessageSent(Message msg) {
                        // Delivery bookkeeping runs only for single-recipient shares, and at most
                        // once per source message. deliveredMessages guards against repeated
                        // callbacks for the same message.
                        if (sendContacts != null && sendContacts.size() == 1 && !deliveredMessages.contains(tempMsg)) {
                            deliveredMessages.add(tempMsg);

                            AItem contact = sendContacts.get(0);
                            if (contact != null) {
                                updateChatForMessage(msg, contact.getId());
                            }

                            handleContactsAdded(msgList, deliveredMessages, sendContacts);
                        }
                    }
                });

            } else  if (contactsList != null && contactsList.size()>0) {

                final int contactSize = contactsList.size();

                for (int j = 0; j < contactSize; j++) {
                    final Contact contact = contactsList.get(j);

                    if (contact == null || contact.getId() == null) {
                        continue;
                    }

                    // copy the original message for the contact
                    Message msg = tempMsg.cloneMessage();

                    if (contactSize == 1) {
                        msg = tempMsg;
                    }

                    msg.setStatus("N");

                    String authorId = contact.getId();

                    // A contact is treated as a group when it is flagged as one or when its id
                    // contains "mix".
                    boolean isGroup = contact.isIsGroupContact() || authorId.contains("mix");

                    // generate new mid
                    String mid = Core.INSTANCE.getMessageId();

                    msg.setMid(mid);

                    // set the author
                    Author author = new Author();
                    AChat chat = ChatManager.getInstance().getChat(authorId);

                    final ChatModel chatModel = new ChatModel();
                    chatModel.mChat = chat;

                    msg.setChatType(chatModel.getTrueChatType());

                    updateChatForMessage(msg, authorId);

                    // Channel, direct and group chats each use a different sender. Channel status
                    // is routed to the open channel view if there is one, and otherwise broadcast
                    // through NotificationHub.
                    if (chatModel.isChannel()) {

                        ChannelMessageSender.getInstance().sendChannelMessage(msg, chatModel, new ChannelMessageSender.SendListener() {
                            @Override
                            public void onMessageSent(String messageTemId) {

                                ChannelChatView channelChatView = null;

                                ChatView chatView = ChatContactManager.getInstance().chatView;
                                if (chatView != null && chatView instanceof ChannelChatView) {
                                    channelChatView = (ChannelChatView) chatView;
                                }

                                if (channelChatView != null) {
                                    channelChatView.onMessageSent(messageTemId);
                                } else {
                                    NotificationHub.dispatch("CHANNEL_MESSAGE_SENT", messageTemId);
                                }

                                reloadChat(chat);
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                                ChannelChatView channelChatView = null;

                                ChatView chatView = ChatContactManager.getInstance().chatView;
                                if (chatView != null && chatView instanceof ChannelChatView) {
                                    channelChatView = (ChannelChatView) chatView;
                                }

                                if (channelChatView != null) {
                                    channelChatView.onError(errorCode, message);
                                } else {
                                    NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE", message);
                                }

                                reloadChat(chat);
                            }
                        });

                    } else if (!isGroup) {

                        author.setId(authorId);

                        String phoneNumber = CommonUtils.normalizeContact(authorId);
                        String displayName = ChatContactManager.getInstance().getContactDisplayName(contact);

                        author.setPhoneNumber(phoneNumber);
                        author.setName(displayName);

                        msg.setChatUser(authorId);
                        msg.setMid(mid);

                        updateChatForMessage(msg, authorId);

                        ChatManager.getInstance().sendMessageToAuthor(msg, author, null, new ChatController.MessageSentListener() {
                            @Override
                            public void onMessageSent(Message msg) {

                                if (sendContacts != null && sendContacts.size() == 1 && !deliveredMessages.contains(tempMsg)) {

                                    deliveredMessages.add(tempMsg);

                                    AItem contact = sendContacts.get(0);
                                    if (contact != null) {
                                        updateChatForMessage(msg, contact.getId());
                                    }

                                    handleContactsAdded(msgList, deliveredMessages, sendContacts);
                                }
                            }
                        });
                    } else {

                        ChatManager.getInstance().sendMessageWithListener(msg, chat, null, new ChatController.MessageSentListener() {
                            @Override
                            public void onMessageSent(Message msg) {

                                if (sendContacts != null && sendContacts.size() == 1 && !deliveredMessages.contains(tempMsg)) {

                                    deliveredMessages.add(tempMsg);

                                    AItem contact = sendContacts.get(0);
                                    if (contact != null) {
                                        updateChatForMessage(msg, contact.getId());
                                    }

                                    handleContactsAdded(msgList, deliveredMessages, sendContacts);
                                }
                            }
                        });
                    }
                }

                // messagePairs is read here without taking its lock, unlike in
                // sendNextQueuedMessage.
                if (messagePairs.size() > 0) {
                    scheduleDelayedRefresh();
                }
            }
        }

        // Finishing on the main thread hides the loader and closes the chat view after all sends
        // have been started, not after they have completed.
        runOnMainThread(() -> finishSharedMediaSend(msgList, deliveredMessages, contactsList));
    }


    /**
     * Builds an unsent text message, then asks the user to pick recipients. Sending happens only
     * after contacts are chosen. Nothing happens without an attached activity.
     */
    private void sendText(String text, JSONObject mediaObj) {

        if (this.activity == null) return;

        Logger2.debug(TAG, "handleSendText");

        final Message tempMsg = new Message();

        tempMsg.setMid(Core.INSTANCE.getMessageId());
        tempMsg.setMsgText(text);

        tempMsg.setIsSender(true);
        tempMsg.setGroupChatSender(Core.INSTANCE.getCurrentJid());
        tempMsg.setMsgTime(String.valueOf(new Date().getTime() * 1000));
        tempMsg.setStatus("N");

        final String messageText = text;
        final MessageDetail messageDetail = new MessageDetail();

        messageDetail.setMessage(text);

        tempMsg.setMsgType("text");
        messageDetail.setMessageType("text");

        ChatView2 contactPicker = new ChatView2(this.activity);
        contactPicker.setContactsSource(true);
        contactPicker.contactPickCallback = (contacts) -> {

            resolveLinkAndSend(messageText, messageDetail, tempMsg, contacts);
        };
        this.activity.pushView(contactPicker, false);
    }

    private static void showQuitGroupError() {

        LoaderPopupView.getInstance().hide();

        String errorText = ThemeHelper.getString("quit_the_group");
        String timeOutError = ThemeHelper.getActionTimeout(errorText);
        App.instance.showAlertPopup(timeOutError);
    }

    /**
     * Several contacts go through a shared forward. A single contact opens its chat with the
     * message queued as ready to send. An empty list, or a contact with a null or empty id, does
     * nothing.
     */
    final void sendPreparedMessage(List<Contact> contacts, final Message message) {

        if (contacts.size() > 1) {

            getInstance().shareMessage(message, contacts, null);

        } else if (contacts.size() == 1) {

            Contact contact = contacts.get(0);

            if (contact != null && contact.getId() != null) {

                String id = contact.getId();

                if (id != null && !id.isEmpty()) {

                    message.setChatUser(id);

                    ChatManager.getInstance().getOrCreateChat(contact, new ChatManager.ChatCallback() {
                        @Override
                        public void onChatReady(AChat chat) {
                            chat.setReadyToSendMessage(message);
                            openChat(chat);
                        }
                    });
                }
            }
        }
    }

    private void finishSharedMediaSend(List<Message> messages, List<Message> deliveredMessages, List<Contact> contacts) {

        LoaderPopupView.getInstance().hide();

        Logger2.info(TAG, "sendMultipleSharedMessages end");

        toggleChatView(false);
        handleContactsAdded(messages, deliveredMessages, contacts);
    }

    private void sendWithoutPreview(Message message, MessageDetail messageDetail, List<Contact> contacts) {

        LoaderPopupView.getInstance().hide();

        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        sendPreparedMessage(contacts, message);
    }

    /**
     * Text containing an http(s) link fetches a preview before sending. If the fetch cannot be
     * started, the message is sent on the main thread without a preview. A null contact list drops
     * the message.
     */
    private void resolveLinkAndSend(String text, MessageDetail messageDetail, Message message, List<Contact> contacts) {

        if (contacts == null) return;

        String url = CommonUtils.extractUrl(text);

        if (url != null && url.startsWith("http")) {

            try {

                LoaderPopupView.getInstance().showOnMainThread(null);

                HttpClient.fetch(url, null, new LinkPreviewCallback(this, url, messageDetail, message, contacts));

            } catch (Exception e) {

                DebugLog.logError(e);

                runOnMainThread(() -> sendWithoutPreview(message, messageDetail, contacts));
            }

        } else {

            message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

            sendPreparedMessage(contacts, message);
        }
    }

    /**
     * Forwards the first count source messages into one chat as new messages owned by the current
     * user. Each gets a fresh mid and cleared reply, favourite, deleted and impression state. Any
     * exception stops the remaining forwards and is only logged.
     */
    private void forwardMessages(Contact contact, int count, List<Message> sourceMessages, String caption, Message[] messages,
            AtomicReference<AChat> reference, AChat mChat) {

        AChat chat = mChat;

        // && binds tighter than ||. This is a group when the contact is a group contact, or when a
        // chat is given that is not a one-to-one Chat, which includes channels.
        boolean isGroup = contact != null && contact.isIsGroupContact() || mChat != null && !(mChat instanceof Chat);

        boolean isChannel = mChat instanceof ChannelChat;

        ChatModel chatModel = new ChatModel();
        chatModel.mChat = mChat;

        // set the author
        Author author = new Author();

        if (!isGroup && contact != null) {

            String authorId = contact.getId();

            author.setId(authorId);

            String phoneNumber = contact.getPhoneNumber();

            // Without a stored phone number, the author id minus the XMPP domain suffix is used as
            // the number.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                phoneNumber = authorId.replace("@" + ThemeHelper.xmppDomain, "");
            }

            author.setPhoneNumber(CommonUtils.stripPhoneSymbols(phoneNumber));
            author.setName(contact.getName());
        }

        try {

            Date date = new Date();

            // more than three messages that are all media share one media group id
            String mediaGroupId = null;

            // Only batches of more than three messages, all of them media, share a media group id.
            // Otherwise mediaGroupId stays null and is written as null.
            if (count > 3) {

                boolean allMedia = true;

                for (int i = 0; i < count; i++) {
                    if (!MessageBodyHelper.isMediaMessage(sourceMessages.get(i))) {
                        allMedia = false;
                        break;
                    }
                }

                if (allMedia) {
                    mediaGroupId = String.valueOf(new Date().getTime() * 1000L);
                }
            }

            AChat resultChat = null;

            for (int i = 0; i < count; i++) {

                Message original = sourceMessages.get(i);

                String originalMid = original.getMid();

                // copy the original message
                Message msg = original.cloneMessage();

                // generate new mid
                msg.setMid(Core.INSTANCE.getMessageId());

                Contact sender = MessageBodyHelper.resolveSender(msg);

                // A message counts as forwarded when its sender is someone else, when it was
                // already forwarded, or when it came from a channel.
                msg.setForwarded(sender != null && !ChatContactManager.getInstance().isCurrentUser(sender) || msg.isForwarded() || msg.isChannelMessage());

                msg.setGroupChatSender(Core.INSTANCE.getCurrentJid());

                // Times are spaced by a cumulative 2·i ms (0, 2, 6, 12 …) so the forwarded
                // messages keep their order.
                date = DateUtils2.addMillis(date, i * 2);

                msg.setMsgTime(String.valueOf(date.getTime() * 1000L));

                msg.setStatus("N");

                msg.setMsgGroupIDs(original.getMsgGroupIDs());

                msg.setMarkDeleted(false);
                msg.setIsDeleted(false);

                msg.setFavourite(false);

                msg.setIsSender(true);

                msg.setChatType(chatModel.getTrueChatType());

                msg.setReplyTo(null);

                // Throws when contact is null; the catch below then abandons the whole batch.
                msg.setChatUser(contact.getId());
                msg.setIsUploading(0);

                msg.setIsBroadcastMessage(false);

                // This overrides the chat type taken from chatModel two lines up; channels
                // override it again below.
                msg.setChatType(isGroup ? "groupchat" : "chat");

                msg.setForwardedFrom(originalMid);

                msg.setSelected(false);

                msg.setImpressionDate("");
                msg.setImpressionsCount(0);

                final MessageDetail messageDetail = DbUtils.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);

                if (isChannel) {

                    msg.setChatType("channel");

                    ChannelDetailModel channelDetailModel = new ChannelDetailModel();
                    channelDetailModel.setChannelID(mChat.getId());
                    channelDetailModel.setChannelName(mChat.getTitle());

                    messageDetail.setChannelMessage(channelDetailModel);

                } else {
                    messageDetail.setChannelMessage(null);
                }

                if (MessageBodyHelper.isMediaMessage(msg)) {

                    messageDetail.getMedia().setCaption(caption);
                    msg.setCaption(caption);

                    // Video is marked as not uploading and other media as uploading. A non-GIF
                    // image gets a new signature so a cached bitmap is not reused.
                    if ("video".equals(msg.getMsgType())) {
                        msg.setIsUploading(0);
                        messageDetail.getMedia().setIsUploading(0);
                    } else {
                        msg.setIsUploading(1);
                        messageDetail.getMedia().setIsUploading(1);

                        if ("image".equals(msg.getMsgType()) && !ImageLoader.isGifAccessible(msg.getLocalPath())) {
                            msg.setSignature(String.valueOf(System.currentTimeMillis()));
                        }
                    }

                    // channel messages keep the local path as the original path
                    if (isChannel && msg.getOriginalLocalPath() == null) {
                        msg.setOriginalLocalPath(msg.getLocalPath());
                    }

                    // set the mediaGroupId for multimedia message
                    messageDetail.setMediaGroupId(mediaGroupId);
                }

                msg.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

                if (isChannel) {

                    if (mChat != null) {
                        updateChatForMessage(msg, mChat.getId());
                    }

                    ChannelMessageSender.getInstance().sendChannelMessage(msg, chatModel, new ForwardChannelListener(this, mChat));

                    resultChat = chat;

                } else if (isGroup) {

                    if (mChat != null) {
                        updateChatForMessage(msg, mChat.getId());
                    }

                    resultChat = ChatManager.getInstance().sendMessageWithListener(msg, mChat, null, new ForwardGroupListener(this, mChat));

                } else {

                    updateChatForMessage(msg, author.getId());

                    resultChat = ChatManager.getInstance().sendMessageToAuthor(msg, author, null, new ForwardDirectListener(this, mChat));
                }

                messages[i] = msg;
            }

            // The chat from the last send is published to the caller and to listeners; it is null
            // when count is 0.
            reference.set(resultChat);

            NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", resultChat);

            observeChatList(mChat);

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    private static void showMediaSizeError() {

        String error = ThemeHelper.getString("media_file_size_restriction");
        // The limit shown in the message is fixed at 100 here and is not read from
        // MediaFileHelper.
        error = error.replace("$maxSize", String.valueOf(100));

        App.instance.showAlertPopup(error);
    }

    private void launchReview(ReviewManager manager, Task<ReviewInfo> request) {

        // A failed review request is only logged, and no flow is shown.
        if (request.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = request.getResult();

            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

            flow.addOnCompleteListener(task2 -> onReviewFlowComplete(task2));
        } else {

            DebugLog.logError(request.getException());
        }
    }

    private void dismissPopup(boolean wasBackgroundTapped, PopupOverlay.BackgroundDelegate delegate, View container) {

        // The delegate is notified only when the popup is closed by something other than a tap on
        // the background.
        if (popupWindow != null && !wasBackgroundTapped) {

            popupWindow.dismiss();

            if (delegate != null) {

                delegate.onBackgroundTapped();
            }
        }
    }

    /**
     * Opens the existing chat of the first contact, and falls back to the chat list when the
     * contact has no id or no chat exists. The list must not be empty.
     */
    private void openChatWithContact(List<Contact> contacts) {

        AItem contact = contacts.get(0);

        if (contact != null && contact.getId() != null && !contact.getId().isEmpty()) {

            AChat chat = ChatManager.getInstance().getChat(contact.getId());

            if (chat != null) {
                openChat(chat);
            } else {
                showChatList();
            }
        } else {
            showChatList();
        }
    }

    private static void closeHostIfNeeded(Context context) {

        if (context instanceof BaseActivity) {
            ((BaseActivity) context).hideKeyboard();
        }
    }

    /**
     * The current user is always passed for removal, so the own account never ends up among the
     * broadcast recipients. Null entries are dropped.
     */
    private static void addContactsToChat(BroadcastView broadcastView, List<Contact> contacts) {

        if (contacts != null && contacts.size() > 0) {

            int size = contacts.size();

            List<Contact> addContacts = new ArrayList<>();
            List<Contact> removeContacts = new ArrayList<>();

            Contact ownContact = ChatContactManager.getInstance().getOwnContact();
            removeContacts.add(ownContact);

            for (int i = 0; i < size; i++) {
                Contact contact = contacts.get(i);
                if (contact != null) {
                    addContacts.add(contact);
                }
            }

            broadcastView.updateRecipients(addContacts, removeContacts);
        }
    }
}
