/*
 * Glide module that routes every GlideUrl image download through the shared OkHttpClient held by
 * ClientOkhttp. Image loads therefore use the same client instance as the rest of the networking
 * code.
 */
package com.ixnenex.core.network;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import com.ixnenex.core.service.client.ClientOkhttp;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * Makes Glide load {@link GlideUrl}s with the {@link OkHttpClient} from {@link ClientOkhttp}.
 */
@GlideModule
public class UnsafeOkHttpGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient client = ClientOkhttp.INSTANCE.getClient();
        // replace removes Glide's default GlideUrl-to-InputStream loaders and installs the OkHttp
        // one in their place, instead of adding it alongside them.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}
