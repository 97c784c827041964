// Stand-in for the HMS Core SDK (not served): completes a task with a result or a failure.
package com.huawei.hmf.tasks;

public class TaskCompletionSource<TResult> {
    private Task<TResult> task;

    public void setResult(TResult result) {
        task = Tasks.fromResult(result);
    }

    public void setException(Exception e) {
        task = Tasks.fromException(e);
    }
}
