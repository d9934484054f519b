/*
 * Applies and queries device restrictions through a command registry built from the restriction
 * and roaming policy objects that the constructor fetches from the container. applyRestrictions
 * runs every known command, first copying in any matching value from the parameter map, and logs a
 * failing command before moving on to the next. queryRestrictions runs the commands for a fixed
 * list of 37 names, or for one given name, and records one result per name.
 */
package com.wellelix.android.athena.enterprise;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RestrictionManager
  {
    SamsungCommandManager registry  = null;
    Object  restrictionPolicy = null;
    Object  roamingPolicy = null;
    
    public RestrictionManager (Object _container)
      {
        try
          {
            // If getRestrictionPolicy fails, getRoamingPolicy is never called and both stay null;
            // the registry below is still built with whatever was obtained.
            this.restrictionPolicy = _container.getClass ().getMethod ("getRestrictionPolicy").invoke(_container);
            this.roamingPolicy = _container.getClass ().getMethod ("getRoamingPolicy").invoke(_container);
          }
        catch (Exception e)
          {
            Utilities.logSamsungException (e);
          }

        registry = new SamsungCommandManager (restrictionPolicy, roamingPolicy);        
      }

    public void applyRestrictions(Map<String, Object> _params, String _alert, Context _ctx)
      {        
        for (PolicyCommand cmd : SamsungCommandManager.getAllCommands())
          {
            // A command's payload is overwritten only when its name is a key in _params; otherwise
            // it keeps its existing payload and is still executed. A key present with a null value
            // sets the payload to null.
            if (_params.containsKey (cmd.name))
              cmd.payload = _params.get  (cmd.name);
            
            try
              {
                registry.executeCommand (_alert, cmd);
              }
            catch (Exception e)
              {
                Utilities.logSamsungException (e);
              }
          }
      }
   
    public CommandResults  queryRestrictions(String _msisdn, Context _ctx, String _name)
      {
        CommandResults results = new CommandResults();
        List<String>  names = new ArrayList<String> ();
        
        // A null _name selects all 37 names below; any other value queries that one name only, so
        // "AllowCamera" gives a single result.
        if (null == _name)
          {
            names.add("AllowBackgroundData");
            names.add("AllowBackup");
            names.add("AllowBluetooth");
            names.add("AllowCamera");
            names.add("AllowCellularData");
            names.add("AllowClipboard");
            names.add("AllowCrashReports");
            names.add("AllowFactoryReset");
            names.add("AllowHomeButton");
            names.add("AllowMicrophone");
            names.add("AllowMockLocation");
            names.add("AllowNFC");
            names.add("AllowOTAUpgrade");
            names.add("AllowPowerOff");
            names.add("AllowRoamingData");
            names.add("AllowRoamingPush");
            names.add("AllowRoamingSync");
            names.add("AllowRoamingVoice");
            names.add("AllowScreenCapture");
            names.add("AllowSDCardWrite");
            names.add("AllowSettingsChange");
            names.add("AllowStatusExpansion");
            names.add("AllowTethering");
            names.add("AllowTetheringBT");
            names.add("AllowTetheringUSB");
            names.add("AllowTetheringWiFi");
            names.add("AllowUnknownSources");
            names.add("AllowUSBDebugging");
            names.add("AllowUSBMedia");
            names.add("AllowUSBStorage");
            names.add("AllowVPN");
            names.add("AllowWallpaperChange");
            names.add("AllowWiFi");
            names.add("AllowDeveloperMode");
            names.add("AllowLockScreenView");
            names.add("AllowSVoice");
            names.add("AllowSafeMode");
          }
        else
          names.add (_name);
        
        for  (String name : names)
        {
          boolean supported = true;
          // A name missing from the policy map is logged as a warning and still reported with
          // supported left true; a found command is run with _msisdn and its result becomes the
          // reported value.
          PolicyCommand  restriction = (PolicyCommand) SamsungCommandManager.getAllPolicies().get(name);
          
          if  (null != restriction)
            supported = registry.executeCommand(_msisdn, restriction);
          else
            Utilities.logToHost(_ctx, Log.WARN, "ACMECO AGENT: SamsungRestrictionManager",  String.format("Unable to find Inventory Command definition %s", name));
          
          results.addResult(supported,  name);
        }
        return results;
      }
  }
