/*
 * Streams a file as an OkHttp request body, copying it into the sink in fixed-size chunks and
 * reporting the running byte total to a listener after each chunk is flushed. The declared content
 * type comes from the given media type string, and the length comes from the file's size on disk.
 */
package com.ixnenex.core.service.client;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import app.error.DebugLog;

public class ProgressRequestBody extends RequestBody {

    private final File file;
    private final String mediaType;
    private final WriteProgressListener listener;
    /**
     * Static, so the four-argument constructor changes the chunk size for every instance,
     * including ones built earlier. The default is 2048 bytes.
     */
    private static int chunkSize = 2 * 1024;


    public ProgressRequestBody(File file, String mediaType, WriteProgressListener listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    public ProgressRequestBody(File file, String mediaType, int chunkSize, WriteProgressListener listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
        ProgressRequestBody.chunkSize = chunkSize;
    }




    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    public void closeSource() {
        try {
            Util.closeQuietly(Okio.source(file));
        } catch (NoClassDefFoundError | Exception e) {
            DebugLog.logError(e);
        }
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;

            // Each pass moves at most chunkSize bytes into the sink's buffer, and read returns -1
            // at end of file. For example, a 5000-byte file with 2048-byte chunks reports 2048,
            // 4096 and then 5000, each only after that chunk has been flushed.
            while ((read = source.read(sink.buffer(), chunkSize)) != -1) {
                total += read;
                sink.flush();
                this.listener.onWrite(total);
            }
        } finally {
            // Closes the file source whether the copy finished or threw. Errors raised while
            // closing are only logged, so they do not replace an exception from the copy loop.
            try {
                Util.closeQuietly(source);
            } catch (NoClassDefFoundError | Exception e) {
               DebugLog.logError(e);
            }
        }
    }

    public interface WriteProgressListener {
        void onWrite(long bytesWritten);
    }
}
