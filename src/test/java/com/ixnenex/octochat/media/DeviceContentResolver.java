package com.ixnenex.octochat.media;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;
import java.io.InputStream;

/** The content resolver as a device has it for a bare path: no provider, FileNotFoundException (Robolectric's gives an unreadable stream). */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
        if (uri.getScheme() == null) throw new FileNotFoundException("No content provider: " + uri);
        return super.openInputStream(uri);
    }
}
