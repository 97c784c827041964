/*
 * Keeps an in-memory map of bots loaded from the local bot repository and calls the signalling
 * host's /bots endpoints to send messages, fetch bot data, mute bots and acknowledge answers. The
 * constructor fills the map on a background thread through reloadBots, and updateBot, cacheBot and
 * handleAnswer keep the map in step with storage. After a successful sendMessage, a 60-tick
 * countdown for that bot runs on the shared ForegroundTicker, and tick dispatches
 * BOT_ANSWER_RECEIVED when it runs out. handleAnswer stores an incoming answer as a new message,
 * updates the bot, ends its countdown and acknowledges the request with status 1.
 */
package app.bot;

import android.os.Build;
import android.util.Log;

import app.util.ForegroundTicker;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.bot.BotChatView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.StringHelper;

import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.core.DbUtils;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;

import app.events2.NotificationHub;

import app.json.DateUtils2;
import app.json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The class is registered with ForegroundTicker only while a countdown is pending: startCountdown
 * adds it and removeCountdown takes it off when the last countdown ends.
 */
public class BotManager implements ForegroundTicker.Tickable {
    private static final String TAG = "c";
    /**
     * Bots keyed by bot id; stays null until reloadBots or cacheBot runs, which is why hasBot and
     * cacheBot check for null.
     */
    private HashMap<String, Bot> bots;
    /**
     * Ticks left per bot id; an entry exists only while that bot's countdown runs and is removed
     * instead of reaching zero.
     */
    private HashMap<String, Integer> remainingTicks;
    /**
     * Handle of the latest sendMessage request only; a second sendMessage overwrites it, and the
     * response callback clears it.
     */
    private RequestHandle pendingRequest;

    /**
     * Loading runs off the calling thread, so right after construction hasBot can return false and
     * getBot can return null for stored bots.
     */
    public BotManager() {
        new Thread(this::loadBots).start();
    }

    /**
     * Stores the bot's welcome text as a local message with id "<botId>_welcome_msg", so bot "b1"
     * gets "b1_welcome_msg". If that message exists, only a changed non-empty text is written
     * back; otherwise a new incoming message of type bot_welcome_message is inserted.
     */
    private static void addWelcomeMessage(Bot bot) {
        String messageId = bot.getId().concat("_welcome_msg");
        String title = bot.getWelcomeMessage();
        MessageRepository messageRepository = DatabaseHub.messageRepository;
        Message message = messageRepository.getActiveMessageById(messageId);
        if (message != null) {
            if (title != null && !title.isEmpty()) {
                // Case-insensitive compare, so a change in letter case alone is never saved.
                if (!title.equalsIgnoreCase(message.getMsgText())) {
                    message.setMsgText(title);
                    String body = message.getMsgBody();
                    JSONObject object = JsonUtils.parseJsonObject(body);
                    // If the stored body is not a JSON object, the old body is kept while msgText
                    // still changes.
                    if (object != null) {
                        JsonUtils.putString(object, "message", title);
                        body = object.toString();
                    }
                    message.setMsgBody(body);
                    messageRepository.updateMessage(message);
                }
            }
            return;
        }
        // The bot gets its welcome id only on this insert path; the early return above leaves the
        // bot's field as it was.
        bot.setWelcomeMessageId(messageId);
        message = new Message();
        message.setMid(messageId);
        message.setChatUser(bot.getId());
        Date date = null;
        // API 24 and up use the XXX zone pattern, which accepts an offset or Z; older levels match
        // only a literal Z suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            date = DateUtils2.parseWithPattern(bot.getCreationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } else {
            date = DateUtils2.parseWithPattern(bot.getCreationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        // message times are kept in microseconds
        if (date != null) {
            // Example: a parsed time of 1500 ms is stored as the string "1500000".
            message.setMsgTime(String.valueOf(date.getTime() * 1000L));
        } else {
            message.setMsgTime(String.valueOf(10000));
        }
        message.setIsSender(false);
        MessageDetail detail = new MessageDetail();
        detail.setMessage(title);
        message.setMsgText(title);
        message.setMsgType("bot_welcome_message");

        detail.setMessageType("bot_welcome_message");
        // The text is kept twice, in msgText and in the "message" field of the serialized
        // MessageDetail body.
        message.setMsgBody(MessageFactory.createGson().toJson(detail));
        messageRepository.insertMessage(message);
    }

    /**
     * Wrapper used by the constructor's thread; the returned map is dropped.
     */
    private void loadBots() {
        reloadBots();
    }

    /**
     * Returns "" when the host is unset or doesn't start with "http". One trailing slash is cut,
     * so buildUrl's paths, which start with "/", don't produce "//".
     */
    public static String getSignallingBaseUrl() {
        String base = Core.INSTANCE.getAppSignallingHost();
        if (base == null || base.isEmpty() || !base.startsWith("http")) {
            return "";
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Gives "" when there is no valid base; muteBot checks for this and answers its listener with
     * null instead of sending.
     */
    public static String buildUrl(String path) {
        String base = getSignallingBaseUrl();
        if (!base.isEmpty()) {
            return base.concat(path);
        }
        return "";
    }

    /**
     * Replaces both maps with new ones, so pending countdowns are forgotten, and returns the live
     * map, not a copy.
     */
    public HashMap<String, Bot> reloadBots() {
        bots = new HashMap<>();
        remainingTicks = new HashMap<>();
        List<Bot> storedBots = DatabaseHub.botRepository.getAll();
        if (storedBots != null) {
            for (int i = 0; i < storedBots.size(); i++) {
                Bot bot = storedBots.get(i);
                cacheBot(bot);
            }
        }
        return bots;
    }

    /**
     * Deletes the stored bot and its chat messages, then rebuilds the cache from storage, which
     * also resets every countdown.
     */
    public void removeBot(String botId) {
        DatabaseHub.botRepository.deleteById(botId);

        DatabaseHub.messageRepository.deleteChatMessages(botId);
        reloadBots();
    }

    /**
     * Merges the JSON into the cached bot, or builds a new Bot when none is cached. The welcome
     * message is synced before the bot is cached and upserted.
     */
    public void updateBot(String botId, JSONObject botJson) {
        Bot bot = getBot(botId);
        if (bot != null) {
            bot.updateBotObject(botJson);
        } else {
            bot = new Bot(botJson);
        }
        addWelcomeMessage(bot);

        cacheBot(bot);
        DatabaseHub.botRepository.upsert(bot, true);

        int unread = bot.getUnreadCount(true);
        int visibility = bot.getVisibility();
        // The chat is queued as pending only when the bot has unread messages and a positive
        // visibility value.
        if (unread > 0 && visibility > 0) {
            ChatManager.getInstance().addPendingChatId(botId);
        }
    }


    public HashMap<String, Bot> getBotMap() {
        return bots;
    }

    /**
     * Null bots and bots with a null or empty id are skipped; a bot with an id already in the map
     * replaces the earlier entry.
     */
    public void cacheBot(Bot bot) {
        if (bots == null) {
            bots = new HashMap<>();
        }
        if (bot != null && bot.getId() != null && !bot.getId().isEmpty()) {
            bots.put(bot.getId(), bot);
        }
    }

    /**
     * Null both when the map isn't loaded yet and when the id is absent.
     */
    public Bot getBot(String botId) {
        if (hasBot(botId)) {
            return bots.get(botId);
        }
        return null;
    }


    /**
     * Cancels only the request started by the latest sendMessage.
     */
    public void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    public boolean hasBot(String botId) {
        return bots != null && bots.containsKey(botId);
    }



    public RequestHandle getFaqs(JsonObjectListener listener) {
        // The bot id is fixed in the query string rather than sent in a body; a null body is
        // passed to HttpClient.send.
        String url = BotManager.buildUrl("/bots/getFAQs?botId=chatgpt");
        return HttpClient.send(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    // counts down 60 ticks; when it runs out, an answer-received event is sent for the bot
    public void startCountdown(String botId) {
        // A bot that is already counting down keeps its current count, so repeated calls don't
        // restart it at 60.
        if (remainingTicks == null) {
            remainingTicks = new HashMap<>();
        }
        if (!remainingTicks.containsKey(botId)) {
            remainingTicks.put(botId, 60);
            // The check by class keeps this manager from being added to the ticker twice.
            if (!ForegroundTicker.getInstance().hasTickableOfType(BotManager.class)) {
                ForegroundTicker.getInstance().addTickable(this);
            }
        }
    }

    public void removeCountdown(String botId) {
        if (remainingTicks != null && remainingTicks.containsKey(botId)) {
            remainingTicks.remove(botId);
            // Unregisters once the last countdown is gone, so tick stops being called with nothing
            // to count.
            if (remainingTicks.size() == 0 && ForegroundTicker.getInstance().hasTickableOfType(BotManager.class)) {
                ForegroundTicker.getInstance().removeTickable(this);
            }
        }
    }

    @Override
    public String getTickTag() {
        return null;
    }

    @Override
    public void tick() {
        // Each call takes one tick off every countdown; a countdown started at 60 fires on the
        // 60th call.
        if (remainingTicks != null && remainingTicks.size() > 0) {
            Set<String> keys = remainingTicks.keySet();
            // Iterates over a copy of the keys because removeCountdown removes entries during the
            // loop, which would otherwise throw ConcurrentModificationException.
            for (String botId : new ArrayList<>(keys)) {
                Integer value = remainingTicks.get(botId);
                if (value != null && value > 0) {
                    int height = value - 1;
                    // Example: a value of 2 becomes 1 and is stored; a value of 1 becomes 0, so
                    // the entry is removed and the event fires with the bot id.
                    if (height > 0) {
                        remainingTicks.put(botId, height);
                    } else {
                        removeCountdown(botId);
                        NotificationHub.dispatch("BOT_ANSWER_RECEIVED", botId);
                    }
                }
            }
        }
    }

    public boolean hasCountdown(String botId) {
        return remainingTicks != null && remainingTicks.containsKey(botId);
    }

    /**
     * Sends a first attempt, with resend set to false.
     */
    public RequestHandle sendMessage(ChatModel chatModel, String textContent, String messageId, JsonObjectListener listener) {
        return sendMessage(chatModel, textContent, messageId, false, listener);
    }

    /**
     * The request carries botId, message, requestId and resend. Every step of the response
     * handling, the countdown included, runs only when a listener is given; the listener then gets
     * the parsed JSON whatever the status.
     */
    public RequestHandle sendMessage(ChatModel chatModel, String textContent, String messageId, boolean resend, JsonObjectListener listener) {
        String url = BotManager.buildUrl("/bots/sendMessage");
        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "botId", chatModel.getId());
        JsonUtils.putString(body, "message", textContent);
        JsonUtils.putString(body, "requestId", messageId);
        JsonUtils.putObject(body, "resend", resend);

        this.pendingRequest = HttpClient.send(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                // Cleared first so a later cancelPendingRequest doesn't act on a finished request.
                pendingRequest = null;
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    // Status 0 starts the countdown. The "consumable" value from "data" is then
                    // copied into the analytics cache, the repository and the chat model.
                    if (json != null && json.has("status") && json.optInt("status") == 0) {
                        startCountdown(chatModel.getId());
                        Bot bot = chatModel.getBot();
                        if (bot != null && json.has("data")) {
                            JSONObject data = json.optJSONObject("data");
                            bot.setConsumable(data.optInt("consumable"));
                            ServiceManager.getInstance().analyticsManager.cacheBot(bot);
                            DatabaseHub.botRepository.update(bot);
                            chatModel.setBot(bot);
                            // The answer event is dispatched right away only when the bot chat
                            // view is not on screen.
                            if (!(ChatActionController.getInstance().getCurrentView() instanceof BotChatView)) {
                                NotificationHub.dispatch("BOT_ANSWER_RECEIVED", bot.getId());
                            }
                        }
                    }
                    listener.onJsonObject(json);
                }
            }
        });
        return pendingRequest;
    }


    public RequestHandle getBotDetails(String botId, boolean getConsumable, JsonObjectListener listener) {
        String url = BotManager.buildUrl("/bots/getBotDetails");
        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "botId", botId);
        // The flag is sent as the string "1" or "0", not as a boolean.
        JsonUtils.putString(body, "get_consumable", getConsumable ? "1" : "0");
        return HttpClient.send(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(jsonObject);
                }
            }
        });
    }


    public RequestHandle getBots(JsonObjectListener listener) {
        String url = BotManager.buildUrl("/bots/getBots");
        JSONObject body = new JSONObject();
        // Asks the server to include welcome messages in the bot list.
        JsonUtils.putObject(body, "welcomeMessage", Boolean.valueOf(true));
        return HttpClient.send(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }


    /**
     * Needs non-empty botId, requestId and answer; an empty or missing answer only ends the bot's
     * countdown.
     */
    public void handleAnswer(JSONObject json) {
        String botId = json.optString("botId");
        String requestId = json.optString("requestId");
        String answer = json.optString("answer");
        if (!StringHelper.isNullOrEmptyString(botId) && !StringHelper.isNullOrEmptyString(requestId)
            && answer != null && !answer.isEmpty()) {
            MessageRepository messageRepository = DatabaseHub.messageRepository;
            Message message = messageRepository.findMessageById(requestId);
            // A missing request, or one already answered, makes a repeated answer a no-op.
            if (message == null || message.isAnswered()) {
                return;
            }
            // The request is marked answered and saved before the answer is inserted, so a
            // duplicate delivery returns at the check above.
            message.setIsAnswered(Boolean.valueOf(true));
            messageRepository.updateMessage(message);
            // The answer is a copy of the request message with a new id, the answer text, the bot
            // as sender, and the current time in microseconds.
            Message answerMessage = message.cloneMessage();
            String messageId = Core.INSTANCE.getMessageId();
            answerMessage.setMid(messageId);
            answerMessage.setMsgText(answer);
            answerMessage.setRequestId(requestId);
            answerMessage.setIsSender(false);
            answerMessage.setGroupChatSender(botId);
            answerMessage.setIsDeleted(false);
            answerMessage.setSelected(false);
            answerMessage.setMsgTime(String.valueOf(System.currentTimeMillis() * 1000L));
            // Link preview fields copied from the request are blanked so they don't show on the
            // answer.
            MessageDetail detail = MessageFactory.createGson().fromJson(answerMessage.getMsgBody(), MessageDetail.class);
            if (detail != null) {
                detail.setLinkImage("");
                detail.setLinkAddress("");
                detail.setLinkDescription("");
                detail.setLinkTitle("");
                detail.setMessage(answer);
                answerMessage.setMsgBody(DbUtils.createGson().toJson(detail));
            }
            messageRepository.insertMessage(answerMessage);

            AChat chat = null;
            boolean syncNeeded = false;
            Bot bot = getBot(botId);
            // When the bot isn't cached, it is loaded from storage; the payload's consumable value
            // is applied only on this path.
            if (bot == null) {
                bot = DatabaseHub.botRepository.findById(botId);
                // A bot that is not in storage stays null and is skipped below.
                if (bot != null && json.has("consumable")) {
                    bot.setConsumable(json.optInt("consumable"));
                }
                cacheBot(bot);
            }
            if (bot != null) {
                chat = new BotChat(bot);
                bot.setLastMessage(answerMessage.getAllMessageInfo());
                // An archived bot is unarchived here, and NOTIFY_CHATS_CHANGED is sent at the end.
                if (bot.isArchived() == 1) {
                    syncNeeded = true;
                }
                if (syncNeeded) {
                    bot.setIsArchived(0);
                }
                removeCountdown(botId);
                bot.setIsTyping(false);
                int unreadCount = bot.getUnreadCount();
                // Example: an unread count of 3 becomes 4, and a negative count becomes 1.
                bot.setUnreadCount(unreadCount >= 0 ? unreadCount + 1 : 1);
                DatabaseHub.botRepository.update(bot);
            }
            // With the bot's chat open, the sound plays, the event fires and the answer is
            // acknowledged at once. Otherwise delivery runs on the main thread, and only if the
            // bot was found, so with no bot and no open chat no acknowledgement is sent.
            if (ChatManager.getInstance().getCurrentChatId().equals(botId)) {
                ETNotificationManager.INSTANCE.playMessageReceivedSound();
                NotificationHub.dispatch("BOT_ANSWER_RECEIVED", answerMessage);
                ackAnswer(botId, requestId);
            } else if (chat != null) {
                AChat finalChat = chat;
                ChatActionController.getInstance().runOnMainThread(() -> {
                    deliverBotAnswer(botId, answerMessage, requestId, finalChat);
                });
            }
            if (syncNeeded) {
                NotificationHub.notifyEvent("NOTIFY_CHATS_CHANGED");
            }
        } else if (answer == null || answer.isEmpty()) {
            removeCountdown(botId);
        }
    }

    /**
     * Runs on the main thread for a chat that isn't open: raises its badge, dispatches the event,
     * acknowledges the request and posts a system notification.
     */
    private void deliverBotAnswer(String botId, Message message, String requestId, AChat chat) {
        ChatManager.getInstance().incrementBadge(botId);

        NotificationHub.dispatch("BOT_ANSWER_RECEIVED", message);
        ackAnswer(botId, requestId);
        ETNotificationManager.INSTANCE.addMessageNotification(App.instance, chat, message);
    }

    public RequestHandle muteBot(String botId, int muting, JsonObjectListener listener) {
        String url = BotManager.buildUrl("/bots/muteBot");
        if (url.isEmpty()) {
            if (listener != null) {
                listener.onJsonObject(null);
            }
            return null;
        }
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "botId", botId);
        // The mute state goes out as an int under the key "muted".
        JsonUtils.putInt(json, "muted", muting);
        return HttpClient.send(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    public RequestHandle resetBotLimit(JsonObjectListener listener) {
        String url = BotManager.buildUrl("/bots/resetLimit");
        // Sends an empty JSON object as the body.
        return HttpClient.send(url, new JSONObject(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }


    public RequestHandle queryMessage(String botId, String requestId, JsonObjectListener listener) {
        String url = BotManager.buildUrl("/bots/queryMessage");
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "botId", botId);
        JsonUtils.putString(json, "requestId", requestId);
        return HttpClient.send(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Empties both maps in place instead of replacing them, so a map already handed out by
     * getBotMap is emptied too.
     */
    public void clearCaches() {
        if (bots != null) {
            bots.clear();
        }
        if (remainingTicks != null) {
            remainingTicks.clear();
        }
    }

    public RequestHandle ackMessage(String botId, String requestId, int ack, JsonObjectListener listener) {
        String url = BotManager.buildUrl("/bots/ackMessage");
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "botId", botId);
        JsonUtils.putString(json, "requestId", requestId);
        // The caller's ack code is sent as "status"; ackAnswer always passes 1.
        JsonUtils.putInt(json, "status", ack);
        return HttpClient.send(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Fire-and-forget acknowledgement; the server's message is only logged, and only when it
     * reports status 0.
     */
    private void ackAnswer(String botId, String requestId) {
        ackMessage(botId, requestId, 1, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                if (json != null) {
                    if (json.has("status") && json.optInt("status") == 0) {
                        Log.d(TAG, "onJSONResult: " + json.optString("message"));
                    }
                }
            }
        });
    }



}
