/*
 * Shows an about screen with the app label and version, device id, enrollment and device-admin
 * state, IP addresses, Wi-Fi and mobile network status, plus links to view or e-mail logs.
 * onCreate fills every view once through refreshInfo. A nested receiver then calls refreshInfo
 * again on each admin-state broadcast or connectivity change, so all fields are rebuilt from live
 * system state rather than cached values. The activity closes at once unless StubActivity.started
 * is set. onDestroy unregisters the receiver and drops pending handler work.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.AppResources.StringIds;
import com.wellelix.android.athena.AppResources.ViewIds;
import com.wellelix.android.athena.agent.Utilities;

import java.io.File;

public class AboutActivity extends Activity {

	/**
	 * Created in onCreate; within this class it is only used to clear pending callbacks and
	 * messages in onDestroy.
	 */
	private Handler handler = null;
	private StateReceiver receiver =  null;
	/**
	 * Removed from disk after the log e-mail activity returns, but only when it is set and the
	 * file exists.
	 */
	File logFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns before the handler and receiver are created, which is why onDestroy null-checks
		// both fields.
		if (!StubActivity.started) { finish(); return; }
		
		setTitle(Utilities.getAppLabel(this));
		
		setContentView(AppResources.LayoutIds.layout_about);
		
		handler = new Handler();
		receiver = new StateReceiver();
		// register() unregisters first, so live updates start here with a single registration even
		// if register is called again.
		receiver.register();
		
		refreshInfo();
		
		Intent serviceIntent = new Intent(this, HostService.class);
		// Runs every time the screen is created; startService on a running service just delivers
		// another start request to it.
		startService(serviceIntent);

	}

	@Override
	public void onDestroy() {
		// unregister swallows the exception for a receiver that was never registered, so this call
		// cannot fail during teardown.
		if (receiver != null) receiver.unregister();
		if (handler != null) handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * One receiver registered under two filters: the package's own admin-state action and the
	 * system connectivity change. Either broadcast redraws every field.
	 */
	private class StateReceiver extends BroadcastReceiver {
		public static final String ACTION_ADMIN_STATE_CHANGED = "com.wellelix.android.athena.host.AboutActivity.ACTION_ADMIN_STATE_CHANGED";
		
		public void register() {
			// Clears any earlier registration so that repeated calls never leave duplicate filters
			// behind.
			unregister();
			
			IntentFilter adminFilter = new IntentFilter();
			adminFilter.addAction(ACTION_ADMIN_STATE_CHANGED);
	    	// Only senders holding the package's .permission.BROADCAST permission can deliver the
	    	// admin-state action.
	    	registerReceiver(this, adminFilter, getPackageName() + ".permission.BROADCAST", null);

	    	IntentFilter connFilter = new IntentFilter();
	    	connFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	    	// Registered without a permission requirement, because this action is sent by the
	    	// system.
	    	registerReceiver(this, connFilter);
	    	
		}

		public void unregister() {
			// Unregistering a receiver that is not registered throws; ignoring it lets register()
			// and onDestroy call this unconditionally.
			try { unregisterReceiver(this); } catch (Exception e) { }
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a handler, so this runs on the main thread and can update the
			// views directly.
			refreshInfo();
		}
	}
	
	/**
	 * Rebuilds every text field and reattaches both log-link click listeners, so it can run on
	 * each broadcast without any leftover state.
	 */
	private void refreshInfo() {        
		String body = Utilities.getAppLabel(this) + " " + Utilities.getVersionName(this) + "  |  " + getString(StringIds.app_legal);
		
		((TextView)findViewById(ViewIds.footer_title)).setText(body);


		((TextView)findViewById(ViewIds.user_info_text)).setText(getString(StringIds.text_about, Utilities.getAppLabel(this), Utilities.getAppLabel(this)));


		((TextView)findViewById(ViewIds.deviceIdtv)).setText(getDeviceIdText());
		String enroll_version = HostDatabase.getInstance(this).getProperty("enroll_version");
		// An empty enroll_version property means not enrolled; the admin enabled or disabled text
		// is shown only when enrolled, otherwise the not-enrolled string.
		boolean enrolled = (enroll_version.length() > 0);
		
		((TextView)findViewById(ViewIds.deviceadmintv)).setText(enrolled ? (Utilities.isAdminActive(this) ? getString(StringIds.status_state_deviceadmin_enabled) : getString(StringIds.status_state_deviceadmin_disabled)) : getString(StringIds.not_enrolled));
				
		((TextView)findViewById(ViewIds.ipAddtv)).setText(getIpAddress());
		
		((TextView)findViewById(ViewIds.wifiStatetv)).setText(getWifiStatus());
		
		((TextView)findViewById(ViewIds.mobNettv)).setText(getMobileNetworkStatus());
		
		TextView hostTextView = (TextView)findViewById(ViewIds.view_log_tv);
		SpannableString content = new SpannableString(getString(StringIds.event_logs));
		// Underline and bold cover the whole label, from 0 to its length, so the text reads as a
		// link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
		hostTextView.setText(content);
		
		// A new listener is attached on each refresh and replaces the previous one.
		hostTextView.setOnClickListener(new ViewLogsClickListener(this));
		
		hostTextView = (TextView)findViewById(ViewIds.email_logs);
		content = new SpannableString(getString(StringIds.email_logs));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
		hostTextView.setText(content);
		
		hostTextView.setOnClickListener(new LogEmailClickListener(this));
		
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11: request code of the log e-mail activity
        if (requestCode == 11) {
            try {
            	// The one-second pause happens before deletion, so the file stays on disk at least
            	// that long after the e-mail activity returns. An interrupt is only logged, and
            	// deletion still proceeds.
            	Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
            	Log.d("DEVICE AGENT: ", "Interrupted exception", e);
            }

            if (logFile != null && logFile.exists()) {
                logFile.delete();
            }
        }
    }
	
	
	
	private String getDeviceIdText() {
		String deviceId = Utilities.getDeviceId(this);
		return deviceId;
	}
	
	private String getIpAddress() {
		String ipadd = Utilities.getIpAddresses();
		return ipadd;
	}
	
	/**
	 * Joins the SSID and the state text as "ssid / state". Either part is dropped when empty, so
	 * the result is just the state when there is no SSID, or "" when the Wi-Fi service is
	 * unavailable.
	 */
	private String getWifiStatus()
	{
		String wifiInfo = "";
		String wifiStateS = "";
		String ssid = null;
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null){
			try {
				ssid = wifiManager.getConnectionInfo().getSSID();
			}
			catch (SecurityException e) {
				ssid = "";
			}
		}
		// Normalised to empty so that the length checks below never see null.
		if (ssid == null) ssid = "";
		if(wifiManager != null){
			switch (wifiManager.getWifiState()) {
		        case (WifiManager.WIFI_STATE_DISABLING) :
		        	wifiStateS = getString(AppResources.StringIds.status_state_wifi_disabling);
		            break;
		        case (WifiManager.WIFI_STATE_DISABLED) :
		        	wifiStateS = getString(AppResources.StringIds.status_state_wifi_disabled);
		            break;
		        case (WifiManager.WIFI_STATE_ENABLING) :
		        	wifiStateS = getString(AppResources.StringIds.status_state_wifi_enabling);
		            break;
		        case (WifiManager.WIFI_STATE_ENABLED) :
		        	wifiStateS = getString(AppResources.StringIds.status_state_wifi_enabled);
		            break;
		        default :
		        	// Any state code not listed produces no state text.
		        	wifiStateS = null;
		            break;
			}
		}
	    if (wifiStateS == null) wifiStateS = "";
	    if (ssid.length() > 0 )
	    {
	    	wifiInfo = wifiInfo + ssid;
	    }
	    if( wifiStateS.length() > 0 )
	    {
	    	// The " / " separator is added only when an SSID already precedes the state.
	    	if( wifiInfo.length() > 0 )
	    	{
	    		wifiInfo = wifiInfo + " / ";
	    	}
	    	wifiInfo = wifiInfo + wifiStateS;
	    }
	    
	    return wifiInfo;
	}
	
	/**
	 * Same joining scheme as getWifiStatus, giving "type / data state". For example, HSPA while
	 * connected yields "HSPA / " followed by the connected string.
	 */
	private String getMobileNetworkStatus()
	{
		String mobInfo = "";
		String mobNetT = "";
		String mobStateT = "";
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null){
			switch (telephonyManager.getNetworkType()) {
				case (TelephonyManager.NETWORK_TYPE_1xRTT):
					mobNetT = "1xRTT";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_CDMA):
					mobNetT = "CDMA";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_EDGE):
					mobNetT = "EDGE";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_EVDO_0):
					mobNetT = "EVDO_0";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_EVDO_A):
					mobNetT = "EVDO_A";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_GPRS):
					mobNetT = "GPRS";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_HSDPA):
					mobNetT = "HSDPA";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_HSPA):
					mobNetT = "HSPA";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_HSUPA):
					mobNetT = "HSUPA";
					break;
				
				case (TelephonyManager.NETWORK_TYPE_UMTS):
					mobNetT = "UMTS";
					break;
				
				default:
					// Any network type not listed above leaves the type part empty.
					mobNetT = null;
					break;
			}
		}
		if (mobNetT == null) mobNetT = "";
		if(telephonyManager != null){
			switch (telephonyManager.getDataState())
			{	
				case (TelephonyManager.DATA_CONNECTED):
					mobStateT = getString(AppResources.StringIds.status_state_mobile_connected);
					break;
	
				case (TelephonyManager.DATA_CONNECTING):
					mobStateT = getString(AppResources.StringIds.status_state_mobile_connecting);
					break;
	
				case (TelephonyManager.DATA_DISCONNECTED):
					mobStateT = getString(AppResources.StringIds.status_state_mobile_disconnected);
					break;
	
				case (TelephonyManager.DATA_SUSPENDED):
					mobStateT = getString(AppResources.StringIds.status_state_mobile_suspended);
					break;
	
				default:
					// Any other data-state code leaves the state part empty.
					mobStateT = null;
					break;
			}
		}
		
		if (mobStateT == null) mobStateT = "";
		
		if( mobNetT.length() > 0 )
	    {
	    	mobInfo = mobInfo + mobNetT;
	    }
	    if( mobStateT.length() > 0 )
	    {
	    	if( mobInfo.length() > 0 )
	    	{
	    		mobInfo = mobInfo + " / ";
	    	}
	    	mobInfo = mobInfo + mobStateT;
	    }

		
	    return mobInfo;
	}
}
