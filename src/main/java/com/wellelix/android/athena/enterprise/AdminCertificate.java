/*
 * Wraps a certificate object handed in by same-package code and reads its alias and certificate by
 * invoking getAlias and getCertificate by name through reflection. Any failure, including a null
 * target, a missing method or a return value of the wrong type, is logged through
 * Utilities.logSamsungException and yields null.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

//----------------------------------------------------------------------------
//
//	AdminCertificate -- The administrative certificate associated with
//		MDM on Samsung devices.
//
//----------------------------------------------------------------------------
public class AdminCertificate
  {
	//
	//	Data
	//
	// MDMCertificate -- Class to manage certificates of a device
	private Object target = null;

	//	Constructor
	AdminCertificate(Object certificate)
		{ target = certificate; }


	//	getTarget -- Returns MDMCertificate target
	public Object getTarget()
		{
		// Returns the wrapped object exactly as given to the constructor, which may be null.
		Object result;

    // If the MDMCertificate is available
    try
			{
			//	return the target.
			result = target;

			// If there is an error
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				result = null;
				}

    // Return the result
    return (result);
		}
	
	//	getAlias
  //  Use the getAlias() to get the Alias of the Certificate. 
	public String getAlias()
		{
    // Stays null unless the reflective call succeeds; a non-String return fails the cast and is
    // caught.
    String result = null;

    // If the MDMCertificate is available
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			String setting = (String)(target.getClass().getMethod("getAlias").invoke(target));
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
	
	//	getCertificate
  //  Use the getCertificate() method to get the Certificate object. 
	public java.security.cert.Certificate getCertificate()
		{
		// Null on any failure, including a returned value that is not a
		// java.security.cert.Certificate.
		java.security.cert.Certificate result = null;

    // If the MDMCertificate is available
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			java.security.cert.Certificate setting = (java.security.cert.Certificate)(target.getClass().getMethod("getCertificate").invoke(target));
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
	
	}
