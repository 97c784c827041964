// Stand-in for the HMS Core SDK (not served): a map data copyright request.
package com.huawei.hms.maps.provider.client.copyright.dto;

public class CopyrightRequestDTO {
}
