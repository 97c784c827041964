package app.compressor;

import android.os.AsyncTask;

import com.ixnenex.core.videocompressor.VideoCompressTask;

import compressor.VideoCompressListener;

/**
 * Compresses one video in the background. It is itself the running task, so a caller that keeps it
 * can cancel it like any {@link VideoCompressTask}.
 */
public class VideoCompressor extends VideoCompressTask {

    public interface CompressProgressListener {
        void onStart();

        void onSuccess();

        void onFailure(String message);

        void onProgress(float progress);

        void onCancel();
    }

    private CompressProgressListener progressListener;

    /**
     * quality runs from 1 (best) to 5 (smallest file), as {@link
     * com.ixnenex.core.videocompressor.VideoController#compress} takes it.
     */
    public void compress(String srcPath, String destPath, int quality, boolean isMinBitRateEnabled,
                         boolean keepOriginalResolution, final CompressProgressListener listener) {
        this.progressListener = listener;
        this.quality = quality;
        this.isMinBitRateEnabled = isMinBitRateEnabled;
        this.keepOriginalResolution = keepOriginalResolution;
        this.listener = new VideoCompressListener() {
            @Override
            public void onStart() {
                if (progressListener != null) progressListener.onStart();
            }

            @Override
            public void onSuccess() {
                if (progressListener != null) progressListener.onSuccess();
            }

            @Override
            public void onFailure() {
                if (progressListener != null) progressListener.onFailure("Video compression failed");
            }

            @Override
            public void onProgress(float percent) {
                if (progressListener != null) progressListener.onProgress(percent);
            }
        };
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, srcPath, destPath);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressListener != null) {
            progressListener.onCancel();
        }
    }
}
