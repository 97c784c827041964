/*
 * Handles the outcome of a thumbnail upload started by fetchImage: on success it uploads the full
 * image, and on failure it fails every callback waiting on the source URL. The calls array is the
 * one whose first element fetchImage returned, so the main upload's Call replaces the thumbnail
 * Call there.
 */
package app.call2;

import app.callback.DetailsCallback;

import app.error.DebugLog;

import okhttp3.Call;

import java.util.List;

class ThumbnailFallbackListener implements DetailsCallback {
    final MediaTransfer transfer;
    final Call[] calls;
    final String localPath;
    final String fileName;
    final String extension;
    final String mimeType;
    final String messageId;
    final String channelId;
    final String localUrl;
    final String sourceUrl;

    /**
     * The uploaded thumbnail link becomes the thumb that ChainedTransferListener reports to
     * waiters. needThumbnail false makes uploadMultipart report progress and register this Call
     * under messageId.
     */
    public void onDetailsLoaded(String thumbnailLink, String localUrl, String thumbPath, int thumbSize) {
        this.calls[0] = this.transfer.uploadMultipart(this.localPath, this.fileName, this.extension,
                this.mimeType, this.messageId, false, this.channelId,
                new ChainedTransferListener(this, thumbnailLink));
    }

    public void onIdReceived(String fileUrl) {
    }

    /**
     * No main-file upload follows a failed thumbnail: the waiting callbacks are failed, the list
     * is emptied, and the cached copy is deleted.
     */
    public void onError(int errorCode) {
        List<DetailsCallback> callbackList = transfer.pendingListeners.get(this.sourceUrl);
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
        this.transfer.deleteCachedFile(this.localPath);
    }

    ThumbnailFallbackListener(MediaTransfer transfer, Call[] calls, String localPath, String fileName, String extension, String mimeType, String messageId, String channelId, String localUrl, String sourceUrl) {
        this.transfer = transfer;
        this.calls = calls;
        this.localPath = localPath;
        this.fileName = fileName;
        this.extension = extension;
        this.mimeType = mimeType;
        this.messageId = messageId;
        this.channelId = channelId;
        this.localUrl = localUrl;
        this.sourceUrl = sourceUrl;
    }
}
