// Stand-in for the Titanium host: runs messages on the main thread and waits for their result.
package org.appcelerator.kroll.common;

import android.os.Looper;
import android.os.Message;

public class TiMessenger
{
	private static final TiMessenger mainMessenger = new TiMessenger();

	public static TiMessenger getMainMessenger()
	{
		return mainMessenger;
	}

	public Looper getLooper()
	{
		return Looper.getMainLooper();
	}

	public static Object sendBlockingMainMessage(Message message)
	{
		return sendBlockingMainMessage(message, null);
	}

	// On the main thread the message runs at once; from another thread it is posted and awaited.
	public static Object sendBlockingMainMessage(Message message, Object arg)
	{
		AsyncResult result = new AsyncResult(arg);
		message.obj = result;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			message.getTarget().dispatchMessage(message);
		}
		else {
			message.sendToTarget();
		}
		return result.getResult();
	}
}
