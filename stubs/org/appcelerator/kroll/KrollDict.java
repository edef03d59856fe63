// Stand-in for the Titanium host (not served by any registry): the JS dictionary handed between modules and scripts.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object>
{
	public String getString(String key)
	{
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}
