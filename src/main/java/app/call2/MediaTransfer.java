/*
 * Uploads images, audio and other files to the server as multipart POSTs through OkHttp and
 * reports each outcome through DetailsCallback. fetchImage can upload a blurred, compressed
 * thumbnail first and then the full image, and it merges repeated requests for one URL into a
 * single list of waiting callbacks. loadFile does the same for PDFs, using a rendered first page
 * as the thumbnail. Static tables keyed by message id hold each live Call, its progress body, and
 * cancels that arrived before any Call existed, so cancelTransfer and registerCall work in either
 * order. Image results that finish through the thumbnail path are cached by source URL, and upload
 * progress goes to Core.notifyUploadProgress.
 */
package app.call2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.ProgressRequestBody;
import com.ixnenex.model.Message;
import com.ixnenex.model.UnsentChannelMessage;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.callback.DetailsCallback;

import app.contacts3.ChannelRepository;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;

import app.error.DebugLog;

import app.json.JsonUtils;

import app.service.message.ResultCodes;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Reached through getInstance. Several tables are static, so every caller shares them, whether it
 * goes through the instance or the static methods.
 */
public class MediaTransfer {
    private static final String TAG = "m6.g0";
    private static MediaTransfer instance;
    /**
     * Observers for the three notify methods. Every method that touches this list holds this
     * object's lock.
     */
    private List<TransferListener> listeners;
    /**
     * Live upload Call for each message id. registerCall adds entries; removeTransfer, clearCaches
     * and fetchImage remove them. A cancelled Call stays here until one of those drops it.
     */
    private static HashMap<String, Call> activeCalls;
    /**
     * Progress body for each message id, kept so cancelTransfer can close its source mid-upload.
     */
    private static HashMap<String, ProgressRequestBody> activeUploads;
    /**
     * Message ids cancelled before any Call was registered for them. It is used as a set, each key
     * mapping to itself, and registerCall consumes the entries.
     */
    private static JSONObject pendingCancels;
    /**
     * Final upload details by source URL, with keys link, localUrl, thumb and fileLength.
     * ChainedTransferListener writes them; fetchImage and loadFile read them.
     */
    HashMap<String, JSONObject> fileInfoCache;
    /**
     * Callbacks waiting on one in-flight image upload, keyed by source URL. A second request for
     * the same URL joins this list instead of uploading again.
     */
    ConcurrentHashMap<String, List<DetailsCallback>> pendingListeners;
    private HashMap<String, List<String>> messageIdsByUrl;
    /**
     * Source URL for each message id, as recorded by loadFile.
     */
    private HashMap<String, String> fileUrls;
    /**
     * Uploaded thumbnail link for each message id, so a repeat loadFile for the same PDF message
     * reuses the link instead of rendering and uploading the first page again.
     */
    private static HashMap<String, String> thumbnailPaths;

    /**
     * Asks the video upload manager only whether this id is still being compressed; image and file
     * uploads are not consulted.
     */
    public boolean isPending(String mediaId){
        return VideoUploadManager.getInstance().isCompressing(mediaId);
    }

    /**
     * The notify methods share this object's lock with addListener and clearListeners, so the list
     * cannot change while they iterate over it.
     */
    public synchronized void notifyStarted(String mediaId, String transferType) {
        if (listeners != null && listeners.size() > 0) {
            for (TransferListener listener : listeners)
                if (listener != null)
                    listener.onStarted(mediaId, transferType);
        }
    }

    public synchronized void notifyProgress(String localUrl, float progress) {
        if (listeners != null && listeners.size() > 0) {
            for (TransferListener listener : listeners)
                if (listener != null)
                    listener.onProgress(localUrl, progress);
        }
    }

    public synchronized void notifyFinished(String localUrl, String transferType) {
        if (listeners != null && listeners.size() > 0) {
            for (TransferListener listener : listeners)
                if (listener != null)
                    listener.onFinished(localUrl, transferType);
        }
    }

    /**
     * Forgets the Call, progress body and pending-cancel mark for one message id without
     * cancelling anything. The upload failure handlers call it, which turns isUploading false.
     */
    public static void removeTransfer(String messageId) {
        if (activeCalls != null)
            activeCalls.remove(messageId);
        if (activeUploads != null)
            activeUploads.remove(messageId);
        if (pendingCancels != null)
            pendingCancels.remove(messageId);
    }

    /**
     * Creates the instance on first use.
     */
    public static MediaTransfer getInstance() {
        if(null == instance) {
            instance  = new MediaTransfer();
        }
        return instance;
    }

    /**
     * Drops whatever each of the five tables holds under this key; the Call itself is not
     * cancelled.
     */
    public void clearCaches(String messageId) {
        if (thumbnailPaths != null)
            thumbnailPaths.remove(messageId);
        if (activeCalls != null)
            activeCalls.remove(messageId);
        if (activeUploads != null)
            activeUploads.remove(messageId);
        if (pendingListeners != null)
            pendingListeners.remove(messageId);
        if (messageIdsByUrl != null)
            messageIdsByUrl.remove(messageId);
    }

    /**
     * Re-encodes the bitmap as JPEG, lowering quality until the result is at most 200 KB, then
     * decodes and blurs it. Qualities tried are 100, then 100 again on the first pass, then 80, 70
     * and so on. Example: 300 KB at 100 and 150 KB at 80 stops after the 80 pass.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (null == bitmap) return null;
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(compressFormat, quality, baos);
        // Integer division means the limit is 205,823 bytes, since 205,823 / 1024 is 200.
        while ((baos.toByteArray().length / 1024) > 200) {  //循环判断如果压缩后图片是否大于200kb,大于继续压缩
            baos.reset(); //重置baos即清空baos
            bitmap.compress(compressFormat, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
            if (quality == 100) {
                quality = 80;
            } else {
                quality -= 10;
            }
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        Bitmap result = BitmapFactory.decodeStream(bais, null, null);
        try {
            // If the blur throws, the error is logged and the decoded but unblurred bitmap is
            // returned.
            result = blurBitmap(result);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return result;
    }

    /**
     * Same steps as compressBitmap, applied to a file. PNG paths keep PNG and skip the size loop,
     * since PNG ignores quality. JPEG stops after the quality 0 pass even when still above 200 KB,
     * because quality then becomes -10 and fails the check.
     */
    public static Bitmap loadCompressedBitmap(String path) {
        Bitmap bitmap = MediaBitmapUtils.loadScaledBitmap(Uri.parse(path));
        if (null == bitmap || null==path) return null;
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        // Only a png or PNG ending selects PNG; a mixed-case ending such as Png stays JPEG.
        if (path.endsWith("png") || path.endsWith("PNG")) {
            compressFormat = Bitmap.CompressFormat.PNG;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(compressFormat, quality, baos);
        while (compressFormat != Bitmap.CompressFormat.PNG && quality >= 0 && (baos.toByteArray().length / 1024) > 200) {  //循环判断如果压缩后图片是否大于200kb,大于继续压缩
            baos.reset(); //重置baos即清空baos
            bitmap.compress(compressFormat, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
            if (quality == 100) {
                quality = 80;
            } else {
                quality -= 10;
            }
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        Bitmap result = BitmapFactory.decodeStream(bais, null, null);
        try {
            result = blurBitmap(result);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return result;
    }

    /**
     * Blurs with the RenderScript intrinsic at radius 7.5, writing into a copy made by
     * Bitmap.createBitmap. The U8_4 element expects four 8-bit channels per pixel, as in ARGB_8888
     * bitmaps.
     */
    public static Bitmap blurBitmap(Bitmap r) {
        if (null == r) return null;
        Bitmap blurred = Bitmap.createBitmap(r);
        RenderScript rs = RenderScript.create(ContextHost.INSTANCE.getContext());
        Allocation input = Allocation.createFromBitmap(rs, r);
        Allocation output = Allocation.createFromBitmap(rs, blurred);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        try {
            // If the radius is rejected, the error is logged and the blur runs with the script's
            // default radius.
            script.setRadius(7.5f);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        script.setInput(input);
        script.forEach(output);
        output.copyTo(blurred);
        return blurred;
    }

    /**
     * Turns a stored file name into a full download address. A message's channel id takes priority
     * over the argument, and an empty argument counts as no channel; the channel flag picks which
     * base Core returns. Example: base B/, user u1 and file a.jpg give B/u1/a.jpg, and base B
     * without the slash gives the same.
     */
    public static String buildDownloadUrl(Message message, String fileUrl, String channelId) {
        if (null != message)
            channelId = message.getChannelId();
        else if (channelId != null && channelId.isEmpty())
            channelId = null;
        boolean isChannelMessage = !StringUtils.isNullOrEmpty(channelId);
        String downloadUrl = Core.INSTANCE.getDownloadUrl(isChannelMessage);
        // Null comes back when there is no base, or when the name is null, empty or ends with the
        // letters null.
        if ((downloadUrl == null) || (fileUrl == null) || (fileUrl.equals("")) || (fileUrl.endsWith("null")))
            return null;
        // A name containing an http or https scheme anywhere is treated as absolute and returned
        // unchanged.
        if (fileUrl.contains("https://") || fileUrl.contains("http://")) {
            Logger.debug(TAG, "aha_media:downloadUrl=" + fileUrl);
            return fileUrl;
        } else {
            String url = downloadUrl + AppPreferences.instance.getUsername() + "/" + fileUrl;
            if (!downloadUrl.endsWith("/"))
                url = downloadUrl + "/" + AppPreferences.instance.getUsername() + "/" + fileUrl;
            Logger.debug(TAG, "aha_media:downloadUrl=" + url);
            return url;
        }
    }

    /**
     * Expands a path whose first segment is a {{key}} placeholder using Core.getUrlFromKey, passes
     * http paths through, and hands anything else to buildUrl. Example: {{k}}/a/b.jpg becomes the
     * URL for k followed by /a/b.jpg.
     */
    public static String resolveUrl(String path) {
        if (path == null || path.isEmpty() || path.toLowerCase().equals("null"))
            return path;
        if (path.startsWith("http")) return path;
        if (path.startsWith("{{")) {
            String[] split = path.split("/");
            if (split.length > 0) {
                String code = split[0];
                // replace removes every occurrence of the placeholder and path keeps that change,
                // so when the key has no URL, buildUrl receives /a/b.jpg rather than the original
                // path.
                path = path.replace(code, "");
                String key = code.replace("{", "").replace("}", "");
                String url = Core.INSTANCE.getUrlFromKey(key);
                if (url != null && !url.isEmpty())
                    return url + path;
            }
        }
        return buildUrl(path);
    }

    /**
     * Resolves against the non-channel download base, since neither a message nor a channel is
     * given.
     */
    public static String buildUrl(String fileUrl) {
        return buildMessageUrl(null, fileUrl);
    }

    public static String buildMessageUrl(Message message, String fileUrl) {
        return buildDownloadUrl(message, fileUrl, null);
    }

    /**
     * Content URIs ask the ContentResolver; other URLs look up their lowercased extension in
     * MimeTypeMap. Returns null when the URL is null or has no extension.
     */
    public static String getMimeType(String fileUrl) {
        if (fileUrl == null)
            return null;
        Uri uri = Uri.parse(fileUrl);
        if (uri == null)
            return null;
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = ContextHost.INSTANCE.getContext().getContentResolver().getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // getFileExtensionFromUrl returns an empty string for names it cannot parse, such as
            // names with spaces, so the helper's own extraction is tried next.
            if (StringUtils.isNullOrEmpty(extension))
                extension = MediaFileHelper.getUriExtension(uri);
            if (extension == null || extension.isEmpty())
                return null;
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

    /**
     * Deletes a temporary copy made for upload, but only under scoped storage and only when the
     * path lies inside the cache subfolder named by Core.getStorageFileAuthority. Any other path,
     * including a user's original file, is logged and kept. On older storage nothing is deleted.
     */
    final void deleteCachedFile(String filePath) {
        if (MediaFileHelper.isScopedStorage()) {
            File cache = new File(ContextHost.INSTANCE.getContext().getCacheDir(), Core.INSTANCE.getStorageFileAuthority());
            String cachePath = cache.getAbsolutePath();
            // The check is contains rather than startsWith, so the cache folder path may appear
            // anywhere in filePath.
            if (!filePath.contains(cachePath)) {
                Logger.debug(TAG, "-->Deleting: " + filePath);
                Logger.debug(TAG, "-->File to delete is not in cache!!");
                return;
            }
            File file = new File(filePath);
            boolean deleted = file.delete();
            Logger.debug(TAG, "-->File deleted success= " + deleted);
        }
    }

    /**
     * True only when a Call is registered under this id and has not been cancelled. cancelTransfer
     * leaves the cancelled Call in place, so this turns false right after a cancel.
     */
    public static boolean isUploading(String uuid) {
        if (activeCalls != null && activeCalls.containsKey(uuid)) {
            Call call = activeCalls.get(uuid);
            if (call != null && !call.isCanceled())
                return true;
        }
        return false;
    }

    public Call fetchImageSimple(String fileUrl, String thumbImage, String uuid, boolean fromChannel, DetailsCallback detailsCallback) {
        return fetchImageFull(fileUrl, thumbImage, uuid, fromChannel, true, detailsCallback);
    }

    public Call fetchImageFull(String fileUrl, String thumbImage, String uuid, boolean fromChannel, boolean isLocal, DetailsCallback detailsCallback) {
        return fetchImage(fileUrl, thumbImage, uuid, fromChannel, isLocal, null, detailsCallback);
    }

    /**
     * Passes false for both fromChannel and isLocal, whatever fromChannel says, and an empty
     * thumbnail. As a result the image is not copied into the upload folder first.
     */
    public void prefetchImage(String fileUrl, String messageId, boolean fromChannel, DetailsCallback callback) {
        fetchImageFull(fileUrl, "", messageId, false, false, callback);
    }

    /**
     * Uploads an image and reports to detailsCallback: onIdReceived with the local id, then either
     * onDetailsLoaded with the server link or onError. Requests for the same fileUrl share one
     * upload through pendingListeners, and an already finished URL is answered from fileInfoCache.
     * Without a channel or a supplied thumbnail, a blurred thumbnail is uploaded first and
     * ThumbnailFallbackListener chains the full image after it. Returns the first Call started, a
     * live Call being joined, or null.
     */
    public Call fetchImage(String fileUrl, String thumbImage, String uuid, boolean fromChannel, boolean isLocal, String channelId, DetailsCallback detailsCallback) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            if (detailsCallback != null)
                detailsCallback.onError(ResultCodes.one);
            return null;
        }
        // On a cache hit the caller is answered at once with the stored values and nothing is
        // uploaded.
        if (fileInfoCache != null && fileInfoCache.containsKey(fileUrl)) {
            JSONObject data = fileInfoCache.get(fileUrl);
            if (data != null) {
                String fileLink = data.optString("link");
                String localUrl = data.optString("localUrl");
                String thumbPath = data.optString("thumb");
                int fileSize = data.optInt("fileLength");
                if (detailsCallback != null)
                    detailsCallback.onDetailsLoaded(fileLink, localUrl, thumbPath, fileSize);
                return null;
            }
        }
        if (null == pendingListeners)
            pendingListeners = new ConcurrentHashMap<>();
        // A cancelled Call under this id means the earlier attempt is dead: its waiters are failed
        // with negOne and the Call dropped, so this request starts a new upload below.
        if (uuid != null && !uuid.isEmpty()) {
            if (activeCalls != null) {
                Call existingCall = activeCalls.get(uuid);
                if (existingCall != null && existingCall.isCanceled()) {
                    List<DetailsCallback> listeners = pendingListeners.remove(fileUrl);
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            DetailsCallback listener = null;
                            try {
                                listener = listeners.get(i);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                            if (null != listener)
                                listener.onError(ResultCodes.negOne);
                        }
                    }
                    activeCalls.remove(uuid);
                }
            }
        }
        // An upload for this URL is already in flight, so this caller joins its waiters, and if
        // the Call for this id is still live it is returned instead of uploading again. With no
        // live Call the request falls through and uploads anew using the merged list.
        if (pendingListeners.containsKey(fileUrl)) {
            List<DetailsCallback> existingListeners = pendingListeners.get(fileUrl);
            if (existingListeners != null && !existingListeners.contains(detailsCallback))
                existingListeners.add(detailsCallback);
            if (activeCalls != null && activeCalls.containsKey(uuid) && !activeCalls.get(uuid).isCanceled()) {
                return activeCalls.get(uuid);
            }
        }
        List<DetailsCallback> existingListeners = pendingListeners.get(fileUrl);
        if (null == existingListeners)
            existingListeners = new ArrayList<>();
        // The same callback object is never added twice, so it is answered only once.
        if (!existingListeners.contains(detailsCallback))
            existingListeners.add(detailsCallback);
        pendingListeners.put(fileUrl, existingListeners);
        String localUrl;
        // true when the image still has to be copied into the upload folder
        boolean isMediaExist = false;
        Pair<String, String> pair = MediaFileHelper.copyAndGetNamePair(Uri.parse(fileUrl), "image");
        String newFileName = pair != null ? pair.first : null;
        if (newFileName != null && isLocal) {
            String externalPath = MediaFileHelper.getExternalFolder(newFileName, "image", true, fromChannel).getAbsolutePath();
            // Example: with isLocal true, a file already inside the upload folder has that folder
            // as its parent, so isMediaExist is false and no copy is needed.
            isMediaExist = !(externalPath.isEmpty() || externalPath.equals(new File(fileUrl).getParent()));
        } else {
            isMediaExist = true;
        }
        if (!isLocal)
            isMediaExist = false;
        // On API 29 and up the file is read through the ContentResolver and saved by saveStream
        // instead of being addressed by a real path.
        boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Below API 29, a file that still needs copying gets its localUrl from getUploadRealPath;
        // otherwise fileUrl is used as is.
        if (isMediaExist && !scopedStorage) {
            localUrl = MediaFileHelper.getUploadRealPath(Uri.parse(fileUrl), "image", true);
        } else {
            localUrl = fileUrl;
        }
        String savedUrl = localUrl;
        if (scopedStorage) {
            ContentResolver cr = ContextHost.INSTANCE.getContext().getContentResolver();
            // If saving throws, the error is logged and savedUrl stays equal to fileUrl.
            try (InputStream is = cr.openInputStream(Uri.parse(fileUrl))) {
                savedUrl = MediaFileHelper.saveStream(Uri.parse(fileUrl), is, "image", fromChannel);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        // An empty path means nothing could be saved, so the caller gets code seven and no upload
        // starts.
        if (StringHelper.isNullOrEmptyString(savedUrl)) {
            if (detailsCallback != null)
                detailsCallback.onError(ResultCodes.seven);
            return null;
        }
        // Under scoped storage the caller receives the original URI; otherwise it receives the
        // saved path.
        if (detailsCallback != null)
            detailsCallback.onIdReceived(scopedStorage ? fileUrl : savedUrl);

        String extension = null;
        String mimeType = null;
        // Files in app memory take their MIME type from their extension, while other files take
        // their extension from their MIME type. Either way, the fallbacks are jpg and image/jpg.
        if (MediaFileHelper.isInAppMemory(fileUrl)) {
            extension = MediaFileHelper.getUriExtension(Uri.parse(fileUrl));
            if (null == extension) extension = "jpg";
            mimeType = MediaFileHelper.getMimeTypeMap().get(extension);
            if (null == mimeType) mimeType = "image/jpg";
        } else {
            mimeType = MediaFileHelper.getMimeType(Uri.parse(fileUrl));
            if (null == mimeType) mimeType = "image/jpg";
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (null == extension) extension = "jpg";
        }
        String ext = extension;
        // These names are sent to the server or used for the local thumbnail file. Example: uuid
        // m1 and ext png give file.png, file_thumbnail.png and m1_thumb.png.
        final String fileName = "file." + ext;
        final String thumbnailName = "file_thumbnail." + ext;
        final String thumbnailFileName = uuid + "_thumb." + ext;
        final String localPath = savedUrl;
        File thumbDir = new File(ContextHost.INSTANCE.getContext().getCacheDir(), "thumbnails");
        // A one-element array, so ThumbnailFallbackListener can store the main upload's Call where
        // this method placed the thumbnail's.
        Call[] callHolder = {null};
        // The thumbnail goes first only for requests with no channel, no supplied thumbnail and a
        // non-empty uuid.
        if (StringHelper.isNullOrEmptyString(channelId) &&
                StringUtils.isNullOrEmpty(thumbImage) && !uuid.isEmpty()) {
            // The preview is compressed, blurred and saved under cache/thumbnails. If any step
            // yields null, the full image is uploaded alone.
            Bitmap compressed = loadCompressedBitmap(localPath);
            File corF = compressed != null ? saveThumbnail(compressed, thumbnailFileName, thumbDir) : null;
            if (null != corF) {
                callHolder[0] = uploadMultipart(corF.getAbsolutePath(), thumbnailName, ext, mimeType, uuid, true, channelId, new ThumbnailFallbackListener(this, callHolder, localPath, fileName, ext, mimeType, uuid, channelId, localUrl, fileUrl));
                // uploadMultipart does not register calls made with needThumbnail true, so this
                // line registers the thumbnail Call. That lets cancelTransfer reach it, and a
                // cancel recorded earlier is applied at once.
                registerCall(uuid, callHolder[0], null);
            } else {
                // Fallback listener that passes the result to every waiter for fileUrl. Unlike
                // ChainedTransferListener it writes nothing to fileInfoCache, so a later request
                // for this URL uploads again.
                callHolder[0] = uploadMultipartDefault(localPath, fileName, ext, mimeType, uuid, false, new DetailsCallback() {
                    @Override
                    public void onDetailsLoaded(String fileLink, String localUrl, String thumbnailUrl, int fileLength) {
                        List<DetailsCallback> callbackList = pendingListeners.get(fileUrl);
                        if (callbackList != null && callbackList.size() > 0) {
                            int callbackCount = callbackList.size();
                            for (int i = 0; i < callbackCount; i++) {
                                DetailsCallback callback = callbackList.get(i);
                                if (null != callback) {
                                    callback.onDetailsLoaded(fileLink, localUrl, thumbnailUrl, fileLength);
                                }
                            }
                            callbackList.clear();
                        }
                    }

                    // Waiters stay in the list because the final result is still to come.
                    @Override
                    public void onIdReceived(String id) {
                        List<DetailsCallback> callbackList = pendingListeners.get(fileUrl);
                        if (callbackList != null && callbackList.size() > 0) {
                            int callbackCount = callbackList.size();
                            for (int i = 0; i < callbackCount; i++) {
                                DetailsCallback callback = callbackList.get(i);
                                if (null != callback) {
                                    callback.onIdReceived(id);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        List<DetailsCallback> callbackList = pendingListeners.get(fileUrl);
                        if (callbackList != null && callbackList.size() > 0) {
                            int callbackCount = callbackList.size();
                            for (int i = 0; i < callbackCount; i++) {
                                DetailsCallback callback = null;
                                try {
                                    callback = callbackList.get(i);
                                } catch (Exception e) {
                                    DebugLog.logError(e);
                                }
                                if (null != callback) {
                                    callback.onError(errorCode);
                                }
                            }
                            callbackList.clear();
                        }
                        // Removes the scoped-storage copy; deleteCachedFile decides which paths it
                        // may touch.
                        deleteCachedFile(localPath);
                    }
                });
                registerCall(uuid, callHolder[0], null);
            }
        } else {
            // Channel requests and requests that already carry a thumbnail upload only the full
            // image, with the same hand-off to waiters as the fallback above.
            callHolder[0] = uploadMultipartDefault(localPath, fileName, ext, mimeType, uuid, false, new DetailsCallback() {
                @Override
                public void onDetailsLoaded(String fileLink, String localUrl, String thumbnailUrl, int fileLength) {
                    List<DetailsCallback> callbackList = pendingListeners.get(fileUrl);
                    if (callbackList != null && callbackList.size() > 0) {
                        int callbackCount = callbackList.size();
                        for (int i = 0; i < callbackCount; i++) {
                            DetailsCallback callback = callbackList.get(i);
                            if (null != callback) {
                                callback.onDetailsLoaded(fileLink, localUrl, thumbnailUrl, fileLength);
                            }
                        }
                        callbackList.clear();
                    }
                }

                @Override
                public void onIdReceived(String id) {
                    List<DetailsCallback> callbackList = pendingListeners.get(fileUrl);
                    if (callbackList != null && callbackList.size() > 0) {
                        int callbackCount = callbackList.size();
                        for (int i = 0; i < callbackCount; i++) {
                            DetailsCallback callback = callbackList.get(i);
                            if (null != callback) {
                                callback.onIdReceived(id);
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode) {
                    List<DetailsCallback> callbackList = pendingListeners.get(fileUrl);
                    if (callbackList != null && callbackList.size() > 0) {
                        int callbackCount = callbackList.size();
                        for (int i = 0; i < callbackCount; i++) {
                            DetailsCallback callback = null;
                            try {
                                callback = callbackList.get(i);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                            if (null != callback) {
                                callback.onError(errorCode);
                            }
                        }
                        callbackList.clear();
                    }
                    deleteCachedFile(localPath);
                }
            });
            registerCall(uuid, callHolder[0], null);
        }
        // On the thumbnail path this is the thumbnail Call. The later main-upload Call replaces
        // callHolder[0] but not the value already returned.
        return callHolder[0];
    }

    /**
     * Writes the bitmap at quality 100, as PNG when the file name's extension maps to png and as
     * JPEG otherwise. Returns null only for a null argument or a folder that cannot be created;
     * after an IOException the error is logged and the File is still returned.
     */
    public File saveThumbnail(Bitmap bitmap, String fileName, File thumbDir) {
        if (bitmap == null || thumbDir == null || fileName == null) return null;
        File thumbFile = null;
        FileOutputStream fos = null;
        try {
            if (!thumbDir.exists() && !thumbDir.mkdirs()) { // create the folder if it does not exist
                Logger.logError(TAG, "---> Couldn't create thumbnails folder!!");
                return null;
            }
            thumbFile = new File(thumbDir, fileName);
            String mime = getMimeType(thumbFile.getAbsolutePath());
            String ext = MediaFileHelper.getExtensionFromMime(mime);
            Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
            if(ext != null) {
                if(ext.equalsIgnoreCase("png")){
                    outputFormat = Bitmap.CompressFormat.PNG;
                }
            }
            fos = new FileOutputStream(thumbFile);
            bitmap.compress(outputFormat, 100, fos);
            fos.close();
        } catch (IOException e) {
            Logger.logError(TAG, "Saving received message failed with IO exception");
            DebugLog.logError(e);
        }
        return thumbFile;
    }

    /**
     * Cancels a message's upload at any stage. Video compression is stopped, a registered Call is
     * cancelled, and an id with no Call yet is marked in pendingCancels so registerCall cancels it
     * on arrival. The progress body's source is closed and dropped so writing stops, while the
     * cancelled Call itself stays in activeCalls.
     */
    public static void cancelTransfer(String uuid) {
        VideoUploadManager.getInstance().cancelUpload(uuid);
        if (activeCalls != null && activeCalls.containsKey(uuid)) {
            Call call = activeCalls.get(uuid);
            if (call != null) {
                call.cancel();
                Logger.logError(TAG, "msgId cancelled!!\n" + uuid);
            } else
                Logger.logError(TAG, "msgId call is null!!\n" + uuid);
        } else {
            Logger.logError(TAG, "msgId not found to cancel!!");
            // JSONObject used as a set: key and value are both the id.
            if (pendingCancels == null) pendingCancels = new JSONObject();
            JsonUtils.putString(pendingCancels, uuid, uuid);
        }

        if (activeUploads != null && activeUploads.containsKey(uuid)) {
            ProgressRequestBody vcb = activeUploads.get(uuid);
            if (vcb != null) {
                vcb.closeSource();
            }
            activeUploads.remove(uuid);
        }
    }

    /**
     * Plain file upload with no channel.
     */
    private void uploadFileSimple(String uuid, String mimeType, String fileUrl, String localUrl, String thumbnailUrl, DetailsCallback detailsCallback) {
        uploadFile(uuid, mimeType, fileUrl, localUrl, thumbnailUrl, null, detailsCallback);
    }

    /**
     * Posts one file as userid, messageid and file parts. On success it reports onDetailsLoaded
     * with the server's file name, the local path, the given thumbnail and the file size. Success
     * means a 2xx response whose JSON statusCode is the string 1; any other reply reports -1.
     */
    private void uploadFile(final String uuid, String mimeType, String fileUrl, String localUrl, final String thumbAbsolutePath, String channelId, DetailsCallback detailsCallback) {
        String extension = null;
        extension = MediaFileHelper.getExtensionFromMime(mimeType);
        String fileName = "file." + extension;
        final File loadedFile = new File(localUrl);
        // Read once and passed with every progress report as the total.
        final long contentLength = loadedFile.length();
        final String localPath = localUrl;
        ProgressRequestBody vcb = new ProgressRequestBody(loadedFile, mimeType,
                new ProgressRequestBody.WriteProgressListener() {
                    @Override
                    public void onWrite(long progress) {
                        Core.INSTANCE.notifyUploadProgress(uuid, progress, contentLength);
                    }
                });
        String from = AppPreferences.instance.getUsername();
        // This check comes after the body is built but before any request is sent; on failure the
        // caller gets code one.
        if (from == null || uuid == null) {
            if (detailsCallback != null)
                detailsCallback.onError(ResultCodes.one);
            return;
        }

        MultipartBody.Builder mpb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userid", from)
                .addFormDataPart("messageid", uuid);
        mpb.addFormDataPart("file", fileName, vcb);
        MultipartBody mpb_built = mpb.build();

        boolean postToChannel = StringHelper.isNullOrEmptyString(channelId) == false;
        String uploadUrl = Core.INSTANCE.getUploadUrl(postToChannel);
        Request.Builder req_builder = ClientOkhttp.INSTANCE.getRequestBuilder()
                .url(uploadUrl)
                .post(mpb_built);
        if (postToChannel) {
            // The channel id is sent under two header spellings, and both are set.
            req_builder.addHeader("channelid", channelId);
            req_builder.addHeader("channel_id", channelId);
        }
        Request req = req_builder.build();
        Logger.debug(TAG, "send file " + localUrl);

        OkHttpClient client = ClientOkhttp.INSTANCE.clientBuilder()
                .connectTimeout(45L, TimeUnit.SECONDS)
                .readTimeout(45L, TimeUnit.SECONDS)
                .writeTimeout(45L, TimeUnit.SECONDS)
                .build();

        Call call = client.newCall(req);
        // enqueue runs the request on OkHttp's dispatcher threads, so both handlers run off the
        // caller's thread.
        call.enqueue(new Callback() {
            // On a network failure the transfer is forgotten, negOne is reported, and any
            // scoped-storage copy is removed.
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "send file failure");
                removeTransfer(uuid);
                if (null != detailsCallback)
                    detailsCallback.onError(ResultCodes.negOne);
                deleteCachedFile(localPath);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean isUploadCancelled = call.isCanceled();
                Logger.logError(TAG, "isUploadCancelled=" + isUploadCancelled);
                // Success does not call removeTransfer, so the Call stays in activeCalls.
                if (response.isSuccessful()) {
                    try {
                        String responseStr = response.body().string();
                        JSONObject json = new JSONObject(responseStr);
                        if ("1".equals(json.getString("statusCode"))) {
                            String fileUrl = json.getString("filename");
                            Logger.debug(TAG, "send file ok " + responseStr);
                            detailsCallback.onDetailsLoaded(fileUrl, localPath, thumbAbsolutePath, getFileSize(localPath));
                        }
                        else {
                            Logger.debug(TAG, "send file not successfull");
                            detailsCallback.onError(-1);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                } else {
                    Logger.debug(TAG, "send file not successfull");
                    detailsCallback.onError(-1);
                }
            }
        });
        // Registered together with its progress body, so cancelTransfer can both cancel the Call
        // and close the source.
        registerCall(uuid, call, vcb);
    }

    /**
     * Records the Call and progress body under the id. If cancelTransfer ran before the Call
     * existed, the mark in pendingCancels cancels the Call now and is then cleared, so a cancel is
     * honoured in either order. A null Call leaves activeCalls unchanged.
     */
    public static void registerCall(String uuid, Call call, ProgressRequestBody vcb) {
        if (activeCalls == null)
            activeCalls = new HashMap<>();
        if (null != call) {
            activeCalls.put(uuid, call);
            if (pendingCancels != null && pendingCancels.has(uuid)) {
                call.cancel();
                pendingCancels.remove(uuid);
            }
        }

        if (activeUploads == null)
            activeUploads = new HashMap<>();
        if (null != vcb)
            activeUploads.put(uuid, vcb);
    }

    /**
     * Uploads a recording the same way as uploadFile, copying it first under scoped storage;
     * detailsCallback is called without null checks on most paths. An unknown MIME type fails with
     * code one, and a network failure also reports code one, unlike uploadFile's negOne.
     */
    public void uploadAudio(String fileUrl, String uuid, String channelId, DetailsCallback detailsCallback) {
        if (fileUrl == null || fileUrl.endsWith("null")) {
            detailsCallback.onError(ResultCodes.one);
            return;
        }
        String savedPath;
        final File loadedFile;
        boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scopedStorage) {
            ContentResolver cr = ContextHost.INSTANCE.getContext().getContentResolver();
            try (InputStream is = cr.openInputStream(Uri.parse(fileUrl))) {
                // A failed copy is logged and the original URL is uploaded instead.
                savedPath = MediaFileHelper.saveStreamToFile(Uri.parse(fileUrl), is, "audio", true, true);
            } catch (Exception e) {
                DebugLog.logError(e);
                savedPath = fileUrl;
            }
        }else{
            savedPath = fileUrl;
        }
        final String localPath = savedPath;
        if (StringHelper.isNullOrEmptyString(localPath)) {
            detailsCallback.onError(ResultCodes.seven);
            return;
        }
        detailsCallback.onIdReceived(localPath);

        String extension = MediaFileHelper.getUriExtension(Uri.parse(localPath));
        if (extension == null || extension.isEmpty()) {
            // Falls back to the text after the last dot, so voice.m4a gives m4a; with no dot,
            // lastIndexOf returns -1 and the whole path is used.
            extension = localPath.substring(localPath.lastIndexOf(".") + 1);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null || mimeType.equals("null")) {
            detailsCallback.onError(ResultCodes.one);
            removeTransfer(uuid);
            Logger.logError(TAG, "audio mimeType is null");
            return;
        }
        String fileName = "file." + MediaFileHelper.getExtensionFromMime(mimeType);
        loadedFile = new File(localPath);
        final long contentLength = loadedFile.length();
        ProgressRequestBody vcb = new ProgressRequestBody(loadedFile, mimeType, 512,
                new ProgressRequestBody.WriteProgressListener() {
                    @Override
                    public void onWrite(long progress) {
                        Core.INSTANCE.notifyUploadProgress(uuid, progress, contentLength);
                    }
                });
        String from = AppPreferences.instance.getUsername();
        // Unlike uploadFile, an empty user name is rejected here as well.
        if (from == null || from.isEmpty() || uuid == null) {
            detailsCallback.onError(ResultCodes.one);
            return;
        }

        MultipartBody.Builder mpb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userid", from)
                .addFormDataPart("messageid", uuid);
        mpb.addFormDataPart("file", fileName, vcb);
        MultipartBody mpb_built = mpb.build();

        boolean postToChannel = StringHelper.isNullOrEmptyString(channelId) == false;
        String uploadUrl = Core.INSTANCE.getUploadUrl(postToChannel);
        Request.Builder req_builder = ClientOkhttp.INSTANCE.getRequestBuilder()
                .url(uploadUrl)
                .post(mpb_built);
        if (postToChannel) {
            req_builder.addHeader("channelid", channelId);
            req_builder.addHeader("channel_id", channelId);
        }
        Request req = req_builder.build();
        Logger.debug(TAG, "send file " + fileUrl);

        OkHttpClient client = ClientOkhttp.INSTANCE.clientBuilder()
                .connectTimeout(45L, TimeUnit.SECONDS)
                .readTimeout(45L, TimeUnit.SECONDS)
                .writeTimeout(45L, TimeUnit.SECONDS)
                .build();

        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "send file failure");
                removeTransfer(uuid);
                if (null != detailsCallback)
                    detailsCallback.onError(ResultCodes.one);
                deleteCachedFile(localPath);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String responseStr = response.body().string();
                        Logger.debug(TAG, "send file ok " + responseStr);
                        JSONObject json = new JSONObject(responseStr);
                        if ("1".equals(json.getString("statusCode"))) {
                            String fileUrl = json.getString("filename");
                            detailsCallback.onDetailsLoaded(fileUrl, localPath, "", getFileSize(localPath));
                        }
                        else {
                            Logger.debug(TAG,"send file not successfull");
                            detailsCallback.onError(-1);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                } else {
                    Logger.debug(TAG,"send file not successfull");
                    detailsCallback.onError(-1);
                }
            }
        });
        registerCall(uuid, call, vcb);
    }

    /**
     * Runs uploadAudio with no channel.
     */
    public void downloadAudio(String fileUrl, String uuid, DetailsCallback detailsCallback) {
        uploadAudio(fileUrl, uuid, null, detailsCallback);
    }

    /**
     * Adds each listener only once, creating the list on first use.
     */
    public synchronized void addListener(TransferListener listener) {
        if(listeners == null)
            listeners = new ArrayList<>();
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * The list is nulled after clearing, so the notify methods skip it until addListener creates a
     * new one.
     */
    public synchronized void clearListeners() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * Uploads a general file for message uuid, copying it under scoped storage, and answers from
     * fileInfoCache when the URL is already known. A PDF with no known thumbnail first gets its
     * first page rendered and uploaded as a thumbnail; the stored message is updated with that
     * link, and then uploadFile sends the file itself. Other files go straight to uploadFile.
     */
    public void loadFile(String fileUrl, String thumbnailUrl, String uuid, final DetailsCallback detailsCallback, final boolean fromChannel, String channelId) {
        if (fileUrl == null) {
            if (detailsCallback != null)
                detailsCallback.onError(ResultCodes.one);
            return;
        }
        boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String localPath;
        // The copy is made before the cache lookup below, so it also happens on a cache hit.
        if (scopedStorage) {
            ContentResolver cr = ContextHost.INSTANCE.getContext().getContentResolver();
            try (InputStream is = cr.openInputStream(Uri.parse(fileUrl))) {
                localPath = MediaFileHelper.saveStreamToFile(Uri.parse(fileUrl), is, "file", true, true);
            } catch (Exception e) {
                DebugLog.logError(e);
                localPath = fileUrl;
            }
        }else{
            localPath = fileUrl;
        }

        if (fileInfoCache != null && fileInfoCache.containsKey(fileUrl)) {
            JSONObject data = fileInfoCache.get(fileUrl);
            if (data != null) {
                String fileLink = data.optString("link");
                String localUrl = data.optString("localUrl");
                String thumbPath = data.optString("thumb");
                int fileSize = data.optInt("fileLength");
                if (detailsCallback != null)
                    detailsCallback.onDetailsLoaded(fileLink, localUrl, thumbPath, fileSize);
                return;
            }
        }

        if (StringHelper.isNullOrEmptyString(localPath)) {
            detailsCallback.onError(ResultCodes.seven);
            return;
        }
        if (detailsCallback != null)
            detailsCallback.onIdReceived(localPath);

        if (null == messageIdsByUrl) {
            messageIdsByUrl = new HashMap<>();
        }
        if (null == fileUrls)
            fileUrls = new HashMap<>();
        // Remembers which source URL belongs to this message id.
        fileUrls.put(uuid, fileUrl);
        List<String> existingIds = messageIdsByUrl.get(fileUrl);
        if (null == existingIds) existingIds = new ArrayList<>();
        if (existingIds.contains(uuid))
            existingIds.add(uuid);
        if (activeCalls != null) {
            for (String id : existingIds) {
                if (activeCalls.containsKey(id)) {
                    Call call = activeCalls.get(id);
                }
            }
        }

        String mimeType = getMimeType(fileUrl);
        // An unknown MIME type ends the upload here with only a debug log, and no further callback
        // follows onIdReceived.
        if (mimeType == null) {
            Logger.debug(TAG,"mimeType should not be null"+fileUrl);
            return;
        }

        String pdfTemp = MediaFileHelper.getExtensionFromMime(mimeType);
        // A thumbnail already uploaded for this id overrides the one passed in.
        String thumbnail = (thumbnailPaths != null && thumbnailPaths.containsKey(uuid)) ? thumbnailPaths.get(uuid) : thumbnailUrl;
        boolean isThumbnailExist = thumbnail != null && !thumbnail.isEmpty();
        // Only PDFs without any thumbnail get a rendered one, and a null render falls back to a
        // plain upload.
        if (pdfTemp != null && pdfTemp.equalsIgnoreCase("pdf") && !isThumbnailExist) {
            //Send pdf thumbnails
            Bitmap bitmap = MediaBitmapUtils.renderPdfFirstPage(localPath);
            if (bitmap == null) {
                uploadFileSimple(uuid, mimeType, fileUrl, localPath, "", detailsCallback);
            } else {
                // The thumbnail is saved with a png name, so saveThumbnail writes PNG, and the
                // MIME type and extension used for the upload both come from that name.
                File file = saveThumbnail(bitmap, uuid + "_thumb.png", new File(ContextHost.INSTANCE.getContext().getCacheDir(), "thumbnails"));
                String thumbnailMime = getMimeType(file.getAbsolutePath());
                String thumbnailExt = MediaFileHelper.getExtensionFromMime(thumbnailMime);
                String pdfThumbName = "file_thumbnail." + thumbnailExt;

                final String localPath2 = localPath;
                Call call = uploadMultipart(file.getAbsolutePath(), pdfThumbName, thumbnailExt, thumbnailMime,
                        uuid, true, channelId, new DetailsCallback() {
                            @Override
                            public void onDetailsLoaded(String thumbnailLink, String localUrl, String thumbPath, int thumbSize) {
                                if (null == thumbnailPaths) {
                                    thumbnailPaths = new HashMap<>();
                                }
                                // Kept so that a repeat call for this id skips rendering and
                                // reuses the link.
                                thumbnailPaths.put(uuid, thumbnailLink);
                                // The thumbnail link is written into the stored message: into the
                                // thumb_image field of the unsent message JSON for channels, and
                                // into thumbImage for other messages.
                                if (fromChannel) {
                                    ChannelRepository channelRepository = DatabaseHub.channelRepository;
                                    UnsentChannelMessage unset = channelRepository.getUnsentMessageById(uuid);
                                    if (unset != null) {
                                        JSONObject unsentMessage = JsonUtils.parseObject(unset.getMessage());
                                        if (unsentMessage != null) {
                                            JsonUtils.putString(unsentMessage, "thumb_image", thumbnailLink);
                                            unset.setMessage(unsentMessage.toString());
                                            channelRepository.updateUnsentMessage(unset);
                                        }
                                    }
                                } else {
                                    MessageRepository messageRepository = DatabaseHub.messageRepository;
                                    Message fpdMsg = messageRepository.findMessageById(uuid);
                                    fpdMsg.setThumbImage(thumbnailLink);
                                    messageRepository.updateMessage(fpdMsg);
                                }
                                // The full file is sent only if the id is still in activeCalls, so
                                // removeTransfer or clearCaches in the meantime stop it here. The
                                // uploaded thumbnail link is passed on as the thumbnail to report.
                                if (activeCalls.containsKey(uuid))
                                    uploadFile(uuid, mimeType, fileUrl, localPath2, thumbnailLink, channelId, detailsCallback);
                            }

                            @Override
                            public void onIdReceived(String fileUrl) {

                            }

                            @Override
                            public void onError(int errorCode) {
                                // A failed thumbnail upload fails the whole request, and the file
                                // itself is not sent.
                                if (null != detailsCallback)
                                    detailsCallback.onError(errorCode);
                            }
                        });
                // Registered directly because uploadMultipart skips registration for thumbnail
                // uploads. This entry is also what the activeCalls check in onDetailsLoaded looks
                // for.
                if (activeCalls == null)
                    activeCalls = new HashMap<>();
                activeCalls.put(uuid, call);
            }
        } else {
            uploadFileSimple(uuid, mimeType, fileUrl, localPath, "", detailsCallback);
        }
    }

    public void loadAudioFile(String fileUrl, String thumbImage, String messageId, final DetailsCallback detailsCallback, boolean fromChannel) {
        loadFile(fileUrl, thumbImage, messageId, detailsCallback, fromChannel, null);
    }

    /**
     * Upload with no channel.
     */
    public Call uploadMultipartDefault(String fileUrl, String fileName, String extension,
                                       String mimeType, String uuid, boolean needThumbnail, DetailsCallback detailsCallback) {
        return uploadMultipart(fileUrl, fileName, extension, mimeType, uuid, needThumbnail, null, detailsCallback);
    }

    /**
     * Posts one file as a multipart form and reports onDetailsLoaded with the server's file name,
     * the given local path, a null thumbnail and the local size, or onError with code one. With
     * needThumbnail true the body is plain and reports no progress, and the Call is neither
     * registered nor tied to a progress body, so the caller must handle registration. Otherwise
     * progress goes to Core and registerCall records the Call.
     */
    public Call uploadMultipart(String fileUrl, String fileName, String extension,
                                String mimeType, String uuid, boolean needThumbnail, String channelId, final DetailsCallback detailsCallback) {
        final File loadedFile = new File(fileUrl);
        RequestBody vcb = null;
        if (needThumbnail) {
            vcb = RequestBody.create(MediaType.parse("" + mimeType), loadedFile);
        } else {
            final long contentLength = loadedFile.length();
            vcb = new ProgressRequestBody (loadedFile, mimeType, 512, new ProgressRequestBody.WriteProgressListener() {
                @Override
                public void onWrite(long progress) {
                    Core.INSTANCE.notifyUploadProgress(uuid, progress, contentLength);
                }
            });
        }
        String from = AppPreferences.instance.getUsername();
        if (from == null || uuid == null) {
            if (detailsCallback != null)
                detailsCallback.onError(ResultCodes.one);
            return null;
        }

        MultipartBody.Builder mpb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userid", from)
                .addFormDataPart("messageid", uuid);
        mpb.addFormDataPart("file", fileName, vcb);
        MultipartBody mpb_built = mpb.build();

        boolean postToChannel = StringUtils.isNullOrEmpty(channelId) == false;
        String uploadUrl = Core.INSTANCE.getUploadUrl(postToChannel);
        // A trailing slash is trimmed, so base B/ becomes B.
        if(uploadUrl != null && uploadUrl.length() > 0 && uploadUrl.endsWith("/"))
            uploadUrl = uploadUrl.substring(0, uploadUrl.length() - 1);
        Request.Builder req_builder = ClientOkhttp.INSTANCE.getRequestBuilder()
                .url(uploadUrl)
                .post(mpb_built);
        if (postToChannel) {
            req_builder.addHeader("channelid", channelId);
            req_builder.addHeader("channel_id", channelId);
        }
        Request req = req_builder.build();
        Logger.debug(TAG, "send file " + fileUrl + "-" + mimeType + "-" + extension);

        // This client gives up on a stalled write after 10 seconds, against 45 seconds for
        // connecting and reading.
        OkHttpClient client = ClientOkhttp.INSTANCE.clientBuilder()
                .connectTimeout(45L, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(45L, TimeUnit.SECONDS)
                .build();

        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            // Every failure in this method reports code one, unlike uploadFile's negOne.
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "send file failure");
                detailsCallback.onError(ResultCodes.one);
                removeTransfer(uuid);
            }
            // A server rejection and an HTTP error both call removeTransfer before reporting, so
            // isUploading turns false; success leaves the Call registered.
            @Override
            public void onResponse(Call call, Response response) {
                boolean isUploadCancelled = call.isCanceled();
                Logger.logError(TAG, "isUploadCancelled=" + isUploadCancelled);
                if (response.isSuccessful()) {
                    try {
                        ResponseBody body = response.body();
                        if(body != null) {
                            String responseStr = body.string();
                            Logger.debug(TAG, "send file ok " + responseStr);
                            JSONObject json = new JSONObject(responseStr);
                            // optString returns an empty string for a missing key instead of
                            // throwing, so a body without statusCode counts as a failure.
                            if ("1".equals(json.optString("statusCode"))) {
                                String fileLink = json.optString("filename");
                                detailsCallback.onDetailsLoaded(fileLink, fileUrl, null, getFileSize(fileUrl));
                            }else{
                                Logger.debug(TAG,"send file not successfull "+responseStr);
                                removeTransfer(uuid);
                                detailsCallback.onError(ResultCodes.one);
                            }
                        }else{
                            detailsCallback.onError(ResultCodes.one);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                } else {
                    try {
                        Logger.debug(TAG, "send file not successfull " + response.body().string());
                    } catch (IOException e) {
                        DebugLog.logError(e);
                    }
                    removeTransfer(uuid);
                    detailsCallback.onError(ResultCodes.one);
                }
            }
        });
        // The cast holds because vcb is a ProgressRequestBody whenever needThumbnail is false.
        if (!needThumbnail)
            registerCall(uuid, call, (ProgressRequestBody) vcb);
        return call;
    }

    /**
     * Observer of transfer events, each identified by a media id.
     */
    public interface TransferListener {
        void onStarted(String mediaId, String name);

        void onProgress(String mediaId, float percent);

        void onFinished(String mediaId, String resultUrl);
    }

    public int getFileSize(String filePath) {
        long fileSize = -1;
        if (filePath != null && filePath.startsWith("content://")) {
            ContentResolver cr = ContextHost.INSTANCE.getContext().getContentResolver();
            if (cr != null) {
                Cursor returnCursor =
                        cr.query(Uri.parse(filePath), null, null, null, null);
                if (returnCursor != null) {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    // The cursor must be moved onto the provider's row before any column can be
                    // read.
                    returnCursor.moveToFirst();
                    if(sizeIndex >= 0)
                        fileSize = returnCursor.getLong(sizeIndex);
                    returnCursor.close();
                }
                if (fileSize != -1)
                    return (int)fileSize;
            }
        }
        // Reached for plain paths and for content URIs whose provider gave no size; for the latter
        // File.length finds no such file and returns 0.
        File file = new File(filePath);
        return (int) file.length();
    }

}
