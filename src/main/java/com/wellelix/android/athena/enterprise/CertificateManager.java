/*
 * Exposes certificate storage operations of a security-policy object reached through reflection.
 * The constructor asks the given container for that object, and each public method looks up one
 * method on it by name and invokes it. The string names "CACERT_" and "USRCERT_" pick the CA or
 * user store, and the two keystore methods that take a store name translate them to the integers 1
 * and 6. Every Exception is caught, logged through Utilities and replaced by a fixed fallback (1,
 * an empty list, null or false), so callers cannot tell a failed call from that fallback.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CertificateManager
  {
    /**
     * Stays null if the constructor's lookup fails; every method then throws NullPointerException
     * inside its own try and returns its fallback.
     */
    private Object securityPolicy = null;
    
    /**
     * Package-private, so instances are made from within this package; the container must expose a
     * public no-argument getSecurityPolicy method, since getMethod finds only public methods.
     */
    CertificateManager (Object _container)
      {
        try
          {
            this.securityPolicy = _container.getClass ().getMethod ("getSecurityPolicy").invoke(_container);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }
    
    /**
     * Gets the credential storage status.
     * @return the credential storage status, or 1 if it could not be read
     */
    public int getCredentialStorageStatus ()
      {
        int status = 1;
        try
          {
            // invoke returns an Object, so the (int) cast unboxes an Integer; a null or
            // non-Integer result throws, is caught, and leaves status at 1, the same value a real
            // status of 1 would give.
            status = (int) this.securityPolicy.getClass().getMethod ("getCredentialStorageStatus").invoke(securityPolicy);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return status;
      }
    
    /**
     * gets the aliases of the installed certificates in the CACERT_ storage.
     * @return a list containing the aliases of installed certificates.
     */
    @SuppressWarnings("unchecked")
    public List<String> getCaCertificateNames  ()
      {
        List<String> retVal = null;
        try
          {
            // A null returned by the SDK passes the cast and is returned as null; only an
            // exception yields the empty list.
            retVal = (List<String>) this.securityPolicy.getClass().getMethod ("getInstalledCertificateNames", String.class).invoke(securityPolicy, "CACERT_");
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            // Collections.emptyList is immutable, so callers must not add to the list they receive
            // on failure.
            retVal = Collections.emptyList();
          }
        return retVal;
      }
    
    /**
     * Same as getCaCertificateNames but for the "USRCERT_" store; a null from the SDK is returned
     * unchanged and an exception yields an immutable empty list.
     */
    @SuppressWarnings("unchecked")
    public List<String> getUserCertificateNames  ()
      {
        List<String> retVal = null;
        try
          {
            retVal = (List<String>) this.securityPolicy.getClass().getMethod ("getInstalledCertificateNames", String.class).invoke(securityPolicy, "USRCERT_");
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = Collections.emptyList();
          }
        return retVal;
      }
    
    /**
     * get the certificate installed with the given alias.
     * @return the certificate installed with the alias or null if it could not be read.
     * 
     */
    public X509Certificate getInstalledCertificate (String _alias)
      {
        X509Certificate retVal = null;
        try
          {
            // Two reflective steps: the alias first yields a holder object, whose getCertificate
            // method then returns the certificate; if the holder is null, chain.getClass throws
            // and the method returns null.
            Object chain = this.securityPolicy.getClass().getMethod ("getInstalledCertificate", String.class).invoke(securityPolicy, _alias);
            retVal = (X509Certificate) chain.getClass().getMethod("getCertificate").invoke(chain);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = null;
          }
        return retVal;
      }
    
    /**
     * installs a .crt certificate
     * @param _alias the string used to identify the certificate.
     * @param _value the certificate data.
     * @return true if the certificate was successfully installed, false otherwise.
     */
    public boolean installCertificate (String _alias, byte[] _value)
      {
        boolean retVal = false;
        try
          {
            // The SDK method takes the type first and the alias third, a different order from this
            // method's parameters; ".crt" is sent with a null password, and the (boolean) cast
            // throws on a null result, which is caught as false.
            retVal = (boolean) this.securityPolicy.getClass().getMethod ("installCertificate", String.class, byte[].class, String.class, String.class).invoke(securityPolicy, ".crt", _value, _alias, null);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = false;
          }
        return retVal;
      }
    
    /**
     * Like installCertificate but sends the ".p12" type and passes _password as the fourth
     * argument, with the same reordering of alias and data.
     */
    public boolean installCertificateWithPassword(String _alias, byte[] _value, String _password)
      {
        boolean retVal = false;
        try
          {
            retVal = (boolean) this.securityPolicy.getClass().getMethod ("installCertificate", String.class, byte[].class, String.class, String.class).invoke(securityPolicy, ".p12", _value, _alias, _password);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = false;
          }
        return retVal;
      }
    
    public boolean installCertificateByType (byte[] _value, String _alias, String _password, String _type)
      {
        boolean retVal = false;
        try
          {
        	// The method is resolved before the switch, so a missing installCertificateToKeystore
        	// returns false even for a type the switch would skip.
        	Method m = this.securityPolicy.getClass ().getMethod ("installCertificateToKeystore", 
        			                                               String.class, 
        			                                               byte[].class, 
        			                                               String.class, 
        			                                               String.class, 
        			                                               int.class);
        	// Only "CACERT_" (store 1) and "USRCERT_" (store 6) call the SDK, each with the fixed
        	// type "CERT"; any other type leaves retVal false, and a null _type makes the string
        	// switch throw NullPointerException, also caught as false.
        	switch (_type)
        	{
        	  case "CACERT_":
        		retVal = (Boolean) m.invoke(securityPolicy, "CERT", _value,  _alias,  _password,  1);
        		break;
        	  case "USRCERT_":
          		retVal = (Boolean) m.invoke(securityPolicy, "CERT", _value,  _alias,  _password,  6);
        		break;
        	}
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = false;
          }
        return retVal;
      }
    
    /**
     * Removes a certificate from the CACERT_ storage with a given alias.
     * @param _alias the certificate alias.
     * @return "true" if the certificate was successfully removed, false otherwise.
     */
    public boolean removeCaCertificate(String _alias)
      {
        boolean retVal = false;
        try
          {
            retVal = (boolean) this.securityPolicy.getClass().getMethod ("removeCertificate", String.class, String.class).invoke(securityPolicy, _alias, "CACERT_");
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = false;
          }
        return retVal;
      }
    
    public boolean removeUserCertificate (String _alias)
      {
        boolean retVal = false;
        try
          {
            retVal = (boolean) this.securityPolicy.getClass().getMethod ("removeCertificate", String.class, String.class).invoke(securityPolicy, _alias, "USRCERT_");
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = false;
          }
        return retVal;
      }
    
    @SuppressWarnings("unchecked")
    public List<AdminCertificate>  getKeystoreCertificates (int _store)
      {
        List<AdminCertificate> retVal = null;
        try
          {
            retVal = new ArrayList<AdminCertificate> ();
            // The list is filled one wrapper at a time; an exception part way through, or a null
            // list from the SDK, discards the partial result and returns an immutable empty list.
            // _store is passed through unchanged, so callers supply the number themselves, such as
            // the 1 and 6 used elsewhere in this class.
            List<Object> o = (List<Object>) this.securityPolicy.getClass().getMethod ("getCertificatesFromKeystore", int.class).invoke(securityPolicy, _store);
            for (Object obj : o)
              retVal.add (new AdminCertificate(obj));
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = Collections.emptyList();
          }
        return retVal;
      }
    
    public Boolean deleteKeystoreCertificate(AdminCertificate _cert, String _store)
      {
        Boolean retVal = false;
        try
          {
            Object obj = _cert.getTarget();
            // getMethod matches parameter types exactly, so the lookup uses the runtime class of
            // the wrapped target and succeeds only when that class is the declared parameter type;
            // otherwise NoSuchMethodException is caught and false returned.
            Method m = this.securityPolicy.getClass ().getMethod ("deleteCertificateFromKeystore", obj.getClass(), int.class);
        	// Store names map to the same numbers as in installCertificateByType, "CACERT_" to 1
        	// and "USRCERT_" to 6; unknown names return false without calling the SDK.
        	switch (_store)
        	{
        	  case "CACERT_":
        		retVal = (Boolean) m.invoke(securityPolicy, obj, 1);
        		break;
        	  case "USRCERT_":
        		  retVal = (Boolean) m.invoke(securityPolicy, obj, 6);
        		  break;
          	default:
          		retVal = false;
          	    break;
          	}
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = false;
          }
        return retVal;
      }
  }
