package com.wellelix.android.athena.plugin.host;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.ScepEnroller;

/**
 * Handles host agent identity renewal.
 */
class IdentityRenewer {

	private static final String TAG = "ACME MDM: HostEngine";

	private AgentContext host = null;
	private HostPluginConfig config = null;
	private Context context = null;

	public IdentityRenewer(AgentContext host, HostPluginConfig config) {
		if (host == null) throw new NullPointerException();
		if (config == null) throw new NullPointerException();
		this.host = host;
		this.config = config;
		this.context = host.getContext();
	}

	/**
	 * Renew the host agent's certificate enrollment.
	 * @param URL Url for the server
	 * @param Challenge passed to the server
	 * @param Key passed to the SCEP enrollment
	 */
	protected synchronized void renewIdentity(String URL, String Challenge, String Key) {
		Utilities.logToHost(context, Log.INFO, TAG,"Renewing Identity");
		ScepEnroller scep = new ScepEnroller();

		boolean res = scep.enrollScepCertificate(URL, Challenge, Key, context);
		if(res) 
		{
			// success status
			ActionReporter.getInstance().status = 1;
		}
		else
		{
			// failure status
			ActionReporter.getInstance().status = 2;
			ActionReporter.getInstance().report(ActionReporter.ErrorCode.RENEW_IDENTITY_FAILURE, "SCEP enroll failure");
		}
	}
}
