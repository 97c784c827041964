/*
 * Read access to cached A9 bids and Amazon ad settings, plus a way to return a used bid.
 */
package ads.a9.cache;

import com.inmobi.blend.ads.model.AdsConfigModel;

import java.util.List;
import java.util.Map;

public interface A9CacheApi {
    void releaseBid(A9Bid<Map<String, List<String>>> bid);

    A9Bid getBid(String slotId);

    AdsConfigModel.AmazonAdsConfigBean getConfig();
}
