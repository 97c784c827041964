/*
 * Downloads wallpaper files described by JSON objects into the local wallpaper folder, and fetches
 * the wallpaper feed. requestDownload checks storage permission, then startDownload maps the
 * object's "path" to a local file and a server URL. It starts a background DownloadTask and
 * records it in downloadTasks under the object's "id". The task streams each file to disk and
 * reports averaged percentages to a DownloadListener. It marks a finished id in PrefsStore and
 * drops its entry from downloadTasks on failure, so that id can be requested again.
 */
package com.ixnenex.octochat.backend.managers;

import android.os.AsyncTask;

import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.listener.PermissionCallback;
import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MediaFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {

    /**
     * Holds the last parsed feed; a null response leaves the previous array in place.
     */
    private JSONArray resultArray;

    public DownloadManager() {

    }

    /**
     * Tasks by download id, created lazily by registerTask; entries are removed only on failure,
     * so a completed id stays and makes later requests for it return early.
     */
    public HashMap<String, DownloadTask> downloadTasks;

    public interface DownloadListener {
        void onProgress(String downloadId, int progress);

        void onFailed(String downloadId);
    }

    /**
     * Objects without "path" are ignored without calling the listener. A missing "id" yields an
     * empty id, which is never registered and so never deduplicated.
     */
    private void startDownload(JSONObject wallpaper, DownloadListener listener) {
        if (wallpaper == null || !wallpaper.has("path"))
            return;

        String downloadId = wallpaper.optString("id");
        if (downloadTasks != null && downloadTasks.containsKey(downloadId))
            return; // already downloading

        File wallpaperFolder = MediaFileHelper.getWallpaperFolder();
        if (!wallpaperFolder.exists())
        {
            // mkdir creates only the last folder level; if it fails, the listener gets onFailed
            // and nothing starts.
            if (!wallpaperFolder.mkdir()) {
                if (listener != null)
                    listener.onFailed(downloadId);
                return;
            }
        }
        String wallpaperFolderPath = wallpaperFolder.getAbsolutePath();
        String relPath = wallpaper.optString("path");
        List<String> localFilenames = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        if (!wallpaperFolderPath.endsWith("/"))
            wallpaperFolderPath += "/";
        // Only the first leading slash is removed. Example: folder "/files/wall" and path
        // "/sea/a.jpg" give the local file "/files/wall/sea/a.jpg" and the URL wallpapersUrl +
        // "sea/a.jpg".
        if (relPath.startsWith("/"))
            relPath = relPath.replaceFirst("/", "");
        String localFilePath = wallpaperFolderPath + relPath;
        File localFile = new File(localFilePath);
        // Rejects a path such as "../x.jpg" whose canonical form leaves the wallpaper folder,
        // reporting onFailed before any network work.
        if (!isInsideFolder(wallpaperFolder, localFile)) {
            if (listener != null)
                listener.onFailed(downloadId);
            return;
        }
        localFilenames.add(localFile.getAbsolutePath());
        urls.add(ApiUrls.getWallpapersUrl() + relPath);

        String[] localFilenameArray = localFilenames.toArray(new String[0]);
        String[] urlsArray = urls.toArray(new String[0]);
        DownloadTask downloadTask = new DownloadTask(downloadId, listener);
        // The task gets two parallel arrays, URLs first and local file names second, which
        // doInBackground reads as strings[0] and strings[1].
        downloadTask.execute(urlsArray, localFilenameArray);

        if (downloadId != null && !downloadId.isEmpty())
            registerTask(downloadId, downloadTask);
    }

    /**
     * When storage access is missing, the download starts only if every requested permission is
     * granted; otherwise the listener is never called.
     */
    public void requestDownload(JSONObject wallpaper, DownloadListener listener) {
        if (wallpaper == null)
            return;
        if (!PermissionsManager.getInstance().hasImageStorageAccess()) {
            PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
                @Override
                public void onResult(boolean allGranted) {
                    if (allGranted)
                        startDownload(wallpaper, listener);
                }
            });
        } else {
            startDownload(wallpaper, listener);
        }
    }

    /**
     * A separator is appended to the base so a sibling such as "/files/wall2/x" does not count as
     * inside "/files/wall"; canonical paths resolve "..", and an IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The first task registered for an id is kept; later ones are not stored.
     */
    private void registerTask(String id, DownloadTask task) {
        if (downloadTasks == null)
            downloadTasks = new HashMap<>();
        if (downloadTasks.containsKey(id))
            return;
        downloadTasks.put(id, task);
    }

    /**
     * Builds the same local path as startDownload for a relative path, so callers can find a
     * downloaded file; the mkdir result is not checked and the file may not exist.
     */
    public File getDownloadFile(String relPath) {
        File wallpaperFolder = MediaFileHelper.getWallpaperFolder();
        if (!wallpaperFolder.exists()) {
            wallpaperFolder.mkdir();
        }
        String wallpaperFolderPath = wallpaperFolder.getAbsolutePath();
        if (!wallpaperFolderPath.endsWith("/"))
            wallpaperFolderPath += "/";
        if (relPath.startsWith("/"))
            relPath = relPath.replaceFirst("/", "");
        String localFilePath = wallpaperFolderPath + relPath;
        return new File(localFilePath);
    }

    public RequestHandle fetchFeed(JsonArrayListener listener) {
        return HttpClient.get(ApiUrls.getWallpapersUrl(), null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    DownloadManager.this.resultArray = JsonUtils.parseJsonArray(response);
                    if (listener != null)
                        listener.onJsonArray(resultArray);
                } else {
                    if (listener != null)
                        listener.onJsonArray(null);
                }
            }
        });
    }

    /**
     * Parameters are the URL and file-name arrays, progress values are (url, percent) pairs, and
     * the result is an error message or null.
     */
    private class DownloadTask extends AsyncTask<String[], String, String> {
        private String downloadId;
        private DownloadListener listener;
        private HashMap<String, Integer> progressByUrl;

        public DownloadTask(String downloadId, DownloadListener downloadListener) {
            this.downloadId = downloadId;
            listener = downloadListener;
            progressByUrl = new HashMap<>();
        }

        private int fileCount;
        @Override
        protected String doInBackground(String[]... strings) {
            String[] urls = strings[0];
            String[] localFilenames = strings[1];
            // fileCount includes entries later skipped for an empty URL, and getProgress divides
            // by it.
            fileCount = urls.length;
            String errorMessage = null;
            // Mismatched arrays return null, which onPostExecute handles like a success.
            if (urls.length != localFilenames.length)
                return null;
            for (int i = 0; i < urls.length; i++) {
                String url = urls[i];
                if (url == null || url.isEmpty())
                    continue;
                String localFilename = localFilenames[i];
                // Each call overwrites errorMessage, so the result reflects only the last file:
                // null if that one succeeded.
                errorMessage = downloadFile(url, localFilename);
            }
            return errorMessage;
        }

        protected String downloadFile(String urlStr, String filename) {
            if (urlStr == null || filename == null)
                return null;
            URL url;
            String errorMessage = null;
            int count;

            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                url = new URL(urlStr);

                // Open the connection
                connection = (HttpURLConnection) url.openConnection();

                // Sends the JWT from Core as the raw Authorization header value.
                connection.setRequestProperty("Authorization", Core.INSTANCE.getJWToken());

                connection.connect();

                // Expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                    return errorMessage;
                }

                // Determine the file size
                int fileSize = connection.getContentLength();

                // Download the file
                input = connection.getInputStream();
                output = new FileOutputStream(filename);

                byte data[] = new byte[4096];
                long total = 0;

                // Seeds this URL at 0 so getProgress counts it before any bytes arrive, or when
                // the length is unknown.
                if (!progressByUrl.containsKey(urlStr))
                    progressByUrl.put(urlStr, 0);

                while ((count = input.read(data)) != -1) {
                    // Allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // Publishing the progress....
                    if (fileSize > 0) {// only if total length is known
                        // Computed in long so the product cannot overflow: 50,000 of 200,000 bytes
                        // gives 25. getContentLength returns -1 when unknown, so no progress is
                        // published then.
                        int progress = (int) (total * 100 / fileSize);
                        progressByUrl.put(urlStr, progress);
                        publishProgress(urlStr, String.valueOf(progress));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                errorMessage = e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return errorMessage;
        }

        /**
         * Averages the recorded percentages over fileCount: two files at 100 and 50 give 75.
         * Returns 0 when fileCount is 0 to avoid dividing by zero.
         */
        public int getProgress() {
            int totalProgress = 0;
            for (String key : progressByUrl.keySet()) {
                Integer progress = progressByUrl.get(key);
                totalProgress += progress;
            }
            if (fileCount == 0)
                return 0;
            return totalProgress / fileCount;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (listener != null) {
                // Fails only when an error came back and the average is below 100; the entry is
                // then removed so the id can be retried. Otherwise the listener gets the final
                // percentage.
                if (result != null && getProgress() < 100) {
                    if (downloadTasks != null)
                        downloadTasks.remove(downloadId);
                    listener.onFailed(downloadId);
                } else {
                    listener.onProgress(downloadId, getProgress());
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // The published url and percent are ignored and the all-file average is reported
            // instead; reaching 100 stores true in PrefsStore under the download id.
            int progressVal = getProgress();
            if (progressVal >= 100)
                PrefsStore.putBoolean(downloadId, true);
            if (listener != null)
                listener.onProgress(downloadId, progressVal);
        }
    }

}
