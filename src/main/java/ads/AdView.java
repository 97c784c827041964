package ads;

import android.content.Context;
import android.view.ViewGroup;

import com.inmobi.blend.ads.ui.BlendAdView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;

/**
 * Ad row in the app's lists: a section without header or cards that shows the cached Blend ad
 * for its placement while ads are on.
 */
public class AdView extends DiscoverSectionView {
    private BlendAdView blendAdView;

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        hideHeader();
        removeView(recyclerView);
    }

    public void setAdPlacementName(String placementName) {
        if (blendAdView != null) {
            blendAdView.destroy();
        }
        blendAdView = new BlendAdView(getContext(), placementName);
        addView(blendAdView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (blendAdView != null) {
            blendAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (blendAdView != null) {
            blendAdView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (blendAdView != null) {
            blendAdView.destroy();
            blendAdView = null;
        }
    }
}
