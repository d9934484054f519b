/*
 * Handles one JSON enrollment config per intent on the IntentService worker thread. It first
 * stores the fromAda flag and Base64-decoded names in AgentPrefs. An already-enrolled agent,
 * unless enrollment is forced, only gets notification broadcasts or an admin prompt when fromAda
 * is set. Otherwise the service closes other agent screens, requires an active device admin,
 * verifies an assertion, and passes a HostSettings built from the enroll_* keys to EnrollWorker.
 * The thread then blocks on a CancelFlag for up to 60 seconds, and every exception, including the
 * timeout, is logged to the host.
 */
package com.wellelix.android.athena.host;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.util.Base64;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.CancelFlag;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.assertion.AssertionHelper;
import com.wellelix.android.athena.mdmadmin.AdminEnableConfirmationActivity;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalystService extends IntentService {

	/**
	 * Holds the EnrollmentListener handed to EnrollWorker for the current enrollment attempt.
	 */
	private EnrollWorker.EnrollListener callback = null;
	
	public CatalystService() {
		// Sets the name of the worker thread that runs onHandleIntent.
		super("Catalyst");
	}

	@Override
    protected void onHandleIntent(Intent intent) {
         try {
        	 JSONObject cfg;
        	 // A missing or malformed config extra throws here and is caught by the outer handler,
        	 // so nothing else runs.
        	 cfg = new JSONObject(intent.getStringExtra("config"));
        	 // optBoolean returns false when the key is absent.
        	 boolean fromAda = cfg.optBoolean("enrollment_requested_from_ada");
        	 AgentPrefs.setEnrolledFromAda(this, fromAda);

        	 // the customer name arrives as a Base64 encoded string
        	 try {
        		 // getString throws when customer_name is absent; the catch below lets processing
        		 // continue without storing a customer name.
        		 String customerName = cfg.getString("customer_name");
        		 if(customerName!=null && customerName.trim().length()>0)
        			 AgentPrefs.setCustomerName(this, new String(Base64.decode(customerName.trim().getBytes(), Base64.DEFAULT)));
        	 } catch (JSONException e) {
        		 e.printStackTrace();
        	 }

			
			try  {
				
				// Merges the decoded value into the stored string table, keeping any existing
				// entries; any failure in this block is silently ignored.
				if(cfg.has("policy_reason_administrator")) {
					String customerName = cfg.optString("policy_reason_administrator");
					if(customerName!=null && customerName.trim().length()>0) {
						Hashtable<String, String> extras = AgentPrefs.getStringSet(this);
						if (extras == null) extras = new Hashtable<String, String>();
 						extras.put("policy_reason_administrator", new String(Base64.decode(customerName.trim().getBytes(), Base64.DEFAULT)));
						if (extras.size() > 0) AgentPrefs.setStringSet(this, extras);
					}
				}	
	 		} catch (Exception e) {}
			
			// Defaults to false, so an existing enroll_version blocks re-enrollment unless this
			// flag is set.
			boolean forceEnrollment = cfg.optBoolean("force_enrollment");
			
			// check whether the agent is already enrolled
			if (!forceEnrollment && HostDatabase.getInstance(this).getProperty("enroll_version").length() > 0) {
				Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Agent is already enrolled.");
				// The already-enrolled path never enrolls again; only requests with fromAda set
				// produce broadcasts or an admin prompt.
				if(fromAda) {
					Intent reg = new Intent("com.lanretro.mobile.mdm.REGISTERED");
					// Only receivers that hold the named permission get this broadcast.
					this.sendBroadcast(reg, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
					
					if (Utilities.isAdminActive(this)) {
						Intent ena = new Intent("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN");
						this.sendBroadcast(ena, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
						Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Device admin is enabled.");
					} else {
						// When admin is inactive, the enable confirmation screen is opened in a
						// new task and kept out of recents.
						Intent autoEnable = new Intent(this, AdminEnableConfirmationActivity.class);
						autoEnable.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(autoEnable);
					}
				}
				
			} else {
				// Closes three other agent screens through their ACTION_CLOSE broadcasts before
				// enrollment proceeds.
				this.sendBroadcast(new Intent("com.wellelix.android.athena.host.StatusActivity.ACTION_CLOSE"));
				this.sendBroadcast(new Intent("com.wellelix.android.athena.mdmadmin.AgentCleanUpActivity.ACTION_CLOSE"));
				this.sendBroadcast(new Intent("com.wellelix.android.athena.mdmadmin.AdminDisableConfirmationActivity.ACTION_CLOSE"));

				// Without an active device admin, only the enable prompt is shown, and this intent
				// performs no enrollment.
				if (!Utilities.isAdminActive(this)) {
					Intent adminIntent = new Intent(this, AdminEnableConfirmationActivity.class);
					adminIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(adminIntent);
				} else {
					String output = null;
					// Takes the first package for the calling UID, or "" if there is none; the
					// value is used only in the log line.
					String outputs[] = getPackageManager().getPackagesForUid(Binder.getCallingUid());
					if (outputs != null && outputs.length > 0) output = outputs[0];
					else output = "";
					Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Processing configuration from " + output);
					
					// load settings
					HostSettings settings = new HostSettings();
					settings.setPath(cfg.optString("enroll_input"));
					
					// Static state in AssertionHelper, set before the verification calls below.
					AssertionHelper.assertion = cfg.optString("assertion");
					
					Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Validating assertion from Prodcution Cert.");
	 				// The first check passes true; a failed check is retried with false only when
	 				// fromAda is set.
	 				boolean valid = AssertionHelper.verifyAssertion(this, true, "", cfg.optString("ada_name"), AssertionHelper.getAssertion(this));
					Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Assertion validation status from Prodcution Cert : " + valid);
					
					if(!valid && fromAda) { 
					   	Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Validating assertion from Staging Cert.");
						valid = AssertionHelper.verifyAssertion(this, false, "", cfg.optString("ada_name"), AssertionHelper.getAssertion(this));
						Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Assertion validation status from Staging Cert : " + valid);
	 				}
					
					// A failed assertion broadcasts UNREGISTERED with an ERROR extra and ends
					// processing for this intent.
					if (!valid) {
						Intent reg = new Intent("com.lanretro.mobile.mdm.UNREGISTERED");
						reg.putExtra("ERROR", "Assertion Failed.");
						this.sendBroadcast(reg, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
						Utilities.logToHost(this, Log.INFO, "DEVICE AGENT: CatalystService", "Assertion Failed.");
					}  else {
					

						// get config from intent
						String target = cfg.optString("enroll_target");
						// enroll_target becomes the group, enroll_force_ssl becomes enabled, and
						// enroll_naive_ssl becomes readOnly; absent keys give "" or false.
						settings.setGroup(target);
						settings.setEnabled(cfg.optBoolean("enroll_force_ssl"));
						settings.setReadOnly(cfg.optBoolean("enroll_naive_ssl"));

						// A TreeMap sorts the keys, so options are added in alphabetical order of
						// their suffix.
						Map<String, String> extras = new TreeMap<String, String>();
						for (Iterator<?> key = cfg.keys(); key.hasNext();) {
							String name = (String)key.next();

							if (name.startsWith("enroll_value_")) {
								// substring(13) removes the 13-character prefix enroll_value_, so
								// enroll_value_user is stored under user.
								extras.put(name.substring(13), cfg.getString(name));
							}
						}

						for (Map.Entry<String, String> entry : extras.entrySet()) {
							HostSettings.Option option = new HostSettings.Option();
							// Every extra value is added as an option of text "hidden".
							option.setText("hidden");
							option.setName(entry.getKey());
							option.setValue(entry.getValue());

							settings.getItems().add(option);
						}

						// perform enrollment
						CancelFlag flag = new CancelFlag();
						// The listener receives the same flag that await below blocks on.
						callback = new EnrollmentListener(this, flag, fromAda);
						Log.d("DEVICE AGENT: CatalystService", "Processed for enrollment. URL : " + target );
						EnrollWorker worker = EnrollWorker.create(this, settings, callback);

						// await returns false after 60,000 ms without a signal. The worker is then
						// cancelled, and the thrown exception is logged by the outer catch.
						if (!flag.await(60 * 1000)) {
							worker.cancel();
							throw new Exception("Enrollment Timeout");
						}

					}
				}
			}
        } catch (Exception e) {
			// Every failure ends here as an ERROR log line; this path sends no failure broadcast.
			Utilities.logToHost(this, Log.ERROR, "DEVICE AGENT: CatalystService", e.toString());
		}
    }

}
