package thumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.error.DebugLog;

import com.ixnenex.octochat.App;
import com.ixnenex.utils.LooperThread;

import java.util.HashMap;

/**
 * Builds a still frame of a video, scaled so its longer side is at most the requested size, on its
 * own queue and hands it to the listener from there. A frame that can't be read arrives as null.
 */
public class ThumbnailLoader {

    public interface ThumbnailListener {
        void onImageLoaded(String key, Bitmap bitmap, String path);
    }

    private static ThumbnailLoader instance;
    private final LooperThread queue = new LooperThread("thumbnailQueue");

    public static synchronized ThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new ThumbnailLoader();
        }
        return instance;
    }

    public void loadThumbnail(String key, String path, int size, ThumbnailListener listener) {
        queue.post(() -> listener.onImageLoaded(key, createThumbnail(path, size), path));
    }

    private Bitmap createThumbnail(String path, int size) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http")) {
                retriever.setDataSource(path, new HashMap<>());
            } else if (path.startsWith("content") || path.startsWith("file")) {
                retriever.setDataSource(App.instance, Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            int longest = Math.max(frame.getWidth(), frame.getHeight());
            if (size <= 0 || longest <= size) {
                return frame;
            }
            float scale = (float) size / longest;
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
        } catch (Exception e) {
            DebugLog.logError(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }
}
