/*
 * Runs an Android Looper on its own thread and takes Runnables through the Executor interface.
 * run() prepares the looper, builds a Handler that forwards messages to onMessage, and releases
 * readyLatch before looping. post and postDelayed wait on that latch, so tasks submitted right
 * after construction are queued on this thread once the handler exists. Subclasses override
 * onMessage to handle Messages.
 */
package com.ixnenex.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.error.DebugLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class LooperThread extends Thread implements Executor {
    /**
     * Written on the looper thread and read by posting threads; volatile makes the write visible
     * to them.
     */
    private volatile Handler handler = null;
    private CountDownLatch readyLatch = new CountDownLatch(1);
    private long lastPostTime;

    /**
     * Numbers the instances in construction order, starting from 0.
     */
    private static int threadCount = 0;
    public final int threadId;

    @Override
    public void run() {

        Looper.prepare();
        final LooperThread thread = this;

        this.handler = new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                return thread.handleMessage(message);
            }
        });

        readyLatch.countDown();

        Looper.loop();

    }

    private boolean handleMessage(Message msg) {
        this.onMessage(msg);
        // Returning true marks the message as handled, so the Handler does not fall back to its
        // own handleMessage.
        return true;
    }

    public void onMessage(Message msg) {

    }

    public boolean post(Runnable runnable) {
        // Set by post and so by execute; direct postDelayed calls do not update it.
        this.lastPostTime = SystemClock.elapsedRealtime();
        return this.postDelayed(runnable, 0);
    }

    @Override
    public void execute(Runnable runnable) {
        post(runnable);
    }

    /**
     * Blocks until run() has created the handler. A thread built with start=false must be started
     * first, or this call waits indefinitely.
     */
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Wait until the looper thread has created its handler
        try {
            this.readyLatch.await();
        } catch (Exception exception) {
            DebugLog.logError(exception);
        }
        if (delayMillis <= 0)
            return this.handler.post(runnable);
        return this.handler.postDelayed(runnable, delayMillis);

    }

    public LooperThread(String name) {
        this(name, true);
    }

    /**
     * Starts the thread by default; pass false to delay start() until the caller is ready.
     */
    public LooperThread(String name, boolean start) {
        super();
        this.threadId = LooperThread.threadCount++;
        this.setName(name);
        if (start)
            this.start();
    }
}
