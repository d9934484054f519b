/*
 * Fragment that shows whether the app is profile owner. It inflates the managed-profile layout,
 * then sets the status text and the profile button's visibility from Utilities.isProfileOwner. The
 * state is read only in onCreateView, so it refreshes only when the view is created again.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;

public class ManagedProfileFragment extends Fragment {

    private Button profileButton = null;
    private TextView profileStateView = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View parentView = null;
        // With no container no view is made, the widget fields stay null, and updateProfileState
        // is not called.
        if (container == null) {
            parentView = null;
        } else {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            parentView = inflater.inflate(AppResources.LayoutIds.managed_profile_fragment, container, false /*attachToRoot*/);
            profileButton = (Button) parentView.findViewById(AppResources.ViewIds.button_profile);
            profileStateView = (TextView) parentView.findViewById(AppResources.ViewIds.profile_state);
            updateProfileState();
        }
        return parentView;
    }
    
    private void updateProfileState() {
        // Called from onCreateView, when getActivity is expected to be non-null. The button is
        // shown only when the app is not profile owner.
        if(!Utilities.isProfileOwner(this.getActivity().getApplicationContext())) {
            profileStateView.setText(this.getString(AppResources.StringIds.enable_managed_profile) + " " +
                                    this.getString(AppResources.StringIds.status_state_deviceadmin_disabled));
            profileButton.setVisibility(View.VISIBLE);
        } else {
            profileStateView.setText(this.getString(AppResources.StringIds.managed_profile_state) + " " +
                                     this.getString(AppResources.StringIds.status_state_deviceadmin_enabled));
            profileButton.setVisibility(View.GONE);
            getActivity();
        }
    }

}
