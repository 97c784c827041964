// Stand-in for the HMS Core SDK (not served): one call to an HMS Core API; without HMS Core nothing runs it.
package com.huawei.hms.common.internal;

import com.huawei.hmf.tasks.TaskCompletionSource;

public abstract class AsyncRunner<C, R> {
    private final String uri;
    private final String transactionId;

    protected AsyncRunner(String uri, String json, String transactionId) {
        this.uri = uri;
        this.transactionId = transactionId;
    }

    protected abstract void doExecute(C client, ResponseErrorCode header, String body, TaskCompletionSource<R> task);

    public String getUri() {
        return uri;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
