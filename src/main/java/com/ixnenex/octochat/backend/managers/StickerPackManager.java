/*
 * Keeps the sticker catalog fetched from the server and downloads, deletes and lists sticker packs
 * on local storage. fetchPackList fills packList, the product-id index stickerIndex, categories
 * and the VIP index; until it succeeds, most lookups return null or empty results. downloadPack
 * starts one PackDownloader thread per pack id and registers it in downloaders, which lets
 * progress and state be polled later. A downloaded pack is marked by a PrefsStore boolean under
 * its id plus a "STICKER_PACK_DETAIL_" record, and buildPackList, removePacks and
 * cleanupPurchasedPacks read that marker. Favorites and recents are JSON arrays kept in
 * AppPreferences.
 */
package com.ixnenex.octochat.backend.managers;

import app.error.DebugLog;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.listener.PermissionCallback;
import app.events2.NotificationHub;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.util.Logger2;
import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MediaFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPackManager {
    private static String TAG = "u1";
    /**
     * Static, so it is shared by every instance; findActiveVipPack resets it and then sets it, and
     * getCurrentPackId reads it.
     */
    private static String currentPackId = null;
    /**
     * Maps pack id to its download thread; registerDownloader creates it lazily, and entries are
     * dropped by deletePack, by downloadPack when the thread is no longer alive, and by finish in
     * one of its branches.
     */
    public HashMap<String, PackDownloader> downloaders;
    /**
     * Stays null until fetchPackList gets a parsable response; it is then replaced with the "list"
     * array on each successful fetch.
     */
    private JSONArray packList;
    private JSONArray categories;
    private RequestHandle pendingRequest;
    /**
     * Maps product_id to the pack object; packs with an empty product_id are not indexed, so they
     * cannot be found through this map.
     */
    private JSONObject stickerIndex;
    /**
     * Keyed by pack id and holding only packs whose "type" is "VIP"; buildVipIndex rebuilds it.
     */
    private JSONObject vipPacks;

    public interface StickerCallback {
        void onPackDownloaded(String packId);
        void onPermissionDenied();
        void onProgress(String packId, int progress);
    }

    /**
     * Downloads urls[i] into filePaths[i] one after another on its own thread and reports an
     * average percentage over all urls to the callback.
     */
    private class PackDownloader extends Thread {
        private StickerCallback callback;
        private String packId;
        /**
         * Percent done per url; an entry is added when that url's download begins, so urls not yet
         * started add nothing to the sum but still count in totalCount.
         */
        private HashMap<String, Integer> progressByUrl;
        private String[] filePaths;
        private String[] urls;
        /**
         * Set to the number of urls when downloadFiles runs and used as the divisor in
         * getProgress.
         */
        private int totalCount;

        public PackDownloader(String packId, String[] urls, String[] filePaths, StickerCallback callback) {
            this.packId = packId;
            this.urls = urls;
            this.filePaths = filePaths;
            this.callback = callback;
            this.progressByUrl = new HashMap<>();
        }

        /**
         * The return value of downloadFile is ignored, so a failed url simply leaves its
         * percentage below 100 and the pack average never reaches 100.
         */
        public synchronized void downloadFiles() {
            if (this.isInterrupted()) {

                return;
            }

            String[] urlList = urls;
            String[] filePathList = filePaths;

            // Assigned before the length check, so getProgress divides by the url count even when
            // the arrays mismatch and nothing is downloaded.
            totalCount = urlList.length;

            if (filePathList == null || urlList.length != filePathList.length) {

                return;
            }

            for (int i = 0; i < urlList.length; i++) {
                String url = urlList[i];
                // Null or empty urls are skipped but still counted in totalCount.
                if (url == null || url.isEmpty()) {
                    continue;
                }

                String filePath = filePathList[i];


                downloadFile(url, new File(filePath));

            }
        }

        /**
         * Returns null on success or on interruption, and an error message string on any failure;
         * callers here do not use the value.
         */
        protected String downloadFile(String url, File outputFile) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            if (url == null || outputFile == null) {
                return null;
            }
            try {
                /** Get connection and server response */
                URL urlAddress = new URL(url);
                connection = (HttpURLConnection) urlAddress.openConnection();

                try {
                    // The current JWT from Core is sent as the Authorization header on every file
                    // request.
                    connection.setRequestProperty("Authorization", Core.INSTANCE.getJWToken());
                    connection.connect();
                } catch (Exception ex) {
                    // Connect failures return the exception text; the finally block still
                    // disconnects.
                    return ex.toString();
                }

                /** Check for response code. If it is not HTTP_OK, return */
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                //file length
                int fileLength = connection.getContentLength();

                /** Get the InputStream from connection to read data */
                input = connection.getInputStream();

                /** Open the output stream to the target file */
                output = new FileOutputStream(outputFile);
                byte[] data = new byte[4096];
                //total bytes received
                long total = 0;
                //bytes read per chunk
                int count;
                // Registers the url at 0 so it appears in getProgress sums before its first chunk
                // arrives.
                if (!progressByUrl.containsKey(url)) {
                    progressByUrl.put(url, 0);
                }
                // Reads in 4096-byte chunks until end of stream.
                while ((count = input.read(data)) != -1) {
                    //interruption
                    if (this.isInterrupted()) {
                        input.close();

                        return null;
                    }
                    //add to total received
                    total += count;
                    //set completed percentage for this url
                    if (fileLength > 0) {
                        // Percent of this file, for example 2048 of 4096 bytes gives
                        // (2048*100)/4096 = 50; total is a long so total*100 does not overflow for
                        // large files.
                        progressByUrl.put(url, (int) ((total * 100) / fileLength));
                        // Called after every chunk, so the callback receives frequent updates from
                        // this background thread.
                        notifyProgress();
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Close errors are swallowed so the connection still gets disconnected.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        /**
         * Sums per-url percentages and divides by totalCount; for three urls at 100, 50 and 0 the
         * result is 150/3 = 50.
         */
        public int getProgress() {

            int progress = 0;

            // Iterates over a copy of the keys because other threads call this through
            // getDownloadProgress while the downloader thread is still inserting.
            for (String url : new HashSet<>(this.progressByUrl.keySet())) {

                progress += this.progressByUrl.get(url);

            }

            // Before downloadFiles runs, or with an empty url array, totalCount is 0, so this
            // guard avoids a division by zero.
            if (totalCount == 0) {
                return 0;
            }

            return progress / totalCount;
        }

        protected void finish() {
            if (callback != null) {
                int progress = getProgress();
                if (progress < 100) {
                    if (downloaders != null) {
                        downloaders.remove(packId);
                    }
                    callback.onPackDownloaded(packId);

                } else {
                    callback.onProgress(packId, progress);
                }
            }
        }

        /**
         * Runs on the downloader thread after each chunk; once the average reaches 100 it writes
         * the downloaded marker and detail record and broadcasts REFRESH_STICKERS before reporting
         * progress.
         */
        protected void notifyProgress() {
            int progress = this.getProgress();
            if (progress >= 100) {

                // This boolean under the pack id is the downloaded marker that buildPackList,
                // removePacks and cleanupPurchasedPacks test.
                PrefsStore.putBoolean(this.packId, true);
                StickerPackManager.this.saveStickerPackDetail(this.packId);
                NotificationHub.dispatch("REFRESH_STICKERS",null);
            }

            if (callback != null) {
                this.callback.onProgress(packId, progress);
            }

        }

        /**
         * finish sits in finally, so it runs whether downloadFiles completes or throws; the final
         * interrupt sets the thread's interrupted flag before it exits.
         */
        @Override
        public final void run() {
            try {
                downloadFiles();
            } catch (Exception ex) {
                DebugLog.logError(ex);
            } finally {
                finish();
                interrupt();
            }
        }

        /**
         * Used by downloadPack to attach a new listener to a thread that is already running.
         */
        public void setCallback(StickerCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Returns only packs from packList that carry the downloaded marker, keeping the first pack
     * for each id and stamping each one with the date from its saved detail. With newVersion
     * false, a pack whose server version is higher than the saved one keeps only the stickers
     * recorded at download time.
     */
    private JSONArray buildPackList(boolean newVersion, boolean sortByDate) {
        JSONArray packages = new JSONArray();
        JSONObject packsById = new JSONObject();
        // packages is still empty at this point, so the comparison only checks that packList has
        // at least one entry.
        if (this.packList != null && packages.length() < this.packList.length()) {

            int count = this.packList.length();
            for (int  i = 0; i < count; i++) {

                JSONObject pack = this.packList.optJSONObject(i);

                if (pack != null) {
                    String id = pack.optString("id");
                    // A repeated id is skipped, so the first occurrence in packList wins.
                    if (packsById.has(id)) {
                        } else {
                        if (newVersion) {

                            JSONObject savedDetail = JsonUtils.parseJsonObject(PrefsStore.getString("STICKER_PACK_DETAIL_" + id));

                            // if package downloaded and in the app then add it
                            boolean downloaded = PrefsStore.getBoolean(id);
                            if (downloaded) {
                                // The detail is written now, but savedDetail here is still null,
                                // so this pass adds no date; the date appears on the next call.
                                if (savedDetail == null) {
                                    this.saveStickerPackDetail(id);
                                }
                                if (savedDetail != null) {
                                    JsonUtils.putString(pack,"date", savedDetail.optString("date"));
                                }
                                JsonUtils.putJsonObject(packsById,id, pack);
                                packages.put(pack);
                            }

                        } else {
                                JSONObject savedDetail = JsonUtils.parseJsonObject(PrefsStore.getString("STICKER_PACK_DETAIL_" + id));

                                boolean downloaded = PrefsStore.getBoolean(id);

                                if (downloaded) {
                                    if (savedDetail == null) {
                                        this.saveStickerPackDetail(id);
                                    }

                                    // Versions are read with optInt, which also converts the
                                    // numeric string that saveStickerPackDetail stores.
                                    if (savedDetail != null && pack.optInt("version") > savedDetail.optInt("version")) {
                                        // added file that are already downloaded
                                        JSONObject packageFileObject = savedDetail.optJSONObject("stickers");
                                        // For example, a saved detail for version 2 recording
                                        // stickers a and b, against a server version 3 with a, b
                                        // and c, gives content [a, b].
                                        JSONArray array = pack.optJSONArray("content");
                                        JSONArray savedContent = new JSONArray();

                                            if (array != null) {
                                                for (int k = 0; k < array.length(); k++) {
                                                    if (packageFileObject != null && packageFileObject.has(array.optJSONObject(k).optString("id"))) {
                                                        savedContent.put(array.optJSONObject(k));
                                                    }
                                                }
                                            }

                                            // pack is the same object held in packList, so this
                                            // content replacement also changes the cached catalog
                                            // entry.
                                            JsonUtils.putObject(pack,"content", savedContent);

                                        JsonUtils.putString(pack,"date", savedDetail.optString("date"));

                                        JsonUtils.putJsonObject(packsById,id, pack);

                                        packages.put(pack);
                                    } else if( savedDetail != null) {
                                        // save state of package to sort and display correct date
                                        JsonUtils.putString(pack,"date", savedDetail.optString("date"));
                                        JsonUtils.putJsonObject(packsById,id, pack);
                                        packages.put(pack);
                                    }
                                }


                            }
                        }

                }
            }
        }
        //post addition sort by date
        if (sortByDate) {
            // Sorts on the "date" string written by DateUtils2.formatCompact; packs without a date
            // get an empty string from optString.
            packages = JsonUtils.sortByStringKey(packages, "date", false);
        }
        return packages;
    }

    /**
     * Runs only when both categories and packList are present; otherwise vipPacks keeps its
     * previous value, which may be null.
     */
    protected void buildVipIndex() {
        if (categories != null && packList != null) {
            vipPacks = new JSONObject();
            for (int i = 0; i < packList.length(); i++) {
                JSONObject pack = packList.optJSONObject(i);
                if (pack != null && "VIP".equals(pack.optString("type"))) {
                    String index = pack.optString("id");
                    JsonUtils.putJsonObject(vipPacks, index, pack);
                }
            }
        }
    }

    /**
     * Listener for fetchPackList; it ignores the response and relies on vipPacks, which
     * fetchPackList rebuilds before calling back.
     */
    private void reloadVipPacks(JSONObject response) {
        removePacks(vipPacks);
    }

    private void clearPendingRequest(JSONObject response) {
        pendingRequest = null;
    }

    /**
     * The first thread registered for an id is kept; a later one for the same id is not stored
     * unless the old entry was removed first.
     */
    private void registerDownloader(String packId, PackDownloader packDownloader) {
        if (this.downloaders == null) {
            this.downloaders = new HashMap<>();
        }

        if (!this.downloaders.containsKey(packId)) {
            this.downloaders.put(packId, packDownloader);
        }
    }

    /**
     * Clears the downloaded marker and the saved detail, deletes the files in the folder named
     * after the lowercased id and then the folder itself, and broadcasts REFRESH_STICKERS.
     */
    private void deletePack(JSONObject pack) {
        if (pack == null) {
            Logger2.error(TAG, "NO package to delete");
            return;
        }

        String id = pack.optString("id");

        PrefsStore.remove(id);
        PrefsStore.remove("STICKER_PACK_DETAIL_" + id);

        String name = pack.optString("name");

        File dir = MediaFileHelper.getStickersFolder();

        // Delete local files
        if (dir.exists()) {

            String path;

            // Avoids a double separator when the stickers folder path already ends with a slash.
            if (dir.getAbsolutePath().endsWith("/")) {
                path = dir.getAbsolutePath() + id.toLowerCase();
            } else {
                path = dir.getAbsolutePath() + "/" + id.toLowerCase();
            }
            final File packDirectory = new File(path);

            if (packDirectory.exists()) {

                if (packDirectory.isDirectory()) {

                    // Only files directly inside the pack folder are deleted; the delete results
                    // are only logged.
                    final File[] files = packDirectory.listFiles();

                    if (files != null && files.length > 0) {

                        for (File toDelete : files) {

                            final boolean delete = toDelete.delete();

                            Logger2.error(TAG, "sticker is deleted=" + delete);
                        }
                    }
                }

                // File.delete returns false for a directory that still has entries, and that
                // result is only logged.
                final boolean delete = packDirectory.delete();

                Logger2.error(TAG, "package is deleted=" + delete);
            }

        }

        // Removing the entry does not interrupt a thread that is still downloading this pack.
        if (this.downloaders != null) {
            this.downloaders.remove(id);
        }
        NotificationHub.dispatch("REFRESH_STICKERS",null);
    }

    /**
     * Drops favorites whose id matches any entry in packs, by index, and writes the array back
     * only when both arrays were non-empty.
     */
    public void removeFavorites(JSONArray packs) {
        String json = AppPreferences.instance.getJsonString("FAVORITE_STICKERS");
        JSONArray favorites = null;
        if (json != null && !json.isEmpty()) {
            favorites = JsonUtils.parseJsonArray(json);
        }

        if(favorites != null && favorites.length() > 0){

            if(packs != null && packs.length() > 0) {
                for (int i = 0; i < packs.length(); i++) {
                    JSONObject pack = packs.optJSONObject(i);
                    for (int k = 0; k < favorites.length(); k++) {
                       JSONObject favorite =  favorites.optJSONObject(k);
                        if(pack != null && favorite != null) {
                            if (pack.optString("id").equals(favorite.optString("id"))) {
                                favorites.remove(k);
                            }
                        }
                    }
                }


                AppPreferences.instance.putString("FAVORITE_STICKERS", favorites.toString());
            }
        }
    }

    /**
     * Same as removeFavorites but works on the RECENT_STICKERS array.
     */
    public void removeRecents(JSONArray packs) {
        JSONArray recents = JsonUtils.parseJsonArray(AppPreferences.instance.getJsonString("RECENT_STICKERS"));

        if(recents != null && recents.length() > 0){

            if(packs != null && packs.length() > 0) {
                for (int i = 0; i < packs.length(); i++) {
                    JSONObject pack = packs.optJSONObject(i);
                    for (int k = 0; k < recents.length(); k++) {
                        JSONObject recent =  recents.optJSONObject(k);
                        if(pack != null && recent != null) {
                            if (pack.optString("id").equals(recent.optString("id"))) {
                                recents.remove(k);
                            }
                        }
                    }

                }

                AppPreferences.instance.putString("RECENT_STICKERS", recents.toString());

            }
        }
    }

    /**
     * Writes a record with id, version (as a string), the current date and a map of sticker id to
     * true for the first matching pack in packList; it does nothing if packList is null or no pack
     * matches.
     */
    public void saveStickerPackDetail(String id) {
        if (this.packList != null) {
            for (int  i = 0; i < this.packList.length(); i++) {
                JSONObject pack = JsonUtils.getJsonObjectAt(this.packList, i);
                if (id != null && id.equals(pack.optString("id"))) {
                    JSONObject stickersContent = new JSONObject();
                    JSONObject savedDetail = new JSONObject();

                    JsonUtils.putString(savedDetail,"id", id);
                    JsonUtils.putString(savedDetail,"version", pack.optString("version"));

                    JsonUtils.putString(savedDetail,"date", DateUtils2.formatCompact(new Date()));
                    JSONArray content = pack.optJSONArray("content");

                    if (content != null && content.length() > 0) {
                        for (int j = 0; j < content.length(); j++) {
                            JSONObject sticker = JsonUtils.getJsonObjectAt(content, j);
                            // Stickers without an id are not recorded, so buildPackList drops them
                            // from content after a version bump.
                            if (sticker != null && sticker.has("id")) {
                                JsonUtils.putObject(stickersContent, sticker.optString("id"), Boolean.valueOf(true));
                            }
                        }
                    }
                    JsonUtils.putJsonObject(savedDetail, "stickers", stickersContent);
                    PrefsStore.putString("STICKER_PACK_DETAIL_" + id, savedDetail.toString());
                    return;
                }
            }

        }
    }

    /**
     * Lists purchased packs first, in purchase order, found in stickerIndex by package_id or else
     * productId, then appends the downloaded packs from buildPackList, sorted by date, whose ids
     * are not already listed.
     */
    public JSONArray getAvailablePacks(boolean newVersion) {
        JSONArray purchasedPacksJson = ServiceManager.getInstance().chatListManager.getPackages();
        JSONArray packages = new JSONArray();
        JSONObject packsById = new JSONObject();
        // Purchased packs are only resolved once stickerIndex exists, meaning after fetchPackList
        // has succeeded.
        if (purchasedPacksJson != null && purchasedPacksJson.length() > 0 && this.stickerIndex != null) {
            int count = purchasedPacksJson.length();
            for (int i = 0; i < count; i++) {
                JSONObject stickerPackJSONObject = purchasedPacksJson.optJSONObject(i);
                if (stickerPackJSONObject != null) {
                    String productId = stickerPackJSONObject.optString("package_id");

                    if (productId.isEmpty()) {
                        productId = stickerPackJSONObject.optString("productId");
                    }
                    if (!productId.isEmpty() && this.stickerIndex.has(productId)) {
                        JSONObject stickerPackJSONObj = this.stickerIndex.optJSONObject(productId);

                        if (stickerPackJSONObj != null) {
                            JsonUtils.putJsonObject(packsById, stickerPackJSONObj.optString("id"), stickerPackJSONObj);
                            packages.put(stickerPackJSONObj);
                        }
                    }
                }
            }
        }
        JSONArray downloadedPacks = buildPackList(newVersion, true);
        if (downloadedPacks != null && downloadedPacks.length() > 0) {
            for (int i = 0; i < downloadedPacks.length(); i++) {
                JSONObject stickerPack = downloadedPacks.optJSONObject(i);
                if (stickerPack != null) {
                    String id = stickerPack.optString("id");
                    // Packs without an id, or already added as purchased, are skipped so no pack
                    // appears twice.
                    if (!id.isEmpty() && !packsById.has(id)) {
                        packages.put(stickerPack);
                    }
                }
            }
        }
        return packages;
    }

    /**
     * Returns 0 when no thread is registered; an entry left after completion keeps reporting its
     * final average.
     */
    public int getDownloadProgress(String packId) {
        HashMap<String, PackDownloader> map = this.downloaders;
        if (map == null || !map.containsKey(packId)) {
            return 0;
        }
        return this.downloaders.get(packId).getProgress();
    }

    /**
     * Returns null when nothing is stored, so callers must handle null as well as an empty array.
     */
    public JSONArray getRecentStickers() {
        String json = AppPreferences.instance.getJsonString("RECENT_STICKERS");
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JsonUtils.parseJsonArray(json);
    }

    /**
     * Returns {"sticker", "package"} for the first sticker in packList order whose path contains
     * the argument; an exact match is included, since equals implies contains.
     */
    public JSONObject findStickerByPath(String path) {
        JSONArray array = this.packList;
        if (array == null) {
            return null;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject pack = JsonUtils.getJsonObjectAt(this.packList, i);
            JSONArray content = pack.optJSONArray("content");
            if (content != null && content.length() > 0) {
                for (int j = 0; j < content.length(); j++) {
                    JSONObject sticker = JsonUtils.getJsonObjectAt(content, j);
                    String stickerPath = sticker.optString("path");
                    if (stickerPath.equals(path) || stickerPath.contains(path)) {
                        JSONObject result = new JSONObject();
                        JsonUtils.putJsonObject(result, "sticker", sticker);
                        JsonUtils.putJsonObject(result, "package", pack);
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the pack object itself, or null before the catalog is loaded or when no id matches.
     */
    public JSONObject findPackById(String id) {
        JSONArray list = packList;
        if (list == null) {
            return null;
        }


        for (int i = 0; i < list.length(); i++) {
            JSONObject pack = JsonUtils.getJsonObjectAt(packList, i);

            String packageId = pack.optString("id");
            if (packageId.equals(id)) {
                JSONObject result = new JSONObject();
                JsonUtils.putJsonObject(result, "package", pack);
                return pack;
            }
        }


        return null;
    }

    /**
     * Returns null before fetchPackList has built stickerIndex or when the product id is not
     * indexed.
     */
    public JSONObject getPackByProductId(String productId) {

        if (stickerIndex != null && stickerIndex.has(productId)) {
            JSONObject pack = stickerIndex.optJSONObject(productId);
            if (pack != null) {
                return pack;
            }
        }
        return null;
    }

    /**
     * When offline, the callback gets null right away and no request handle is returned. On a
     * parsable response the cached fields are replaced and the VIP index is rebuilt before the
     * callback gets the whole parsed response; an unparsable response leaves the fields untouched
     * and passes null.
     */
    public RequestHandle fetchPackList(final JsonObjectListener callback) {
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            if (callback != null) {
                callback.onJsonObject(null);
            }
            return null;
        }
        String url = ApiUrls.getStickersAllUrl() + "?v=8";

        return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject composed = JsonUtils.parseJsonObject(response);

                if (composed != null) {
                    packList = composed.optJSONArray("list");
                    // Rebuilt from scratch on each fetch, so packs no longer in the list drop out
                    // of the index.
                    stickerIndex = new JSONObject();
                    categories = composed.optJSONArray("categories");
                    if (packList != null && packList.length() > 0) {
                        int length = packList.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject pack = packList.optJSONObject(i);
                            if (pack != null) {
                                if (!pack.optString("product_id").isEmpty()) {
                                    String productId = pack.optString("product_id");
                                    JsonUtils.putJsonObject(stickerIndex, productId, pack);
                                }
                            }
                        }
                    }
                    // Must follow the assignments to packList and categories, since buildVipIndex
                    // needs both.
                    buildVipIndex();
                    if (callback != null) {
                        callback.onJsonObject(composed);
                    }

                } else if (callback != null) {
                    callback.onJsonObject(null);

                }
            }
        });
    }

    /**
     * Clears currentPackId, then returns the content of the first downloaded pack in date order
     * that is in vipPacks and records its id; otherwise it returns an empty array. The content may
     * be null if the pack has no "content" array.
     */
    public JSONArray findActiveVipPack() {
        JSONArray vippack = new JSONArray();
        currentPackId = null;
        if(vipPacks != null && vipPacks.length() > 0){
           JSONArray allPacks = buildPackList(false,true);
            if(allPacks != null && allPacks.length() > 0){
                for(int i = 0; i < allPacks.length(); i++){
                    JSONObject currentP = allPacks.optJSONObject(i);

                    String packId = currentP.optString("id");
                    if(vipPacks.has(packId)){
                        currentPackId = packId;
                        vippack = currentP.optJSONArray("content");
                        return vippack;

                    }
                }
            }
        }

        return vippack;
    }

    public String getCurrentPackId(){
        return currentPackId;
    }


    /**
     * Compares by "id" against the stored favorites, re-reading them from preferences on each
     * call.
     */
    public boolean isFavorite(JSONObject sticker) {
        if(sticker == null){
            return false;
        }
        boolean isFavorite = false;
        JSONArray favorites = getFavorites();
        if(favorites != null && favorites.length() > 0){
            int length = favorites.length();
            for(int i = 0; i < length; i++){
                JSONObject favorite = favorites.optJSONObject(i);
                String favoriteID = favorite.optString("id");
                String stickerID = sticker.optString("id");

                if(favoriteID.equals(stickerID)){
                    isFavorite = true;
                    return isFavorite;
                }

            }
        }

        return isFavorite;
    }

    /**
     * Does nothing once packList is loaded; otherwise it starts a fetch and keeps its handle in
     * pendingRequest until the response arrives.
     */
    public void ensureLoaded() {
        if (packList != null) return;
        final StickerPackManager self = this;
        pendingRequest = fetchPackList(response -> { self.clearPendingRequest(response); });
    }

    /**
     * true selects the newVersion branch of buildPackList, which keeps full content; false keeps
     * only the stickers saved at download time. Both sort by date.
     */
    public JSONArray getPackList (boolean complex){
        return (complex) ? buildPackList(true,true) : buildPackList(false,true);
    }

    public JSONArray getFavorites() {
        String sticektString = AppPreferences.instance.getJsonString("FAVORITE_STICKERS");

        if(sticektString != null && !sticektString.isEmpty()) {
            return JsonUtils.parseJsonArray(sticektString);
        }
        return null;
    }

    /**
     * Acts as a toggle: a sticker already in favorites is removed instead. Otherwise a missing
     * packageId is filled in from the sticker's path, which changes the caller's object, before
     * the sticker is appended.
     */
    public void addFavorite(JSONObject sticker) {
        if (sticker == null) return;

        if (isFavorite(sticker)) {
            // Remove if exists
            JSONArray packs = new JSONArray();
            packs.put(sticker);
            removeFavorites(packs);
            return;
        }

        if (sticker.optString("packageId").isEmpty()) {
            JSONObject packageInfo = findStickerByPath(sticker.optString("path"));
            if (packageInfo != null && packageInfo.optJSONObject("package") != null) {
                String id = packageInfo.optJSONObject("package").optString("id");
                JsonUtils.putString(sticker,"packageId", id);
            }
        }

        AppPreferences prefs = AppPreferences.instance;
        String favoritesStr = prefs.getJsonString("FAVORITE_STICKERS");
        if (favoritesStr != null && !favoritesStr.isEmpty()) {
            JSONArray favorites = JsonUtils.parseJsonArray(favoritesStr);
            // Checks again against the freshly parsed array so the same id is never stored twice.
            if (JsonUtils.hasObjectWithValue(favorites, "id", sticker.optString("id"))) {
                return;
            }
            favorites.put(sticker);
            prefs.putString("FAVORITE_STICKERS", favorites.toString());
        } else {
            JSONArray favorites = new JSONArray();
            favorites.put(sticker);
            prefs.putString("FAVORITE_STICKERS", favorites.toString());
        }
    }

    /**
     * Appends a sticker once per id; an existing recent is neither moved nor duplicated, and no
     * size limit is applied here.
     */
    public void addRecent(JSONObject sticker) {
        if (sticker == null) return;

        if (sticker.optString("packageId").isEmpty()) {
            JSONObject packageInfo = findStickerByPath(sticker.optString("path"));
            if (packageInfo != null && packageInfo.optJSONObject("package") != null) {
                String id = packageInfo.optJSONObject("package").optString("id");
                JsonUtils.putString(sticker,"packageId", id);
            }
        }

        AppPreferences prefs = AppPreferences.instance;
        String recentsStr = prefs.getJsonString("RECENT_STICKERS");
        if (recentsStr != null && !recentsStr.isEmpty()) {
            JSONArray recents = JsonUtils.parseJsonArray(recentsStr);
            if (JsonUtils.hasObjectWithValue(recents, "id", sticker.optString("id"))) {
                return;
            }
            recents.put(sticker);
            prefs.putString("RECENT_STICKERS", recents.toString());
        } else {
            JSONArray recents = new JSONArray();
            recents.put(sticker);
            prefs.putString("RECENT_STICKERS", recents.toString());
        }
    }

    /**
     * Deletes downloaded VIP packs when the VIP index is already known; otherwise it fetches the
     * catalog first and does the same in reloadVipPacks.
     */
    public void installVipPacks() {
        if(vipPacks != null && vipPacks.length() > 0) {
            removePacks(vipPacks);
        } else {
            final  StickerPackManager self = this;
            fetchPackList(response -> { self.reloadVipPacks(response); });
        }
    }

    /**
     * Each value must be a pack object, as built by buildVipIndex; only packs with the downloaded
     * marker are deleted, and their stickers are then dropped from recents and favorites.
     */
    public void removePacks(JSONObject packs) {

        if(packs != null && packs.length() > 0){
            Iterator<String> it = packs.keys();
            while(it.hasNext()){

                JSONObject pack = packs.optJSONObject(it.next());
                String packID = pack.optString("id");

                if(PrefsStore.getBoolean(packID)) {
                    deletePack(pack);
                    removeRecents(pack.optJSONArray("content"));
                    removeFavorites(pack.optJSONArray("content"));
                }
            }
        }

    }

    /**
     * For each purchased entry, looks up productId and then package_id (the reverse of
     * getAvailablePacks) in stickerIndex, and deletes the matching pack when it carries the
     * downloaded marker.
     */
    public void cleanupPurchasedPacks() {
        JSONArray purchasedPacks = ServiceManager.getInstance().chatListManager.getPackages();
        if(purchasedPacks != null && purchasedPacks.length() > 0){
            int count = purchasedPacks.length();
            for(int i = 0; i < count; i++){
                JSONObject pack = purchasedPacks.optJSONObject(i);
                if(pack != null){
                    String packageID = pack.optString("productId");

                    if(packageID.isEmpty()){
                        packageID = pack.optString("package_id");
                    }

                    if (!packageID.isEmpty() && stickerIndex != null && stickerIndex.has(packageID)) {
                        JSONObject indexedPack = stickerIndex.optJSONObject(packageID);
                        if (indexedPack != null) {
                            String packId = indexedPack.optString("id");
                            if (PrefsStore.getBoolean(packId)) {
                                deletePackWithPermission(indexedPack);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes at once if storage access is granted; otherwise it asks, and a denial leaves the
     * pack in place with no callback.
     */
    public void deletePackWithPermission(final JSONObject pack) {

        if (PermissionsManager.getInstance().hasImageStorageAccess()) {
            deletePack(pack);
        } else {
            PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if (isGranted) {
                        deletePack(pack);
                    }
                }
            });
        }
    }

    /**
     * The argument is a stickerIndex key, that is a product_id, not a pack id.
     */
    public void deletePackById(String packId) {
        if(stickerIndex != null && stickerIndex.has(packId)){
            deletePackWithPermission(stickerIndex.optJSONObject(packId));
        }
    }
    /**
     * Requires a non-empty content array. On denial the callback is called without a null check,
     * so a callback is needed whenever permission may have to be requested.
     */
    public void downloadPackWithPermission(final JSONObject pack, final StickerCallback callback) {


        if (pack == null || pack.optJSONArray("content") == null) {

            return;
        }

        String name = pack.optString("name");

        JSONArray array = pack.optJSONArray("content");

        if (array == null || array.length() == 0) {
            return;
        }

        if (!PermissionsManager.getInstance().hasImageStorageAccess()) {

            PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if (isGranted) {
                        downloadPack(pack, callback);
                    }else {
                        callback.onPermissionDenied();
                    }
                }
            });
        }else {
            downloadPack(pack, callback);
        }

    }

    /**
     * Repeats the content checks because it can also run later, from the permission result.
     */
    private void downloadPack(JSONObject pack, StickerCallback callback)  {

        if (pack == null || pack.optJSONArray("content") == null) {

            return;
        }

        String name = pack.optString("name");

        JSONArray array = pack.optJSONArray("content");

        if (array == null || array.length() == 0) {
            return;
        }

        String packageId = pack.optString("id");

        // A pack that already has a running downloader is not started twice; the running thread
        // only takes over the new callback. A finished one is dropped, so an update downloads again.
        if (this.downloaders != null && this.downloaders.containsKey(packageId)) {

            PackDownloader downloader = this.downloaders.get(packageId);
            if (downloader.isAlive()) {
                downloader.setCallback(callback);

                return;
            }
            this.downloaders.remove(packageId);
        }

        int contentLength = array.length();
        /* At this point we have a package with content */

        File dir = MediaFileHelper.getStickersFolder();

        // If the stickers folder cannot be created, the callback gets onPackDownloaded at once and
        // no thread starts.
        if (!dir.exists() && !dir.mkdir()) {


            if (callback != null) {
                callback.onPackDownloaded(packageId);
            }

            return;
        }

        // The folder name is the last segment of "directory", for example "packs/Cats" gives
        // "Cats" and then "cats"; without a directory, the lowercased pack id is used.
        String directory = pack.optString("directory");

        if (directory.isEmpty() && !packageId.isEmpty()) {
            directory = packageId.toLowerCase();
        } else if (!directory.isEmpty()) {

            String[] parts = directory.split("/");

            directory = parts[parts.length - 1];
        }

        File packageDirectory = new File(dir.getAbsolutePath() + "/" + directory.toLowerCase());

        if (!packageDirectory.exists() && !packageDirectory.mkdir()) {

            Logger2.error(TAG, "not created=" + packageDirectory.getAbsolutePath());
            return;
        }
        Logger2.debug(TAG, "sticker package created=" + packageDirectory.getAbsolutePath());
        // Adds a no-media marker file to the pack folder through MediaFileHelper.
        MediaFileHelper.createNoMediaFile(packageDirectory.getAbsolutePath());
        List<String> fileList = new ArrayList<String>();
        List<String> fileURLList = new ArrayList<String>();
        String baseURL = dir.getAbsolutePath();
        // Each content item gives a local file under the stickers folder, built from the part of
        // its path after the second slash, and a download URL resolved from the path.
        for (int i = 0; i < contentLength; i++) {

            String path = array.optJSONObject(i).optString("path");

            String afterPath = MediaFileHelper.getPathAfterSecondSlash(path);

            // The trimmed path only affects the URL; filePath is built from afterPath, which was
            // taken before this change.
            if (baseURL.endsWith("/") && path.startsWith("/")) {
                path = path.replaceFirst("/", "");
            }

            String filePath = baseURL + afterPath;

            Logger2.debug(TAG, "sticker path=" + filePath);
            File file = new File(filePath);

            // Entries whose canonical path falls outside the stickers folder are skipped, so they
            // are counted in neither array nor in the progress divisor.
            if (!isInsideFolder(dir, file)) {
                Logger2.error(TAG, "sticker path outside stickers folder=" + filePath);
                continue;
            }

            fileList.add(file.getAbsolutePath());
            String fileURL = ApiUrls.resolveStickersUrl(path);
            fileURLList.add(fileURL);
        }

        // The two arrays stay index-aligned, which downloadFiles requires when it pairs urls[i]
        // with filePaths[i].
        final String[] filePaths = fileList.toArray(new String[0]);
        final String[] urls = fileURLList.toArray(new String[0]);
        //put the urls in background thread which is asynchronous
        PackDownloader packDownloader = new PackDownloader(packageId, urls, filePaths, callback);
        // The thread starts before it is registered, so for a brief moment getDownloadProgress for
        // this id can still return 0.
        packDownloader.start();

        if (packageId != null && !packageId.isEmpty()) {
            this.registerDownloader(packageId, packDownloader);
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links; appending the separator stops a sibling
     * such as "stickers2" from matching "stickers". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reports "downloaded" only for a registered thread whose average is at least 100; a pack with
     * no registered thread reports "not_downloaded" even if its PrefsStore marker is set.
     */
    public String getDownloadState(String id) {
        if (this.downloaders != null && this.downloaders.containsKey(id)) {
            if (this.downloaders.get(id).getProgress() >= 100) {
                return "downloaded";
            }
            return "downloading";
        }
        //always note that this is the default return for every package
        return "not_downloaded";
    }
}
