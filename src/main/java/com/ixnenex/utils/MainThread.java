/*
 * Posts runnables to a Handler bound to the main looper, created once with the singleton, so any
 * thread can schedule main-thread work; every method ignores a null runnable.
 */
package com.ixnenex.utils;

import android.os.Handler;
import android.os.Looper;

public enum MainThread {
    INSTANCE;

    private Handler mHandler;

    MainThread() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void removeCallbacks(Runnable r) {

        if (r == null) {
            return;
        }

        mHandler.removeCallbacks(r);
    }

    public void run(Runnable r) {

        if (r == null) {
            return;
        }

        mHandler.post(r);
    }

    public void runDelayed(Runnable r, long delayMillis) {

        if (r == null) {
            return;
        }

        mHandler.postDelayed(r, delayMillis);
    }
}
