package com.obnora.status;

import org.appcelerator.titanium.TiBaseActivity;

/**
 * The app's root activity: the launcher, and what a notification's loopback opens.
 */
public class QuickieActivity extends TiBaseActivity
{
}
