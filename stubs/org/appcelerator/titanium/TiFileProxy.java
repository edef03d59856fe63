// Stand-in for the Titanium host: a JS file object over a native file.
package org.appcelerator.titanium;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TiFileProxy
{
	private final File file;

	public TiFileProxy(File file)
	{
		this.file = file;
	}

	public String getNativePath()
	{
		return "file://" + file.getAbsolutePath();
	}

	public String getName()
	{
		return file.getName();
	}

	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(file);
	}
}
