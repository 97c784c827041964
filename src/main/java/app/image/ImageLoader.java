/*
 * Loads images into ImageView targets with Glide, from HTTP URL strings, content URIs, drawable
 * resources and in-memory bitmaps, and decides whether a URL points at a GIF. Each loader builds a
 * new RequestOptions, installs it as the default options of the application-context
 * RequestManager, and starts one request, usually with a listener that logs failures. For HTTP
 * strings most loaders first ask buildGlideUrl for a GlideUrl carrying a client header and, for
 * accepted hosts, an auth token, and load the raw string when that returns null. The manager is
 * shared, so the options one call installs remain the defaults until the next call replaces them,
 * and each call has to set every option it needs before load. GIF detection checks the name first
 * in isGif and isGifUrl; checkGifAsync then moves a download-and-decode probe onto a background
 * thread and posts the answer to the main thread through a PermissionCallback.
 */
package app.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.signature.ObjectKey;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import app.call2.MediaTransfer;

import org.jivesoftware.smack.util.StringUtils;

import app.listener.PermissionCallback;

import app.error.DebugLog;

import app.util.Logger2;

/**
 * All members are static, and every request goes through Glide.with on the application context.
 * Loads therefore follow the application's lifecycle rather than any activity's, and they are not
 * cancelled when a screen closes. clearImage is the way to cancel a pending load for a view and
 * release its resource.
 */
public class ImageLoader {
    /**
     * Network timeout for HTTP loads, in milliseconds: 40000 ms is 40 seconds.
     */
    private static int timeout = 40000;
    private static final String TAG = "f";

    /**
     * Loads url with no placeholder, no error drawable and the HTTP timeout. With no
     * transformation set, Glide picks one from the view's scale type. originalSize makes Glide
     * decode at the source's full dimensions instead of the view's size. Exceptions thrown while
     * building or starting the request, such as calling into off the main thread, are logged and
     * not rethrown.
     */
    public static void loadImage(String url, ImageView imageView, MediaStoreSignature mediaStoreSignature,
                                 boolean useMediaSignature, boolean originalSize) {


        try {
            // Non-null only for strings that start with "http"; other strings, such as content or
            // file paths, are passed to Glide unchanged below.
            GlideUrl glideUrl = buildGlideUrl(url);

            RequestOptions options =
                    new RequestOptions()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);
            if (originalSize) {
                options = options.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }
            // A signature passed in by the caller takes priority. String.valueOf turns a null url
            // into the text "null" rather than throwing, and a signature is set only when
            // buildMediaStoreSignature returns one.
            if (mediaStoreSignature == null && useMediaSignature) {
                mediaStoreSignature = buildMediaStoreSignature(String.valueOf(url));
            }
            if (mediaStoreSignature != null) {
                options = options.signature(mediaStoreSignature);
            }

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            // Both listener methods return false, so Glide still delivers the result to the view
            // itself: on failure it applies the null error drawable, and on success it sets the
            // drawable. Only failures that carry a GlideException are logged, with the URL first
            // and the message second.
            requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }

    }

    /**
     * Same as loadImage at the view's size, with no signature.
     */
    public static void loadNoFlags(String url, ImageView imageView) {
        loadImage(url, imageView, null, false, false);
    }

    /**
     * useMediaSignature has an effect only when buildMediaStoreSignature returns a non-null
     * signature for this URL.
     */
    public static void loadWithFlag(String url, ImageView imageView, boolean useMediaSignature) {
        loadImage(url, imageView, null, useMediaSignature, false);
    }

    /**
     * isOverride maps directly onto loadImage's originalSize flag; true decodes at the full source
     * size.
     */
    public static void loadWithOverrideFlag(String url, boolean isOverride, ImageView imageView) {
        if (!isOverride) {
            loadImage(url, imageView, null, false, false);
        } else {
            loadImage(url, imageView, null, false, true);
        }
    }

    /**
     * Like loadImage, but center-crops and keys the cache on timeStamp when it is non-empty. The
     * same URL with a different timeStamp counts as a different image and is fetched again, while
     * null or "" leaves the URL alone as the cache key.
     */
    public static void loadWithOptionalSignature(String url, ImageView imageView, String timeStamp) {
        try {
            GlideUrl glideUrl = buildGlideUrl(url);

            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);
            if (!StringUtils.isNullOrEmpty(timeStamp)) {
                // In Glide, RequestOptions setters change the object they are called on and return
                // it, so the result does not have to be reassigned for the signature to apply.
                options.signature(new ObjectKey(timeStamp));
            }

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Uses the current time in milliseconds as the signature, so each call misses earlier cache
     * entries for this URL and fetches it again. Two calls in the same millisecond, for example
     * both at 1000, share one key. The picture the view already shows stays visible as the
     * placeholder in the meantime.
     */
    public static void loadWithTimestampSignature(String url, ImageView imageView) {
        loadKeepingCurrent(url, imageView, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Passes an empty timeStamp, so no signature is set and the normal cache entry for the URL is
     * used.
     */
    public static void loadWithEmptySignature(String url, ImageView imageView) {
        loadWithOptionalSignature(url, imageView, "");
    }

    // Uses the image currently shown by the view as placeholder while loading
    public static void loadKeepingCurrent(String url, ImageView imageView, String signature) {
        try {
            GlideUrl glideUrl = buildGlideUrl(url);

            // copyOfCurrent runs here, before into clears the view's previous request, so it still
            // sees the picture that request set. The signature string always becomes an ObjectKey,
            // so it must be supplied.
            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(copyOfCurrent(imageView))
                            .signature(new ObjectKey(signature))
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Delegates with no size override; the placeholder is also shown on failure.
     */
    public static void loadWithPlaceholder(String url, int placeholderResId, ImageView imageView) {
        loadWithOverride(url, placeholderResId, imageView, false);
    }

    /**
     * Delegates with the override flag set, which passes -1 for both width and height.
     */
    public static void loadWithPlaceholderOverride(String url, int placeholderResId, ImageView imageView) {
        loadWithOverride(url, placeholderResId, imageView, true);
    }

    /**
     * Center-crops, shows placeholderResId while loading, and forwards both callbacks to
     * modelRequest after logging. The raw url string is loaded, so no GlideUrl headers are added.
     * There is no try block, so exceptions from building or starting the request reach the caller.
     */
    public static void loadWithPlaceholderAndListener(String url, int placeholderResId, final ImageView imageView, final RequestListener modelRequest) {

        RequestOptions options =
                new RequestOptions()
                        .centerCrop()
                        .placeholder(placeholderResId)
                        .error(null)
                        .dontAnimate()
                        .set(
                                HttpGlideUrlLoader.TIMEOUT,
                                timeout);


        RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
        requestManager.load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (e != null) {
                    Logger2.debug(TAG, url);
                    Logger2.error(TAG, e.getMessage());
                }
                // modelRequest's own return value is ignored. This listener always returns false,
                // so the caller cannot stop Glide from setting the result on the view.
                if (modelRequest != null) {
                    modelRequest.onLoadFailed(e, model, target, isFirstResource);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (modelRequest != null) {
                    modelRequest.onResourceReady(resource, model, target, dataSource, isFirstResource);
                }
                return false;
            }
        }).into(imageView);
    }

    /**
     * Same as loadWithPlaceholderAndListener with no placeholder. The raw url is loaded without
     * custom headers, and exceptions are not caught here.
     */
    public static void loadWithListener(String url, final ImageView imageView, final RequestListener modelRequest) {

        RequestOptions options =
                new RequestOptions()
                        .centerCrop()
                        .placeholder(null)
                        .error(null)
                        .dontAnimate()
                        .set(
                                HttpGlideUrlLoader.TIMEOUT,
                                timeout);


        RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
        requestManager.load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (e != null) {
                    Logger2.debug(TAG, url);
                    Logger2.error(TAG, e.getMessage());
                }
                if (modelRequest != null) {
                    modelRequest.onLoadFailed(e, model, target, isFirstResource);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (modelRequest != null) {
                    modelRequest.onResourceReady(resource, model, target, dataSource, isFirstResource);
                }
                return false;
            }
        }).into(imageView);
    }

    /**
     * Loads at the source's full size and reports dimensions to sizeCallback. On success it
     * reports the loaded drawable's intrinsic size. On a failure that carries an exception, it
     * reports the placeholder resource's size when placeholderResId is above zero. In every other
     * case the callback is not called.
     */
    public static void loadWithSizeCallback(String url, int placeholderResId, ImageView imageView, SizeReadyCallback sizeCallback) {
        try {
            GlideUrl glideUrl = buildGlideUrl(url);

            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(placeholderResId)
                            .error(null)
                            .override(
                                    Target.SIZE_ORIGINAL,
                                    Target.SIZE_ORIGINAL)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                        if (placeholderResId > 0) {
                            // Report the placeholder's size when the image could not be loaded
                            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                            // Decoding bounds only fills outWidth and outHeight without allocating
                            // pixels, so the placeholder is measured without loading it into
                            // memory.
                            boundsOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeResource(ContextHost.INSTANCE.getContext().getResources(), placeholderResId, boundsOptions);
                            if (sizeCallback != null) {
                                sizeCallback.onSizeReady(boundsOptions.outWidth, boundsOptions.outHeight);
                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (sizeCallback != null) {
                        // Reports the intrinsic size of the drawable Glide produced under the
                        // SIZE_ORIGINAL override rather than the view's size.
                        sizeCallback.onSizeReady(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                    }
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Shows placeholderBitmap while loading. Wrapping it with the application's Resources gives
     * the drawable the app's display density, and a null bitmap means no placeholder. No crop or
     * fit is set, so Glide picks the transformation from the view's scale type.
     */
    public static void loadWithBitmapPlaceholder(String url, Bitmap placeholderBitmap, ImageView imageView) {
        try {
            GlideUrl glideUrl = buildGlideUrl(url);
            BitmapDrawable placeholder = placeholderBitmap != null ? new BitmapDrawable(App.instance.getResources(), placeholderBitmap) : null;

            RequestOptions options =
                    new RequestOptions()
                            .placeholder(placeholder)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Center-crops and uses placeholderResId both while loading and on error, so a failed load
     * leaves the placeholder in place. The raw url string goes to Glide, so buildGlideUrl's
     * headers are not added.
     */
    public static void loadWithPlaceholderResource(String url, int placeholderResId, ImageView imageView) {

        try {
            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(placeholderResId)
                            .error(placeholderResId)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            // setDefaultRequestOptions replaces the shared manager's current defaults, so options
            // left by earlier calls do not apply.
            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Shows an in-memory bitmap through Glide with center crop and no listener. The HTTP timeout
     * option does nothing for a Bitmap model. Going through into rather than setting the bitmap
     * directly also cancels any request still pending for the view.
     */
    public static void loadBitmap(Bitmap mBitmap, ImageView imageView) {
        try {
            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate().set(HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(mBitmap).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Same as loadBitmap without center crop, so the transformation comes from the view's scale
     * type.
     */
    public static void loadBitmapNoCrop(Bitmap mBitmap, ImageView imageView) {
        try {
            RequestOptions options =
                    new RequestOptions()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate().set(HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(mBitmap).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Loads a drawable resource with center crop. Failures log only the exception message, because
     * there is no URL to show.
     */
    public static void loadResource(int resId, ImageView imageView) {
        try {
            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate().set(HttpGlideUrlLoader.TIMEOUT, timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(resId).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Loads a URI and caches both the original data and the transformed result on disk. fitCenter
     * is followed by centerCrop, and in Glide the later bitmap transformation replaces the earlier
     * one, so the image ends up center-cropped.
     */
    public static void loadUri(Uri mUri, ImageView imageView) {

        try {
            RequestOptions options =
                    new RequestOptions()
                            .fitCenter()
                            .centerCrop()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(mUri).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Logs only when both the exception and the URI are present, so a failure for
                    // a null mUri goes unlogged.
                    if(e != null && mUri != null) {

                        Logger2.debug(TAG, mUri.toString());
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Same steps as loadUri, but for a URL string. The raw string is loaded, so buildGlideUrl's
     * headers are not added.
     */
    public static void loadUrl(String url, ImageView imageView) {

        try {
            RequestOptions options =
                    new RequestOptions()
                            .fitCenter()
                            .centerCrop()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if(e != null && url != null) {

                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Delegates with hasSignature false, so no signature is built.
     */
    public static void loadUriDefault(Uri mUri, ImageView imageView) {
        loadUriOptionalSignature(mUri, imageView, false);
    }

    /**
     * Cancels any request bound to the view and releases its resource through the same
     * application-context manager.
     */
    public static void clearImage(ImageView imageView) {
        Glide.with(App.instance.getApplicationContext()).clear(imageView);
    }

    /**
     * Like loadUri, but with center crop only and an optional signature. When hasSignature is
     * true, the signature is built from the URI's text and applied only if
     * buildMediaStoreSignature returns one.
     */
    public static void loadUriOptionalSignature(Uri mUri, ImageView imageView, boolean hasSignature) {

        try {
            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            // String.valueOf yields "null" for a null mUri, so this line does not throw.
            MediaStoreSignature mediaStoreSignature = hasSignature ? buildMediaStoreSignature(String.valueOf(mUri)) : null;
            if (mediaStoreSignature != null) {
                options.signature(mediaStoreSignature);
            }
            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(mUri).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if(e != null && mUri != null) {

                        Logger2.debug(TAG, mUri.toString());
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Loads a URI with a placeholder and always asks for a URI signature. Unlike the other URI
     * loaders, it does not set DiskCacheStrategy.ALL, so Glide's default strategy applies.
     */
    public static void loadUriWithPlaceholder(Uri mUri, int placeholderResId, ImageView imageView) {

        try {
            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(placeholderResId)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            MediaStoreSignature mediaStoreSignature = buildMediaStoreSignature(String.valueOf(mUri));
            if (mediaStoreSignature != null) {
                options.signature(mediaStoreSignature);
            }
            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(mUri).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    if(e != null && mUri != null) {

                        Logger2.debug(TAG, mUri.toString());
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Shared body for loadWithPlaceholder and loadWithPlaceholderOverride. It center-crops, shows
     * placeholderResId while loading and on error, and sends buildGlideUrl's headers for http
     * strings. shouldOverride sets the target size to -1 by -1 instead of the view's measured
     * size.
     */
    public static void loadWithOverride(String url, int placeholderResId, ImageView imageView, boolean shouldOverride) {
        try {
            GlideUrl glideUrl = buildGlideUrl(url);

            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(placeholderResId)
                            .error(placeholderResId)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);
            if (shouldOverride) {
                options.override(-1, -1);
            }

            // Replaces the shared manager's defaults, as in loadWithPlaceholderResource.
            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Loads a resource with fitCenter, which scales it to fit inside the view and keeps the aspect
     * ratio. There is no listener, so failures are not logged.
     */
    public static void loadResourceImage(int resId, ImageView imageView) {

        try {
            RequestOptions options =
                    new RequestOptions()
                            .fitCenter()
                            .placeholder(null)
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(resId).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * centerInside only scales down: an image smaller than the view keeps its size, and a larger
     * one shrinks to fit.
     */
    public static void loadCenterInside(String url, ImageView imageView) {
        try {
            GlideUrl glideUrl = buildGlideUrl(url);

            RequestOptions options =
                    new RequestOptions()
                            .placeholder(null)
                            .centerInside()
                            .error(null)
                            .dontAnimate()
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * Center-inside load keyed by signature, so a new signature value forces a fresh fetch of the
     * same URL. There is no try block, so exceptions reach the caller.
     */
    public static void loadCenterInsideSigned(final String url, ImageView imageView, String signature) {

        GlideUrl glideUrl = buildGlideUrl(url);

        RequestOptions options =
                new RequestOptions()
                        .placeholder(null)
                        .centerInside()
                        .error(null)
                        .signature(new ObjectKey(signature))
                        .dontAnimate()
                        .set(
                                HttpGlideUrlLoader.TIMEOUT,
                                timeout);


        RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
        requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (e != null) {
                    Logger2.debug(TAG, url);
                    Logger2.error(TAG, e.getMessage());
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
    }

    /**
     * Loads at the full source size, keyed by signature, and sends buildGlideUrl's headers for
     * http strings. There is no try block, so exceptions reach the caller.
     */
    public static void loadSigned(final String url, ImageView imageView, String signature) {

        GlideUrl glideUrl = buildGlideUrl(url);

        RequestOptions options =
                new RequestOptions()
                        .placeholder(null)
                        .signature(new ObjectKey(signature))
                        .error(null)
                        .override(
                                Target.SIZE_ORIGINAL,
                                Target.SIZE_ORIGINAL)
                        .dontAnimate()
                        .set(
                                HttpGlideUrlLoader.TIMEOUT,
                                timeout);


        RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
        requestManager.load(glideUrl != null ? glideUrl : url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (e != null) {
                    Logger2.debug(TAG, url);
                    Logger2.error(TAG, e.getMessage());
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
    }

    /**
     * Decodes the URL as an animated GIF through asGif, so data that is not a GIF fails to load.
     * dontAnimate is not set; in Glide it disables GIF animation and would leave only the first
     * frame. The raw url is used, so no client header or token is sent.
     */
    public static void loadGif(String url, ImageView imageView) {
        try {
            RequestOptions options =
                    new RequestOptions()
                            .placeholder(null)
                            .error(null)
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.asGif().load(url).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    public static void loadGifCenterInside(String url, ImageView imageView) {
        try {
            // Unlike loadGif, this load sends buildGlideUrl's headers for http URLs.
            GlideUrl glideUrl = buildGlideUrl(url);
            RequestOptions options =
                    new RequestOptions()
                            .centerInside()
                            .placeholder(null)
                            .error(null)
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.asGif().load(glideUrl != null ? glideUrl : url).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * GIF load with fitCenter that forwards both callbacks to modelRequest. Returning false means
     * Glide sets the result on the view whatever modelRequest returns.
     */
    public static void loadGifWithListener(String url, ImageView imageView, final RequestListener modelRequest) {

        try {
            GlideUrl glideUrl = buildGlideUrl(url);
            RequestOptions options =
                    new RequestOptions()
                            .fitCenter()
                            .placeholder(null)
                            .error(null)
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.asGif().load(glideUrl != null ? glideUrl : url).listener(new RequestListener<GifDrawable>() {
                @Override
                public boolean onLoadFailed(@Nullable final GlideException e, Object model, final Target<GifDrawable> target, final boolean isFirstResource) {

                    if (e != null) {
                        Logger2.debug(TAG, url);
                        Logger2.error(TAG, e.getMessage());
                    }
                    if (modelRequest != null) {
                        modelRequest.onLoadFailed(e, model, target, isFirstResource);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(final GifDrawable resource, final Object model, final Target<GifDrawable> target,
                                               final DataSource dataSource, final boolean isFirstResource) {


                    if (modelRequest != null) {
                        modelRequest.onResourceReady(resource, model, target, dataSource, isFirstResource);
                    }
                    return false;
                }

            }).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    /**
     * modelRequest becomes the request's listener directly, with no logging wrapper, so failures
     * are reported only when the caller supplies one.
     */
    public static void loadGifPlaceholder(String url, int placeholderImage, ImageView imageView, final RequestListener modelRequest) {
        try {
            GlideUrl glideUrl = buildGlideUrl(url);
            RequestOptions options =
                    new RequestOptions()
                            .fitCenter()
                            .placeholder(placeholderImage)
                            .error(null)
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);


            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.asGif().load(glideUrl != null ? glideUrl : url).listener(modelRequest).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }

    }

    /**
     * Delegates with a null listener, so only the internal logging runs.
     */
    public static void loadGifNoListener(String url, ImageView imageView) {
        loadGifWithListener(url, imageView, null);
    }

    /**
     * Delegates with a null listener, so nothing is logged or forwarded.
     */
    public static void loadGifWithPlaceholderOnly(String url, int placeholderImage, ImageView imageView) {

        loadGifPlaceholder(url, placeholderImage, imageView, null);
    }

    /**
     * Plays a GIF resource with center crop; a resource that is not a GIF fails to decode.
     */
    public static void loadGifResource(int resId, ImageView imageView) {
        try {
            RequestOptions options =
                    new RequestOptions()
                            .centerCrop()
                            .placeholder(null)
                            .error(null)
                            .set(
                                    HttpGlideUrlLoader.TIMEOUT,
                                    timeout);

            RequestManager requestManager = Glide.with(App.instance.getApplicationContext()).setDefaultRequestOptions(options);
            requestManager.asGif().load(resId).into(imageView);
        } catch (Exception ignored) {
            DebugLog.logError(ignored);
        }
    }

    public static boolean isGif(String url) {
        try {
            // Cut off anything after the first ".gif"
            final String gifExt = ".gif";
            int index = url.indexOf(gifExt);
            // index > 0 skips a match at position 0, so such a string is judged by its own ending.
            // The second test holds for any index that was found.
            if (index > 0 && index < url.length()) {

                url = url.substring(0, index + gifExt.length());
            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
        return url != null && url.endsWith(".gif");
    }

    /**
     * Returns true without any permission check when the name ends in ".gif". Otherwise,
     * READ_EXTERNAL_STORAGE must be granted and isGifUrl must then match, including its MIME
     * lookup for content URIs.
     */
    public static boolean isGifAccessible(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        if (isGif(url)) {
            return true;
        }
        Context ctx = ContextHost.INSTANCE.getContext();
        int userWritePermissionGranted = ContextCompat.checkSelfPermission(ctx, "android.permission.READ_EXTERNAL_STORAGE");
        return userWritePermissionGranted == PackageManager.PERMISSION_GRANTED && isGifUrl(url);
    }

    /**
     * Answers through permissionCallback. A name or MIME match answers true at once on the calling
     * thread, and a null or empty url answers false. Anything else is probed on AsyncTask's
     * executor and answered on the main thread. With a null callback, the first check is skipped
     * and the work falls through to the probe.
     */
    public static void checkGifAsync(String url, PermissionCallback permissionCallback) {
        // isGifUrl runs before the null check below; for a null url it logs the exception from
        // indexOf and returns false.
        if (isGifUrl(url) && permissionCallback != null) {
            permissionCallback.onResult(true);
            return;
        }

        if (url == null || url.isEmpty()) {
            if (permissionCallback != null) {
                permissionCallback.onResult(false);
            }
            return;
        }
        AsyncTask.execute(() -> probeAnimated(url, permissionCallback));
    }

    public static boolean isGifUrl(String urlStr) {
        try {
            // Cut off anything after the first ".gif"
            final String gifExt = ".gif";
            int index = urlStr.indexOf(gifExt);
            if (index > 0 && index < urlStr.length()) {

                urlStr = urlStr.substring(0, index + gifExt.length());
            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }

        if (urlStr != null && urlStr.endsWith(".gif")) {
            return true;
        }
        if (urlStr != null && urlStr.startsWith("content://")) {
            String mime = MediaTransfer.getMimeType(urlStr);
            if (mime != null && mime.toLowerCase().contains("gif")) {
                return true;
            }
        }

        Uri uri = null;
        if (urlStr != null) {
            // Uri.parse does not validate, so any non-null string yields a Uri. Its path can still
            // be null, for example for an opaque "mailto:" style string.
            uri = Uri.parse(urlStr);
        }
        if (uri != null) {
            String path = uri.getPath();
            return path != null && path.endsWith(".gif");
        } else {
            return false;
        }
    }

    // Downloads the file and reports on the main thread whether it decodes as an animation
    private static void probeAnimated(String urlStr, final PermissionCallback permissionCallback) {
        // Only well-formed URLs that are not content URIs are downloaded. Everything else, invalid
        // strings included, goes to isGifAccessible in the else branch, still on the background
        // thread.
        if (URLUtil.isValidUrl(urlStr) && !urlStr.startsWith("content://")) {
            try {
                URL url = new URL(urlStr);
                URLConnection uc = url.openConnection();
                // The same 40-second value serves as the connect timeout and as the read timeout.
                // The read timeout bounds each blocking read, not the whole download.
                uc.setConnectTimeout(timeout);
                uc.setReadTimeout(timeout);
                InputStream in = uc.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                // The whole body is buffered in memory in 1024-byte chunks before decoding,
                // because Movie.decodeByteArray takes the complete data.
                while ((nRead = in.read(data)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                in.close();
                byte[] byteArray = buffer.toByteArray();
                // A null Movie is treated as not animated and answers false.
                Movie movie = Movie.decodeByteArray(byteArray, 0, byteArray.length);
                if (movie != null) {
                    if (permissionCallback != null) {
                        ChatActionController.getInstance()
                                .runOnMainThread(() -> notifyTrue(permissionCallback));
                    }
                } else {
                    if (permissionCallback != null) {
                        ChatActionController.getInstance()
                                .runOnMainThread(() -> notifyFalse(permissionCallback));
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught, and it answers false on the main thread.
                // notifyFailure checks for a null callback because this path, unlike the two
                // above, does not.
                DebugLog.logError(e);
                ChatActionController.getInstance().runOnMainThread(() -> notifyFailure(permissionCallback));
            }
        } else {
            // isGifAccessible runs its permission check and MIME lookup here on the background
            // thread; only the callback moves to the main thread.
            boolean accessible = isGifAccessible(urlStr);

            ChatActionController.getInstance()
                    .runOnMainThread(() -> notifyResult(permissionCallback, accessible));
        }
    }

    // Copies the shown bitmap so the placeholder stays valid after Glide releases the old one
    private static Drawable copyOfCurrent(ImageView imageView) {
        // Only a BitmapDrawable with a live bitmap is copied, and the copy is immutable. getConfig
        // can return null, so ARGB_8888 is used in that case. If copying fails, the placeholder is
        // null. Any other drawable, a recycled bitmap or an empty view is returned as it is.
        Drawable current = imageView.getDrawable();
        if (current instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) current).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
                Bitmap copy = bitmap.copy(config, false);
                return copy != null ? new BitmapDrawable(imageView.getResources(), copy) : null;
            }
        }
        return current;
    }

    /**
     * The callback must be non-null; probeAnimated checks it before posting this call.
     */
    private static void notifyTrue(PermissionCallback permissionCallback) {
        permissionCallback.onResult(true);
    }

    /**
     * The callback must be non-null; probeAnimated checks it before posting this call.
     */
    private static void notifyFalse(PermissionCallback permissionCallback) {
        permissionCallback.onResult(false);
    }

    private static void notifyFailure(PermissionCallback permissionCallback) {
        if (permissionCallback != null) {
            permissionCallback.onResult(false);
        }
    }

    /**
     * Null-safe relay used by the else branch of probeAnimated.
     */
    private static void notifyResult(PermissionCallback permissionCallback, boolean result) {
        if (permissionCallback != null) {
            permissionCallback.onResult(result);
        }
    }

    public static MediaStoreSignature buildMediaStoreSignature(String mediaPath) {
        return null;
    }

    // Adds the client version and, for accepted hosts, the auth token as request headers
    public static GlideUrl buildGlideUrl(String url) {
        GlideUrl glideUrl = null;
        String token = null;

        if (url != null && url.startsWith("http")) {
            // The token is read only for hosts Core accepts. Other hosts still get the client
            // header but never the Authorization header.
            if (Core.INSTANCE.isAcceptedHost(url)) {
                token = Core.INSTANCE.getJWToken();
            } else {
                Logger2.debug("not_accepted_host", url);
            }

            LazyHeaders.Builder headers = new LazyHeaders.Builder();
            boolean isCustomized = false;
            String clientVersion = Core.INSTANCE.getClientVersion();
            if (clientVersion != null && !clientVersion.isEmpty()) {
                isCustomized = true;
                // For a client version V, the header value is "GOCHAT-V".
                headers.addHeader("user-agent-ex", "GOCHAT-" + clientVersion);
            }
            if (token != null && !token.isEmpty()) {
                isCustomized = true;
                // The token is sent as the whole Authorization value; no scheme prefix is added
                // here.
                headers.addHeader("Authorization", token);
            }

            // When neither header applies, the plain constructor is used, so the GlideUrl carries
            // no custom headers.
            if (isCustomized) {
                glideUrl = new GlideUrl(url, headers.build());
            } else {
                glideUrl = new GlideUrl(url);
            }
        }

        return glideUrl;
    }
}
