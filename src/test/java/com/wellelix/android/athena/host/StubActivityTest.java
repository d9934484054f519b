/*
 * Runs the app's start the way Android does under Robolectric, reading back what each step
 * recorded instead of letting Robolectric chain the steps. The first test starts the launcher from
 * the package's launch intent and takes the dashboard and service intents it recorded. It creates
 * the host service and polls broadcasts until the host reports itself active, then builds the
 * dashboard, lays it out, prints its texts and draws it. The second test writes a configuration
 * with a reserved key and checks that the launcher shows the error, finishes after OK and starts
 * no service. Each test first calls HostTestSupport.resetSingletons, since the static
 * StubActivity.started flag is asserted afterwards.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.ItemProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start as Android does it: the launcher, the host service it starts and the screen it
 * hands over to. Prints the screen's visible texts and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StubActivityTest {
	@Test
	public void startOpensDashboardWithHostRunning() throws Exception {
		HostTestSupport.resetSingletons();
		// While the choreographer is paused, frames advance only when the main looper's clock is
		// moved, so the later idleFor call decides how much time passes.
		ShadowChoreographer.setPaused(true); // the dashboard's progress view animates without end
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the package manager's launcher entry, so the activity under test
		// is the one the manifest declares for launch.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		StubActivity launcher = Robolectric.buildActivity(StubActivity.class, launch).setup().get();
		assertTrue(StubActivity.started);
		// Robolectric only records the launcher's startActivity, so the dashboard is built by hand
		// later from this same intent.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.wellelix.android.athena.ui.dashboard.DashboardActivity", next.getComponent().getClassName());

		// The service start is recorded on the application, not the activity, and create() has to
		// be called explicitly to run the service's onCreate.
		Intent hostStart = shadowOf(app).getNextStartedService();
		assertEquals(HostService.class.getName(), hostStart.getComponent().getClassName());
		ServiceController<HostService> host = Robolectric.buildService(HostService.class, hostStart).create();
		// Matching the action by suffix means only the part after the package prefix has to agree,
		// and the host_active extra must be true, not merely present.
		HostTestSupport.await(() -> {
			for (Intent sent : HostTestSupport.broadcasts(app)) {
				if (sent.getAction().endsWith("HostEngine.ACTION_UPDATE") && sent.getBooleanExtra("host_active", false)) return true;
			}
			return false;
		});

		// the shipped configuration's plug-ins all load
		for (ItemProvider.Item entry : HostLogger.getInstance(app).getItems(0)) {
			assertTrue(entry.getLink(), !entry.getLink().contains("not loaded"));
		}

		// Taken before the dashboard exists, so the later greater-than check shows that the
		// dashboard's query produced at least one new host update.
		long updates = HostTestSupport.hostUpdates(app);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity dashboard = Robolectric.buildActivity(screen, next).setup().get();
		assertTrue(!dashboard.isFinishing());
		View notEnrolled = dashboard.findViewById(AppResources.ViewIds.layout_scan_off);
		// The not-enrolled layout must be visible both before and after the host answers, since
		// the fresh test app is never enrolled.
		assertEquals(View.VISIBLE, notEnrolled.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // frames: layout, and the host's answer to the dashboard's query
		assertTrue(HostTestSupport.hostUpdates(app) > updates);
		assertEquals(View.VISIBLE, notEnrolled.getVisibility());

		View root = dashboard.getWindow().getDecorView();
		for (int pass = 0; pass < 2; pass++) { // pages added while laying out are laid out in the next pass
			// Exact specs at the window's current size keep the decor view at that size, so the
			// bitmap below matches what was laid out.
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
		}
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("Screen: " + dashboard.getClass().getSimpleName());
		for (String text : texts) System.out.println("  " + text);
		// Because of the NATIVE graphics mode, draw paints real pixels into this ARGB_8888 bitmap.
		// The target directory must already exist, or FileOutputStream throws.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Destroying the service runs its onDestroy before the next test starts.
		host.destroy();
	}

	@Test
	public void configurationThatDoesNotLoadIsShownAndClosesTheApp() throws Exception {
		HostTestSupport.resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		// A config.xml whose only custom key is "_reserved" with value "x". The launcher must
		// refuse it with the message "Invalid Key: _reserved".
		HostTestSupport.writeAsset(app, "config.xml", HostTestSupport.config("_reserved", "x"));
		StubActivity launcher = Robolectric.buildActivity(StubActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Invalid Key: _reserved", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, such as the finish checked next.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing() && !StubActivity.started);
		// Null means no service start was recorded, so the host never started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Walks the tree depth-first, parent before children. A hidden or zero-sized view ends the
	 * walk for its whole subtree, so a gone container holding two labels adds nothing, and an
	 * empty TextView is skipped.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
