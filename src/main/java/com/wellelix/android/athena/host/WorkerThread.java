/*
 * Thread whose run simply executes the given C2dmWorker's loop until that loop returns.
 */
package com.wellelix.android.athena.host;

/**
 * Runs the C2dmWorker loop.
 */
class WorkerThread extends Thread {
  final C2dmWorker worker;
  
  WorkerThread(C2dmWorker w, String name) {
    super(name);
    worker = w;
  }

  @Override
  public void run() {
    worker.loop();
  }
}
