/*
 * Builds URL connections whose TLS socket factory and request headers come from rules stored in a
 * local SQLite store, and keeps that store in step with the host configuration. refresh() first
 * rewrites the custom_headers, client_certs and trusted_certs tables from the host configuration
 * and saved referrer data. It then calls loadRules(), which turns those rows into in-memory header
 * and SSL rule lists in id order. openConnection() checks the URL against those lists: the first
 * matching SSL rule sets the socket factory, and every matching header rule sets its header. One
 * shared instance is used, and refresh and openConnection are synchronized, so a connection is
 * never built from a half-rebuilt list.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.ByteCounter;
import com.wellelix.android.athena.agent.EntityDataProtector;
import com.wellelix.android.athena.agent.PackageMatcher;
import com.wellelix.android.athena.agent.ScepWorker;
import com.wellelix.android.athena.agent.TlsSocketFactory;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.assertion.CryptoUtils;

/**
 * An HTTP connector that implements various beneficial policies.
 */
class HttpConnector
{
	// singleton instance
	private static HttpConnector instance = null;
	
	// models
	private Context context = null;
	/**
	 * Rebuilt by loadRules in custom_headers id order. Every matching rule is applied, so when two
	 * rows have the same field, the later row's setRequestProperty call replaces the earlier
	 * value.
	 */
	private List<HeaderRule> headerRules = null;
	/**
	 * Holds one rule per client_certs row, followed by a "*" rule that uses trust managers only.
	 * openConnection stops at the first rule that matches.
	 */
	private List<SslSocketRule> sslRules = null;
	
	/**
	 * Private constructor <br/>
	 */
	private HttpConnector(Context _context)
	{
		// The constructor only loads what the database already holds and does not sync from the
		// host configuration, so there are no rules until refresh() runs. loadRules assigns new
		// lists before it reads anything, so even if it fails, openConnection can iterate over
		// them without null checks.
		if (_context == null)
		{
			throw new NullPointerException();
		}
		
		// extract the application context
		context = _context.getApplicationContext();
		
		// load the rules
		try { loadRules(); } catch (Exception ex) { }
	}
	
	/**
	 * refresh the connector <br/>
	 */
	public synchronized void refresh()
	{
		// The sync must run before the load so that the rules reflect the tables just rewritten.
		// Each step swallows its own failure, so a failed sync still reloads whatever rows are
		// left.
		try { syncDatabase(); } catch (Exception ex) { }
		try { loadRules(); } catch (Exception ex) { }
	}
	
	/**
	 * open a URL connection <br/>
	 */
	public synchronized URLConnection openConnection(String urlString) throws IOException
	{
		if (urlString == null)
		{
			throw new NullPointerException();
		}
		
		// handle naive HTTPS requests
		boolean naive = false;
		if (urlString.startsWith("https.naive:"))
		{
			urlString = "https:" + urlString.substring(12);
			naive = true;
		}
		
		// create the URL object
		URL url = new URL(urlString);
		// This does not connect yet, so the socket factory, hostname verifier and headers can
		// still be set below.
		URLConnection urlConnection = url.openConnection();
		
		// apply policies
		try
		{
			// apply SSL socket factory if an HTTPS connection
			if (urlConnection instanceof HttpsURLConnection)
			{
				// create a standard SSL context based on system defaults
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null arguments select the platform default key managers, trust managers and
				// random source. This factory is used only when no SSL rule matches.
				sslContext.init(null, null, null);
				
				TlsSocketFactory sslt = new TlsSocketFactory(sslContext.getSocketFactory());
				
				// support a blanket naive HTTPS policy if requested
				SSLSocketFactory socketFactory = sslt;
				if (naive)
				{
					// In naive mode the Utilities socket factory and hostname verifier are set,
					// and the stored SSL rules are not consulted at all.
					socketFactory = Utilities.getSocketFactory();
					((HttpsURLConnection)urlConnection).setHostnameVerifier(Utilities.getHostnameVerifier());
				}
				else
				{
					for (SslSocketRule rule : sslRules)
					{
						// Only the first matching rule applies. Because loadRules appends a "*"
						// rule last, the default factory above ends up being used only when that
						// rule could not be built.
						if (rule.applyIfMatches(urlString, (HttpsURLConnection)urlConnection) == true)
						{
							// the matching rule has set its own factory
							socketFactory = null;
							break;
						}
					}
				}
				
				// apply the SSL socket factory
				if (socketFactory != null) ((HttpsURLConnection)urlConnection).setSSLSocketFactory(socketFactory);
			}
			
			// apply header rules if an HTTP connection
			if (urlConnection instanceof HttpURLConnection)
			{
				// Unlike the SSL rules, every matching header rule is applied, not just the first.
				for (HeaderRule rule : headerRules)
				{
					rule.applyIfMatches(urlString, (HttpURLConnection)urlConnection);
				}
			}
			
			// basic policies
			urlConnection.setAllowUserInteraction(false);
			// Tells the connection not to use any protocol-level response cache.
			urlConnection.setUseCaches(false);
		}
		catch (KeyManagementException kme)
		{
			// A failure to set up the SSL context is only logged and the connection is still
			// returned. In that case the header rules and basic policies in this block were
			// skipped.
			Log.e("SYMANTEC MDM: HttpConnector", "Failed to open URL connection", kme);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			Log.e("SYMANTEC MDM: HttpConnector", "Failed to open URL connection", nsae);
		}

		// return the connection with all policies applied
		return urlConnection;
	}
	
	/**
	 * sync the HTTP database with host configuration data <br/>
	 */
	private void syncDatabase()
	{
		// ensure we have host data
		HostManager hostManager = HostManager.getInstance(context);
		// When there is no host manager or no configuration, nothing is rewritten and the existing
		// tables stay as they are.
		if (hostManager != null)
		{
			// get the configuration
			HostConfig config = (HostConfig) hostManager.getResponse();
			if (config != null)
			{
				// get the database and protector
				HttpDatabase database = HttpDatabase.getInstance(context);
                EntityDataProtector protector = EntityDataProtector.getInstance(context);
				
				// insert custom header configuration data
				database.execSql("DELETE FROM custom_headers");
				// The DELETE above empties custom_headers before it is refilled. The ClientCert
				// header and the referrer headers are appended after these rows, so they get
				// higher ids and are applied later. A row that fails to encrypt or insert is
				// logged and skipped.
				List<HostConfig.HeaderRule> headers = config.getHeaders();
				for (HostConfig.HeaderRule rule : headers)
				{
					try
					{
						database.execSqlWithArgs(
							"INSERT INTO custom_headers (patterns, field, value) VALUES (?, ?, ?)", 
							rule.getPatterns(),
							rule.getField(),
							protector.encryptForEntity(rule.getValue().getBytes("UTF-8"),
                                                       "custom_headers"));
					}
					catch (Exception ex)
					{
						Utilities.logToHost(context, Log.DEBUG, "SYMANTEC MDM: HttpConnector", "Error with custom_headers insert - " + ex.getMessage());
					}
				}
				
				// seed client certificates
				seedClientCertificates(hostManager, config, database, protector);
				
				// insert trusted certificate data
				database.execSql("DELETE FROM trusted_certs");
				boolean insertNullCert = false;
				// Each entry is either ".system" or ".default", which marks that platform CA
				// certificates are wanted, or an asset name. An asset is read up to 1024 * 64 =
				// 65536 bytes. Assets that are missing or unreadable are skipped without any
				// message.
				String[] certs = Utilities.splitArgs(config.getOption().getTrustedCerts());
				for (String cert : certs)
				{
					if (cert.equals(".system") || cert.equals(".default"))
					{
						insertNullCert = true;
					}
					else
					{
						byte[] resource = null;
						InputStream istream = hostManager.openAsset(cert);
						if (istream != null)
						{
							try
							{
								resource = Utilities.readLimited(istream, 1024 * 64);
							}
							catch (IOException ex) { }
							finally
							{
								try { istream.close(); } catch (IOException ex) { }
							}
						}
						
						if (resource != null)
						{
							database.execSqlWithArgs("INSERT INTO trusted_certs (filename, resource) VALUES (?, ?)", cert, resource);
						}
					}
				}
				
				// if we need a null system cert delimiter, insert one
				if (insertNullCert)
				{
					// loadTrustManagers reads this row with a NULL resource as the signal to add
					// the system certificates. Only one such row is written, even when both
					// ".system" and ".default" are listed.
					database.execSql("INSERT INTO trusted_certs (filename, resource) VALUES (NULL, NULL)");
				}
				
				// try to combine referrer data with header data
				try
				{
					// If this fails, the failure is only logged, and any referrer rows inserted
					// before the failure remain in the table.
					storeReferrerHeaders(database, protector);
				}
				catch (JSONException jsone) 
				{ 
					Log.d("SYMANTEC MDM: HttpConnector", "JSONException storing referrer data in custom_headers", jsone);
				}
				catch (UnsupportedEncodingException uee)
				{
					Log.d("SYMANTEC MDM: HttpConnector", "UnsupportedEncodingException storing referrer data in custom_headers", uee);
				}
			}
		}
	}
	
	/**
	 * store referrer headers to the http database <br/>
	 */
	private void storeReferrerHeaders(HttpDatabase database, EntityDataProtector protector) throws UnsupportedEncodingException, JSONException
	{
		// read the referrer data
		String source = AgentPrefs.getReferrerSource(context);
		// This content must be a JSON object string. Text that does not parse raises
		// JSONException, which the caller catches.
		String content = AgentPrefs.getReferrerDataContent(context);
		
		// add source, if available
		if (source != null)
		{
			// The source is stored as a utm_source header, and its "*" pattern applies it to every
			// URL.
			database.execSqlWithArgs(
					"INSERT INTO custom_headers (patterns, field, value) VALUES (?, ?, ?)", 
					"*",
					"utm_source",
					protector.encryptForEntity(source.getBytes("UTF-8"),
                                                  "custom_headers"));
		}
		
		// add referrer headers, if available
		if (content != null)
		{
			JSONObject json = new JSONObject(content);
			Iterator<String> keysIterator = json.keys();
			while (keysIterator.hasNext())
			{
				// extract the name/value pair
				String name = keysIterator.next();
				// Only keys beginning with "x-" or "X-" become headers. For example,
				// {"x-campaign":"a","ref":"b"} stores only x-campaign with the value "a".
				// optString converts values that are not strings into their text form.
				if (name.startsWith("x-") || name.startsWith("X-"))
				{
					// get the value
					String value = json.optString(name, "");
					
					// store the name/value pair
					database.execSqlWithArgs(
							"INSERT INTO custom_headers (patterns, field, value) VALUES (?, ?, ?)",
							"*",
							name,
                            protector.encryptForEntity(value.getBytes("UTF-8"),
                                                       "custom_headers"));
				}
			}
		}
	}

	/**
	 * seed available client certificates in the host config <br/>
	 */
	private void seedClientCertificates(HostManager hostManager, HostConfig config, HttpDatabase database, EntityDataProtector protector)
	{		
		// The SCEP path is tried first. The identity certificate from the configuration is used
		// only when that path did not write a ClientCert header.
		Log.d("SYMANTEC MDM: HttpConnector", "Seeding client certificate.");

		if (!storeScepCertificate(config, database, protector))
		{
			Log.d("SYMANTEC MDM: HttpConnector", "No SCEP certificate available. Looking for identity certificate.");
			storeIdentityCertificate(hostManager, config, database, protector);
		}
	}
	
	/**
	 * Returns true only after a ClientCert header row has been written. It tries, in order: a
	 * stored certificate whose filename equals the SCEP challenge, a new enrollment, and then any
	 * row already in client_certs.
	 */
	private boolean storeScepCertificate(HostConfig config, HttpDatabase database, EntityDataProtector protector)
	{
		// local working vars
		String patterns = "";
		String filename = "";
		String scepChallenge = "";
		byte[] keystore = null;
		byte[] password = new byte[0];
		
		// check for SCEP request
		HostConfig.ScepConfig scepConfig = config.getScep();
		if (scepConfig != null)
		{
			// get the challenge and check for an existing certificate
			scepChallenge = scepConfig.getChallenge();
			
			Log.d("SYMANTEC MDM: HttpConnector", "Config contains SCEP request");

	        // check for an existing certificate
	        Cursor cursor = database.queryWithArgs("SELECT keystore, password FROM client_certs WHERE filename = ?", String.valueOf(scepChallenge));
	        // When no row matches, moveToNext fails and getBlob throws. That exception is caught
	        // here and leaves keystore null, which leads to enrollment below. String.valueOf turns
	        // a null challenge into the text "null".
	        try
	        {            
	        	// use the existing certificate
	        	cursor.moveToNext();
	        	keystore = cursor.getBlob(0);
	        	// kept encrypted: it is stored again below and decrypted where it is used
	        	password = cursor.getBlob(1);
	        	patterns = "*";
	        	Log.d("SYMANTEC MDM: HttpConnector", "Found existing certificate for challenge");
	        	filename = scepChallenge;
	        }
	        catch (Exception ex) 
	        {
	        	Log.d("SYMANTEC MDM: HttpConnector", "No certificate found for challenge");
	        }
	        finally
	        {
	        	cursor.close();
	        }
	        
	        // check for a new SCEP request
	        if (keystore == null)
	        {
	        	// For a new enrollment, a random 10-character password protects the PKCS#12 that
	        	// ScepWorker returns, and the stored password is the encrypted form of that
	        	// password.
	        	String url = scepConfig.getUrl();
				String subject = scepConfig.getSubject();
	            patterns = "*";
	            filename = scepChallenge;
	            String initPassword = CryptoUtils.randomAlphanumeric(10);
	            
	            try
	            {
	            	password = initPassword.getBytes("UTF-8");
	            	password = protector.encryptForEntity(password,
                                                          "client_cert_password");
	            }
	            catch (Exception ex)
	            {
	            	// A failure here is only logged, and enrollment still goes ahead with the
	            	// plain password.
	            	Log.d("SYMANTEC MDM: HttpConnector", "Error encoding/encrypting password buffer - " + ex.getMessage());
	            }
	          
	            ScepWorker worker = new ScepWorker(url, subject, scepChallenge, initPassword);
	            // If this yields null, keystore stays null and the method falls back to the
	            // existing client_certs row below.
	            keystore = worker.getPkcs12();
	        }
		}
	    
		// add the certificate to the store
	    if (keystore != null)
	    {
	    	// rebuild the client certificate store
	    	database.execSql("DELETE FROM client_certs");
	    	// The table is wiped first, so it holds exactly one client certificate row afterwards.
	    	database.execSqlWithArgs("INSERT INTO client_certs (patterns, filename, keystore, password) VALUES (?, ?, ?, ?)", 
					patterns, filename, keystore, password);
    	}
	    else
	    {
		    // check for client certificate
	        Cursor cursor = database.query("SELECT keystore, password FROM client_certs");
	        try
	        {            
	        	// use the existing certificate
	        	cursor.moveToNext();
	        	keystore = cursor.getBlob(0);
	        	password = cursor.getBlob(1);
	        	Log.d("SYMANTEC MDM: HttpConnector", "Found existing client certificate");
	        }
	        catch (Exception ex)
	        {
	        	Log.d("SYMANTEC MDM: HttpConnector", "No client certificate found");
	        }
	        finally
	        {
	        	cursor.close();
	        }
	    }
		
	    if (keystore != null)
	    {
	    	// extract the certificate and add it to ClientCert header
	    	Certificate cc = extractCertificate(keystore, protector.decryptForEntity(password, "client_cert_password"));
	    	if (cc != null)
	    	{
	        	try
				{
		    		database.execSql("DELETE FROM custom_headers WHERE field = 'ClientCert'");
		    		// Earlier ClientCert rows are deleted so only one remains. The value is the
		    		// Base64 text of the certificate's encoded form, encrypted under the same
		    		// entity as the other header values.
		    		database.execSqlWithArgs("INSERT INTO custom_headers (patterns, field, value) VALUES (?, ?, ?)", 
		    							"*",
		    							"ClientCert",
                                        protector.encryptForEntity(new String(Base64.encode(cc.getEncoded())).getBytes("UTF-8"),
                                                                   "custom_headers"));
					return true;
				}
				catch (Exception ex)
				{
					Log.d("SYMANTEC MDM: HttpConnector", "Could not add client certificate to custom headers.");
				}
	    	}
	    }

	    return false;
	}
	
	private void storeIdentityCertificate(HostManager hostManager, HostConfig config, HttpDatabase database, EntityDataProtector protector)
	{
		String patterns = "";
		String filename = "";
		byte[] keystore = null;
		byte[] password = new byte[0];
		// Rules are processed in order and each one overwrites the values from the one before, so
		// at most one certificate is stored. If no asset can be read, keystore stays null and
		// nothing changes.
		for (HostConfig.CertRule rule : config.getCerts())
		{
			patterns = rule.getPatterns();
			filename = rule.getKeystore();
			
			// check for password hint
			int colonIndex = filename.indexOf(':');
			if (colonIndex >= 0)
			{
				try 
				{ 
					password = filename.substring(colonIndex + 1).getBytes("UTF-8");
					password = protector.encryptForEntity(password,
                                                          "client_cert_password");
				}
				catch (Exception ex) { }
				
				filename = filename.substring(0, colonIndex);
			}
			
			InputStream istream = hostManager.openAsset(filename);
			if (istream != null)
			{
				try
				{
					keystore = Utilities.readLimited(istream, 1024 * 64);
				}
				catch (IOException ex) { }
    			finally
    			{
    				try { istream.close(); } catch (IOException ex) { }
    			}
			}
		}
		
		if (keystore != null)
		{
			Log.d("SYMANTEC MDM: HttpConnector", "Found identity certificate in host config. Adding to client_certs.");
			
			// rebuild the client cert store to mark this as a recent certificate
			database.execSql("DELETE FROM client_certs");
	    	// As in the SCEP path, the wipe leaves this certificate as the only client_certs row.
	    	database.execSqlWithArgs("INSERT INTO client_certs (patterns, filename, keystore, password) VALUES (?, ?, ?, ?)", 
					patterns, filename, keystore, password);
	    	
	    	// extract the certificate and add it to ClientCert header
	    	Certificate cc = extractCertificate(keystore, protector.decryptForEntity(password, "client_cert_password"));
	    	if (cc != null)
	    	{
	    		try
	    		{
	    			database.execSql("DELETE FROM custom_headers WHERE field = 'ClientCert'");
		    		database.execSqlWithArgs("INSERT INTO custom_headers (patterns, field, value) VALUES (?, ?, ?)", 
		    							"*",
		    							"ClientCert",
                                        protector.encryptForEntity(new String(Base64.encode(cc.getEncoded())).getBytes("UTF-8"),
                                                                   "custom_headers"));
				}
				catch (Exception ex)
				{
					Log.d("SYMANTEC MDM: HttpConnector", "Could not add client certificate to custom headers.");
				}
	    	}
		}
	}
		
	/**
	 * Loads the PKCS#12 bytes with the "BC" provider and returns the certificate stored under the
	 * first alias. Any failure, including a keystore with no aliases (where nextElement throws),
	 * returns null.
	 */
	private Certificate extractCertificate(byte[] keystore, byte[] password)
	{
		Certificate system = null;
    	try
    	{
	    	KeyStore ksr = KeyStore.getInstance("PKCS12", "BC");
			ksr.load(new ByteArrayInputStream(keystore), new String(password, "UTF-8").toCharArray());
			
			Enumeration<String> elements = ksr.aliases();
			String key = elements.nextElement();
			
			Log.d("SYMANTEC MDM: HttpConnector", "Getting certificate with alias " + key);
				
			system = ksr.getCertificate(key);
    	}
		catch (Exception ex)
		{
			Log.d("SYMANTEC MDM: HttpConnector", "Failed to extract certificate from keystore. " + ex.getMessage());
		}
		return system;
	}
	
	/**
	 * load http rules <br/>
	 */
	private void loadRules()
	{
		// prep the models
		headerRules = new ArrayList<HeaderRule>();
		// The new lists are assigned before any reading, so on failure they are empty or partly
		// filled rather than null.
		sslRules = new ArrayList<SslSocketRule>();
		
		// get the database and protector
		HttpDatabase database = HttpDatabase.getInstance(context);
        EntityDataProtector protector = EntityDataProtector.getInstance(context);
		
		// load custom header data
		Cursor cursor = database.query("SELECT patterns, field, value FROM custom_headers ORDER BY id");
		// A row whose value cannot be decrypted is skipped, and the rows after it are still
		// loaded.
		try
		{
			while (cursor.moveToNext())
			{
				try
				{
					String patterns = cursor.getString(0);
					String field = cursor.getString(1);
					String value = new String(protector.decryptForEntity(cursor.getBlob(2),
                                                                         "custom_headers"), "UTF-8");
					
					headerRules.add(new HeaderRule(field, value, patterns));
				}
				catch (Exception ex) { }
			}
		}
		finally
		{
			cursor.close();
		}
		
		// load trust managers
		TrustManager[] tms = null;
		try
		{
			// tms stays null when no certificates were collected or when loading fails. A null
			// value passed to SSLContext.init means the platform default trust managers are used.
			tms = loadTrustManagers();
		}
		catch (Exception ex) { }
		
		// load client certificate data
		cursor = database.query("SELECT patterns, filename, keystore, password FROM client_certs ORDER BY id");
		// Each client_certs row becomes its own SSL context, combining that row's key material
		// with the shared trust managers. A row that fails is logged and left out.
		try
		{
			while (cursor.moveToNext())
			{
				try
				{
					// extract values
					String patterns = cursor.getString(0);
					String filename = cursor.getString(1);
					byte[] keystore = cursor.getBlob(2);
					String password = new String(protector.decryptForEntity(cursor.getBlob(3),
                                                                            "client_cert_password"), "UTF-8");
					
					// load the client cert key store
					KeyManager[] kms = loadKeyManagers(filename, keystore, password.toCharArray());
						
					// create the ssl context
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(kms, tms, null);
					
					TlsSocketFactory sslt = new TlsSocketFactory(sslContext.getSocketFactory());
					
					// add the rule
					sslRules.add(new SslSocketRule(sslt, patterns));
				}
				catch (Exception ex)
				{
				    Log.d("SYMANTEC MDM: HttpConnector", "Exception with keystore", ex);
				}
			}
		}
		finally
		{
			cursor.close();
		}
		
		// try to create a default ssl context and add it to the rules
		try
		{
			SSLContext defSslContext = SSLContext.getInstance("TLS");
			// This catch-all rule has no client key and uses the same trust managers. It is added
			// last, so it applies only when no client certificate rule matched.
			defSslContext.init(null, tms, null);
			
			TlsSocketFactory defSslt = new TlsSocketFactory(defSslContext.getSocketFactory());
			sslRules.add(new SslSocketRule(defSslt, "*"));
		}
		catch (Exception ex) { }
	}
	
	/**
	 * log Event <br/>
	 */
	private void logEvent(int level, String msg)
	{
		// Records the message with the host logger under the "HTTP" category.
		HostLogger.getInstance(context).update(level, "HTTP", msg);
	}
	
	/**
	 * load the trust managers <br/>
	 */
	private TrustManager[] loadTrustManagers() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// Builds a BKS store from the trusted_certs rows in id order, optionally adds the platform
		// CA certificates, and returns trust managers only when the store ended up non-empty.
		TrustManager[] tms = null;
		
		// time the operations
		ByteCounter bytecounter = new ByteCounter();
		
		// allocate the key store
		KeyStore keyStore = KeyStore.getInstance("BKS");
		// Loading with null arguments creates an empty in-memory store.
		keyStore.load(null, null);
		
		// start with a managed database key store
		boolean addSystemCerts = false;
		Cursor cursor = HttpDatabase.getInstance(context).query("SELECT resource FROM trusted_certs ORDER BY id");
		try
		{
			while (cursor.moveToNext())
			{
				try
				{
					byte[] cert = cursor.getBlob(0);
					// This NULL row is the marker written by syncDatabase, not a certificate.
					if (cert == null)
					{
						addSystemCerts = true;
					}
					else
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(cert);
						for (Certificate certObject : CertificateFactory.getInstance("X.509").generateCertificates(bais))
						{
							// Aliases are a running 1-based count, so the first certificate is "1"
							// and the second is "2". One blob can hold several certificates. A
							// blob that cannot be parsed is skipped.
							keyStore.setCertificateEntry(Integer.toString(keyStore.size() + 1), certObject);
						}
					}
				}
				catch (Exception ex) { }
			}
		}
		finally
		{
			cursor.close();
		}
		
		// if required, add system certificates
		if (addSystemCerts)
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
			// Initializing with a null KeyStore uses the platform's default CA store. Its accepted
			// issuers are then copied into the store being built.
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers())
			{
		        if (trustManager instanceof X509TrustManager)
		        {
		            X509TrustManager keyManager = (X509TrustManager) trustManager;
		            
		            for (X509Certificate certificate : keyManager.getAcceptedIssuers())
		            {
		            	keyStore.setCertificateEntry(Integer.toString(keyStore.size() + 1), certificate);
		            }
		        }
		    }
		}
		
		// if certificates exist, load the trust managers
		if (keyStore.size() > 0)
		{
			// initialize trust manager factory with this certificate
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			// Trust is limited to what this store holds. If trusted_certs lists only custom
			// certificates, platform CAs are not trusted on connections that use these managers.
			tmf.init(keyStore);
			
			// get the trust managers
			tms = tmf.getTrustManagers();
			
			// log the operation duration
			logEvent(3, "Loaded " + keyStore.size() + " trusted cert" + (keyStore.size() != 1 ? "s" : "") + " in " + bytecounter.elapsedMillis() + "ms");
		}
		
		// return what's loaded
		return tms;
	}
	
	/**
	 * load the key managers <br/>
	 */
	private KeyManager[] loadKeyManagers(String filename, byte[] keystore, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
	{
		// time the operation
		ByteCounter bytecounter = new ByteCounter();
		
		// allocate the key store
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The password passed in is the one decrypted from client_certs.
		keyStore.load(new ByteArrayInputStream(keystore), password);
		
		// initialize the key manager factory with the key store
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		// Key entries are recovered with a null key password.
		keyManagerFactory.init(keyStore, null);
		
		// get the key managers
		KeyManager[] kms = keyManagerFactory.getKeyManagers();
		
		// log the operation duration
		logEvent(3, "Loaded " + filename + " in " + bytecounter.elapsedMillis() + "ms");
		
		// return the key managers
		return kms;
	}
	
	/**
	 * SSL socket rule <br/>
	 */
	private static class SslSocketRule
	{
		// member variables
		private TlsSocketFactory socketFactory = null;
		/**
		 * Filled by Utilities.splitArgs from the stored pattern text. Each pattern is matched
		 * against the full URL by PackageMatcher.
		 */
		private String[] patterns = null;
		
		/**
		 * Constructor <br/>
		 */
		public SslSocketRule(TlsSocketFactory _socketFactory, String _patterns)
		{
			socketFactory = _socketFactory;
			patterns = Utilities.splitArgs(_patterns);
		}
		
		/**
		 * apply this rule if it matches <br/>
		 */
		public boolean applyIfMatches(String urlString, HttpsURLConnection urlConnection)
		{
			boolean applied = false;
			for (String pattern : patterns)
			{
				if (PackageMatcher.matches(urlString, pattern) == true)
				{
					// The first matching pattern sets this rule's factory. The remaining patterns
					// are not checked.
					urlConnection.setSSLSocketFactory(socketFactory);
					applied = true;
					break;
				}
			}
			return applied;
		}
	}

	/**
	 * header rule <br/>
	 */
	private static class HeaderRule
	{
		// member variables
		private String headerName = null;
		/**
		 * Null values are replaced with an empty string in the constructor, so setRequestProperty
		 * never receives null.
		 */
		private String headerValue = null;
		private String[] patterns = null;
		
		/**
		 * constructor <br/>
		 */
		public HeaderRule(String name, String value, String _patterns)
		{
			headerName = name;
			if (headerName == null)
			{
				headerName = "";
			}
			headerValue = value;
			if (headerValue == null)
			{
				headerValue = "";
			}
			patterns = Utilities.splitArgs(_patterns);
		}
		
		/**
		 * apply this rule if it matches <br/>
		 */
		public boolean applyIfMatches(String urlString, HttpURLConnection urlConnection)
		{
			boolean applied = false;
			for (String pattern : patterns)
			{
				if (PackageMatcher.matches(urlString, pattern) == true)
				{
					// setRequestProperty replaces any earlier value for the same field, so when
					// rules share a field, the one applied last wins.
					urlConnection.setRequestProperty(headerName, headerValue);
					applied = true;
					break;
				}
			}
			return applied;
		}
	}
	
	/**
	 * get the singleton instance <br/>
	 */
	public static synchronized HttpConnector getInstance(Context context)
	{
		// Created lazily from the first context passed in. Contexts passed in later are ignored.
		if (instance == null)
		{
			instance = new HttpConnector(context);
		}
		return instance;
	}
}
