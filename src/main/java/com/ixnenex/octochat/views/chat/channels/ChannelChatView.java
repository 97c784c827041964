package com.ixnenex.octochat.views.chat.channels;

import android.content.Context;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.channel.ChannelMessageSender;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.loader.ChannelMessageLoader;
import app.loader.DataLoader;
import app.util.ChannelMessageMapper;
import app.util.Logger2;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChannelCachedModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.chat.ChatView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.loader.ImageLoaderView;

/**
 * Chat view for channels. Messages come from a ChannelMessageLoader and from the channel manager's
 * live events, and are kept in messagesByDate2 by creation date so every batch can be merged and
 * shown in order.
 */
public class ChannelChatView extends ChatView implements ChannelMessageLoader.LoadMoreListener, DataLoader.Listener, ChannelMessageSender.SendListener {
    private static final String TAG = ChannelChatView.class.getSimpleName();
    private static final int AROUND_COUNT = 15;

    protected ChannelMessageLoader loader;
    protected RequestHandle messagesRequest;
    protected TreeMap<Date, List<Message>> messagesByDate2 = new TreeMap<>();
    protected boolean canCheckLoadMore = true;
    protected ImageLoaderView loadingOverlay;

    public ChannelChatView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        loadingOverlay = new ImageLoaderView(context);
        loadingOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingOverlay.setElevation(dpToPx(42));
        loadingOverlay.hide();
        addView(loadingOverlay);
    }

    @Override
    protected void registerObservers() {
        super.registerObservers();
        NotificationHub.addListener("CHANNEL_MESSAGE_RECEIVED", this);
        NotificationHub.addListener("CHANNEL_MESSAGE_SENT", this);
        NotificationHub.addListener("CHANNEL_USER_JOINED", this);
        NotificationHub.addListener("CHANNEL_MESSAGES_DELETED", this);
        NotificationHub.addListener("NOTIFY_MESSAGE_DELETED_BY_ID", this);
    }

    /**
     * Only the channel's admins and owners can post, so the input bar is hidden for followers.
     */
    @Override
    public void setChat(AChat chat) {
        super.setChat(chat);
        if (!chatModel.isChannel()) return;
        restoreDraft();
        ChatActionController.getInstance().setChatModel(chatModel);

        String channelId = chat.getId();
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "name", chatModel.getTitle());
        JsonUtils.putString(data, "id", channelId);
        setData(data);
        chatId = channelId;
        chatUserId = channelId != null ? channelId : "N/A";

        if (!((ChannelChat) chat).isAdminOrOwner()) {
            inputBar.hide();
        }

        if (loader != null) loader.cancel();
        loader = new ChannelMessageLoader();
        loader.channelId = channelId;
        loader.loadMoreListener = this;
        loader.listener = this;
        ChannelCachedModel cached = ChannelMessageSender.getInstance().getChatCache(channelId);
        if (cached != null) {
            cached.adapter = loader;
        } else {
            ChannelMessageSender.getInstance().cacheChat(new ChannelCachedModel(channelId, loader));
        }
    }

    public void prepareForMessages() {
        Logger2.debug(TAG, "prepareForMessages");
        if (chatModel == null || loader == null) {
            return;
        }
        clearMessages();
        messagesByDate2 = new TreeMap<>();
        loader.load();
    }

    /**
     * The channel's own menu: its info, mute and share.
     */
    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        TreeMap<Integer, String> map = new TreeMap<>();
        map.put(0, "view_channel_info");
        map.put(1, chatModel != null && chatModel.isChatMuted() ? "unmute_notifications" : "mute_notifications");
        map.put(2, "share_channel");
        return map;
    }

    /**
     * A last seen time has no meaning for a channel.
     */
    @Override
    protected void requestLastSeen() {
    }

    @Override
    public void onLoadMore(int page, int total) {
        if (canCheckLoadMore && loader != null) {
            loader.loadMore();
        }
    }

    @Override
    public void onLoadMore(List<Message> msgs, boolean emitOnly, boolean isOfflineMessage) {
        if (msgs == null) return;
        List<Message> batch = new ArrayList<>(msgs);
        postToMainThread(() -> showMessages(batch));
    }

    @Override
    public void serviceWillStartLoading() {
    }

    @Override
    public void serviceDidFinishLoading() {
        if (loader == null || loader.messages == null) return;
        List<Message> batch = new ArrayList<>(loader.messages);
        postToMainThread(() -> showMessages(batch));
    }

    @Override
    public void serviceDataUpdate() {
    }

    /**
     * Messages are parsed from the server's JSON and merged into messagesByDate2 and messagesById;
     * the caller rebuilds the list.
     */
    public void handleRemoteMessages(JSONArray remoteMessages) {
        if (remoteMessages == null || chatModel == null) return;
        List<Message> parsed = new ArrayList<>();
        for (int i = 0; i < remoteMessages.length(); i++) {
            JSONObject json = remoteMessages.optJSONObject(i);
            if (json == null) continue;
            Pair<Message, com.ixnenex.model.Message> pair = loader != null
                    ? loader.parseMessagePair(json, true)
                    : ChannelMessageMapper.getInstance().parseMessagePair(chatModel.getId(), json);
            if (pair != null && pair.first != null) {
                parsed.add(pair.first);
            }
        }
        mergeMessages(parsed);
    }

    protected void mergeMessages(List<Message> batch) {
        if (messagesById == null) {
            messagesById = new HashMap<>();
        }
        for (Message message : batch) {
            if (message == null || message.getId() == null || message.getCreatedAt() == null) continue;
            removeFromDates(message.getId());
            messagesById.put(message.getId(), message);
            List<Message> list = messagesByDate2.get(message.getCreatedAt());
            if (list == null) {
                list = new ArrayList<>();
                messagesByDate2.put(message.getCreatedAt(), list);
            }
            list.add(message);
        }
    }

    private void removeFromDates(String messageId) {
        Iterator<List<Message>> lists = messagesByDate2.values().iterator();
        while (lists.hasNext()) {
            List<Message> list = lists.next();
            Iterator<Message> it = list.iterator();
            while (it.hasNext()) {
                if (messageId.equals(it.next().getId())) it.remove();
            }
            if (list.isEmpty()) lists.remove();
        }
    }

    /**
     * Merges the batch and shows every known message again, oldest to newest.
     */
    protected void showMessages(List<Message> batch) {
        mergeMessages(batch);
        messages = new ArrayList<>();
        for (List<Message> list : messagesByDate2.values()) {
            for (Message message : list) {
                if (!messages.contains(message)) messages.add(message);
            }
        }
        clearMessages();
        for (Message message : messages) {
            messageCache.put(message.getId(), message);
        }
        addMessagesToEnd(new ArrayList<>(messages), true);
        reportImpressions(messages);
    }

    /**
     * Stored posts shown here for the first time are reported as seen (the impression date kept with
     * the post marks them); the seen counts of all shown posts are asked for.
     */
    private void reportImpressions(List<Message> shown) {
        JSONArray seen = new JSONArray();
        JSONArray counted = new JSONArray();
        for (Message message : shown) {
            com.ixnenex.model.ChannelMessage stored = DatabaseHub.channelMessageRepository.findByMessageId(message.getId());
            com.ixnenex.model.Message post = stored != null ? stored.getDatabaseMessage() : null;
            if (post == null) continue;
            counted.put(message.getId());
            if (post.getImpressionDate() == null || post.getImpressionDate().isEmpty()) {
                seen.put(message.getId());
                DatabaseHub.channelMessageRepository.setImpressionDate(message.getId(), String.valueOf(System.currentTimeMillis()));
            }
        }
        ServiceManager.getInstance().sessionManager.queueImpressions(chatModel.getId(), seen, counted);
    }

    @Override
    protected void addMessage(com.ixnenex.model.Message dbMessage, Message message, boolean justSave, boolean addToTop) {
        super.addMessage(dbMessage, message, justSave, addToTop);
        mergeMessages(Collections.singletonList(message));
    }

    /**
     * A message not yet loaded is fetched from the server with the messages around it.
     */
    @Override
    public void scrollToMessageId(String messageId) {
        if (messageId == null || chatModel == null) return;
        if (messagesById != null && messagesById.containsKey(messageId)) {
            super.scrollToMessageId(messageId);
            return;
        }
        if (messagesRequest != null) {
            messagesRequest.cancel();
        }
        canCheckLoadMore = false;
        loadingOverlay.show();
        messagesRequest = ServiceManager.getInstance().channelManager.getChannelMessagesById(chatModel.getId(), messageId,
                AROUND_COUNT, AROUND_COUNT, new ResponseHandler(this, messageId, true, false));
    }

    public void hideLoadingOverlay() {
        loadingOverlay.hide();
    }

    public void scrollToPositionWithOffset2(int position, int offset) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    /** A post typed in the owner's input bar goes to the channel through the channel sender. */
    @Override
    protected void prepareMessageForSend(com.ixnenex.model.Message message, Author author) {
        inputBar.hideReplyMessage();
        ChannelMessageSender.getInstance().sendChannelMessage(message, chatModel, this);
    }

    @Override
    public void onMessageSent(String messageId) {
        postToMainThread(() -> applyStatus(messageId, "A"));
    }

    @Override
    public void onError(int errorCode, String message) {
        Logger2.error(TAG, "channel message failed: " + errorCode + " " + message);
        postToMainThread(() -> ChatActionController.getInstance().showToast(localize("error_code_try_again")));
    }

    private void applyStatus(String messageId, String status) {
        if (chatModel == null) return;
        JSONObject update = new JSONObject();
        JsonUtils.putObject(update, "chat", chatModel.mChat);
        JsonUtils.putString(update, "messageId", messageId);
        JsonUtils.putString(update, "messageStatus", status);
        onMessageStatusUpdate(update);
    }

    /**
     * Unsent messages deleted locally are dropped from the loader's cache and from the list.
     */
    @Override
    protected void handleChannelArray(JSONArray array, Channel channel, String value) {
        if (array == null || chatModel == null) return;
        for (int i = 0; i < array.length(); i++) {
            String messageId = array.optString(i);
            if (messageId.isEmpty()) continue;
            ChannelMessageSender.getInstance().setChatDraft(chatModel.getId(), messageId);
            removePost(messageId);
        }
    }

    private void removePost(String messageId) {
        removeFromDates(messageId);
        if (messagesById != null) messagesById.remove(messageId);
        messageCache.remove(messageId);
        messagesAdapter.deleteById(messageId);
    }

    /** Posts deleted here (the owner's delete, sent to the server) leave the feed, as they do for followers. */
    @Override
    public void onDeleteMessageReceived(String chatId, JSONArray ids) {
        if (chatModel == null || !chatModel.getId().equals(chatId) || ids == null) return;
        postToMainThread(() -> {
            for (int i = 0; i < ids.length(); i++) removePost(ids.optString(i));
        });
    }

    @Override
    public void onNotification(String name, Object body) {
        super.onNotification(name, body);
        if ("CHANNEL_MESSAGE_SENT".equals(name) && body instanceof String) {
            onMessageSent((String) body);
        } else if ("CHANNEL_MESSAGE_RECEIVED".equals(name) && body instanceof Pair) {
            Object first = ((Pair<?, ?>) body).first;
            if (first instanceof com.ixnenex.model.Message) {
                postToMainThread(() -> onChannelMessage((com.ixnenex.model.Message) first));
            }
        } else if ("CHANNEL_USER_JOINED".equals(name) && body instanceof Pair) {
            List<Message> notices = new ArrayList<>();
            for (Object notice : new Object[]{((Pair<?, ?>) body).first, ((Pair<?, ?>) body).second}) {
                if (notice instanceof Message && chatModel != null && chatModel.getId().equals(((Message) notice).getChatId())) {
                    notices.add((Message) notice);
                }
            }
            if (notices.isEmpty()) return;
            Channel joined = ServiceManager.getInstance().syncManager.getCachedChannel(chatModel.getId());
            if (joined != null && chatModel.mChat instanceof ChannelChat) ((ChannelChat) chatModel.mChat).setChannel(joined);
            postToMainThread(() -> showMessages(notices));
        } else if (("CHANNEL_MESSAGES_DELETED".equals(name) || "NOTIFY_MESSAGE_DELETED_BY_ID".equals(name))
                && body instanceof JSONObject && chatModel != null && chatModel.getId().equals(((JSONObject) body).optString("channelId"))) {
            // CHANNEL_MESSAGES_DELETED carries the ids in "data", NOTIFY_MESSAGE_DELETED_BY_ID one "messageId".
            JSONArray ids = ((JSONObject) body).has("data") ? ((JSONObject) body).optJSONArray("data")
                    : new JSONArray().put(((JSONObject) body).optString("messageId"));
            postToMainThread(() -> {
                for (int i = 0; ids != null && i < ids.length(); i++) removePost(ids.optString(i));
            });
        }
    }

    private void onChannelMessage(com.ixnenex.model.Message dbMessage) {
        if (chatModel == null || chatModel.getId() == null || !chatModel.getId().equals(dbMessage.getChannelId())) return;
        Message message = ChannelMessageMapper.getInstance().convertMessage(chatModel.getId(), dbMessage);
        if (message != null) {
            addMessage(dbMessage, message, false, true);
        }
    }
}
