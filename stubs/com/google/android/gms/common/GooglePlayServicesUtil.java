// Stand-in for Google Play services on the device: available when its package is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context)
	{
		try {
			// Only whether the package is installed is checked in this stub, unlike Google's
			// method, which also reports an outdated or disabled package as codes 2 and 3.
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int errorCode)
	{
		return errorCode == ConnectionResult.SERVICE_MISSING
			|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
			|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		String message;
		if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			message = "This app needs an update of Google Play services.";
		}
		else if (errorCode == ConnectionResult.SERVICE_DISABLED) {
			message = "This app needs Google Play services, which is disabled.";
		}
		else {
			message = "This app needs Google Play services, which is not installed.";
		}
		return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
	}
}
