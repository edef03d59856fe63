// Stand-in for the Titanium host: keeps the app's log lines in a file in its files dir.
package org.appcelerator.kroll.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.appcelerator.titanium.TiApplication;

public class LogFileCollector
{
	private static final StringBuilder buffer = new StringBuilder();

	public static synchronized void add(String level, String tag, String msg, Throwable t)
	{
		buffer.append(level).append('/').append(tag).append(": ").append(msg).append('\n');
		if (t != null) {
			buffer.append(Log.getStackTraceString(t)).append('\n');
		}
	}

	public static File getLogFile()
	{
		return new File(TiApplication.getInstance().getFilesDir(), "log.txt");
	}

	// Appends what is buffered to the log file.
	public static synchronized void flush()
	{
		if (TiApplication.getInstance() == null) {
			return;
		}
		try (Writer out = new FileWriter(getLogFile(), true)) {
			out.write(buffer.toString());
			buffer.setLength(0);
		}
		catch (IOException e) {
			Log.e("LogFileCollector", "flush failed", e);
		}
	}
}
