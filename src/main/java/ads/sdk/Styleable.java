package ads.sdk;

import net.gochat.app.R;

/**
 * The BlendAdView XML attributes.
 */
public final class Styleable {
    public static final int[] BlendAdView = R.styleable.BlendAdView;
    public static final int BlendAdView_ad_placement_name = R.styleable.BlendAdView_ad_placement_name;
    public static final int BlendAdView_fall_back_ad_size = R.styleable.BlendAdView_fall_back_ad_size;
}
