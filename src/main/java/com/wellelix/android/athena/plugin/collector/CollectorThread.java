/*
 * Named thread whose run makes one collector.runCycle call and then ends.
 */
package com.wellelix.android.athena.plugin.collector;

class CollectorThread
	extends Thread
{
	final Collector collector;

	CollectorThread(Collector collector, String name)
	{
		super(name);
		this.collector = collector;
	}

	@Override
	public void run()
	{
		collector.runCycle();
	}
}
