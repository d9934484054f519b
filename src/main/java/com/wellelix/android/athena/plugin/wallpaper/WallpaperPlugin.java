/*
 * Serves the device wallpaper over the agent's HTTP handling and applies a configured wallpaper at
 * start. onEvent must run first: it stores the agent context, the config provider taken from it
 * and the Android context, which every later method reads. onStart either clears the wallpaper or
 * streams a named asset into WallpaperManager. handleOperation sends the two index paths to a
 * template page filled from buildTemplateVars, and the image path to a downscaled JPEG of the
 * current wallpaper.
 */
package com.wellelix.android.athena.plugin.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.ChunkedOutputStream;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.Utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class WallpaperPlugin extends AbstractCallback
{
	private static String DEFAULT_NAME = "Wallpaper";
	private String pluginName = DEFAULT_NAME;
	private AgentContext pluginContext = null;
	private ConfigProvider propertyStore = null;
	private Context context = null;

	@Override
	public String getName()
	{
		return this.pluginName;
	}

	/**
	 * Returns the plugin's URL prefix rather than a version number; buildTemplateVars publishes it
	 * as PluginPath.
	 */
	@Override
	public String getVersion()
	{
		return "/wallpaper/";
	}

	@Override
	public void onEvent(String name, AgentContext context)
	{
		// A null or empty name keeps whatever name is already set, so DEFAULT_NAME stays in effect
		// on the first call.
		if (name != null && name.length() > 0)
			this.pluginName = name;
		this.pluginContext = context;
		this.propertyStore = context.getResponse();
		this.context = context.getContext();
	}

	@Override
	public void onStart()
	{
		String value = propertyStore.getValue("plugin_wallpaper_filename");
		// An empty setting leaves the wallpaper untouched; the value .default resets to the
		// factory default wallpaper instead of opening an asset.
		if (value.length() == 0)
			return;

		InputStream fin = null;
		try {
			WallpaperManager manager = WallpaperManager.getInstance(context);
			if (value.equals(".default")) {
				manager.clear();
			} else {
				fin = pluginContext.openAsset(value);
				// A missing asset is turned into an exception so that the same catch logs it along
				// with any WallpaperManager failure.
				if (fin == null)
					throw new FileNotFoundException(value);
				manager.setStream(fin);
			}
		} catch (Exception e) {
			// Every Exception is logged to the host and swallowed, so a bad setting does not make
			// onStart throw.
			Utilities.logToHost(context, Log.WARN, "ACME MDM: WallpaperPlugin", e.toString());
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean canHandleOperation(HttpRequest request)
	{
		String path = Utilities.getPathFromUrl(request.getResource());
		// Exact matches only; handleOperation branches on the same three strings.
		return (path.equals("/wallpaper/") ||
			path.equals("/wallpaper/index.html") ||
			path.equals("/wallpaper/wallpaper.jpg"));
	}

	@Override
	public void handleOperation(HttpRequest request, InputStream in, OutputStream out) throws IOException
	{
		String path = Utilities.getPathFromUrl(request.getResource());
		if (path.equals("/wallpaper/")) {
			writeIndexPage(request, in, out);
		} else if (path.equals("/wallpaper/index.html")) {
			writeIndexPage(request, in, out);
		} else if (path.equals("/wallpaper/wallpaper.jpg")) {
			writeWallpaperImage(request, in, out);
		} else {
			pluginContext.writeInt(out, 404);
		}
	}

	private void writeIndexPage(HttpRequest request, InputStream in,
			OutputStream out) throws IOException
	{
		CommandResults data = buildTemplateVars();

		String encoding = null;
		String accept = request.getHeader("Accept-Encoding");
		// gzip is passed to writeEntry only when the client lists it in Accept-Encoding; otherwise
		// the encoding stays null.
		if (Utilities.containsCsvValue(accept, "gzip"))
			encoding = "gzip";

		pluginContext.writeEntry(out, "/wallpaper/index.html", data, encoding);
	}

	private void writeWallpaperImage(HttpRequest request, InputStream in,
			OutputStream out) throws IOException
	{
		String query = Utilities.getQueryString(request.getResource());
		// The fallback 0, like any negative value, means no limit in that dimension for the
		// scaling below.
		int maxWidth = Utilities.parseIntOrDefault(Utilities.getQueryParam(query, "width"), 0);
		int maxHeight = Utilities.parseIntOrDefault(Utilities.getQueryParam(query, "height"), 0);

		WallpaperManager manager = WallpaperManager.getInstance(context);
		Drawable image = manager.getDrawable();
		if (image == null) {
			pluginContext.writeInt(out, 404);
			return;
		}

		// default size is 100 x 100
		int width = (image.getIntrinsicWidth() > 0) ? image.getIntrinsicWidth() : 100;
		int height = (image.getIntrinsicHeight() > 0) ? image.getIntrinsicHeight() : 100;

		float scale = 1.0f;
		// Fits the image inside the requested box, keeping its aspect ratio and never enlarging
		// it: a 1000x2000 wallpaper with width=500 and height=500 gets min(0.5, 0.25) = 0.25, or
		// 250x500, while width=4000 alone gives 4.0, capped to 1.0.
		if (maxWidth > 0 && maxHeight > 0)
			scale = Math.min(((float)maxWidth / (float)width), ((float)maxHeight / (float)height));
		else if (maxWidth > 0)
			scale = ((float)maxWidth / (float)width);
		else if (maxHeight > 0)
			scale = ((float)maxHeight / (float)height);
		if (scale > 1.0f)
			scale = 1.0f;

		int newWidth = (int)(width * scale);
		int newHeight = (int)(height * scale);

		// Setting the drawable's bounds to the target size makes draw do the scaling, with bitmap
		// filtering smoothing the result.
		Bitmap original = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		image.setBounds(0, 0, newWidth, newHeight);
		image.setFilterBitmap(true);
		image.draw(new Canvas(original));

		// The JPEG, at quality 75, is built entirely in memory first, so its byte count is known
		// for Content-Length before any header is sent.
		ChunkedOutputStream buffer = new ChunkedOutputStream();
		original.compress(Bitmap.CompressFormat.JPEG, 75, buffer);
		original.recycle();

		Date now = new Date();
		// Expires is one day (86,400,000 ms) before Date, so the image is already expired when it
		// arrives and caches treat it as stale.
		Date expires = new Date(now.getTime() - 86400000);

		HttpResponse response = new HttpResponse();
		response.setStatus(200);
		response.setMessage(HttpResponse.statusText(200));
		response.setProtocol("HTTP/1.0");
		response.addHeader("Date", Utilities.formatHttpDate(now));
		response.addHeader("Expires", Utilities.formatHttpDate(expires));
		response.addHeader("Content-Type", "image/jpeg");
		response.addHeader("Content-Length", Integer.toString(buffer.getSize()));
		response.write(out);
		buffer.writeTo(out);
		out.flush();
	}

	private CommandResults buildTemplateVars()
	{
		CommandResults data = new CommandResults();
		data.put(getName(), "PluginName");
		data.put(getVersion(), "PluginPath");
		data.put(propertyStore.getValue("_app_name"), "HostName");
		data.put(propertyStore.getValue("_app_package"), "HostPackage");
		data.put(propertyStore.getValue("_app_version"), "HostVersion");
		data.put(propertyStore.getValue("_device_id"), "DeviceID");
		data.put(propertyStore.getValue("_device_phone"), "DevicePhone");
		data.put(propertyStore.getValue("_device_serial"), "DeviceSerial");
		data.put(propertyStore.getValue("_device_cpu"), "DeviceCPU");
		data.put(propertyStore.getValue("_device_build"), "DeviceBuild");
		data.put(propertyStore.getValue("_device_level"), "DeviceLevel");
		data.put(propertyStore.getValue("_device_maker"), "DeviceMaker");
		data.put(propertyStore.getValue("_device_model"), "DeviceModel");
		data.put(propertyStore.getValue("_device_version"), "DeviceVersion");
		return data;
	}
}
