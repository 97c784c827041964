/*
 * Keeps a pool of bids per slot in a concurrent map, with several bids per slot, and tops each
 * pool up through a caller-supplied BidRequester. A single-thread scheduler started in the
 * constructor runs a refresh at a fixed rate. While the network is up and the app is in the
 * foreground, each run purges dead bids and asks for one more bid for every configured slot still
 * under its limit. getBid hands out a live bid and evicts and replaces one that has expired;
 * removeBid drops a used bid and requests its replacement. Fetched bids enter the pool through
 * putBid, and shutdown stops the scheduler for good.
 */
package ads.a9.cache;

import android.content.Context;
import android.os.SystemClock;

import ads.core.AdLog;
import ads.core.AdLogger;
import ads.core.AdUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class A9BidCache<T> {

    private static final String TAG = "c";

    /**
     * Keys are slotId + ":" + creation time in ms, so one slot can hold several bids; the
     * concurrent map lets the scheduler thread and callers use it at the same time.
     */
    private final ConcurrentHashMap<String, A9Bid<T>> bids = new ConcurrentHashMap<>();
    /**
     * Monotonic clock reading, used only to log the interval between refresh runs.
     */
    private long lastRefreshTime = SystemClock.elapsedRealtime();
    /**
     * Lifetime in ms given to bids stored through putBidWithDefaultTtl.
     */
    private final long ttl;


    private final Set<String> slotIds;
    private final int refreshRateSeconds;
    private final BidRequester requester;
    private final Context context;
    private final AdLogger logger;
    /**
     * Maximum number of pooled bids per plain slot id; a slot absent here is never refilled.
     */
    private final Map<String, Integer> slotLimits;
    private ScheduledExecutorService scheduler;

    private final Runnable refreshTask = this::onRefreshTick;


    /**
     * Starts fetching one bid for a plain slot id and returns nothing, so any result reaches the
     * pool later through putBid or putBidWithDefaultTtl, as the manager's callback does.
     */
    public interface BidRequester {
        void requestBid(String slotId);
    }

    /**
     * Gathers every key that begins with the given text, so a plain slot id yields all of that
     * slot's pooled bids; a null id yields an empty set.
     */
    private Set<String> collectKeysWithPrefix(String slotId) {
        Set<String> keys = new HashSet<>();
        if (slotId != null && bids.keySet() != null) {
            for (String key : bids.keySet()) {
                if (key.startsWith(slotId)) {
                    keys.add(key);
                }
            }
        }

        return keys;
    }

    /**
     * Returns the first matching key in the map's iteration order, which is unspecified, so it
     * need not be the oldest bid; returns null when no key matches.
     */
    private String findKeyWithPrefix(String slotId) {
        for (String key : bids.keySet()) {
            if (key.startsWith(slotId)) {
                return key;
            }
        }

        return null;
    }

    private void purgeExpiredBids() {
        // Removing entries during this loop is allowed because ConcurrentHashMap iterators are
        // weakly consistent and do not throw ConcurrentModificationException.
        for (Map.Entry<String, A9Bid<T>> entry : bids.entrySet()) {
            if (!entry.getValue().isAlive(System.currentTimeMillis())) {
                String key = entry.getKey();
                // Age is logged in whole minutes: a bid created 650000 ms ago gives 650 s, and 650
                // / 60 = 10 minutes.
                long purgeTimeSeconds = (System.currentTimeMillis() - entry.getValue().getCreationTime()) / 1000L;
                AdLog.debug(logger, TAG, "Purging A9 Bid: " + entry.getKey() + " after " + purgeTimeSeconds / 60L + " Minutes");
                bids.remove(key);
            }
        }
    }

    /**
     * Takes a full key; refillSlot strips the timestamp, so the slot gets one replacement request.
     */
    private void evictAndRefill(String key) {
        bids.remove(key);
        refillSlot(key);
    }

    private void refreshSlots() {
        // Both checks gate the whole run, so while offline or in the background nothing is purged
        // or requested.
        if (AdUtils.isNetworkAvailable(context) && AdUtils.isAppInForeground(context)) {
            // Dead bids are removed first, so the counts that refillSlot compares with each limit
            // include only live bids.
            purgeExpiredBids();

            long now = SystemClock.elapsedRealtime();
            AdLog.debug(logger, TAG, "A9Cache Scheduler running after: " + (now - lastRefreshTime) / 1000L + " Seconds");
            lastRefreshTime = now;
            // Each slot gets at most one request per tick, so a pool under its limit is asked to
            // grow by one bid per refresh period.
            for (String slotId : slotIds) {
                refillSlot(slotId);
            }
        }
    }

    /**
     * Accepts either a plain slot id or a full cache key. A slot missing from slotLimits is
     * skipped.
     */
    private void refillSlot(String slotId) {
        if (AdUtils.isNetworkAvailable(context) && AdUtils.isAppInForeground(context)) {
            // Keys are "<slotId>:<creationTime>"; strip the timestamp part
            String slot = slotId.split(":")[0];
            Integer max = slotLimits.get(slot);
            if (max == null) {
                return;
            }
            // Counts every pooled key for the slot; e.g. with a limit of 2 and one bid held, 1 <
            // 2, so exactly one request is made.
            Set<String> existing = collectKeysWithPrefix(slot);
            AdLog.debug(logger, TAG, "A9 Bid count: " + existing.size() + " for slotID: " + slot);

            if (existing.size() < max) {
                requester.requestBid(slot);
            }
        }
    }

    /**
     * Expects a plain slot id. Returning a bid does not remove it from the pool; only removeBid,
     * expiry or clearBids takes it out.
     */
    public A9Bid<T> getBid(String slotId) {
        String foundKey = findKeyWithPrefix(slotId);
        if (foundKey != null) {
            A9Bid<T> bid = bids.get(foundKey);
            // Another thread can remove the key between the lookup and this get, which gives null
            // here.
            if (bid == null) {
                AdLog.debug(logger, TAG, "No A9 Bid available with key: " + slotId);
                return null;
            } else {
                boolean isAlive = bid.isAlive(System.currentTimeMillis());
                AdLog.debug(logger, TAG, "A9 Bid isAlive: " + isAlive);
                if (isAlive) {
                    AdLog.debug(logger, TAG, "Retrieving A9 Bid From Cache: " + bid);
                    return bid;
                } else {
                    // The expired bid is dropped and a replacement requested, but this call still
                    // returns null rather than trying another key.
                    evictAndRefill(foundKey);
                    return null;
                }
            }
        } else {
            AdLog.debug(logger, TAG, "No A9 Bid available with key: " + slotId);
            return null;
        }
    }

    public void removeBid(A9Bid<T> bid) {
        // Rebuilds the key that putBid made from the bid's slot id and creation time; a bid no
        // longer pooled, e.g. already purged, is ignored and triggers no refill.
        String slotId = bid.getSlotId() + ":" + bid.getCreationTime();
        if (bids.containsKey(slotId)) {
            bids.remove(slotId);
            AdLog.debug(logger, TAG, "Total A9 Cache Size after removing: " + bids.size());

            refillSlot(slotId);
        }
    }

    public void putBid(String slotId, T value, long ttl) {
        // A negative ttl drops the value silently; a zero ttl is stored but is dead at once, since
        // creation + 0 is never greater than a later clock reading.
        if (ttl < 0L) return;

        long creationTime = System.currentTimeMillis();
        // Two puts for one slot in the same millisecond share this key, so the later one replaces
        // the earlier.
        String key = slotId + ":" + creationTime;
        bids.put(key, new A9Bid<>(value, creationTime, ttl, slotId));

        AdLog.debug(logger, TAG, "Total A9 Cache Size: " + bids.size());
    }

    /**
     * The executor is never restarted, so this instance stops refreshing for good and a new cache
     * must be built.
     */
    public void shutdown() {
        clearBids();
        scheduler.shutdown();
    }

    private A9BidCache(Context context, Set<String> slotIds, int refreshRate, long ttlMillis, Map<String, Integer> slotLimits, BidRequester requester, AdLogger logger) {

        this.context = context;
        this.ttl = ttlMillis;
        this.slotIds = slotIds;
        this.slotLimits = slotLimits;
        this.requester = requester;
        this.refreshRateSeconds = refreshRate;
        this.logger = logger;

        // scheduleAtFixedRate throws IllegalArgumentException for a refresh rate of zero or less;
        // the initial delay of 0 starts the first refresh on the scheduler thread right away.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(
                refreshTask,
                0L,
                refreshRateSeconds,
                TimeUnit.SECONDS
        );

        AdLog.debug(logger, TAG, "Amazon A9 Cache is initialized");
    }

    private void onRefreshTick() {
        refreshSlots();
    }


    public void clearBids() {
        bids.clear();
    }

    public void putBidWithDefaultTtl(String slotId, T value) {
        putBid(slotId, value, ttl);
    }


    /**
     * Defaults are a 24 s refresh and a 600000 ms (10 minute) bid lifetime, which has no setter;
     * refillSlot reads slotLimits, so setSlotLimits should be called before build.
     */
    public static class BidCacheBuilder {
        private final Context context;
        private final Set<String> slotIds;
        private final A9BidCache.BidRequester requester;
        private int refreshRateSeconds = 24;
        private long ttlMillis = 600000L;
        private Map<String, Integer> slotLimits;
        private AdLogger logger;

        public BidCacheBuilder(Context context, Set<String> slotIds, A9BidCache.BidRequester requester) {
            this.context = context;
            this.slotIds = slotIds;
            this.requester = requester;
        }

        public A9BidCache.BidCacheBuilder setRefreshRate(int refreshRateSeconds) {
            this.refreshRateSeconds = refreshRateSeconds;
            return this;
        }

        /**
         * Each call starts a new cache with its own scheduler thread.
         */
        public <T> A9BidCache<T> build() {
            return new A9BidCache<>(context, slotIds, refreshRateSeconds, ttlMillis, slotLimits, requester, logger);
        }

        public A9BidCache.BidCacheBuilder setSlotLimits(Map<String, Integer> slotLimits) {
            this.slotLimits = slotLimits;
            return this;
        }

        public A9BidCache.BidCacheBuilder setLogger(AdLogger logger) {
            this.logger = logger;
            return this;
        }
    }
}
