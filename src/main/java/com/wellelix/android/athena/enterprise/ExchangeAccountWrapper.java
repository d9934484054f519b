/*
 * Wraps an account policy object, obtained by reflection through getExchangeAccountPolicy on the
 * object given to the constructor, and forwards account creation, deletion, lookup and listing to
 * it by method name. That object is stored once in the policy field and reused by every call. Each
 * method catches and logs any Exception through Utilities and returns a fallback: null for the
 * device ID, false for add and delete, an empty list for listing, and 0 for an ID lookup.
 * getAllAccounts turns each raw account object into an EmailAccount.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExchangeAccountWrapper
  {
    /**
     * Null when the constructor's lookup fails; each method then throws NullPointerException
     * inside its try and returns its fallback.
     */
    private Object policy = null;
    
    /**
     * Package-private; _policy must have a public no-argument getExchangeAccountPolicy method, or
     * the field stays null.
     */
    ExchangeAccountWrapper(Object _policy)
      {
        try
          {
            this.policy = _policy.getClass ().getMethod ("getExchangeAccountPolicy").invoke(_policy);
          }

        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }


    public String getDeviceId()
      {
        String retVal = null;
        try
          {
            // Returns null on failure, and also whenever the SDK itself returns null, since the
            // cast lets null through.
            retVal = (String) this.policy.getClass().getMethod ("getDeviceId").invoke(policy);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return retVal;
      }

    /**
     * Returns true only when the SDK's addNewAccount result is non-negative and the follow-up
     * broadcast call also succeeds; a failure in either step yields false.
     */
    public boolean addAccount (String _name,
                               String _email,
                               String _domain,
                               String _serverHost,
                               String _username,
                               String _password,
                               String _accountName,
                               String _senderName,
                               String _signature,
                               boolean _useSsl,
                               boolean _useTls,
                               boolean _acceptAllCertificates,
                               boolean _syncContacts,
                               int _daysToSync,
                               int _emailRetrieval,
                               int _incomingPort,
                               int _outgoingPort,
                               int _syncInterval,
                               int _maxEmailSize,
                               int _syncSchedule,
                               int _retrievalLimit,
                               byte[] _certificate,
                               String _certificatePassword)
      {
        boolean result = true;
        try
          {
            Object retVal = null;
            // The SDK signature has 31 parameters in its own order, so the wrapper's arguments are
            // rearranged: _username comes before _serverHost, _senderName follows _signature, and
            // _outgoingPort is sent before _syncInterval and _incomingPort. Fixed values fill the
            // other slots: false at positions 11 and 12, null at 18, and 0, 5, true, 1 and 1 at
            // positions 24, 26, 27, 28 and 29. Editing the type list or the argument list alone
            // either breaks the getMethod lookup or shifts values into other slots.
            retVal = this.policy.getClass ().getMethod ("addNewAccount",
                                                        String.class,
                                                        String.class, 
                                                        String.class,
                                                        String.class,
                                                        int.class,
                                                        int.class,
                                                        boolean.class, 
                                                        String.class,
                                                        String.class,
                                                        String.class,
                                                        boolean.class,
                                                        boolean.class,
                                                        String.class,
                                                        boolean.class,
                                                        boolean.class,
                                                        boolean.class,
                                                        String.class,
                                                        String.class,
                                                        int.class,
                                                        int.class,
                                                        int.class,
                                                        int.class,
                                                        int.class,
                                                        int.class,
                                                        int.class, 
                                                        int.class,
                                                        boolean.class, 
                                                        int.class,
                                                        int.class,
                                                        byte[].class, 
                                                        String.class).invoke (policy,
                                                                              _name,
                                                                              _email,
                                                                              _username,
                                                                              _serverHost,
                                                                              _daysToSync,
                                                                              _emailRetrieval,
                                                                              _syncContacts,
                                                                              _accountName,
                                                                              _signature,
                                                                              _senderName,
                                                                              false,
                                                                              false,
                                                                              _domain,
                                                                              _useSsl,
                                                                              _useTls,
                                                                              _acceptAllCertificates,
                                                                              _password,
                                                                              null,
                                                                              _outgoingPort,
                                                                              _syncInterval,
                                                                              _incomingPort,
                                                                              _maxEmailSize,
                                                                              _syncSchedule,
                                                                              0,
                                                                              _retrievalLimit,
                                                                              5,
                                                                              true,
                                                                              1,
                                                                              1,
                                                                              _certificate,
                                                                              _certificatePassword);
            // The (long) cast unboxes a Long result; a negative value counts as failure and skips
            // the broadcast. A non-Long result throws ClassCastException and is caught as false,
            // and if the broadcast call throws after a successful add the method also returns
            // false.
            if ((long) retVal < 0)
              result = false;
            else
            this.policy.getClass ().getMethod("sendAccountsChangedBroadcast").invoke (this.policy);
            
          }

        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            result = false;
          }
        return result;
      }

    /**
     * result starts true but is always overwritten by the call or set false on any exception; a
     * null from the SDK fails the (boolean) unboxing and also gives false.
     */
    public boolean deleteAccount (long _deleteId)
      {
        boolean result = true;
        try
          {
            result = (boolean) this.policy.getClass().getMethod ("deleteAccount", long.class).invoke(policy, _deleteId);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            result = false;
          }
        return result;
      }

    public List<EmailAccount> getAllAccounts ()
      {
        List<EmailAccount> retVal = null;
        try
          {
            // The list is created before the call so that a null array from the SDK yields an
            // empty, mutable list; only an exception yields the immutable Collections.emptyList,
            // and an exception while wrapping discards accounts already added.
            retVal = new ArrayList<EmailAccount> ();
            Object[] accounts = (Object[]) this.policy.getClass().getMethod ("getAllEASAccounts").invoke(policy);
            if (null != accounts)
              for (Object o : accounts)
                retVal.add (new EmailAccount (o));
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = Collections.emptyList();
          }
        return retVal;
      }

    public long getAccountId (String _server, String _username, String _domain)
      {
        long retVal = 0L;
        try
          {
            // A null or non-Long result makes the (Long) cast or its unboxing throw, leaving
            // retVal at 0L, so a return of 0 may also mean the lookup failed.
            retVal = (Long) this.policy.getClass().getMethod ("getAccountId", String.class, String.class, String.class).invoke(policy, _server, _username, _domain);  
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return retVal;
      }
    }
