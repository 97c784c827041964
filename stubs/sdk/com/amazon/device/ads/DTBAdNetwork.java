// Stand-in for Amazon Publisher Services (not served): the primary ad server.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    GOOGLE_AD_MANAGER
}
