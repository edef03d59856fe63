// Stand-in for the Titanium host: the app properties (GCM_sender_id and the like), kept in shared preferences.
package org.appcelerator.titanium;

import android.content.Context;
import android.content.SharedPreferences;

public class TiProperties
{
	private final SharedPreferences preferences;

	public TiProperties(Context context)
	{
		preferences = context.getSharedPreferences("titanium", Context.MODE_PRIVATE);
	}

	public String getString(String key, String def)
	{
		return preferences.getString(key, def);
	}

	public void setString(String key, String value)
	{
		preferences.edit().putString(key, value).commit();
	}
}
