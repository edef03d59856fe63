/*
 * Tests GcmjsModule under Robolectric: push registration and its throttling, and push messages
 * handled by callback in the foreground or as notifications in the background. It also covers
 * notification taps and cancelling, launcher badges, activity state tracking, and small app and
 * activity helpers. The module keeps much state in static fields, so resetStatics clears them by
 * reflection before each test. Pushes are simulated by broadcasting the receive intent and idling
 * the main looper. An activity is started only where a test needs the app in the foreground.
 */
package net.evdevik.gcmjs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.appcelerator.titanium.HostTestBase;
import org.appcelerator.titanium.TiBaseActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class GcmjsModuleTest extends HostTestBase
{
	/**
	 * A Class owner means a static field. getDeclaredField looks only at that class itself, not
	 * its superclasses. setAccessible opens private fields.
	 */
	private static Field field(Object owner, String name) throws Exception
	{
		Field f = (owner instanceof Class ? (Class<?>)owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Object owner, String name) throws Exception
	{
		// Static fields are read with a null receiver, instance fields with the owner.
		return field(owner, name).get(owner instanceof Class ? null : owner);
	}

	private static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	/**
	 * Static fields outlive a single test, so each test starts with no module instance, no
	 * registration or notification time and no saved data.
	 */
	@Before
	public void resetStatics() throws Exception
	{
		set(GcmjsModule.class, "_s_instance", null);
		set(GcmjsModule.class, "_s_appStateListener", null);
		set(GcmjsModule.class, "_s_last_registration_time", 0L);
		set(GcmjsModule.class, "_s_lastNotificationTime", 0L);
		set(GcmjsModule.class, "_s_data", null);
		set(GcmjsModule.class, "_s_pendingData", false);
		// Start as if no activity is resumed and the app was not running.
		AppStateListener.oneActivityIsResumed = false;
		AppStateListener.appWasNotRunning = true;
	}

	/**
	 * Tests that check badge output call this so they start from these flag values rather than
	 * whatever an earlier test left.
	 */
	private static void resetBadges() throws Exception
	{
		set(GcmjsModule.class, "_s_b_samsung", true);
		set(GcmjsModule.class, "_s_b_sony", -1);
		set(GcmjsModule.class, "_s_b_novaLauncher", true);
		set(GcmjsModule.class, "_s_b_apex", -1);
	}

	/**
	 * Pairs the arguments as key, value, key, value. Keys must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static HashMap<String, Object> map(Object... kv)
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String)kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A running app whose module has the given callback registered (no Play services: no registration). */
	private GcmjsModule module(String key, Recorder callback)
	{
		startActivity();
		GcmjsModule m = new GcmjsModule();
		m.registerForPushNotifications(map(key, callback));
		return m;
	}

	/**
	 * The category is the app package, so the app's receiver gets the broadcast. The JSON goes in
	 * the jsondata extra and the extras are given as name, value pairs. Idling the looper lets the
	 * receiver finish before push returns.
	 */
	private void push(String json, String... extras)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obnora.status");
		if (json != null) {
			intent.putExtra("jsondata", json);
		}
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		idle();
	}

	private ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private SharedPreferences prefs()
	{
		// Preferences in which the module keeps the registration id and the last opened
		// notification's data and time.
		return app.getSharedPreferences("quickie.notifications", Context.MODE_PRIVATE);
	}

	@Test
	public void registersWithPlayServicesOnlyAndNotAgainWithin3Minutes() throws Exception
	{
		startActivity();
		app.getAppProperties().setString("GCM_sender_id", "4711");
		GcmjsModule m = new GcmjsModule();
		Recorder success = new Recorder();
		HashMap<String, Object> options = map("success", success);
		m.registerForPushNotifications(options);
		// Without the Play services package nothing is attempted: the time stays 0 and success is
		// never called.
		idle();
		assertEquals(0L, get(GcmjsModule.class, "_s_last_registration_time"));
		assertNull(success.last());

		installPackage("com.google.android.gms");
		m.registerForPushNotifications(options);
		String id = (String)success.await().get("deviceToken");
		// The fake registration token starts with the package name and the sender id set above.
		assertTrue(id, id.startsWith("com.obnora.status:4711:"));
		assertEquals(id, prefs().getString("registration_id", null));

		Object attempted = get(GcmjsModule.class, "_s_last_registration_time");
		// A second call right after the first does not register again: there is no new callback
		// and the attempt time is unchanged.
		m.registerForPushNotifications(options);
		idle();
		assertEquals(1, success.calls.size());
		assertEquals(attempted, get(GcmjsModule.class, "_s_last_registration_time"));

		// without options registration still starts
		set(GcmjsModule.class, "_s_last_registration_time", 0L);
		assertTrue(m.registerForPushNotifications(null));
		assertNotEquals(0L, get(GcmjsModule.class, "_s_last_registration_time"));
	}

	@Test
	public void pushInForegroundGoesToMessageCallback()
	{
		Recorder message = new Recorder();
		GcmjsModule m = module("callback", message);
		push("{\"alert\":\"hi\"}", "data.x", "1", "from", "42");
		// data. prefixes are stripped from extras, from is kept, and clicked is false for a push
		// that arrives in the foreground.
		assertEquals(map("jsondata", "{\"alert\":\"hi\"}", "x", "1", "from", "42", "clicked", false), message.last());
		// A push without jsondata, and one of type send_error, must not reach the message
		// callback; send_error goes to the error callback instead.
		push(null, "data.x", "2");
		Recorder error = new Recorder();
		m.registerForPushNotifications(map("error", error));
		push("{}", "message_type", "send_error");
		assertEquals(1, message.calls.size());
		assertTrue(error.last().get("error").toString().contains("message_type=send_error"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void pushInBackgroundShowsNotificationWithAvatar() throws Exception
	{
		// No activity is started here, so the app counts as in the background and pushes become
		// notifications.
		resetBadges();
		// A push with only a badge posts no notification but writes badge count 3 into the Samsung
		// badge provider.
		push("{\"badge\":3}");
		push(null, "data.x", "1");
		assertEquals(0, notifications().size());
		ContentValues badge = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(Integer.valueOf(3), badge.getAsInteger("badgecount"));

		// A 24-pixel-wide PNG makes the downloaded avatar easy to tell apart from whatever large
		// icon is shown before it arrives.
		BufferedImage image = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		List<String> queries = new CopyOnWriteArrayList<String>();
		// Holds each HTTP response for up to 10 s, so the test can inspect the notification posted
		// before the avatar has loaded.
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			try {
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			// The alert has 30 words with a line break after the first. The ticker must be
			// "QUICKIE: " plus the first 15 words joined by spaces, then "...".
			String alert = "abcd\n" + String.join(" ", Collections.nCopies(29, "abcd"));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png?u=1";
			push(new JSONObject().put("alert", alert).put("badge", 7).put("sound", "ping.mp3").put("fcid", "f1")
				.put("from", new JSONObject().put("picture", url)).toString());
			// The notification id is the hashCode of the fcid.
			Notification n = notifications().getNotification("f1".hashCode());
			assertEquals("QUICKIE", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(alert, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals("QUICKIE: " + String.join(" ", Collections.nCopies(15, "abcd")) + "...", n.tickerText.toString());
			assertEquals(7, n.number);
			assertEquals(Uri.parse("ping.mp3"), n.sound);
			// The small icon is the app's drawable named notification.
			assertEquals(app.getResources().getIdentifier("notification", "drawable", "com.obnora.status"), n.getSmallIcon().getResId());
			assertNotEquals(24, n.getLargeIcon().getBitmap().getWidth());

			release.countDown();
			// Once the response is released, the same notification is reposted with the 24-pixel
			// avatar.
			waitFor(() -> notifications().getNotification("f1".hashCode()).getLargeIcon().getBitmap().getWidth() == 24);
			int size = (int)app.getResources().getDimension(android.R.dimen.notification_large_icon_width);
			// The picture URL keeps its query and gains s set to the large icon width in pixels.
			// Every request seen used exactly that query.
			assertEquals(Collections.singleton("u=1&s=" + size), new HashSet<String>(queries));
			assertEquals(1, notifications().size());
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void openingNotificationReportsSavesAndLaunchesApp() throws Exception
	{
		Recorder message = new Recorder();
		GcmjsModule m = module("callback", message);
		// Pausing puts the app in the background, so the push becomes a notification and the
		// callback is not called.
		controller.pause();
		String json = "{\"alert\":\"hi\",\"fcid\":\"c1\"}";
		push(json);
		assertNull(message.last());

		// Sending the content intent stands for the user tapping the notification.
		notifications().getNotification("c1".hashCode()).contentIntent.send();
		idle();
		// The callback gets clicked true and jsondata with openMessage true added to the pushed
		// fields, and no other keys.
		assertEquals(true, message.last().remove("clicked"));
		JSONObject sent = new JSONObject((String)message.last().remove("jsondata"));
		assertTrue(message.last().isEmpty());
		assertTrue(sent.getBoolean("openMessage"));
		assertEquals("hi", sent.getString("alert"));
		// The tap also launches the app's main activity with the original JSON.
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.obnora.status", "com.obnora.status.QuickieActivity"), launch.getComponent());
		assertEquals(json, launch.getStringExtra("jsondata"));

		// Saved data is returned once and then cleared.
		assertEquals(json, m.getNotificationData());
		assertNull(m.getNotificationData());
		// Data saved 6 s ago counts as too old and gives null.
		prefs().edit().putString("notification_data", json).putLong("notification_time", System.currentTimeMillis() - 6000).commit();
		assertNull(m.getNotificationData());
	}

	@Test
	public void cancelNotificationsRemovesThoseWithTheFcids()
	{
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String fcid : new String[] { "id", "a", "b", "c" }) {
			nm.notify(fcid.hashCode(), new Notification());
		}
		GcmjsModule m = new GcmjsModule();
		m.cancelNotifications(new Object[] { "id" });
		assertNull(notifications().getNotification("id".hashCode()));
		assertEquals(3, notifications().size());
		// Fcids can be passed directly or inside a nested array.
		m.cancelNotifications(new Object[] { new Object[] { "a", "b" } });
		assertEquals(1, notifications().size());
		assertNotNull(notifications().getNotification("c".hashCode()));
	}

	/**
	 * Records every insert and update, with the URI, the selection and its arguments, and the
	 * values, so the test can compare exactly what the module wrote to each launcher's provider.
	 */
	public static class BadgeProvider extends ContentProvider
	{
		final List<String> calls = new ArrayList<String>();
		final List<ContentValues> values = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v)
		{
			calls.add("insert " + uri);
			values.add(v);
			return uri;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String selection, String[] args)
		{
			calls.add("update " + uri + " " + selection + " " + Arrays.toString(args));
			values.add(v);
			return 1;
		}
	}

	@Test
	public void setBadgeUpdatesTheLauncherBadges() throws Exception
	{
		resetBadges();
		BadgeProvider samsung = Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
		BadgeProvider nova = Robolectric.setupContentProvider(BadgeProvider.class, "com.teslacoilsw.notifier");
		// A resolve info for each action makes these broadcasts resolvable, so the module sends
		// them.
		for (String action : new String[] { "com.sonyericsson.home.action.UPDATE_BADGE", "com.anddoes.launcher.COUNTER_CHANGED" }) {
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), new ResolveInfo());
		}
		GcmjsModule m = new GcmjsModule();
		String main = "com.obnora.status.QuickieActivity";
		m.setBadge(5);
		m.setBadge(0);

		// Samsung gets an insert with package and class on the first call, then an update selected
		// by package on the second.
		assertEquals(Arrays.asList("insert content://com.sec.badge/apps", "update content://com.sec.badge/apps package=? [com.obnora.status]"), samsung.calls);
		assertEquals(map("package", "com.obnora.status", "class", main, "badgecount", 5), toMap(samsung.values.get(0)));
		assertEquals(map("badgecount", 0), toMap(samsung.values.get(1)));
		// Nova gets an insert on each call, tagged package/main activity.
		assertEquals(Collections.nCopies(2, "insert content://com.teslacoilsw.notifier/unread_count"), nova.calls);
		assertEquals(map("tag", "com.obnora.status/" + main, "count", 5), toMap(nova.values.get(0)));
		assertEquals(map("tag", "com.obnora.status/" + main, "count", 0), toMap(nova.values.get(1)));

		// The broadcasts come in call order: Sony and Apex for 5, then Sony and Apex for 0.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(4, sent.size());
		String sony = "com.sonyericsson.home.intent.extra.badge.";
		assertEquals("com.sonyericsson.home.action.UPDATE_BADGE", sent.get(0).getAction());
		// Sony receives the count as the string "5" with SHOW_MESSAGE true. A count of 0 sends
		// SHOW_MESSAGE false.
		assertEquals(map(sony + "ACTIVITY_NAME", main, sony + "PACKAGE_NAME", "com.obnora.status", sony + "MESSAGE", "5",
			sony + "SHOW_MESSAGE", true), toMap(sent.get(0).getExtras().keySet(), sent.get(0).getExtras()::get));
		assertFalse(sent.get(2).getBooleanExtra(sony + "SHOW_MESSAGE", true));
		assertEquals("com.anddoes.launcher.COUNTER_CHANGED", sent.get(1).getAction());
		assertEquals(map("package", "com.obnora.status", "class", main, "count", 5), toMap(sent.get(1).getExtras().keySet(), sent.get(1).getExtras()::get));
		assertEquals(0, sent.get(3).getIntExtra("count", -1));
	}

	/**
	 * Flattens any keyed store, such as ContentValues or a Bundle, into a HashMap so it can be
	 * compared with map(...) through assertEquals.
	 */
	private static Map<String, Object> toMap(Set<String> keys, Function<String, Object> values)
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (String key : keys) {
			m.put(key, values.apply(key));
		}
		return m;
	}

	private static Map<String, Object> toMap(ContentValues v)
	{
		return toMap(v.keySet(), v::get);
	}

	@Test
	public void activityTransitionsDriveStateLauncherFlagAndTouchTime()
	{
		startActivity();
		GcmjsModule m = new GcmjsModule();
		Recorder state = new Recorder();
		m.registerStateChange(state);
		// The launcher flag is true only until the first pause; resuming does not restore it.
		assertTrue(m.getIsLauncherActivity());
		controller.pause();
		assertEquals(map("state", "paused", "activity", TiBaseActivity.class.getName()), state.last());
		assertFalse(m.getIsInForeground());
		assertFalse(m.getIsLauncherActivity());
		controller.resume();
		assertEquals(map("state", "resumed", "activity", TiBaseActivity.class.getName()), state.last());
		assertTrue(m.getIsInForeground());
		assertFalse(m.getIsLauncherActivity());

		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The module's touch catcher is the window view whose class is exactly View.
		View catcher = wm.getViews().stream().filter(v -> v.getClass() == View.class).findFirst().get();
		long before = System.currentTimeMillis();
		assertEquals(0, m.getTouchTimestamp());
		// An outside touch stamps the current time; the stamp is 0 until then.
		catcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(m.getTouchTimestamp() >= before);
		controller.pause();
		// Pausing removes the catcher from the window manager.
		assertFalse(wm.getViews().contains(catcher));
	}

	@Test
	public void dataReachesCallbackOnNextResumeOnlyWhenAppWasRunning()
	{
		Recorder data = new Recorder();
		GcmjsModule m = module("data", data);
		controller.pause();
		HashMap<String, Object> running = map("k", "v");
		// Data set while paused is held back and reaches the callback, as the same object, on the
		// next resume only, and only once.
		m.setData(running);
		assertNull(data.last());
		controller.resume();
		assertSame(running, data.last());
		controller.pause().resume();
		assertEquals(1, data.calls.size());

		// The earlier start cleared this flag, which is why the first data reached the callback.
		// With the flag set again, the data is stored and getData returns it, but nothing is
		// delivered on resume.
		AppStateListener.appWasNotRunning = true;
		HashMap<String, Object> fresh = map("k", "w");
		m.setData(fresh);
		controller.pause().resume();
		assertEquals(1, data.calls.size());
		assertSame(fresh, m.getData());
	}

	@Test
	public void activityActionsAndAppInfo()
	{
		startActivity();
		GcmjsModule m = new GcmjsModule();
		m.moveTaskToBack();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertTrue(m.blockScreenshots());
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		assertEquals("com.obnora.status.QuickieActivity", m.getMainActivityClassName());
		assertEquals("com.obnora.status", m.getPackageName());

		long before = System.currentTimeMillis();
		// Expected to schedule an RTC alarm at least 100 ms ahead that starts the main activity,
		// then kill the app's own process.
		m.killAndRestart();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 100);
		assertTrue(shadowOf(alarm.operation).isActivity());
		assertEquals("com.obnora.status.QuickieActivity", shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void playServicesCheck()
	{
		startActivity();
		GcmjsModule m = new GcmjsModule();
		// Resuming without the Play services package must show a dialog.
		controller.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(m.hasPlayServices());
		installPackage("com.google.android.gms");
		assertTrue(m.hasPlayServices());
		controller.pause().resume();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void callsFromTheJsThreadRunOnTheMainThread() throws Exception
	{
		resetBadges();
		startActivity();
		GcmjsModule m = new GcmjsModule();
		((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).notify("a".hashCode(), new Notification());
		Object[] results = new Object[2];
		// Calls made from a thread other than main. The thread is joined only by polling, because
		// waitFor keeps idling the main looper, which lets work handed to the main thread run and
		// the calls return their results.
		Thread js = new Thread(() -> {
			results[0] = m.blockScreenshots();
			m.setBadge(3);
			m.cancelNotifications(new Object[] { "a" });
			results[1] = m.registerForPushNotifications(map());
		});
		js.start();
		waitFor(() -> !js.isAlive());
		assertArrayEquals(new Object[] { true, true }, results);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		assertEquals(Integer.valueOf(3), shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsInteger("badgecount"));
		assertEquals(0, notifications().size());
	}
}
