package com.wellelix.android.athena.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.wellelix.android.athena.AppResources;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static accessors over one private preferences file. Each setter commits synchronously and
 * ignores the result, so callers wait on disk I/O.
 */
public class AgentPrefs
{
   /**
    * Changing this name or any key string below leaves earlier stored values unreachable.
    */
   private static String prefsFileName = "agent_pref";
   private static String enrolledFromAda = "ENROLLED_FROM_ADA";
   private static String customerName = "CUSTOMER_NAME";
   private static String stringSetKey = "STRING_SET";
   
   // ---
   // ---	MDM: flag set when the agent restricts the camera
   private static String cameraRestrictedByAgent = "KEY_IS_CAMERA_RESTRICTED_BY_AGENT";
   
   // ---
   // ---	MDM: list of devices to reset on uninstall
   private static String uninstallResetList = "KEY_UNINSTALL_RESET_LIST";
   // ---
   // ---	MDM: feedback URL for the device
   private static String feedbackUrl = "KEY_FEEDBACK_URL";
   
   private static String newPolicy = "newPolicy";
   private static String pwdPromptedAt = "pwdPromptedAt";
   private static String referrerSource = "referrerDataSrc";
   private static String referrerDataContent = "referrerDataContent";
   private static String agentConfigUpdateState = "KEY_AGENT_CONFIG_UPDATE_STATE";
   private static String elmLicenseStatus = "KEY_ELM_LICENSE_STATUS";
   private static String challenge = "KEY_CHALLENGE";
   private static String enrollmentSuccess = "ENROLLMENT_SUCCESS";
   private static String scanEnabled = "KEY_SCAN_ENABLED";
   private static String scanState = "KEY_SCAN_STATE";
   private static String scanDate = "KEY_SCAN_DATE";
   private static String nextScanDate = "KEY_NEXT_SCAN_DATE";
   private static String scanResult = "KEY_SCAN_RESULT";
   private static String enrollmentStatus = "KEY_ENROLLMENT_STATUS";
   private static String scanFrequency = "KEY_SCAN_FREQUENCY";
   private static String scanSdCard = "KEY_SCAN_SD_CARD";
   private static String scanNotifications = "KEY_SCAN_NOTIFICATIONS";
   private static String scanNotificationsToast = "KEY_SCAN_NOTIFICATIONS_TOAST";
   private static String adminFlagConfig = "KEY_ADMIN_FLAG_CONFIG";
   private static String adminFlagRefdata = "KEY_ADMIN_FLAG_REFDATA";
   private static String hostServiceStatus = "KEY_HOST_SERVICE_STATUS";
   private static String gcmMessagingStatus = "KEY_GCM_MESSAGING_STATUS";
   private static String agentAppInvInProcess = "KEY_AGENT_APP_INV_IN_PROCESS";

   /**
    * set/unset if enrolled from ada
    */
   public static void setEnrolledFromAda(Context context, boolean enrollFromAda)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(enrolledFromAda, enrollFromAda);
      editor.commit();
   }
   
   /**
    * set customer name 
    */
   public static void setCustomerName(Context context, String custName)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(customerName, custName);
      editor.commit();
   }
   
   /**
    * get customer name
    */
   public static String getCustomerName(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(customerName, null);
   }
   
   /**
    * store a string set
    */
   public static void setStringSet(Context context, Hashtable<String, String> stringSet)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      try
      {
         // If serialization throws, commit still runs with no edit, so the previously stored set
         // stays.
         editor.putString(stringSetKey, Serializer.serializeToHex(stringSet));
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      editor.commit();
   }
   
   /**
    * get a string set
    */
   @SuppressWarnings("unchecked")
   public static Hashtable<String,String> getStringSet(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      Hashtable<String,String> stringSet = null;
      try
      {
         // Null when deserialization throws IOException. The cast checks only for Hashtable, so
         // non-String entries fail later, where they are read.
         stringSet = (Hashtable<String, String>) Serializer.deserializeFromHex(prefs.getString(stringSetKey, null));
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      return stringSet;
   }
   
   /**
    * get a string stored in the stringset with the given key
    */
   public static String getStringSetItem(Context context, String key)
   {
      // Null when nothing is stored, the set is empty, or the key is absent. A null key throws
      // NullPointerException from Hashtable.get.
      Hashtable<String,String> stringSet = getStringSet(context);
      
      if(stringSet != null && stringSet.size() > 0)
      {
         return stringSet.get(key);
      }
      
      return null;
   }
   // ---
   // ---	MDM: setter for cameraRestrictedByAgent 
   public static void setCameraRestrictedByAgent(Context context, boolean restrictCamera)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(cameraRestrictedByAgent, restrictCamera);
      editor.commit();
   }

   // ---
   // ---	MDM: get cameraRestrictedByAgent flag
   public static Boolean getCameraRestrictedByAgent(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      // Never null: a missing key yields false, boxed.
      return prefs.getBoolean(cameraRestrictedByAgent, false);
   }

   // ---
   // ---	MDM: remove cameraRestrictedByAgent from sharedpref
   public static void clearCameraRestrictedByAgent(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(cameraRestrictedByAgent);
      editor.commit();
   }

   // ---
   // ---	MDM: setter for uninstallResetList 
   public static void setUninstallResetList(Context context, String resetList)
   {
      // Null or whitespace-only input is ignored and leaves any stored list in place; use
      // clearUninstallResetList to remove it.
      if (resetList != null && resetList.trim().length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(uninstallResetList, resetList);
         editor.commit();
      }
   }

   // ---
   // ---	MDM: get reset device list
   public static String getUninstallResetList(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(uninstallResetList, null);
   }

   // ---
   // ---	MDM: remove the reset list 
   public static void clearUninstallResetList(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(uninstallResetList);
      editor.commit();
   }

   // ---
   // ---	MDM: setter for feedbackUrl 
   public static void setFeedbackUrl(Context context, String url)
   {
      // Same rule as the reset list: blank input keeps the old URL.
      if (url != null && url.trim().length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(feedbackUrl, url);
         editor.commit();
      }
   }

   // ---
   // ---	MDM: get feedback URL
   public static String getFeedbackUrl(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(feedbackUrl, null);
   }

   // ---
   // ---	setter for newPolicy flag 
   public static void setNewPolicy(Context context, boolean _newPolicy)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(newPolicy, _newPolicy);
      editor.commit();
   }

   // ---
   // ---	getter for newPolicy flag 
   public static boolean getNewPolicy(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getBoolean(newPolicy, false);
   }

   // ---
   // ---	setter for pwdPromptedAt; also clears the newPolicy flag
   public static void setPwdPromptedAt(Context context, long promptAt)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      // Both writes share one commit, so the timestamp and the cleared flag are stored together.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(pwdPromptedAt, promptAt);
      editor.putBoolean(newPolicy, false);
      editor.commit();
   }

   // ---
   // ---	get time since last pwd prompting 
   public static long getTimeSincePwdPrompted(Context context, long now)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      // A timestamp that was never set reads as 0, so the result is now itself. Example: stored
      // 2000 and now 5000 give 3000, in whatever units the caller stored.
      return now - prefs.getLong(pwdPromptedAt, 0);
   }

   // ---
   // ---	setter for referrerSource string 
   public static void setReferrerSource(Context context, String pkgName)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(referrerSource, pkgName);
      editor.commit();
   }

   // ---
   // ---	getter for referrerSource string
   public static String getReferrerSource(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(referrerSource, null);
   }

   // ---
   // ---	setter for the referrer query data
   public static void setReferrerDataContent(Context context, String queryData)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(referrerDataContent, queryData);
      editor.commit();
   }

   // ---
   // ---	getter for the referrer query data - JSON format
   public static String getReferrerDataContent(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(referrerDataContent, null);
   }

   // ---
   // ---	converts JSON-format query parameters to URL query string format (&k1=value1&k2=value2...)
   public static String buildReferrerQuery(Context context)
   {
      String qs = "";
      final String LOG_TAG = "Pref";
      try
      {
         // Result is "" when nothing is stored or the JSON is invalid. Otherwise each forwarded
         // pair adds "&k=v", so a non-empty result starts with "&".
         String strReferrerData = getReferrerDataContent(context);
         if (strReferrerData != null)
         {
            JSONObject jAllData = new JSONObject(strReferrerData);
            // Pair order follows the JSONObject key iterator, which need not match the stored
            // order.
            for (Iterator<String> iter = jAllData.keys(); iter.hasNext();)
            {
               String k = iter.next();
               // only keys prefixed with "x-" or "X-" are forwarded
               if (k.startsWith("x-") || k.startsWith("X-"))
               {
                  // Non-string values are taken in their string form. For {"x-a":1,"y":2}, only
                  // x-a is added.
                  String v = jAllData.optString(k, "");
                  qs += "&" + Utilities.urlEncode(k) + "=" + Utilities.urlEncode(v);
               }
            }
         }
      }
      catch (JSONException e)
      {
         Log.d("ACME MDM: " + LOG_TAG, "Referrer data json is invalid: " + e.getMessage());
         Utilities.logToHost(context, Log.ERROR, "ACME MDM: " + LOG_TAG, e.toString());
      }
      return qs;
   }


   // ---
   // ---	setter for agentConfigUpdateState flag,
   // ---	which tells if agent configs are being updated or not
   public static void setAgentConfigUpdateState(Context context, boolean inProgress)
   {
      // The flag persists across restarts; if a process dies mid-update, the flag stays true until
      // something resets it.
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(agentConfigUpdateState, inProgress);
      editor.commit();
   }

   // ---
   // ---	getter for agentConfigUpdateState flag
   public static boolean getAgentConfigUpdateState(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getBoolean(agentConfigUpdateState, false);
   }
   
   // ---
   // ---	setter for agentAppInvInProcess flag
   public static void setAgentAppInvInProcess(Context context, boolean inProgress)
   {
      // Like the config flag, this survives a process restart if never reset.
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(agentAppInvInProcess, inProgress);
      editor.commit();
   }

   // ---
   // ---	getter for agentAppInvInProcess flag
   public static boolean getAgentAppInvInProcess(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getBoolean(agentAppInvInProcess, false);
   }

   /**
    * clear the stored preferences
    */
   public static void clearPrefs(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Removes every key in this file in one commit, including enrollment, scan and referrer
      // state.
      editor.clear();
      editor.commit();
   }
   
   public static void clearAll(Context context) { clearPrefs(context); }

   public static void setEnrolled(Context context, boolean enrolled) { setEnrollmentSuccess(context, enrolled); }

   public static void setProperties(Context context, Hashtable<String, String> properties) { setStringSet(context, properties); }

   public static void setEnrollmentId(Context context, String id)
   {
      context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit().putString("KEY_ENROLLMENT_ID", id).commit();
   }

   public static void setUpdateSucceeded(Context context, boolean succeeded)
   {
      context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit().putBoolean("KEY_UPDATE_SUCCEEDED", succeeded).commit();
   }

   /**
    * store the challenge string
    */
   public static void setChallenge(Context context, String challengeStr)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(challenge, challengeStr);
      editor.commit();
   }
   
   /**
    * get the stored challenge string
    */
   public static String getChallenge(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(challenge, null);
   }
   
   /**
    * Defaults to true, so it reads as true before anything is stored.
    */
   public static boolean getEnrollmentSuccess(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getBoolean(enrollmentSuccess, true);
   }

   /**
    * The parameter hides the static field of the same name; the key written is enrollmentSuccess.
    */
   public static void setEnrollmentSuccess(Context context, boolean enrollmentStatus)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(enrollmentSuccess, enrollmentStatus);
      editor.commit();
   }
   
   public static void setScanEnabled(Context context, boolean isScanEnabled)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(scanEnabled, isScanEnabled);
      editor.commit();
   }
   
   public static boolean getScanEnabled(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getBoolean(scanEnabled, false);
   }

   public static void setScanState(Context context, String isScanState)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(scanState, isScanState);
      editor.commit();
   }
   
   /**
    * An unset state reads as "", not null.
    */
   public static String getScanState(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(scanState,"");
   }  
   
   public static void setScanDate(Context context, long lScanDate)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Stored as epoch milliseconds, since formatScanDate passes it to new Date.
      editor.putLong(scanDate, lScanDate);
      editor.commit();
   }
   
   public static long getScanDate(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getLong(scanDate, 0);
   }
   
   /**
    * A stored 0 means no scan date and shows the not_available string. Otherwise Date.toString
    * renders it in the default time zone.
    */
   public static String formatScanDate(Context context)
   {
     long scan_date = getScanDate(context);
     String sDate = context.getString(AppResources.StringIds.not_available);
     if(scan_date != 0)
     {
         Date dScan = new Date(scan_date);
         sDate =  dScan.toString();
     }
     return  sDate;  
   }
   
   public static void setNextScanDate(Context context, long lNextScanDate)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Epoch milliseconds, as formatNextScanDate reads it.
      editor.putLong(nextScanDate, lNextScanDate);
      editor.commit();
   }
   
   public static long getNextScanDate(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getLong(nextScanDate, 0);
   }
   
   /**
    * Shows not_available when scanning is disabled, even if a next date is stored.
    */
   public static String formatNextScanDate(Context context)
   {
      long next_scan_date = getNextScanDate(context);
      String sDate = context.getString(AppResources.StringIds.not_available);
      if(next_scan_date != 0 && getScanEnabled(context))
      {
          Date dScan = new Date(next_scan_date);
          sDate =  dScan.toString();
      }
      return  sDate;  
   }
   
   
   public static void setScanResult(Context context, String isScanResult)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(scanResult, isScanResult);
      editor.commit();
   }
   
   /**
    * Unset reads as the literal "scan_disabled", not a resource string.
    */
   public static String getScanResult(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(scanResult, "scan_disabled");
   }
   
   public static void setEnrollmentStatus(Context context, String status)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(enrollmentStatus, status);
      editor.commit();
   }

   /**
    * An unset status returns the localized not_available text. Callers cannot tell it apart from a
    * stored value equal to that text.
    */
   public static String getEnrollmentStatus(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(enrollmentStatus, context.getString(AppResources.StringIds.not_available));
   }
   
   public static void setScanFrequency(Context context, long frequency)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(scanFrequency, frequency);
      editor.commit();
   }

   /**
    * 0 when never set.
    */
   public static long getScanFrequency(Context context)
   {
       SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
       return prefs.getLong(scanFrequency, 0);
   }

   public static void setScanNotifications(Context context, boolean isNotificationsEnabled)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(scanNotifications, isNotificationsEnabled);
      editor.commit();
   }
   
   public static boolean getScanNotifications(Context context)
   {
       SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
       return prefs.getBoolean(scanNotifications, false);
   }
   
   public static void setScanNotificationsToast(Context context, boolean isToastEnabled)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(scanNotificationsToast, isToastEnabled);
      editor.commit();
   }
   
   public static boolean getScanNotificationsToast(Context context)
   {
       SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
       return prefs.getBoolean(scanNotificationsToast, false);
   }
   
   public static void setAdminFlagConfig(Context context, boolean isAdminOk)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(adminFlagConfig, isAdminOk);
      editor.commit();
   }
   
   /**
    * Defaults to true until explicitly set false.
    */
   public static boolean getAdminFlagConfig(Context context)
   {
       SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
       return prefs.getBoolean(adminFlagConfig, true);
   }
   
   public static void setAdminFlagRefdata(Context context, boolean isAdminOk)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(adminFlagRefdata, isAdminOk);
      editor.commit();
   }
   
   /**
    * Like adminFlagConfig, defaults to true.
    */
   public static boolean getAdminFlagRefdata(Context context)
   {
       SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
       return prefs.getBoolean(adminFlagRefdata, true);
   }
   
   public static void setHostServiceStatus(Context context, String status)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(hostServiceStatus, status);
      editor.commit();
   }

   /**
    * Same default rule as getEnrollmentStatus.
    */
   public static String getHostServiceStatus(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(hostServiceStatus, context.getString(AppResources.StringIds.not_available));
   }
   
   public static void setGcmMessagingStatus(Context context, String status)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(gcmMessagingStatus, status);
      editor.commit();
   }

   /**
    * Same default rule as getEnrollmentStatus.
    */
   public static String getGcmMessagingStatus(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getString(gcmMessagingStatus, context.getString(AppResources.StringIds.not_available));
   }   
   

   // --- malware items (ui: read by ui.malwareitems.MalwareActivity) ---
   private static String malwareItems = "KEY_MALWARE_ITEMS";

   /**
    * Package names of the apps the last scan found.
    */
   public static void setMalwareItems(Context context, java.util.Set<String> packages)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      prefs.edit().putStringSet(malwareItems, packages).commit();
   }

   public static java.util.Set<String> getMalwareItems(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
      return prefs.getStringSet(malwareItems, java.util.Collections.<String>emptySet());
   }
}
