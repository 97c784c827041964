// Stand-in for the HMS Core SDK (not served): fetches the map data copyright statement; without HMS Core there is none.
package com.huawei.hms.maps.provider.client.copyright;

import com.huawei.hms.maps.provider.client.copyright.dto.CopyrightRequestDTO;
import com.huawei.hms.maps.provider.client.copyright.dto.CopyrightResponseDTO;

public class CopyrightClient {
    public CopyrightResponseDTO requestCopyright(CopyrightRequestDTO request) {
        return new CopyrightResponseDTO();
    }
}
