/*
 * Caches the discover tab's content sections, hands them to callers through ArrayCallback and
 * keeps them fresh by rescheduling its own refresh. refresh() is the main path. It allows one
 * request at a time, using bannersRequest as the in-flight marker. It parses each section into a
 * field, schedules the next run from the server's nextCall, syncs tab notifications for three
 * categories, broadcasts a refresh and then drains every queued callback list. The requestX
 * methods answer from the cached field when it is set, or queue the callback until the next
 * refresh completes. fetchBanners and fetchGoServices hit separate endpoints. fetchBanners also
 * rebuilds bannersById, which getBannerUrl reads.
 */
package com.ixnenex.octochat.backend.managers;

import android.util.Pair;

import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.sample.BetterRandom;
import com.ixnenex.model.TabsNotification;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MainThread;
import app.util.StringUtils2;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverManager {

    /**
     * Banner rotation interval in milliseconds. It is static and is overwritten by each refresh
     * response that carries banners_timer, given in seconds: a value of 5 becomes 5000.
     */
    static public long bannersTimer = 3000;
    /**
     * Receives one section array. Callbacks waiting in a queue are removed before they are
     * invoked, so each registration fires at most once per refresh.
     */
    public interface ArrayCallback {
        void onResult(JSONArray jsonArray);
    }

    private JSONArray banners = null;
    private JSONArray games = null;
    private JSONArray news = null;
    private JSONArray stickers = null;
    private JSONArray thingsToDo = null;
    private JSONArray channels = null;
    private JSONArray goServices = null;
    private JSONArray worldCup = null;
    private JSONArray enmoney = null;
    /**
     * Non-null only while a refresh request is in flight. refresh() checks it to refuse
     * overlapping requests, and isSyncing/isEmpty read it.
     */
    private RequestHandle bannersRequest;

    /**
     * One queue per section, filled by the requestX methods while the section is not cached and
     * drained by refresh(). contains() keeps the same callback object from being queued twice.
     */
    private ArrayList<ArrayCallback> gamesCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> newsCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> stickersCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> thingsToDoCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> bannersCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> channelsCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> goServicesCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> worldCupCallbacks = new ArrayList<ArrayCallback>();
    private ArrayList<ArrayCallback> enmoneyCallbacks = new ArrayList<ArrayCallback>();
    /**
     * Delay before the next automatic refresh, in milliseconds. The default is 3,600,000 (one
     * hour), and a response with nextCall replaces it, so nextCall 1800 gives 1,800,000.
     */
    private long refreshDelay = 1000 * 60 * 60;
    /**
     * Every banner from the last fetchBanners response, keyed by its id string, including hidden
     * ones. Until fetchBanners has answered it stays null and getBannerUrl finds nothing.
     */
    private HashMap<String, JSONObject> bannersById;

    /**
     * Posted by scheduleRefresh so that each completed refresh arms the next one.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Creates tab notifications for entities flagged as new and removes
     * pending ones for entities that are no longer new.
     */
    private void syncNotifications(JSONArray panelEntities, String category) {
        // If getNotificationsByCategory returns null, every new entity counts as unseen and a
        // notification is added for it.
        if (panelEntities == null || category == null) {
            return;
        }
        HashMap<String, TabsNotification> notificationsMap = DatabaseHub.tabsNotificationManager.getNotificationsByCategory(category);

        for (int entIndex = 0; entIndex < panelEntities.length(); entIndex++) {
            JSONObject ent = panelEntities.optJSONObject(entIndex);
            if (ent == null) {
                continue;
            }

            boolean is_new = ent.optBoolean("is_new");

            String entId = getContentId(ent);
            if (StringUtils2.isNullOrEmptyString(entId)) {
                continue;
            }

            if (is_new) {
                // An entity gets a notification only once, the first time it is seen flagged
                // is_new without one already stored for its content id.
                if (notificationsMap == null || !notificationsMap.containsKey(entId)) {

                    boolean showAsNew = true;
                    // A channel whose subscribed value is anything other than "0" is stored as
                    // already opened and not new, so it produces no unread badge.
                    if (category.equals("channels")) {
                        if (ent.has("subscribed") && !ent.optString("subscribed").equalsIgnoreCase("0")) {
                            showAsNew = false;
                        }
                    } else if (category.equals("go_services")) {
                        // A go_services entity whose type is not ACTIVE is skipped entirely:
                        // continue moves on to the next entity, and no notification is created.
                        boolean active = ent.optString("type").equalsIgnoreCase("ACTIVE");
                        if (!active) {
                            continue;
                        }
                    }

                    TabsNotification notificationEntry = new TabsNotification();
                    // The notification id is a random number from 0 to 9999. The content id, not
                    // this id, is what links the row to its entity.
                    notificationEntry.setId(String.valueOf(BetterRandom.INSTANCE.nextInt(10000)));
                    notificationEntry.setMenu("discover");
                    notificationEntry.setCategory(category);
                    notificationEntry.setContentIdentifier(entId);
                    notificationEntry.setIsNew(showAsNew ? 1 : 0);
                    notificationEntry.setIsOpened(showAsNew ? 0 : 1);
                    notificationEntry.setCreatedAt(DateUtils2.nowIso8601());

                    DatabaseHub.tabsNotificationManager.addNotificationIfAbsent(notificationEntry);
                }
            } else {
                // Once an entity stops being flagged is_new, its stored notification is deleted,
                // but only if it is still marked new. Entries already opened are kept.
                if (notificationsMap != null && notificationsMap.containsKey(entId)) {
                    TabsNotification existing = notificationsMap.get(entId);
                    if (existing != null) {
                        if (existing.isNew()) {
                            DatabaseHub.tabsNotificationManager.deleteNotification(existing);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcasts a discover refresh event and refreshes the chat list view
     * on the main thread.
     */
    private void notifyDiscoverRefresh() {
        NotificationHub.notifyEvent("DISCOVER_REFRESH");
        // The chat list refresh is posted to the main thread because this method runs from the
        // network response listener.
        ChatActionController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ChatBaseView listView = ChatActionController.getInstance().getChatListView();
                if (listView != null) {
                    listView.refreshDiscover();
                }
            }
        });
    }

    public RequestHandle fetchBanners(final JsonArrayListener callback) {
        // The language is read once, when the request starts, so the URL chosen for each banner
        // follows the direction in effect at that moment.
        final boolean isArabic = App.instance.isRtl();
        String bannersUrl = ApiUrls.getUaeCalendarUrl();
        if (bannersUrl.isEmpty()) {
            if (callback != null) {
                callback.onJsonArray(null);
            }
            return null;
        }

        return HttpClient.request(bannersUrl, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject data = JsonUtils.parseJsonObject(response);
                JSONArray filteredBanners = new JSONArray();
                // The map is replaced on every response, even an unparseable one. A failed fetch
                // therefore leaves an empty map, and getBannerUrl then returns (false, null).
                bannersById = new HashMap<String, JSONObject>();
                if (data != null) {
                    JSONArray bannerList = data.optJSONArray("data");
                    if (bannerList != null && bannerList.length() > 0) {
                        int nEntities = bannerList.length();

                        for (int i = 0; i < nEntities; i++) {
                            JSONObject banner = bannerList.optJSONObject(i);

                            if (banner != null) {
                                String urlEn      = banner.optString("url_en");
                                String urlAr      = banner.optString("url_ar");
                                String bannerId   = banner.optString("id");
                                int    visibility = banner.optInt("visibility");
                                // Hidden banners and banners without a URL are still stored here,
                                // so getBannerUrl can resolve any id the server sent.
                                bannersById.put(bannerId, banner);
                                
                                // Only include banners that are visible
                                if (isArabic) {
                                    if (!urlAr.isEmpty() && visibility == 1) {
                                        // Copies the localized URL into a common url field of the
                                        // same object that bannersById holds, so that map entry
                                        // gains the field too.
                                        JsonUtils.putString(banner, "url", urlAr);
                                        filteredBanners.put(banner);
                                    }
                                } else {
                                    if (!urlEn.isEmpty() && visibility == 1) {
                                        JsonUtils.putString(banner, "url", urlEn);
                                        filteredBanners.put(banner);
                                    }
                                }
                            }
                        }
                    }
                }
                // The callback gets the filtered array, possibly empty, while this.banners is left
                // unchanged.
                if (callback != null) {
                    callback.onJsonArray(filteredBanners);
                }
            }
        });
    }

    /**
     * With banners cached, it answers synchronously with a filtered copy and does not queue the
     * callback. Otherwise the callback is queued and later receives the sorted banners from
     * refresh() as is, without this device and category filtering.
     */
    public synchronized void requestBanners(ArrayCallback arrayCallback) {
        if (this.banners != null) {
            JSONArray filteredBanners = new JSONArray();
            if (banners.length() > 0) {
                for (int i = 0, size = banners.length(); i < size; i++) {
                    JSONObject jsonObject = banners.optJSONObject(i);
                    if (jsonObject == null) continue;

                    // Filter by devices
                    if (!jsonObject.optString("devices").toLowerCase().contains("android")) {
                        continue;
                    }

                    String category = jsonObject.optString("category");
                    category.equalsIgnoreCase("games");
                    // Filter Smiles Banners
                    if (category.equalsIgnoreCase("smiles") && !ChatContactManager.getInstance().hasSmilesAccount()) {
                        continue;
                    }
                    filteredBanners.put(jsonObject);
                }
            }
            arrayCallback.onResult(filteredBanners);
            return;
        }
        if (!bannersCallbacks.contains(arrayCallback)) {
            bannersCallbacks.add(arrayCallback);
        }
    }

    /**
     * With channels cached, the callback is answered at once with the discover-filtered list and
     * is also queued. It therefore gets one more delivery when the next refresh completes.
     */
    public synchronized void requestChannels(ArrayCallback callback) {
        if (this.channels != null) {
            JSONArray filtered = filterByDiscover(this.channels);
            callback.onResult(filtered);
        }
        if (!channelsCallbacks.contains(callback))
            channelsCallbacks.add(callback);
    }

    public RequestHandle refresh() {
        // A refresh is already in flight, so no second request is sent and the caller receives
        // null.
        if (this.bannersRequest != null) {
            return null;
        }
        final boolean isRtl = App.instance.isRtl();
        String lang = isRtl ? "ar" : "en";
        String baseUrl = Core.INSTANCE.getDiscoverUrl()
                + ThemeHelper.discoverPath + "/4/"
                + lang;
        String path = "/8";
        String url = baseUrl + path + "?c=1";
        return this.bannersRequest = HttpClient.request(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                // Cleared first so that a refresh started from inside a callback below, or by the
                // rescheduled task, is not blocked.
                bannersRequest = null;
                JSONObject jsonData = JsonUtils.parseJsonObject(response);
                if (jsonData != null) {
                    // Resets to the one-hour default on every successful parse, so a response
                    // without nextCall does not keep an earlier server-chosen delay.
                    refreshDelay = 1000 * 60 * 60;
                    if (jsonData.has("nextCall")) {
                        refreshDelay = jsonData.optLong("nextCall") * 1000;
                    }
                    if (jsonData.has("banners_timer")) {
                        bannersTimer = jsonData.optLong("banners_timer") * 1000;
                    }

                    // Scheduled before the sections are processed, so later steps do not affect
                    // when the next refresh runs.
                    scheduleRefresh();

                    JSONArray sectionArray = jsonData.optJSONArray("banners");
                    // Banners are ordered by rank when the first entry carries a rank, and by id
                    // otherwise. enmoney below follows the same rule.
                    if (sectionArray != null && sectionArray.length() > 0
                            && sectionArray.optJSONObject(0).has("rank")) {
                        banners = JsonUtils.sortByIntKeyAscending(sectionArray, "rank");
                    } else {
                        banners = JsonUtils.sortByIntKeyAscending(sectionArray, "id");
                    }

                    sectionArray = jsonData.optJSONArray("enmoney");
                    if (sectionArray != null && sectionArray.length() > 0
                            && sectionArray.optJSONObject(0).has("rank")) {
                        enmoney = JsonUtils.sortByIntKeyAscending(sectionArray, "rank");
                    } else {
                        enmoney = JsonUtils.sortByIntKeyAscending(sectionArray, "id");
                    }

                    stickers = jsonData.optJSONArray("stickers");
                    games    = jsonData.optJSONArray("games");
                    news     = jsonData.optJSONArray("news");
                    thingsToDo = jsonData.optJSONArray("thingstodo");
                    channels = jsonData.optJSONArray("channels");
                    goServices = jsonData.optJSONArray("go_services");
                    // Older responses carry this section under services; go_services takes
                    // precedence when both are present.
                    if (goServices == null) {
                        goServices = jsonData.optJSONArray("services");
                    }

                    // If sorting returns null, the unsorted array is kept.
                    JSONArray sortedGoServices = JsonUtils.sortByIntKeyAscending(goServices, "rank");
                    if (sortedGoServices != null) {
                        goServices = sortedGoServices;
                    }

                    worldCup = jsonData.optJSONArray("worldcup");
                    worldCup = JsonUtils.sortByIntKeyAscending(worldCup, "rank");
                    // An empty or absent worldcup section fires DISCOVER_REFRESH here.
                    // notifyDiscoverRefresh then fires the event again.
                    if (worldCup == null || worldCup.length() == 0) {
                        NotificationHub.notifyEvent("DISCOVER_REFRESH");
                    }

                    // Notification sync runs before the callbacks are drained, so listeners
                    // reacting to the refresh already see the updated notification rows.
                    syncNotifications(worldCup, "go_football");
                    syncNotifications(channels, "channels");
                    syncNotifications(goServices, "go_services");
                    notifyDiscoverRefresh();

                    // Callbacks queued with remove(0) fire once.
                    while (bannersCallbacks.size() > 0) {
                        bannersCallbacks.remove(0).onResult(banners);
                    }

                    while (thingsToDoCallbacks.size() > 0) {
                        thingsToDoCallbacks.remove(0).onResult(thingsToDo);
                    }

                    while (stickersCallbacks.size() > 0) {
                        stickersCallbacks.remove(0).onResult(stickers);
                    }

                    while (gamesCallbacks.size() > 0) {
                        gamesCallbacks.remove(0).onResult(games);
                    }

                    while (newsCallbacks.size() > 0) {
                        newsCallbacks.remove(0).onResult(news);
                    }

                    // These four sections are passed through filterByDiscover, while the sections
                    // above are delivered unfiltered.
                    while (channelsCallbacks.size() > 0) {
                        channelsCallbacks.remove(0).onResult(filterByDiscover(channels));
                    }

                    while (goServicesCallbacks.size() > 0) {
                        goServicesCallbacks.remove(0).onResult(filterByDiscover(goServices));
                    }
                    while (worldCupCallbacks.size() > 0) {
                        worldCupCallbacks.remove(0).onResult(filterByDiscover(worldCup));
                    }
                    while (enmoneyCallbacks.size() > 0) {
                        enmoneyCallbacks.remove(0).onResult(filterByDiscover(enmoney));
                    }

                } else {
                    // When the body cannot be parsed, the cached sections stay as they are, and
                    // the next attempt uses the delay from the last successful response.
                    scheduleRefresh();
                }
            }
        });
    }

    /**
     * Falls back from id to channelId to contentId and returns the first non-empty one.
     * {"channelId":"c7"} yields "c7", and an object with none of the three yields an empty string,
     * which syncNotifications skips.
     */
    public String getContentId(JSONObject jsonObject) {
        String idString = jsonObject.optString("id");
        if (StringUtils2.isNullOrEmptyString(idString)) {
            idString = jsonObject.optString("channelId");
            if (StringUtils2.isNullOrEmptyString(idString)) {
                idString = jsonObject.optString("contentId");
            }
        }
        return idString;
    }

    /**
     * Unlike the other requestX methods, a cached answer returns at once here, so the callback is
     * not also queued.
     */
    public void requestGames(ArrayCallback callback) {
        if (this.games != null) {
            callback.onResult(this.games);
            return;
        }
        if (!gamesCallbacks.contains(callback)) {
            gamesCallbacks.add(callback);
        }
    }

    public RequestHandle fetchGoServices(final JsonArrayListener callback) {
        String goServicesUrl = Core.INSTANCE.getDiscoverUrl();
        // Answers null right away when the discover base URL is missing or does not start with
        // http, and no request is made.
        if (goServicesUrl == null || goServicesUrl.isEmpty() || !goServicesUrl.startsWith("http")) {
            if (callback != null) {
                callback.onJsonArray(null);
            }
            return null;
        }

        String path = "goServices/list/7";

        // The dark theme asks for its own variant: with a base BASE, the path becomes
        // BASE/goServices/list/7/dark instead of BASE/goServices/list/7.
        if ("dark".equals(ThemeHelper.theme)) {
            path = path + "/" + ThemeHelper.theme;
        }

        if (!goServicesUrl.endsWith("/")) {
            goServicesUrl = goServicesUrl + "/";
        }
        goServicesUrl = goServicesUrl + path;

        return HttpClient.request(goServicesUrl, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    JSONObject json = JsonUtils.parseJsonObject(response);
                    if (json != null) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            JSONArray list = data.optJSONArray("list");
                            // The callback gets the list even when it is null or empty. Only a
                            // non-empty list replaces the cached goServices, so an empty reply
                            // keeps the previous data.
                            callback.onJsonArray(list);
                            if (list != null && list.length() > 0) {
                                goServices = list;
                            }
                        } else {
                            callback.onJsonArray(null);
                        }
                    } else {
                        callback.onJsonArray(null);
                    }
                } else {
                    callback.onJsonArray(null);
                }
            }
        });
    }

    /**
     * Same pattern as requestChannels: an immediate filtered answer when cached, plus a queued
     * delivery after the next refresh.
     */
    public synchronized void requestGoServices(ArrayCallback callback) {
        if (this.goServices != null) {
            callback.onResult(filterByDiscover(goServices));
        }
        if (!goServicesCallbacks.contains(callback))
            goServicesCallbacks.add(callback);
    }

    /**
     * Filters by discover == 1 and resorts by the rank
     * */
    public JSONArray filterByDiscover(JSONArray jsonArray) {
        // Keeps entries whose discover value reads as "1", whether it is sent as a number or a
        // string, then sorts them by rank. For
        // [{discover:1,rank:3},{discover:0},{discover:"1",rank:1}] the result is the rank-1 entry
        // followed by the rank-3 entry. A null input is returned as null.
        if (jsonArray != null) {
            JSONArray res = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject splashScreenEnt = JsonUtils.getJsonObjectAt(jsonArray, i);
                if (splashScreenEnt != null) {

                    String discover = splashScreenEnt.optString("discover");
                    if (discover.equalsIgnoreCase("1")) {
                        res.put(splashScreenEnt);
                    }
                }
            }
            jsonArray = JsonUtils.sortByIntKeyAscending(res, "rank");
        }
        return jsonArray;
    }

    /**
     * When news is cached, the callback is answered at once and also queued, so it fires again
     * after the next refresh. requestStickers and requestThingsToDo behave the same way.
     */
    public void requestNews(ArrayCallback callback) {
        if (this.news != null) {
            callback.onResult(this.news);
        }
        if (!newsCallbacks.contains(callback)) {
            newsCallbacks.add(callback);
        }
    }

    /**
     * Uses the icon field by default. A non-empty iconKey that the object lacks yields an empty
     * string, while an unusable base URL yields null.
     */
    public String buildIconUrl(JSONObject jsonObject, String iconKey) {
        if (jsonObject == null)
            return null;

        String iconVal = jsonObject.optString("icon");

        if (iconKey!=null && !iconKey.isEmpty() ) {
            if (!jsonObject.has(iconKey))
                return "";
            else
                iconVal = jsonObject.optString(iconKey);
        }

        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        if (discoverUrl == null || !discoverUrl.startsWith("http")) {
            return null;
        }
        // Drops one trailing slash from the base, assuming the stored icon path starts with a
        // slash: base BASE/ and icon /i.png give BASE/i.png.
        if (discoverUrl.endsWith("/")) {
            discoverUrl = discoverUrl.substring(0, discoverUrl.length() - 1);
        }
        return discoverUrl + iconVal;
    }

    public String getIconUrl(JSONObject jsonObject) {
        return buildIconUrl(jsonObject, null);
    }

    public void requestStickers(ArrayCallback callback) {
        if (this.stickers != null) {
            callback.onResult(this.stickers);
        }
        if (!stickersCallbacks.contains(callback)) {
            stickersCallbacks.add(callback);
        }
    }

    public void requestThingsToDo(ArrayCallback callback) {
        if (this.thingsToDo != null) {
            callback.onResult(this.thingsToDo);
        }
        if (!thingsToDoCallbacks.contains(callback)) {
            thingsToDoCallbacks.add(callback);
        }
    }

    /**
     * Delivers the cached worldCup array as stored, without filterByDiscover, although the copy
     * that refresh() hands to queued callbacks is filtered.
     */
    public synchronized void requestWorldCup(ArrayCallback arrayCallback) {
        if (this.worldCup != null) {
            arrayCallback.onResult(this.worldCup);
        }
        if (!worldCupCallbacks.contains(arrayCallback))
            worldCupCallbacks.add(arrayCallback);
    }

    /**
     * The Boolean is true when the returned URL matches the current language. In RTL mode with an
     * empty Arabic URL, the answer is (false, English URL). An unknown id, or no banner fetch yet,
     * gives (false, null).
     */
    public Pair<Boolean,String> getBannerUrl(String bannerId) {
        if (bannerId == null || bannerId.isEmpty())
            return new Pair<Boolean,String>(false, null);
        
        if (bannersById != null && bannersById.containsKey(bannerId)) {
            JSONObject banner = bannersById.get(bannerId);
            if (banner != null) {
                String urlEn = banner.optString("url_en");
                String urlAr = banner.optString("url_ar");
                boolean isArabic = App.instance.isRtl();
                if (isArabic) {
                    if (urlAr.isEmpty())
                        return new Pair<Boolean, String>(false, urlEn);
                    return  new Pair<Boolean,String>(true, urlAr);
                } else {
                    // In LTR mode the answer is always true, even when the English URL is empty.
                    return  new Pair<Boolean,String>(true, urlEn);
                }
            }
        }
        return new Pair<Boolean,String>(false, null);
    }

    public boolean hasAllContent() {
        // Requires five sections to be non-empty. Channels, go services, things to do and enmoney
        // are not checked.
        boolean hasBanners = this.banners != null && this.banners.length() > 0;

        boolean hasStickers = this.stickers != null && this.stickers.length() > 0;
        boolean hasGames    = this.games != null && this.games.length() > 0;
        boolean hasNews     = this.news != null && this.news.length() > 0;
        boolean hasWorldCup = this.worldCup != null && this.worldCup.length() > 0;
        return (hasWorldCup && hasBanners && hasStickers && hasGames && hasNews);
    }

    public boolean isEmpty() {
        boolean worldCupBool = this.worldCup != null && this.worldCup.length() > 0;
        boolean bannersBool = this.banners != null && this.banners.length() > 0;

        boolean stckersBool = this.stickers != null && this.stickers.length() > 0;
        boolean gamesBool  = this.games != null && this.games.length() > 0;
        boolean newsBool     = this.news != null && this.news.length() > 0;
        boolean channelsBool = this.channels != null && this.channels.length() > 0;
        boolean goServicesBool = this.goServices != null && this.goServices.length() > 0;
        // Counts as empty only when all seven listed sections are null or empty and no refresh is
        // in flight, so a running first load does not report empty.
        return !(worldCupBool || bannersBool || stckersBool || gamesBool || newsBool || channelsBool || goServicesBool || bannersRequest != null);
    }

    public boolean isSyncing() {
        return this.bannersRequest != null;
    }

    public boolean hasWorldCup() {
        return this.worldCup != null && this.worldCup.length() > 0;
    }

    /**
     * enmoney, bannersById and the queued callbacks keep their values. Clearing bannersRequest
     * lets a new refresh start even if an earlier response is still pending, and that response
     * will then write its sections.
     */
    public void clear() {
        this.worldCup = null;
        this.banners = null;
        this.games = null;
        this.news = null;
        this.stickers = null;
        this.thingsToDo = null;
        this.channels = null;
        this.goServices = null;
        this.bannersRequest = null;
    }

    public void scheduleRefresh() {
        // The current delay is saved to preferences as a decimal string of milliseconds before the
        // refresh task is posted on the main thread.
        PrefsStore.putString("NEWS_REFRESH_DELAY", String.valueOf(this.refreshDelay));
        MainThread.INSTANCE.runDelayed(this.refreshTask, this.refreshDelay);
    }

    public JSONArray getGoServices() {
        return goServices;
    }


    /**
     * A null argument is ignored, so this setter cannot clear the cached list. clear() does that.
     */
    public void setGoServices(JSONArray jsonArray) {
        if (jsonArray == null)
            return;
        this.goServices = jsonArray;
    }

}
