package com.ixnenex.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads for work that must stay off the main thread. chatQueue and globalQueue run
 * their tasks one at a time, in order; executor, instance and background share a pool.
 */
public class AsyncRunner {

    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public static final ExecutorService instance = executor;
    public static final ExecutorService background = executor;
    public static final ExecutorService chatQueue = Executors.newSingleThreadExecutor();
    public static final Handler globalQueue = createQueue("globalQueue");

    private static Handler createQueue(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
