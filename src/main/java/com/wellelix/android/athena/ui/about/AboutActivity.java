/*
 * Hosts the about screen. It builds the layout with a toolbar and, on a fresh start, places one
 * AboutFragment into the contentAbout container. The fragment is created once in the constructor
 * and reused by showAboutFragment.
 */
package com.wellelix.android.athena.ui.about;

import android.os.Bundle;
import android.support.v4.app.ag;
import android.support.v4.app.v;
import android.support.v7.a.m;
import android.support.v7.widget.Toolbar;

import com.wellelix.android.athena.AppResources;

public class AboutActivity extends m implements
        AboutFragment.OnFragmentInteractionListener {


    v fragmentManager;
    AboutFragment aboutFragment;

    public AboutActivity(){
        fragmentManager = f();
        aboutFragment =  AboutFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_about);
        // Setup Toolbar
        Toolbar toolbar = (Toolbar)findViewById(AppResources.ViewIds.toolbar);
        // Ensure the toolbar is set as the actionbar for the activity
        a(toolbar);
        // Add back button
        g().b(true);

        // The fragment is added only when there is no saved state. After recreation the fragment
        // manager restores the fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            showAboutFragment();
        }

    }

    void showAboutFragment(){
        ag transaction = fragmentManager.a();
        transaction.a(AppResources.ViewIds.contentAbout,
                aboutFragment,"AboutFragment");
        transaction.a();
    }
}
