package linkpreview;

/**
 * Result of a LinkPreviewFetcher, delivered on its worker thread.
 */
public interface LinkPreviewCallback {

    void onMetadata(LinkMetadata linkMetadata);

    void onError(String error);
}
