// Stand-in for the Titanium host: a JS intent object.
package org.appcelerator.titanium.proxy;

import android.content.Intent;

public class IntentProxy
{
	private final Intent intent;

	public IntentProxy(Intent intent)
	{
		this.intent = intent;
	}

	public Intent getIntent()
	{
		return intent;
	}
}
