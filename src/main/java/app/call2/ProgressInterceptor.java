/*
 * OkHttp network interceptor that swaps each response body for a ProgressResponseBody, reporting
 * to a new ProgressBodyListener that reads the task and output stream stored here.
 */
package app.call2;

import com.ixnenex.core.service.client.ProgressResponseBody;

import java.io.BufferedOutputStream;
import java.io.IOException;

import okhttp3.Interceptor;

class ProgressInterceptor implements Interceptor {
    final FileDownloader.DownloadTask downloadTask;
    final java.io.BufferedOutputStream outputStream;

    /**
     * ProgressBodyListener reads both fields directly to report progress and write bytes.
     */
    ProgressInterceptor(FileDownloader.DownloadTask subscriber, BufferedOutputStream out) {
        this.downloadTask = subscriber;
        this.outputStream = out;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        okhttp3.Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(),
                        new ProgressBodyListener(this)))
                .build();
    }
}
