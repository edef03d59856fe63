// Stand-in for the Titanium host: the activity the host runs the app in. It keeps the current activity,
// reports activity transitions, forwards the lifecycle to the modules and hands results to their handlers.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.SparseArray;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiBaseActivity extends Activity implements TiActivitySupport
{
	private final SparseArray<TiActivityResultHandler> resultHandlers = new SparseArray<TiActivityResultHandler>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TiApplication.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TiApplication app = TiApplication.getInstance();
		app.setCurrentActivity(this);
		TiApplication.updateActivityTransitionState(false);
		for (KrollModule module : app.getModules()) {
			module.onResume(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		TiApplication.updateActivityTransitionState(true);
		for (KrollModule module : TiApplication.getInstance().getModules()) {
			module.onPause(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		TiApplication app = TiApplication.getInstance();
		for (KrollModule module : app.getModules()) {
			module.onDestroy(this);
		}
		if (app.getCurrentActivity() == this) {
			app.setCurrentActivity(null);
		}
		super.onDestroy();
	}

	@Override
	public void launchActivityForResult(Intent intent, int requestCode, TiActivityResultHandler handler)
	{
		resultHandlers.put(requestCode, handler);
		try {
			startActivityForResult(intent, requestCode);
		}
		catch (ActivityNotFoundException e) {
			resultHandlers.remove(requestCode);
			handler.onError(this, requestCode, e);
		}
	}

	@Override
	public void launchIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask,
		int flagsValues, int extraFlags, Bundle options, TiActivityResultHandler handler)
	{
		resultHandlers.put(requestCode, handler);
		try {
			startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
		}
		catch (IntentSender.SendIntentException e) {
			resultHandlers.remove(requestCode);
			handler.onError(this, requestCode, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		TiActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			resultHandlers.remove(requestCode);
			handler.onResult(this, requestCode, resultCode, data);
		}
	}
}
