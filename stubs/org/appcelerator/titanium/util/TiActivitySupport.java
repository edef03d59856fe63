// Stand-in for the Titanium host: an activity that starts others for a result and hands it to a handler.
package org.appcelerator.titanium.util;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public interface TiActivitySupport
{
	void launchActivityForResult(Intent intent, int requestCode, TiActivityResultHandler handler);

	void launchIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask,
		int flagsValues, int extraFlags, Bundle options, TiActivityResultHandler handler);
}
