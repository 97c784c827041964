/*
 * Singleton that reads the ads JSON config once and groups placement names by their ads_type into
 * five lists: small, medium, full_screen, interstitial and rewarded. It builds one
 * PlacementAdCache for each group that has at least one placement. Callers preload through loadAds
 * and fetch ready views through getAdView, which sends a placement to the cache for its configured
 * type. Lifecycle calls such as pause and destroy go out to every cache that exists. A type with
 * no placements keeps a null cache, so each of these calls checks for null first.
 */
package ads.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.ui.BlendAdViewInternal;

import ads.sdk.SdkStringHolder;

import ads.config.BlendConfigInitializer;

import ads.core.AdSdk;
import ads.core.AdUtils;
import ads.core.GsonHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsViewCache {


	/**
	 * Placement names of each type, in the order the config map iterates. preloadFirstAds loads
	 * the entry at index 0, and getLastPlacement returns the last entry.
	 */
	private final List<String> smallPlacements = new ArrayList<>();
	private final List<String> mediumPlacements = new ArrayList<>();
	private final List<String> fullScreenPlacements = new ArrayList<>();
	private final List<String> interstitialPlacements = new ArrayList<>();
	private final List<String> rewardedPlacements = new ArrayList<>();

	/**
	 * Each cache stays null unless the constructor finds at least one placement of its type. They
	 * also stay null when ads are disabled or the config is absent.
	 */
	private PlacementAdCache smallCache = null;
	private PlacementAdCache mediumCache = null;
	private PlacementAdCache fullScreenCache = null;
	private PlacementAdCache interstitialCache = null;
	private PlacementAdCache rewardedCache = null;

	/**
	 * Placement name mapped to its parsed model. getAdView looks entries up with a lowercased key,
	 * so it finds only keys stored in lower case.
	 */
	private Map<String, InFeedAdsModel> inFeedAds = new HashMap<>();

	private List<Integer> positionIds = new ArrayList<>();

	private int lastIndex = 0;
	private boolean adsEnabled;

	/**
	 * Created lazily by getInstance. The context from that first call is the one every cache
	 * keeps.
	 */
	private static AdsViewCache instance;

	/**
	 * If the SDK reports ads disabled here, construction stops with every list empty and every
	 * cache null. Because the singleton is kept, later calls see that same empty state even if ads
	 * are enabled afterwards.
	 */
	private AdsViewCache(@NonNull Context context) {

		if (!AdSdk.getInstance().isAdsEnabled()) {
			return;
		}
		BlendConfigInitializer config = AdSdk.getInstance().getConfig();

		if (config != null) {
			// The config key comes from SdkStringHolder, and Gson parses the stored string. A null
			// model leaves the default empty map and list in place and disables the loop below.
			String configString = config.getValue(SdkStringHolder.getStoredValue(), String.class);
			AdsConfigModel model = GsonHolder.getInstance().getGson().fromJson(configString, AdsConfigModel.class);

			if (model != null) {
				this.inFeedAds = model.getInfeed_ads();
				this.positionIds = model.getPositionIds();
				this.adsEnabled = model.isAds_enabled();
			}

			if (model != null) {
				// Keys are taken from the model but looked up in inFeedAds, which holds the same
				// map. Null keys, null models and unrecognised types are skipped. Example:
				// home→small, feed→medium, detail→small gives smallPlacements [home, detail] in
				// map order.
				for (String placement : model.getInfeed_ads().keySet()) {
					if (placement == null || !inFeedAds.containsKey(placement) || inFeedAds.get(placement) == null) {
						continue;
					}
					switch (inFeedAds.get(placement).getAds_type()) {
						case "small":
							smallPlacements.add(placement);
							break;
						case "medium":
							mediumPlacements.add(placement);
							break;
						case "full_screen":
							fullScreenPlacements.add(placement);
							break;
						case "interstitial":
							interstitialPlacements.add(placement);
							break;
						case "rewarded":
							rewardedPlacements.add(placement);
							break;
						default:
							break;
					}
				}
			}
			// Each cache receives the whole list for its type, and its rotation walks through that
			// list.
			if (!AdUtils.isEmpty(smallPlacements)) {
				smallCache = new PlacementAdCache(context, "small", smallPlacements);
			}
			if (!AdUtils.isEmpty(mediumPlacements)) {
				mediumCache = new PlacementAdCache(context, "medium", mediumPlacements);
			}
			if (!AdUtils.isEmpty(fullScreenPlacements)) {
				fullScreenCache = new PlacementAdCache(context, "full_screen", fullScreenPlacements);
			}
			if (!AdUtils.isEmpty(interstitialPlacements)) {
				interstitialCache = new PlacementAdCache(context, "interstitial", interstitialPlacements);
			}
			if (!AdUtils.isEmpty(rewardedPlacements)) {
				rewardedCache = new PlacementAdCache(context, "rewarded", rewardedPlacements);
			}
		}
	}

	/**
	 * Starts loading the first placement of each non-empty type. It relies on the constructor
	 * having built a cache for every non-empty list.
	 */
	private void preloadFirstAds() {
		if (!AdUtils.isEmpty(smallPlacements)) {
			smallCache.loadPlacement(smallPlacements.get(0));
		}

		if (!AdUtils.isEmpty(mediumPlacements)) {
			mediumCache.loadPlacement(mediumPlacements.get(0));
		}

		if (!AdUtils.isEmpty(fullScreenPlacements)) {
			fullScreenCache.loadPlacement(fullScreenPlacements.get(0));
		}

		if (!AdUtils.isEmpty(interstitialPlacements)) {
			interstitialCache.loadPlacement(interstitialPlacements.get(0));
		}

		if (!AdUtils.isEmpty(rewardedPlacements)) {
			rewardedCache.loadPlacement(rewardedPlacements.get(0));
		}
	}

	/**
	 * Returns "" rather than null when the type has no placements. getLastPlacement returns null
	 * only for an unrecognised type name.
	 */
	private String lastSmallPlacement() {
		if (!AdUtils.isEmpty(smallPlacements)) {
			return smallPlacements.get(smallPlacements.size() - 1);
		}
		return "";
	}

	private String lastFullScreenPlacement() {
		if (!AdUtils.isEmpty(fullScreenPlacements)) {
			return fullScreenPlacements.get(fullScreenPlacements.size() - 1);
		}
		return "";
	}

	private String lastInterstitialPlacement() {
		if (!AdUtils.isEmpty(interstitialPlacements)) {
			return interstitialPlacements.get(interstitialPlacements.size() - 1);
		}
		return "";
	}

	private String lastMediumPlacement() {
		if (!AdUtils.isEmpty(mediumPlacements)) {
			return mediumPlacements.get(mediumPlacements.size() - 1);
		}
		return "";
	}

	private String lastRewardedPlacement() {
		if (!AdUtils.isEmpty(rewardedPlacements)) {
			return rewardedPlacements.get(rewardedPlacements.size() - 1);
		}
		return "";
	}

	/**
	 * Builds the singleton on the first call under a class lock. Later calls ignore the context
	 * argument.
	 */
	public static AdsViewCache getInstance(@NonNull Context context) {
		if (instance == null) {
			synchronized (AdsViewCache.class) {
				if (instance == null) {
					instance = new AdsViewCache(context);
				}
			}
		}
		return instance;
	}

	/**
	 * With no arguments, this preloads the first placement of each type. Otherwise each name is
	 * lowercased only for the membership test and then passed unchanged to loadPlacement. A name
	 * listed under several types is loaded in each matching cache.
	 */
	public void loadAds(String... placementName) {
		if (!AdSdk.getInstance().isAdsEnabled()) {
			return;
		}
		if (placementName.length == 0) {
			preloadFirstAds();
			return;
		}

		for (String s : placementName) {
			if (!AdUtils.isEmpty(smallPlacements) && smallPlacements.contains(s.toLowerCase())) {
				smallCache.loadPlacement(s);
			}
			if (!AdUtils.isEmpty(mediumPlacements) && mediumPlacements.contains(s.toLowerCase())) {
				mediumCache.loadPlacement(s);
			}
			if (!AdUtils.isEmpty(fullScreenPlacements) && fullScreenPlacements.contains(s.toLowerCase())) {
				fullScreenCache.loadPlacement(s);
			}
			if (!AdUtils.isEmpty(interstitialPlacements) && interstitialPlacements.contains(s.toLowerCase())) {
				interstitialCache.loadPlacement(s);
			}
			if (!AdUtils.isEmpty(rewardedPlacements) && rewardedPlacements.contains(s.toLowerCase())) {
				rewardedCache.loadPlacement(s);
			}
		}
	}

	/**
	 * destroyCached also resets each cache's rotation counter, so the next view starts again from
	 * the configured order.
	 */
	public void destroyAll() {
		if (smallCache != null) {
			smallCache.destroyCached();
		}
		if (mediumCache != null) {
			mediumCache.destroyCached();
		}
		if (fullScreenCache != null) {
			fullScreenCache.destroyCached();
		}
		if (interstitialCache != null) {
			interstitialCache.destroyCached();
		}
		if (rewardedCache != null) {
			rewardedCache.destroyCached();
		}
	}

	/**
	 * Only the interstitial cache is cleared. Interstitial views are the ones BaseAdCache keeps
	 * after handing them out.
	 */
	public void destroyInterstitial() {
		if (interstitialCache != null) {
			interstitialCache.destroyCached();
		}
	}

	/**
	 * A type configured for the placement overrides the adType argument when choosing a cache. The
	 * argument is still written into the chosen cache. Example: "home" is configured as medium and
	 * the call passes "full_screen", so mediumCache is used but setAdType("full_screen") makes its
	 * later views load as full_screen.
	 */
	public BlendAdViewInternal getAdView(String placement, String adType) {

		InFeedAdsModel currentInFeedAds = inFeedAds.get(placement.toLowerCase());

		String resolvedType = adType;
		if (currentInFeedAds != null) {
			resolvedType = currentInFeedAds.getAds_type();
		}

		// Cases fall through to the next cache when the matching one is missing
		switch (resolvedType) {
			case "medium":
				if (mediumCache != null) {
					mediumCache.setAdType(adType);
					return mediumCache.getView(placement);
				}
			case "full_screen":
				if (fullScreenCache != null) {
					fullScreenCache.setAdType(adType);
					return fullScreenCache.getView(placement);
				}
			case "interstitial":
				if (interstitialCache != null) {
					interstitialCache.setAdType(adType);
					return interstitialCache.getView(placement);
				}
			case "rewarded":
				if (rewardedCache != null) {
					rewardedCache.setAdType(adType);
					return rewardedCache.getView(placement);
				}
		}

		// Returns null only when the small cache is also absent.
		if (smallCache != null) {
			return smallCache.getView(placement);
		}
		return null;
	}

	/**
	 * Matching is exact and case-sensitive against the five type names used in the constructor.
	 */
	public String getLastPlacement(String adType) {

		if (adType.equals("small"))
			return lastSmallPlacement();
		if (adType.equals("medium"))
			return lastMediumPlacement();
		if (adType.equals("full_screen"))
			return lastFullScreenPlacement();
		if (adType.equals("interstitial"))
			return lastInterstitialPlacement();
		if (adType.equals("rewarded"))
			return lastRewardedPlacement();

		return null;
	}

	/**
	 * Only views currently held are paused. A view already handed out is not reached here.
	 */
	public void pauseAll() {
		if (smallCache != null) {
			smallCache.pauseCached();
		}
		if (mediumCache != null) {
			mediumCache.pauseCached();
		}
		if (fullScreenCache != null) {
			fullScreenCache.pauseCached();
		}
		if (interstitialCache != null) {
			interstitialCache.pauseCached();
		}
		if (rewardedCache != null) {
			rewardedCache.pauseCached();
		}
	}

}
