/*
 * Sends outgoing channel messages over XMPP and keeps the local database and in-memory caches in
 * step with each send. sendChannelMessage stamps the body with channel details and a time, then
 * either starts a media upload (downloadMedia, whose callback later calls sendMediaMessage) or
 * builds an encrypted Smack stanza at once; both routes end in sendStanza, which stores a
 * ChannelMessage row, refreshes the channel's last message and enqueues the stanza. The queue
 * sends one stanza at a time: activeSend marks the send in flight, success removes the head entry
 * and calls dequeueNext, and failure schedules a retry ten seconds later on the main looper. The
 * singleton also holds a per-channel cache of ChannelCachedModel objects and the SendListeners
 * told of each outcome, and it builds local join, welcome and unread-marker messages plus the
 * preview text and link lists stored for search.
 */
package app.channel;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Patterns;
import android.webkit.URLUtil;

import app.util.ChannelMessageMapper;
import app.util.Logger2;

import app.error.DebugLog;
import app.error.SecurityUtils;

import app.core.DbUtils;

import app.contacts3.ChannelRepository;
import app.contacts3.DatabaseHub;
import app.contacts3.LinkManager;

import app.image.ImageLoader;
import app.image.RequestHandle;

import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;

import app.callback.DetailsCallback;

import app.listener.JsonObjectListener;

import app.loader.ChannelMessageLoader;

import app.extensions.ChatContentElement;

import app.events2.NotificationHub;

import app.json.DateUtils2;

import app.json.JsonUtils;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.ChannelDetailModel;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Link;
import com.ixnenex.model.Message;
import com.ixnenex.model.UnsentChannelMessage;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChannelCachedModel;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Used through getInstance as one shared object; most of its collections start as null and are
 * created on first use, so every reader checks them for null first.
 */
public class ChannelMessageSender {

    /**
     * Log tag for the Logger2 calls in this class.
     */
    private static final String TAG = "g";
    private static ChannelMessageSender instance;
    /**
     * Ordered send queue of JSON entries; index 0 is always the next entry to send, and it stays
     * there until the server confirms it, so a failing message blocks the ones behind it until a
     * retry succeeds.
     */
    private List<JSONObject> pendingQueue;
    /**
     * Filled by addListener; notifyMessageSent and notifyError call every listener with the
     * message id, so each listener has to check the id itself, as the ones made in flushQueue do.
     */
    private List<SendListener> listeners;
    /**
     * Non-null while a stanza is waiting for the server's answer; sendQueuedMessage and
     * dequeueNext refuse to start another send while it is set, and both branches of the send
     * callback reset it to null.
     */
    private RequestHandle activeSend;
    /**
     * Cache of ChannelCachedModel per channel jid, shared by the send path, the welcome and unread
     * builders and the UI update helpers.
     */
    private HashMap<String, ChannelCachedModel> chatCache;
    /**
     * Maps a message id to the very JSONObject placed in pendingQueue, so enqueueing the same id
     * again edits that entry in place and the success callback can find the entry to remove.
     */
    private HashMap<String, JSONObject> queuedMessages;
    /**
     * One DetailsCallback per message id; a second downloadMedia call for the same id reuses the
     * callback made by the first call, along with the values that callback captured.
     */
    private HashMap<String, DetailsCallback> mediaCallbacks;
    /**
     * Main-looper handler used only for the delayed retry; created on the first failed send and
     * dropped by clearCaches.
     */
    private Handler handler;

    /**
     * Kept as a single field so clearCaches can cancel a pending retry with removeCallbacks on the
     * same Runnable.
     */
    private final Runnable dequeueTask = new Runnable() {
        @Override
        public void run() {
            dequeueNext();
        }
    };

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static ChannelMessageSender getInstance() {
        if (instance == null) {
            instance = new ChannelMessageSender();
            return instance;
        }
        return instance;
    }


    /**
     * Orders messages by msgTime, which holds microseconds; dividing by 1000 gives milliseconds,
     * so "5000000" becomes 5000 ms and sorts before "7000000" (7000 ms). msgTime must parse as a
     * long, or Long.parseLong throws.
     */
    private static int compareByTime(Message msg1, Message msg2) {
        Date date1 = null;
        Date date2 = null;
        if (msg1 != null) {
            if (!StringUtils.isNullOrEmpty(msg1.getMsgTime())) {
                date1 = new Date(Long.parseLong(msg1.getMsgTime()) / 1000);
            }
        }
        if (msg2 != null) {
            if (!StringUtils.isNullOrEmpty(msg2.getMsgTime())) {
                date2 = new Date(Long.parseLong(msg2.getMsgTime()) / 1000);
            }
        }
        if (date1 != null && date2 != null) {
            return Long.compare(date1.getTime(), date2.getTime());
        }
        // A message or time that is missing sorts after all timed messages.
        return date1 == date2 ? 0 : (date1 == null ? 1 : -1);
    }

    /**
     * Prepares a new outgoing channel message and routes it to the upload path or the direct
     * stanza path; the message must be non-null, while a null chatModel makes the call return
     * without any effect.
     */
    public synchronized void sendChannelMessage(final Message message, final ChatModel chatModel,
                                                final SendListener sendListener) {

        if (chatModel == null) {
            return;
        }

        message.setChatType("channel");
        // The body is read as a MessageDetail so the forwarded flag and, below, the channel
        // details can be written into it before it is serialized again.
        final MessageDetail messageDetail = DbUtils.createGson().fromJson(message.getMsgBody(),
                MessageDetail.class);
        messageDetail.setForwardedMessage(message.isForwarded() ? "1" : "0");

        boolean isMediaMessage = MessageBodyHelper.isMediaMessage(message);
        // Preview type codes used in this method: 0 by default, 1 for image or video, 5 for audio
        // marked as a music file, 3 for file, and 2 later whenever any link is found, which
        // overrides the others.
        int previewType = 0;
        if (isMediaMessage) {
            if ("video".equals(message.getMsgType())
                    || "image".equals(message.getMsgType())) {
                previewType = 1;
            }
            if ("audio".equals(message.getMsgType())) {
                if (messageDetail.getMedia() != null) {
                    boolean isMusic = messageDetail.getMedia().isMusicFile();
                    if (isMusic) {
                        previewType = 5;
                    }
                }
            }

            if ("file".equals(message.getMsgType())) {
                previewType = 3;
            }
        }

        // The chat model's id is the channel jid, not a message id; the message enters that
        // channel's cache before its body is rewritten below.
        String mid = chatModel.getId();
        cacheMessage(mid, message);

        final String channelName = chatModel.getTitle();
        // Embeds the channel id and name in the body so the stored and sent message carries its
        // channel.
        final ChannelDetailModel channelMessageModel = new ChannelDetailModel();
        channelMessageModel.setChannelID(mid);
        channelMessageModel.setChannelName(channelName);
        messageDetail.setChannelMessage(channelMessageModel);
        message.setMsgBody(
                MessageFactory.createGson().toJson(messageDetail));

        boolean isImage = "image".equals(message.getMsgType());
        boolean isGIF = false;
        String gifUrl = null;
        String fileName = null;
        // A GIF is detected from two paths: the message's own local path must be a valid URL, the
        // media object's path only non-empty, and both must pass isGifAccessible and start with
        // "http"; when both match, the media path wins because it is checked second.
        if (isImage) {
            String localPath = message.getLocalPath();
            if (localPath != null) {
                if (URLUtil.isValidUrl(localPath)
                        && ImageLoader.isGifAccessible(localPath)) {
                    if (localPath.startsWith("http")) {
                        isGIF = true;
                        gifUrl = localPath;
                    }
                }
            }
            // adding check for urls that contains gifs in media object
            localPath = messageDetail.getMedia() != null ? messageDetail.getMedia().getLocalPath() : null;
            if (localPath != null) {
                if (!localPath.isEmpty()
                        && ImageLoader.isGifAccessible(localPath)) {
                    if (localPath.startsWith("http")) {
                        isGIF = true;
                        gifUrl = localPath;
                    }
                }
            }

            // without a file name the GIF url is used instead
            fileName = message.getFileName();
            // Fallback for the file name written into the GIF media fields below.
            if (fileName == null || fileName.isEmpty()) {
                fileName = gifUrl;
            }
        }

        // The current user's name turned into the jid used as the sender and as the stanza's from
        // address.
        String username = MessageFactory.buildJidFromUsername(
                Core.INSTANCE.getUsername());
        // Current time in milliseconds times 1000, i.e. microseconds, normalized by DateHelper;
        // 1500 ms becomes "1500000" before normalization.
        message.setMsgTime(String.valueOf(DateHelper.normalizeTimestamp(String.valueOf(new Date().getTime() * 1000L))));
        // Only this local copy gets the UTC time and GIF fields; the message object's own body is
        // left unchanged, and the copy is used only on the direct stanza path.
        String msgBody = message.getMsgBody();

        // stamp the JSON body with the UTC message time
        JSONObject msgJson = JsonUtils.parseObject(msgBody);
        if (msgJson != null) {
            JsonUtils.putString(msgJson, "utc_message_time", DateUtils2.nowIso8601());
            // A GIF is sent as an already uploaded remote file: its URL fills both the local path
            // and the file URL, and is_uploading is set to 2 so no upload is started.
            if (isGIF) {
                JSONObject mediaJson = msgJson.optJSONObject("media");
                if (mediaJson == null) {
                    mediaJson = new JSONObject();
                    JsonUtils.putObject(msgJson, "media", mediaJson);
                }
                JsonUtils.putString(mediaJson, "local_path", gifUrl);
                JsonUtils.putString(mediaJson, "file_url", gifUrl);
                JsonUtils.putString(mediaJson, "file_name", fileName);
                JsonUtils.putInt(mediaJson, "is_uploading", 2);
            }
            msgBody = msgJson.toString();
        }

        message.setChatUser(username);
        message.setChatType("channel");

        // Preview text is taken after the channel details were added to the body.
        String previewText = getPreviewText(message);

        // Any link in the text, caption or action link switches the preview type to 2, even for
        // media messages.
        List<Link> linksList = extractLinks(message);
        if (linksList != null) {
            if (linksList.size() > 0) {
                previewType = 2;
            }
        }

        // Stickers and GIFs already point at remote content, so only other media types go through
        // an upload first.
        boolean upload = isMediaMessage && !"sticker".equals(message.getMsgType()) && !isGIF;
        if (upload) {
            // Before the upload starts, the channel's last message becomes the full media record
            // with a decoded body, and the unsent record is marked as uploading (1).
            ChannelRepository storage = DatabaseHub.channelRepository;
            Channel channel = storage.getChannelById(mid);
            if (channel != null) {
                String allMediaMessage = message.getAllMediaMessageInfo();
                if (allMediaMessage != null) {
                    JSONObject jsonObject = JsonUtils.parseObject(allMediaMessage);
                    if (jsonObject != null) {
                        JsonUtils.putString(jsonObject, "msgBody", MediaBitmapUtils.urlDecode(jsonObject.optString("msgBody")));
                        channel.setLastMessage(jsonObject.toString());
                        updateUploadStatus(1, message.getMid(), mid, jsonObject.toString());
                    }
                }
                storage.updateChannel(channel);
            }
            // mChat must be a ChannelChat here, or the cast throws ClassCastException.
            downloadMedia(message, (ChannelChat) chatModel.mChat, chatModel.getId(), previewType, sendListener);
        } else {

            // The message stays in the unsent table until the server confirms it; the success
            // callback in sendQueuedMessage deletes the record by message id, and flushQueue
            // resends whatever is left.
            UnsentChannelMessage unsentChannelMessage = new UnsentChannelMessage();
            unsentChannelMessage.setMessageId(message.getMid());
            unsentChannelMessage.setChannelId(mid);
            unsentChannelMessage.setMessage(message.getAllMessageInfo());
            DatabaseHub.channelRepository.saveUnsentMessage(unsentChannelMessage);

            // The body is URL-encoded and any '+' in the result is turned into %20 before it is
            // encrypted.
            String encodedMsgBody = MediaBitmapUtils.urlEncode(msgBody).replace("+", "%20");
            // Only the clone carries the encoded body; the original message keeps its readable
            // body.
            Message cloneMessage = message.cloneMessage();
            cloneMessage.setMsgBody(encodedMsgBody);

            org.jivesoftware.smack.packet.Message imMessage = new org.jivesoftware.smack.packet.Message();

            // If a JID cannot be built, the error is logged and the stanza is still sent without
            // that address.
            try {
                imMessage.setTo(JidCreate.from(mid));
                imMessage.setFrom(JidCreate.from(username));
            } catch (XmppStringprepException e) {
                DebugLog.logError(e);
            }

            // The body is encrypted with the message id as an argument, and the stanza id is set
            // to the same message id so the stored row, the queue entry and the unsent record all
            // share one key.
            String encrypted = SecurityUtils.encryptWithDefaultIv(encodedMsgBody, cloneMessage.getMid());
            imMessage.setBody(encrypted);
            imMessage.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            imMessage.setStanzaId(cloneMessage.getMid());
            // Carries the message type alongside the encrypted body.
            imMessage.addExtension(new ChatContentElement(cloneMessage.getMsgType(), "", ""));
            sendStanza(imMessage, cloneMessage, mid, previewText, previewType, sendListener);
        }
    }

    /**
     * Stores the outgoing message, updates the channel's last message, registers the listener and
     * enqueues the stanza; if toXML returns null none of this happens, including the listener
     * registration.
     */
    public synchronized void sendStanza(final org.jivesoftware.smack.packet.Message stanza, final Message message,
                                        String jid, final String previewText, final int previewType, SendListener listener) {

        CharSequence stanzaContent = stanza.toXML(null);

        if (stanzaContent != null) {
            String stanzaContentString = stanzaContent.toString();
            // A decoded copy is used to build the stored row so its search key and link-based type
            // read the plain body rather than the URL-encoded one.
            Message decodedMessage = message.cloneMessage();
            decodedMessage.setMsgBody(MediaBitmapUtils.urlDecode(message.getMsgBody()));
            // The preview type is passed as the stored message status.
            ChannelMessage storeMessage = buildChannelMessage(jid, decodedMessage, stanzaContentString, previewType);
            try {
                Gson gson = DbUtils.createGson();
                // The full message is serialized with its msgBody decoded again; any exception is
                // only logged and the row is still upserted, without the DB message.
                String dBMessageIfo = gson.toJson(message);

                // store the message body decoded
                JSONObject jsonObject = JsonUtils.parseObject(dBMessageIfo);
                if (jsonObject != null) {
                    String sendMsg = jsonObject.optString("msgBody");
                    if (!sendMsg.isEmpty()) {
                        JsonUtils.putString(jsonObject, "msgBody", MediaBitmapUtils.urlDecode(sendMsg));
                        dBMessageIfo = jsonObject.toString();
                    }
                }
                storeMessage.setDBMessage(dBMessageIfo);

            } catch (Exception e) {
                DebugLog.logError(e);
            }
            // Upsert by message id means a resend of the same message overwrites its earlier row.
            DatabaseHub.channelMessageRepository.upsert(storeMessage);

            // Records the row's creation time for this message in the channel cache, when that
            // cache exists.
            ChannelCachedModel chatCache = getInstance().getChatCache(jid);
            if (chatCache != null) {
                chatCache.setMessageCreatedAt(storeMessage.getMessageId(),
                        DateUtils2.parseIsoInstant(storeMessage.getCreatedAt()));
            }

            // The queued stanza says type='channel' while the stored row keeps the text with
            // type='chat'; the replacement matches only this single-quoted form.
            stanzaContentString = stanzaContentString.replace("type='chat'", "type='channel'");
            ChannelRepository storage = DatabaseHub.channelRepository;
            Channel channel = storage.getChannelById(jid);
            if (channel != null) {
                // Same last-message update as on the upload path, this time with the clone's media
                // info.
                String allMediaMessage = message.getAllMediaMessageInfo();
                if (allMediaMessage != null) {
                    JSONObject jsonObject = JsonUtils.parseObject(allMediaMessage);
                    if (jsonObject != null) {
                        JsonUtils.putString(jsonObject, "msgBody", MediaBitmapUtils.urlDecode(jsonObject.optString("msgBody")));
                        channel.setLastMessage(jsonObject.toString());
                    }
                }
                storage.updateChannel(channel);
            }

            // Registered before enqueueing, because enqueueMessage may start the send and its
            // outcome must reach this listener.
            addListener(listener);

            // The channel is stored in the queue entry as it is, null included.
            enqueueMessage(channel, message, jid, stanzaContentString, previewText, previewType);
        }
    }

    /**
     * Sends one queued stanza through the sync manager and handles the answer. When offline, with
     * a null message or channel, or while another send is active, it returns and the entry stays
     * at the head of the queue for a later dequeueNext.
     */
    protected void sendQueuedMessage(Channel channel, final Message message, final String jid, String stanza,
                                     String previewText, int previewType) {

        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            return;
        }

        if (message == null) {
            return;
        }

        if (channel == null) {
            return;
        }

        boolean busy = activeSend != null;
        if (busy) {
            return;
        }

        activeSend = ServiceManager.getInstance().syncManager.sendMessage(jid, stanza, previewText,
                previewType, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject result) {
                        // Only a non-null result with status 0 counts as success; "A" is the
                        // status written for a confirmed message.
                        if (result != null && result.optInt("status") == 0) {
                            message.setStatus("A");
                            String mid = message.getMid();
                            DatabaseHub.channelRepository.deleteUnsentMessage(mid);
                            // The stored row's embedded message gets status "A" too, so the
                            // database copy matches the message object.
                            ChannelMessage storeMessage = DatabaseHub.channelMessageRepository.findByMessageId(mid);
                            if (storeMessage != null) {
                                if (storeMessage.getDatabaseMessage() != null) {
                                    Message dbMessage = storeMessage.getDatabaseMessage();
                                    dbMessage.setStatus("A");
                                    try {
                                        storeMessage.setDBMessage(DbUtils.createGson().toJson(dbMessage));
                                    } catch (Exception e) {
                                        DebugLog.logError(e);
                                    }
                                }
                            }
                            DatabaseHub.channelMessageRepository.update(storeMessage);

                            // Tells every registered listener that this message id was sent.
                            notifyMessageSent(mid);

                            // The chat's last message is marked "A" only when its "mid" is this
                            // message, so an older message confirmed late does not change a newer
                            // last message.
                            ChannelChat chat = ChatManager.getInstance().getChannelChat(channel.getId());
                            if (chat instanceof ChannelChat) {
                                Channel chatChannel = chat.getChannel();
                                if (chatChannel != null) {
                                    String lastMessage = chatChannel.getLastMessage();
                                    if (lastMessage != null) {
                                        JSONObject lastMessageJson = JsonUtils.parseObject(lastMessage);
                                        if (lastMessageJson != null) {
                                            String mainMid = lastMessageJson.optString("mid");
                                            if (mainMid.equals(message.getMid())) {
                                                JsonUtils.putString(lastMessageJson, "status", "A");
                                                chatChannel.setLastMessage(lastMessageJson.toString());
                                                chat.setChannel(chatChannel);
                                                ChatManager.getInstance().updateMessageStatus(jid, message.getMid(),
                                                        "A");
                                            }
                                        }
                                    }

                                }
                            }

                            // Cleared before dequeueNext, which would otherwise see a send still
                            // active and not start the next one.
                            activeSend = null;

                            // Removes the exact entry object that enqueueMessage placed in
                            // pendingQueue for this id.
                            if (queuedMessages != null) {
                                JSONObject entry = queuedMessages.get(mid);
                                if (pendingQueue != null) {
                                    pendingQueue.remove(entry);
                                }
                            }

                            dequeueNext();
                        } else {
                            // Failure covers a null result and any non-zero status; listeners get
                            // error code 0, and the same head entry is resent after 10000 ms,
                            // again after every further failure.
                            activeSend = null;

                            notifyError(0, message.getMid());

                            if (handler == null) {
                                handler = new Handler(Looper.getMainLooper());
                            }
                            handler.postDelayed(dequeueTask, 10000L);
                        }
                    }
                });
    }

    /**
     * Resends messages left in the unsent table, oldest msgTime first, each through
     * sendChannelMessage, which gives it a new timestamp; when there are none it only tries to
     * move the queue on.
     */
    public void flushQueue() {
        List<Message> unsentMessages = DatabaseHub.channelRepository.getUnsentNonMediaMessages();
        if (unsentMessages != null && unsentMessages.size() > 0) {

            Collections.sort(unsentMessages, (message, t1) -> compareByTime(message, t1));

            int count = unsentMessages.size();
            for (int i = 0; i < count; i++) {
                Message message = unsentMessages.get(i);
                if (message != null) {
                    String channelId = message.getChannelId();
                    if (channelId != null) {
                        ChannelChat channelChat = ChatManager.getInstance().getChannelChat(channelId);
                        if (channelChat != null) {
                            ChatModel chatModel = new ChatModel();
                            chatModel.mChat = channelChat;
                            sendChannelMessage(message, chatModel, new SendListener() {
                                @Override
                                public void onMessageSent(String msgId) {
                                    // Listeners are shared by all sends, so each one reacts only
                                    // to its own message id.
                                    if (message.getMid() != null && message.getMid().equals(msgId)) {
                                        NotificationHub.dispatch("CHANNEL_MESSAGE_SENT",
                                                message.getMid());
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    // The second argument of onError carries the message id, so it
                                    // is compared with this message's id.
                                    if (message.getMid() != null && message.getMid().equals(errorMessage)) {
                                        NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE",
                                                message.getMid());
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else {
            dequeueNext();
        }
    }

    /**
     * Stores the member array for a channel, creating the cache entry, and the cache itself, when
     * missing.
     */
    public void setChatMembers(String jid, JSONArray jsonArray) {
        ChannelCachedModel cached = null;
        if (chatCache != null) {
            cached = chatCache.get(jid);
        }
        if (cached == null) {
            cached = new ChannelCachedModel();
            if (chatCache == null) {
                chatCache = new HashMap<>();
            }
            chatCache.put(jid, cached);
        }
        cached.setChannelId(jid);
        cached.setJsonArray(jsonArray);
    }

    /**
     * Copies the impressions count from a stored message to the matching cached UI message and
     * writes it back with updateUIMessage; it does nothing unless the id, the stored DB message,
     * the channel cache and the UI message all exist.
     */
    public void updateImpressions(ChannelMessage channelMessage) {
        if (channelMessage != null) {
            String messageId = channelMessage.getMessageId();
            if (messageId != null) {
                if (channelMessage.getDatabaseMessage() != null) {
                    if (messageId != null) {
                        if (!messageId.isEmpty()) {
                            ChannelCachedModel cachedModel = getChatCache(channelMessage.getChannelId());
                            if (cachedModel != null) {
                                com.ixnenex.octochat.model.Message myMessage = cachedModel.getUIMessage(messageId);
                                if (myMessage != null) {
                                    Message uiMessage = myMessage.getOriginalDbMessage();
                                    if (uiMessage != null) {
                                        uiMessage.setImpressionsCount(channelMessage.getDatabaseMessage().getImpressionsCount());
                                        cachedModel.updateUIMessage(messageId, myMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates or updates the unsent record of a media message and writes the upload status into
     * it. Values used in this file are 0 after an error, 1 while pending or uploading, and 2 once
     * uploaded; onIdReceived also sets 6 on the message when a transfer is still pending.
     */
    public void updateUploadStatus(int isUploading, String mid, String channelId, String msgBody) {
        ChannelRepository storage = DatabaseHub.channelRepository;
        UnsentChannelMessage unsentChannelMessage = storage.getUnsentMessageById(mid);
        boolean store = false;
        if (unsentChannelMessage == null) {
            unsentChannelMessage = new UnsentChannelMessage();
            store = true;
        }
        unsentChannelMessage.setMessageId(mid);
        unsentChannelMessage.setChannelId(channelId);
        // A null msgBody keeps the record's current message text and changes only the status
        // fields.
        if (msgBody != null) {
            unsentChannelMessage.setMessage(msgBody);
        }
        unsentChannelMessage.setIsMedia(1L);
        unsentChannelMessage.setIsUploaded(isUploading);

        // The status goes in two places: top-level "is_uploading" and "media.is_uploading" inside
        // "msgBody", which is itself a JSON string; for example 2 turns both into 2. A record
        // whose text is not JSON keeps only the column values set above.
        JSONObject messageJson = JsonUtils.parseObject(unsentChannelMessage.getMessage());
        if (messageJson != null) {
            JsonUtils.putInt(messageJson, "is_uploading", isUploading);
            JSONObject msgBodyJson = JsonUtils.parseObject(messageJson.optString("msgBody"));
            if (msgBodyJson != null) {
                JSONObject mediaJson = msgBodyJson.optJSONObject("media");
                if (mediaJson != null) {
                    JsonUtils.putInt(mediaJson, "is_uploading", isUploading);
                    JsonUtils.putObject(msgBodyJson, "media", mediaJson);
                }
                JsonUtils.putString(messageJson, "msgBody", msgBodyJson.toString());
            }

            unsentChannelMessage.setMessage(messageJson.toString());
        }

        // Insert or update is chosen by the lookup at the start, so a record is never saved twice.
        if (store) {
            storage.saveUnsentMessage(unsentChannelMessage);
        } else {
            storage.updateUnsentMessage(unsentChannelMessage);
        }
    }

    /**
     * Starts the upload of a media message and wires its outcome back into the send path. It needs
     * a message and a non-empty jid, else it does nothing; it marks the record as uploading before
     * the transfer begins.
     */
    public void downloadMedia(final Message message, final ChannelChat chatModel, final String jid, int previewType,
                              SendListener sendListener) {
        if (message != null) {
            if (jid != null) {
                if (!jid.isEmpty()) {
                    final String mid = message.getMid();
                    final String msgBody = message.getMsgBody();

                    updateUploadStatus(1, mid, jid, null);

                    if (mediaCallbacks == null) {
                        mediaCallbacks = new HashMap<>();
                    }

                    boolean callbackExists = mediaCallbacks.containsKey(mid);
                    if (!callbackExists) {
                        // The callback captures this call's message, jid, preview type and
                        // listener; as it is stored per message id, later calls for the same id
                        // run with these first values.
                        mediaCallbacks.put(mid, new DetailsCallback() {
                            @Override
                            public void onDetailsLoaded(String fileUrl, String localPath,
                                                        String thumbImageUrl, int fileSize) {

                                // Thumbnail order: the URL from the upload result, then the
                                // message's thumb image, then the body's top-level "thumb_image".
                                String thumbImage;
                                if (thumbImageUrl == null || thumbImageUrl.isEmpty()) {
                                    thumbImage = message.getThumbImage();
                                    if ((thumbImage == null || thumbImage.isEmpty())) {
                                        JSONObject messageJson = JsonUtils.parseObject(message.getMsgBody());
                                        if (messageJson != null) {
                                            JsonUtils.parseObject(messageJson.optString("media"));
                                            String bodyThumbImage = messageJson.optString("thumb_image");
                                            if (!bodyThumbImage.isEmpty()) {
                                                thumbImageUrl = bodyThumbImage;
                                            }
                                        }
                                        thumbImage = thumbImageUrl;
                                    }

                                } else {
                                    thumbImage = thumbImageUrl;
                                }

                                // Marks the record as uploaded (2) before the final stanza is
                                // built and sent.
                                updateUploadStatus(2, mid, jid, message.getAllMediaMessageInfo());
                                sendMediaMessage(message, chatModel, fileUrl, thumbImage, fileSize,
                                        localPath, previewType, sendListener);

                            }

                            // Called with the id of a started transfer: the body captured when
                            // downloadMedia ran gets that id as its local path, progress fields
                            // cleared, and status 6 while MediaTransfer still reports the transfer
                            // pending, else 1. The body must contain a media object.
                            @Override
                            public void onIdReceived(String id) {
                                Gson gson = MessageFactory.createGson();
                                final MessageDetail messageDetail = gson.fromJson(msgBody, MessageDetail.class);
                                messageDetail.getMedia().setDataTransferred(null);
                                messageDetail.getMedia().setProgressStatus(null);
                                messageDetail.getMedia().setLocalPath(id);

                                boolean isExist = MediaTransfer.getInstance().isPending(mid);
                                if (isExist) {
                                    messageDetail.getMedia().setIsUploading(6);
                                    message.setIsUploading(6);
                                } else {
                                    messageDetail.getMedia().setIsUploading(1);
                                    message.setIsUploading(1);
                                }

                                // File messages keep their own file name in the media details.
                                if (message.getMsgType().equals("file")) {
                                    String fileName = message.getFileName();
                                    messageDetail.getMedia().setFileName(fileName);
                                }
                                message.setLocalPath(id);
                                message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                                updateUploadStatus(1, mid, jid, message.getAllMediaMessageInfo());
                            }

                            // Drops the transfer, marks the record 0 and reports the error with
                            // the message id; the callback stays in mediaCallbacks.
                            @Override
                            public void onError(int errorCode) {
                                Logger2.error(TAG, "onError:" + errorCode);
                                MediaTransfer.removeTransfer(mid);

                                updateUploadStatus(0, mid, jid, message.getAllMediaMessageInfo());

                                if (sendListener != null) {
                                    sendListener.onError(errorCode, mid);
                                }
                            }
                        });
                    }

                    final DetailsCallback fileCallback = mediaCallbacks.get(mid);
                    MediaTransfer mediaTransfer = MediaTransfer.getInstance();
                    // Private handling applies only to images and videos, and only when Core
                    // reports media as hidden for this channel.
                    boolean privateMediaEnabled = ("image".equals(message.getMsgType())
                            || "video".equals(message.getMsgType()))
                            && Core.INSTANCE.isMediaHidden(jid);
                    // Image thumbnail URL: the message's own thumb image, else the one in the
                    // body's media details.
                    if ("image".equals(message.getMsgType())) {
                        String url = message.getThumbImage();
                        if (url == null || url.isEmpty()) {
                            MessageDetail messageDetail = MessageFactory.createGson()
                                    .fromJson(message.getMsgBody(), MessageDetail.class);
                            if (messageDetail != null) {
                                MediaDetail mediaDetail = messageDetail.getMedia();
                                if (mediaDetail != null) {
                                    url = mediaDetail.getThumbImage();
                                }
                            }
                        }

                        mediaTransfer.fetchImage(message.getLocalPath(),
                                url, message.getMid(), privateMediaEnabled,
                                true, message.getChannelId(), fileCallback);
                    } else if ("file".equals(message.getMsgType())) {
                        String url = message.getThumbImage();
                        if (url == null || url.isEmpty()) {
                            MessageDetail messageDetail = MessageFactory.createGson()
                                    .fromJson(message.getMsgBody(), MessageDetail.class);
                            if (messageDetail != null) {
                                MediaDetail mediaDetail = messageDetail.getMedia();
                                if (mediaDetail != null) {
                                    url = mediaDetail.getThumbImage();
                                }
                            }
                        }
                        mediaTransfer.loadFile(message.getLocalPath(), url,
                                mid, fileCallback, true, message.getChannelId());
                    } else if ("video".equals(message.getMsgType())) {
                        VideoUploadManager.getInstance().uploadVideo(message, fileCallback);
                    } else if ("audio".equals(message.getMsgType())) {
                        mediaTransfer.uploadAudio(message.getLocalPath(), mid, message.getChannelId(), fileCallback);
                    }
                }
            }
        }
    }

    /**
     * Adds or replaces the cached model under its own channel id; a null model or an empty id is
     * ignored, though the map is still created.
     */
    public void cacheChat(final ChannelCachedModel chatModel) {
        if (chatCache == null) {
            chatCache = new HashMap<>();
        }
        if (chatModel != null) {
            String jid = chatModel.getChannelId();
            if (jid != null) {
                if (!jid.isEmpty()) {
                    chatCache.put(jid, chatModel);
                }
            }
        }
    }

    /**
     * Adds a message to its channel's cached model, creating that model when the channel has none
     * yet.
     */
    public void cacheMessage(String jid, Message message) {
        if (jid != null) {
            if (message != null) {
                if (chatCache == null) {
                    chatCache = new HashMap<>();
                }
                ChannelCachedModel chatModel = chatCache.get(jid);
                if (chatModel == null) {
                    chatModel = new ChannelCachedModel();
                }
                chatModel.setChannelId(jid);
                chatModel.addMessage(message);
                chatCache.put(jid, chatModel);
            }
        }
    }

    /**
     * Adds a listener once; duplicates found by contains and null are ignored.
     */
    public synchronized void addListener(SendListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Adds or refreshes the queue entry for one message and then tries to send the head of the
     * queue. A null or empty message id is ignored.
     */
    protected void enqueueMessage(Channel chat, Message message, String channelId, String stanza, String previewText,
                                  int previewType) {

        if (message == null || message.getMid() == null) {
            return;
        }

        String mid = message.getMid();
        if (mid == null || mid.isEmpty()) {
            return;
        }

        if (queuedMessages == null) {
            queuedMessages = new HashMap<>();
        }

        // An existing entry for the same id is reused, so enqueueing twice updates its fields
        // without adding a second entry.
        JSONObject queuedEntry = queuedMessages.get(mid);
        if (queuedEntry == null) {
            queuedEntry = new JSONObject();
        }

        // dequeueNext reads "dbMessage" and "channel" back with instanceof checks, so they must
        // hold the Message and Channel objects themselves; "keywords" holds the preview text and
        // "messageType" the preview type.
        JsonUtils.putValue(queuedEntry, "dbMessage", message);
        JsonUtils.putString(queuedEntry, "channelId", channelId);
        JsonUtils.putString(queuedEntry, "stanza", stanza);
        JsonUtils.putString(queuedEntry, "keywords", previewText);
        JsonUtils.putInt(queuedEntry, "messageType", previewType);
        JsonUtils.putValue(queuedEntry, "channel", chat);

        if (pendingQueue == null) {
            pendingQueue = new ArrayList<>();
        }
        if (!pendingQueue.contains(queuedEntry)) {
            pendingQueue.add(queuedEntry);
        }
        queuedMessages.put(mid, queuedEntry);

        dequeueNext();
    }

    /**
     * Same as cacheMessage, but for messages in the UI model form.
     */
    public void cacheStoredMessage(String jid, com.ixnenex.octochat.model.Message message) {
        if (jid != null) {
            if (message != null) {
                if (chatCache == null) {
                    chatCache = new HashMap<>();
                }
                ChannelCachedModel chatModel = chatCache.get(jid);
                if (chatModel == null) {
                    chatModel = new ChannelCachedModel();
                }
                chatModel.setChannelId(jid);
                chatModel.addUIMessage(message);
                chatCache.put(jid, chatModel);
            }
        }
    }

    /**
     * Builds the "unread messages" marker for a channel at createdAt, or returns null when the
     * sync manager has no cached channel; createdAt must be non-null. Its time is in microseconds,
     * so 2000 ms becomes "2000000", and its id comes from the mapper's per-channel key.
     */
    public com.ixnenex.octochat.model.Message createUnreadMarker(String channelId, Date createdAt) {
        Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
        if (channel == null) {
            return null;
        }

        String messageId = ChannelMessageMapper.getInstance().unreadMessagesKey(channelId);

        Message unreadDetail = new Message();
        unreadDetail.setMsgTime(String.valueOf(createdAt.getTime() * 1000L));
        unreadDetail.setMid(messageId);
        unreadDetail.setGroupChatSender(null);
        unreadDetail.setMsgType("unread_messages_message");

        ChannelDetailModel channelMessageModel = new ChannelDetailModel();
        channelMessageModel.setChannelID(channel.getId());
        channelMessageModel.setChannelName(channel.getName());
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.setChannelMessage(channelMessageModel);
        messageDetail.setMessageType("unread_messages_message");
        unreadDetail.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        return ChannelMessageMapper.getInstance().convertMessage(channelId, unreadDetail);

    }

    /**
     * Turns the stored join and welcome messages of a channel into UI messages and adds them to
     * the channel cache when it exists; returns null when the channel is not cached or
     * createJoinMessages gives null, and the join half is null for official channels.
     */
    public Pair<com.ixnenex.octochat.model.Message, com.ixnenex.octochat.model.Message> createWelcomeMessages(String channelId) {

        Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
        if (channel == null) {
            return null;
        }

        Pair<ChannelMessage, ChannelMessage> join = createJoinMessages(channel);

        ChannelCachedModel chatCache = getChatCache(channelId);

        if (join != null) {
            ChannelMessage joinMessage = join.first;
            com.ixnenex.octochat.model.Message uiMessage = null;
            com.ixnenex.octochat.model.Message uiWelcomeMessage = null;
            if (joinMessage != null) {
                uiMessage = resolveMessage(joinMessage);
                if (uiMessage != null) {
                    if (chatCache != null) {
                        chatCache.addUIMessage(uiMessage);
                    }
                }
            }
            ChannelMessage welcomeMessage = join.second;
            if (welcomeMessage != null) {
                uiWelcomeMessage = resolveMessage(welcomeMessage);
                if (uiWelcomeMessage != null) {
                    if (chatCache != null) {
                        chatCache.addUIMessage(uiWelcomeMessage);
                    }
                }
            }
            return new Pair<>(uiMessage, uiWelcomeMessage);
        }

        return null;
    }

    /**
     * Creates and upserts the local join and welcome rows for a channel member who is neither
     * admin nor owner; others get null, as does any exception. The join time falls back to the
     * channel's creation date.
     */
    public Pair<ChannelMessage, ChannelMessage> createJoinMessages(Channel channel) {
        if (channel != null) {
            try {
                String joinTime = channel.getJoinedAt();
                if (joinTime == null || joinTime.isEmpty()) {
                    joinTime = channel.getCreatedDate();
                }
                Date joinDate = DateUtils2.parseIsoInstant(joinTime);
                ChannelMessage joinMessage = null;
                ChannelMessage welcomeMessage = null;
                if (channel.isChannelUser() && !channel.isAdminOrOwner()) {
                    // Official channels get only the welcome message.
                    if (!channel.isOfficialChannel()) {
                        String joinMid = channel.getId() + "_join_message";
                        Message joinMessageInfo = new Message();
                        // The join message's time is 200 ms before the join date so it sorts just
                        // before the welcome; for a join at 10000 ms its msgTime is "9800000" and
                        // the welcome's is "10000000". Both rows take their createdAt from the
                        // join date itself.
                        Date joinedDate = DateUtils2.addMillis(joinDate, -200);
                        joinMessageInfo.setMsgType("channel_welcome_message");
                        joinMessageInfo.setMsgTime(String.valueOf(joinedDate.getTime() * 1000L));
                        joinMessageInfo.setGroupChatSender(null);
                        joinMessageInfo.setMid(joinMid);

                        ChannelDetailModel channelMessageModel = new ChannelDetailModel();
                        channelMessageModel.setChannelID(channel.getId());
                        channelMessageModel.setChannelName(channel.getName());
                        channelMessageModel.setIsChannelNotification(1L);
                        channelMessageModel.setNotificationAction("channel_join_message");
                        MessageDetail messageDetail = new MessageDetail();
                        messageDetail.setChannelMessage(channelMessageModel);
                        joinMessageInfo.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                        joinMessageInfo.setChatUser(channel.getId());
                        joinMessageInfo.setChatType("channel");
                        // Stays empty when serialization fails, and the row is stored with an
                        // empty DB message.
                        String dbMessageInfo = "";
                        try {
                            Gson gson = DbUtils.createGson();
                            dbMessageInfo = gson.toJson(joinMessageInfo);
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }

                        joinMessage = new ChannelMessage();
                        joinMessage.setMessageId(joinMid);
                        String isoDate = DateUtils2.formatIso8601(joinDate);
                        joinMessage.setCreatedAt(isoDate);
                        joinMessage.setDBMessage(dbMessageInfo);
                        // Stored type "6" marks the join row and "7" below marks the welcome row.
                        joinMessage.setMessageType("6");
                        joinMessage.setSender(Core.INSTANCE.getUsername());
                        joinMessage.setChannelId(channel.getId());
                        DatabaseHub.channelMessageRepository.upsert(joinMessage);
                    }

                    Message welcomeMessageInfo = new Message();
                    String welcomeMid = ChannelMessageMapper.getInstance().welcomeMessageKey(channel.getId());
                    welcomeMessageInfo.setMsgType("channel_welcome_message");
                    welcomeMessageInfo.setMsgTime(String.valueOf(joinDate.getTime() * 1000L));
                    welcomeMessageInfo.setMid(welcomeMid);
                    welcomeMessageInfo.setGroupChatSender(null);

                    ChannelDetailModel channelMessageModel = new ChannelDetailModel();
                    channelMessageModel.setChannelID(channel.getId());
                    channelMessageModel.setChannelName(channel.getName());
                    channelMessageModel.setIsChannelNotification(1L);
                    channelMessageModel.setNotificationAction("channel_welcome_message");
                    MessageDetail messageDetail = new MessageDetail();
                    messageDetail.setChannelMessage(channelMessageModel);
                    welcomeMessageInfo.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                    welcomeMessageInfo.setChatUser(channel.getId());
                    welcomeMessageInfo.setChatType("channel");
                    String welcomeDbMessageInfo = "";
                    try {
                        Gson gson = DbUtils.createGson();
                        welcomeDbMessageInfo = gson.toJson(welcomeMessageInfo);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }

                    welcomeMessage = new ChannelMessage();
                    welcomeMessage.setMessageId(welcomeMid);
                    String welcomeIsoDate = DateUtils2.formatIso8601(joinDate);
                    welcomeMessage.setCreatedAt(welcomeIsoDate);
                    welcomeMessage.setDBMessage(welcomeDbMessageInfo);
                    welcomeMessage.setMessageType("7");
                    welcomeMessage.setSender(Core.INSTANCE.getUsername());
                    welcomeMessage.setChannelId(channel.getId());
                    DatabaseHub.channelMessageRepository.upsert(welcomeMessage);
                }

                if (welcomeMessage != null) {
                    return new Pair<>(joinMessage, welcomeMessage);
                }
            } catch (Exception ex) {
                DebugLog.logError(ex);
            }
        }
        return null;
    }

    /**
     * Clears the chat cache and media callbacks and cancels any pending retry; the queue, the
     * listeners and activeSend are left as they are.
     */
    public void clearCaches() {
        if (chatCache != null) {
            chatCache.clear();
        }

        if (mediaCallbacks != null) {
            mediaCallbacks.clear();
        }

        if (handler != null) {
            handler.removeCallbacks(dequeueTask);
        }
        handler = null;
    }

    /**
     * Removes a message from its channel through the attached loader when there is one, otherwise
     * straight from the cached model.
     */
    public void setChatDraft(String channelId, String messageId) {
        ChannelCachedModel chatModel = getChatCache(channelId);
        if (chatModel != null) {
            ChannelMessageLoader adapter = chatModel.adapter;
            if (adapter != null) {
                adapter.removeMessage(messageId);
            } else {
                chatModel.removeMessage(messageId);
            }
        }
    }

    /**
     * Tells every registered listener, in order of registration, that this message id was sent.
     */
    public synchronized void notifyMessageSent(String mid) {
        if (listeners != null) {
            int listeners1 = listeners.size();
            if (listeners1 > 0) {
                for (SendListener l : listeners) {
                    l.onMessageSent(mid);
                }
            }
        }
    }

    /**
     * Tells every registered listener of a failure for this message id.
     */
    public synchronized void notifyError(int errorCode, String mid) {
        if (listeners != null) {
            int listeners1 = listeners.size();
            if (listeners1 > 0) {
                for (SendListener l : listeners) {
                    l.onError(errorCode, mid);
                }
            }
        }
    }

    /**
     * Builds the final body of an uploaded media message from the upload result, encrypts it and
     * passes it to sendStanza. File messages keep their file name; other types use the file URL as
     * the name.
     */
    public void sendMediaMessage(Message message, AChat chatModel, String fileUrl, String thumbImage,
                                 int fileSize, String localPath, int previewType, SendListener sendListener) {
        String previewText = getPreviewText(message);
        String fileName = fileUrl;
        if (message.getMsgType().equals("file")) {
            fileName = message.getFileName();
        }

        // The body is URL-decoded first so it parses as JSON; a decode failure is logged and the
        // body is used as it was.
        String encodedMsgBody = message.getMsgBody();
        try {
            encodedMsgBody = MediaBitmapUtils.urlDecode(encodedMsgBody);
            message.setMsgBody(encodedMsgBody);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        message.setUploadingCancelled(false);

        Gson gson = MessageFactory.createGson();
        MessageDetail messageDetail = gson.fromJson(message.getMsgBody(), MessageDetail.class);
        MediaDetail mediaDetail = messageDetail.getMedia();
        if (mediaDetail == null) {
            mediaDetail = new MediaDetail();
        }
        mediaDetail.setDataTransferred(null);
        mediaDetail.setProgressStatus(null);
        mediaDetail.setLocalPath(null);
        mediaDetail.setFileUrl(fileUrl);
        mediaDetail.setFileName(fileName);
        mediaDetail.setFileSize(String.valueOf(fileSize));
        mediaDetail.setThumbImage(thumbImage);
        mediaDetail.setIsUploading(2);

        // The chat's id is the channel jid used for the stanza and the stored rows.
        String jid = chatModel.getId();
        String channelName = chatModel.getTitle();

        ChannelDetailModel channelMessageModel = new ChannelDetailModel();
        channelMessageModel.setChannelID(jid);
        channelMessageModel.setChannelName(channelName);

        messageDetail.setChannelMessage(channelMessageModel);

        gson = MessageFactory.createGson();
        messageDetail = gson.fromJson(message.getMsgBody(), MessageDetail.class);
        mediaDetail = messageDetail.getMedia();
        if (mediaDetail == null) {
            mediaDetail = new MediaDetail();
        }
        mediaDetail.setDataTransferred(null);
        mediaDetail.setProgressStatus(null);
        // The body serialized below keeps the local path; only the JSON copy that is sent has it
        // blanked.
        mediaDetail.setLocalPath(localPath);
        mediaDetail.setFileUrl(fileUrl);
        mediaDetail.setFileName(fileName);
        mediaDetail.setFileSize(String.valueOf(fileSize));
        mediaDetail.setThumbImage(thumbImage);
        mediaDetail.setIsUploading(2);

        // The message's own fields mirror the media details so both views agree on the upload
        // result.
        message.setFileUrl(fileUrl);
        message.setFileName(fileName);
        message.setFileSize(String.valueOf(fileSize));
        message.setLocalPath(localPath);
        // 2 marks the upload as finished, as in updateUploadStatus.
        message.setIsUploading(2);

        message.setThumbImage(thumbImage);

        message.setMsgBody(gson.toJson(messageDetail));

        String username = MessageFactory.buildJidFromUsername(
                Core.INSTANCE.getUsername());
        String msgBody = message.getMsgBody();

        // stamp the JSON body with the UTC message time and clear the local path
        JSONObject msgJson = JsonUtils.parseObject(msgBody);
        if (msgJson != null) {
            JsonUtils.putString(msgJson, "utc_message_time", DateUtils2.nowIso8601());
            JSONObject mediaJson = msgJson.optJSONObject("media");
            if (mediaJson != null) {
                // The sent copy carries an empty local path, since a device path means nothing to
                // receivers.
                JsonUtils.putString(mediaJson, "local_path", "");
            }
            msgBody = msgJson.toString();
        }

        message.setChatUser(username);
        message.setChatType("channel");

        Message cloneMessage = message.cloneMessage();

        // Same encoding as the direct text path: URL-encoded with any '+' turned into %20.
        msgBody = MediaBitmapUtils.urlEncode(msgBody).replace("+", "%20");
        cloneMessage.setMsgBody(msgBody);

        org.jivesoftware.smack.packet.Message imMessage = new org.jivesoftware.smack.packet.Message();

        try {
            imMessage.setTo(JidCreate.from(jid));
            imMessage.setFrom(JidCreate.from(username));
        } catch (XmppStringprepException e) {
            DebugLog.logError(e);
        }

        String encrypted = SecurityUtils.encryptWithDefaultIv(msgBody, cloneMessage.getMid());
        imMessage.setBody(encrypted);
        imMessage.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        imMessage.setStanzaId(cloneMessage.getMid());
        imMessage.addExtension(new ChatContentElement(cloneMessage.getMsgType(), "", ""));

        // Refreshes the unsent record created during the upload with the clone's media info;
        // nothing is created when no record exists.
        ChannelRepository storage = DatabaseHub.channelRepository;
        UnsentChannelMessage unsentChannelMessage = storage.getUnsentMessageById(cloneMessage.getMid());
        if (unsentChannelMessage != null) {
            unsentChannelMessage.setMessage(cloneMessage.getAllMediaMessageInfo());
            storage.updateUnsentMessage(unsentChannelMessage);
        }

        sendStanza(imMessage, cloneMessage, jid, previewText, previewType, sendListener);
    }

    /**
     * Outcome callback for sends; the second argument of onError is the message id.
     */
    public interface SendListener {
        void onMessageSent(String mid);

        void onError(int errorCode, String mid);
    }

    /**
     * Starts sending the head entry when no send is active and the queue is not empty, holding the
     * queue list's lock while reading it; the entry is left in place and only the success callback
     * removes it. Otherwise it only logs the queue size.
     */
    public void dequeueNext() {
        List<JSONObject> list = pendingQueue;
        if (activeSend == null && list != null && list.size() != 0) {
            synchronized (pendingQueue) {
                if (pendingQueue.size() > 0) {
                    Logger2.debug(TAG, "dequeue channel messages: " + pendingQueue.size());
                    // The head is read, not removed, so a failed send retries this same entry.
                    JSONObject json = pendingQueue.get(0);
                    if (json != null) {
                        String channelId = json.optString("channelId");
                        String stanza = json.optString("stanza");
                        String previewText = json.optString("keywords");
                        // Missing fields give empty strings or 0, and missing objects give null,
                        // which sendQueuedMessage rejects.
                        int previewType = json.optInt("messageType");
                        Object dbMessageObj = json.opt("dbMessage");
                        Object channelObj = json.opt("channel");
                        Message dbMessage = null;
                        if (dbMessageObj instanceof Message) {
                            dbMessage = (Message) dbMessageObj;
                        }
                        Channel channel = null;
                        if (channelObj instanceof Channel) {
                            channel = (Channel) channelObj;
                        }
                        sendQueuedMessage(channel, dbMessage, channelId, stanza, previewText, previewType);
                    }
                }
                return;
            }
        }

        if (pendingQueue != null) {
            Logger2.debug(TAG, "Unable to dequeue message=" + pendingQueue.size());
            return;
        }
        Logger2.debug(TAG, "Unable to dequeue message=null!");
    }

    /**
     * Builds the text used as the send preview and the stored search key. The body's "message"
     * field is used as is, unless it is empty or the type is a poll or event message; then contact
     * name, poll text, event text, media caption and action link description are tried in that
     * order, each later non-empty one replacing the earlier.
     */
    public String getPreviewText(Message message) {
        String previewText = "";
        if (message == null) {
            return previewText;
        }

        JSONObject messageJson = JsonUtils.parseObject(message.getMsgBody());
        if (messageJson != null) {
            previewText = messageJson.optString("message");
            String messageType = message.getMsgType();
            // The message type must be non-null once the body parses, or equals throws.
            if (previewText.isEmpty() || messageType.equals("poll_message")
                    || messageType.equals("event_message")) {
                String previewMessage = "";
                JSONObject contact = messageJson.optJSONObject("contact");
                if (contact != null) {
                    previewMessage = contact.optString("name");
                }

                String pollMessage = messageJson.optString("poll_message");
                if (!pollMessage.isEmpty()) {
                    JSONObject pollObject = JsonUtils.parseObject(pollMessage);
                    if (pollObject != null) {
                        String pollQuestion = pollObject.optString("poll_question");
                        String pollOptions = pollObject.optString("poll_options");
                        JSONArray options = JsonUtils.parseArray(pollOptions);
                        if (options != null && options.length() > 0) {
                            int optionsCount = options.length();
                            // Options are appended right after the question, each with a trailing
                            // space: question "Lunch?" with options ["Yes","No"] gives "Lunch?Yes
                            // No ".
                            for (int i = 0; i < optionsCount; i++) {
                                pollQuestion += options.optString(i) + " ";
                            }
                        }

                        if (!pollQuestion.isEmpty()) {
                            previewMessage = pollQuestion;
                        }

                    }
                }

                String eventMessage = messageJson.optString("event_message");
                if (!eventMessage.isEmpty()) {
                    JSONObject eventJson = JsonUtils.parseObject(eventMessage);
                    if (eventJson != null) {
                        String eventName = eventJson.optString("event_name");
                        String cancelEventJson = eventJson.optString("cancel_event");
                        String reason = "";
                        if (!cancelEventJson.isEmpty()) {
                            JSONObject eventReason = JsonUtils.parseObject(cancelEventJson);
                            if (eventReason != null) {
                                if (!eventReason.optString("reason").isEmpty()) {
                                    reason = eventReason.optString("reason");
                                }
                            }
                        }

                        String eventType = eventJson.optString("event_type");
                        // Event text is the event name, then any cancel reason, then a fixed
                        // notice in two languages for updates, or a reminder with the name filled
                        // into the placeholder.
                        String textEvName = eventName;
                        if (!reason.isEmpty()) {
                            textEvName += " " + reason;
                        }
                        if (eventType.equalsIgnoreCase("event_update")) {
                            textEvName += " " + "Event details update!";
                            textEvName += " " + "تحديث تفاصيل الحدث!";
                        } else if (eventType.equalsIgnoreCase("event_reminder")) {
                            String notificationMessage = "$eventName will start in 1 hour";
                            notificationMessage = notificationMessage.replace("$eventName", eventName);
                            textEvName += " " + notificationMessage;
                            String notificationMessageAr = "$eventName سيبدأ خلال ساعة واحدة";
                            notificationMessageAr = notificationMessageAr.replace("$eventName", eventName);
                            textEvName += " " + notificationMessageAr;
                        }

                        // A non-empty "message" field gets the event text put in front of it;
                        // otherwise the event text stands alone.
                        if (!previewText.isEmpty()) {
                            if (!textEvName.isEmpty()) {
                                previewText = textEvName + " " + previewText;
                            }
                        } else {
                            previewText = textEvName;
                        }
                        if (!previewText.isEmpty()) {
                            previewMessage = previewText;
                        }
                    }
                }

                // optString works whether "media" is a nested object or a JSON string, since both
                // are parsed again from text.
                String mediaMessage = messageJson.optString("media");
                if (!mediaMessage.isEmpty()) {
                    JSONObject mediaObject = JsonUtils.parseObject(mediaMessage);
                    if (mediaObject != null) {
                        String caption = mediaObject.optString("caption");
                        if (!caption.isEmpty()) {
                            previewMessage = caption;
                        }
                    }
                }

                String actionMessage = messageJson.optString("action_link_message");
                if (!actionMessage.isEmpty()) {
                    JSONObject actionObject = JsonUtils.parseObject(actionMessage);
                    if (actionObject != null) {
                        String actionLinkDescription = actionObject.optString("action_link_description");
                        if (!actionLinkDescription.isEmpty()) {
                            previewMessage = actionLinkDescription;
                        }
                    }
                }
                // Every source may be empty, in which case the preview ends up empty.
                previewText = previewMessage;
            }
        }
        return previewText;
    }


    /**
     * Returns null when no cached model exists for the channel.
     */
    public ChannelCachedModel getChatCache(String channelId) {
        if (chatCache != null) {
            if (chatCache.containsKey(channelId)) {
                return chatCache.get(channelId);
            }
        }
        return null;
    }

    /**
     * Builds the database row for an outgoing message without saving it; returns null for a null
     * message or an empty channel id. The stored type is 1 for image or video, 3 for file, 2 when
     * links exist, else 0, and messageStatus is written as the status.
     */
    public ChannelMessage buildChannelMessage(String channelId, Message message,
                                              String stanzaContentString, int messageStatus) {
        if (message == null || channelId == null || channelId.isEmpty()) {
            return null;
        }
        String sender = MessageHelper.stripDomain(message.getChatUser());
        String messageId = message.getMid();
        String messageType = message.getMsgType();
        int channelMediaType = 0;
        if (messageType != null && (messageType.equalsIgnoreCase("video")
                || messageType.equalsIgnoreCase("image"))) {
            channelMediaType = 1;
        } else if (messageType != null && messageType.equalsIgnoreCase("file")) {
            channelMediaType = 3;
        }

        List<Link> historyLinks = extractLinks(message);
        if (historyLinks != null && historyLinks.size() > 0) {
            channelMediaType = 2;
        }

        ChannelMessage storeMessage = new ChannelMessage();
        storeMessage.setChannelId(channelId);
        storeMessage.setMessageId(messageId);
        storeMessage.setStanzaMessage(stanzaContentString);
        storeMessage.setMessageType(String.valueOf(channelMediaType));
        storeMessage.setStatus(String.valueOf(messageStatus));
        // msgTime is in microseconds, so "1500000" becomes 1500 ms before it is formatted as
        // ISO-8601.
        String timestamp = message.getMsgTime();
        if (timestamp != null && !timestamp.isEmpty()) {
            long timeMs = Long.parseLong(timestamp) / 1000;
            String isoDate = DateUtils2.formatIso8601(new java.util.Date(timeMs));
            storeMessage.setCreatedAt(isoDate);
        }
        storeMessage.setSeenCounter("0");
        storeMessage.setSender(sender);
        String previewText = getPreviewText(message);
        storeMessage.setSearchKey(previewText);

        return storeMessage;
    }
    /**
     * Collects the web links of a message from its text, its media caption and its action link URL
     * and description. Returns null when the type is missing or the body is not JSON, and an empty
     * list when no link is found.
     */
    public List<Link> extractLinks(Message message) {

        if (message == null || message.getMsgType() == null || message.getMsgType().isEmpty()) {
            return null;
        }

        List<Link> linkModels = null;

        JSONObject messageJson = JsonUtils.parseObject(message.getMsgBody());
        if (messageJson == null) {
            return null;
        }

        String messageText = messageJson.optString("message");

        String MediaCaption = null;

        if (messageJson.has("media")) {
            JSONObject mediaJson = JsonUtils.parseObject(messageJson.optString("media"));
            if (mediaJson != null) {
                MediaCaption = mediaJson.optString("caption");
            }
        }

        List<String> urls = new ArrayList<>();
        if (!messageText.isEmpty()) {
            List<String> msgUrls = LinkManager.splitLinkCandidates(messageText);
            if (msgUrls.size() > 0) {
                for (String s : msgUrls) {
                    urls.add(s);
                }
            }
        }

        if (MediaCaption != null && !MediaCaption.isEmpty()) {
            List<String> msgUrls = LinkManager.splitLinkCandidates(MediaCaption);
            if (msgUrls.size() > 0) {
                for (String s : msgUrls) {
                    urls.add(s);
                }
            }
        }

        if (messageJson.has("action_link_message")) {
            // Unlike "media", the action link is read only when it is a nested JSON object, not a
            // string.
            JSONObject actionLinkMessage = messageJson.optJSONObject("action_link_message");
            if (actionLinkMessage != null) {

                if (actionLinkMessage.has("action_link_url")) {
                    String link = actionLinkMessage.optString("action_link_url");
                    String description = actionLinkMessage.optString("action_link_description");
                    if (link != null) {
                        List<String> msgUrls = LinkManager.splitLinkCandidates(link);
                        if (description != null) {
                            msgUrls.addAll(LinkManager.splitLinkCandidates(description));
                        }
                        if (msgUrls.size() > 0) {
                            for (String s : msgUrls) {
                                urls.add(s);
                            }
                        }
                    }
                }
            }
        }

        linkModels = new ArrayList<>();
        int linkCounter = 0;
        int limit = 100;

        // The counter check spans all candidate strings, and as each link adds two, the limit of
        // 100 allows at most 50 links, with ids "mid_2", "mid_4" and so on up to "mid_100".
        for (int i = 0; i < urls.size(); i++) {
            try {

                Matcher matcher = Patterns.WEB_URL.matcher(urls.get(i));
                while (matcher.find() && linkCounter < limit) {

                    String urlStr = matcher.group().toLowerCase();
                    if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                        urlStr = urlStr.substring(1, urlStr.length() - 1);
                    }
                    // Matches without an http scheme, such as bare domains, are skipped.
                    if (!urlStr.startsWith("http") && !urlStr.startsWith("https")) {
                        continue;
                    }

                    if (MessageFactory.isHttpOrHttpsUrl(urlStr)) {
                        // the counter advances by two per link
                        linkCounter++;
                        linkCounter++;

                        String messageID = message.getMid();
                        String id = messageID + "_" + linkCounter;
                        Link linkModel = new Link();
                        linkModel.setLinkID(id);
                        linkModel.setMessageTime(message.getMsgTime());
                        linkModel.setMessageId(message.getMid());
                        linkModel.setFavourite(message.getFavourite());
                        linkModel.setDeleted(message.getIsDeleted());
                        linkModel.setMarkDeleted(message.isMarkDeleted());
                        linkModel.setChatId(message.getChatUser());
                        linkModel.setChatSender(message.getGroupChatSender());
                        linkModel.setChatType(message.getChatType());
                        linkModel.setSender(message.getIsSender());
                        linkModel.setMessageType(message.getMsgType());
                        linkModel.setLinkText(urlStr);
                        linkModels.add(linkModel);
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger2.error("android 14", "getMessageLinks: ");
            }
        }

        return linkModels;

    }

    /**
     * Returns the cached UI form of a stored message, or converts it with ChannelMessageMapper and
     * adds the result to the channel cache when that cache exists; returns null when the message
     * or its id is missing.
     */
    public com.ixnenex.octochat.model.Message resolveMessage(ChannelMessage channelMessage) {
        com.ixnenex.octochat.model.Message uiMessage = null;
        if (channelMessage != null) {
            String messageId = channelMessage.getMessageId();
            if (messageId != null) {
                if (!messageId.isEmpty()) {
                    ChannelCachedModel cachedModel = getChatCache(channelMessage.getChannelId());
                    if (cachedModel != null) {
                        uiMessage = cachedModel.getUIMessage(messageId);
                    }
                    if (uiMessage == null) {
                        // create message
                        uiMessage = ChannelMessageMapper.getInstance().convertChannelMessage(channelMessage);
                        if (cachedModel != null) {
                            cachedModel.addUIMessage(uiMessage);
                        }
                    }
                }
            }
        }
        return uiMessage;
    }

}
