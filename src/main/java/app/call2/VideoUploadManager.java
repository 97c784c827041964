/*
 * Uploads video messages to a server: it copies content URIs into the app cache, compresses
 * sources of 30 MB or more, and trims compressed output larger than 20 MB to its opening part.
 * uploadVideo does its work on a new thread and sizes the source. Small files go straight to
 * uploadVideoFile. Large ones go through compressVideo and compressAndTrim, whose listener leads
 * to retryUploadAfterCompression on success or handleUploadFailure on failure. Two JSON maps
 * persisted in AppPreferences link each original path to its cache copy ("VIDEOS_PATH") and to its
 * compressed output ("VIDEOS_COMPRESSED"). In-memory maps keyed by message id hold running
 * compressors, retry counts, in-flight OkHttp calls and prepared thumbnails, and a successful
 * video upload is followed by a thumbnail upload before the caller hears the server file name.
 */
package app.call2;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.util.TypedValue;

import androidx.documentfile.provider.DocumentFile;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.ProgressRequestBody;
import com.ixnenex.core.videocompressor.VideoCompressTask;
import com.ixnenex.model.Message;
import com.ixnenex.model.UnsentChannelMessage;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.callback.DetailsCallback;
import app.compressor.VideoCompressor;
import app.contacts3.ChannelRepository;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.service.message.ResultCodes;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance; every per-message structure below is keyed
 * by the message id and is read and written from the upload worker thread, OkHttp callbacks,
 * compressor callbacks and main-thread copy results.
 */
public class VideoUploadManager {
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static VideoUploadManager instance;
    /**
     * In-memory copies of the two preference maps: videoPaths maps an original URI or path to its
     * copy under cache/Videos, and compressedPaths maps it to the compressed output under
     * cache/Videos/Compressed; loadVideoPathMap and loadCompressedMap refresh them from
     * preferences before they are changed and written back.
     */
    private JSONObject videoPaths, compressedPaths;
    /**
     * Message id to the VideoCompressor registered in compressAndTrim's onStart; an entry means
     * compression is running, and it is removed on success, failure, cancel and before every
     * upload.
     */
    private JSONObject compressTasks;
    /**
     * Message id to the number of retries handleUploadFailure has already started; uploadVideo
     * removes the entry so each fresh upload gets the full retry budget.
     */
    JSONObject failureCounts;
    /**
     * Message id to the OkHttp Call of the running upload; cancelUpload uses it to cancel, and the
     * progress listener stops reporting once the call is cancelled or removed.
     */
    HashMap<String, Call> activeCalls;
    /**
     * Message id to a thumbnail made by generateThumbnail, so uploadVideoFile can reuse it instead
     * of extracting a frame from the video again.
     */
    private HashMap<String, Bitmap> thumbnails;

    /**
     * Returns false when no compression has ever started, because the map is created only on the
     * first onStart.
     */
    public boolean isCompressing(String messageId) {
        return compressTasks != null && compressTasks.has(messageId);
    }

    /**
     * optInt gives 0 for an id not yet present, so the first failure stores 1 and the second
     * stores 2, which is the limit handleUploadFailure checks.
     */
    private void incrementFailureCount(String messageId) {
        if (failureCounts == null) {
            failureCounts = new JSONObject();
        }
        int currentCount = failureCounts.optInt(messageId);
        JsonUtils.putInt(failureCounts, messageId, ++currentCount);
    }

    /**
     * Result of compressVideo and compressAndTrim; the second argument is the output path on
     * success, and on failure either the intended output path, the message's compressed path or a
     * short error text.
     */
    public interface CompressResultListener {
        void onCompressed(String mid, String videoCompressedPath);

        void onCompressFailed(String mid, String error);
    }

    /**
     * Reports whether copyVideosToCache copied every entry; copyVideosToCache posts it to the main
     * thread, and an empty list is reported as true at once on the calling thread.
     */
    public interface CopyResultListener {
        void onResult(boolean ok);
    }

    /*
    * Compress And Trim
    *
    * */
    private static double syncSampleTime(Track track, double desiredtime, boolean after) {
        // Snaps a time in seconds to a keyframe of the track: it first lists the start time of
        // every sync sample, then returns the first one later than desiredtime (after == true) or
        // the last one at or before it (after == false). For example, with 1000-unit samples,
        // timescale 1000 and sync samples {1, 31, 61}, the list is 0, 30, 60 s, so 45 s gives 60
        // when after is set and 30 otherwise. The caller ensures the track has at least one sync
        // sample, since the final return reads the last array slot.
        int idx = track.getSyncSamples().length;
        double previous = 0;
        double[] syncSample = new double[idx];
        double sum = 0;
        long val;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];
            // Sync sample numbers are 1-based, hence i + 1, and the sync sample array is sorted,
            // so binarySearch returns the keyframe's position in it, and that position is the
            // index written in syncSample.
            if (Arrays.binarySearch(track.getSyncSamples(), i + 1) >= 0) {
                val = Arrays.binarySearch(track.getSyncSamples(), i + 1);
                syncSample[(int) val] = sum;
            }
            // The running sum is stored before this sample's duration is added, so each entry is
            // the sample's start time; dividing by the track timescale converts media units to
            // seconds.
            sum += ((double) delta) / (double) track.getTrackMetaData().getTimescale();
        }
        // previous starts at 0, so a desired time before the first keyframe's successor snaps back
        // to the first keyframe's time when after is false.
        for (double sample : syncSample) {
            if (sample > desiredtime) {
                if (after) {
                    return sample;
                } else {
                    return previous;
                }
            }
            previous = sample;
        }
        // Reached when desiredtime is at or past the last keyframe, and that keyframe's time is
        // returned in both directions, so an end time beyond the last keyframe is pulled back to
        // it.
        return syncSample[syncSample.length - 1];
    }

    /*
    * End Compress And Trim
    *
    * */

    public static VideoUploadManager getInstance() {
        // Plain lazy creation: the instance is built on first use and reused afterwards.
        if (instance == null) {
            instance = new VideoUploadManager();
        }
        return instance;
    }

    /**
     * Failure path for compression and upload retries. It deletes the given output, then either
     * gives up once two retries have been spent, or counts one more retry and compresses again.
     * Traced from a fresh uploadVideo, with the count cleared: the first failure reads 0 and
     * retries (count 1), the second reads 1 and retries (count 2), and the third reads 2 and gives
     * up.
     */
    protected void handleUploadFailure(String mid, Message message, String compressedPath, DetailsCallback callback) {
        Logger.logError("UploadVideoManager", "failure on message=" + mid);

        // Clears the running marker, because compressAndTrim returns without doing anything while
        // isCompressing is true for this id.
        if (compressTasks != null)
            compressTasks.remove(mid);

        // Once the file is gone, getCompressedPath returns "" for a plain-file entry pointing at
        // it, so a new compressVideo call will not report this output as already done.
        if (compressedPath != null && !compressedPath.isEmpty()) {
            File compressed = new File(compressedPath);
            compressed.delete();
        }

        // Giving up stores upload state 0 on the unsent channel record or on the regular message,
        // resets the MediaTransfer state with an empty path, and reports ResultCodes.negOne.
        if (failureCounts != null && failureCounts.optInt(mid) >= 2) {
            if ("channel".equalsIgnoreCase(message.getChatType())) {
                ChannelRepository rep = DatabaseHub.channelRepository;
                UnsentChannelMessage mes = rep.getUnsentMessageById(mid);
                if (mes != null) {
                    mes.setIsUploaded(0L);
                    rep.updateUnsentMessage(mes);
                }
            } else {
                MessageRepository rep = DatabaseHub.messageRepository;
                Message mes = rep.getActiveMessageById(mid);
                if (mes != null) {
                    mes.setIsUploading(0);
                    rep.updateMessage(mes);
                }
            }

            MediaTransfer.getInstance().notifyStarted(message.getMid(), "");
            if (callback != null) {
                callback.onError(ResultCodes.negOne);
            }
            return;
        }
        // The count is raised before the retry starts, so the next failure compares against the
        // new value.
        incrementFailureCount(mid);

        // On success the upload resumes through retryUploadAfterCompression with the
        // compressedPath this method received; when that is empty, uploadVideoFile looks the
        // compressed file up in preferences instead.
        compressVideo(message, new CompressResultListener() {
            @Override
            public void onCompressed(String mid, String videoCompressedPath) {
                retryUploadAfterCompression(mid, message, compressedPath, callback);
            }

            @Override
            public void onCompressFailed(String mid, String error) {
                handleUploadFailure(mid, message, compressedPath, callback);
            }
        });
    }

    /**
     * Called before each upload and after compression ends, so that isCompressing turns false for
     * this id.
     */
    public void removeCompressTask(String mid) {
        if (compressTasks != null)
            compressTasks.remove(mid);
    }
    /**
     * Entry point for sending a video message; a null message is reported at once, and everything
     * else runs on a new thread. The source size decides the route: under 30 MB the cache copy or
     * original is uploaded as is, and at 30 MB or more a stored compressed file is reused if
     * getCompressedPath still finds one, otherwise the video is compressed first.
     */
    public void uploadVideo(Message message, DetailsCallback detailsCallback) {
        if (message == null) {
            if (detailsCallback != null) {
                detailsCallback.onError(ResultCodes.negOne);
            }
            return;
        }
        Logger.debug("UploadVideoManager", "uploadVideo:" + message.getMid());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Resets the retry budget used by handleUploadFailure for this message.
                if (failureCounts != null) {
                    failureCounts.remove(message.getMid());
                }

                String originalPath = message.getOriginalLocalPath();
                // The callback receives the original local path through onIdReceived, not the
                // message id.
                if (detailsCallback != null) {
                    detailsCallback.onIdReceived(originalPath);
                }

                String realVideoPath = message.getCompressedLocalPath();

                // Holds "" when no cache copy has been recorded for this original.
                String oldVideoPath = getLocalCopyPath(originalPath);

                // When MediaFileHelper.isScopedStorage() is false and the original is a plain path
                // rather than a content URI, the original file itself stands in for the cache
                // copy.
                if ((!MediaFileHelper.isScopedStorage()) && originalPath != null && !originalPath.startsWith("content")) {
                    oldVideoPath = originalPath;
                }

                String videoLocalPath = message.getLocalPath();
                long videoLength = 0L;

                String oldCompressedPath = getCompressedPath(originalPath);
                // The length of a content URI comes from DocumentFile; if that is 0, the cache
                // copy's length is used instead, and when neither is available the upload ends
                // with ResultCodes.negOne.
                if (videoLocalPath != null && videoLocalPath.startsWith("content")) {
                    DocumentFile df_original = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(videoLocalPath));
                    if (df_original != null && df_original.length() != 0L) {
                        videoLength = df_original.length();
                    } else if (oldVideoPath != null) {
                        File oldFileCopy = new File(oldVideoPath);
                        if (oldFileCopy.exists() && oldFileCopy.length() > 0) {
                            videoLength = oldFileCopy.length();
                        } else {
                            if (detailsCallback != null)
                                detailsCallback.onError(ResultCodes.negOne);
                            return;
                        }
                    } else {
                        if (detailsCallback != null)
                            detailsCallback.onError(ResultCodes.negOne);
                        return;
                    }

                } else if (videoLocalPath != null) {
                    File videoFile = new File(videoLocalPath);
                    videoLength = videoFile.length();
                }

                // Also covers a null local path, which leaves the length at 0.
                if (videoLength == 0L) {
                    if (detailsCallback != null)
                        detailsCallback.onError(ResultCodes.negOne);
                    return;
                }

                // 30 * 1024 * 1024 = 31,457,280 bytes; a 25 MB clip takes this branch and is
                // uploaded without compression.
                if (videoLength < 30 * 1024 * 1024) {
                    // Set before the emptiness check, so the copy branch below overwrites it after
                    // copying.
                    message.setCompressedLocalPath(oldVideoPath);
                    if (oldVideoPath != null && !oldVideoPath.isEmpty()) {
                        removeCompressTask(message.getMid());

                        // Puts the thumbnail in the thumbnails map, where uploadVideoFile picks it
                        // up instead of extracting one again.
                        generateThumbnail(message, oldVideoPath);
                        MediaTransfer.getInstance().notifyFinished(message.getMid(), oldVideoPath);
                        uploadVideoFile(message, detailsCallback);
                    } else {
                        // No copy yet: copy the original into the cache and upload the copy.
                        // copyVideosToCache only copies content URIs, so for a plain path no
                        // mapping appears and the original path is used instead.
                        JSONArray urls = new JSONArray();
                        urls.put(originalPath);
                        copyVideosToCache(urls, new CopyResultListener() {
                            @Override
                            public void onResult(boolean ok) {
                                if (ok) {
                                    String compressedLocal = getLocalCopyPath(originalPath);
                                    if (compressedLocal == null || compressedLocal.isEmpty()) {
                                        compressedLocal = originalPath;
                                    }
                                    message.setCompressedLocalPath(compressedLocal);
                                    generateThumbnail(message, compressedLocal);
                                    removeCompressTask(message.getMid());

                                    MediaTransfer.getInstance().notifyFinished(message.getMid(), compressedLocal);
                                    uploadVideoFile(message, detailsCallback);
                                } else {
                                    if (detailsCallback != null) {
                                        detailsCallback.onError(ResultCodes.negOne);
                                    }
                                }
                            }
                        });
                        // The copy result is posted to the main thread, so in this branch
                        // uploadVideoFile runs there rather than on this worker thread.
                        return;
                    }
                } else {
                    // Large file with a compressed output still found by getCompressedPath: skip
                    // compression and upload that output.
                    if (oldCompressedPath != null && !oldCompressedPath.isEmpty()) {
                        File compressedFile = new File(oldCompressedPath);
                        // A zero length also covers a file that no longer exists, and such an
                        // output is compressed again below.
                        if (compressedFile.length() != 0L) {
                            Logger.debug("UploadVideoManager", "already compressed!\n" + oldCompressedPath);
                            removeCompressTask(message.getMid());
                            message.setCompressedLocalPath(oldCompressedPath);

                            generateThumbnail(message, oldCompressedPath);
                            MediaTransfer.getInstance().notifyFinished(message.getMid(), oldCompressedPath);

                            uploadVideoFile(message, detailsCallback);

                            return;
                        }
                    }
                    // Both outcomes pass realVideoPath, the message's compressed path read when
                    // the thread started, not the path reported by the compressor.
                    CompressResultListener resultListener = new CompressResultListener() {
                        @Override
                        public void onCompressed(String mid, String videoCompressedPath) {
                            retryUploadAfterCompression(mid, message, realVideoPath, detailsCallback);
                        }

                        @Override
                        public void onCompressFailed(String mid, String error) {
                            handleUploadFailure(mid, message, realVideoPath, detailsCallback);
                        }
                    };
                    compressVideo(message, resultListener);
                }
            }
        }).start();

    }

    /**
     * Sends the file and reports the result through detailsCallback. It picks the path to send,
     * prepares a thumbnail, fills in a missing duration, saves the message, then posts a multipart
     * request with progress reporting and registers the call in activeCalls. On success the
     * callback gets the server file name, the local path, the message's thumb image and the file
     * size.
     */
    public void uploadVideoFile(Message message, DetailsCallback detailsCallback) {

        removeCompressTask(message.getMid());
        String compressedLocal = message.getCompressedLocalPath();
        String mid = message.getMid();

        String realVideoPath;
        // With no compressed path on the message, the compressed output recorded in preferences
        // for the original is used.
        if (compressedLocal == null || compressedLocal.isEmpty()) {
            realVideoPath = getCompressedPath(message.getOriginalLocalPath());
        } else {
            realVideoPath = compressedLocal;
        }

        Logger.logError("UploadVideoManager", "uploadVideoFileToServer: realVideoPath= " + realVideoPath);

        // Falls back to video/mp4 when no MIME type is found for the path, which also sets the
        // extension of the uploaded part name.
        String videoMimeType = MediaTransfer.getMimeType(realVideoPath);
        if (videoMimeType == null) {
            videoMimeType = "video/mp4";
        }
        // The same string is read both as a File and as a DocumentFile: File.length() serves plain
        // paths, and the DocumentFile length is the fallback when the file length is 0, as for
        // content URIs.
        DocumentFile df = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(realVideoPath));
        File videoFile = new File(realVideoPath);
        long videoLength = videoFile.length();
        if (videoLength == 0 && df != null) {
            videoLength = df.length();
        }

        // Uploads only when a DocumentFile could be made and some length was found; otherwise the
        // else branch reports ResultCodes.negOne.
        if (df != null && videoLength != 0L) {
            Bitmap thumbnail = null;
            // A thumbnail made earlier by generateThumbnail is reused; otherwise one is extracted
            // here with the same sizes generateThumbnail uses.
            if (thumbnails != null && thumbnails.containsKey(mid)) {
                thumbnail = thumbnails.get(mid);
            } else {
                try {
                    if ("channel".equals(message.getChatType())) {
                        // Channel videos get a 512 x 384 dp frame and others a 96 x 96 dp frame
                        // that is then passed through compressBitmap; at a density of 2.0 that is
                        // 1024 x 768 px and 192 x 192 px. Below Android Q the path-based MINI_KIND
                        // API is used instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                            int desired = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 512, ContextHost.INSTANCE.getContext().getResources().getDisplayMetrics());
                            int desired2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 384, ContextHost.INSTANCE.getContext().getResources().getDisplayMetrics());

                            thumbnail = ThumbnailUtils.createVideoThumbnail(new File(realVideoPath), new Size(desired, desired2), null);
                        } else {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(realVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        }
                    } else {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            int desired = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, ContextHost.INSTANCE.getContext().getResources().getDisplayMetrics());

                            thumbnail = ThumbnailUtils.createVideoThumbnail(new File(realVideoPath), new Size(desired, desired), null);
                        } else {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(realVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        }

                        thumbnail = MediaTransfer.compressBitmap(thumbnail);
                    }
                } catch (IOException e) {
                    DebugLog.logError(e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Final copy so the OkHttp callback can pass it to uploadThumbnail.
            final Bitmap thumb = thumbnail;

            boolean requireSave = false;
            // Upload state 1 is set, and the start notified, only when it is not already 1;
            // requireSave makes the change reach the database below.
            if (message.getIsUploading() != 1) {
                message.setIsUploading(1);
                Core.INSTANCE.notifyUploadStart(mid);
                requireSave = true;
            }
            message.getDuration();

            // The message body JSON is parsed into MessageDetail so a missing media duration can
            // be read from the file and written back.
            MessageDetail details = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);

            if (details != null) {
                MediaDetail mediaDetail = details.getMedia();
                if (mediaDetail != null && (mediaDetail.getDuration() == null || mediaDetail.getDuration().isEmpty())) {
                    String duration = mediaDetail.getDuration();
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(realVideoPath);
                        // The metadata duration is a string of milliseconds; it is only used when
                        // JsonUtils.isNumeric accepts it, and the formatted value goes to both the
                        // message and the media detail.
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        long videoDaration = 0;
                        if (time != null && !time.isEmpty()) {
                            if (JsonUtils.isNumeric(time)) {
                                videoDaration = Long.parseLong(time);
                                duration = DurationFormatter.formatDuration(videoDaration);
                                message.setDuration(duration);
                                mediaDetail.setDuration(duration);
                                // The body is serialized again so the stored message carries the
                                // new duration.
                                message.setMsgBody(MessageFactory.createGson().toJson(details));
                            }
                        }
                        requireSave = true;
                        retriever.release();
                    } catch (Exception e) {

                        DebugLog.logError(e);
                    }
                }
            }

            // Channel messages are stored as unsent channel records that hold the full message
            // JSON from getAllMessageInfo, while other chats update the message row directly.
            if (requireSave) {
                if ("channel".equalsIgnoreCase(message.getChatType())) {
                    ChannelRepository rep = DatabaseHub.channelRepository;
                    UnsentChannelMessage mes = rep.getUnsentMessageById(message.getMid());
                    if (mes != null) {

                        mes.setMessage(message.getAllMessageInfo());
                        rep.updateUnsentMessage(mes);
                    }
                } else {

                    DatabaseHub.messageRepository.updateMessage(message);
                }
            }
            // The total size is captured for the progress callback, which reports bytes written
            // against it.
            final long maxLength = videoLength;
            // Progress is reported only while the call is in activeCalls and not cancelled; the
            // call is added after enqueue, so writes that happen before registration report
            // nothing.
            ProgressRequestBody fileBody = new ProgressRequestBody(videoFile, videoMimeType, new ProgressRequestBody.WriteProgressListener() {

                @Override
                public void onWrite(long byteCount) {
                    if (activeCalls != null && activeCalls.containsKey(mid)) {
                        Call uploadCall = activeCalls.get(mid);
                        if (uploadCall != null && !uploadCall.isCanceled()) {
                            Core.INSTANCE.notifyUploadProgress(mid, byteCount, maxLength);
                        }
                    }

                }
            });

            // Form fields sent are userid, messageid and the video part, named "file." plus the
            // extension derived from the MIME type.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userid", AppPreferences.instance.getUsername())
                    .addFormDataPart("messageid", mid)
                    .addFormDataPart("file", "file." + MediaFileHelper.getExtensionFromMime(videoMimeType), fileBody)
                    .build();

            String channelId = message.getChannelId();
            // A non-empty channel id selects the channel upload URL and adds the id under both the
            // channelid and the channel_id header names.
            boolean isChannel = !StringUtils.isNullOrEmpty(channelId);

            String urlString = Core.INSTANCE.getUploadUrl(isChannel);
            ClientOkhttp clientOkhttp = ClientOkhttp.INSTANCE;
            Request.Builder reqBuilder = clientOkhttp.getRequestBuilder()
                    .url(urlString)
                    .post(requestBody);
            if (isChannel) {
                reqBuilder.addHeader("channelid", channelId);
                reqBuilder.addHeader("channel_id", channelId);
            }

            Request request = reqBuilder.build();

            Logger.debug("UploadVideoManager", "send file " + realVideoPath);
            // A client from the shared builder with 45-second connect, read and write timeouts;
            // the request itself comes from the shared request builder.
            OkHttpClient client = clientOkhttp.clientBuilder()
                    .connectTimeout(45, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).writeTimeout(45, TimeUnit.SECONDS).build();
            Call call = client.newCall(request);
            // OkHttp runs these callbacks on its own worker threads, not on the thread that
            // enqueued the call.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.debug("UploadVideoManager", "send file failure");
                    MediaTransfer.removeTransfer(mid);
                    if (activeCalls != null) {
                        activeCalls.remove(mid);
                    }

                    detailsCallback.onError(ResultCodes.one);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Success needs both an HTTP 2xx status and "1" in the statusCode field of the
                    // JSON reply; any other reply or a parse exception reports -1.
                    if (response.isSuccessful()) {
                        try {
                            String resString = response.body().string();
                            Logger.debug("UploadVideoManager", "send file ok " + resString);
                            final JSONObject responseJson = new JSONObject(resString);
                            if ("1".equals(responseJson.getString("statusCode"))) {
                                String mid = message.getMid();

                                if ("channel".equalsIgnoreCase(message.getChatType())) {
                                    ChannelRepository rep = DatabaseHub.channelRepository;
                                    UnsentChannelMessage mes = rep.getUnsentMessageById(mid);
                                    if (mes != null) {

                                        // For channels, is_uploading = 2 is written into the media
                                        // object of the stored message JSON (creating the object
                                        // if absent) along with the isUploaded value 2L.
                                        String media = message.getAllMessageInfo();
                                        JSONObject messageInfo = JsonUtils.parseObject(media);
                                        if (messageInfo != null) {
                                            JSONObject mediaInfo = messageInfo.optJSONObject("media");
                                            if (mediaInfo == null) {
                                                mediaInfo = new JSONObject();
                                                JsonUtils.putJsonObject(messageInfo, "media", mediaInfo);
                                            }
                                            JsonUtils.putInt(mediaInfo, "is_uploading", 2);
                                            media = messageInfo.toString();
                                        }

                                        mes.setIsUploaded(2L);

                                        mes.setMessage(media);

                                        rep.updateUnsentMessage(mes);
                                    }
                                } else {
                                    MessageRepository rep = DatabaseHub.messageRepository;
                                    Message mes = rep.getActiveMessageById(mid);
                                    mes.setIsUploading(2);
                                    rep.updateMessage(mes);
                                }

                                // The server's name for the stored video; it is what the caller
                                // ultimately receives as the file name.
                                final String fileName = responseJson.getString("filename");
                                // The thumbnail is uploaded next, and both its success and its
                                // failure end in onDetailsLoaded with the video's file name, so a
                                // thumbnail failure does not fail the video upload; on success
                                // message.getThumbImage() already holds the new thumbnail name.
                                if (thumb != null) {

                                    uploadThumbnail(message, thumb, channelId, new DetailsCallback() {
                                        @Override
                                        public void onDetailsLoaded(String thumbFileName, String localPath, String thumbName, int thumbSize) {
                                            if (detailsCallback != null) {
                                                detailsCallback.onDetailsLoaded(fileName, realVideoPath, message.getThumbImage(), MediaTransfer.getInstance().getFileSize(realVideoPath));
                                            }
                                        }

                                        @Override
                                        public void onError(int code) {

                                            if (detailsCallback != null) {
                                                detailsCallback.onDetailsLoaded(fileName, realVideoPath, message.getThumbImage(), MediaTransfer.getInstance().getFileSize(realVideoPath));
                                            }
                                        }

                                        @Override
                                        public void onIdReceived(String id) {

                                        }
                                    });
                                } else {
                                    detailsCallback.onDetailsLoaded(fileName, realVideoPath, message.getThumbImage(), MediaTransfer.getInstance().getFileSize(realVideoPath));
                                }

                            } else {
                                Logger.debug("UploadVideoManager", "send file not successfull");
                                detailsCallback.onError(-1);
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e);
                            if (detailsCallback != null) {
                                detailsCallback.onError(-1);
                            }
                        }
                    } else {
                        try {
                            Logger.debug("UploadVideoManager", "send file not successfull " + response.body().string());
                        } catch (IOException e) {
                            DebugLog.logError(e);
                        }

                        detailsCallback.onError(-1);
                    }
                    // The call is unregistered after every response, successful or not, so
                    // cancelUpload no longer finds it.
                    if (activeCalls != null) {
                        activeCalls.remove(mid);
                    }
                }
            });

            // Registered after enqueue; cancelUpload and the progress listener look the call up
            // here by message id.
            if (activeCalls == null) {
                activeCalls = new HashMap<>();
            }
            activeCalls.put(mid, call);

        } else {
            // Reached when no DocumentFile could be made or no length was found; the error is
            // reported only when a callback exists.
            if (detailsCallback != null) {
                Logger.logError("UploadVideoManager", "Cannot upload video= " + realVideoPath);
                detailsCallback.onError(ResultCodes.negOne);
            }
        }
    }

    /**
     * Writes the bitmap to cache/thumbnails/<mid>_thumb.jpg through saveThumbnail and uploads it
     * with MediaTransfer.uploadMultipart with its thumbnail flag set. On success the returned name
     * becomes the message's thumb image before the caller is told. A null bitmap does nothing and
     * calls no callback.
     */
    protected void uploadThumbnail(Message message, Bitmap bitmap, String channelId, DetailsCallback detailsCallback) {
        if (bitmap != null) {
            String messageId = message.getMid();
            String thumb_path = messageId + "_thumb.jpg";
            File dir = new File(ContextHost.INSTANCE.getContext().getCacheDir(), "thumbnails");

            File photoFile = MediaTransfer.getInstance().saveThumbnail(bitmap, thumb_path, dir);
            String mimeType = MediaTransfer.getMimeType(photoFile.getAbsolutePath());
            String extension = MediaFileHelper.getExtensionFromMime(mimeType);

            String fileName = "file_thumbnail." + extension;

            MediaTransfer.getInstance().uploadMultipart(photoFile.getAbsolutePath(), fileName, extension, mimeType, messageId, true, channelId, new DetailsCallback() {
                @Override
                public void onDetailsLoaded(String newFileName, String realLocalFilePath, String newThumbPath, int newFileSize) {
                    message.setThumbImage(newFileName);

                    if (detailsCallback != null) {
                        detailsCallback.onDetailsLoaded(newFileName, realLocalFilePath, newThumbPath, newFileSize);
                    }

                }

                @Override
                public void onIdReceived(String mid) {

                }

                @Override
                public void onError(int code) {
                    if (detailsCallback != null) {
                        detailsCallback.onError(code);
                    }
                }
            });
        }
    }

    /**
     * Acts only while an upload call is registered: it cancels that call, stores upload state 7 on
     * the message found in the regular message repository, and cancels the compress entry only
     * when it is a VideoCompressTask.
     */
    public void cancelUpload(String mid) {
        if (activeCalls != null && activeCalls.containsKey(mid)) {
            Call call = activeCalls.get(mid);
            if (call != null) {
                call.cancel();
            }

            MessageRepository rep = DatabaseHub.messageRepository;
            Message message = rep.getActiveMessageById(mid);
            if (message != null) {
                message.setIsUploading(7);
                rep.updateMessage(message);
                if (compressTasks != null && compressTasks.has(mid)) {
                    Object compressCall = compressTasks.opt(mid);
                    if (compressCall instanceof VideoCompressTask) {
                        ((VideoCompressTask) compressCall).cancel(true);
                    }
                }

            }
        }
    }

    /**
     * Prepares compression for a message. It makes sure cache/Videos/Compressed exists, and
     * reports an earlier valid output at once as success. Otherwise it compresses the cache copy,
     * or first copies the original into the cache and compresses inside the copy result. A null
     * message or id is reported as a failure with an empty id.
     */
    public void compressVideo(Message videoMessage, CompressResultListener resultListener) {

        if (videoMessage == null || videoMessage.getMid() == null) {
            if (resultListener != null)
                resultListener.onCompressFailed("", "No video message!");
            return;
        }

        // mkdir creates one level only, so Videos is created before Compressed; a failure is only
        // logged.
        String sentVideoPath = ContextHost.INSTANCE.getContext().getCacheDir().getAbsolutePath() + "/Videos";
        File tempDir = new File(sentVideoPath);
        if (!tempDir.exists()) {
            if (!tempDir.mkdir()) {
                Logger.logError("UploadVideoManager", "not created, " + sentVideoPath);
            }
        }

        sentVideoPath += "/Compressed";
        tempDir = new File(sentVideoPath);
        if (!tempDir.exists()) {
            if (!tempDir.mkdir()) {
                Logger.logError("UploadVideoManager", "sent videos dir not created, " + tempDir);
            }
        }
        String videoOriginalPath = videoMessage.getOriginalLocalPath();
        final String videoOldCopyPath = getLocalCopyPath(videoOriginalPath);

        DocumentFile originalFile = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(videoOldCopyPath));
        // Only a missing copy or one of at least 30 MB goes on to compression
        if (originalFile == null || (originalFile.exists() && originalFile.length() < 30 * 1024 * 1024)) {
            return;
        }
        // A non-empty result means getCompressedPath accepted a previous output, which is reported
        // as success without compressing again.
        final String videoOldCompressedPath = getCompressedPath(videoOriginalPath);
        if (videoOldCompressedPath != null && !videoOldCompressedPath.isEmpty()) {
            if (resultListener != null)
                resultListener.onCompressed(videoMessage.getMid(), videoOldCompressedPath);
            return;
        }
        // The source's display name becomes the output file name in the Compressed directory; the
        // copy's file name is the fallback when the DocumentFile has no name.
        String originalName = originalFile.getName();

        File originalCopy = new File(videoOldCopyPath);
        if (originalName == null) {
            originalName = originalCopy.getName();
        }
        final String fileNameKey = originalName;

        if (originalCopy.exists()) {
            final String finalSentVideoPath = sentVideoPath;
            generateThumbnail(videoMessage, sentVideoPath);
            // The copy already exists, so compression starts directly on the calling thread.
            compressAndTrim(videoMessage, fileNameKey, finalSentVideoPath, resultListener);
        } else {

            JSONArray videoPathArray = new JSONArray();
            videoPathArray.put(videoOriginalPath);
            final String finalSentVideoPath = sentVideoPath;
            // No copy yet: copyVideosToCache runs first, and the compression starts inside its
            // result, which is posted to the main thread.
            copyVideosToCache(videoPathArray, new CopyResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        generateThumbnail(videoMessage, getLocalCopyPath(videoOriginalPath));
                        compressAndTrim(videoMessage, fileNameKey, finalSentVideoPath, resultListener);
                    } else {
                        if (resultListener != null) {
                            // A failed copy reports the message's compressed path as the error
                            // argument.
                            resultListener.onCompressFailed(videoMessage.getMid(), videoMessage.getCompressedLocalPath());
                        }
                    }
                }
            });
        }
    }

    /**
     * Compresses the cache copy of the original into finalSentVideoPath and, if the result exceeds
     * 20 MB, trims it with mp4parser to a keyframe-aligned leading part. Afterwards it deletes the
     * cache copy, records original to output in VIDEOS_COMPRESSED and notifies MediaTransfer and
     * the listener. It returns at once while a compressor for this message is still registered.
     */
    public void compressAndTrim(Message videoMessage, String fileNameKey, String finalSentVideoPath, CompressResultListener resultListener) {

        if (isCompressing(videoMessage.getMid())) {

            return;
        }
        String originalPath = videoMessage.getOriginalLocalPath();
        String videoOldCopyPath = getLocalCopyPath(originalPath);
        getCompressedPath(originalPath);

        String mimeType = MediaTransfer.getMimeType(originalPath);
        String extension = MediaFileHelper.getExtensionFromMime(mimeType);
        String entryName = MediaFileHelper.generateTimestampFileName(extension);
        // fileNameOnly strips directory parts and rejects "", "." and "..", so the output always
        // lands directly inside finalSentVideoPath; without a usable name a timestamp name with
        // the MIME extension is used.
        String keyBaseName = fileNameOnly(fileNameKey);
        if (keyBaseName != null) {
            entryName = keyBaseName;
        }
        final String outputPath = finalSentVideoPath + "/" + entryName;

        /*
         * Compress
         * */
        VideoCompressor compressor = new VideoCompressor();

        // Start time, used only to log how many seconds compression took.
        final Date dateOne = new Date();

        compressor.compress(videoOldCopyPath, outputPath, 4, false, false, new VideoCompressor.CompressProgressListener() {

            @Override
            public void onProgress(float progress) {
                Logger.logError("UploadVideoManager", String.format("msgID: %s, progress: %f", videoMessage.getMid(), progress));
                MediaTransfer.getInstance().notifyProgress(videoMessage.getMid(), progress);
            }

            @Override
            public void onStart() {
                if (compressTasks == null) {
                    compressTasks = new JSONObject();
                }
                JsonUtils.putObject(compressTasks, videoMessage.getMid(), compressor);
            }

            @Override
            public void onSuccess() {
                if (compressTasks != null) {
                    compressTasks.remove(videoMessage.getMid());
                }
                Date dateTwo = new Date();
                long diff = dateTwo.getTime() - dateOne.getTime();
                float seconds = diff / 1000f;
                Logger.debug("UploadVideoManager", "compression time= " + seconds);

                final String finalPathVideo = outputPath;
                File videoFileCompressed = new File(finalPathVideo);
                // Size in whole megabytes by integer division: 47,185,920 bytes gives 45, and
                // 20,971,519 bytes gives 19.
                long trimmedVideoSize = Integer.parseInt(String.valueOf(videoFileCompressed.length() / 1024 / 1024));
                // Trimming needs more than 20 whole megabytes and a listener; exactly 20 MB is
                // kept whole.
                boolean requireTrimm = trimmedVideoSize > 20;
                if (requireTrimm && resultListener != null) {
                    try {
                        /**
                         * Trimm
                         */
                        String timeDur = "0";
                        long videoDuration = 0;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                        try {
                            // The duration is read in milliseconds and divided down to whole
                            // seconds; if it cannot be read it stays 0, so the end time computed
                            // next is 0.
                            retriever.setDataSource(ContextHost.INSTANCE.getContext(), Uri.parse(finalPathVideo));
                            timeDur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (JsonUtils.isNumeric(timeDur)) {
                                videoDuration = Long.parseLong(timeDur);
                                videoDuration /= 1000;
                            }

                        } catch (Exception e) {
                            DebugLog.logError(e);
                            videoDuration = 0;
                        }

                        Movie movie = MovieCreator.build(finalPathVideo);

                        // The tracks are detached from the movie and each is added back below in
                        // cropped form.
                        List<Track> tracks = movie.getTracks();
                        movie.setTracks(new LinkedList<Track>());
                        // Start is 0, and the end computed next uses long division in seconds: 90
                        // s at 45 MB gives 90 * 20 / 45 = 40 s, and 100 s at 30 MB gives 2000 / 30
                        // = 66 s.
                        double startTime = 0;
                        // Keep the part that fits into about 20 MB
                        double endTime = videoDuration * 20 / trimmedVideoSize;

                        // Only one track with sync samples may move the cut points; a second one
                        // throws, the outer catch swallows it, and the compressed file stays
                        // untrimmed.
                        boolean timeCorrected = false;

                        for (Track track : tracks) {
                            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                                if (timeCorrected) {

                                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                                }
                                // The start snaps back to a keyframe at or before it and the end
                                // forward to the next keyframe after it; with keyframes every 30 s
                                // an end of 40 s becomes 60 s.
                                startTime = syncSampleTime(track, startTime, false);
                                endTime = syncSampleTime(track, endTime, true);
                                timeCorrected = true;
                            }
                        }

                        // For each track, the last sample starting at or before each cut time is
                        // located. The currentTime > lastTime test skips samples that start at the
                        // same time as the one before, such as zero-duration samples. For 1-second
                        // samples cut at 0 and 60 s this gives sample 0 and sample 60.
                        for (Track track : tracks) {
                            long currentSample = 0;
                            double currentTime = 0;
                            double lastTime = -1;
                            long startSample1 = -1;
                            long endSample1 = -1;

                            for (int i = 0; i < track.getSampleDurations().length; i++) {
                                long delta = track.getSampleDurations()[i];


                                if (currentTime > lastTime && currentTime <= startTime) {
                                    startSample1 = currentSample;
                                }
                                if (currentTime > lastTime && currentTime <= endTime) {
                                    endSample1 = currentSample;
                                }
                                lastTime = currentTime;
                                currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                                currentSample++;
                            }
                            movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample1, endSample1)));
                        }
                        long startTime1 = System.currentTimeMillis();
                        // The trimmed movie is built as an MP4 container, and the two time
                        // readings around it are not used further.
                        Container out = new DefaultMp4Builder().build(movie);

                        long endTime1 = System.currentTimeMillis();

                        // The trimmed movie is written next to the output as "<output>_tmp" and
                        // then renamed over the compressed file, so the listener later gets the
                        // same output path.
                        final String pathOfTrimmedVideo = finalPathVideo + "_tmp";

                        FileOutputStream fos = new FileOutputStream(pathOfTrimmedVideo);
                        FileChannel fc = fos.getChannel();
                        out.writeContainer(fc);

                        fc.close();

                        fos.close();
                        String tempPath = finalPathVideo + "_tmp";
                        File file = new File(tempPath);

                        file.renameTo(videoFileCompressed);

                    } catch (Exception ex) {
                    }

                }
                // After compression, trimmed or not, the cache copy of the original is deleted
                // when it is non-empty; a later copyVideosToCache recreates it if needed.
                File videoOldCopyFile = new File(videoOldCopyPath);
                boolean del = false;
                if (videoOldCopyFile.exists()) {
                    if (videoOldCopyFile.length() > 0) {

                        del = videoOldCopyFile.delete();
                    }
                }
                Logger.debug("UploadVideoManager", "file deleted:" + del);

                // The map is reloaded from preferences before the new entry is added and written
                // back, so getCompressedPath and compressVideo find this output next time.
                compressedPaths = loadCompressedMap();
                JsonUtils.putString(compressedPaths, originalPath, outputPath);
                AppPreferences.instance.putString("VIDEOS_COMPRESSED", compressedPaths.toString());

                MediaTransfer.getInstance().notifyFinished(videoMessage.getMid(), outputPath);
                if (resultListener != null) {
                    resultListener.onCompressed(videoMessage.getMid(), outputPath);
                }
            }

            @Override
            public void onFailure(String message) {
                Logger.logError("UploadVideoManager", "failure");
                if (compressTasks != null) {
                    compressTasks.remove(videoMessage.getMid());
                }
                compressedPaths = loadCompressedMap();
                if (compressedPaths != null && compressedPaths.has(originalPath)) {
                    compressedPaths = loadCompressedMap();
                    compressedPaths.remove(originalPath);
                    AppPreferences.instance.putString("VIDEOS_COMPRESSED", compressedPaths.toString());
                }

                MediaTransfer.getInstance().notifyStarted(videoMessage.getMid(), "");
                if (resultListener != null) {
                    resultListener.onCompressFailed(videoMessage.getMid(), outputPath);
                }
            }

            @Override
            public void onCancel() {
                removeCompressTask(videoMessage.getMid());
            }
        });
    }

    /**
     * Copies each URI in urls into cache/Videos and records the copy in VIDEOS_PATH. It skips a
     * URI whose stored compressed output is still current or whose cache copy already has the same
     * byte length. The outcome is posted to the main thread, and any exception stops the loop and
     * reports failure.
     */
    public void copyVideosToCache(JSONArray urls, CopyResultListener compressResult) {
        if (urls == null || urls.length() == 0) {
            if (compressResult != null) {
                compressResult.onResult(true);
            }
            return;
        }

        // Both fields are refreshed from preferences; the local compressedPaths below shadows the
        // field, is parsed again from preferences and may be null when nothing is stored.
        compressedPaths = loadCompressedMap();
        videoPaths = loadVideoPathMap();
        String jsonString = AppPreferences.instance.getJsonString("VIDEOS_PATH");
        String jsonStringCompressed = AppPreferences.instance.getJsonString("VIDEOS_COMPRESSED");
        JsonUtils.parseObject(jsonString);
        JSONObject compressedPaths = JsonUtils.parseObject(jsonStringCompressed);

        int urlsLength = urls.length();

        String sentVideoPath = ContextHost.INSTANCE.getContext().getCacheDir().getAbsolutePath() + "/Videos";
        File tempDir = new File(sentVideoPath);
        if (!tempDir.exists()) {
            if (!tempDir.mkdir()) {
                Logger.logError("UploadVideoManager", "not created, " + sentVideoPath);
            }
        }

        String compressedDirPath = sentVideoPath + "/Compressed";
        tempDir = new File(compressedDirPath);
        if (!tempDir.exists()) {
            if (!tempDir.mkdir()) {
                Logger.logError("UploadVideoManager", "sent videos dir not created, " + tempDir);
            }
        }
        boolean copyError = false;
        // One 1 MiB buffer is reused for every file copied in this call.
        byte[] buffer = new byte[1024 * 1024];
        for (int it = 0; it < urlsLength; it++) {
            boolean alreadyCompressed = false;
            String uri = urls.optString(it);
            DocumentFile originalFile = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(uri));
            DocumentFile compressedFile = null;
            // A stored compressed output counts as current when it has a video track, a positive
            // duration, and the source reports the same duration in milliseconds: 65000 against
            // 65000 keeps it, while 65000 against 64980 does not.
            if (originalFile != null && originalFile.length() > 0 && compressedPaths != null && compressedPaths.has(uri)) {
                String compressedUri = compressedPaths.optString(uri);

                compressedFile = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(compressedUri));
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String timeDur, has_video = null;
                boolean original_exist = false;
                long videoDuration = 0;
                try {
                    retriever.setDataSource(ContextHost.INSTANCE.getContext(), Uri.parse(compressedUri));
                    has_video = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                    timeDur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (JsonUtils.isNumeric(timeDur))
                        videoDuration = Long.parseLong(timeDur);
                } catch (Exception e) {
                    videoDuration = 0;
                    DebugLog.logError(e);

                }
                if (has_video != null && has_video.equalsIgnoreCase("yes") && videoDuration > 0) {
                    try {
                        retriever.setDataSource(ContextHost.INSTANCE.getContext(), Uri.parse(uri));

                        has_video = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                        timeDur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (JsonUtils.isNumeric(timeDur))
                            original_exist = Long.parseLong(timeDur) > 0 && Long.parseLong(timeDur) == videoDuration;
                    } catch (Exception e) {
                        DebugLog.logError(e);
                        original_exist = false;
                    }
                }
                alreadyCompressed = original_exist;

            }
            // Not current: the stale compressed file is deleted first, then the copy is skipped
            // when the cache copy exists with exactly the source's byte length.
            if (!alreadyCompressed) {

                if (compressedFile != null) {
                    if (!compressedFile.delete()) {
                        Logger.logError("UploadVideoManager", "-->couldn't delete video!");
                    }
                }
                String path = getLocalCopyPath(uri);
                if (path != null && !path.isEmpty()) {
                    File file = new File(path);
                    if (file.exists()) {
                        if (originalFile != null && file.length() == originalFile.length()) {
                            Logger.logError("UploadVideoManager", "->Already copied!");
                            continue;
                        }
                    }
                }
                // The copy's name comes from the DocumentFile, then from a plain file at that
                // path, and otherwise a timestamp name with the MIME extension is used.
                String videoFilename = originalFile != null ? originalFile.getName() : "";
                if (videoFilename == null || videoFilename.isEmpty()) {
                    File originalLocalFile = new File(uri);
                    if (originalLocalFile.exists()) {
                        videoFilename = originalLocalFile.getName();
                    }
                }
                String mimeType = MediaTransfer.getMimeType(uri);
                String extension = MediaFileHelper.getExtensionFromMime(mimeType);
                String entryName = MediaFileHelper.generateTimestampFileName(extension);

                String videoBaseName = fileNameOnly(videoFilename);
                if (videoBaseName != null) {
                    entryName = videoBaseName;
                }

                long videoLength = 0;
                try {
                    // Only content URIs are copied; a plain path produces neither a copy nor a
                    // VIDEOS_PATH entry.
                    if (uri != null && uri.startsWith("content")) {
                        InputStream inputStream = ContextHost.INSTANCE.getContext().getContentResolver().openInputStream(Uri.parse(uri));
                        // The copy goes directly into Videos, not Compressed, and a file with the
                        // same name there is overwritten.
                        FileOutputStream fileOutputStream = new FileOutputStream(sentVideoPath + "/" + entryName);
                        int count;
                        Logger.debug("start copying => ", String.valueOf(new Date()));
                        while ((count = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                        inputStream.close();
                        fileOutputStream.close();
                        Logger.debug("end copying => ", String.valueOf(new Date()));

                        final String key = sentVideoPath + "/" + entryName;
                        final File temp = new File(key);
                        // The mapping is recorded only for a non-empty copy, so getLocalCopyPath
                        // returns "" after an empty read.
                        if (temp.exists() && temp.length() > 0) {
                            videoLength = temp.length();
                            if (this.videoPaths == null) {
                                this.videoPaths = loadVideoPathMap();
                            }
                            JsonUtils.putString(videoPaths, uri, key);
                        }

                        Logger.logError("UploadVideoManager", "-->video length=" + videoLength);
                    }
                } catch (Exception ex) {
                    Logger.logError("UploadVideoManager", "-->exception\n");
                    DebugLog.logError(ex);
                    final CopyResultListener finalCompressResult = compressResult;
                    MainThread.INSTANCE.run(() -> notifyCopyFailed(finalCompressResult));
                    copyError = true;
                    break;
                }
            }
        }
        // The path map is saved whether or not an error happened.
        if (videoPaths != null) {
            AppPreferences.instance.putString("VIDEOS_PATH", videoPaths.toString());
        }
        // Success is posted only when no copy threw, so the listener hears exactly one result.
        if (!copyError && compressResult != null) {
            final CopyResultListener finalCompressResult1 = compressResult;
            MainThread.INSTANCE.run(() -> notifyCopySucceeded(finalCompressResult1));
        }

    }

    /**
     * Extracts a frame from the video at the given path with the same sizes as uploadVideoFile:
     * 512 x 384 dp for channels and 96 x 96 dp, then compressBitmap, for other chats; older
     * Android versions use MINI_KIND. A resulting bitmap replaces any earlier one for the message,
     * while a failed extraction leaves the old entry untouched.
     */
    public void generateThumbnail(Message videoMessage, String sentVideoPath) {
        Bitmap bitmap = null;

        try {
            if ("channel".equals(videoMessage.getChatType())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    int desired = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 512, ContextHost.INSTANCE.getContext().getResources().getDisplayMetrics());
                    int desired2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 384, ContextHost.INSTANCE.getContext().getResources().getDisplayMetrics());

                    bitmap = ThumbnailUtils.createVideoThumbnail(new File(sentVideoPath), new Size(desired, desired2), null);
                } else {

                    bitmap = ThumbnailUtils.createVideoThumbnail(sentVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                }
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int desired = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, ContextHost.INSTANCE.getContext().getResources().getDisplayMetrics());

                    bitmap = ThumbnailUtils.createVideoThumbnail(new File(sentVideoPath), new Size(desired, desired), null);
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(sentVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                }

                bitmap = MediaTransfer.compressBitmap(bitmap);
            }
        } catch (IOException e) {
            DebugLog.logError(e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            if (thumbnails == null) {
                thumbnails = new HashMap<>();
            }
            thumbnails.put(videoMessage.getMid(), bitmap);
        }
    }

    /**
     * Returns the stored compressed output for an original URI or path, or "" when there is no
     * entry or the entry fails the file checks. For a plain path that means a missing or empty
     * file. Once those checks pass, the stored path is returned whichever way the metadata probe
     * turns out.
     */
    public String getCompressedPath(String url) {

        JSONObject json = JsonUtils.parseObject(AppPreferences.instance.getJsonString("VIDEOS_COMPRESSED"));

        if (json != null && !json.optString(url).isEmpty()) {
            String oldCompressedPath = json.optString(url);
            if (oldCompressedPath.isEmpty()) {
                return "";
            }
            if (oldCompressedPath.startsWith("content")) {
                DocumentFile df = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(oldCompressedPath));
                if (df == null || df.exists()) {
                    return "";
                }
            } else {
                File oldFileCompressed = new File(oldCompressedPath);
                if (!oldFileCompressed.exists() || oldFileCompressed.length() == 0) {
                    return "";
                }
            }
            MediaMetadataRetriever retriever1 = new MediaMetadataRetriever();
            String timeDur, has_video = null;
            boolean original_exist = false;
            long videoDuration = 0;
            try {
                retriever1.setDataSource(ContextHost.INSTANCE.getContext(), Uri.parse(oldCompressedPath));
                has_video = retriever1.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                timeDur = retriever1.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (JsonUtils.isNumeric(timeDur))
                    videoDuration = Long.parseLong(timeDur);
            } catch (Exception e) {
                videoDuration = 0;
                DebugLog.logError(e);
            }
            if (has_video != null && has_video.equalsIgnoreCase("yes") && videoDuration > 0) {
                try {
                    retriever1.setDataSource(ContextHost.INSTANCE.getContext(), Uri.parse(oldCompressedPath));

                    has_video = retriever1.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                    timeDur = retriever1.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (JsonUtils.isNumeric(timeDur)) {
                        original_exist = Long.parseLong(timeDur) > 0 && Long.parseLong(timeDur) == videoDuration;
                        if (original_exist) {
                            return oldCompressedPath;
                        }
                    }

                } catch (Exception e) {
                    DebugLog.logError(e);
                }

            }
            return json.optString(url);
        }
        return "";
    }

    /**
     * Reads VIDEOS_PATH from preferences on every call rather than the videoPaths field, and
     * returns "" for a null or empty URL or a URL without an entry.
     */
    public String getLocalCopyPath(String url) {
        if (!StringHelper.isNullOrEmptyString(url)) {
            String save = AppPreferences.instance.getJsonString("VIDEOS_PATH");
            JSONObject json = JsonUtils.parseObject(save);
            if (json != null && json.has(url)) {
                return json.optString(url);
            }
        }
        return "";
    }

    /**
     * Always returns a non-null object, empty when nothing is stored or parsing fails, and also
     * replaces the compressedPaths field with it.
     */
    public JSONObject loadCompressedMap() {

        String jsonVideo = AppPreferences.instance.getJsonString("VIDEOS_COMPRESSED");
        JSONObject json = null;

        if (jsonVideo != null && !jsonVideo.isEmpty()) {

            json = JsonUtils.parseObject(jsonVideo);
        }

        if (json == null) {
            json = new JSONObject();
        }
        compressedPaths = json;
        return json;
    }

    /**
     * Same as loadCompressedMap for VIDEOS_PATH, replacing the videoPaths field and never
     * returning null.
     */
    public JSONObject loadVideoPathMap() {

        String jsonVideo = AppPreferences.instance.getJsonString("VIDEOS_PATH");
        JSONObject json = null;

        if (jsonVideo != null && !jsonVideo.isEmpty()) {

            json = JsonUtils.parseObject(jsonVideo);
        }

        if (json == null) {
            json = new JSONObject();
        }
        videoPaths = json;
        return json;
    }

    /**
     * Reverse lookup in VIDEOS_PATH by a linear scan of all keys; returns the first original whose
     * copy equals the given path, or "" when none does.
     */
    public String findOriginalPath(String copiedLocalPath) {
        if (!StringHelper.isNullOrEmptyString(copiedLocalPath)) {
            String save = AppPreferences.instance.getJsonString("VIDEOS_PATH");
            JSONObject json = JsonUtils.parseObject(save);
            if (json != null && json.length() > 0) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (copiedLocalPath.equals(json.optString(key))) {
                        return key;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Marks the message as uploading (state 1 in memory, and 1L on an unsent channel record or on
     * the message row), sets the path to send and starts uploadVideoFile; an empty path there
     * falls back to the preference lookup.
     */
    protected void retryUploadAfterCompression(String mid, Message message, String videoLocalPath, DetailsCallback detailsCallback) {

        removeCompressTask(mid);
        String chatType = message.getChatType();
        message.setIsUploading(1);
        if ("channel".equalsIgnoreCase(chatType)) {
            ChannelRepository rep = DatabaseHub.channelRepository;
            UnsentChannelMessage mes = rep.getUnsentMessageById(mid);
            if (mes != null) {
                mes.setIsUploaded(1L);
                rep.updateUnsentMessage(mes);
            }
        } else {
            DatabaseHub.messageRepository.updateMessage(message);
        }
        message.setCompressedLocalPath(videoLocalPath);
        uploadVideoFile(message, detailsCallback);
    }

    /**
     * Posted to the main thread by copyVideosToCache when a copy throws.
     */
    private static void notifyCopyFailed(CopyResultListener compressResult) {
        if (compressResult != null) {
            compressResult.onResult(false);
        }
    }

    /**
     * Keeps only the last path element: "/a/b/clip.mp4" gives "clip.mp4", while null, "" and
     * "dir/.." give null so callers fall back to a timestamp name.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }

    /**
     * Posted to the main thread by copyVideosToCache after a loop that finished without an
     * exception.
     */
    private static void notifyCopySucceeded(CopyResultListener compressResult) {
        if (compressResult != null) {
            compressResult.onResult(true);
        }
    }
}
