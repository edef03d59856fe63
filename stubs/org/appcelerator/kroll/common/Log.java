// Stand-in for the Titanium host: its log, written to android.util.Log and to the log file collector.
package org.appcelerator.kroll.common;

public class Log
{
	public static void v(String tag, String msg)
	{
		android.util.Log.v(tag, msg);
		LogFileCollector.add("V", tag, msg, null);
	}

	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
		LogFileCollector.add("D", tag, msg, null);
	}

	public static void w(String tag, String msg)
	{
		w(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable t)
	{
		android.util.Log.w(tag, msg, t);
		LogFileCollector.add("W", tag, msg, t);
	}

	public static void e(String tag, String msg)
	{
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t)
	{
		android.util.Log.e(tag, msg, t);
		LogFileCollector.add("E", tag, msg, t);
	}
}
