package compressor;

/**
 * Hears how a {@link com.ixnenex.core.videocompressor.VideoCompressTask} runs; progress is in
 * percent.
 */
public interface VideoCompressListener {
    void onStart();

    void onSuccess();

    void onFailure();

    void onProgress(float percent);
}
