/*
 * Concrete cache whose ad type can be changed. AdsViewCache sets the type before each getView, and
 * it applies to views that BaseAdCache.loadPlacement creates afterwards. Each load is logged with
 * the current request count.
 */
package ads.cache;

import android.content.Context;

import ads.core.AdLog;

import java.util.List;

public class PlacementAdCache extends BaseAdCache {

	private String adType;

	public PlacementAdCache(Context context, String adType, List<String> placements) {
		super(context, placements);
		this.adType = adType;
	}

	@Override
	public void loadPlacement(String placementName) {
		super.loadPlacement(placementName);
		AdLog.log(logger, "BlendAdsCacheFactoryImpl", "Loading cached ad view: " + placementName + " with adsRequsted: " + requestCount);
	}

	@Override
	String getAdType() {
		return adType;
	}

	@Override
	String getLogTag() {
		return "BlendAdsCacheFactoryImpl";
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}
}
