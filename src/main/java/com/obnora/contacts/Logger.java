package com.obnora.contacts;

import org.appcelerator.kroll.common.Log;

/**
 * The contacts module's log, through the host's Log under one tag.
 */
public class Logger
{
	private static final String TAG = "[HOP-CONTACTS]";
	
	public static void dbg(String line)
	{
		Log.d(TAG, line);
	}
	
	public static void warn(String line)
	{
		Log.w(TAG, line);
	}
	
	public static void err(String line)
	{
		Log.e(TAG, line);
	}
	
	public static void err(String line, Throwable t)
	{
		Log.e(TAG, line, t);
	}
}
