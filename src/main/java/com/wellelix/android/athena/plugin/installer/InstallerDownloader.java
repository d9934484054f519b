package com.wellelix.android.athena.plugin.installer;

import android.util.Log;

import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * This class implements a simple file downloader
 */
class InstallerDownloader
{
	/**
	 * This class represents the download state
	 */
	public static class DownloadState
	{
		private boolean active   = false;
		private String  url      = null;
		private String  location = null;
		private Object  tag      = null;
		private Exception error  = null;

		/**
		 * Constructs a new download state
		 */
		public DownloadState()
		{
			// do nothing
		}

		/**
		 * Constructs a new download state from the specified state
		 */
		public DownloadState(DownloadState state)
		{
			if (state == null)
				throw new NullPointerException();

			this.active = state.active;
			this.url = state.url;
			this.location = state.location;
			this.tag = state.tag;
			this.error = state.error;
		}

		/**
		 * Indicates whether the download is active
		 */
		public boolean isActive()
		{
			return this.active;
		}

		/**
		 * Obtains the download's URL
		 */
		public String getUrl()
		{
			return this.url;
		}

		/**
		 * Obtains the download's location
		 */
		public String getLocation()
		{
			return this.location;
		}

		/**
		 * Obtains the download's cookie
		 */
		public Object getTag()
		{
			return this.tag;
		}

		/**
		 * Obtains the last download exception
		 */
		public Exception getError()
		{
			return this.error;
		}

		/**
		 * Modifies the active state
		 */
		public void setActive(boolean active)
		{
			this.active = active;
		}

		/**
		 * Modifies the download url
		 */
		public void setUrl(String url)
		{
			this.url = url;
		}

		/**
		 * Modifies the download location
		 */
		public void setLocation(String location)
		{
			this.location = location;
		}

		/**
		 * Modifies the download cookie
		 */
		public void setTag(Object tag)
		{
			this.tag = tag;
		}

		/**
		 * Modifies the last download exception
		 */
		public void setError(Exception error)
		{
			this.error = error;
		}
	}

	/**
	 * This interface must be implemented by callers that wish to be notified
	 * of status updates by the downloader
	 */
	public static interface DownloadListener
	{
		/**
		 * Called when the download finishes whether it was successful or not
		 * (use getState().getError() in the downloader to check the error)
		 */
		public void onFinished(InstallerDownloader downloader);
	}

	private class DownloadThread extends Thread
	{
		public DownloadThread()
		{
			super("Installer-Download");

			try
			{
				// One step below the caller's priority, clamped to the valid range.
				int priority = Thread.currentThread().getPriority() - 1;
				if (priority < Thread.MIN_PRIORITY)
					priority = Thread.MIN_PRIORITY;

				if (priority > Thread.MAX_PRIORITY)
					priority = Thread.MAX_PRIORITY;

				this.setPriority(priority);
			}
			catch (Exception ex) {
				Log.d("EXAMPLECORP MDM: InstallerDownload",ex.getMessage());
				ex.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			InstallerDownloader.this.downloadWithRetries();
		}
	}

	private AgentContext connector = null;
	private DownloadListener listener = null;
	private DownloadState state = null;
	private DownloadThread thread = null;

	/**
	 * Constructs a new downloader
	 */
	public InstallerDownloader(AgentContext connector, DownloadListener listener)
	{
		if (connector == null)
			throw new NullPointerException();

		if (listener == null)
			throw new NullPointerException();

		this.connector = connector;
		this.listener = listener;
		this.state = new DownloadState();
		this.thread = new DownloadThread();
	}

	/**
	 * Starts this downloader with the specified URL and location
	 */
	public synchronized void start(String url, String location, Object tag)
	{
		if (url == null)
			throw new NullPointerException();

		if (location == null)
			throw new NullPointerException();

		// A second start call throws, because a Thread cannot be restarted.
		if (this.thread.getState() != Thread.State.NEW)
			throw new IllegalStateException();

		this.state.setActive(true);
		this.state.setUrl(url);
		this.state.setLocation(location);
		this.state.setTag(tag);
		this.thread.start();
	}

	/**
	 * Cancels this downloader. Once cancelled, the listener's onFinished
	 * is no longer called
	 */
	public synchronized void cancel()
	{
		// The worker checks this flag before each buffer and aborts. Its final step notifies the
		// listener only while the flag is still set, so a cancelled download never reports.
		this.state.setActive(false);
	}

	/**
	 * Obtains the current state of this downloader
	 */
	public synchronized DownloadState getState()
	{
		// Returns a copy so that callers read a consistent snapshot without holding the lock.
		return new DownloadState(this.state);
	}

	private void downloadWithRetries()
	{
		try
		{
			int tries = 0;
			// At most three attempts, 5 s apart, and only while Utilities.unmanaging is false. When
			// it is true, no attempt is made and the listener is not called.
			while (tries < 3 && Utilities.unmanaging == false)
			{
				tries++;

				try
				{
					this.downloadOnce();
					break;
				}
				catch (IOException ex)
				{
					synchronized (this)
					{
						if (this.state.isActive() == false)
							break;
					}

					// The third IOException is passed to the outer catch, which records it as the
					// state's error. Any other exception, such as an interrupted sleep, is
					// recorded without a retry.
					if (tries >= 3)
						throw ex;

					Thread.sleep(5000);
				}
			}
		}
		catch (Exception ex)
		{
			synchronized (this)
			{
				this.state.setError(ex);
			}
		}
		finally
		{
			synchronized (this)
			{
				if (Utilities.unmanaging == false && this.state.isActive())
					this.listener.onFinished(this);

				this.state.setActive(false);
			}
		}
	}

	private void downloadOnce() throws IOException
	{
		RandomAccessFile file = null;
		HttpURLConnection connection = null;
		InputStream stream = null;

		try
		{
			synchronized (this)
			{
				if (this.state.isActive() == false)
					throw new IOException("Cancelled");
			}

			// "rw" creates the file if it is absent and keeps earlier bytes so that the download
			// can resume.
			file = new RandomAccessFile(this.state.getLocation(), "rw");
			connection = (HttpURLConnection)this.connector.openConnection(this.state.getUrl());

			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);

			// Resumes from the current size, e.g. with 4096 bytes already on disk it requests
			// "bytes=4096-".
			if (file.length() > 0)
				connection.setRequestProperty("Range", "bytes=" + file.length() + "-");

			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK)
			{
				// A 200 response carries the whole file, so any partial data is discarded.
				file.setLength(0);
			}
			else if (code == HttpURLConnection.HTTP_PARTIAL)
			{
				// OK
			}
			else
			{
				// 416: requested range not satisfiable
				if (code == 416)
					file.setLength(0);

				throw new IOException(code + " " + connection.getResponseMessage());
			}

			// Writes append after any data kept by a 206 response.
			file.seek(file.length());
			stream = connection.getInputStream();

			byte[] buffer = new byte[8192];

			while (true)
			{
				synchronized (this)
				{
					if (this.state.isActive() == false)
						throw new IOException("Cancelled");
				}

				int read = stream.read(buffer);
				if (read <= 0)
					break;

				file.write(buffer, 0, read);
			}
		}
		finally
		{
			// Each close is guarded separately, so a resource that is null or fails to close does
			// not stop the others from being released.
			try
			{
				stream.close();
			}
			catch (Exception ex)
			{
				// do nothing
			}

			try
			{
				connection.disconnect();
			}
			catch (Exception ex)
			{
				// do nothing
			}

			try
			{
				file.close();
			}
			catch (Exception ex)
			{
				// do nothing
			}
		}
	}
}
