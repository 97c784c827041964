// Stand-in for Amazon Publisher Services (not served): MRAID rendering policy.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
