package com.wellelix.android.athena.plugin.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.ChunkedOutputStream;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.PackageMatcher;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.assertion.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Display a list of installed applications.
 * Inventory an apps details such as hash, signature and where it was installed from.
 */
public class AppsPlugin extends AbstractCallback implements ResultDecoder {
	private final String logTag = "ACME MDM: " + getClass().getSimpleName();

	//title shown in the menu (if you have one)
	private static String defaultName = "Applications";
	private String title = defaultName;

	//consider using a plugin-specific prefix to avoid potential conflicts
	private final static String DEVICE_ID = "_device_id";
	private final static String DEVICE_PHONE = "_device_phone";
	private final static String DEVICE_SERIAL = "_device_serial";
	private final static String DEVICE_CPU = "_device_cpu";
	private final static String DEVICE_BUILD = "_device_build";
	private final static String DEVICE_LEVEL = "_device_level";
	private final static String DEVICE_MAKER = "_device_maker";
	private final static String DEVICE_MODEL = "_device_model";
	private final static String DEVICE_VERSION = "_device_version";
	private final static String APP_NAME = "_app_name";
	private final static String APP_PACKAGE = "_app_package";
	private final static String APP_VERSION = "_app_version";

	/**
	 * Static and refreshed from settings on every inventory request, so the package receiver only
	 * hashes after an inventory has run with hashing on. While it is off, buildAppList clears the
	 * cache because the receiver stops keeping entries current.
	 */
	private static boolean hashEnabled = false; //holds clients preference on whether hash calculation is allowed
	private AgentContext host = null;
	private ConfigProvider hostProperties = null;
	private Context context = null;
	private AppsSettings appSettings = null;
	private AppHashStore hashCache = null;
	private PackageChangeReceiver receiver = null;

	@Override
	public String getName() {
		return title;
	}

	@Override
	public String getVersion() {
		// this directory name becomes part of the URL prefix
		return "/apps/";
	}

	@Override
	public void onEvent(String eventName, AgentContext agentContext) {
		// This must run before any request, since every other method uses the context, settings
		// and hash cache set here.
		if (eventName != null && eventName.length() > 0) {
			title = eventName;
		}
		this.host = agentContext;
		this.hostProperties = agentContext.getResponse();
		this.appSettings = new AppsSettings(this.hostProperties);
		this.context = agentContext.getContext();
		this.hashCache = AppHashStore.getInstance(context);
	}

	@Override
	public void onStart() {
		// Each call replaces the receiver instead of adding another one.
		startReceiver();
	}

	/**
	 * Initializes a receiver that listens for new installs or uninstalls.
	 */
	public synchronized void startReceiver() {
		// Drop any earlier receiver first so repeated calls never leave two registrations handling
		// the same broadcasts.
		stopReceiver();
		receiver = new PackageChangeReceiver();
	}
	
	/**
	 * Stops receiver monitoring for new installs or uninstalls.
	 */
	public synchronized void stopReceiver() {
		if(receiver != null) {
			receiver.unregister();
			receiver = null;
		}
	}

	//This Receiver listens for application install & uninstall events and updates
	//   any cached hash entries appropriately.
	private class PackageChangeReceiver extends BroadcastReceiver {
		private final HandlerThread worker = new HandlerThread("AppsPlugin package hashing");

		/**
		 * Registration happens on construction, so each instance receives broadcasts until
		 * unregister() is called.
		 */
		public PackageChangeReceiver() {
			IntentFilter packageFilter = new IntentFilter();
			packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packageFilter.addDataScheme("package"); // only want package actions
			// No broadcaster permission is required. onReceive runs on the worker thread, so
			// hashing a large APK does not hold up the main thread.
			worker.start();
			context.registerReceiver(this, packageFilter, null, new Handler(worker.getLooper()));
		};

		public void unregister() {
			try {
				// unregisterReceiver throws if this instance is not registered. The error is
				// logged so stopReceiver still clears its field.
				context.unregisterReceiver(this);
			} catch(Exception ex) {
				Log.e(logTag, "Error unregistering receiver", ex);
			}
			worker.quitSafely();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			//Only continue if hash is enabled.
			if(hashEnabled) {
				// Intent data has the form "package:<name>", so stripping the scheme leaves the
				// bare name, e.g. "package:com.example.app" becomes "com.example.app".
				String packageName = intent.getData().toString().replace("package:", "").trim();
				boolean includeSystemApps = appSettings.getOptions().isSystemAppHashEnabled();

				// Storing null drops the cached entry. During an update the platform also sends
				// ADDED and REPLACED, which recompute the entry below.
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
					//App was uninstalled. Need to clear any cached hash value
					hashCache.putHash(packageName, null);
				}
				if((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
						intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) && packageName != null) {
					//new app install, compute and store in hash cache
					PackageManager pm = AppsPlugin.this.context.getPackageManager();
					ApplicationInfo ai;
					PackageInfo pi = null;
					try {
						pi = pm.getPackageInfo(packageName, 0);
						ai = pi.applicationInfo;
						String sourcePath = ai.sourceDir;
						boolean isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

						//check if System App and if we are calculating system apps
						// Based on setting (includeSystemApps) and status (isSystem)
						//   we hash non system apps, and only hash system apps
						//   if specified.
						if (includeSystemApps || !isSystem) {
							// The cache is filled only for apps that buildAppList would hash as
							// well: non-system apps always, system apps only when the option is
							// on.
							String hash = computeHash(sourcePath, "SHA-256");
							hashCache.putHash(packageName, hash);
						}
					} catch (NoSuchAlgorithmException e) {
						Log.e(logTag, "No such Hash Algorithm : SHA-256");
					} catch (IOException e) {
						Log.e(logTag, "Error occured opening file.");
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(logTag, "Error getting package info. Is this app still installed?");
					} catch (OutOfMemoryError e) {
						Log.e(logTag, "Could not allocate memory due to large app size.");
					}
				}
			}
		}
	}

	@Override
	public boolean canHandleOperation(HttpRequest request) {
		boolean handleOperation = false;
		String path = Utilities.getPathFromUrl(request.getResource());

		// This list must match the branches in handleOperation and the prefix returned by
		// getVersion.
		if (path.equals("/apps/")
				|| path.equals("/apps/index.html")
				|| path.equals("/apps/icon.png")
				|| path.equals("/apps/soap/")) {
			handleOperation = true;
		}

		return handleOperation;
	}

	@Override
	public void handleOperation(HttpRequest request, InputStream in, OutputStream out) throws IOException {
		//parses out the path from the URL by removing the protocol, host and query string
		String path = Utilities.getPathFromUrl(request.getResource());
		if (path.equals("/apps/")) {
			sendAppIndex(request, in, out);
		} else if (path.equals("/apps/index.html")) {
			sendAppIndex(request, in, out);
		} else if (path.equals("/apps/icon.png")) {
			sendIcon(request, in, out);
		} else if (path.equals("/apps/soap/")) {
			// The host performs the SOAP exchange and calls back into decode on this object to
			// produce the result.
			host.transfer(request, in, out, (ResultDecoder) this);
		} else {
			// Any path not matched above gets a 404 status.
			host.writeInt(out, 404);
		}
	}

	@Override
	public Object getProperty(String propertyName) {
		Log.d(logTag, "Starting App inventory");
		// The in-progress flag is set before the list is built and cleared at the end of this
		// method.
		AgentPrefs.setAgentAppInvInProcess(context, true);
		Log.d(logTag, "saveAppInventoryCollectedState set to true");
		CommandResults result = null;
		// Arguments are AppList, then optional order, filter and system flag. A missing argument
		// becomes null or false, and any other first argument returns null.
		String[] args = Utilities.splitArgs(propertyName);
		if (args.length > 0 && args[0].equals("AppList")) {
			String order = args.length > 1 ? args[1] : null;
			String filter = args.length > 2 ? args[2] : null;
			boolean system = args.length > 3 ? Utilities.parseBooleanOrDefault(args[3], false) : false;
			hashEnabled = appSettings.getOptions().isHashEnabled();
			boolean cert = appSettings.getOptions().isSignatureInfoEnabled();
			result = buildAppList(order, filter, system, hashEnabled, cert);
		}
		Log.d(logTag, "App Inventory completed");
		AgentPrefs.setAgentAppInvInProcess( context, false);
		Log.d(logTag, "saveAppInventoryCollectedState set to false");
		return result;
	}

	@Override
	public Object decode(SoapRequest request) throws SoapException {
		// Only GetAppList in the urn:Apps namespace is served. Every other method raises a
		// SoapException.
		if (request.getNamespace().equals("urn:Apps")
				&& request.getMethodName().equals("GetAppList")) {
			String order = null;
			// Each parameter is read on its own, so a missing or mistyped one falls back to null
			// or false without affecting the others.
			try {
				order = (String) request.getParams().get("order");

			} catch (Exception e) {
				Log.e(logTag, "Error getting order", e);
			}
			String filter = null;
			try {
				filter = (String) request.getParams().get("filter");

			} catch (Exception e) {
				Log.e(logTag, "Error getting filter", e);
			}
			boolean system = false;
			try {
				String value = (String) request.getParams().get("system");
				system = Utilities.parseBoolean(value);

			} catch (Exception e) {
				Log.e(logTag, "Error getting value for system", e);
			}
			hashEnabled = appSettings.getOptions().isHashEnabled();
			boolean cert = appSettings.getOptions().isSignatureInfoEnabled();

			return buildAppList(order, filter, system, hashEnabled, cert);
		} else {
			throw new SoapException("Unsupported Method");
		}
	}

	/**
	 * Send the application index page.
	 *
	 * @param request the http request.
	 * @param in      the socket input stream.
	 * @param out     the socket output stream.
	 * @throws IOException if any io errors occur.
	 */
	private void sendAppIndex(HttpRequest request, InputStream in, OutputStream out) throws IOException {
		String query = Utilities.getQueryString(request.getResource());
		String paramSort = Utilities.getQueryParam(query, "sort");
		String paramSystem = Utilities.getQueryParam(query, "system");
		String paramIcons = Utilities.getQueryParam(query, "icons");
		String paramSignature = Utilities.getQueryParam(query, "signature");
		// "package" selects package-name sorting and anything else, including no value, sorts by
		// app name. sortParam is the short form echoed back to the page.
		String sort = "package".equalsIgnoreCase(paramSort) ? "PackageName" : "AppName";
		String sortParam = "package".equalsIgnoreCase(paramSort) ? "package" : "name";
		String system = "show".equalsIgnoreCase(paramSystem) ? "show" : "hide";
		String icons = "show".equalsIgnoreCase(paramIcons) ? "show" : "hide";
		String signature = "show".equalsIgnoreCase(paramSignature) ? "show" : "hide";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		hashEnabled = appSettings.getOptions().isHashEnabled();
		CommandResults results = buildAppList(sort, null, "show".equals(system), hashEnabled, "show".equals(signature));
		int appCount = results.size();

		// Values are replaced in place by display strings for the template, so after this loop
		// these entries are no longer Date or long values.
		for (int index = 0; index < appCount; index++) {
			CommandResults app = (CommandResults) results.getAt(index);
			String appName = Utilities.escapeHtml((String) app.get("AppName"));
			app.set("AppName", appName);
			Date firstInstall = (Date) app.get("FirstInstall");
			app.set("FirstInstall", sdf.format(firstInstall));
			Date lastUpdate = (Date) app.get("LastUpdate");
			app.set("LastUpdate", sdf.format(lastUpdate));
			String codeSize = Utilities.addThousandsSeparators(app.get("CodeSize").toString());
			app.set("CodeSize", codeSize);
			String dataSize = Utilities.addThousandsSeparators(app.get("DataSize").toString());
			app.set("DataSize", dataSize);
			String cacheSize = Utilities.addThousandsSeparators(app.get("CacheSize").toString());
			app.set("CacheSize", cacheSize);
		}

		CommandResults data = buildHostInfo();
		data.add(results, "AppList");
		data.add(Integer.valueOf(appCount), "AppCount");
		data.add((Object) sortParam, "SortParam");
		data.add((Object) system, "SystemParam");
		data.add((Object) icons, "IconsParam");
		data.add((Object) signature, "SignatureParam");
		// Each option is also exposed as a pair of booleans, one for each possible value.
		data.add(Boolean.valueOf("name".equals(sortParam)), "SortParamName");
		data.add(Boolean.valueOf("package".equals(sortParam)), "SortParamPackage");
		data.add(Boolean.valueOf("show".equals(system)), "SystemParamShow");
		data.add(Boolean.valueOf("hide".equals(system)), "SystemParamHide");
		data.add(Boolean.valueOf("show".equals(icons)), "IconsParamShow");
		data.add(Boolean.valueOf("hide".equals(icons)), "IconsParamHide");
		data.add(Boolean.valueOf("show".equals(signature)), "SignatureParamShow");
		data.add(Boolean.valueOf("hide".equals(signature)), "SignatureParamHide");

		String encoding = null;
		String acceptEncoding = request.getHeader("Accept-Encoding");
		// Compress only when the client lists gzip in Accept-Encoding.
		if (Utilities.containsCsvValue(acceptEncoding, "gzip")) {
			encoding = "gzip";
		}

		host.writeEntry(out, "/apps/index.html", data, encoding);
	}

	/**
	 * Send an application icon stream.
	 *
	 * @param request the http request.
	 * @param in      the socket input stream.
	 * @param out     the socket output stream.
	 * @throws IOException if any io errors occur.
	 */
	private void sendIcon(HttpRequest request, InputStream in, OutputStream out) throws IOException {
		String query = Utilities.getQueryString(request.getResource());
		String name = Utilities.getQueryParam(query, "name");
		String size = Utilities.getQueryParam(query, "size");
		int width = Utilities.parseIntOrDefault(size, 0);
		// Clamp the icon size: missing, unparsable or non-positive gives 24, and anything above 96
		// gives 96. For example size=200 gives 96 and size=48 stays 48.
		width = width <= 0 ? 24 : width > 96 ? 96 : width;

		Bitmap bitmap = null;
		try {
			// get application icon
			PackageManager appManager = context.getPackageManager();
			Drawable icon = appManager.getApplicationIcon(name);
			if (icon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) icon).getBitmap();
			} else {
				// Other icons, such as adaptive or vector ones, are drawn at the requested size.
				bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
				icon.setBounds(0, 0, width, width);
				icon.draw(new Canvas(bitmap));
			}

		} catch (PackageManager.NameNotFoundException e) {
			/*
			 * Note: "expected" we should be able to get app info since we
			 * retrieved a list of apps prior.
			 */
			Log.e(logTag, "Error getting app info. Has the app been uninstalled?");
		}

		if (bitmap == null) {
			host.writeInt(out, 404);

		} else {
			// re-size icon
			ChunkedOutputStream chunked = new ChunkedOutputStream();
			// The icon is scaled to a square of width by width pixels.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, chunked);

			// send icon
			Date now = new Date();
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int.
			Date expires = new Date(now.getTime() + (24 * 60 * 60 * 1000));
			HttpResponse response = new HttpResponse();
			response.setStatus(200);
			response.setMessage(HttpResponse.statusText(200));
			response.setProtocol("HTTP/1.0");
			response.addHeader("Date", Utilities.formatHttpDate(now));
			response.addHeader("Expires", Utilities.formatHttpDate(expires));
			response.addHeader("Content-Type", "image/png");
			// The PNG is buffered before the headers are written so its exact byte count can be
			// sent as Content-Length.
			response.addHeader("Content-Length", Integer.toString(chunked.getSize()));
			response.write(out);
			chunked.writeTo(out);
			out.flush();
		}
	}

	/**
	 * Builds the host application and device info results.
	 *
	 * @return the results.
	 */
	private CommandResults buildHostInfo() {
		CommandResults results = new CommandResults();
		// host description
		results.add(getName(), "PluginName");
		results.add(getVersion(), "PluginPath");

		// host info
		results.add(hostProperties.getValue(APP_NAME), "HostName");
		results.add(hostProperties.getValue(APP_PACKAGE), "HostPackage");
		results.add(hostProperties.getValue(APP_VERSION), "HostVersion");

		// device info
		results.add(hostProperties.getValue(DEVICE_ID), "DeviceID");
		results.add(hostProperties.getValue(DEVICE_PHONE), "DevicePhone");
		results.add(hostProperties.getValue(DEVICE_SERIAL), "DeviceSerial");
		results.add(hostProperties.getValue(DEVICE_CPU), "DeviceCPU");
		results.add(hostProperties.getValue(DEVICE_BUILD), "DeviceBuild");
		results.add(hostProperties.getValue(DEVICE_LEVEL), "DeviceLevel");
		results.add(hostProperties.getValue(DEVICE_MAKER), "DeviceMaker");
		results.add(hostProperties.getValue(DEVICE_MODEL), "DeviceModel");
		results.add(hostProperties.getValue(DEVICE_VERSION), "DeviceVersion");

		return results;
	}

	/**
	 * Builds the list of application information.
	 *
	 * @param sort      the list order.
	 * @param filter    the list filter.
	 * @param system    the flag to show system apps.
	 * @param wantHash  the flag to get total hash for application
	 * @param signature the flag to include signature data.
	 * @return the results containing the application list.
	 */
	private CommandResults buildAppList(String sort, String filter, boolean system, boolean wantHash, boolean signature) {
		PackageManager pm = context.getPackageManager();
		PackageSizeProbe psp = new PackageSizeProbe(pm);
		// GET_PERMISSIONS fills requestedPermissions and GET_SIGNATURES fills signatures. Both are
		// read later in the loop.
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
		List<CommandResults> applications = new ArrayList<CommandResults>(packages.size());
		String[] packageNames = Utilities.splitArgs(filter);

		//if not grabbing hash, then flush hashCache as any previously cached values are invalid.
		if(!wantHash) hashCache.clearAll();

		for (PackageInfo info : packages) {
			ApplicationInfo application = info.applicationInfo;
			// Skip packages without application info, and skip system apps unless they were
			// requested.
			if (application == null || (!system && (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
				continue;
			}

			String packageName = info.packageName;
			if (packageName == null || packageName.length() == 0) {
				continue;
			}

			// With filter patterns present, a package is kept if it matches any one of them.
			// Without patterns every package passes.
			if (packageNames.length > 0) {
				boolean found = false;
				for (String matcher : packageNames) {
					if (PackageMatcher.matches(packageName, matcher)) {
						found = true;
						break;	// Leave the FOR loop
					}
				}
				if (!found) {
					continue;	// Skip to next app
				}
			}

			int versionCode = info.versionCode;

			String appSource;  // where app was installed from. e.g. Play Store, etc.
			try {
				appSource = pm.getInstallerPackageName(packageName);
			} catch(Exception ex) {
				Log.e(logTag, "Error getting installer info for app. Has the app been uninstalled?", ex);
				// On failure the message itself becomes the reported source. A null installer is
				// passed through as is.
				appSource = "Error getting installer info for app. The app may have been uninstalled";
			}
			String versionName = info.versionName != null ? info.versionName : "";

			Date firstInstallTime = null;
			Date lastUpdateTime = null;
			try {
				// The install and update times are read by field name. If a field is absent, its
				// value stays null and the path timestamp below is used instead.
				Class<? extends PackageInfo> toolsClass = info.getClass();
				Field field = toolsClass.getField("firstInstallTime");
				firstInstallTime = new Date(field.getLong(info));

				field = toolsClass.getField("lastUpdateTime");
				lastUpdateTime = new Date(field.getLong(info));
			} catch (IllegalAccessException e) {
				Log.e(logTag, "Error getting firstInstallTime or lastUpdateTime", e);
			} catch (NoSuchFieldException e) {
				Log.e(logTag, "Error getting firstInstallTime or lastUpdateTime", e);
			}

			CharSequence seq = application.loadLabel(pm);
			String appName = seq != null ? seq.toString() : null;
			// Fall back to the package name when the app has no label.
			appName = appName != null ? appName : packageName;
			String dataPath = application.dataDir != null ? application.dataDir : "";
			String sourcePath = application.sourceDir != null ? application.sourceDir : "";

			String appHash = "";
			// System apps are hashed only when the system-app hash option is on, as in the
			// package receiver.
			if(wantHash && (appSettings.getOptions().isSystemAppHashEnabled() || (application.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
				try {
					appHash = getFileHash(packageName, sourcePath, "SHA-256");
				} catch (NoSuchAlgorithmException e) {
					Log.d(logTag, "No such Hash Algorithm : SHA-256");
				} catch (IOException e) {
					Log.d(logTag, "Error occured opening file");
				} catch (OutOfMemoryError e) {
					Log.d(logTag, "Could not allocate memory due to large app size.");
				}
				// A failed or null hash is reported as an empty string.
				if (appHash == null) {
					appHash = "";
				}
			}

			String publicPath = application.publicSourceDir != null ? application.publicSourceDir : "";
			int targetLevel = application.targetSdkVersion;

			CommandResults permissions = new CommandResults();
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (permission != null && permission.length() > 0) {
						permissions.add(permission, "string");
					}
				}
			}

			// Time fallback order: the reflected field, then the public APK's modification time,
			// then epoch 0. File.lastModified returns 0 for a missing file, which also gives epoch
			// 0.
			Date pathStamp = null;
			if (!publicPath.isEmpty()) {
				File file = new File(publicPath);
				pathStamp = new Date(file.lastModified());
			}
			if (pathStamp == null) {
				pathStamp = new Date(0);
			}
			if (firstInstallTime == null) {
				firstInstallTime = pathStamp;
			}
			if (lastUpdateTime == null) {
				lastUpdateTime = pathStamp;
			}

			// -1 marks a size as unknown and stays when no stats come back for the package.
			long codeSize = -1;
			long dataSize = -1;
			long cacheSize = -1;
			PackageStats ps = psp.getPackageStats(packageName, 1000L);
			if (ps != null) {
				codeSize = ps.codeSize;
				dataSize = ps.dataSize;
				cacheSize = ps.cacheSize;
			}

			int flags = application.flags;
			boolean system2 = ((ApplicationInfo.FLAG_SYSTEM & flags) != 0);

			boolean signed = false;
			String signaturePublisher = "";
			String signatureIssuer = "";
			String signatureSerial = "";
			String signatureThumbprint = "";
			// Signed is true whenever any signer exists. With several signers each iteration
			// overwrites the fields, so the last parseable certificate is reported.
			if (info.signatures.length > 0) {
				signed = true;
				if (signature) {
					for (Signature sig : info.signatures) {
						byte[] sbyteArray = sig.toByteArray();
						InputStream in = new ByteArrayInputStream(sbyteArray);
						try {
							CertificateFactory certFactory = CertificateFactory.getInstance("X509");
							X509Certificate x511 = (X509Certificate) certFactory.generateCertificate(in);
							signaturePublisher = x511.getSubjectDN().toString();
							signatureIssuer = x511.getIssuerDN().toString();
							signatureSerial = x511.getSerialNumber().toString();
							// Hex SHA-1 of the DER encoding. It is an empty string if hashing or
							// encoding fails.
							signatureThumbprint = thumbprint(x511).toString();
						} catch (CertificateException e) {
							Log.d(logTag, "Certificate exception while examining signing cets for " + packageName + ":" + e.getMessage());
						}
					}
				}
			}

			CommandResults appInfo = new CommandResults();

			appInfo.add(packageName, "PackageName");
			appInfo.add(appSource, "AppSource");
			appInfo.add(versionCode, "VersionCode");
			appInfo.add(versionName, "VersionName");
			appInfo.add(firstInstallTime, "FirstInstall");
			appInfo.add(lastUpdateTime, "LastUpdate");
			appInfo.add(appName, "AppName");
			appInfo.add(dataPath, "DataPath");
			appInfo.add(sourcePath, "SourcePath");
			appInfo.add(publicPath, "PublicPath");
			appInfo.add(targetLevel, "TargetLevel");
			appInfo.add(permissions, "Permissions");
			appInfo.add(codeSize, "CodeSize");
			appInfo.add(dataSize, "DataSize");
			appInfo.add(cacheSize, "CacheSize");
			appInfo.add(appHash, "AppHash");
			appInfo.add(system2, "SystemApp");
			appInfo.add(signed, "Signed");
			appInfo.add(signaturePublisher, "SignaturePublisher");
			appInfo.add(signatureIssuer, "SignatureIssuer");
			appInfo.add(signatureSerial, "SignatureSerialNumber");
			appInfo.add(signatureThumbprint, "SignatureThumbprint");

			applications.add(appInfo);
		}

		// With key "AppName", apps sort case-insensitively by label and ties fall back to package
		// name. Any other key sorts by package name only.
		Collections.sort(applications, new AppNameComparator(sort));

		CommandResults results = new CommandResults();
		for (CommandResults info : applications) {
			results.add(info, "AppInfo");
		}
		return results;
	}

	/**
	 * Compare the application names.
	 */
	private static class AppNameComparator implements Comparator {
		private String sortKey = null;

		public AppNameComparator(String key) {
			sortKey = key;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareApps((CommandResults) o1, (CommandResults) o2);
		}

		/**
		 * Entries whose values are not strings compare as equal, which leaves their relative order
		 * to the sort.
		 */
		public int compareApps(CommandResults app1, CommandResults app2) {
			int result = 0;

			if ("AppName".equalsIgnoreCase(sortKey)) {
				Object name1 = app1.get("AppName");
				Object name2 = app2.get("AppName");

				if (name1 instanceof String && name2 instanceof String) {
					result = ((String) name1).compareToIgnoreCase((String) name2);
				}
			}

			// The package name is the tie-breaker and also the only key when sorting by package.
			if (result == 0) {
				Object name1 = app1.get("PackageName");
				Object name2 = app2.get("PackageName");

				if (name1 instanceof String && name2 instanceof String) {
					result = ((String) name1).compareToIgnoreCase((String) name2);
				}
			}

			return result;
		}
	}

	/**
	 * Returns the thumbprint of specified certificate
	 */
	protected String thumbprint(X509Certificate x509) {
		String thumbprint = "";
		try {
			thumbprint = CryptoUtils.toHex(MessageDigest.getInstance("SHA1").digest(x509.getEncoded()));
		} catch (NoSuchAlgorithmException e) {
			Log.e(logTag, "No such Hash Algorithm : SHA1");
		} catch (CertificateEncodingException e) {
			Log.e(logTag, "Certificate Encoding Exception computing thumbprint.");
		}
		return thumbprint;
	}

	/**
	 * Retrieves hash value for specified application.
	 * @param packageName - Application package name
	 * @param filePath - path to apk file
	 * @param algorithm - hash algorithm to use
	 * @return hash value if available, otherwise computes hash on the fly
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public String getFileHash(String packageName, String filePath, String algorithm) throws IOException, NoSuchAlgorithmException {
		// An empty string from the cache means no stored hash, so the file is hashed now and the
		// result kept for later calls.
		String hash = hashCache.getHash(packageName);
		//Hash should have been computed on app install. But if no hash is found, compute it.
		if (hash.equals("")) {
			hash = computeHash(filePath, algorithm);
			//save hash in cache to allow it to be read quickly in the future.
			hashCache.putHash(packageName, hash);
		}
		return hash;
	}

	/**
	 * Computes file hash of specified apk file.
	 * @param filePath - path to apk file
	 * @param algorithm - hash algorithm to use
	 * @return hash value
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	private String computeHash(String filePath, String algorithm) throws IOException, NoSuchAlgorithmException {
		// The whole file is buffered in memory before digesting, so memory use grows with APK
		// size. buildAppList and the package receiver catch the resulting OutOfMemoryError.
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n = 0;
		while ((n = fis.read(buffer)) > 0) {
			byteArrayOutStream.write(buffer, 0, n);
		}

		fis.close();
		byteArrayOutStream.close();

		byte[] chunk = byteArrayOutStream.toByteArray();
		StringBuffer hexString = new StringBuffer();
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.update(chunk, 0, chunk.length);
		byte[] hash = digest.digest();
		// Uppercase hex, two characters per byte. A SHA-256 digest of 32 bytes gives a
		// 64-character string.
		for (byte b : hash) {
			hexString.append(String.format("%02X", b));
		}
		return hexString.toString();
	}
}
