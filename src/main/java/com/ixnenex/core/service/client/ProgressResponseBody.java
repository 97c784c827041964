/*
 * Wraps an OkHttp response body so that every read from its source is reported to a listener with
 * the target buffer, the bytes just read, the declared length and a done flag. Content type and
 * length are delegated to the wrapped body. The counting source is built on the first call to
 * source() and cached.
 */
package com.ixnenex.core.service.client;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    public interface ReadProgressListener {
        void onRead(Buffer buffer, long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody body;
    private final ReadProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, ReadProgressListener progressListener) {
        this.body = body;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and reused, so every caller reads through the same counter; a second wrapper
        // would start its own total at zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {

            long totalRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long readCount = super.read(sink, byteCount);
                // An end-of-stream result of -1 adds nothing to the total. done is true at end of
                // stream or once the total equals the declared length, for example 1000 of 1000
                // bytes. When the length is unknown (-1), only end of stream sets it.
                totalRead += readCount != -1 ? readCount : 0;
                long bodyLength = body.contentLength();
                progressListener.onRead(sink, readCount, body.contentLength(), readCount == -1 || totalRead == bodyLength);
                return readCount;
            }
        };
    }
}
