/*
 * Holds at most one preloaded ad view for a rotating list of placements. loadPlacement creates and
 * pauses a view when none is held. getView hands out the held view, renamed to the requested
 * placement. For types other than interstitial, it then clears the view and at once starts loading
 * the next placement in the rotation. requestCount drives that rotation, and destroyCached resets
 * it.
 */
package ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.ui.BlendAdViewInternal;

import ads.core.AdLog;
import ads.core.AdLogger;
import ads.core.AdSdk;

import java.util.List;
import java.util.Random;

public abstract class BaseAdCache {

	private final Context context;
	private final List<String> placements;
	private String placementName;
	protected final AdLogger logger;
	int requestCount;

	private Random random = new Random();

	private BlendAdViewInternal adView;

	BaseAdCache(Context context, List<String> placements) {
		this.context = context;
		this.placements = placements;
		logger = AdSdk.getInstance().getLogger();
	}

	abstract String getAdType();

	abstract String getLogTag();

	/**
	 * Requires adView to be non-null. getView ensures this by calling loadPlacement first when
	 * nothing is held.
	 */
	private BlendAdViewInternal consumeView(String placementName) {
		BlendAdViewInternal adView = this.adView;
		adView.updatePlacementName(placementName);
		this.placementName = placementName;
		// Interstitial views stay cached; other types are handed out and replaced by the next placement
		if (!getAdType().equalsIgnoreCase("interstitial")) {
			this.adView = null;
			loadNextPlacement();
		}
		return adView;
	}

	private void loadNextPlacement() {
		// Example with [a,b,c]: requestCount 1 becomes 2, giving c. If that equals the name just
		// served, a random index from 2 to 3 is drawn and wrapped, giving c or a.
		String nextPlacement = placements.get(++requestCount % placements.size());
		if (nextPlacement.equals(placementName)) {
			int i = placements.size();
			i = randomIndex(requestCount % placements.size(), i);
			nextPlacement = placements.get(i % placements.size());
		}
		AdLog.log(logger, getLogTag(), "Loading nextPlacement " + nextPlacement);
		loadPlacement(nextPlacement);
	}

	void destroyCached() {
		if (adView != null) {
			AdLog.log(logger, getLogTag(), "destroying cached placement " + placementName);
			adView.destroy();
			adView = null;
		}
		requestCount = 0;
	}

	BlendAdViewInternal getView(String placementName) {
		if (!AdSdk.getInstance().isAdsEnabled()) {
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
			return null;
		}
		if (adView == null) {
			loadPlacement(placementName);
			return consumeView(placementName);
		}
		return consumeView(placementName);
	}

	void loadPlacement(String placementName) {
		if (adView == null) {
			// The lock is on the class, so it is shared by every cache instance. The second null
			// check stops two threads from both creating a view.
			synchronized (BaseAdCache.class) {
				if (adView == null) {
					adView = new BlendAdViewInternal(this.context, placementName, getAdType());
					adView.loadAndPause();
				}
			}
		}
		// The name is updated even when an existing view is kept, so it can differ from the
		// placement that view was loaded for.
		this.placementName = placementName;
	}

	void pauseCached() {
		if (adView != null) {
			AdLog.log(logger, getLogTag(), "pausing cached placement " + placementName);
			adView.pause();
		}
	}

	/**
	 * Both bounds are inclusive, so max itself can be returned. The caller wraps the result with a
	 * modulo.
	 */
	private int randomIndex(int min, int max) {
		return random.nextInt((max - min) + 1) + min;
	}
}
