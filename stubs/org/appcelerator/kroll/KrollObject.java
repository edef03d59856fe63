// Stand-in for the Titanium host: the JS object that a proxy is bound to.
package org.appcelerator.kroll;

public class KrollObject
{
}
