// Stand-in for the Titanium host: a JS function; the JS side (the example or a test) implements it.
package org.appcelerator.kroll;

import java.util.HashMap;

public interface KrollFunction
{
	Object call(KrollObject thisObject, HashMap args);

	Object call(KrollObject thisObject, Object[] args);

	void callAsync(KrollObject thisObject, HashMap args);

	void callAsync(KrollObject thisObject, Object[] args);
}
