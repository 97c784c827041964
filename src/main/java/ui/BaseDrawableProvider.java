/*
 * Base for classes that resolve drawable resource ids through ContextCompat; both methods read the
 * protected context, so a subclass must set it before calling them.
 */
package ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public abstract class BaseDrawableProvider {

    protected Context context;

    protected final Drawable getDrawable(@DrawableRes int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    protected final Drawable loadDrawable(@DrawableRes int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }
}
