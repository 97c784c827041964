// Stand-in for Google Mobile Ads (not served): the media of a native ad.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    Drawable getMainImage();

    void setMainImage(Drawable image);
}
