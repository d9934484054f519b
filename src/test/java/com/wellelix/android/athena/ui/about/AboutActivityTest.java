/*
 * Robolectric tests of the About screen. They check its title, the version text, a licences dialog
 * that closes with its button, and a privacy link that starts an ACTION_VIEW intent. A second test
 * checks that recreating the activity still leaves one view in the about container.
 */
package com.wellelix.android.athena.ui.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionLicencesAndPrivacyLink() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("About", about.getActionBar().getTitle().toString());
        // The test build's version text is expected to read "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(AppResources.ViewIds.text_agent_version)).getText().toString());

        about.findViewById(AppResources.ViewIds.text_open_source).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Open-source licences",
                ((TextView) dialog.findViewById(AppResources.ViewIds.text_open_source_title)).getText().toString());
        dialog.findViewById(AppResources.ViewIds.button_close).performClick();
        assertEquals(false, dialog.isShowing());

        about.findViewById(AppResources.ViewIds.text_privacy_policy).performClick();
        // The privacy link is started as an activity, with the policy URL as its data.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example-vendor.example/privacy", view.getDataString());
    }

    @Test
    public void recreatedScreenHoldsOneAboutView() {
        // recreate() destroys the activity and builds a new one; a child count of 1 shows that the
        // content was not added twice.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) about.findViewById(AppResources.ViewIds.contentAbout)).getChildCount());
    }
}
