// Stand-in for the HMS Core SDK (not served): a map data copyright reply.
package com.huawei.hms.maps.provider.client.copyright.dto;

public class CopyrightResponseDTO {
    private String responseString;

    public String getResponseString() {
        return responseString;
    }
}
