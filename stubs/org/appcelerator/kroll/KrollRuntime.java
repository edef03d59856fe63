// Stand-in for the Titanium host: the JS runtime; it reports JS errors to the handlers that modules add.
package org.appcelerator.kroll;

import java.util.LinkedHashMap;
import java.util.Map;

public class KrollRuntime
{
	private static final Map<String, KrollExceptionHandler> handlers = new LinkedHashMap<String, KrollExceptionHandler>();
	private static boolean initialized = false;

	// Called by the host when the app starts its runtime.
	public static synchronized void init()
	{
		handlers.clear();
		initialized = true;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static synchronized void addAdditionalExceptionHandler(KrollExceptionHandler handler, String key)
	{
		handlers.put(key, handler);
	}

	public static void dispatchException(String title, String message, String sourceName, int line, String lineSource, int lineOffset)
	{
		KrollExceptionHandler.ExceptionMessage error = new KrollExceptionHandler.ExceptionMessage(title, message, sourceName, line, lineSource, lineOffset);
		KrollExceptionHandler[] all;
		synchronized (KrollRuntime.class) {
			all = handlers.values().toArray(new KrollExceptionHandler[0]);
		}
		for (KrollExceptionHandler handler : all) {
			handler.handleException(error);
		}
	}

	public static void suggestGC()
	{
	}
}
