/*
 * Runs MainActivity's content library against a local server that serves a one-item manifest, its
 * icon and its file. It follows the item from the catalog to the installed library, then through
 * opening and removal. The manifest URL is stored in HostDatabase before the activity starts.
 * press opens a list's first row in DetailActivity and answers its dialog, and the lists are
 * checked after each step. The server is started by the test itself and stopped in finally.
 */
package com.wellelix.android.athena.host;

import static com.wellelix.android.athena.host.HostTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.wellelix.android.athena.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import localserver.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The content library over the manifest, icon and item files the local server is given. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the details of the first row of list and presses one of its dialog buttons. */
	private DetailActivity press(MainActivity main, int listId, int button) {
		((ListView) main.findViewById(listId)).performItemClick(null, 0, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, details).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		return detail;
	}

	@Test
	public void catalogItemIsDownloadedOpenedAndRemoved() throws Exception {
		HostTestSupport.resetSingletons();
		StubActivity.started = true;
		ManagementServer server = new ManagementServer();
		try {
			// The path is relative to the working directory, so the test must run from the
			// module's root.
			server.putFile("/i.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
			server.putFile("/files/a.bin", "item content".getBytes("UTF-8"));
			server.putFile("/manifest.xml", ("<manifest><item name=\"a\" title=\"Item A\" author=\"x\" version=\"1\""
				+ " link=\"/files/a.bin\" file=\"a.bin\" type=\"text/plain\" icon=\"/i.png\" blurb=\"About A\"/></manifest>").getBytes("UTF-8"));
			HostDatabase.getInstance(app).setProperty("library_manifest_url", server.url("/manifest.xml"));
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = controller.get();
			// The catalog fills asynchronously from the manifest, so its count is polled.
			await(() -> main.catalogAdapter.getCount() == 1);
			assertEquals("Item A", main.catalogAdapter.getItemAt(0).getTitle());
			// After the catalog loads, the icon must be available from LibraryManager by its URL.
			assertNotNull(LibraryManager.getInstance(app).getIcon(server.url("/i.png")));

			// Accepting the catalog entry downloads it.
			press(main, R.id.library_catalog, DialogInterface.BUTTON_POSITIVE);
			controller.pause().resume();
			// After pause and resume, the item must appear in the library with an installed size
			// below zero and be gone from the catalog.
			await(() -> main.libraryAdapter.getCount() == 1 && main.libraryAdapter.getItemAt(0).getInstalledSize() < 0);
			assertEquals(0, main.catalogAdapter.getCount());
			// The file is looked up by the manifest's name "a" and version "1".
			File file = LibraryManager.getInstance(app).getItemFile("a", "1");
			assertEquals("item content", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

			Intent view = shadowOf(press(main, R.id.library_items, DialogInterface.BUTTON_POSITIVE)).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// Opening the item is expected to view it through a content URI under /library/ with
			// the stored file's name.
			assertEquals("content://" + app.getPackageName() + "/library/" + file.getName(), view.getData().toString());

			// The negative button on the installed item must delete its file.
			press(main, R.id.library_items, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(file.exists());
			controller.destroy();
		} finally {
			server.stop();
		}
	}
}
