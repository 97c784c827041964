package app.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * RequestOptions that {@link AppRequestManager} keeps as its defaults, in the shape of Glide's
 * generated API.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
}
