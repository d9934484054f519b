/*
 * Checks that the wallpaper plugin makes a configured asset file the system wallpaper and serves
 * it scaled as JPEG through the host's web pages. A nested shadow adds getDrawable, built from the
 * bitmap that Robolectric keeps for FLAG_SYSTEM.
 */
package com.wellelix.android.athena.plugin.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.wellelix.android.athena.host.PluginHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperPluginTest.ShadowWallpaperDrawable.class)
public class WallpaperPluginTest {
	/** Robolectric keeps the wallpaper set through setStream but leaves getDrawable unshadowed. */
	@Implements(WallpaperManager.class)
	public static class ShadowWallpaperDrawable extends ShadowWallpaperManager {
		@Implementation
		protected Drawable getDrawable() {
			// Gives null when no system wallpaper is set, so getDrawable also returns null.
			Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
			return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
		}
	}

	private PluginHost host;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	@Test
	public void configuredAssetBecomesTheWallpaperAndIsServedScaled() throws Exception {
		File asset = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/brand.png");
		asset.getParentFile().mkdirs();
		// A 200x100 blue PNG written to files/assets/brand.png, the name that the plugin is
		// configured with.
		Bitmap brand = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		brand.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(asset)) { brand.compress(Bitmap.CompressFormat.PNG, 100, out); }
		host = new PluginHost("host_plugin", "wallpaper", "host_plugin_wallpaper_code", WallpaperPlugin.class.getName(),
			"plugin_wallpaper_filename", "brand.png");
		WallpaperManager manager = WallpaperManager.getInstance(host.app);
		// A width of 200 shows that the original image was set as the wallpaper, not a scaled
		// copy.
		assertEquals(200, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

		// The index page links a preview 320 pixels wide.
		assertTrue(host.get("/wallpaper/").contains("wallpaper.jpg?width=320"));
		String jpeg = host.get("/wallpaper/wallpaper.jpg?width=100&height=100");
		assertTrue(jpeg, jpeg.startsWith("HTTP/1.0 200") && jpeg.contains("image/jpeg"));
		// The body starts after the blank line that ends the headers; ISO-8859-1 turns each char
		// back into one byte, so the JPEG decodes intact.
		byte[] body = jpeg.substring(jpeg.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
		// The test asks for 100x100 from a 200x100 image and expects a width of 100.
		assertEquals(100, BitmapFactory.decodeByteArray(body, 0, body.length).getWidth());
	}
}
