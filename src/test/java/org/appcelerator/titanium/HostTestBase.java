/*
 * Base for the Robolectric tests: the application cast to TiApplication, a TiBaseActivity run
 * through its startup lifecycle, package installs for presence checks, and helpers that drive the
 * main looper. Recorder stands in for a JS callback and keeps every dictionary it is called with,
 * so tests can wait on and inspect them.
 */
package org.appcelerator.titanium;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared host for the tests: the app, a running TiBaseActivity, a recording JS function. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase
{
	protected TiApplication app;
	protected ActivityController<TiBaseActivity> controller;
	protected TiBaseActivity activity;

	@Before
	public void setUpHost()
	{
		// The cast requires Robolectric to be configured with TiApplication as the application
		// class.
		app = (TiApplication)RuntimeEnvironment.getApplication();
	}

	protected TiBaseActivity startActivity()
	{
		// setup() runs create, start, postCreate, resume and visible, so the activity counts as in
		// the foreground.
		controller = Robolectric.buildActivity(TiBaseActivity.class).setup();
		return activity = controller.get();
	}

	protected void installPackage(String name)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	protected static void idle()
	{
		// Runs every task due on the main looper now, then returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to 10 s. */
	protected static void waitFor(BooleanSupplier condition)
	{
		// Polls the condition, idling the looper and sleeping 5 ms between polls so other threads
		// can progress, then fails with "timed out" if it still does not hold.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A JS function that records the dictionary of each call. */
	public static class Recorder implements KrollFunction
	{
		public final List<HashMap> calls = new ArrayList<HashMap>();

		/**
		 * Synchronized with call so a reader on the test thread sees adds made from other threads.
		 */
		public synchronized HashMap last()
		{
			return calls.isEmpty() ? null : calls.get(calls.size() - 1);
		}

		public HashMap await()
		{
			// Returns as soon as any call has been recorded, so a test expecting a second call
			// must wait on calls.size() itself.
			waitFor(() -> last() != null);
			return last();
		}

		@Override
		public synchronized Object call(KrollObject thisObject, HashMap args)
		{
			calls.add(args);
			return null;
		}

		@Override
		public Object call(KrollObject thisObject, Object[] args)
		{
			// The first argument is taken as the dictionary; any others are dropped.
			return call(thisObject, (HashMap)args[0]);
		}

		@Override
		public void callAsync(KrollObject thisObject, HashMap args)
		{
			// Runs synchronously, so the call is recorded before callAsync returns.
			call(thisObject, args);
		}

		@Override
		public void callAsync(KrollObject thisObject, Object[] args)
		{
			call(thisObject, args);
		}
	}
}
