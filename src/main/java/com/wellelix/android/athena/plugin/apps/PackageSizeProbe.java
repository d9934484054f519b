/*
 * Asks the package manager for a package's storage statistics through a getPackageSizeInfo method
 * found by reflection, then waits for its callback. The constructor looks the method up once.
 * getPackageStats calls it with a fresh observer and blocks until the reply or the timeout,
 * returning null if the call fails, the reply is unsuccessful or the time runs out.
 */
package com.wellelix.android.athena.plugin.apps;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.lang.reflect.Method;

//attempts to use the hidden getPackageSizeInfo() method to read package size

class PackageSizeProbe
{
	private PackageManager packageManager = null;
	private Method sizeInfoMethod = null;

	public PackageSizeProbe(PackageManager packageManager)
	{
		try
		{
			this.packageManager = packageManager;

			Class<?> pmType = packageManager.getClass();
			Class<?>[] paramTypes = new Class<?>[] { String.class, IPackageStatsObserver.class };
			sizeInfoMethod = pmType.getMethod("getPackageSizeInfo", paramTypes);
		}
		catch (Exception ignored)
		{
		}
	}

	public PackageStats getPackageStats(String packageName, long timeoutMs)
	{
		PackageStats packageStats = null;
		try
		{
			StatsObserver observer = new StatsObserver();
			// The lock is taken before the call so a callback on another thread cannot notify
			// before wait starts; that callback blocks until wait releases the lock. A timeout of
			// 0 waits without limit.
			synchronized (observer)
			{
				sizeInfoMethod.invoke(packageManager, packageName, observer);
				observer.wait(timeoutMs);
				packageStats = observer.stats;
			}
		}
		catch (Exception ignored)
		{
		}
		return packageStats;
	}

	private static class StatsObserver
		extends IPackageStatsObserver.Stub
	{
		private PackageStats stats = null;

		@Override
		public void onGetStatsCompleted(PackageStats stats, boolean success)
		{
			synchronized (this)
			{
				if ((stats != null) && success)
				{
					this.stats = new PackageStats(stats);
				}
				notifyAll();
			}
		}
	}
}
