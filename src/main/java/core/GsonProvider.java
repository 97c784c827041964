package core;

import app.callback.CompletionCallback;

/**
 * Implemented by the Application that cancels a running media download or upload.
 */
public interface GsonProvider {
    void cancelDownload(String stageUrl, CompletionCallback callback);
}
