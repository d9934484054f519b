/*
 * Shows app information: the version name from Utilities, a text that opens the open-source
 * license text in a dialog, and a text that opens the privacy page in another app. The host
 * context must implement OnFragmentInteractionListener. Views are looked up in e(), after the
 * layout from a(LayoutInflater, ...) is in place. Both clickable texts route to onClick in this
 * fragment.
 */
package com.wellelix.android.athena.ui.about;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.o;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;

public class AboutFragment extends o implements View.OnClickListener {

    TextView openSourceView;
    TextView agentVersionView;
    FloatingActionButton closeButton;
    private OnFragmentInteractionListener listener;

    private TextView privacyPolicyView;
    /**
     * Parsed into a Uri and sent as an ACTION_VIEW intent when the privacy policy text is tapped.
     */
    private final String privacyUrl = "https://www.example-vendor.example/privacy";


    public static AboutFragment newInstance(){
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();

        // The Bundle passed here is empty, and nothing is read from it in this class.
        fragment.b(args);
        return fragment;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

    }

    @Override
    public View a(LayoutInflater inflater,
                                          ViewGroup container,
                                          Bundle savedInstanceState) {
        // Passing false for attaching returns the view without adding it to container, leaving
        // that to the caller.
        return inflater.inflate(AppResources.LayoutIds.fragment_about,
                container,false);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // The interface has no methods, so this check only forces the host to declare it. Any
        // other context fails with a RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
        openSourceView = (TextView)c().findViewById( AppResources.ViewIds.text_open_source );
        // This fragment handles both clickable texts itself and tells them apart by view id in
        // onClick.
        openSourceView.setOnClickListener( this );
        //Get the version name and set the text of TextView.
        agentVersionView = (TextView)c().findViewById( AppResources.ViewIds.text_agent_version );
        agentVersionView.setText(Utilities.getVersionName(b()));

        privacyPolicyView = (TextView)c().findViewById(AppResources.ViewIds.text_privacy_policy);
        privacyPolicyView.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == AppResources.ViewIds.text_open_source) {
            //Set up popup window to display open source text.
            final Dialog dialog = new Dialog(c(), AppResources.StyleIds.nortonSecurityDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(AppResources.LayoutIds.open_source_license_dialog);
            View v = dialog.findViewById(AppResources.ViewIds.open_source_dialog);
            TextView tv = (TextView)v.findViewById(AppResources.ViewIds.text_open_source_title);
            tv.setText(AppResources.StringIds.open_source_licenses);
            tv = (TextView)v.findViewById(AppResources.ViewIds.text_open_source_content);
            tv.setText(AppResources.StringIds.open_source_licenses_content);
            closeButton = (FloatingActionButton)dialog.findViewById( AppResources.ViewIds.button_close );
            closeButton.setOnClickListener(new DialogDismissListener( this, dialog ));
            dialog.show();
        } else if(view.getId() == AppResources.ViewIds.text_privacy_policy){
            Uri uri = Uri.parse(privacyUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The intent names no target app, so the system picks one that can show the URL.
            a(intent);
        }
    }

    @Override
    public void p() {
        super.p();
        // Clears the host reference taken in a(Context).
        listener = null;
    }
    public interface OnFragmentInteractionListener {

    }
}
