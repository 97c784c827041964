// Stand-in for Huawei HMS ML scan (not served): without HMS Core every analysis fails.
package com.huawei.hms.ml.scan;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.List;

public class HmsScanAnalyzer {
    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
    }

    public Task<List<HmsScan>> analyzInAsyn(MLFrame frame) {
        return ApiException.unavailable();
    }
}
