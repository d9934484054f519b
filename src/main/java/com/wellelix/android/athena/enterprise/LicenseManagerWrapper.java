/*
 * Activates a license key through a license manager that the constructor loads by class name and
 * obtains from its static getInstance(Context). activateLicense first requires the app to be an
 * active device admin, logging to the host and skipping activation otherwise.
 */
package com.wellelix.android.athena.enterprise;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.Utilities;

public final class LicenseManagerWrapper
  {
    private Object licenseManager = null;
    private final String  CLASSTAG = "SamsungLicenseManager";
    private final String  TAG = "ACMECO AGENT: " + CLASSTAG;
    private Context context = null;
          
    public LicenseManagerWrapper(Context ctx)
      {
        this.context = ctx;
        
        // A null context is only logged; construction continues and getInstance is called with
        // null.
        if (context == null)
          Log.e (TAG, "null object passed in for mContext");
        
        try
          {
            Class<?> clz = Class.forName  ("android.app.enterprise.license.EnterpriseLicenseManager");
            this.licenseManager = clz.getMethod ("getInstance", Context.class).invoke (null, context);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }
    
    public void  activateLicense (String _licenseKey)
      {
        Utilities.logToHost(this.context, Log.INFO, TAG, "Attempting ELM License activation..");
        if  (!Utilities.isAdminActive(this.context))
          {
            Utilities.logToHost (this.context, Log.ERROR, TAG, "Must be device admin to activate ELM!");
          }
        else
          {
             try
               {
                 // Any return value of activateLicense is ignored, so only exceptions are
                 // reported; a null licenseManager throws inside the try and is just logged.
                 this.licenseManager.getClass().getMethod("activateLicense", String.class).invoke (this.licenseManager, _licenseKey);
               }
            catch (Exception e)
              {
                Utilities.logSamsungException (e);
              }
          }
      }
  }
