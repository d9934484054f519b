/*
 * Runs nothing but the manager's runLoop on a dedicated named thread, which ends when that loop
 * returns.
 */
package com.wellelix.android.athena.host;

class HostManagerThread extends Thread
{
	final HostManager manager;
	/**
	 * Runs manager.runLoop() on its own named thread.
	 */
	HostManagerThread(HostManager manager, String threadName)
	{
		super(threadName);
		this.manager = manager;
	}

	@Override
	public void run() { this.manager.runLoop(); }
}
