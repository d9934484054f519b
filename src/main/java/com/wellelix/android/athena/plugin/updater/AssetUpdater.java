package com.wellelix.android.athena.plugin.updater;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Process;
import android.util.Log;

import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.CancelFlag;
import com.wellelix.android.athena.agent.ChunkedOutputStream;
import com.wellelix.android.athena.agent.FileDataProtector;
import com.wellelix.android.athena.agent.LogScope;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;
import com.wellelix.android.athena.host.FeedbackSender;
import com.wellelix.android.athena.mdmadmin.DevicePolicyHelper;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;
import com.wellelix.android.athena.plugin.host.SandboxInventoryDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Hashtable;
import java.util.List;

class AssetUpdater {
	/**
	 * The <code>AgentContext</code> instance for this <code>AssetUpdater</code>.
	 */
	private AgentContext settings = null;
	/**
	 * The <code>UpdaterSettings</code> instance for this <code>AssetUpdater</code>.
	 */
	private UpdaterSettings source = null;
	/**
	 * The <code>Context</code> instance for this <code>AssetUpdater</code>.
	 */
	private Context context = null;
	/**
	 * The source URL to retrieve assets from.
	 */
	private String sourceUrl = null;
	/**
	 * The feedback URL to report events to.
	 */
	private String feedbackUrl = null;
	/**
	 * The latch for this <code>AssetUpdater</code>.
	 */
	private CancelFlag sleepLatch = null;

	/**
	 * Creates a new <code>AssetUpdater</code> with the specified <code>AgentContext</code> and
	 * <code>UpdaterSettings</code> instances.
	 * 
	 * @param settings the <code>AgentContext</code> instance for the new
	 *            <code>AssetUpdater</code>.
	 * @param source the <code>UpdaterSettings</code> instance for the new
	 *            <code>AssetUpdater</code>.
	 */
	public AssetUpdater(AgentContext settings,
			UpdaterSettings source) {
		if (settings == null)
			throw new NullPointerException();
		if (source == null)
			throw new NullPointerException();
		this.settings = settings;
		this.source = source;
		context = this.settings.getContext();
		sourceUrl = this.source.getOptions().getServerUrl();
		feedbackUrl = this.source.getOptions().getFeedbackUrl();
		sleepLatch = new CancelFlag();
		new UpdaterThread(this, "Updater").start();
	}

	/**
	 * Signals the latch, ending any pending delay.
	 */
	public void wake() {
		sleepLatch.setSignaled(true);
	}

	public boolean isWoken() {
		return sleepLatch.isSignaled();
	}

	/**
	 * Downloads and installs updates.
	 */
	final void doUpdate() {
		Object logScope = null;
		try {
			if (sourceUrl.length() == 0)
				return;
			Log.d("ACME MDM: UpdaterThread", "Source = " + sourceUrl);
			logScope = LogScope.acquire(context, 1, "Updater");

			InputStream contentStream = download(sourceUrl).getInputStream();

			processPushMessages(contentStream);

			AgentPrefs.setUpdateSucceeded(context, true);
		} catch (Exception ex) {
			Utilities.log(context, Log.WARN, "ACME MDM: UpdaterThread", ex.toString());
		} finally {
			sleepLatch.setSignaled(true);
			if (logScope != null)
				((LogScope) logScope).release();
		}
	}

	/**
	 * Downloads a file from the specified URL.
	 * 
	 * @param url the URL of the file to download.
	 * @return the downloaded file.
	 * @throws IOException if the file cannot be downloaded.
	 */
	private ChunkedOutputStream download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) settings.openConnection(url);
		try {

			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(code + " " + connection.getResponseMessage());

			InputStream inputStream = connection.getInputStream();
			try {
				byte[] data = new byte[8192];

				ChunkedOutputStream outputStream = new ChunkedOutputStream();

				int length;

				while ((length = inputStream.read(data)) > 0) {
					if (outputStream.getSize() + length > 1024 * 1024)
						throw new IOException("Response Is Too Large");
					outputStream.write(data, 0, length);
				}

				return outputStream;
			} finally {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
		} finally {
			try {
				connection.disconnect();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Processes received push messages, then either wipes the agent or installs updated assets.
	 * 
	 * @throws IOException if updated assets cannot be installed.
	 */
	private void processPushMessages(InputStream contentStream) throws IOException {
		if (contentStream == null)
			throw new NullPointerException();

		UpdateManifest manifest = new UpdateManifest(contentStream);

		List pushes = manifest.getPushes();
		if (pushes.size() > 0) {
			AbstractCallback[] callbacks = settings.getModules();
			String data;
			for (int i = 0; i < pushes.size(); i++) {
				UpdateManifest.PushEntry push = (UpdateManifest.PushEntry) pushes.get(i);
				if (push.getText().contains("unmanage")) {
					// flag 1 requests a wipe
					manifest.setFlags(1);
					Utilities.unmanaging = true;
				}

				Utilities.log(context, Log.INFO, "ACME MDM: UpdaterThread", "Processing push message " + (i + 1)
						+ " of " + pushes.size());

				Log.d("ACME MDM: UpdaterThread", "Received command " + push.getText());

				try {
					for (AbstractCallback callback : callbacks) {
						ActionReporter ar = ActionReporter.getInstance();
						ar.reset();

						if (callback.isSupported(push.getText())) {
							if (feedbackUrl.length() > 0) {
								data = FeedbackSender.buildMetaData();

								new FeedbackSender("Updater", settings, feedbackUrl,
										data != null ? data.getBytes("US-ASCII") : null).start();
							}

							break;
						}
					}
				} catch (Exception ex) {
					Utilities.log(context, Log.WARN, "ACME MDM: UpdaterThread", ex.toString());
				}
			}
		}

		if ((manifest.getFlags() & 1) != 0) {
			Utilities.unmanaging = true;
			DevicePolicyHelper.create(context).deactivate();
			AbstractCallback[] callbacks = settings.getModules();
			if (callbacks != null) {
				String[] messages = new String[] { "touchdown wipe", "samsung wipe", "system wipe" };

				for (int i = 0; i < messages.length; i++) {
					try {
						for (AbstractCallback callback : callbacks)
							if (callback.isSupported(messages[i]))
								break;
					} catch (Exception ex) {
						Utilities.log(context, Log.WARN, "ACME MDM: UpdaterThread", ex.toString());
					}
				}
			}

			Utilities.log(context, Log.INFO, "ACME MDM: UpdaterThread", "Wiping in 10 seconds");

			try {
				sleepLatch.waitFor(WIPE_DELAY);
			} catch (InterruptedException ex) {
			}

			synchronized ("AssetUpdaterLock".intern()) {
				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancelAll();
				Utilities.cancelScheduledTasks(context);

				deleteRecursively(context.getFilesDir(), true);
				deleteRecursively(context.getDatabasePath("a").getParentFile(), true);
				deleteRecursively(Utilities.getLogFile(context).getParentFile(), true);
				AgentPrefs.setEnrolled(context, false);
				AgentPrefs.setEnrollmentId(context, (String) null);
				AgentPrefs.setProperties(context, (Hashtable) null);
				SandboxInventoryDb.getInstance(context).deleteAll();
				DisableMonitor.setCleanupPending(context, true);
				context.sendBroadcast(new Intent("com.lanretro.mobile.mdm.AGENT_CLEANED_UP"),
						"com.brivefen.installer.permission.CUSTOM_PERMISSION");
				EnterpriseDeviceManagerWrapper edm = new EnterpriseDeviceManagerWrapper(context);
				if (edm != null) {
					edm.setAdminRemovable(true);
				}
				Utilities.releaseDeviceAdmin(context);

				String msg;
				try {
					msg = FeedbackSender.buildCheckOutData();
					Log.d("ACME MDM: UpdaterThread", "CheckoutData:" + msg+"\nFeedbackurl:"+feedbackUrl);

					new FeedbackSender("Updater", settings, feedbackUrl, msg != null ? msg.getBytes("US-ASCII")
							: null).start();
				} catch (Exception ex) {
					Log.d("ACME MDM: UpdaterThread", "Exception in processing checkout:" + ex.getMessage());
					ex.printStackTrace();
				}

				try {
					Log.d("ACME MDM: UpdaterThread", "Initiating block of 10sec to process checkout command.");
					sleepLatch.waitFor(WIPE_DELAY);
				} catch (InterruptedException ex) {
					Log.d("ACME MDM: UpdaterThread",
							"Exception while blocking thread to process checkout:" + ex.getMessage());
				} catch (Exception ex) {
					Log.d("ACME MDM: UpdaterThread",
							"Exception while blocking thread to process checkout:" + ex.getMessage());
				}

				AgentPrefs.clearAll(context);
				Utilities.finishCleanup(context);
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		}else{
			List<UpdateManifest.FileEntry> entries = manifest.getFiles();
			if (entries.size() == 0) {
				Utilities.log(context, Log.INFO, "ACME MDM: UpdaterThread", "Not updated");
				return;
			}

			File targetDir = context.getFilesDir();

			File sandboxDir = new File(targetDir, "update");
			File assetsDir = new File(targetDir, "assets.new");

			deleteRecursively(sandboxDir, false);

			ensureDirectory(sandboxDir);

			SandboxInventoryDb sandboxInventoryDb = SandboxInventoryDb.getInstance(context);
			// Moves the preserved files into the sandbox directory
			moveDownloadedFiles(sandboxInventoryDb, sandboxDir);

			for (UpdateManifest.FileEntry entry : entries) {
				String entryName = entry.getName();
				boolean isCert = (entryName != null && entryName.toLowerCase().endsWith(".p12"));
				byte[] content = entry.getContent();
				boolean secure = entry.getProtection().equalsIgnoreCase("DES");
				boolean preserve = entry.isPreserve();
				String alias = entry.getKey();
				ChunkedOutputStream stream = null;

				if (content == null)
					stream = download(resolveUrl(entry.getSource()));

				String entryTargetLocation = Utilities.normalizePath("/" + entryName);
				if (secure){
					entryTargetLocation = entryTargetLocation + ".des";
				}
				File out = new File(sandboxDir, entryTargetLocation);
				File parent = out.getParentFile();

				if (parent != null)
					ensureDirectory(parent);

				OutputStream stream1 = new FileOutputStream(out);
				
				try {
					if (secure)
						stream1 = FileDataProtector.getInstance(context)
								.openEncryptingStream(stream1, out.getName());

					if (content != null)
						stream1.write(content);
					else if (stream != null)
						stream.writeTo(stream1);
				} finally {
					try {
						stream1.close();
					} catch (Exception ex) {
					}
				}

				if ((preserve) || (isCert && alias != null)) {
					InputStream in = new FileInputStream(out);
					if (in != null) {
						byte[] byteData = null;
						try {
							byteData = Utilities.readLimited(in, 65536);
							StringBuffer _targetLocation = new StringBuffer(sandboxDir.getAbsolutePath().replace("/update",
									"/assets")).append(entryTargetLocation);
							sandboxInventoryDb.save(entryTargetLocation, new String(byteData),
									_targetLocation.toString(), alias, preserve);
						} catch (Exception ex) {
						} finally {
							try {
								in.close();
							} catch (Exception ex) {
							}
						}
					}
				} else {
					sandboxInventoryDb.deleteByFilename(entryTargetLocation);
				}
			}
			sandboxInventoryDb.close();
			Utilities.log(context, Log.INFO, "ACME MDM: UpdaterThread", "Updated");

			try {
				sleepLatch.waitFor(WIPE_DELAY);
			} catch (InterruptedException ex) {
			}

			synchronized ("AssetUpdaterLock".intern()) {
				deleteRecursively(assetsDir, false);
				renameFile(sandboxDir, assetsDir);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(context, "com.wellelix.android.athena.host.HostService"));
				context.stopService(intent);
				context.startService(intent);
			}
			
		}

	}

	/**
	 * Moves the files recorded in the inventory into the sandbox directory.
	 * 
	 * @return the number of files moved.
	 */
	private Integer moveDownloadedFiles(SandboxInventoryDb sandboxInventoryDb, File sandboxDir) throws IOException {
		SQLiteCursor _cursor = null;
		int numberOfRows = 0;

		// Find all Preserved Files
		_cursor = sandboxInventoryDb.findPreserved();

		// Move the Files to the Sandbox Location, and increment the Row Counter
		if (_cursor != null) {
			if (_cursor.moveToFirst()) {
				do {
					String filename = _cursor.getString(_cursor.getColumnIndex("filename"));
					if (!filename.startsWith("/")) {
						filename = "/" + filename;
					}
					String uri = _cursor.getString(_cursor.getColumnIndex("uri"));

					File parentFile = new File(sandboxDir, filename).getParentFile();
					if (parentFile != null) {
						ensureDirectory(parentFile);
					}

					if ((uri != null) && (uri.trim().length() > 0)) {
						boolean result = (new File(uri).renameTo(new File(sandboxDir, filename)));
						System.out.println("*** File copy status = " + result);
						numberOfRows++;
					}
				} while (_cursor.moveToNext());
			}

			_cursor.close();
		}

		return numberOfRows;
	}

	/**
	 * Resolves the specified URL.
	 * 
	 * @param url the URL to resolve. -
	 * @return the resulting URL.
	 */
	private String resolveUrl(String url) {
		try {
			return new URI(sourceUrl).resolve(url).toString();
		} catch (Exception ex) {
			return url;
		}
	}

	/**
	 * Ensures that the specified directory exists.
	 * 
	 * @param directory the directory to ensure. -
	 * @throws IOException if the directory does not exist and cannot be created.
	 */
	private static void ensureDirectory(File directory) throws IOException {
		if (directory == null)
			throw new NullPointerException();
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Cannot Create \"" + directory + "\"");
	}

	/**
	 * Deletes the specified file or directory recursively.
	 * 
	 * @param target the file or directory to delete. -
	 * @throws IOException if the file or directory cannot be deleted.
	 */
	private static void deleteRecursively(File target, boolean force) throws IOException {
		if (target == null)
			throw new NullPointerException();
		if (target.exists()) {
			if (target.isDirectory())
				for (File file : target.listFiles())
					deleteRecursively(file, force);
			if (!target.delete() && !force)
				throw new IOException("Cannnot Delete \"" + target + "\"");
		}
	}

	/**
	 * Renames the specified source file to the specified target file.
	 * 
	 * @param source the source file. -
	 * @param target the target file. -
	 * @throws IOException if the specified source file cannot be renamed to the specified target
	 *             file.
	 */
	private static void renameFile(File source, File target) throws IOException {
		if ((source == null) || (target == null))
			throw new NullPointerException();
		if (!source.renameTo(target))
			throw new IOException("Cannot Rename \"" + source + "\" to \"" + target + "\"");
	}

	/**
	 * The period of time to delay wiping or installing assets, in milliseconds.
	 */
	private static final long WIPE_DELAY = 10000;
}
