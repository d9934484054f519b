/*
 * Initializes the shared stapler object on an executor thread and reports back to the thread that
 * created the task. The constructor binds CallbackHandler to the caller's Looper, doTask
 * initializes the object under its lock if needed and posts message 0, and the handler then calls
 * onScannerInitializeCompleted. The completion message is sent even when the object was already
 * initialized.
 */
package com.lanretro.symatk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanretro.logging.Logger;

/**
 * Task to initialize the stapler
 */
class InitializeStaplerTask extends RunnableTask {
	private StaplerWrapper stapler = null;
	private CallbackHandler handler = null;
	private ScannerInitializeCallback callback = null;
	
	
	public InitializeStaplerTask(Context context, StaplerWrapper stapler, ScannerInitializeCallback callback) {
		super(RunnableTask.TaskCategory.SingleTask);
		this.stapler = stapler;
		this.callback = callback;
		
		// Looper.myLooper() is taken in the constructor, so the task must be created on a thread
		// with a Looper; Scanner.initialize calls SymATK.ensureLooperPresent before building it.
		handler = new CallbackHandler(Looper.myLooper());
	}
	
	@Override
	protected void doTask() {
		// Initialize stapler library
		synchronized(stapler)
		{
			// The lock keeps two tasks from initializing the same object together; an object that
			// is already initialized is left as it is.
			if (!stapler.isInitialized()) {
				stapler.initializeStapler();
			}
			
			// Return initialization result
			Message message = handler.obtainMessage(0);
			handler.sendMessage(message);
		}
	}
	
	class CallbackHandler extends Handler
	{
		public CallbackHandler(Looper loop)
		{
			super(loop);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				if (callback != null) {
					callback.onScannerInitializeCompleted();
				}
				break;
			default:
				// Not supported message type
				Logger.debug("SymATK", "Unsupported message type");
				super.handleMessage(msg);
			}
		}
	}
}
