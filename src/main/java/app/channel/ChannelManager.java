/*
 * Wraps the server's channel endpoints and keeps an in-memory map of channels by id, which the
 * constructor fills from the database on a background thread. Most request methods build a JSON
 * body, post it to a URL that apiUrl builds from the configured signalling host, and pass the
 * parsed response to a listener. Several of them also attach the locally stored last-read date for
 * each channel. Incoming channel messages enter through storeIncomingMessage or
 * storeChannelMessage and go to distributeChannelMessage, which drops duplicates and the user's
 * own messages, stores the record, adjusts the channel's unread count and last message, and then
 * calls applyChannelMessage. That method updates the channel chat, badges, sounds and
 * notifications. A channel that is not cached has its details fetched first, and the response is
 * then added to the cache.
 */
package app.channel;

import android.util.Pair;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MessageFactory;

import app.config.ThemeHelper;
import app.contacts3.ChannelRepository;
import app.contacts3.DatabaseHub;
import app.core.DbUtils;
import app.error.DebugLog;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.listener.RoleCallback;
import app.util.Logger2;

import app.events2.NotificationHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cache map belongs to each instance, but currentMid is static and so is shared by all
 * instances. Only sendMessage is declared synchronized.
 */
public class ChannelManager {

    /**
     * Tag passed to Logger2 for most of the debug and error output in this class. The mid trace
     * and the CHANNELS_TAG line use their own tags.
     */
    private static final String logTag = "e";

    /**
     * Preference key for a JSON object that maps each channel id to a last-read date string.
     * getLastReadDate and getLastReadChannelMessages read it, and clearLastRead removes entries
     * from it.
     */
    private static final String CHANNEL_LAST_READ_STORE = "LAST_READ_CHANNEL_MESSAGE";



    /**
     * Channel cache keyed by channel id. It stays null until loadChannels or cacheChannel creates
     * it, so every reader checks for null first.
     */
    private HashMap<String, Channel> channelsById;
    /**
     * Static mid of the last message that got past the own-message check in
     * distributeChannelMessage. It is set before the duplicate check, so a message already stored
     * still overwrites it.
     */
    public static String currentMid = "";


    /**
     * The database load runs on a plain thread and the constructor does not wait for it. Until the
     * load finishes, cache lookups miss, and distributeChannelMessage takes the branch that
     * fetches channel details.
     */
    public ChannelManager() {
        new Thread(this::loadChannelsInBackground).start();
    }

    /**
     * Returns an empty string when getSignallingHost rejects the host. Several request methods
     * test for that empty URL and call the listener with null instead of posting. Because
     * getSignallingHost strips one trailing slash, joining it with an endpoint that starts with a
     * slash leaves a single slash between them.
     */
    public static String apiUrl(String endPoint) {
        String signallingHost = getSignallingHost();

        String url = "";

        if (!signallingHost.isEmpty()) {
            url = signallingHost.concat(endPoint);
        }

        return url;

    }

    /**
     * The map is replaced with a new one before the repository is read, so a null result leaves an
     * empty cache and not the old entries. Each channel goes through cacheChannel, which skips
     * null channels and those with a null or empty id.
     */
    private void loadChannels() {
        channelsById = new HashMap<>();
        List<Channel> channels = DatabaseHub.channelRepository.getVisibleChannels();

        if (channels == null)
            return;

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            cacheChannel(channel);
        }
    }

    private void loadChannelsInBackground() {
        loadChannels();
    }

    /**
     * A host passes only when it is non-null, non-empty and starts with "http", a test that
     * "https" hosts also meet. Exactly one trailing slash is removed, so a value ending in "//"
     * keeps one slash. Any rejected value becomes an empty string, and apiUrl turns that into an
     * empty URL.
     */
    public static String getSignallingHost() {
        String signallingHost = Core.INSTANCE.getAppSignallingHost();

        boolean isValid = signallingHost != null && !signallingHost.isEmpty() && signallingHost.startsWith("http");

        if (isValid) {
            if (signallingHost.endsWith("/"))
                signallingHost = signallingHost.substring(0, signallingHost.length() - 1);

        } else{
            signallingHost = "";
        }

        return signallingHost;
    }


    /**
     * Posts a page request with offset and count. The link and types keys are added only when they
     * have content, so a null or empty argument leaves the key out instead of sending an empty
     * value. The stored last-read pairs go under "data" only when at least one exists.
     */
    public RequestHandle getChannelsWithTypes(int offset, int count, String link, JSONArray types, JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/getChannels");
        JSONObject body = new JSONObject();
        JsonUtils.putInt(body, "offset", offset);
        JsonUtils.putInt(body, "count", count);

        if (link != null && !link.isEmpty()) {
            JsonUtils.putString(body, "link", link);
        }

        if (types != null && types.length() > 0) {
            JsonUtils.putObject(body, "types", types);
        }

        JSONArray lastReadChannelMessages = getLastReadChannelMessages();

        if (lastReadChannelMessages != null && lastReadChannelMessages.length() > 0) {
            JsonUtils.putObject(body, "data", lastReadChannelMessages);
        }

        // The raw response text is parsed and the result goes to the listener unchanged, whatever
        // parseJsonObject returns. A null listener means the response is dropped.
        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(jsonResponse);
                }
            }
        });
    }


    /**
     * Same request as getChannelsWithTypes with no type filter.
     */
    public RequestHandle getChannels(int offset, int count, String link, JsonObjectListener jsonObjectListener) {
        return getChannelsWithTypes(offset, count, link, null, jsonObjectListener);
    }

    /**
     * Receives the channel that was found, or null when the server lookup produced no usable
     * entry.
     */
    public interface ChannelCallback {
        void onChannel(Channel channel);
    }

    /**
     * The uid argument is used as a channel link, both for the case-insensitive cache lookup and
     * for the server's link filter. A cached match with a non-null callback is answered
     * synchronously. Otherwise the answer arrives later from the request. A channel built from the
     * response is passed to the callback but is not added to the cache.
     */
    public void getChannelByLink(String uid, final ChannelCallback channelCallback) {
        Channel channel = getCachedChannelByLink(uid);

        if (channel != null && channelCallback != null) {
            channelCallback.onChannel(channel);
            return;
        }

        // Asks for up to five channels matching the link, but only the first entry of data.list is
        // used.
        getChannels(0, 5, uid, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject jsonChannelResponse) {
                if (jsonChannelResponse != null) {
                    JSONObject data = jsonChannelResponse.optJSONObject("data");

                    if (data != null && data.has("list")) {
                        JSONArray channelsJson = data.optJSONArray("list");

                        if (channelsJson != null && channelsJson.length() > 0) {
                            JSONObject channelJson = channelsJson.optJSONObject(0);
                            Channel aChannel = new Channel(channelJson);
                            if (channelCallback != null) {
                                channelCallback.onChannel(aChannel);
                                return;
                            }
                        }
                    }
                }

                // Reached when the response is null, has no "data" object, has no "list", or the
                // list is empty. All of these report null.
                if (channelCallback != null) {
                    channelCallback.onChannel(null);
                }
            }
        });
    }


    /**
     * Returns false while the map is still null, for example before the background load or the
     * first cacheChannel call.
     */
    public boolean isChannelCached(String uid) {
        return channelsById != null && channelsById.containsKey(uid);
    }


    /**
     * Joins as a regular member, so the "watcher" key is not sent.
     */
    public RequestHandle joinChannel(String aChannelId, JsonObjectListener jsonObjectListener) {
        return requestJoinChannel(aChannelId, false, jsonObjectListener);
    }

    /**
     * A null or empty channel id makes the method call the listener with null synchronously and
     * return a null handle, so callers must accept a null RequestHandle. With watcher true the
     * body carries "watcher": 1. Otherwise the key is absent. The username always comes from Core.
     */
    public RequestHandle requestJoinChannel(String aChannelId, boolean watcher, final JsonObjectListener jsonObjectListener) {

        if (aChannelId == null || aChannelId.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        String url = apiUrl("/channels/joinChannel");

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", aChannelId);
        JsonUtils.putString(body, "username", Core.INSTANCE.getUsername());

        if (watcher) {
            JsonUtils.putInt(body, "watcher", 1);
        }

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(jsonResponse);
                }
            }
        });
    }


    /**
     * Leaves as a regular member. leaveAllChannels uses the watcher form instead.
     */
    public RequestHandle leaveChannel(String channelId, final JsonObjectListener jsonObjectListener) {
        return requestLeaveChannel(channelId, false, jsonObjectListener);
    }


    /**
     * Mirrors requestJoinChannel: the same empty-id guard, the same body of channel id and Core
     * username, and "watcher": 1 only when requested.
     */
    public RequestHandle requestLeaveChannel(String aChannelId, boolean watcher, final JsonObjectListener jsonObjectListener) {

        if (aChannelId == null || aChannelId.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        String url = apiUrl("/channels/leaveChannel");
        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", aChannelId);
        JsonUtils.putString(body, "username", Core.INSTANCE.getUsername());

        if (watcher) {
            JsonUtils.putInt(body, "watcher", 1);
        }

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(jsonResponse);
                }
            }
        });
    }

    /**
     * When no host is configured, the URL comes back empty and the listener receives null without
     * a request being made. The stored last-read pairs are attached under "data" in the same way
     * as in getChannelsWithTypes.
     */
    public RequestHandle searchChannels(String text, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/searchChannels");

        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "text", text);

        JSONArray lastReadChannelMessages = getLastReadChannelMessages();
        if (lastReadChannelMessages != null && lastReadChannelMessages.length() > 0) {
            JsonUtils.putObject(body, "data", lastReadChannelMessages);
        }

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(jsonResponse);
                }
            }
        });
    }

    /**
     * Both the channel id and the search text must be non-empty, or the listener gets null and no
     * request is made. The username comes from Core, unlike muteChannel, which takes it as an
     * argument.
     */
    public RequestHandle searchChannelMessages(String uid, String text, int offset, int count, final JsonObjectListener jsonObjectListener) {
        if (text == null || text.isEmpty() || uid == null || uid.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        String url = apiUrl("/channels/searchChannelMessages");

        JSONObject body = new JSONObject();

        // The channel id is sent as a JSON number when JsonUtils.isInt accepts it, and as a string
        // otherwise. For example "42" becomes 42, and a non-numeric id is sent as text.
        if (JsonUtils.isInt(uid)) {
            JsonUtils.putInt(body, "channelId", Integer.parseInt(uid));
        } else {
            JsonUtils.putString(body, "channelId", uid);
        }

        JsonUtils.putString(body, "text", text);
        JsonUtils.putInt(body, "offset", offset);
        JsonUtils.putInt(body, "count", count);
        JsonUtils.putString(body, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(jsonResponse);
                }
            }
        });
    }


    /**
     * distributeChannelMessage uses this when a channel is not cached or a notification action is
     * set. It reads the response's "data" object as the channel JSON. The last-read pairs are
     * attached when any exist.
     */
    public RequestHandle getChannelDetails(String aChannelId, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/getChannelDetails");
        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", aChannelId);

        JSONArray lastReadChannelMessages = getLastReadChannelMessages();
        if (lastReadChannelMessages != null && lastReadChannelMessages.length() > 0) {
            JsonUtils.putObject(body, "data", lastReadChannelMessages);
        }

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }


    /**
     * Type-filtered listing with no date range. messageTypes is put into the body as given under
     * "messageType", so its JSON form is whatever the caller passes.
     */
    public RequestHandle getChannelMessagesByType(String uid, int offset, int count, Object messageTypes, final JsonObjectListener jsonObjectListener) {
        return getChannelMessagesBetween(uid, offset, count, messageTypes, null, null, jsonObjectListener);
    }


    /**
     * Both dates are optional. Setting either one also writes "order" as "1", and when both are
     * set the key is written twice with the same value. An empty URL makes the listener receive
     * null and the method return null without posting.
     */
    public RequestHandle getChannelMessagesBetween(String channelId, int offset, int count, Object messageTypes, String startDate, String endDate, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/getChannelMessages");

        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", channelId);
        JsonUtils.putInt(body, "offset", offset);
        JsonUtils.putInt(body, "count", count);

        if (messageTypes != null) {

            JsonUtils.putObject(body, "messageType", messageTypes);
        }

        if (startDate != null && !startDate.isEmpty()) {
            JsonUtils.putString(body, "startDate", startDate);
            JsonUtils.putString(body, "order", "1");
        }

        if (endDate != null && !endDate.isEmpty()) {
            JsonUtils.putString(body, "endDate", endDate);
            JsonUtils.putString(body, "order", "1");
        }

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * Unfiltered listing. applyChannelMessage calls it with offset 0 and count 1 to take the first
     * returned message as the channel's new last message after the old one is deleted.
     */
    public RequestHandle getChannelMessages(String channelId, int offset, int count, JsonObjectListener jsonObjectListener) {
        return getChannelMessagesBetween(channelId, offset, count, null, null, null, jsonObjectListener);
    }

    /**
     * Sends the message id together with the prev and next counts exactly as given. No argument is
     * validated here.
     */
    public RequestHandle getChannelMessagesById(String uid, String messageId, int prev, int next, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/getChannelMessagesById");

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", uid);
        JsonUtils.putString(body, "messageId", messageId);
        JsonUtils.putInt(body, "prev", prev);
        JsonUtils.putInt(body, "next", next);

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * Reports the role as an int. A missing channel id gives -1 synchronously, a null parsed
     * response gives -1000, and a response with a non-zero status or without data.state gives -1.
     * A missing "status" key counts as 0 because optInt defaults to 0. For example,
     * {"status":0,"data":{"state":2}} reports 2 and {"status":1} reports -1.
     */
    public RequestHandle getChannelRole(String channelId, final RoleCallback handler) {
        if (channelId == null || channelId.isEmpty()) {

            if (handler != null) {
                handler.onRole(-1);

            }
            return null;
        }

        String url = apiUrl("/channels/getChannelRole");

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", channelId);
        JsonUtils.putString(body, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);

                if (VolleyResponse != null) {

                    int status = VolleyResponse.optInt("status");

                    int state = -1;
                    if (status == 0 && VolleyResponse.has("data")) {
                        JSONObject data = VolleyResponse.optJSONObject("data");
                        if (data.has("state")) {
                            state = data.optInt("state");
                        }
                    }

                    if (handler != null) {
                        handler.onRole(state);

                    }
                } else {
                    if (handler != null) {
                        handler.onRole(-1000);

                    }
                }
            }
        });
    }

    /**
     * The URL and an empty body are built first, and then the login state decides the path. When
     * the user is not logged in, the listener receives null and no request is sent.
     */
    public RequestHandle getDeletedMessages(final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/getDeletedMessages");
        JSONObject body = new JSONObject();

        if (!Core.INSTANCE.isLoggedIn()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * Returns nothing, so the request handle is discarded. The colors are nested: the response's
     * "data" array, then its first entry, then that entry's "value" string, which is parsed again
     * as a JSON object. A failure at any step, including an empty value, sends null to the
     * listener.
     */
    public void getChannelColors(final JsonObjectListener jsonObjectListener) {
        HttpClient.post(apiUrl("/channels/getChannelColors"), new JSONObject(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (jsonResponse != null) {
                    JSONArray data = jsonResponse.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        JSONObject entry = data.optJSONObject(0);
                        if (entry != null) {
                            // the colors are stored as a JSON string in the entry's value
                            String value = entry.optString("value");
                            if (!value.isEmpty()) {
                                JSONObject colors = JsonUtils.parseJsonObject(value);
                                if (colors != null && jsonObjectListener != null) {
                                    jsonObjectListener.onJsonObject(colors);
                                    return;
                                }
                            }
                        }
                    }
                }

                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(null);
                }
            }
        });
    }

    /**
     * A null or empty array reports null and skips the request. Otherwise the array is posted
     * under "data".
     */
    public RequestHandle ackDeletedMessages(JSONArray accts, final JsonObjectListener jsonObjectListener) {

        if (accts == null || accts.length() == 0) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        String url = apiUrl("/channels/ackDeletedMessages");
        JSONObject body = new JSONObject();
        JsonUtils.putObject(body, "data", accts);
        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * A null body returns null without calling the listener, unlike most other methods, which
     * report null. A null or empty response text is reported as null without being parsed.
     */
    public RequestHandle acknowledgeChannelMessage(JSONObject body, final JsonObjectListener jsonObjectListener) {
        if (body == null) {
            return null;
        }

        String url = apiUrl("/channels/acknowledgeChannelMessageEx");

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.isEmpty()) {
                    JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                    if (jsonObjectListener != null) {
                        jsonObjectListener.onJsonObject(VolleyResponse);
                    }
                } else {
                    if (jsonObjectListener != null) {
                        jsonObjectListener.onJsonObject(null);
                    }
                }
            }
        });
    }

    /**
     * Creates the map on first use, so it works whether or not the background load has run. A
     * channel with the same id replaces the earlier entry. Null channels and those with a null or
     * empty id are ignored.
     */
    public void cacheChannel(Channel aChannel) {
        if (channelsById == null) {
            channelsById = new HashMap<>();
        }

        if (aChannel != null && aChannel.getId() != null && !aChannel.getId().isEmpty()) {
            channelsById.put(aChannel.getId(), aChannel);
        }
    }

    /**
     * Empties the existing map but keeps it, so isChannelCached keeps returning false instead of
     * seeing a null map.
     */
    public void clearCache() {
        if (channelsById != null) {
            channelsById.clear();
        }
    }

    /**
     * The caller builds the entire body, and it is posted unchanged. This method adds no fields.
     */
    public RequestHandle createChannel(JSONObject body, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/createChannel");

        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }


        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * Scans a copy of the cached values and returns the first channel whose link matches without
     * regard to case. A channel with a null link never matches. HashMap iteration order is
     * unspecified, so when two cached channels share a link, which one is returned is not fixed.
     */
    public Channel getCachedChannelByLink(String aChannelLink) {
        if (channelsById == null || aChannelLink == null) {
            return null;
        }

        List<Channel> channels = new ArrayList<>(channelsById.values());
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if (aChannelLink.equalsIgnoreCase(channel.getLink())) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Returns null both when the map is null and when the id is absent.
     */
    public Channel getCachedChannel(String aChannelId) {
        if (isChannelCached(aChannelId)) {
            return channelsById.get(aChannelId);
        }
        return null;
    }

    /**
     * Every call sends "includeChannelMessages": true and adds the last-read pairs when any are
     * stored.
     */
    public RequestHandle getMyChannels(JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/getMyChannels");
        JSONObject body = new JSONObject();

        JSONArray lastReadChannelMessages = getLastReadChannelMessages();
        if (lastReadChannelMessages != null && lastReadChannelMessages.length() > 0) {
            JsonUtils.putObject(body, "data", lastReadChannelMessages);
        }

        JsonUtils.putObject(body, "includeChannelMessages", Boolean.TRUE);

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * A single leading slash is dropped so the path has only one slash after "/c/". For example,
     * "/news" and "news" both give the base URL followed by "/c/news". A null link returns null.
     */
    public String getChannelShareUrl(String aChannelLink) {
        if (aChannelLink == null) {
            return null;
        }

        boolean more = aChannelLink.startsWith("/");
        if (more) {
            aChannelLink = aChannelLink.substring(1, aChannelLink.length());
        }

        return ApiUrls.getBaseUrl() + "/c/" + aChannelLink;
    }

    /**
     * The message ids go as one array under "messageId" together with the channel id. The response
     * is parsed and passed on.
     */
    public RequestHandle deleteMessages(String uid, JSONArray jaMessageId, JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/deleteMessage");
        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", uid);
        JsonUtils.putObject(body, "messageId", jaMessageId);

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(JsonUtils.parseJsonObject(response));
                }
            }


        });
    }

    /**
     * An empty URL makes the listener receive null without a request. Otherwise it posts the
     * channel id and the requested link.
     */
    public RequestHandle generateLink(String aChannelId, String theLink, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/generateLink");

        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        JSONObject body = new JSONObject();

        JsonUtils.putString(body, "channelId", aChannelId);
        JsonUtils.putString(body, "link", theLink);

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * The muted value is sent as the caller gives it, and the username comes from the argument
     * rather than from Core. The body and the raw response are both written to the debug log.
     */
    public RequestHandle muteChannel(String uid, String username, int muted, final JsonObjectListener jsonObjectListener) {
        Logger2.debug(logTag, "toggle mute, muted=" + muted);
        String url = apiUrl("/channels/muteChannel");

        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", uid);
        JsonUtils.putString(body, "username", username);

        JsonUtils.putInt(body, "muted", muted);

        Logger2.debug(logTag, "toggle_mute_body=" + body.toString());

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger2.debug(logTag, "toggle_mute_response=" + response);

                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * Like createChannel, this posts a body built by the caller, and it guards against an empty
     * URL.
     */
    public RequestHandle updateChannel(JSONObject body, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/updateChannel");
        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }

    /**
     * Posts the channel id with the link to check, and the parsed response goes straight to the
     * listener.
     */
    public RequestHandle verifyLink(String uid, String channelLink, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/verifyLink");
        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", uid);
        JsonUtils.putString(body, "link", channelLink);

        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }


    /**
     * The lock is held only while the request is built and handed to HttpClient, not while the
     * response is awaited. The text is nested as message.data, and the type appears twice: inside
     * the message object as "message_type" and at the top level as "messageType".
     */
    public synchronized RequestHandle sendMessage(String uid, String message, String aUsername, int messageType, final JsonObjectListener jsonObjectListener) {
        String url = apiUrl("/channels/sendMessage");

        if (url.isEmpty()) {
            if (jsonObjectListener != null) {
                jsonObjectListener.onJsonObject(null);
            }
            return null;
        }

        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "channelId", uid);


        JSONObject msg = new JSONObject();
        JsonUtils.putString(msg, "data", message);
        JsonUtils.putInt(msg, "message_type", messageType);
        JsonUtils.putInt(body, "messageType", messageType);
        JsonUtils.putJsonObject(body, "message", msg);


        return HttpClient.post(url, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject VolleyResponse = JsonUtils.parseJsonObject(response);
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(VolleyResponse);
                }
            }
        });
    }


    /**
     * Entry point for pushed messages. It calls distributeChannelMessage with pushed set to true,
     * so a supplied record is stored in full.
     */
    public void distributeMessage(Message message, ChannelMessage aChannelMessage) {
        distributeChannelMessage(message, aChannelMessage, true);
    }


    /**
     * Parses the stored JSON and looks for a key equal to uid. It returns that key's value, or
     * null when nothing is stored, parsing fails or the key is absent.
     */
    public String getLastReadDate(String uid) {

        String readRecord = AppPreferences.instance.getJsonString(CHANNEL_LAST_READ_STORE);
        if (readRecord != null && !readRecord.isEmpty()) {
            JSONObject json = JsonUtils.parseJsonObject(readRecord);
            if (json != null) {
                Iterator<String> keysItr = json.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    if (key != null && key.equals(uid)) {

                        return json.optString(uid);
                    }
                }
            }
        }

        return null;
    }


    /**
     * Turns the stored map into an array of {channelId, fromDate} objects. For example, {"7":"d1"}
     * becomes [{"channelId":"7","fromDate":"d1"}]. It returns an empty array rather than null when
     * nothing is stored, which is why callers also test the length before adding "data".
     */
    public JSONArray getLastReadChannelMessages() {

        String readRecord = AppPreferences.instance.getJsonString(CHANNEL_LAST_READ_STORE);
        JSONArray arrChannelMessages = new JSONArray();

        if (readRecord != null && !readRecord.isEmpty()) {
            JSONObject json = JsonUtils.parseJsonObject(readRecord);
            if (json != null) {
                Iterator<String> keysItr = json.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String date = json.optString(key);

                    JSONObject channelMessage = new JSONObject();
                    JsonUtils.putString(channelMessage, "channelId", key);
                    JsonUtils.putString(channelMessage, "fromDate", date);

                    arrChannelMessages.put(channelMessage);
                }
            }

        }

        return arrChannelMessages;
    }


    /**
     * Does nothing when the user is logged out. For each channel from getChannelsWithRoleFour it
     * sends a watcher leave request without waiting for the others. Each response, including a
     * null one, leads to onChannelRemoved, so the local record is marked left whatever the server
     * answers.
     */
    public void leaveAllChannels() {

        if (!Core.INSTANCE.isLoggedIn()) {
            return;
        }

        List<Channel> channels = DatabaseHub.channelRepository.getChannelsWithRoleFour();

        if (channels != null && channels.size() > 0) {
            for (Channel aChannel : channels) {
                if (aChannel != null) {
                    String aChannelId = aChannel.getId();
                    requestLeaveChannel(aChannelId, true, response -> onChannelRemoved(aChannelId, response));
                }
            }
        }
    }

    /**
     * The response is ignored, and only the local state is changed.
     */
    private void onChannelRemoved(String aChannelId, JSONObject rest) {
        markChannelLeft(aChannelId);
    }


    /**
     * Uses JsonUtils.parseObject rather than parseJsonObject. The record is written back only when
     * it parsed. Removing an id that is not present changes nothing, but the record is still
     * rewritten.
     */
    public void clearLastRead(String cid) {

        String record = AppPreferences.instance.getJsonString(CHANNEL_LAST_READ_STORE);

        JSONObject obj = null;
        if (record != null && !record.isEmpty()) {
            obj = JsonUtils.parseObject(record);
        }

        if (obj != null) {
            obj.remove(cid);
            AppPreferences.instance.putString(CHANNEL_LAST_READ_STORE, obj.toString());
        }
    }


    /**
     * A null or empty id returns at once. The channel row, if it exists, gets role "-1" and joined
     * 0. The stored messages for the id are deleted even when no channel row was found.
     */
    public void markChannelLeft(String aChannelId) {
        if (StringUtils.isNullOrEmpty(aChannelId))
            return;

        ChannelRepository channelRepository = DatabaseHub.channelRepository;
        Channel channel = channelRepository.getChannelById(aChannelId);
        if (channel != null) {
            channel.setUserRole("-1");
            channel.setIsJoined(0);
            channelRepository.updateChannel(channel);
        }

        DatabaseHub.channelMessageRepository.deleteAll(aChannelId);
    }

    /**
     * A non-empty welcome message stored on the channel is parsed and returned. Otherwise the
     * method builds {en, ar} from the "channel_default_welcome_msg" template, or returns null when
     * that template is missing. The label from ThemeHelper is used for both languages unless the
     * "official" localization entry supplies one for each.
     */
    public JSONObject getWelcomeMessage(Channel channel) {
        if (channel == null)
            return null;

        String jsonMessage = channel.getWelcomeMessage();

        if (jsonMessage != null && !jsonMessage.isEmpty()) {
            return JsonUtils.parseJsonObject(jsonMessage);
        }

        String channelNameEn;
        String channelNameAr;
        String officialAr = ThemeHelper.getString("official");
        String officialEn;
        JSONObject isOfficial = App.instance.getLocalizationEntry("official");
        if (isOfficial != null) {
            officialEn = isOfficial.optString("en");
            officialAr = isOfficial.optString("ar");
        } else {
            officialEn = officialAr;
        }

        JSONObject welcomeMsg = App.instance.getLocalizationEntry("channel_default_welcome_msg");

        if (welcomeMsg != null) {

            String text = channel.getName();
            String verified = channel.getVerified();
            String channelType = channel.getType();


            // The label is added when verified is "1" (case-insensitive) or the type is "0". For
            // example, the name "News" with the English label "Official" gives "News Official",
            // and the template "Welcome to $channelName" becomes "Welcome to News Official".
            // $channelTitle always receives the plain name.
            boolean addOfficial = (verified != null && verified.equalsIgnoreCase("1")) || ("0".equalsIgnoreCase(channelType));
            if (addOfficial) {
                channelNameAr = text.concat(" " + officialAr);
                channelNameEn = text.concat(" " + officialEn);
            } else {
                channelNameAr = text;
                channelNameEn = channelNameAr;
            }

            String ar = welcomeMsg.optString("ar");
            ar = ar.replace("$channelName", channelNameAr);
            ar = ar.replace("$channelTitle", text);


            String en = welcomeMsg.optString("en");
            en = en.replace("$channelName", channelNameEn);
            en = en.replace("$channelTitle", text);


            JSONObject _message = new JSONObject();
            JsonUtils.putString(_message, "en", en);
            JsonUtils.putString(_message, "ar", ar);

            return _message;
        }


        return null;
    }


    /**
     * A count of zero or less returns false without querying. Otherwise the method checks whether
     * the id appears among the messages getRecent returns for that count. distributeChannelMessage
     * passes the unread count, so the unread total drops only when the deleted message is within
     * that window. For example, with 3 unread and the deleted message among those 3, the count
     * becomes 2.
     */
    public boolean hasMessage(String aChannelId, String aMessageId, int count) {

        if (count <= 0) {
            return false;
        }


        List<ChannelMessage> aList = DatabaseHub.channelMessageRepository.getRecent(aChannelId, count);
        if (aList != null) {

            int size = aList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String id = aList.get(i).getMessageId();
                    if (aMessageId.equals(id)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /* Stores an incoming channel message and updates the channel it belongs to. */
    public void distributeChannelMessage(Message message, ChannelMessage aChannelMessage, boolean pushed) {
        // A null message means the conversion from the stanza failed. The method logs this and
        // stops before any state is touched.
        if (message == null) {

            Logger2.error(logTag, "the stanza channel conversion did not go well!");
            return;
        }

        String sender = message.getChatUser();
        boolean isSender = message.getIsSender();

        // The user's own messages are skipped only when they are not deletions, so deleting one's
        // own message still updates the channel.
        if (!message.isMarkDeleted()) {
            if (isSender || ChatContactManager.getInstance().isCurrentUserId(sender)) {
                Logger2.debug(logTag, ("do not push notification for my messages"));
                return;
            }
        }

        String mid = message.getMid();
        currentMid = mid;

        // Duplicates are dropped by mid only for non-deleted messages. A deletion must continue
        // even though its message is already stored.
        if (!message.isMarkDeleted() && DatabaseHub.channelMessageRepository.exists(mid)) {
            Logger2.debug(logTag, ("message already exist"));
            return;
        }

        Logger2.debug(logTag, "distribute Channel Message");
        Logger2.debug("received_channel_msg", mid);

        JSONObject body = message.getBodyObject();
        // A pushed, non-deleted message with a built record is stored in full with a search key
        // from its preview text. When pushed is false, only a minimal record with the message id
        // and channel id is upserted, and that happens for deletions too. A pushed deletion, or a
        // pushed message without a record, stores nothing here.
        if (!message.isMarkDeleted() && (aChannelMessage != null) && pushed) {
            aChannelMessage.setSearchKey(ChannelMessageSender.getInstance().getPreviewText(message));
            DatabaseHub.channelMessageRepository.upsert(aChannelMessage);

        } else if (!pushed) {
            ChannelMessage _aChannelMessage = new ChannelMessage();
            _aChannelMessage.setMessageId(message.getMid());
            _aChannelMessage.setChannelId(message.getChannelId());
            DatabaseHub.channelMessageRepository.upsert(_aChannelMessage);
        }

        // Without a body, or without a "channel_message" object inside it, the unread count, chat
        // and status report are all skipped.
        if (body != null) {
            JSONObject channelMessageJson = body.optJSONObject("channel_message");
            if (channelMessageJson != null) {
                // Marks the channel_message object as coming from a push before the channel id is
                // read from it.
                JsonUtils.putInt(channelMessageJson, "is_from_push", 1);
                String aChannelId = channelMessageJson.optString("channel_id");

                // Falls back to the "channelId" key when "channel_id" is missing or empty.
                if (aChannelId.isEmpty()) {
                    aChannelId = channelMessageJson.optString("channelId");
                }

                //will determine if sound will played or notification displayed
                boolean existingMessage = ETNotificationManager.INSTANCE.isMessageExist(aChannelId, mid);

                // The branch depends on this action and on the cache. An empty channel id takes
                // the local branch, finds no cached channel and only logs "channel is null". A
                // cached id with no action is updated locally. An uncached id, or any non-empty
                // action, leads to a details fetch. existingMessage is later passed as
                // ignoreNotification, so a message that already has a notification neither adds
                // one nor raises the unread count.
                String notificationAction = channelMessageJson.optString("notification_action");
                /*
                 * If the channel is cached and no notification action is set, store the message as the
                 * last message of the channel and update its unread messages.
                 */

                if ((aChannelId.isEmpty() || isChannelCached(aChannelId)) && (notificationAction.isEmpty() || aChannelId.isEmpty())) {
                    Channel aChannel = getCachedChannel(aChannelId);
                    if (aChannel != null) {
                        // The unread count is read from the cached channel, changed by one at
                        // most, and then clamped at zero before it is saved.
                        int unreadMessages = aChannel.getUnreadCount();

                        String lastMessage = message.getAllMessageInfo();
                        if (lastMessage != null && !lastMessage.isEmpty()) {
                            JSONObject msgObj = JsonUtils.parseJsonObject(lastMessage);
                            if (msgObj != null) {
                                // The stored last message and the Message object are both given
                                // status "A". When the message info is missing, lastMessage stays
                                // as it was and is saved as it is.
                                JsonUtils.putString(msgObj, "status", "A");
                                lastMessage = msgObj.toString();

                                message.setStatus("A");
                            }

                            Logger2.error(logTag, "last_message=" + lastMessage);
                        } else {
                            Logger2.error(logTag, "last_message no message info");
                        }

                        // A new non-deleted message becomes the last message and adds one unread.
                        // A deletion subtracts one only when hasMessage finds it within the
                        // current unread window. For example, a deletion with 0 unread skips the
                        // lookup because hasMessage returns false for counts of zero or less.
                        if (!message.isMarkDeleted()) {
                            if (!existingMessage) {
                                aChannel.setLastMessage(lastMessage);
                                unreadMessages++;
                            }
                        } else {
                            if (hasMessage(aChannelId, message.getMid(), unreadMessages)) {
                                unreadMessages--;
                            }
                        }


                        aChannel.setUnreadCount(unreadMessages < 0 ? 0 : unreadMessages);
                        // The database row is written before applyChannelMessage refreshes the
                        // chat and before CHANNEL_MESSAGE_RECEIVED is dispatched.
                        DatabaseHub.channelRepository.upsertChannel(aChannel, true);
                        applyChannelMessage(aChannel, message, existingMessage);
                        NotificationHub.dispatch("CHANNEL_MESSAGE_RECEIVED", new Pair<Message, ChannelMessage>(message, aChannelMessage));
                    } else {
                        Logger2.error(logTag, "channel is null!!");
                    }
                } else {
                    // In this path the channel is rebuilt from the server's "data" object, so its
                    // unread count comes from the server and is not changed locally. The channel
                    // is then cached, so later messages for it take the local branch unless they
                    // carry an action. A null response or missing data ends silently with no
                    // event.
                    Logger2.error(logTag, "getChannelDetails");
                    //channel not cached or a notification action is set: fetch the channel details
                    getChannelDetails(aChannelId, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject jsonObject) {
                            if (jsonObject != null) {

                                JSONObject results = jsonObject.optJSONObject("data");
                                if (results != null) {
                                    Channel aChannel = new Channel(results);

                                    String lastMessage = message.getAllMessageInfo();
                                    if (lastMessage != null && !lastMessage.isEmpty()) {
                                        JSONObject msgObj = JsonUtils.parseJsonObject(lastMessage);
                                        if (msgObj != null) {
                                            JsonUtils.putString(msgObj, "status", "A");
                                            lastMessage = msgObj.toString();

                                            message.setStatus("A");
                                        }
                                    }

                                    if (!message.isMarkDeleted()) {
                                        aChannel.setLastMessage(lastMessage);
                                    }

                                    DatabaseHub.channelRepository.upsertChannel(aChannel, true);
                                    cacheChannel(aChannel);

                                    applyChannelMessage(aChannel, message, existingMessage);
                                    // Only the "name" and "picture" actions, compared without
                                    // regard to case, also dispatch CHANNEL_INFO_UPDATED. Any
                                    // other action still triggers the fetch and
                                    // CHANNEL_MESSAGE_RECEIVED.
                                    if (!notificationAction.isEmpty()) {
                                        if (notificationAction.equalsIgnoreCase("name") || notificationAction.equalsIgnoreCase("picture")) {
                                            NotificationHub.dispatch("CHANNEL_INFO_UPDATED", aChannel);
                                        }
                                    }

                                    NotificationHub.dispatch("CHANNEL_MESSAGE_RECEIVED", new Pair<Message, ChannelMessage>(message, aChannelMessage));
                                }
                            }
                        }
                    });

                }

                Logger2.debug("CHANNELS_TAG", logTag + ":distributeChannelMessage:channelId:" + aChannelId + ":messageId:" + mid);
                // The status report with value 0 is sent at once on both branches, before any
                // details fetch completes, and it is sent even when the channel id is empty.
                ServiceManager.getInstance().authManager.reportStatus(aChannelId, mid, 0);
            }
        } else {
            Logger2.error(logTag, "body message is empty");
        }
    }

    /* Applies a channel message to the channel's chat: syncs the chat's channel, updates the last
    message when it was deleted, refreshes the chat and handles notifications. */
    public void applyChannelMessage(Channel channel, Message aMessage, boolean ignoreNotification) {

        // A null channel or channel id means nothing is updated. After that check, only channel
        // users and role "4" are handled, and other roles get no processing.
        if (channel == null || channel.getId() == null) {
            return;
        }

        final String uid = channel.getId();
        if (channel.isChannelUser()) {
            // An existing chat keeps its own Channel instance, and the fresh values are copied
            // field by field onto it. A missing chat is created from the passed channel here and
            // then refreshed below.
            ChannelChat chat = ChatManager.getInstance().getChannelChat(uid);

            if (chat == null) {
                chat = new ChannelChat(channel);
            } else {
                Channel _channel = chat.getChannel();
                if (_channel == null) {
                    chat.setChannel(channel);
                } else {
                    _channel.setName(channel.getName());
                    _channel.setDescription(channel.getDescription());
                    _channel.setPicture(channel.getPicture());
                    _channel.setLink(channel.getLink());
                    _channel.setLastMessage(channel.getLastMessage());
                    _channel.setWelcomeMessage(channel.getWelcomeMessage());
                    _channel.setAppearance(channel.getAppearance());
                    _channel.setIsJoined(channel.isJoined());
                    _channel.setIsMuted(channel.isMuted());
                    _channel.setUnreadCount(channel.getUnreadCount());
                    _channel.setUserRole(channel.getUserRole());
                }
            }

            final ChannelChat chatRef = chat;

            // A deletion removes the stored row and calls setChatDraft with the deleted id. When
            // the deleted mid matches the mid in the channel's stored last message, msgBody is
            // flagged with Deleted_message 1 and a replacement is requested from the server.
            if (aMessage != null && aMessage.isMarkDeleted()) {
                final String deletedMid = aMessage.getMid();
                DatabaseHub.channelMessageRepository.deleteByMessageId(deletedMid);
                ChannelMessageSender.getInstance().setChatDraft(uid, deletedMid);
                final String lastMessage = channel.getLastMessage();

                if (lastMessage != null) {

                    JSONObject lastMessageObject = JsonUtils.parseJsonObject(lastMessage);


                    if (lastMessageObject != null) {
                        String mid = lastMessageObject.optString("mid");

                        if (mid.equals(deletedMid)) {
                            JSONObject msgBody = lastMessageObject.optJSONObject("msgBody");
                            if (msgBody != null) {
                                JsonUtils.putInt(msgBody, "Deleted_message", 1);
                                channel.setLastMessage(lastMessageObject.toString());
                            }

                            // Fetches one message at offset 0. A parsed message becomes the new
                            // last message, is saved, and the chat is refreshed on the main
                            // thread. When nothing parses and originalTotal is 0, the last message
                            // is cleared. A missing "status" key reads as 0 and counts as success.
                            getChannelMessages(uid, 0, 1, new JsonObjectListener() {
                                @Override
                                public void onJsonObject(JSONObject jsonObject) {
                                    if (jsonObject != null && jsonObject.optInt("status") == 0) {
                                        JSONArray data = jsonObject.optJSONArray("data");
                                        int total = jsonObject.optInt("originalTotal");

                                        if (data != null && data.length() > 0) {
                                            JSONObject jsonChannelMessage = data.optJSONObject(0);
                                            if (jsonChannelMessage != null) {
                                                Message message = MessageFactory.parseMessageWithFlag(jsonChannelMessage.optString("message"), jsonChannelMessage.optString("created_at"), false);

                                                if (message != null) {
                                                    channel.setLastMessage(message.getAllMessageInfo());
                                                    DatabaseHub.channelRepository.updateChannel(channel);
                                                    ChatActionController.getInstance().runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ChatManager.getInstance().refreshChat(chatRef);
                                                        }
                                                    });


                                                    return;
                                                }

                                            }
                                        }

                                        // When originalTotal is above zero but no message parsed,
                                        // neither branch runs, and the last message flagged as
                                        // deleted stays in place.
                                        if (total == 0) {
                                            channel.setLastMessage(null);
                                            DatabaseHub.channelRepository.updateChannel(channel);

                                            ChatActionController.getInstance().runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ChatManager.getInstance().refreshChat(chatRef);
                                                }
                                            });
                                        }

                                    }
                                }
                            });
                        }
                    }
                }
            }

            // Refreshes at once with the current state. The asynchronous reply above may refresh
            // the same chat again later.
            ChatManager.getInstance().refreshChat(chat);

            // When a new, non-deleted message arrives for an archived chat, the chat is opened on
            // the main thread.
            if (aMessage != null && !aMessage.isMarkDeleted() && ChatManager.getInstance().isArchivedChat(chat.getId())) {

                final ChannelChat archivedChat = chat;

                ChatActionController.getInstance().runOnMainThread(() -> openChat(archivedChat));
            }

            // For a deletion, the existing notification is updated. When the channel's unread
            // count has reached 0, the chat is removed from the pending chats, and
            // NOTIFY_CHATS_CHANGED is sent with a newly built ChannelChat.
            if (aMessage != null) {
                if (aMessage.isMarkDeleted()) {
                    ETNotificationManager.INSTANCE.updateDeletedMessageNotification(chat, aMessage);
                    if (channel.getUnreadCount() == 0) {
                        ChatManager.getInstance().removePendingChat(uid);
                        NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", new ChannelChat(channel));
                    }

                } else {
                    //received a message that's not deleted
                    String cid = chat.getId();
                    // When the chat is the one open now, only the received sound plays. Otherwise
                    // the badge goes up and NOTIFY_CHATS_CHANGED is sent. A notification is added
                    // unless ignoreNotification is set.
                    String currentChatId = ChatManager.getInstance().getCurrentChatId();
                    if (currentChatId.equals(cid)) {
                        ETNotificationManager.INSTANCE.playMessageReceivedSound();
                    } else {
                        ChatManager.getInstance().incrementBadge(uid);

                        NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", chat);
                        if (!ignoreNotification) {

                            ETNotificationManager.INSTANCE.addMessageNotification(App.instance, chat, aMessage);

                        }
                    }
                }

            }
        } else if (channel.getUserRole().equals("4")) {

            // Role "4" channels get no chat refresh or badge. A deletion removes the stored row
            // and calls setChatDraft, and any other message only plays the received sound when
            // that channel is the current chat.
            if (aMessage != null && aMessage.isMarkDeleted()) {

                final String deletedMid = aMessage.getMid();
                DatabaseHub.channelMessageRepository.deleteByMessageId(deletedMid);
                ChannelMessageSender.getInstance().setChatDraft(uid, deletedMid);

            } else {
                String currentChatId = ChatManager.getInstance().getCurrentChatId();
                if (currentChatId.equals(uid)) {
                    ETNotificationManager.INSTANCE.playMessageReceivedSound();
                }
            }

        }
    }

    /**
     * Static helper that the main-thread lambda uses to open an archived chat through
     * ChatActionController.
     */
    private static void openChat(AChat chat) {
        ChatActionController.getInstance().openChat(chat);
    }

    /**
     * Takes a Message the caller has already parsed. A null message is ignored. A deletion goes
     * through distributeMessage without a record, and then the unsent entry with the same mid is
     * removed. Otherwise the method builds the full record, caches the message and calls
     * distributeChannelMessage with pushed set to savePending.
     */
    public void storeChannelMessage(String aStanzaString, String channelDate, boolean isDeleted, Message aMessage, boolean savePending) {

        if (aMessage == null) {
            return;
        }

        aMessage.setMarkDeleted(isDeleted);

        String theChannelId = aMessage.getChannelId();
        if (isDeleted) {

            distributeMessage(aMessage, null);

            String mid = aMessage.getMid();
            DatabaseHub.channelRepository.deleteUnsentMessage(mid);
            return;
        }


        ChannelMessage aChannelMessage = ChannelMessageSender.getInstance().buildChannelMessage(theChannelId, aMessage, aStanzaString, 0);

        // If Gson serialization fails, the error is logged and the record goes on without its
        // stored message JSON.
        try {
            String json = DbUtils.createGson().toJson(aMessage);
            aChannelMessage.setDBMessage(json);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        aChannelMessage.setCreatedAt(channelDate);
        aChannelMessage.setIsPushed(1);
        aChannelMessage.setIsFromFirebaseOrSocket(1);

        ChannelMessageSender.getInstance().cacheMessage(theChannelId, aMessage);

        // When savePending is false, distributeChannelMessage stores only the minimal id record
        // and not the full record built above.
        distributeChannelMessage(aMessage, aChannelMessage, savePending);
    }


    /**
     * Parses the stanza itself and drops it if parsing returns null. Unlike storeChannelMessage,
     * it always goes through distributeMessage, so the full record is stored as a pushed message.
     */
    public void storeIncomingMessage(String aStanzaString, String channelDate, boolean isDeleted) {
        Message message = MessageFactory.parseMessageWithFlag(aStanzaString, channelDate, isDeleted);

        if (message == null) {
            return;
        }

        message.setMarkDeleted(isDeleted);

        String theChannelId = message.getChannelId();
        if (isDeleted) {

            distributeMessage(message, null);

            String mid = message.getMid();
            DatabaseHub.channelRepository.deleteUnsentMessage(mid);

            return;
        }

        ChannelMessage aChannelMessage = ChannelMessageSender.getInstance().buildChannelMessage(theChannelId, message, aStanzaString, 0);


        // If Gson serialization fails, the error is logged and the record is still cached and
        // distributed without its stored message JSON.
        try {
            String json = DbUtils.createGson().toJson(message);
            aChannelMessage.setDBMessage(json);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        aChannelMessage.setCreatedAt(channelDate);
        aChannelMessage.setIsPushed(1);
        aChannelMessage.setIsFromFirebaseOrSocket(1);

        ChannelMessageSender.getInstance().cacheMessage(theChannelId, message);
        distributeMessage(message, aChannelMessage);
    }
}
