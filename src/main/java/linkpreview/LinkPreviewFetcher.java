package linkpreview;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads a page and reads its preview: the Open Graph tags, falling back to the page title and
 * description meta tag. The callback runs on the worker thread; after cancel it is not called.
 */
public class LinkPreviewFetcher {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int TIMEOUT_MS = 15000;

    private final LinkPreviewCallback callback;
    private final boolean followRedirects;
    private final String url;
    private final String userAgent;
    private volatile boolean cancelled;
    private Future<?> task;

    public LinkPreviewFetcher(LinkPreviewCallback callback, boolean followRedirects, String url, String userAgent) {
        this.callback = callback;
        this.followRedirects = followRedirects;
        this.url = url;
        this.userAgent = userAgent;
    }

    public void start() {
        task = EXECUTOR.submit(this::fetch);
    }

    public void cancel() {
        cancelled = true;
        if (task != null) task.cancel(true);
    }

    private void fetch() {
        LinkMetadata metadata;
        try {
            String address = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
            org.jsoup.Connection connection = Jsoup.connect(address).followRedirects(followRedirects).timeout(TIMEOUT_MS);
            if (userAgent != null) connection.userAgent(userAgent);
            Document document = connection.get();
            String title = meta(document, "og:title");
            if (title.isEmpty()) title = document.title();
            String description = meta(document, "og:description");
            if (description.isEmpty()) description = meta(document, "description");
            String image = meta(document, "og:image");
            Element imageTag = document.selectFirst("meta[property=\"og:image\"], meta[name=\"og:image\"]");
            if (imageTag != null && !imageTag.absUrl("content").isEmpty()) image = imageTag.absUrl("content");
            int width = 0;
            try {
                width = Integer.parseInt(meta(document, "og:image:width"));
            } catch (NumberFormatException ignored) {
            }
            metadata = new LinkMetadata(meta(document, "og:url"), title, description, image, meta(document, "og:type"), width);
        } catch (Exception e) {
            if (!cancelled && callback != null) callback.onError(String.valueOf(e.getMessage()));
            return;
        }
        if (!cancelled && callback != null) callback.onMetadata(metadata);
    }

    private static String meta(Document document, String name) {
        Element tag = document.selectFirst("meta[property=\"" + name + "\"], meta[name=\"" + name + "\"]");
        return tag != null ? tag.attr("content").trim() : "";
    }
}
