package net.evdevik.gcmjs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM messages and the notification loopback, and hands both to the module.
 */
public class LoopbackBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		GcmjsModule.handleGcmIntent(context, intent);
	}
}
