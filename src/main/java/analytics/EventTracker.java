/*
 * Records analytics events on two paths: each event goes to the app's bundle analytics logger and
 * into a JSON queue that is posted in batches to the server's storeEvents endpoint. The static
 * track* helpers and the instance track methods all end in queueEvent. queueEvent adds session and
 * device details and calls flushPending for a priority event or once the queue passes 30 entries;
 * the foreground ticker also triggers flushes. flushPending reuses a cached token or fetches one
 * first, and sendEvents allows only one upload in flight. Session start time, last activity and id
 * live in AppPreferences, and checkSession ends a session after more than five minutes without
 * activity.
 */
package analytics;

import android.os.Build;
import android.os.Bundle;

import app.util.ForegroundTicker;
import app.util.Logger2;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import app.image.HttpClient;
import app.image.RequestHandle;

import app.json.DateUtils2;
import app.json.JsonUtils;

import app.call2.CallApi;
import app.error.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is a single instance, created lazily by getInstance; it implements Tickable so the
 * foreground ticker drives the periodic flush.
 */
public class EventTracker implements ForegroundTicker.Tickable {

    /**
     * Event names counted as communication events: queueEvent marks them coms_event true and
     * attaches chat_type. For the answered and ended names it also measures call duration.
     */
    public static final List<String> callEventNames = new ArrayList<>(Arrays.asList("OUTGOING_AUDIO_CALL", "OUTGOING_AUDIO_CALL_ANSWERED", "OUTGOING_AUDIO_CALL_ENDED", "OUTGOING_AUDIO_CALL_UNAVAILABLE",
            "OUTGOING_AUDIO_CALL_DECLINED", "INCOMING_AUDIO_CALL", "INCOMING_AUDIO_CALL_DECLINED", "INCOMING_AUDIO_CALL_ENDED",
            "INCOMING_AUDIO_CALL_ANSWERED", "INCOMING_AUDIO_CALL_MISSED", "OUTGOING_VIDEO_CALL", "OUTGOING_VIDEO_CALL_UNAVAILABLE",
            "OUTGOING_VIDEO_CALL_ANSWERED", "OUTGOING_VIDEO_CALL_ENDED", "OUTGOING_VIDEO_CALL_DECLINED", "INCOMING_VIDEO_CALL_MISSED"
            , "INCOMING_VIDEO_CALL", "INCOMING_VIDEO_CALL_DECLINED", "INCOMING_VIDEO_CALL_ENDED", "INCOMING_VIDEO_CALL_ANSWERED"));

    /**
     * Chat events get the same coms_event and chat_type handling as the call names, without
     * duration tracking.
     */
    public static final List<String> chatEventNames = new ArrayList<>(Arrays.asList("OPEN_CHAT_SEND_TEXT", "OPEN_CHAT_SEND_VIDEO",
            "OPEN_CHAT_SEND_PICTURE", "OPEN_CHAT_SEND_CONTACTS", "OPEN_CHAT_SEND_AUDIO", "OPEN_CHAT_SEND_STICKER", "OPEN_CHAT_SEND_GIF",
            "OPEN_CHAT_SEND_FILE", "OPEN_CHAT_SEND_LOCATION", "OPEN_CHAT_CREATE_POLL", "OPEN_CHAT_CREATE_POLL_FAILED", "OPEN_CHAT_DELETE_MESSAGE_FOR_ALL"));


    private final static String TAG = "d";
    private static EventTracker instance;

    /**
     * Read by trackInviteFriends: true sends Invite_Action invite_and_earn, false sends invite.
     */
    public static boolean inviteAndEarn;
    private JSONArray pendingEvents; // list of events not sent to the server yet
    /**
     * Epoch milliseconds of the last answered call event; the next call-ended event subtracts it
     * to get the duration.
     */
    private Long callAnsweredTime;
    /**
     * Handle of the storeEvents upload in flight, or null; sendEvents starts no other upload until
     * onEventsSent clears it.
     */
    private RequestHandle flushRequest;
    /**
     * Handle of the token request in flight, or null; onTokenResponse clears it.
     */
    private RequestHandle tokenRequest;

    /**
     * Cached API token; null or empty makes flushPending fetch one before sending.
     */
    private String token;
    /**
     * Countdown decremented on every tick: the first flush waits 600 ticks, and later ones wait
     * 60.
     */
    private int ticksUntilFlush = 600;
    /**
     * Sender number attached to every queued event. It is null until a session starts or
     * refreshMsisdn runs, and 'N/A' when Core returns none.
     */
    private String msisdn = null;
    /**
     * Stays 'N/A' until checkSession starts or resumes a session.
     */
    private String sessionId = "N/A";
    /**
     * Set when an ACTIVE_CONNECT event is queued; the next successful storeEvents reply clears it
     * and stores the last active date.
     */
    private boolean activeConnectPending = false;


    /**
     * Registers with the foreground ticker, so tick() starts counting down to the first periodic
     * flush as soon as the instance exists.
     */
    private EventTracker() {
        ForegroundTicker.getInstance().addTickable(this);
    }

    /**
     * A null action is left out of the Click_Call_Feedback bundle rather than sent.
     */
    public static void trackCallFeedback(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("Item_Name", "callFeedback");
        if (action != null)
            bundle.putString("Item_Action", action);
        getInstance().trackBundleEvent("Click_Call_Feedback", bundle);
    }

    /**
     * Either argument may be null, in which case its key is omitted from the Click_Campaign
     * bundle.
     */
    public static void trackCampaign(String itemName, String action) {
        Bundle bundle = new Bundle();
        if (itemName != null)
            bundle.putString("Item_Name", itemName);
        if (action != null)
            bundle.putString("Item_Action", action);
        getInstance().trackBundleEvent("Click_Campaign", bundle);
    }

    /**
     * Sends the same Click_Chat event as trackBotChat; the two are told apart only by Chat_Type.
     */
    public static void trackChannelChat(String chat, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("Chat_Name", chat);
        bundle.putString("Chat_Action", action);
        bundle.putString("Chat_Type", "Channel");
        getInstance().trackBundleEvent("Click_Chat", bundle);
    }

    /**
     * Goes straight to the Adjust SDK; nothing is queued for the server or sent to the bundle
     * analytics.
     */
    public static void trackAdjustEvent(String key) {
        AdjustEvent adjustEvent = new AdjustEvent(key);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * source must not be null. Three source names are renamed and the result is lowercased, so
     * 'TRENDING_STICKERS' becomes 'stickers' and 'Music' becomes 'music'. The null checks apply
     * only to the other three arguments.
     */
    public static void trackDiscover(String action, String source, String itemName, String itemAction) {
        if (source.equalsIgnoreCase("trending_stickers")) {
            source = "stickers";
        }
        if (source.equalsIgnoreCase("go_services")) {
            source = "services";
        }
        if (source.equalsIgnoreCase("fifa_world_cup")) {
            source = "football";
        }
        String s = source.toLowerCase();
        Bundle bundle = new Bundle();
        if (action != null)
            bundle.putString("Discover_Action", action);
        bundle.putString("Source", s);
        if (itemName != null)
            bundle.putString("Item_Name", itemName);
        if (itemAction != null)
            bundle.putString("Item_Action", itemAction);
        getInstance().trackBundleEvent("Click_Discover", bundle);
    }

    /**
     * itemAction true adds Item_Action SendInvite, and the static inviteAndEarn flag picks the
     * Invite_Action value.
     */
    public static void trackInviteFriends(String source, boolean itemAction) {
        Bundle bundle = new Bundle();
        bundle.putString("Invite_Source", source);
        if (itemAction)
            bundle.putString("Item_Action", "SendInvite");
        bundle.putString("Invite_Action", inviteAndEarn ? "invite_and_earn" : "invite");
        getInstance().trackBundleEvent("Click_InviteFriends", bundle);
    }

    /**
     * chatType, when given, goes out under the Chat_Name key.
     */
    public static void trackHomepageView(String page, String chatType) {
        Bundle bundle = new Bundle();
        bundle.putString("Page_Visited", page);
        if (chatType != null)
            bundle.putString("Chat_Name", chatType);
        getInstance().trackBundleEvent("Screenview_Homepage", bundle);
    }

    public static void trackThemePopup(String action, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("Item_Action", action);
        if (itemName != null)
            bundle.putString("Item_Name", itemName);
        getInstance().trackBundleEvent("Click_Theme_Popup", bundle);
    }

    public static void trackVipSubscription(String source, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("Source", source);
        if (action != null)
            bundle.putString("Item_Action", action);
        getInstance().trackBundleEvent("Click_VIP_Sub", bundle);
    }

    public static void trackBotChat(String chat, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("Chat_Name", chat);
        bundle.putString("Chat_Action", action);
        bundle.putString("Chat_Type", "Bot");
        getInstance().trackBundleEvent("Click_Chat", bundle);
    }


    /**
     * Starts at most one token request. A call made while a request is in flight returns at once
     * without attaching its listener, so the pending request's callback alone drives the next
     * send.
     */
    private synchronized void fetchToken(RequestHandle.ResponseListener listener) {
        if (tokenRequest != null) {
            return; // request already exists so just wait for inflight request to complete
        }
        final String url = Core.INSTANCE.getServerAddress().concat(ApiUrls.kpiTokenPath);

        JSONObject data = new JSONObject();
        // The API key from ApiUrls is exchanged for a token, and onTokenResponse handles the
        // reply.
        JsonUtils.putString(data, "secret_key", ApiUrls.apiKey);

        tokenRequest = HttpClient.post(url, data, response -> onTokenResponse(listener, response));
    }

    public synchronized void flushPending() {
        // this method can be called
        // - after the tick countdown has run out
        // - when a priority event is logged or the queue holds more than 30 events
        // - when an expired session is found

        String _token = this.token; // grab a copy of the cached token

        // Reading the field once means the emptiness check and the branch see the same value.
        if (_token != null && !_token.isEmpty()) {
            sendEvents();
        } else {
            // Without a token, the events wait until onTokenReceived stores one and calls
            // sendEvents.
            fetchToken(this::onTokenReceived);
        }
    }

    private synchronized void sendEvents() {
        // this method flushes the queue
        // this method can be called when we have a valid API token
        // - is called by the callback for the fetch token request
        // - will be called immediately if we already have a cached token

        // bail if there is already a storeEvents request in-flight
        if (flushRequest != null) {
            return;
        }

        // An empty or absent queue never produces a request.
        if (pendingEvents == null || pendingEvents.length() <= 0) {
            return;
        }

        final String url = Core.INSTANCE.getServerAddress().concat("/api/v1/user/storeEvents");

        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "extended", "1");
        JsonUtils.putString(data, "token", token);
        // The whole queue goes in one request body together with the cached token.
        JsonUtils.putObject(data, "events", pendingEvents);

        // A fresh array is swapped in before posting, so events queued while the upload is in
        // flight collect for the next batch rather than joining this one.
        pendingEvents = new JSONArray();

        // onEventsSent clears flushRequest, which allows the next flush.
        flushRequest = HttpClient.post(url, data, this::onEventsSent);
    }

    /**
     * Buckets the device's local hour: 0-11 is MORNING, 12-15 AFTER_NOON, 16-20 EVENING and 21-23
     * NIGHT. For example, 15:40 gives AFTER_NOON and 21:05 gives NIGHT.
     */
    private String dayPart() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour < 12) {
            return "MORNING";
        } else if (hour < 16) {
            return "AFTER_NOON";
        } else if (hour < 21) {
            return "EVENING";
        } else {
            return "NIGHT";
        }
    }

    /**
     * Runs checkSession only when the instance is first created; later calls return the same
     * object without re-checking, which is what onAppStart is for.
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
            instance.checkSession();
        }
        return instance;
    }

    /**
     * Joins with commas and no trailing separator: {"a","b","c"} gives "a,b,c", an empty array
     * gives "" and null gives "N/A".
     */
    private String joinParams(String[] params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "N/A";
        }
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if (i == params.length - 1) {
                break;
            }
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Epoch milliseconds, which are UTC in every zone; the zone goes out as "timezone" beside it.
     */
    private Long currentTimestamp() {
        return new Date().getTime();
    }

    /**
     * Uses the raw offset only, ignoring daylight saving, truncated to whole hours by integer
     * division. +5:30 (19,800,000 ms) gives 5, and -3:30 gives -3.
     */
    private int timezoneOffsetHours() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        return tz.getRawOffset() / 1000 / 60 / 60;
    }


    /**
     * Runs on the HTTP callback and clears tokenRequest first so a later flush can ask again. The
     * listener is called only when the reply has a data object with a non-empty token; otherwise
     * the token stays unset and the next flushPending tries again.
     */
    private void onTokenResponse(RequestHandle.ResponseListener listener, String response) {
        tokenRequest = null;

        // we got a reply - Error checking
        JSONObject responseJson = JsonUtils.parseJsonObject(response);
        if (responseJson != null && responseJson.optJSONObject("data") != null && !responseJson.optJSONObject("data").optString("token").isEmpty()) {
            String token = responseJson.optJSONObject("data").optString("token");
            if (listener != null)
                listener.onResponse(token);
        }
    }

    /**
     * Caches the token for later flushes and sends the queue straight away.
     */
    private void onTokenReceived(String token) {
        this.token = token;
        sendEvents();
    }

    /**
     * Clears the in-flight handle so the next flush can post. The active-connect date is stored
     * only when the reply carries error false and an ACTIVE_CONNECT is still pending.
     */
    private void onEventsSent(String response) {
        flushRequest = null;

        JSONObject responseJson = JsonUtils.parseJsonObject(response);
        if (responseJson != null && responseJson.has("error")) {
            if (!responseJson.optBoolean("error") && activeConnectPending) {
                activeConnectPending = false;
                // The current epoch milliseconds times 1000 are passed through normalizeTimestamp;
                // onUserConnected divides the stored value by 1000 when reading it back.
                String dateUtc = String.valueOf(new Date().getTime() * 1000L);
                String normalizedDateStr = DateHelper.normalizeTimestamp(dateUtc);
                AppPreferences.instance.putString("LAST_ACTIVE_USER_EVENT_DATE", normalizedDateStr);
            }
        }


    }

    /**
     * Starts, ends or extends the session, depending on LAST_SESSION_TIME in preferences.
     */
    private void checkSession() {
        long nowTime = currentTimestamp();
        AppPreferences prefs = AppPreferences.instance;
        String lastSessionStr = prefs.getJsonString("LAST_SESSION_TIME");
        // if there is not already a session running
        if (lastSessionStr == null || lastSessionStr.isEmpty()) {
            // no session found
            startNewSession();
            // No stored session means a first run: startNewSession queues SESSION_STARTED, and
            // FIRST_LAUNCH follows it in the new session.
            trackEvent("FIRST_LAUNCH");
        } else {
            // LAST_SESSION_TIME holds epoch milliseconds, written by updateLastSessionTime or
            // startNewSession.
            long lastSessionTime = Long.parseLong(lastSessionStr);
            // Five minutes is 300,000 ms: a gap of 301,000 ms ends the session, while 299,000 ms
            // extends it.
            if (nowTime - lastSessionTime > 5 * 60 * 1000) {
                // session expired
                // new session
                reportSessionEnd();
                // The flush is attempted right after SESSION_ENDED is queued, before
                // startNewSession replaces the session id and start times.
                if (pendingEvents != null) {
                    flushPending();
                }
                // startNewSession keeps pendingEvents. Events not already handed to an upload
                // leave with the next flush.
                startNewSession();

            } else {
                // session is still fresh
                // extend the session
                updateLastSessionTime();
                // A resumed session reloads the number and the stored session id; on a fresh
                // instance this replaces the initial 'N/A'.
                refreshMsisdn();
                sessionId = prefs.getJsonString("session_id");
            }
        }
    }

    /**
     * Queues SESSION_ENDED with the session length in whole seconds, from FIRST_SESSION_TIME to
     * LAST_SESSION_TIME: 1,000,000 to 1,090,500 ms gives 90. If either time is missing, no event
     * is queued.
     */
    private void reportSessionEnd() {
        AppPreferences prefs = AppPreferences.instance;
        String sessionStartStr = prefs.getJsonString("FIRST_SESSION_TIME");
        String lastSessionStr = prefs.getJsonString("LAST_SESSION_TIME");
        if (lastSessionStr == null || lastSessionStr.isEmpty()) {
            // no session found
            return;
        }
        if (sessionStartStr == null || sessionStartStr.isEmpty()) {
            return;
        }
        long sessionStart = Long.parseLong(sessionStartStr);
        long lastSession = Long.parseLong(lastSessionStr);
        long sessionDuration = (lastSession - sessionStart) / 1000;
        // A last time earlier than the start would give a negative length, so it is reported as 0.
        if (sessionDuration <= 0) {
            sessionDuration = 0;
        }
        trackEventWithParams("SESSION_ENDED", new String[]{String.valueOf(sessionDuration)});
    }

    /**
     * Sets a new random id, a fresh MSISDN and both session times to now, then queues
     * SESSION_STARTED under the new id.
     */
    private void startNewSession() {
        sessionId = UUID.randomUUID().toString();
        // An existing queue is kept, so unsent events carry over into the new session.
        if (pendingEvents == null) {
            pendingEvents = new JSONArray();
        }
        msisdn = Core.INSTANCE.getCurrentMSIDN();
        msisdn = msisdn != null && !msisdn.isEmpty() ? msisdn : "N/A";

        AppPreferences prefs = AppPreferences.instance;
        prefs.putString("FIRST_SESSION_TIME", String.valueOf(currentTimestamp()));
        prefs.putString("LAST_SESSION_TIME", String.valueOf(currentTimestamp())); // start new session
        prefs.putString("session_id", sessionId);
        trackEvent("SESSION_STARTED");
    }


    public synchronized void trackEvent(String eventName) {
        logEvent(eventName, "N/A", null, null, false);
    }

    /**
     * value is queued as the event's to_msidn field.
     */
    public synchronized void trackEventWithValue(String eventName, String value, String[] params) {
        logEvent(eventName, value, params, null, false);
    }

    public synchronized void trackEventWithChatType(String eventName, String value, String[] params, String type) {
        logEvent(eventName, value, params, type, false);
    }

    /**
     * Central path for the instance track methods, and nothing is logged or queued on staging.
     * coreEvent skips the analytics bundle and is passed on as queueEvent's priority flag, so such
     * events flush at once.
     */
    public synchronized void logEvent(String eventName, String value, String[] params, String chatType, boolean coreEvent) {
        if (Core.mIsStaging)
            return;
        if (!coreEvent) {
            Bundle bundle = new Bundle();
            bundle.putString("name", eventName);
            bundle.putString("session_id", sessionId);
            bundle.putString("day_part", dayPart());
            bundle.putString("timestamp", "" + currentTimestamp());
            bundle.putString("timezone", "" + timezoneOffsetHours());
            // These params are only the caller's; the device fields are added later by queueEvent
            // and go only to the server.
            bundle.putString("params", joinParams(params));
            App.instance.logAnalyticsEventWithBundle(eventName, bundle);
        }

        queueEvent(eventName, value, params, chatType, coreEvent);
    }

    public synchronized void trackEventFlagged(String eventName, boolean coreEvent) {
        logEvent(eventName, "N/A", null, null, coreEvent);
    }

    public synchronized void trackEventWithParams(String eventName, String[] params) {
        logEvent(eventName, "N/A", params, null, false);
    }

    /**
     * Adds session id, day part, time and zone to the caller's own bundle, changing it, and logs
     * it. Only the event name is queued for the server; the bundle's other keys are not sent
     * there.
     */
    public void trackBundleEvent(String eventName, Bundle bundle) {
        // This is logged even on staging, because the staging check comes after it.
        Logger.debug(TAG, "trackEventEx: " + eventName + " \t *** \t " + bundle.toString());
        if (Core.mIsStaging)
            return;
        bundle.putString("session_id", sessionId);
        bundle.putString("day_part", dayPart());
        bundle.putString("timestamp", "" + currentTimestamp());
        bundle.putString("timezone", "" + timezoneOffsetHours());
        App.instance.logAnalyticsEventWithBundle(eventName, bundle);
        // send event info to KPI server
        queueEvent(eventName, "N/A", null, null, false);
    }

    /**
     * USER_CONNECTED goes to the analytics logger on every connect. ACTIVE_CONNECT is queued, and
     * flushed at once, on the first connect ever or when at least a day separates the last
     * recorded active date from now.
     */
    public void onUserConnected() {
        App.instance.logAnalyticsEventWithBundle("USER_CONNECTED", new Bundle());
        AppPreferences storage = AppPreferences.instance;
        String previousDateStr = storage.getJsonString("LAST_ACTIVE_USER_EVENT_DATE");
        if (StringHelper.isNullOrEmptyString(previousDateStr)) {
            activeConnectPending = true;
            trackEventFlagged("ACTIVE_CONNECT", true);
        } else {
            // if connected + 24 hours
            Date lastActiveDate = DateUtils2.addMillis(DateUtils2.withTime(new Date(Long.parseLong(previousDateStr) / 1000), 0, 0, 0), 0);
            String dateUtc = String.valueOf(new Date().getTime() * 1000L);
            String normalizedDateStr = DateHelper.normalizeTimestamp(dateUtc);
            if (!StringHelper.isNullOrEmptyString(normalizedDateStr)) {
                // Both dates pass through the same withTime(…, 0, 0, 0) and addMillis(…, 0) steps
                // before subtracting, so they are compared alike.
                Date refineTodayUtc = DateUtils2.addMillis(DateUtils2.withTime(new Date(Long.parseLong(normalizedDateStr) / 1000), 0, 0, 0), 0);
                long diff = refineTodayUtc.getTime() - lastActiveDate.getTime();
                // 86,400,000 ms is 24 hours.
                if (diff >= 86400000) {
                    activeConnectPending = true;
                    trackEventFlagged("ACTIVE_CONNECT", true);
                }
            }
        }
    }

    /**
     * Builds one server event and appends it to pendingEvents. toMSIDN carries the value argument
     * of logEvent.
     */
    public void queueEvent(String eventName, String toMSIDN, String[] params, String chatType, boolean priority) {
        if (msisdn == null || msisdn.isEmpty()) {
            refreshMsisdn();
        }
        // Each queued event counts as activity and pushes back the five-minute session expiry.
        updateLastSessionTime();

        JSONObject event_obj = new JSONObject();
        try {
            event_obj.put("name", eventName);
            event_obj.put("session_id", sessionId);
            event_obj.put("day_part", dayPart());
            event_obj.put("timestamp", currentTimestamp());
            event_obj.put("timezone", timezoneOffsetHours());
            event_obj.put("from_msidn", msisdn);
            event_obj.put("to_msidn", toMSIDN);
            if (params == null) {
                params = new String[0];
            }

            // params start with eight device fields in fixed order: operator, network type, SIM
            // country, device model, app version, latitude, longitude and 'android' plus the OS
            // release. The caller's params follow, and missing values become 'N/A'.
            List<String> list = new ArrayList<>();

            String operator = App.instance.getOperatorName();
            operator = operator != null && !operator.isEmpty() ? operator : "N/A";
            list.add(operator);

            String networkType = App.instance.getConnectionTypeLabel();
            networkType = networkType != null && !networkType.isEmpty() ? networkType : "N/A";
            list.add(networkType);

            String country = App.instance.getSimCountry(App.instance, false);
            country = country != null && !country.isEmpty() ? country : "N/A";
            list.add(country);

            String manufacturer = App.instance.getDeviceManufacturer();
            String model = App.instance.getDeviceModel();
            // The manufacturer is prefixed only when both parts are non-empty; otherwise the model
            // alone, or 'N/A', is used.
            if (manufacturer != null && model != null && !manufacturer.isEmpty() && !model.isEmpty())
                model = manufacturer + " " + model;
            model = model != null && !model.isEmpty() ? model : "N/A";
            list.add(model);

            String appVersion = App.instance.getAppVersionName();
            appVersion = appVersion != null && !appVersion.isEmpty() ? appVersion : "N/A";
            list.add(appVersion);

            String lastKnowLocation = AppPreferences.instance.getJsonString("LAST_KNOWN_LOCATION");
            String lastLatitude = "0";
            String lastLongitude = "0";
            // LAST_KNOWN_LOCATION is read as 'lat,lon'; anything that does not split into exactly
            // two parts leaves both values at '0'.
            if (lastKnowLocation != null && !lastKnowLocation.isEmpty()) {
                String[] s = lastKnowLocation.split(",");
                if (s.length == 2) {
                    lastLatitude = s[0];
                    lastLongitude = s[1];
                }
            }
            list.add(lastLatitude);
            list.add(lastLongitude);
            list.add("android " + Build.VERSION.RELEASE);

            list.addAll(Arrays.asList(params));
            String[] paramsArray = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                paramsArray[i] = list.get(i);
            }
            event_obj.put("params", joinParams(paramsArray));

            if (callEventNames.contains(eventName) || chatEventNames.contains(eventName)) {
                if (chatType != null && !chatType.isEmpty()) {
                    JsonUtils.putString(event_obj, "chat_type", chatType);
                }
                event_obj.put("coms_event", true);
                // Answered events start the timer that the matching ended event reads.
                if (eventName.equals("OUTGOING_AUDIO_CALL_ANSWERED") || eventName.equals("OUTGOING_VIDEO_CALL_ANSWERED") || eventName.equals("INCOMING_AUDIO_CALL_ANSWERED") || eventName.equals("INCOMING_VIDEO_CALL_ANSWERED")) {
                    callAnsweredTime = currentTimestamp();
                }
                // The duration in whole seconds since the last answered event is appended to
                // params. Answered at 1,000,000 ms and ended at 1,065,400 ms appends ',65', and
                // ended events always flush at once.
                if (eventName.equals("OUTGOING_AUDIO_CALL_ENDED") || eventName.equals("OUTGOING_VIDEO_CALL_ENDED") || eventName.equals("INCOMING_AUDIO_CALL_ENDED") || eventName.equals("INCOMING_VIDEO_CALL_ENDED")) {
                    int duration = (int) ((currentTimestamp() - callAnsweredTime) / 1000);
                    String p = String.format("%s,%s", event_obj.optString("params"), duration);
                    event_obj.put("params", p);
                    priority = true; // push it
                }
            } else {
                event_obj.put("coms_event", false);
            }
        } catch (JSONException e) {
            // On a JSON error the event is logged, then still queued with whatever fields were set
            // before the error.
            DebugLog.logError(e);
        }

        //Log to console
        Logger.debug("event_tracker", event_obj.toString());

        if (pendingEvents == null) {
            pendingEvents = new JSONArray();
        }

        pendingEvents.put(event_obj);

        // More than 30 means the 31st unsent event is the first to trigger a flush by size.
        if (priority || pendingEvents.length() > 30) // the second condition is to control max number of items in list
        {
            Logger.debug("event_tracker", "LIST IS FULL , FLUSHING EVENTS");
            // immediately try to flush the pending events
            // any events queued before will be sent too
            // this will not cause flushes to happen too rapidly
            // because we control the inflight requests with a single requestHandle
            flushPending();
        }

    }


    /**
     * Sends a call_report action through postAction rather than the event queue. params are read
     * as key, value pairs: {"k1","v1","k2","v2"} gives fields k1 and k2, while an odd-length array
     * adds no pairs, only the name.
     */
    public void addUserAction(String action, String[] params) {
        if (action == null || action.isEmpty() || params == null) {
            return; // do nothing
        }

        Logger2.debug(TAG, "AddUserAction: " + action + " params: " + Arrays.toString(params));

        new HashMap<>();
        JSONObject data = new JSONObject();

        if (params.length % 2 == 0) {
            for (int i = 0; i < params.length; i += 2) {
                JsonUtils.putString(data, params[i], params[i + 1]);
            }
        }

        JsonUtils.putString(data, "name", action);
        getInstance().postAction("call_report", data.toString(), null);
    }

    public void flushEvents() {

        flushPending();
    }

    public void onAppStart() {
        // Re-runs the session check on each app start, which getInstance does only once.
        checkSession();
    }

    /**
     * Forgets the API token, the unsent events and the session, as after the account is deleted.
     */
    public synchronized void reset() {
        // With the token cleared, the next flush fetches a new one, and the session id reads 'N/A'
        // until checkSession runs again.
        token = null;
        pendingEvents = new JSONArray();
        sessionId = "N/A";
        msisdn = null;
        activeConnectPending = false;
    }

    @Override
    public void tick() {
        // flush only when the tick countdown runs out
        ticksUntilFlush -= 1;
        // Reaching zero flushes and restarts the count at 60, a shorter period than the initial
        // 600.
        if (ticksUntilFlush <= 0) {
            flushPending();
            ticksUntilFlush = 60;
        }
    }

    @Override
    public String getTickTag() {
        return null;
    }

    /**
     * Wraps the action, the current username and the value in one JSON object and hands it to
     * postRequest.
     */
    public RequestHandle postAction(String action, String value, RequestHandle.ResponseListener listener) {

        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "action", action);
        JsonUtils.putString(data, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(data, "value", value);

        return postRequest(data, listener);

    }

    /**
     * Sends through CallApi; no RequestHandle is produced here, so the return value is null.
     */
    public RequestHandle postRequest(JSONObject data, final RequestHandle.ResponseListener listener) {

        CallApi callApi = new CallApi();
        callApi.send(data);
        return null;
    }

    /**
     * Keeps msisdn non-empty by substituting 'N/A' when Core returns null or an empty string.
     */
    public void refreshMsisdn() {
        msisdn = Core.INSTANCE.getCurrentMSIDN();
        msisdn = msisdn != null && !msisdn.isEmpty() ? msisdn : "N/A";
    }


    /**
     * Stamps now as the latest session activity; checkSession measures the five-minute expiry from
     * this value.
     */
    private void updateLastSessionTime() {
        AppPreferences prefs = AppPreferences.instance;
        prefs.putString("LAST_SESSION_TIME", String.valueOf(currentTimestamp()));
    }

}
