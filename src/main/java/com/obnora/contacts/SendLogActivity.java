package com.obnora.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.appcelerator.kroll.common.LogFileCollector;

/**
 * Offers the app's log file and a crash description to the user's mail or share app. It runs in its
 * own process (see the manifest), so it outlives the crash that started it.
 */
public class SendLogActivity extends Activity
{
	public static final String EXTRA_DESCRIPTION = "description";
	
	/**
	 * Logs the description, writes out the buffered log and starts this activity in a new task.
	 */
	public static void sendApplicationLog(Context context, String description, Throwable ex)
	{
		Logger.err("sendApplicationLog - " + description, ex);
		LogFileCollector.flush();
		final Intent intent = new Intent(context, SendLogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_DESCRIPTION, description);
		context.startActivity(intent);
	}
	
	/**
	 * Sends the log for an uncaught exception, with its stack trace as the description.
	 */
	public static void globalExceptionHandler(Context context, Throwable ex)
	{
		sendApplicationLog(context, Log.getStackTraceString(ex), ex);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "Application log");
		send.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(EXTRA_DESCRIPTION));
		final File log = LogFileCollector.getLogFile();
		if (log.exists()) {
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
		}
		startActivity(Intent.createChooser(send, "Send log"));
		finish();
	}
}
