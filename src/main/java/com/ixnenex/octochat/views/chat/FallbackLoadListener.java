/*
 * Glide request listener that, when an image load fails, retries on the main thread by loading the
 * URL rebuilt through MediaTransfer.buildUrl into the owning view's photoView. Both callbacks
 * return false, so Glide still runs its own failure and success handling after them.
 */
package com.ixnenex.octochat.views.chat;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import app.image.ImageLoader;
import app.call2.MediaTransfer;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class FallbackLoadListener implements RequestListener {
    final ImageMessageView messageView;
    final String url;

    FallbackLoadListener(ImageMessageView messageView, String url) {
        this.messageView = messageView;
        this.url = url;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
        // Posting to the main looper runs the retry on the UI thread after this callback has
        // returned, rather than inside it.
        new Handler(Looper.getMainLooper()).post(() -> loadFallback(url));
        return false;
    }

    private void loadFallback(String url) {
        ImageLoader.loadUrl(MediaTransfer.buildUrl(url), messageView.photoView);
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
