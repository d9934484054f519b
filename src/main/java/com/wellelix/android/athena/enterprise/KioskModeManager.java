/*
 * Controls kiosk-mode settings through a KioskMode instance that the constructor loads by class
 * name and obtains from its static getInstance(Context). Every method looks up a method on that
 * shared instance and invokes it, catching and logging any Exception through Utilities, after
 * which getters return false, null or an empty list. The task-manager and multi-window pairs
 * exchange an inverted flag with the SDK, and allowHardwareKeys reads the current blocked set
 * through getBlockedHardwareKeys before changing it.
 */
package com.wellelix.android.athena.enterprise;

import android.content.Context;

import com.wellelix.android.athena.agent.Utilities;

import java.util.Collections;
import java.util.List;

public final class KioskModeManager
  {
    /**
     * Null when the class or getInstance cannot be reached, for example on a device without that
     * class; each method then throws NullPointerException inside its try and falls back.
     */
    private Object kioskMode  = null;

    public KioskModeManager (Context _ctx)
      {
        try
          {
            Class<?> clz = Class.forName  ("android.app.enterprise.kioskmode.KioskMode");
            // getInstance is static, so invoke receives null as the target and the context as its
            // only argument.
            this.kioskMode = clz.getMethod ("getInstance", Context.class).invoke (null, _ctx);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }

    public void enableKioskMode ()
      {
        try
          {
            this.kioskMode.getClass().getMethod("enableKioskMode").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }

    public void disableKioskMode ()
      {
        try
          {
            this.kioskMode.getClass().getMethod("disableKioskMode").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }

    public boolean isKioskModeEnabled ()
      {
        boolean retVal = false;
        try
          {
            retVal = (Boolean) this.kioskMode.getClass().getMethod("isKioskModeEnabled").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return retVal;
      }

    public String getKioskHomePackage ()
      {
        String retVal = null;
        try
        {
          retVal = (String) this.kioskMode.getClass().getMethod ("getKioskHomePackage").invoke(this.kioskMode);
        }
      catch (Exception e)
        {
          Utilities.logSamsungException (e);
        }
      return retVal;
    }

    public void allowHardwareKeys (List<Integer> _keys)
      {
        try
        {
          List<Integer> blocked = this.getBlockedHardwareKeys();
          // Two steps in one try: every currently blocked key is first passed with true, then
          // _keys is passed with false, so _keys replaces the whole not-allowed set rather than
          // adding to it. Example: blocked {3, 4} and _keys {4, 5} ends with {4, 5} not allowed.
          // If the first invoke throws, the second never runs; if reading the blocked keys failed,
          // the empty fallback makes the first call change nothing.
          this.kioskMode.getClass().getMethod ("allowHardwareKeys", List.class, boolean.class).invoke(this.kioskMode, blocked, true);
          this.kioskMode.getClass().getMethod ("allowHardwareKeys", List.class, boolean.class).invoke(this.kioskMode, _keys, false);
        }
      catch (Exception e)
        {
          Utilities.logSamsungException (e);
        }
      }

    @SuppressWarnings("unchecked")
    public List<Integer> getBlockedHardwareKeys ()
      {
        List<Integer> retVal = null;
        try
          {
            // A null from the SDK is returned as null; only an exception gives the immutable empty
            // list, which allowHardwareKeys then passes on.
            retVal = (List<Integer>) this.kioskMode.getClass().getMethod ("getAllBlockedHardwareKeys").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
            retVal = Collections.emptyList();
          }
        return retVal;
      }

    public void setTaskManagerAllowed (boolean _allowed)
      {
        try
          {
            // the flag is passed to the SDK inverted
            this.kioskMode.getClass().getMethod ("allowTaskManager", boolean.class).invoke(this.kioskMode, !_allowed);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }

    public boolean isTaskManagerAllowed ()
      {
        boolean retVal = false;
        try
          {
            // The SDK's answer is negated to mirror the inverted setter, so
            // setTaskManagerAllowed(x) followed by this call returns x when the SDK reports back
            // the value it was given; a failed call returns false without negation.
            retVal = !(Boolean) this.kioskMode.getClass().getMethod ("isTaskManagerAllowed").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return retVal;
      }

    public void setStatusBarHidden (boolean _hidden)
      {
        try
          {
            // Passed straight through, unlike the task-manager and multi-window flags.
            this.kioskMode.getClass().getMethod ("hideStatusBar", boolean.class).invoke(this.kioskMode, _hidden);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }

    public boolean isStatusBarHidden ()
      {
        boolean retVal = false;
        try
          {
            retVal = (Boolean) this.kioskMode.getClass().getMethod ("isStatusBarHidden").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return retVal;
      }

    public void setMultiWindowModeAllowed (boolean _allowed)
      {
        try
          {
            // the flag is passed to the SDK inverted
            this.kioskMode.getClass().getMethod ("allowMultiWindowMode", boolean.class).invoke(this.kioskMode, !_allowed);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }

    public boolean isMultiWindowModeAllowed ()
      {
        boolean retVal = false;
        try
          {
            // Negated for the same reason as isTaskManagerAllowed; a failed call returns false.
            retVal = !(Boolean)  this.kioskMode.getClass().getMethod ("isMultiWindowModeAllowed").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return retVal;
      }

    public void setNavigationBarHidden (boolean _hidden)
      {
        try
          {
            this.kioskMode.getClass().getMethod ("hideNavigationBar", boolean.class).invoke(this.kioskMode, _hidden);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }

    public boolean isNavigationBarHidden ()
      {
        boolean retVal = false;
        try
          {
            retVal =  (Boolean) this.kioskMode.getClass().getMethod ("isNavigationBarHidden").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
        return retVal;
      }

    public void clearNotifications ()
      {
        try
          {
            this.kioskMode.getClass().getMethod ("clearAllNotifications").invoke(this.kioskMode);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }
      }
  }
