/*
 * Shows removal dialogs for a package named in the launching intent's extras. A non-empty
 * "promptMessage" produces a dialog whose uninstall button goes to RemovalOkListener with the
 * package name; cancelling it goes to RemovalCancelListener. A non-empty "automaticMessage"
 * produces a dialog that only OK can close, through RemovalDismissListener. When both are present,
 * both dialogs are created and shown, the automatic one last. uninstallPackage wraps the name in a
 * one-element list for Utilities.removePackages.
 */
package com.wellelix.android.athena.plugin.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;

public class RemovalActivity extends Activity 
{

	// Application Events 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		 
		 Intent activityIntent = getIntent();
		 Bundle activityBundle = activityIntent.getExtras();
		 
		 // Without extras, no dialog is shown.
		 if (activityBundle != null)
		 {
			 // Save message to display

			 String automaticMessage = activityBundle.getString("automaticMessage");
			 String packageName = activityBundle.getString("packageName");
			 String promptMessage = activityBundle.getString("promptMessage");
			 
			 if((promptMessage != null) && !promptMessage.isEmpty())
			 {
				Log.d("EXAMPLECO MDM: MDMAppRemovalActivity", "Showing removal message for : " + packageName);
				 
	 			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	 	
	 			builder.setIcon(android.R.drawable.ic_dialog_info);
	 			builder.setTitle(AppResources.StringIds.app_name);
	 			// The package name heads the message, followed by a blank line and the prompt
	 			// text.
	 			builder.setMessage(packageName + "\n\n" + promptMessage);
	 			builder.setPositiveButton(AppResources.StringIds.app_removal_uninstall, new RemovalOkListener(this, packageName));
	 			builder.setOnCancelListener(new RemovalCancelListener(this));
	 			 
	 			AlertDialog alert = builder.create();
	 			alert.show();
			 }
			 
			 if((automaticMessage != null) && !automaticMessage.isEmpty())
			 {
				Log.d("EXAMPLECO MDM: MDMAppRemovalActivity", "Showing removal message for : " + packageName);
				 
	 			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	 	
	 			builder.setIcon(android.R.drawable.ic_dialog_info);
	 			builder.setTitle(AppResources.StringIds.app_name);
	 			builder.setMessage(packageName + "\n\n" + automaticMessage);
	 			builder.setPositiveButton(android.R.string.ok, new RemovalDismissListener(this));
	 			// Back presses and touches outside cannot close this dialog, so the OK listener
	 			// always runs.
	 			builder.setCancelable(false);
	 			 
	 			AlertDialog alert = builder.create();
	 			alert.show();
			 }
		 }
	}

	// Internal Services
	
	final void uninstallPackage( String packageName )
	{
		// Utilities.removePackages takes a list, so the single package name is wrapped in a
		// one-element list.
		ArrayList<String> packages = new ArrayList<String>();
		
		// Add package
		
		packages.add(packageName);
				
		// Remove package
				
		Utilities.removePackages(this, packages);
	}
}
