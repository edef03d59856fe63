// Stand-in for the Titanium host: the base of a native module; the host forwards the activity lifecycle to it.
package org.appcelerator.kroll;

import android.app.Activity;

import org.appcelerator.titanium.TiApplication;

public class KrollModule
{
	private final KrollObject krollObject = new KrollObject();

	public KrollModule()
	{
		TiApplication app = TiApplication.getInstance();
		if (app != null) {
			app.addModule(this);
		}
	}

	public KrollObject getKrollObject()
	{
		return krollObject;
	}

	public Activity getActivity()
	{
		return TiApplication.getAppCurrentActivity();
	}

	public void onResume(Activity activity)
	{
	}

	public void onPause(Activity activity)
	{
	}

	public void onDestroy(Activity activity)
	{
	}
}
