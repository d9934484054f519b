package com.lanretro.symatk;

/**
 * Defines callback functions for an observer to be notified when the
 * download completes or fails.
 */
public interface DownloaderCallback {
	/**
	 * Downloader update signatures progress.
	 *
	 * @param percent
	 *            progress percent information.
	 */
	void onDownloaderProgress(final int percent);

	/**
	 * Downloader succeeded.
	 *
	 * @param downloader
	 *            instance of the downloader that is associated with this
	 *            callback.
	 * @param patched
	 *            result to tell if downloaded signature patched.
	 */
	void onDownloaderSucceeded(final Downloader downloader, final boolean patched);

	/**
	 * Downloader failed.
	 *
	 * @param downloader
	 *            instance of the downloader that is associated with this
	 *            callback.
	 */
	void onDownloaderFailed(final Downloader downloader);
}
