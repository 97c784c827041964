/*
 * Receives read notifications from ProgressResponseBody for a DownloadTask. While reading it
 * forwards byte counts to the task's callback, and on the final notification copies the buffered
 * bytes to the interceptor's output stream and reports the saved path. All shared state is reached
 * through the ProgressInterceptor it was built with.
 */
package app.call2;

import com.ixnenex.core.service.client.ProgressResponseBody;

import java.io.IOException;
import java.util.Date;

import okio.Buffer;

import app.error.DebugLog;
import app.service.message.ResultCodes;

class ProgressBodyListener implements ProgressResponseBody.ReadProgressListener {
    final ProgressInterceptor interceptor;
    private boolean firstChunk;

    ProgressBodyListener(ProgressInterceptor interceptorRef) {
        this.interceptor = interceptorRef;
    }

    @Override
    public void onRead(Buffer source, long bytesRead, long contentLength, boolean done) {
        if (done) {
            System.out.println("completed");
            try {
                // Okio's copyTo copies the buffer into the stream without consuming it.
                source.copyTo(interceptor.outputStream);
            } catch (IOException error) {
                DebugLog.logError(error);
                if(interceptor.downloadTask.callback != null){
                    interceptor.downloadTask.callback.onStatusChanged(interceptor.downloadTask.downloadId, ResultCodes.negOne);
                }
                return;
            }
            Date completionTime = new Date();
            long timeDifferenceMilliSeconds = completionTime.getTime() - interceptor.downloadTask.startTime.getTime() ;
            //Print the value using System.out.println in a simplified format
            System.out.println("Download time in milliSeconds is= " + timeDifferenceMilliSeconds);
            if(interceptor.downloadTask.callback != null){
                // Success is reported with a null id, not with downloadId.
                interceptor.downloadTask.callback.onNameChanged(null, interceptor.downloadTask.targetFile.getAbsolutePath());
            }
        } else {
            if (firstChunk) {
                firstChunk = false;
                if (contentLength == -1) {
                    System.out.println("content-length: unknown");
                } else {
                    System.out.format("content-length: %d\n", contentLength);
                }
            }
            if (contentLength != -1) {
                // 512 of 2048 bytes prints 25%; the callback gets int casts, so lengths above
                // Integer.MAX_VALUE wrap around.
                System.out.format("%d%% done\n", (100 * bytesRead) / contentLength);
                if(interceptor.downloadTask.callback != null){
                    interceptor.downloadTask.callback.onRangeUpdated(interceptor.downloadTask.downloadId, (int)bytesRead, (int)contentLength);
                }
            }
        }
    }
}
