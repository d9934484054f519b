/*
 * Reads browser settings from a browser-policy object fetched by reflection in the constructor,
 * calling a no-argument getter by name for each setting. Every failure, including a null policy
 * after a failed constructor lookup, is logged through Utilities.logSamsungException and produces
 * a fixed default. Autofill, cookies, popups and JavaScript default to true, and the force fraud
 * warning defaults to false, so a failure reads as the permissive setting for all five.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

//----------------------------------------------------------------------------
//
//	BrowserPolicy -- Class that exposes the functionality required to configure
//		the browser settings for a device.
//
//----------------------------------------------------------------------------
public final class BrowserPolicy
  {
	//
	//	Data
	//
  private Object policy = null;

	//	Constructor
  BrowserPolicy(Object agentPolicy)
		{
		// A failure leaves policy null, so each getter below falls through to its default.
		try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			//	MDMBrowserPolicy (REF)
			Object browserPolicy = agentPolicy.getClass().getMethod("getBrowserPolicy").invoke(agentPolicy);
			// Kept untyped; its methods are reached only by name.
			policy = browserPolicy;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}
		}

  //
  //	isAutoFillEnabled -- Returns true if autofill is enabled.
  //
  public boolean isAutoFillEnabled()
    {
    //	getAutoFillSetting()
    boolean result = true;

    // If the browser policy is available
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			//	MDMBrowserPolicy (REF)
			Boolean setting = (Boolean)(policy.getClass().getMethod("getAutoFillSetting").invoke(policy));
			// A null getter result fails to unbox and is caught, leaving true.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);
    }


  //
  //	areCookiesEnabled -- Check if the 'cookies' is enabled.
  //
  public boolean areCookiesEnabled()
    {
    //	getCookiesSetting()
    boolean result = true;

    // If the browser policy is available
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			//	MDMBrowserPolicy (REF)
			Boolean setting = (Boolean)(policy.getClass().getMethod("getCookiesSetting").invoke(policy));
			// Cookies also read as enabled whenever the lookup or call fails.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    }

  //
  //	isPopupsEnabled -- Check if the 'popups' is enabled.
  //
  public boolean isPopupsEnabled()
    {
    //	getPopupsSetting()
    boolean result = true;

    // If the browser policy is available
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			//	MDMBrowserPolicy (REF)
			Boolean setting = (Boolean)(policy.getClass().getMethod("getPopupsSetting").invoke(policy));
			// Popups report enabled on any failure, because result starts true.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    }

  //
  //	isJavaScriptEnabled -- Check if the 'javascript' is enabled.
  //
  public boolean isJavaScriptEnabled()
    {
    //	getJavaScriptSetting()
    boolean result = true;

    // If the browser policy is available
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			//	MDMBrowserPolicy (REF)
			Boolean setting = (Boolean)(policy.getClass().getMethod("getJavaScriptSetting").invoke(policy));
			// JavaScript reports enabled on any failure or null return.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);
    }

  //
  //	isForceFraudWarningEnabled -- Check if Force Fraud Warning is enabled.
  //
  public boolean isForceFraudWarningEnabled()
    {
    //	getForceFraudWarningSetting()
    boolean result = false;

    // If the browser policy is available
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			//	MDMBrowserPolicy (REF)
			Boolean setting = (Boolean)(policy.getClass().getMethod("getForceFraudWarningSetting").invoke(policy));
			// Here the default is false, so a failure reports the warning as not forced.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);
    }

	} // End class BrowserPolicy
