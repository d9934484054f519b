package com.wellelix.android.athena.host;

class WorkerThread2 extends Thread
{
	final HostManager manager;
	/**
	 * Runs manager.runLoop() on its own named thread.
	 */
	WorkerThread2(HostManager manager, String threadName)
	{
		super(threadName);
		this.manager = manager;
	}

	@Override
	public void run() { this.manager.runLoop(); }
}
