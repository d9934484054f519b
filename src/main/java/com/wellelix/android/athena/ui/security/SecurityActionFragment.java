/*
 * Shows the malware-scan status card and lets the user start or stop a manual scan, or open
 * MalwareActivity. Views are bound in onActivityCreated, and refreshStatus then paints the status
 * from AgentPrefs. Button clicks go to onClick, which switches the card between its scanning and
 * idle layouts and sends SCAN or STOPSCAN broadcasts.
 */
package com.wellelix.android.athena.ui.security;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.ui.malwareitems.MalwareActivity;
import com.wellelix.android.athena.ui.view.ProgressRoundedImageView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SecurityActionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SecurityActionFragment extends Fragment implements View.OnClickListener {
    /**
     * Tag passed to Utilities.logToHost for the scan start and stop messages: a fixed prefix plus
     * the simple class name.
     */
    private static final String LOG_TAG = "ACME MDM: " + SecurityActionFragment.class.getSimpleName();

    /**
     * These view fields stay null until onActivityCreated assigns them, so the public state
     * methods must not run before that.
     */
    private ImageView statusImage;
    private TextView titleText;
    private TextView infoText;
    private Button fixNowButton;
    private Button scanNowButton;
    private Button stopScanButton;
    private ProgressRoundedImageView scanProgress;
    private TextView lastScanText;

    private SecurityActionListener listener;

    public SecurityActionFragment() {
        // Required empty public constructor
    }

    public static SecurityActionFragment newInstance() {
        return new SecurityActionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.fragment_securityaction, container, false);
    }

    @Override
    public void onClick(View v) {
        // All three buttons use this fragment as their listener, so clicks are routed by view id;
        // any other id does nothing.
        if (v.getId() == AppResources.ViewIds.button_scan_now) {
            // The layout switches before the broadcast is sent, and the broadcast goes out even
            // when updateScanningState takes its not-enrolled branch.
            updateScanningState();
            Utilities.logToHost(getActivity(), Log.INFO, LOG_TAG, "Starting manual Scan");
            // An implicit broadcast carrying only an action string, so any receiver registered for
            // this action can start the scan.
            Intent it = new Intent("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCAN");
            getActivity().sendBroadcast(it);
        } else if (v.getId() == AppResources.ViewIds.button_stop_scan) {
            showIdleState();
            Utilities.logToHost(getActivity(), Log.INFO, LOG_TAG, "Stopping manual Scan");
            Intent it = new Intent("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.STOPSCAN");
            getActivity().sendBroadcast(it);
        } else if (v.getId() == AppResources.ViewIds.button_fix_now) {
            Intent intent = new Intent(getActivity(), MalwareActivity.class);
            startActivity(intent);
        }
    }

    public void updateScanningState() {
        // An empty enroll_version property counts as not enrolled. In that case only the info and
        // last-scan texts change, and the buttons keep their current visibility.
        if (HostDatabase.getInstance(getActivity()).getProperty("enroll_version").length() == 0) {
            infoText.setText(AppResources.StringIds.not_enrolled_full_text);

            lastScanText.setText(getString(AppResources.StringIds.msg_last_scan_time, getString(AppResources.StringIds.not_enrolled)));
        } else {
            // When enrolled, the scan button is swapped for the stop button, the fix button and
            // info text are hidden, and the running progress view replaces the status image.
            scanNowButton.setVisibility(View.GONE);
            stopScanButton.setVisibility(View.VISIBLE);
            fixNowButton.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            scanProgress.showProgress();
            scanProgress.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.GONE);
            lastScanText.setText(AppResources.StringIds.scanning);

        }
    }

    public void showIdleState() {
        scanNowButton.setVisibility(View.VISIBLE);
        stopScanButton.setVisibility(View.GONE);
        fixNowButton.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.VISIBLE);
        // This runs after the fix button is hidden, so refreshStatus can show it again when the
        // stored result is malware; swapping the two steps would leave it hidden.
        refreshStatus();
        scanProgress.hideProgress();
        scanProgress.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        lastScanText.setVisibility(View.VISIBLE);
        // Unlike onActivityCreated, this shows the formatted date on its own, not wrapped in
        // msg_last_scan_time.
        lastScanText.setText(AgentPrefs.formatScanDate(getActivity()));
    }

    public void refreshStatus() {
        String resultText;
        // With scanning turned off, the scan button is disabled and the result is forced to
        // scan_disabled, whatever result was stored.
        if (!AgentPrefs.getScanEnabled(getActivity())) {
            resultText = "scan_disabled";
            scanNowButton.setEnabled(false);
        } else {
            resultText = AgentPrefs.getScanResult(getActivity());
            // A stored scan_disabled result no longer applies once scanning is enabled, so it is
            // shown as clean.
            if (resultText.equals("scan_disabled")) {
                resultText = "clean";
            }
            scanNowButton.setEnabled(true);
        }

        // Any other result string matches no case and leaves the views as they were; the
        // scan_disabled case also leaves the fix button's visibility unchanged.
        switch (resultText) {
            case "clean":
                infoText.setText(AppResources.StringIds.no_malware_detected);
                infoText.setTextColor(getResources().getColor(AppResources.ColorIds.green3));
                statusImage.setImageResource(AppResources.DrawableIds.ic_sp_tick_green);
                fixNowButton.setVisibility(View.INVISIBLE);
                break;
            case "malware":
                infoText.setText(AppResources.StringIds.malware_found);
                infoText.setTextColor(Color.RED);
                statusImage.setImageResource(AppResources.DrawableIds.ic_notify_danger);
                fixNowButton.setVisibility(View.VISIBLE);
                break;
            case "scan_disabled":
                infoText.setText(AppResources.StringIds.scan_not_enabled);
                infoText.setTextColor(Color.GRAY);
                statusImage.setImageResource(AppResources.DrawableIds.ic_notify_warning);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound here, once the fragment's view exists; the last-scan line and status are
        // then painted once, and later changes come through onClick or calls to the public state
        // methods.
        statusImage = (ImageView)getView().findViewById(AppResources.ViewIds.image_security_action);
        titleText = (TextView)getView().findViewById(AppResources.ViewIds.text_action_title);
        infoText = (TextView)getView().findViewById(AppResources.ViewIds.text_action_info);
        fixNowButton = (Button)getView().findViewById(AppResources.ViewIds.button_fix_now);
        fixNowButton.setOnClickListener(this);
        scanNowButton = (Button)getView().findViewById(AppResources.ViewIds.button_scan_now);
        scanNowButton.setOnClickListener(this);
        stopScanButton = (Button)getView().findViewById(AppResources.ViewIds.button_stop_scan);
        stopScanButton.setOnClickListener(this);
        scanProgress = (ProgressRoundedImageView)getView().findViewById(AppResources.ViewIds.image_scan_progress);
        lastScanText = (TextView)getView().findViewById(AppResources.ViewIds.text_last_scan_time);
        lastScanText.setText(getString(AppResources.StringIds.msg_last_scan_time, AgentPrefs.formatScanDate(getActivity())));



        refreshStatus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // SecurityActionListener declares no methods, so this check only requires the host to
        // implement the interface; attaching to any other context throws.
        if (context instanceof SecurityActionListener) {
            listener = (SecurityActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SecurityActionFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface SecurityActionListener {
    }
}
