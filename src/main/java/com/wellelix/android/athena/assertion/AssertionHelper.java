package com.wellelix.android.athena.assertion;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssertionHelper {

	public static String assertion = null;

    public static String stagingRootCa = null;
    public static String productionRootCa = null;
    public static JSONObject cachedAssertionJson = null;

	public static String getAssertion(Context context) {
	    return assertion;
	}

    /**
     * Reads the asset once and caches it. On failure it returns null, and the next call tries
     * again.
     */
    public static String getStagingRootCa(Context context) {
        if(stagingRootCa != null) {
            return stagingRootCa;
        }

        InputStream is = null;
        try {
            is = context.getAssets().open("staging_root_ca.crt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String temp = "";

            // readLine drops line terminators, so each line gets a "\n". The result ends in a
            // newline unless the asset is empty.
            while((temp = reader.readLine()) != null) {
                builder.append(temp + "\n");
            }

            stagingRootCa = builder.toString();
        } catch(Exception e) {
            // asset missing or unreadable: the cache stays unset
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return stagingRootCa;
    }

    /**
     * Same caching and failure rules as getStagingRootCa.
     */
    public static String getProductionRootCa(Context context) {
        if(productionRootCa != null) {
            return productionRootCa;
        }

        InputStream is = null;
        try{
            is = context.getAssets().open("production_root_ca.crt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String temp = "";

            while((temp = reader.readLine()) != null) {
                builder.append(temp + "\n");
            }

            productionRootCa = builder.toString();
        } catch(Exception e) {
            // asset missing or unreadable: the cache stays unset
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return productionRootCa;
    }
	
	/**
	 * True only when the PKCS7 verifies against the chosen root CA and its content is JSON whose
	 * Appid equals packageName. For Entity "Debug", AllowedAgents must also contain
	 * agent_packbund. Any missing key ends in false.
	 */
	public static boolean verifyAssertion(Context context, boolean production, String agent_packbund, String packageName, String assertion) {
	    
	    if(assertion == null) {
	        return false;
	    } else {

	        String pkcs = AssertionHelper.formatPkcs7Pem(assertion, 64);
	
	        String rootCa = "";
	        if(production) {
	            rootCa = getProductionRootCa(context);
	        } else {
	            rootCa = getStagingRootCa(context);
	        }
	
	        // rootCa is null here if the asset could not be read.
	        String content = CryptoUtils.verifyPkcs7(pkcs, rootCa);
	
	        if(TextUtils.isEmpty(content)) {
	            return false;
	        }

			try
			{
				JSONObject o = new JSONObject(content);
				String Entity = o.getString("Entity");
				Log.e("ACME MDM: AssertionHelper", "Entity: " + Entity);
				if (Entity.equals("Debug"))
				{
					JSONArray array = o.getJSONArray("AllowedAgents");
					boolean adaExisted = false;
					for(int i = 0; i < array.length(); i++)
					{
						Log.e("ACME MDM: AssertionHelper", "agent_packbund: " + array.getString(i));
						if (array.getString(i).equals(agent_packbund))
							adaExisted = true;
					}
					Log.e("ACME MDM: AssertionHelper", "adaExisted: " + adaExisted);
					if (!adaExisted)
						return false;
				}

				String Requester = o.getString("Appid");
				System.out.println("**** Requester = " + Requester + " ;pkg name = " + packageName);
				Log.e("ACME MDM: AssertionHelper", "requester: " + Requester);
				Log.e("ACME MDM: AssertionHelper", "packageName: " + packageName);
				if (Requester.equals(packageName))
				{
					return  true;
				} else
					return false;

		    } catch (JSONException e)
			{
				e.printStackTrace();
			}
			return false;
	    }
	}

    /**
     * Wraps the body in PKCS7 PEM markers with lineLength characters per line; lineLength must be
     * positive. Example: 130 characters at 64 give lines of 64, 64 and 2.
     */
    public static String formatPkcs7Pem(String assertion, int lineLength) {
        StringBuilder builder = new StringBuilder((int)(assertion.length() * 1.5));

        builder.append("-----BEGIN PKCS7-----\n");

        int length = assertion.length();
        for(int i = 0; i < length; i += lineLength) {
            // The last chunk gets no newline here; the leading "\n" of the END line ends it.
            if(i + lineLength < length) {
                builder.append(assertion.substring(i, i + lineLength));
                builder.append('\n');
            } else {
                builder.append(assertion.substring(i));
            }
        }
        builder.append("\n-----END PKCS7-----\n");

        return builder.toString();
    }
}
