/*
 * Receives the result of the main-file upload that starts after a thumbnail upload succeeded, and
 * passes it to every callback waiting on the same source URL. All shared state is reached through
 * owner: the MediaTransfer tables keyed by owner.sourceUrl, owner.localUrl for what waiters are
 * told, and owner.localPath for the copy to delete on failure.
 */
package app.call2;

import app.callback.DetailsCallback;

import app.error.DebugLog;

import app.json.JsonUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

class ChainedTransferListener implements DetailsCallback {
    final ThumbnailFallbackListener owner;
    final String thumbPath;

    /**
     * Stores link, localUrl, thumb and fileLength under the source URL, so a later fetchImage of
     * that URL answers from this cache without uploading. Waiters receive owner.localUrl and
     * thumbPath, not the uploadedPath passed in.
     */
    public void onDetailsLoaded(String fileUrl, String uploadedPath, String unused, int fileLength) {
        if (this.owner.transfer.fileInfoCache == null)
            this.owner.transfer.fileInfoCache = new HashMap<>();
        JSONObject fileInfo = new JSONObject();
        JsonUtils.putString(fileInfo, "link", fileUrl);
        JsonUtils.putString(fileInfo, "localUrl", this.owner.localUrl);
        JsonUtils.putString(fileInfo, "thumb", this.thumbPath);
        JsonUtils.putInt(fileInfo, "fileLength", fileLength);
        this.owner.transfer.fileInfoCache.put(this.owner.sourceUrl, fileInfo);

        List<DetailsCallback> callbackList = this.owner.transfer.pendingListeners.get(this.owner.sourceUrl);
        if (callbackList != null && callbackList.size() > 0) {
            int callbackCount = callbackList.size();
            for (int i = 0; i < callbackCount; i++) {
                DetailsCallback callback = callbackList.get(i);
                if (null != callback)
                    callback.onDetailsLoaded(fileUrl, this.owner.localUrl, this.thumbPath, fileLength);
            }
            // The count was read once before the loop, so only callbacks present at the start are
            // called. Emptying the list after the final result means none is answered twice.
            callbackList.clear();
        }
    }

    /**
     * The list is left intact because the same callbacks still wait for onDetailsLoaded or
     * onError.
     */
    public void onIdReceived(String fileUrl) {
        List<DetailsCallback> callbackList = this.owner.transfer.pendingListeners.get(this.owner.sourceUrl);
        if (callbackList != null && callbackList.size() > 0) {
            int callbackCount = callbackList.size();
            for (int i = 0; i < callbackCount; i++) {
                DetailsCallback callback = callbackList.get(i);
                if (null != callback)
                    callback.onIdReceived(this.owner.localUrl);
            }
        }
    }

    public void onError(int errorCode) {
        List<DetailsCallback> callbackList = this.owner.transfer.pendingListeners.get(this.owner.sourceUrl);
        if (callbackList != null && callbackList.size() > 0) {
            int callbackCount = callbackList.size();
            for (int i = 0; i < callbackCount; i++) {
                DetailsCallback callback = null;
                // A failed get is logged and that index skipped, so the remaining callbacks still
                // hear the error.
                try {
                    callback = callbackList.get(i);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
                if (null != callback)
                    callback.onError(errorCode);
            }
            callbackList.clear();
        }
        // The copy is removed only under scoped storage and only if it lies in the app's cache
        // subfolder; see deleteCachedFile.
        this.owner.transfer.deleteCachedFile(this.owner.localPath);
    }

    ChainedTransferListener(ThumbnailFallbackListener owner, String thumbPath) {
        this.owner = owner;
        this.thumbPath = thumbPath;
    }
}
