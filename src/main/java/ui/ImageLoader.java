/*
 * Loads an image into an ImageView; both url and the Img object may be null.
 */
package ui;

import android.widget.ImageView;

import androidx.annotation.Nullable;

public interface ImageLoader {

    void load(ImageView view, @Nullable String url, @Nullable Object Img);
}
