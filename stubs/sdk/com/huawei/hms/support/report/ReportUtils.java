// Stand-in for the HMS Core SDK (not served): HMS Core's analytics report; without HMS Core nothing is sent.
package com.huawei.hms.support.report;

import android.content.Context;

public final class ReportUtils {
    private ReportUtils() {
    }

    public static void report(Context context, String uri, String transactionId, int statusCode, int errorCode) {
    }
}
