// Stand-in for the HMS Core SDK (not served): a map service request.
package com.huawei.hms.maps.foundation.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ClientRequest<T> {
    private final String url;
    private final T body;
    private final Map<String, String> queryParams = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();

    public ClientRequest(String url, T body) {
        this.url = url;
        this.body = body;
    }

    public void addQueryParam(String name, String value) {
        queryParams.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public URL getUrl() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
