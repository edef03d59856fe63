/*
 * Robolectric tests that drive HopContactsModule as a script would, on the base class's app and
 * activity. Each test arranges the host, such as the contacts provider, telephony, SMS, package
 * manager, alarms, files or audio, through shadows. It then calls the module and asserts either
 * the return value or what the callback reported. Asynchronous results are read through a
 * Recorder's await, or last when the answer comes at once. Several tests set global state, such as
 * the default uncaught exception handler, the default Locale or a media player listener, and
 * restore it in finally so that later tests start clean.
 */
package com.obnora.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.android.providers.contacts.ContactsProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.common.LogFileCollector;
import org.appcelerator.titanium.HostTestBase;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.TiFileProxy;
import org.appcelerator.titanium.proxy.IntentProxy;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

public class HopContactsModuleTest extends HostTestBase
{
	/**
	 * Encodes a blank RGB image of w by h pixels in the given ImageIO format, giving real bytes
	 * for the photo and EXIF tests.
	 */
	private static byte[] image(String format, int w, int h) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/**
	 * Created lazily by the first contact call, so tests that add no contacts never register the
	 * provider.
	 */
	private ContactsProvider contacts;

	/**
	 * Inserts a name row, takes the new id from the last path segment of the returned URI, then
	 * adds one data row per phone and per email; emails may be empty.
	 */
	private long contact(String name, String[] phones, String... emails)
	{
		if (contacts == null) {
			contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		}
		ContentValues v = new ContentValues();
		v.put(Contacts.DISPLAY_NAME, name);
		long id = Long.parseLong(app.getContentResolver().insert(Contacts.CONTENT_URI, v).getLastPathSegment());
		for (String p : phones) {
			add(Phone.CONTENT_URI, id, p);
		}
		for (String e : emails) {
			add(Email.CONTENT_URI, id, e);
		}
		return id;
	}

	private void add(Uri uri, long id, String data)
	{
		ContentValues v = new ContentValues();
		// Rows link to their contact by contact_id, and both phones and emails keep their value in
		// data1.
		v.put("contact_id", id);
		v.put("data1", data);
		app.getContentResolver().insert(uri, v);
	}

	@Test
	public void crashLogIsSentForJsErrorsAndUncaughtExceptions() throws Exception
	{
		// The earlier handler is saved and then replaced by one that records into chained. This
		// lets the test check that the module still passes exceptions on to it.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> chained = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
		try {
			// Must run after the recording handler is installed, so the module's handler wraps
			// that one.
			HopContactsModule.onAppCreate(app);
			KrollRuntime.dispatchException("TypeError", "x is undefined", "app.js", 12, "x.y()", 3);
			Intent sent = shadowOf(app).getNextStartedActivity();
			assertEquals(SendLogActivity.class.getName(), sent.getComponent().getClassName());
			// The description is the error type, then "In file:line,column", then the message and
			// the source line, each on its own line.
			assertEquals("TypeError\nIn app.js:12,3\nMessage: x is undefined\nSource: x.y()", sent.getStringExtra("description"));

			Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
			thread.start();
			thread.join();
			sent = shadowOf(app).getNextStartedActivity();
			assertEquals(SendLogActivity.class.getName(), sent.getComponent().getClassName());
			assertTrue(sent.getStringExtra("description").startsWith("java.lang.IllegalStateException: boom"));
			// Exactly one entry shows that the uncaught exception reached the earlier handler
			// once, besides starting SendLogActivity.
			assertEquals(1, chained.size());
			assertEquals("boom", chained.get(0).getMessage());

			Activity log = Robolectric.buildActivity(SendLogActivity.class, sent).setup().get();
			Intent chooser = shadowOf(log).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(sent.getStringExtra("description"), send.getStringExtra(Intent.EXTRA_TEXT));
			// The chooser wraps an ACTION_SEND whose text is the crash description and whose
			// stream is the log file's URI; the activity finishes right after.
			assertEquals(Uri.fromFile(LogFileCollector.getLogFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertTrue(log.isFinishing());
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void keepScreenOnSetsAndClearsTheFlagFromAnyThread() throws Exception
	{
		startActivity();
		HopContactsModule m = new HopContactsModule();
		m.setKeepScreenOn(true);
		assertTrue(keepsScreenOn());
		m.setKeepScreenOn(false);
		assertFalse(keepsScreenOn());
		for (boolean on : new boolean[] { true, false }) {
			Thread t = new Thread(() -> m.setKeepScreenOn(on));
			t.start();
			// The flag is checked only after the thread has ended, so the change must be in place
			// by then.
			waitFor(() -> !t.isAlive());
			assertEquals(on, keepsScreenOn());
		}
	}

	private boolean keepsScreenOn()
	{
		// Reads the FLAG_KEEP_SCREEN_ON bit of the current activity's window attributes.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void isPackageExistChecksPackagesAndIntents()
	{
		HopContactsModule m = new HopContactsModule();
		installPackage("com.example.maps");
		assertTrue(m.isPackageExist("com.example.maps"));
		// Only the exact package name counts; "com.example" is a prefix of an installed package
		// and is not found.
		assertFalse(m.isPackageExist("com.example"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
		// The intent form is false until a ResolveInfo is registered for that exact intent.
		assertFalse(m.isPackageExist(new IntentProxy(view)));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.maps";
		info.activityInfo.name = "Map";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
		assertTrue(m.isPackageExist(new IntentProxy(view)));
	}

	@Test
	public void killAndRestartSchedulesTheLaunchIntentAndKillsTheProcess()
	{
		new HopContactsModule().killAndRestart("{\"a\":1}");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The restart is an RTC alarm whose PendingIntent opens QuickieActivity and carries the
		// given JSON as jsondata; the process is killed after scheduling it.
		assertEquals(AlarmManager.RTC, alarm.type);
		Intent launch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.obnora.status.QuickieActivity", launch.getComponent().getClassName());
		assertEquals("{\"a\":1}", launch.getStringExtra("jsondata"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void countryCodeAndPhoneNumber()
	{
		HopContactsModule m = new HopContactsModule();
		ShadowTelephonyManager tm = shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		tm.setNetworkCountryIso("de");
		tm.setSimCountryIso("fr");
		// GSM takes the network country and CDMA the SIM country, both upper-cased. With an empty
		// SIM country it falls back to the default Locale's country, here BR.
		assertEquals("DE", m.getCountryCode());
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("FR", m.getCountryCode());
		tm.setSimCountryIso("");
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("pt", "BR"));
		try {
			assertEquals("BR", m.getCountryCode());
		}
		finally {
			Locale.setDefault(locale);
		}
		tm.setLine1Number(null);
		// A null line number gives "" instead of null.
		assertEquals("", m.getPhoneNumber());
		tm.setLine1Number("+15550100");
		assertEquals("+15550100", m.getPhoneNumber());
	}

	@Test
	public void sendSmsNoUiReportsTheSentResult() throws Exception
	{
		HopContactsModule m = new HopContactsModule();
		Recorder cb = new Recorder();
		m.sendSmsNoUi("+15550100", "hello", cb);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550100", sms.getDestinationAddress());
		assertEquals("hello", sms.getText());
		// Firing the sent PendingIntent with a result code stands in for the radio, and the module
		// turns that code into the callback's result.
		sms.getSentIntent().send(Activity.RESULT_OK);
		assertEquals(true, cb.await().get("success"));
		Recorder cb2 = new Recorder();
		m.sendSmsNoUi("+15550100", "again", cb2);
		sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		sms.getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
		HashMap r = cb2.await();
		assertEquals(false, r.get("success"));
		assertEquals(SmsManager.RESULT_ERROR_NO_SERVICE, r.get("resultCode"));
		assertEquals("No service", r.get("error"));
		// One entry means the second send's result did not reach the first callback.
		assertEquals(1, cb.calls.size());
		Recorder bad = new Recorder();
		m.sendSmsNoUi("", "x", bad);
		// An empty destination is answered at once, without sending, with resultCode 0 and an
		// error text.
		assertEquals(0, bad.last().get("resultCode"));
		assertEquals("Invalid destinationAddress", bad.last().get("error"));
	}

	@Test
	public void sendSmsNoUiStillReportsAfterAnActivityIsDestroyed() throws Exception
	{
		startActivity();
		HopContactsModule m = new HopContactsModule();
		m.sendSmsNoUi("+15550100", "hello", new Recorder());
		// Destroys the first activity. The second send must still report, so the sent-result
		// handling cannot depend on that activity.
		controller.pause().stop().destroy();
		startActivity();
		Recorder cb = new Recorder();
		m.sendSmsNoUi("+15550100", "again", cb);
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		assertEquals(true, cb.await().get("success"));
		controller.pause().stop().destroy();
	}

	@Test
	public void sendSmsStartsTheSmsAppAndReportsItsResult()
	{
		startActivity();
		Recorder cb = new Recorder();
		new HopContactsModule().sendSms("+15550100", "hi", cb);
		Intent sms = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("+15550100", sms.getStringExtra("address"));
		assertEquals("hi", sms.getStringExtra("sms_body"));
		// Even RESULT_CANCELED from the SMS app is reported as success, with that result code
		// passed on.
		shadowOf(activity).receiveResult(sms, Activity.RESULT_CANCELED, null);
		assertEquals(true, cb.last().get("success"));
		assertEquals(Activity.RESULT_CANCELED, cb.last().get("resultCode"));
	}

	@Test
	public void getContactsFiltersAndSortsByName()
	{
		contact("Zed", new String[] { "+15550101" }, "z@x.org");
		contact("alice", new String[0], "a@x.org");
		contact("Bob", new String[] { "+15550102", "+15550103" });
		HopContactsModule m = new HopContactsModule();
		Object[] all = m.getContacts(null, null);
		// Order is by plain string compare, so capitals come before lower case: "Bob", "Zed", then
		// "alice". Each row holds the name at 0, phones at 2 and emails at 3.
		assertEquals(Arrays.asList("Bob", "Zed", "alice"), names(all));
		Object[] zed = (Object[])all[1];
		assertArrayEquals(new String[] { "+15550101" }, (String[])zed[2]);
		assertArrayEquals(new String[] { "z@x.org" }, (String[])zed[3]);
		assertArrayEquals(new String[] { "+15550102", "+15550103" }, (String[])((Object[])all[0])[2]);
		// The query " o " matches only "Bob", which means it is trimmed before matching.
		assertEquals(Arrays.asList("Bob"), names(m.getContacts(" o ", false)));
		Object[] phones = m.getContacts("", true);
		assertEquals(Arrays.asList("Bob", "Zed"), names(phones));
		// With true, only contacts with phones come back, and their email arrays are empty: Zed
		// has an email yet gets none.
		assertEquals(0, ((String[])((Object[])phones[1])[3]).length);

		Recorder old = new Recorder();
		Recorder cb = new Recorder();
		m.getContactsBackground(old, "Zed", null);
		m.getContactsBackground(cb, "alice", null);
		HashMap r = cb.await();
		assertEquals("alice", r.get("query"));
		assertEquals(Arrays.asList("alice"), names((Object[])r.get("contacts")));
		// Waits for the AsyncTask pool to drain and then runs the main looper. Only after that can
		// an empty old recorder show that the first, superseded request was dropped and not merely
		// late.
		waitFor(() -> ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		idle();
		assertTrue(old.calls.isEmpty());
	}

	private static List<Object> names(Object[] contacts)
	{
		List<Object> names = new ArrayList<Object>();
		for (Object c : contacts) {
			// Column 0 of each row is the display name.
			names.add(((Object[])c)[0]);
		}
		return names;
	}

	@Test
	public void getContactsByPhoneGivesNamesOrTheNumbers()
	{
		contact("Ann", new String[] { "+1 555 0101" });
		HopContactsModule m = new HopContactsModule();
		assertArrayEquals(new String[] { "Ann" }, m.getContactsByPhone("+15550101"));
		// Formatting is ignored when matching, so "+1 (555) 0101" finds the contact stored as "+1
		// 555 0101". Unknown numbers come back unchanged, in input order.
		assertArrayEquals(new String[] { "Ann", "999" }, m.getContactsByPhone(new String[] { "+1 (555) 0101", "999" }));
		// The same lookup accepts a single String, an array and a List.
		assertArrayEquals(new String[] { "999", "Ann" }, m.getContactsByPhone(Arrays.asList("999", "+15550101")));
	}

	@Test
	public void getContactPhotoDecodesTheContactsPhoto() throws Exception
	{
		long id = contact("Ann", new String[0]);
		long none = contact("Bob", new String[0]);
		ContentValues v = new ContentValues();
		v.put("data15", image("png", 6, 4));
		app.getContentResolver().insert(Uri.parse(Contacts.CONTENT_URI + "/" + id + "/photo"), v);
		HopContactsModule m = new HopContactsModule();
		// A photo sub-URI decodes the stored 6 by 4 PNG. The contact URI itself also gives a
		// photo, and a contact without one gives null.
		Bitmap photo = m.getContactPhoto(Contacts.CONTENT_URI + "/" + id + "/photo", null).getImage();
		assertEquals(6, photo.getWidth());
		assertEquals(4, photo.getHeight());
		assertNotNull(m.getContactPhoto(Contacts.CONTENT_URI + "/" + id, false));
		assertNull(m.getContactPhoto(Contacts.CONTENT_URI + "/" + none, null));
	}

	@Test
	public void pickImageFromGalleryGivesTheRotatedImage() throws Exception
	{
		startActivity();
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), gallery);
		File jpeg = new File(app.getCacheDir(), "pic.jpg");
		Files.write(jpeg.toPath(), image("jpg", 40, 20));
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		// EXIF orientation ROTATE_90 on a 40 by 20 JPEG means the picked image must come back 20
		// wide and 40 high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		HopContactsModule m = new HopContactsModule();
		Intent picked = new Intent().setData(Uri.fromFile(jpeg));

		HashMap r = pick(m, Activity.RESULT_OK, picked);
		assertEquals(true, r.get("success"));
		Bitmap image = ((TiBlob)r.get("image")).getImage();
		assertEquals(20, image.getWidth());
		assertEquals(40, image.getHeight());
		assertEquals(Uri.fromFile(jpeg).toString(), r.get("path"));
		// A result without data, or a cancelled result, reports success false.
		assertEquals(false, pick(m, Activity.RESULT_OK, new Intent()).get("success"));
		assertEquals(false, pick(m, Activity.RESULT_CANCELED, picked).get("success"));
	}

	/**
	 * Each call starts a fresh pick, checks that it is ACTION_PICK and answers that exact intent
	 * with the given result.
	 */
	private HashMap pick(HopContactsModule m, int resultCode, Intent data)
	{
		Recorder cb = new Recorder();
		m.pickImageFromGallery(cb);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return cb.await();
	}

	@Test
	public void copyFileCopiesToThePublicFolder() throws Exception
	{
		File src = new File(app.getCacheDir(), "photo.jpg");
		Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		// The target folder is named by the first argument and sits beside the public Pictures
		// folder, not inside it.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent(), "Hop");
		File out = new File(dir, "photo.jpg");
		HopContactsModule m = new HopContactsModule();
		Recorder cb = new Recorder();
		m.copyFile("Hop", new TiFileProxy(src), cb);
		HashMap r = cb.await();
		assertEquals(true, r.get("success"));
		assertEquals(out.getPath(), r.get("path"));
		assertEquals(Uri.fromFile(out).toString(), r.get("uri"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(out.toPath()));
		// The copy is announced to the media scanner with the new file's URI.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(out), scan.getData());

		Recorder failed = new Recorder();
		m.copyFile("Hop", new TiFileProxy(new File(app.getCacheDir(), "gone.jpg")), failed);
		r = failed.await();
		assertEquals(false, r.get("success"));
		assertNotNull(r.get("error"));
		// A missing source reports success false with an error and leaves no file behind.
		assertFalse(new File(dir, "gone.jpg").exists());
	}

	@Test
	public void playSoundPlaysOnlyWithTheRingerNormal() throws Exception
	{
		String path = new File(app.getCacheDir(), "ding.mp3").getPath();
		// Registers the file as a 500 ms source with no preparation delay, so the shadow player
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(500, 0));
		// A concurrent list, so the test thread can read what the create listener adds, whichever
		// thread creates the player.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		try {
			AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
			HopContactsModule m = new HopContactsModule();
			for (int mode : new int[] { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE }) {
				audio.setRingerMode(mode);
				m.playSound(path, null);
			}
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			m.playSound(path, AudioManager.STREAM_NOTIFICATION);
			waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
			// Exactly one player after silent, vibrate and then normal mode shows that only the
			// normal ringer mode played.
			assertEquals(1, players.size());
			assertEquals(Uri.parse(path), players.get(0).getSourceUri());
			assertEquals(AudioManager.STREAM_NOTIFICATION, players.get(0).getTheAudioStreamType());
		}
		finally {
			ShadowMediaPlayer.setCreateListener(null);
		}
	}
}
