/*
 * Shows the home screen's scan and enrollment status, either as a styled circular progress view or
 * as a panel of enrollment details. onCreateView looks up every view and gives the progress view
 * its idle styling. loadEnrollmentState then derives a ScanState from the host database and scan
 * preferences and calls refreshStatus. refreshStatus picks the layout and a show method for that
 * state, then updates the last and next scan times. state and scanPercentage are public, so other
 * code can set them and call refreshStatus again; the view fields are assigned only in
 * onCreateView, so that must have run first.
 */
package com.wellelix.android.athena.ui.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.ui.view.CircularProgressView;

public class HomeFragment extends Fragment {
    private CircularProgressView progressView;
    /**
     * Percentage displayed by showScanning and by the SCANNING_PROGRESS_UPDATE branch of
     * refreshStatus.
     */
    public int scanPercentage = 0;

    private TextView lastScanTimeText;
    private TextView nextScanTimeText;

    /**
     * SCANNING_PROGRESS_UPDATE only pushes a new percentage into the view, while SCANNING rebuilds
     * the whole scanning look.
     */
    public enum ScanState {
        SCANNING, SCANNING_PROGRESS_UPDATE, UNENROLLED, ENROLLING, ENROLLED_SCAN_DISABLED, AT_RISK, PROTECTED
    }

    /**
     * refreshStatus, showScanDisabled and showEnrolling toggle these so that one is VISIBLE and
     * the other GONE.
     */
    private LinearLayout scanOffLayout;
    private LinearLayout scanOnLayout;

    /**
     * Filled only by showScanDisabled, anew each time it runs.
     */
    private TextView enrollmentStatusText;
    private TextView deviceIdText;
    private TextView ipAddressText;
    private TextView hostServiceText;
    private TextView pushClientText;

    /**
     * Stays PROTECTED until loadEnrollmentState or outside code assigns it.
     */
    public ScanState state = ScanState.PROTECTED;
    /**
     * Assigned by initProgressView; showProtected reads its color through it, so initProgressView
     * must have run first.
     */
    private Context context;
    /**
     * Private and never reassigned, so showScanning always passes an empty sub-status.
     */
    private String subStatusText = "";

    /**
     * Gives the progress view its idle look, with the number, symbol, sub-status and result text
     * hidden, isCenter true, a grey circle and a blue arc, then starts the animation; it also
     * stores the context that showProtected needs.
     */
    private void initProgressView(Context context) {
        this.context = context;

        progressView.setPercentageNumber(0);
        progressView.setPercentageNumberVisibility(false);
        progressView.setPercentageNumberFont( Typeface.create("sans-serif-thin", Typeface.NORMAL));

        progressView.setPercentageSymbolVisibility(false);
        progressView.setPercentageSymbolFont( Typeface.create("sans-serif", Typeface.NORMAL));

        progressView.setStatusText("");
        progressView.setIsCenter(true);
        progressView.setStatusVisibility(true);
        progressView.setStatusColor(ContextCompat.getColor(b(), AppResources.ColorIds.grey11));
        progressView.setStatusFont( Typeface.create("sans-serif-light", Typeface.NORMAL));

        progressView.setSubStatusText("");
        progressView.setSubStatusVisibility(false);
        progressView.setSubStatusColor(ContextCompat.getColor(b(), AppResources.ColorIds.grey9));
        progressView.setSubStatusFont( Typeface.create("sans-serif", Typeface.NORMAL));

        progressView.setResultStatusText("result");
        progressView.setResultStatusVisibility(false);
        progressView.setResultStatusColor(ContextCompat.getColor(b(), AppResources.ColorIds.grey9));
        progressView.setResultStatusFont(Typeface.create("sans-serif-light", Typeface.NORMAL));

        progressView.setCircleWidth(3);
        progressView.setArcVisibility(true);
        progressView.setCircleColor(ContextCompat.getColor(b(), AppResources.ColorIds.grey3));
        progressView.setArcColor(ContextCompat.getColor(b(), AppResources.ColorIds.blue1));

        progressView.startAnimation();
    }

    public static HomeFragment newInstance(Bundle bundle) {
        HomeFragment fragment = new HomeFragment();
        fragment.b(bundle);
        return fragment;
    }

    public void refreshStatus() {
        // With scanning enabled, the scan-on layout is shown and ENROLLED_SCAN_DISABLED falls back
        // to PROTECTED. With scanning off, showScanDisabled and showEnrolling switch the layouts.
        if (AgentPrefs.getScanEnabled(b())) {
            scanOnLayout.setVisibility(View.VISIBLE);
            scanOffLayout.setVisibility(View.GONE);

            if (state == ScanState.ENROLLED_SCAN_DISABLED)
                state = ScanState.PROTECTED;
        }

        // SCANNING, PROTECTED and AT_RISK restyle only the progress view and leave layout
        // visibility as it was.
        switch (state) {
            case UNENROLLED:
                showScanDisabled();
                break;
            case ENROLLING:
                showEnrolling();
                break;
            case SCANNING:
                showScanning();
                break;
            case PROTECTED:
                showProtected();
                break;
            case SCANNING_PROGRESS_UPDATE:
                // Changes only the number and keeps every other setting from the last
                // showScanning.
                progressView.setPercentageNumber(scanPercentage);
                break;
            case AT_RISK:
                showAtRisk();
                break;
            case ENROLLED_SCAN_DISABLED:
                showScanDisabled();
                break;
            default:
                break;
        }

        // Runs after every branch, even those that only switch layouts; the scan time texts are
        // refreshed in every state.
        progressView.setupPaints();
        lastScanTimeText.setText(a(AppResources.StringIds.msg_last_scan_time, AgentPrefs.formatScanDate(b())));
        nextScanTimeText.setText(a(AppResources.StringIds.msg_next_scan_time, AgentPrefs.formatNextScanDate(b())));
    }

    /* state: PROTECTED */
    private void showProtected() {
        // Mirrors showAtRisk with a green tick and the protected message; the arc is hidden, and
        // the circle and the result text share the color.
        int color = ContextCompat.getColor(context, AppResources.ColorIds.green8);
        progressView.setImageID(AppResources.DrawableIds.ic_sp_tick_green);
        progressView.setStatusText("");
        progressView.setResultStatusText(a(AppResources.StringIds.device_protected));
        progressView.setImageVisibility(true);
        progressView.setPercentageNumberVisibility(false);
        progressView.setPercentageSymbolVisibility(false);
        progressView.setResultStatusVisibility(true);
        progressView.setCircleColor(color);
        progressView.setResultStatusColor(color);
        progressView.setResultStatusFont( Typeface.create("sans-serif-light", Typeface.BOLD));
        progressView.setArcVisibility(false);

        progressView.setupPaints();
    }

    /* state: AT_RISK */
    private void showAtRisk() {
        // The platform red is used directly, not a color resource.
        int color = Color.RED;
        progressView.setImageID(AppResources.DrawableIds.ic_notify_danger);
        progressView.setStatusText("");
        progressView.setResultStatusText(a(AppResources.StringIds.device_at_risk));
        progressView.setImageVisibility(true);
        progressView.setPercentageNumberVisibility(false);
        progressView.setPercentageSymbolVisibility(false);
        progressView.setResultStatusVisibility(true);
        progressView.setCircleColor(color);
        progressView.setResultStatusColor(color);
        progressView.setResultStatusFont( Typeface.create("sans-serif-light", Typeface.BOLD));
        progressView.setArcVisibility(false);

        progressView.setupPaints();
    }

    /* state: SCANNING */
    private void showScanning() {
        // Clears the image and shows the percentage and its symbol instead; isCenter becomes
        // false, whereas initProgressView set it true.
        progressView.setImageID(0);
        progressView.setStatusText(a(AppResources.StringIds.scanning));
        progressView.setResultStatusText("");
        progressView.setImageVisibility(false);
        progressView.setPercentageNumberVisibility(true);
        progressView.setPercentageSymbolVisibility(true);
        progressView.setIsCenter(false);
        progressView.setResultStatusVisibility(false);
        progressView.setPercentageNumber(scanPercentage);
        progressView.setSubStatusVisibility(true);
        progressView.setSubStatusText(subStatusText);
        progressView.setCircleWidth(3);
        progressView.setArcVisibility(true);
        progressView.setCircleColor(ContextCompat.getColor(b(), AppResources.ColorIds.grey3));
        progressView.setArcColor(ContextCompat.getColor(b(), AppResources.ColorIds.blue1));
        progressView.startAnimation();
    }

    /* states: UNENROLLED, ENROLLED_SCAN_DISABLED */
    private void showScanDisabled() {
        // Shows the details layout whatever the scan setting, then reads every detail value fresh
        // at call time.
        scanOffLayout.setVisibility(View.VISIBLE);
        scanOnLayout.setVisibility(View.GONE);

        enrollmentStatusText.setText(AgentPrefs.getEnrollmentStatus(b()));
        deviceIdText.setText(Utilities.getDeviceId(b()));
        ipAddressText.setText(Utilities.getIpAddresses());
        hostServiceText.setText(AgentPrefs.getHostServiceStatus(b()));
        pushClientText.setText(AgentPrefs.getGcmMessagingStatus(b()));
    }

    /* state: ENROLLING */
    private void showEnrolling() {
        scanOnLayout.setVisibility(View.VISIBLE);
        scanOffLayout.setVisibility(View.GONE);
        // Same styling as showScanning but with the enrolling text and no percentage; the result
        // text set here stays hidden because its visibility is false.
        progressView.setImageID(0);
        progressView.setStatusText(a(AppResources.StringIds.enrolling));
        progressView.setResultStatusText("result status");
        progressView.setImageVisibility(false);
        progressView.setPercentageNumberVisibility(false);
        progressView.setPercentageSymbolVisibility(false);
        progressView.setIsCenter(false);
        progressView.setResultStatusVisibility(false);
        progressView.setSubStatusVisibility(true);
        progressView.setSubStatusText("");
        progressView.setCircleWidth(3);
        progressView.setArcVisibility(true);
        progressView.setCircleColor(ContextCompat.getColor(b(), AppResources.ColorIds.grey3));
        progressView.setArcColor(ContextCompat.getColor(b(), AppResources.ColorIds.blue1));
        progressView.startAnimation();
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(AppResources.LayoutIds.fragment_home, container, false);

        progressView = (CircularProgressView)contentView.findViewById(AppResources.ViewIds.view_circular_progress);
        lastScanTimeText = (TextView)contentView.findViewById(AppResources.ViewIds.text_last_scan_time);
        nextScanTimeText = (TextView)contentView.findViewById(AppResources.ViewIds.text_next_scan_time);

        scanOffLayout = (LinearLayout)contentView.findViewById(AppResources.ViewIds.layout_scan_off);
        scanOnLayout = (LinearLayout)contentView.findViewById(AppResources.ViewIds.layout_scan_on);

        enrollmentStatusText = (TextView)contentView.findViewById(AppResources.ViewIds.text_enrollment_status);
        deviceIdText = (TextView)contentView.findViewById(AppResources.ViewIds.text_device_id);
        ipAddressText = (TextView)contentView.findViewById(AppResources.ViewIds.text_ip_address_text);
        hostServiceText = (TextView)contentView.findViewById(AppResources.ViewIds.text_host_service);
        pushClientText = (TextView)contentView.findViewById(AppResources.ViewIds.text_push_client);

        // Must follow the lookups above, since it configures progressView, and the following calls
        // use every looked-up view.
        initProgressView(c());

        loadEnrollmentState();
        refreshStatus();

        return contentView;
    }

    @Override
    public void m() {
        super.m();
    }

    /**
     * Reads the enrollment property and scan preferences only at call time, so it must be called
     * again after either changes for the screen to follow.
     */
    public void loadEnrollmentState() {
        HostDatabase db = HostDatabase.getInstance(b());

        // An empty enroll_version means not enrolled, which takes priority over any scan setting
        // or stored result.
        String version = db.getProperty("enroll_version");
        if (version.length() == 0) {
            // refreshStatus runs before the early return so that the unenrolled panel is drawn.
            state = ScanState.UNENROLLED;
            refreshStatus();
            return;
        }

        // Starting from scan_disabled means that with scanning off the stored result is ignored
        // and the state becomes ENROLLED_SCAN_DISABLED.
        String scanresult = "scan_disabled";
        if (AgentPrefs.getScanEnabled(b())) {
            scanresult = AgentPrefs.getScanResult(b());
            // scanning is enabled, so a stale "scan_disabled" result counts as clean
            if (scanresult.equals("scan_disabled"))
                scanresult = "clean";
        }

        // A stored result other than these three, such as "unknown", matches no case and leaves
        // state unchanged, so the previous state is drawn again.
        switch (scanresult) {
            case "scan_disabled":
                state = ScanState.ENROLLED_SCAN_DISABLED;
                break;
            case "clean":
                state = ScanState.PROTECTED;
                break;
            case "malware":
                state = ScanState.AT_RISK;
                break;
        }

        refreshStatus();
    }

}
