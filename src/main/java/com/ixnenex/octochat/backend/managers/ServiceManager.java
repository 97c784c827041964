package com.ixnenex.octochat.backend.managers;

import android.os.Build;

import com.ixnenex.core.Core;

import java.util.HashMap;
import java.util.Map;

import app.bot.BotManager;
import app.call2.ContactApi;
import app.channel.ChannelAckQueue;
import app.channel.ChannelManager;
import app.channel.ImpressionTracker;
import app.ewallet.EWalletService;
import app.rewards.RewardsManager;
import app.smiles.ServiceConfigLoader;
import app.smiles.SmilesApi;
import app.util.ForegroundTicker;

/**
 * Holds one instance of each backend manager, some of them under several names, and builds the
 * URLs and headers of the discover backend.
 */
public class ServiceManager {
    private static ServiceManager instance;

    public final EWalletService messageManager;
    public final EWalletService formatter;
    public final EWalletService locationFormatter;
    public final ChannelManager syncManager;
    public final ChannelManager channelManager;
    public final ChannelAckQueue authManager;
    public final ImpressionTracker sessionManager;
    public final SmilesApi dataManager;
    public final ServiceConfigLoader profileManager;
    public final StickerPackManager userManager;
    public final StickerPackManager stickerStore;
    public final RewardsManager backupManager;
    public final RewardsManager rewardsManager;
    public final PurchaseManager chatListManager;
    public final PurchaseManager settingsManager;
    public final DiscoverManager messageStore;
    public final DiscoverManager discoverManager;
    public final BotManager analyticsManager;
    public final BotManager botManager;
    public final NewsManager pushManager;
    public final NewsManager groupManager;
    public final FeedLoader mediaManager;
    public final EventApi notificationManager;
    public final PollManager contactManager;
    public final DownloadManager presenceManager;
    public final UserInfoRequests chatManager;
    public final UserInfoRequests configManager;
    public final ServiceRequests fileManager;
    public final ContactApi networkManager;
    public final PurchaseManager cacheManager;
    public final ForegroundTicker taskManager;

    private String language;

    private ServiceManager() {
        messageManager = formatter = locationFormatter = new EWalletService();
        syncManager = channelManager = new ChannelManager();
        authManager = new ChannelAckQueue();
        sessionManager = new ImpressionTracker();
        dataManager = new SmilesApi();
        profileManager = new ServiceConfigLoader();
        userManager = stickerStore = new StickerPackManager();
        backupManager = rewardsManager = new RewardsManager();
        chatListManager = settingsManager = cacheManager = new PurchaseManager();
        messageStore = discoverManager = new DiscoverManager();
        analyticsManager = botManager = new BotManager();
        pushManager = groupManager = new NewsManager();
        mediaManager = new FeedLoader();
        notificationManager = new EventApi();
        contactManager = new PollManager();
        presenceManager = new DownloadManager();
        chatManager = configManager = new UserInfoRequests();
        fileManager = new ServiceRequests();
        networkManager = ContactApi.getInstance();
        taskManager = ForegroundTicker.getInstance();
    }

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Joins path to the discover host with exactly one slash between them.
     */
    public static String buildUrl(String path) {
        String base = Core.INSTANCE.getDiscoverUrl();
        boolean baseSlash = base.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        if (baseSlash && pathSlash) {
            return base + path.substring(1);
        }
        if (!baseSlash && !pathSlash) {
            return base + "/" + path;
        }
        return base + path;
    }

    public static String getUrl(String path) {
        return buildUrl(path);
    }

    /**
     * The session headers the backend reads: the JWT and the device description.
     */
    public static Map<String, String> getHeaders() {
        Core core = Core.INSTANCE;
        Map<String, String> headers = new HashMap<>();
        putHeader(headers, "Authorization", core.getJWToken());
        putHeader(headers, "os", "android");
        putHeader(headers, "os_version", Build.VERSION.RELEASE);
        putHeader(headers, "device_model", Build.MODEL);
        putHeader(headers, "app_version", core.getBuildVersionName());
        return headers;
    }

    private static void putHeader(Map<String, String> headers, String name, String value) {
        if (value != null && !value.isEmpty()) {
            headers.put(name, value);
        }
    }

    /**
     * True while a user session is open, so that requests carry the session headers.
     */
    public static boolean getActive() {
        return Core.INSTANCE.isLoggedIn();
    }

    /**
     * The discover content is fetched per language, so a change of language drops it.
     */
    public void setLanguage(String language) {
        if (this.language != null && !this.language.equals(language)) {
            messageStore.clear();
        }
        this.language = language;
    }

    /**
     * Drops the account's state; the next getInstance starts new managers.
     */
    public void shutdown() {
        authManager.reset();
        syncManager.clearCache();
        messageManager.reset();
        backupManager.reset();
        chatListManager.clear();
        messageStore.clear();
        synchronized (ServiceManager.class) {
            instance = null;
        }
    }
}
