// Stand-in for the HMS Core SDK (not served): whether the copyright statement is fetched as HTML; without HMS Core it is not.
package com.huawei.hms.maps.foundation.utils;

public final class StatementConfig {
    private StatementConfig() {
    }

    public static boolean isHtmlRequestEnabled() {
        return false;
    }
}
