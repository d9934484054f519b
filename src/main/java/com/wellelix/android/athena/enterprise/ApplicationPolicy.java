/*
 * Wraps a device management application-policy object that the constructor fetches by reflection
 * from the object it is given. It forwards installs, uninstalls, enable and disable, uninstall
 * permissions, black and white list edits and home shortcuts to methods looked up by name at call
 * time. Each method catches every exception, logs it through Utilities.logSamsungException and
 * returns a fixed default, so a refused operation and a missing API look the same to the caller.
 * Actions default to false, while the two state queries default to true. If the constructor's
 * lookup fails, policy stays null and every later call ends in its default.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.util.List;

//----------------------------------------------------------------------------
//
//	ApplicationPolicy -- Class that exposes the functionality required
//		to install, uninstall, enable, and disable Android packages.
//
//----------------------------------------------------------------------------
public final class ApplicationPolicy
	{
	//
	//	Data
	//
	// MDMApplicationPolicy -- Class to manage Applications of a device
	private Object policy = null;


	//	Constructor
	ApplicationPolicy(Object agentPolicy)
		{
		// Any failure here, including a null agentPolicy or a missing getApplicationPolicy method,
		// leaves policy null without telling the creator; every later method then ends in its
		// catch block.
		try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Object settings = agentPolicy.getClass().getMethod("getApplicationPolicy").invoke(agentPolicy);
			// Just cast the reference as we hope it's useful
			policy = settings;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}
		}

  //
  //  installApplication -- installs the application from the
  //		settings specification.
  //		Returns the value from installApplication.
  //
  public boolean installApplication(String packageOrPath)
    {
    //	installApplication(String path, boolean isInternal)
    boolean result = false;

    // Resolved with the signature (String, boolean) and always invoked with false as the second
    // argument.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"installApplication",
					String.class,
					boolean.class).invoke(policy, packageOrPath, false));

			// Unboxing happens here; a null return from the invoked method throws, is caught
			// below, and leaves result false.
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
  //  uninstallApplication -- uninstalls the application from the
  //		settings specification.
  //		Returns the value from uninstallApplication.
  //
  public boolean uninstallApplication(String packageName)
    {
    //	MDMApplicationPolicy.uninstallApplication(String path, boolean isInternal)
    boolean result = false;

    // Same lookup pattern as installApplication, again passing false for the boolean parameter.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"uninstallApplication",
					String.class,
					boolean.class).invoke(policy, packageName, false));

			// A null return fails to unbox and is caught, so result stays false.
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
  //  getApplicationStateEnabled -- Check if an app is enabled
  //
  public boolean isApplicationStateEnabled(String packageName)
    {
    //	Java> MDMApplicationPolicy.getApplicationStateEnabled(String path)
    boolean result = true;

    // Unlike the action methods, any failure here reports the package as enabled, because result
    // starts true.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"getApplicationStateEnabled",
					String.class).invoke(policy, packageName));

			// A null from the invoked method likewise leaves result at true.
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
  //  setApplicationEnabled -- Sets using setEnableApplication
  //		and setDisableApplication
  //		Returns the value from the chosen method.
  //
  public boolean setApplicationEnabled(String packageName, boolean enabled)
		{
		//	setEnableApplication(packageName)
		//	setDisableApplication(packageName)

		boolean result = false;

		// enabled picks between two single-argument methods; e.g. false calls
		// setDisableApplication(packageName).
		try
			{
			//	Choose the method.
			String methodName = enabled ?
					"setEnableApplication" :
					"setDisableApplication";

			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					methodName,
					String.class).invoke(policy, packageName));

			// The Boolean from whichever method ran is passed back unchanged.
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
  //  isUninstallationEnabled
  //    Check if a particular app is enabled for uninstallation
  //
  public boolean isUninstallationEnabled(String packageName)
    {
    // getApplicationUninstallationEnabled(String appName)
    boolean result = true;

    // Starts true, so any failure reports uninstallation as allowed.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"getApplicationUninstallationEnabled",
					String.class).invoke(policy, packageName));

			// A null return leaves true in place.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    return (result);
    }

  //
  //  setUninstallationEnabled
  //    Enable/disable uninstallation of an app using
  //		setApplicationUninstallationEnabled or
  //		setApplicationUninstallationDisabled.
  //		Returns true if the call returned null.
  //
  public boolean setUninstallationEnabled(String packageName, boolean enable)
	  {
    // Stays false unless the reflective call completes and returns null.
    boolean result = false;
    // Success is judged by a null return: Method.invoke returns null for a void method, so a
    // method that returns any non-null value, even Boolean.TRUE, makes this false.
    try
			{
			//	Choose the method.
			String methodName = enable ?
					"setApplicationUninstallationEnabled" :
					"setApplicationUninstallationDisabled";
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			result = (policy.getClass().getMethod(
					methodName,
					String.class).invoke(policy, packageName)) == null;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    return (result);
    }

  //
  //	getBlackList (Returns package names)
  //		Returns the entries of the black list owned by the given
  //		admin package, or null if there is none.
  //
  public List<String> getBlackListEntries(String adminPackageName)
    {
    // Stays null when no list belongs to the admin or on any failure. Each list object's public
    // fields adminPackageName and entries are read by reflection, and the first list whose owner
    // equals adminPackageName supplies the result. A list with a null owner throws inside the
    // loop, which aborts the whole lookup with null, and a null adminPackageName never matches.
    List<String> packageNames = null;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
	    List<?> lists = (List<?>)(policy.getClass().getMethod(
	    		"getAppPackageNamesAllBlackLists").invoke(policy));

			// Variable where we store the entity if we find it
			Object destinationListEntity = null;
			// For each of the lists
	    for (Object currentListEntity : lists)
				{
				// This is the administrator using the list
				Object adminPackage = currentListEntity.getClass().getField("adminPackageName").get(currentListEntity);
				// If this is the list we are looking for
				if (adminPackage.equals(adminPackageName))
					{
					// This is the list we are looking for
					destinationListEntity = currentListEntity;
					// Done
					break;
					}
				}

			// If we have an entity
	    if (destinationListEntity != null)
				{
				// This is a list of the package names in the list
		    packageNames = (List<String>)(destinationListEntity.getClass().getField("entries").get(destinationListEntity));
				}


		// If there is an error with reflection
		} catch (Exception ex)
			{
			// Log it
			Utilities.logSamsungException(ex);
			}

    // Return the result
    return (packageNames);

    } // End getBlackList


  //
  //  getWhiteList (Returns package names)
  //		Returns the entries of the white list owned by the given
  //		admin package, or null if there is none.
  //
  public List<String> getWhiteListEntries(String adminPackageName)
    {
    // Same lookup as getBlackListEntries, but over the lists from getAppPackageNamesAllWhiteLists.
    List<String> packageNames = null;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
	    List<?> lists = (List<?>)(policy.getClass().getMethod(
	    		"getAppPackageNamesAllWhiteLists").invoke(policy));

			// Variable where we store the entity if we find it
			Object destinationListEntity = null;
			// For each of the lists
	    for (Object currentListEntity : lists)
				{
				// This is the administrator using the list
				Object adminPackage = currentListEntity.getClass().getField("adminPackageName").get(currentListEntity);
				// If this is the list we are looking for
				if (adminPackage.equals(adminPackageName))
					{
					// This is the list we are looking for
					destinationListEntity = currentListEntity;
					// Done
					break;
					}
				}

			// If we have an entity
	    if (destinationListEntity != null)
				{
				// This is a list of the package names in the list
		    packageNames = (List<String>)(destinationListEntity.getClass().getField("entries").get(destinationListEntity));
				}


		// If there is an error with reflection
		} catch (Exception ex)
			{
			// Log it
			Utilities.logSamsungException(ex);
			}

    // Return the result
    return (packageNames);

    } // End getWhiteList

  //
  //  addPackageToBlackList
  //		Returns public boolean addAppPackageNameToBlackList(String packageName)
  //
  public boolean addPackageToBlackList(String packageName)
    {
    //  Default to failure
    boolean result = false;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"addAppPackageNameToBlackList",
					String.class).invoke(policy, packageName));

			// False on failure or on a null return; otherwise the invoked method's own answer.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    } // End addPackageToBlackList

  //
  //  addPackageToWhiteList
  //		Returns public boolean addAppPackageNameToWhiteList(String packageName)
  //
  public boolean addPackageToWhiteList(String packageName)
    {
    //  Default to failure
    boolean result = false;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"addAppPackageNameToWhiteList",
					String.class).invoke(policy, packageName));

			// Passes through the white-list call's result, or false on any failure.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    } // End addPackageToWhiteList

  //
  //  removePackageFromBlackList
  //		Returns public boolean removeAppPackageNameFromBlackList(String packageName)
  //
  public boolean removePackageFromBlackList(String packageName)
    {
    //  Default to failure
    boolean result = false;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"removeAppPackageNameFromBlackList",
					String.class).invoke(policy, packageName));

			// False if the call fails or returns null; otherwise its own result.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    } // End removePackageFromBlackList

  //
  //	removePackageFromWhiteList
  //		Returns public boolean removeAppPackageNameFromWhiteList(String packageName)
  //
  public boolean removePackageFromWhiteList(String packageName)
    {
    //  Default to failure
    boolean result = false;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"removeAppPackageNameFromWhiteList",
					String.class).invoke(policy, packageName));

			// Same handling as the other list edits: false unless the call returns a non-null
			// Boolean.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    } // End removePackageFromWhiteList
  //
  //	addHomeShortcut
  //
  // addHomeShortcut(String appName, String appUrl)
  public boolean addHomeShortcut(String name, String url)
    {
    // Defaults to false for any failure.
    boolean result = false;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			String s = name;
			String u = url;

			// Looked up with two String parameters, name first and url second, matching the order
			// passed to invoke.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"addHomeShortcut",
					String.class,
					String.class).invoke(policy, s, u));

			// A null return fails to unbox and leaves false.
			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    } // End addHomeShortcut

  //
  //	deleteHomeShortcut
  //
  public boolean deleteHomeShortcut(String name, String url)
    {
    // Mirrors addHomeShortcut through deleteHomeShortcut, with false on any failure.
    boolean result = false;

    // Try to read the information as it may not be present.
    try
			{
			//	Use reflection so that this does not blow up on non-Samsung
			//	devices.
			String s = name;
			String u = url;

			// Same two-String signature and argument order as the add call.
			Boolean setting = (Boolean)(policy.getClass().getMethod(
					"deleteHomeShortcut",
					String.class,
					String.class).invoke(policy, s, u));

			result = setting;

			// If there is an error with reflection
			} catch (Exception ex)
				{
				// Log it
				Utilities.logSamsungException(ex);
				}

    // Return the result
    return (result);

    } // End deleteHomeShortcut

	} // End class ApplicationPolicy
