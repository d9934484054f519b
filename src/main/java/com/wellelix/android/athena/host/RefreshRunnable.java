/*
 * Clears the task's pending handler under the manager lock, then restarts the manager unless its
 * thread is already null.
 */
package com.wellelix.android.athena.host;

class RefreshRunnable implements Runnable
{
	final HostManager.EventReceiver task;
	RefreshRunnable(HostManager.EventReceiver task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		synchronized (this.task.manager.lock) {
			this.task.handler = null;
			if (this.task.manager.thread == null) return;
		}
		// start is called outside the synchronized block, after the lock has been released.
		this.task.manager.start(false);
	}
}
