/*
 * Lazily created singleton that owns a background HandlerThread and a task that calls refresh and
 * then reposts itself on that thread's handler. stopRefresh cancels any pending run and calls
 * refresh once on the caller's thread. The start, refresh and event hook methods have empty
 * bodies, and all of them are synchronized on the one instance.
 */
package com.ixnenex.octochat.backend.managers;

import android.os.Handler;
import android.os.HandlerThread;

import com.ixnenex.core.sample.model.Call;
import com.ixnenex.model.Message;

public class PeriodicRefresher {

   private static PeriodicRefresher instance;
   private static final String threadName = "o1";

   private PeriodicRefresher()
   {
      // The thread must be started before getLooper, because getLooper only returns a looper once
      // the thread is running.
      HandlerThread thread = new HandlerThread(threadName);
      thread.start();
      handler = new Handler(thread.getLooper());
   }

   /**
    * The first call creates the instance and its thread. Later calls return that same object.
    */
   public static PeriodicRefresher getInstance()
   {
      if (instance == null)
         instance = new PeriodicRefresher();
      return instance;
   }

   private Handler handler;

   public synchronized void start() {}

   /**
    * Pending runs are removed first, so the final refresh is not followed by another scheduled
    * one.
    */
   public synchronized void stopRefresh()
   {
      if (handler != null)
         handler.removeCallbacks(refreshTask);
      refresh();
   }

   private synchronized void refresh()
   {
   }

   /**
    * The initializer runs before the constructor body, but handler is only read when run()
    * executes, by which time the constructor has assigned it.
    */
   private Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         refresh();
         // Each run schedules the next one, so one post keeps the cycle going until stopRefresh
         // removes it. 600000 ms is 10 × 60 × 1000.
         if (handler != null)
            handler.postDelayed(refreshTask,600000); // every 10 minutes
      }
   };


   public synchronized void onCallUpdate(Call call, String name) {}
   public synchronized void onTyping(String jid) {}
   public synchronized void onPresence(String jid) {}
   public synchronized void onMessageUpdate(Message msg, String type, String changes) {}
}
