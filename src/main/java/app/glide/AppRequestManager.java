/*
 * Specialises Glide's request manager so that every builder it returns is an AppRequestBuilder and
 * every default option set it stores is an AppRequestOptions, which keeps the app-specific builder
 * methods available in chained calls. The typed entry points such as asBitmap, load and download
 * call the base class and cast its result. Those casts hold because the base class creates
 * builders through as(Class), which is overridden here to construct AppRequestBuilder. Default
 * listeners and options still go through the base class; only the return type is narrowed.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class AppRequestManager extends RequestManager {
    /**
     * Turns any options stored as this manager's defaults into AppRequestOptions. A plain
     * RequestOptions is applied onto a fresh AppRequestOptions, while an AppRequestOptions
     * instance is passed through unchanged.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof AppRequestOptions)
            super.setRequestOptions(toSet);
        else
            super.setRequestOptions(new AppRequestOptions().apply(toSet));
    }

    public AppRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Returns this same manager, cast to the subclass, so chained configuration keeps the subclass
     * type.
     */
    @Override
    @NonNull
    public AppRequestManager addDefaultRequestListener(RequestListener<Object> listener) {
        return (AppRequestManager) super.addDefaultRequestListener(listener);
    }

    /**
     * Merges the given options into the current defaults. It is synchronized to match the base
     * method it overrides.
     */
    @Override
    @NonNull
    public synchronized AppRequestManager applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (AppRequestManager) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * All typed builders are created here. Each one gets the inherited glide instance and context,
     * with this manager as the owner that tracks the resulting requests.
     */
    @Override
    @CheckResult
    @NonNull
    public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> cls) {
        return new AppRequestBuilder<>(this.glide, this, cls, context);
    }

    /**
     * The cast holds because the base method starts from as(Bitmap.class), which runs the override
     * above; asDrawable, asFile and asGif work the same way.
     */
    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder) super.asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder) super.asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder) super.asFile();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<GifDrawable> asGif() {
        return (AppRequestBuilder) super.asGif();
    }

    /**
     * Both download variants produce a File-typed builder; download(obj) goes through downloadOnly
     * and then sets obj as the model.
     */
    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<File> download(@Nullable Object obj) {
        return (AppRequestBuilder) super.download(obj);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<File> downloadOnly() {
        return (AppRequestBuilder) super.downloadOnly();
    }

    /**
     * Each load overload builds a Drawable builder through asDrawable and then sets the model, so
     * the base result is already an AppRequestBuilder.
     */
    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return (AppRequestBuilder) super.load(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return (AppRequestBuilder) super.load(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (AppRequestBuilder) super.load(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@Nullable File file) {
        return (AppRequestBuilder) super.load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@DrawableRes @RawRes @Nullable Integer num) {
        return (AppRequestBuilder) super.load(num);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@Nullable Object obj) {
        return (AppRequestBuilder) super.load(obj);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@Nullable String str) {
        return (AppRequestBuilder) super.load(str);
    }

    /**
     * Deprecated like the base overload it overrides; otherwise it behaves like the other load
     * overloads.
     */
    @Override
    @Deprecated
    @CheckResult
    public AppRequestBuilder<Drawable> load(@Nullable URL url) {
        return (AppRequestBuilder) super.load(url);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> load(@Nullable byte[] bArr) {
        return (AppRequestBuilder) super.load(bArr);
    }

    /**
     * Replaces the defaults instead of merging them. The base method stores them through
     * setRequestOptions, so plain options are wrapped as described above.
     */
    @Override
    @NonNull
    public synchronized AppRequestManager setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (AppRequestManager) super.setDefaultRequestOptions(requestOptions);
    }
}
