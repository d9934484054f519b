package com.wellelix.android.athena.agent;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;

import org.b.b.b_2;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class ScepClient 
{
	private String serverUrl = ""; 
	private b_2 scepClient = null;
	static
	{
	    // Puts the provider first for the whole process, so every later JCA lookup prefers it.
	    // Runs once at class initialization.
	    Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	public ScepClient(String server_url)
	{
		this.serverUrl = server_url; 
	}
	
	/**
	 * Create the SCEP client for the server URL
	 */
	public boolean connect()
	{
		// On a malformed URL the previous client stays in place, null if none.
		try 
		{
			scepClient = new b_2( new URL(serverUrl), new org.b.b.b.b());
			return true;
		} 
		catch (MalformedURLException e) 
		{
			String err_msg = "Failed to connect to client " + serverUrl;
			Log.d("ACME MDM: ScepClient", err_msg);
			return false;
		}
	}

	/**
	 * Enroll with the Scep server to receive the x509 certificate from Scep server
	 */
	public CertStore enroll(X509Certificate caCertificate, PrivateKey pvt_key,
			   PKCS10CertificationRequest csr)
	{
		// Only checked when assertions are enabled. connect must have succeeded first; otherwise
		// the call below throws and the catch turns it into null.
		assert(caCertificate != null && pvt_key != null && csr != null);
		CertStore scepCertStore = null;
		
		try
		{
			org.b.b.e enrollResponse = scepClient.a(caCertificate, pvt_key, csr);
			// Returns a store only when b() is true; every other outcome gives null.
			if (enrollResponse.b())
			{
				Log.d("ACME MDM: ScepClient", "Successfully enrolled with SCEP server");
				scepCertStore = enrollResponse.c();
			}
			else if (enrollResponse.a())
			{
				String err_msg = "Failed to enroll with SCEP server. Fail value - " +
								 enrollResponse.d().toString();
				Log.d("ACME MDM: ScepClient", err_msg);
			}
		}
		catch(Exception e)
		{
			Log.d("ACME MDM: ScepClient", "Exception occurred trying to enroll with SCEP server. " + e.getMessage());
		}
		return scepCertStore;
	}

	public String getSignatureAlgorithm()
	{
	    // Throws NullPointerException if connect has not succeeded.
	    String sigalg = scepClient.a().d();
	    
	    if(sigalg == null)
	    {
	        sigalg = "SHA512withRSA";
	    }
        return sigalg; 
    }

}
