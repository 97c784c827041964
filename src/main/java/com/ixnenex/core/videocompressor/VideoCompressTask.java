/*
 * Runs a video compression in the background through AsyncTask and relays start, progress and the
 * boolean result to an optional listener on the UI thread. params[0] and params[1] become the
 * first two compress arguments. Quality and the two flags are read from the protected fields,
 * which must be set before execute.
 */
package com.ixnenex.core.videocompressor;

import android.os.AsyncTask;

import compressor.VideoCompressListener;

public class VideoCompressTask extends AsyncTask<String, Float, Boolean> {

    protected VideoCompressListener listener;
    protected int quality;
    protected boolean isMinBitRateEnabled;
    protected boolean keepOriginalResolution;

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(listener != null) {
            // true calls onSuccess and false calls onFailure; with no listener the result is
            // discarded.
            if(aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        if(listener != null) {
            // Only the first value is forwarded, and each publishProgress call in this class
            // passes a single float.
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Progress from VideoController is passed to publishProgress, which delivers it to
        // onProgressUpdate on the UI thread.
        return VideoController.getInstance().compress(params[0], params[1], quality, isMinBitRateEnabled, keepOriginalResolution,
                new VideoController.VideoProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        publishProgress(progress);
                    }
                });
    }
}
