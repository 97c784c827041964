package com.ixnenex.ui.models;

import java.net.URL;

/**
 * Holds a URL that is null until setUrl is called.
 */
public class S3TaskResult {
    private URL uri = null;

    /**
     * Gets url.
     *
     * @return the url
     */
    public URL getUrl() {
        return uri;
    }

    /**
     * Sets url.
     *
     * @param url File url
     */
    public void setUrl(URL url) {
        this.uri = url;
    }
}
