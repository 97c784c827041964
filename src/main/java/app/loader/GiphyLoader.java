/*
 * Pages through trending or search GIF results from the Giphy API and accumulates them. reset and
 * search call cancel to zero the paging state, then call fetchPage. fetchPage sets the loading
 * flag and issues an HTTP GET built by buildUrl. onResponse parses the page, appends unseen image
 * entries to data and urlCache, and notifies the listener. loadMore moves offset to the count
 * received so far while totalCount says more exist.
 */
package app.loader;

import app.image.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;

import app.json.JsonUtils;

public class GiphyLoader extends app.loader.DataLoader {

    /**
     * While true, fetchPage returns without requesting. onResponse resets it, and so do cancel and
     * clear.
     */
    protected boolean loading;
    protected int loadedCount;
    /**
     * Holds total_count from the last response's pagination; loadMore stops once loadedCount
     * reaches it.
     */
    protected int totalCount;
    protected int offset;
    protected int limit;

    protected String query;
    protected String baseUrl;

    /**
     * Maps each added image url to its entry, so a url repeated across pages enters data only
     * once.
     */
    public org.json.JSONObject urlCache;

    @Override
    public void cancel() {
        super.cancel();

        if(request != null) {
            request.cancel();
            request = null;
        }

        // Resets to the first page of 15 results and replaces data and urlCache with empty
        // objects, dropping earlier results; totalCount is kept.
        offset 	= 0;
        limit 	= 15;
        loadedCount = 0;
        loading 	= false;

        data 	= new org.json.JSONArray();
        urlCache = new org.json.JSONObject();
    }

    @Override
    public void clear() {
        super.clear();

        // Also drops the endpoint and query, so the next buildUrl falls back to the trending
        // endpoint. Unlike cancel, this leaves data null and leaves urlCache, offset and limit
        // unchanged.
        baseUrl = null;
        query 	= null;

        if(request != null) {
            request.cancel();
            request = null;
        }

        loading 	= false;
        loadedCount = 0;
        totalCount 	= 0;
    }

    @Override
    public void load() {
    }

    /**
     * Requests the current page unless one is already loading
     */
    protected void fetchPage() {
        if(loading) return;

        if(request != null) {
            request.cancel();
            request = null;
        }

        loading = true;

        request = HttpClient.get(buildUrl(), null, (html) -> onResponse(html));
    }

    /**
     * Builds the request url from base url, query, limit and offset
     */
    protected String buildUrl() {
        if(baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://api.giphy.com/v1/gifs/trending";
        }

        // Setting the gochat.giphy.url system property swaps the API host for the given one while
        // keeping the path.
        String giphyHost = System.getProperty("gochat.giphy.url");
        if (giphyHost != null) baseUrl = baseUrl.replace("https://api.giphy.com", giphyHost);

        String key 		= ThemeHelper.defaultKey;
        String limit 	= String.valueOf(this.limit);
        String offset 	= String.valueOf(this.offset);

        String url = baseUrl.concat("?api_key=").concat(key);

        // For example, the query "cat dog" is sent as q=cat+dog, because URLEncoder encodes spaces
        // as plus signs.
        if(query != null && !query.isEmpty()) {
            // The query is URL encoded before it is appended.
            try {
                url += "&q=" + java.net.URLEncoder.encode(query, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                url += "&q=" + query;
            }
        }

        return url + "&limit=" + limit
                + "&rating=" + "G"
                + "&offset=" + offset;
    }

    /**
     *
     * @param json
     */
    private void onResponse(String json) {
        this.request = null;

        JSONArray list 	= new JSONArray();

        // An unparseable body resets loading and sends serviceDidFinishLoading instead of
        // serviceDataUpdate, leaving data unchanged.
        JSONObject result = JsonUtils.parseJsonObject(json);
        if(result == null) {
            GiphyLoader.this.loading = false;
            if(GiphyLoader.this.listener != null) {
                GiphyLoader.this.listener.serviceDidFinishLoading();
            }
            return;
        }

        if(result.has("pagination")) {
            JSONObject pager = result.optJSONObject("pagination");
            if(pager.has("total_count")) {
                totalCount = pager.optInt("total_count");
            }
        }

        if(result.has("data")) {
            JSONArray gifs = result.optJSONArray("data");
            if(gifs != null && gifs.length() > 0) {
                // loadedCount grows by the full page size before filtering, so skipped entries
                // still advance the next offset. For example, 15 items with 3 lacking images still
                // move the offset by 15.
                loadedCount += gifs.length();
                for(int i=0; i<gifs.length(); i++) {
                    JSONObject gif = gifs.optJSONObject(i);
                    if(gif.has("images") && gif.has("id") && gif.has("type")) {
                        JSONObject images = gif.optJSONObject("images");
                        if(images.has("fixed_height_downsampled")) {
                            JSONObject item = images.optJSONObject("fixed_height_downsampled");
                            if(item.has("url")) {
                                // Add image
                                String url = item.optString("url");
                                list.put(url);

                                if(!this.urlCache.has(url)) {
                                    JSONObject gifEntry = new JSONObject();
                                    // The entry name is the id, then ".", then the type; id abc
                                    // with type gif gives abc.gif.
                                    JsonUtils.putString(gifEntry, "name", gif.optString("id").concat(".").concat(gif.optString("type")));
                                    JsonUtils.putString(gifEntry, "url", url);
                                    this.data.put(gifEntry);
                                    JsonUtils.putJsonObject(urlCache, url, gifEntry);
                                }
                            }
                        }
                    }
                }
            }
        }

        // serviceDataUpdate fires before loading is cleared, so a loadMore called from inside the
        // listener returns without fetching.
        if(GiphyLoader.this.listener != null) {
            GiphyLoader.this.listener.serviceDataUpdate();
        }

        GiphyLoader.this.loading = false;
    }

    /**
     * Clears the results and loads the first page
     */
    public void reset() {
        cancel();
        fetchPage();
    }

    /**
     * Loads the next page if more results are available
     */
    public void loadMore() {
        // Example: totalCount 100 and loadedCount 45 set offset to 45 and fetch. Once loadedCount
        // reaches 100, nothing more is requested.
        if(totalCount > loadedCount) {
            if(loading) return;

            offset = loadedCount;
            fetchPage();
        }
    }

    /**
     *
     * @param query
     */
    public void search(String query) {
        cancel();
        baseUrl = "https://api.giphy.com/v1/gifs/search";
        this.query = query;
        fetchPage();
    }
}
