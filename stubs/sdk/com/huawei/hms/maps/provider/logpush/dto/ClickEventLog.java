// Stand-in for the HMS Core SDK (not served): a click on the map's copyright marks.
package com.huawei.hms.maps.provider.logpush.dto;

public class ClickEventLog {
    private String location;
    private String action;
    private String result;
    private String service;
    private String sdkVersion;
    private String appId;
    private long timestamp;

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
