// Stand-in for the HMS Core SDK (not served): HMS Core's usage log; without HMS Core nothing is sent.
package com.huawei.hms.maps.provider.logpush;

import com.huawei.hms.maps.provider.logpush.dto.ClickEventLog;

public final class LogPushManager {
    private LogPushManager() {
    }

    public static void push(ClickEventLog log) {
    }
}
