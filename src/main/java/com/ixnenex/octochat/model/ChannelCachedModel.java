/*
 * Caches one channel's messages in memory in two forms: raw model messages and the UI Message
 * objects shown in the chat list. Each form has an id map, used for duplicate checks and lookups,
 * and a time index. The time index is a TreeMap in reverse key order, so it iterates newest first,
 * with a list of messages per millisecond. addMessage fills the raw maps and, when the mapper can
 * convert the message, the UI maps too. saveChannelMessage instead parses incoming JSON, hands the
 * result to the loader and to the open chat view, and persists it. Maps are created on first
 * insert.
 */
package com.ixnenex.octochat.model;

import android.util.Pair;

import app.core.DbUtils;
import app.error.DebugLog;
import app.loader.ChannelMessageLoader;
import app.util.AppLogger;
import app.util.ChannelMessageMapper;

import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.chat.ChatView;

import app.channel.ChannelMessageSender;
import app.contacts3.DatabaseHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelCachedModel {
    private JSONArray jsonArray;
    /**
     * Raw messages keyed by milliseconds derived from msgTime, newest first because of the reverse
     * comparator.
     */
    private TreeMap<Long, List<com.ixnenex.model.Message>> messagesByTime;
    /**
     * Raw messages by mid. addMessage uses this map to decide whether a message is new.
     */
    private HashMap<String, com.ixnenex.model.Message> messagesById;
    private TreeMap<Long, List<Message>> uiMessagesByTime;
    private HashMap<String, Message> uiMessagesById;
    private HashMap<String,com.ixnenex.model.Message> messageCache;

    /**
     * Loader whose messages list receives parsed incoming messages. The no-arg constructor leaves
     * it null, so it must be set before saveChannelMessage produces a UI message.
     */
    public ChannelMessageLoader adapter;
    /**
     * Channel id given to the mapper. saveChannelMessage parses with this value, not with the
     * Channel argument's id.
     */
    private String channelId;
    public ChannelCachedModel() {

    }

    /**
     * Indexes a UI message by id and by creation time with no duplicate check, so callers check
     * uiMessagesById first. Reusing an id replaces the id entry but adds a second copy to the time
     * bucket. A message with no creation time is skipped because the time index needs its
     * millisecond key.
     */
    private synchronized void addUIMessageNow(Message uiMessage) {
        if (uiMessage != null && uiMessage.getCreatedAt() != null) {
            AppLogger.debug("AHA", "addUIMessageNow, uiMessage!");

            if (uiMessagesById == null) {
                uiMessagesById = new HashMap<>();
            }
            uiMessagesById.put(uiMessage.getId(), uiMessage);

            if (uiMessagesByTime == null) {
                uiMessagesByTime = new TreeMap<>(Collections.reverseOrder());
            }
            // Messages created in the same millisecond share one list. A new list is created on
            // first use and then stored by the put below.
            List<Message> messages = uiMessagesByTime.get(uiMessage.getCreatedAt().getTime());
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(uiMessage);
            uiMessagesByTime.put(uiMessage.getCreatedAt().getTime(), messages);
        } else {
            AppLogger.debug("AHA", "cannot addUIMessageNow, uiMessage is null!");
        }
    }

    /**
     * Adds a raw message once per mid, then mirrors it into the UI maps when it has a channel id
     * and the mapper returns a UI message. A mid already present is ignored entirely. A message
     * whose UI form is already indexed stays in the raw maps only.
     */
    public synchronized void addMessage(com.ixnenex.model.Message message) {
        if (message == null) {
            AppLogger.debug("AHA", "message is null, channelCachedModel:addMessage!");
            return;
        }
        if (messagesByTime == null) {
            messagesByTime = new TreeMap<>(Collections.reverseOrder());
        }

        if (messagesById == null) {
            messagesById = new HashMap<>();
        }

        // msgTime is a decimal string divided by 1000 to give milliseconds, so "5000000" becomes
        // 5000 ms. A null or non-numeric value throws NumberFormatException before anything is
        // stored.
        Date date = new Date(Long.parseLong(message.getMsgTime())/1000);
        String messageId = message.getMid();
        if (!messagesById.containsKey(messageId)) {
            messagesById.put(messageId, message);
            List<com.ixnenex.model.Message> messages = messagesByTime.get(date.getTime());
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(message);
            messagesByTime.put(date.getTime(), messages);

            String channelId = message.getChannelId();

            // Without a channel id there is nothing to pass to the mapper, so the message stays
            // raw-only.
            if ( channelId != null && !channelId.isEmpty()) {
                if (uiMessagesById != null) {
                    if (uiMessagesById.containsKey(messageId)) {
                        return;
                    }
                }

                Message uiMessage = ChannelMessageMapper.getInstance().convertIfPresent(channelId, message);
                if (uiMessage != null) {
                    addUIMessageNow(uiMessage);
                } else {
                    AppLogger.debug("AHA", "uiMessage is null, channelCachedModel:addUIMessage!");
                }
            }
        } else {
            AppLogger.debug("AHA", "messageId already in map!");
        }
    }

    public ChannelCachedModel(String chanelId, ChannelMessageLoader adapter) {
        this.adapter = adapter;
        this.channelId = chanelId;
    }

    public String getChannelId() {
        return this.channelId;
    }

    /**
     * Parses one incoming JSON message into a UI message and a database message. It updates the
     * channel's last message, inserts the UI message at the head of the loader's list, pushes it
     * to the chat view if one is open, and upserts it into the channel message repository. A null
     * JSON object or a null parse result does nothing. The channel must be non-null.
     */
    public void saveChannelMessage(Channel channel, JSONObject messageObject) {
        if (messageObject != null) {
            Pair<Message, com.ixnenex.model.Message> fcgmResult = ChannelMessageMapper.getInstance().parseMessagePair(channelId, messageObject);
            if (fcgmResult != null) {
                Message fcgmMessage = fcgmResult.first;
                com.ixnenex.model.Message dbMessage = fcgmResult.second;

                if (dbMessage != null) {
                    channel.setLastMessage(dbMessage.getAllMessageInfo());
                }
                if (fcgmMessage != null) {
                    adapter.messages.add(0, fcgmMessage);
                    ChatView chatView = ChatActionController.getInstance().getChatView();
                    if (chatView != null) {
                        chatView.pushMessage(new ChannelChat(channel), dbMessage, false, true);
                    }
                }
                // Built even when the database message is null. The text comes from the JSON
                // "message" field, or an empty string when that field is absent.
                ChannelMessage channelMessage = ChannelMessageSender.getInstance().buildChannelMessage(channel.getId(), dbMessage, messageObject.optString("message"), 0);

                // A serialisation failure is only logged, so the upsert below still runs.
                try {
                    channelMessage.setDBMessage(DbUtils.createGson().toJson(dbMessage));
                } catch (Exception e) {
                    DebugLog.logError(e);
                }

                DatabaseHub.channelMessageRepository.upsert(channelMessage);
            }
        }
    }

    /**
     * Skips null messages, null ids and ids already indexed, then indexes the message. The check
     * runs outside the lock, so only the insert itself is synchronized.
     */
    public void addUIMessage(Message uiMessage) {
        if (uiMessage != null && uiMessage.getId() != null) {
            String messageId = uiMessage.getId();

            if (uiMessagesById != null) {
                if (uiMessagesById.containsKey(messageId)) {
                    return;
                }
            }

            addUIMessageNow(uiMessage);
        }
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Acts only when the id is in the UI id map. It drops the message from its creation-time
     * bucket, removing the bucket once it is empty, then from the UI and raw id maps and
     * messageCache. The raw time index keeps its entry.
     */
    public void removeMessage(String messageID) {
        Message currentUIMessage = getUIMessage(messageID);
        if (currentUIMessage != null) {
            Date createdAt = currentUIMessage.getCreatedAt();
            if (createdAt != null) {
                List<Message> messages = uiMessagesByTime.get(createdAt.getTime());
                if (messages != null && messages.size() > 0) {
                    Message messageToBeRemoved = null;
                    // Matches by id, so the bucket's entry is found even after updateUIMessage has
                    // put a different object in the id map.
                    for (Message uiMessage : messages) {
                        if (uiMessage != null && uiMessage.getId() != null) {
                            if (uiMessage.getId().equals(messageID)) {
                                messageToBeRemoved = uiMessage;
                                break;
                            }
                        }
                    }

                    if (messageToBeRemoved != null) {
                        messages.remove(messageToBeRemoved);
                    }

                    if (messages.size() == 0) {
                        uiMessagesByTime.remove(createdAt.getTime());
                    }
                }
            }

            if (uiMessagesById != null) {
                uiMessagesById.remove(messageID);
            }

            if (messagesById != null) {
                messagesById.remove(messageID);
            }

            if (messageCache != null) {
                messageCache.remove(messageID);
            }
        }
    }

    /**
     * Returns null when no UI message has been indexed yet or the id is unknown.
     */
    public Message getUIMessage(String messageId) {
        Message uiMessage = null;
        if (uiMessagesById != null) {
            if (uiMessagesById.containsKey(messageId)) {
                uiMessage = uiMessagesById.get(messageId);
            }
        }
        return uiMessage;
    }

    /**
     * Replaces the object for an existing id in the id map only. The time index keeps the previous
     * object, and unknown ids are ignored.
     */
    public void updateUIMessage(String messageId, Message updateMessage) {
        if (messageId != null) {
            if (uiMessagesById != null) {
                if (uiMessagesById.containsKey(messageId)) {
                    uiMessagesById.put(messageId, updateMessage);
                }
            }
        }
    }

    /**
     * Changes the stored object's date in place without re-keying the time index, so the message
     * stays in the bucket for its old time.
     */
    public void setMessageCreatedAt(String messageId, Date createdAt) {
        if (messageId != null && createdAt != null) {
            if (uiMessagesById != null) {
                if (uiMessagesById.containsKey(messageId)) {
                    Message message = uiMessagesById.get(messageId);
                    if (message != null) {
                        message.setCreatedAt(createdAt);
                    }
                }
            }
        }
    }
}
