// Stand-in for Huawei HMF tasks (not served).
package com.huawei.hmf.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
