package ads.sdk;

import net.gochat.app.R;

/**
 * View IDs inside the bundled native ad layouts.
 */
public final class AdViewIds {
    public static final int adHeadline = R.id.ad_headline;
    public static final int adBody = R.id.ad_body;
    public static final int adCallToAction = R.id.ad_call_to_action;
    public static final int adAppIcon = R.id.ad_app_icon;
    public static final int adMedia = R.id.ad_media;
    public static final int imgBg = R.id.img_bg;
    public static final int adView = R.id.ad_view;
}
