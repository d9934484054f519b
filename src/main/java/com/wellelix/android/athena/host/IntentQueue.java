package com.wellelix.android.athena.host;

import android.content.Intent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Thread-safe intent queue.
 * 
 */
class IntentQueue {

  private static IntentQueue instance = null;

  /**
   * Bounded at 100 intents; enqueue evicts the oldest entry rather than blocking the caller.
   */
  private final ArrayBlockingQueue<Intent> queue = new ArrayBlockingQueue<Intent>(100);

  private IntentQueue() {
  }

  /**
   * Enqueues a copy of the intent, dropping the oldest one if the queue is full.
   * 
   * @param in Enqueue.
   */
  public void enqueue(Intent in) {
    if (in != null) {
      // Keep the poll/offer pair atomic.
      synchronized (queue) {
        in = new Intent(in);
        // The copy above keeps later changes by the sender out of the queue; when full, the oldest
        // entry goes so the newest always fits.
        if (queue.offer(in) == false) {
          queue.poll();
          queue.offer(in);
        }
      }
    }
  }

  /**
   * Blocks until an intent is available.
   * 
   * @return Dequeued
   * @throws InterruptedException if wait interrupted.
   */
  public Intent dequeue() throws InterruptedException {
    // Not under the queue monitor, so a consumer blocked here never stalls enqueue.
    return queue.take();
  }

  /**
   * @return Return the singleton.
   */
  public static synchronized IntentQueue getInstance() {
    if (instance == null) {
      instance = new IntentQueue();
    }

    return instance;
  }
}
