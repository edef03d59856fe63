package com.obnora.status;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.ContactsProvider;
import com.android.vending.billing.PlayStoreBillingService;
import com.obnora.contacts.HopContactsModule;

import java.util.Arrays;
import java.util.HashMap;

import net.evdevik.gcmjs.GcmjsModule;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part for both modules, with Robolectric as the Android host. It sets up a
 * phone, creates the app and its root activity, then calls a few jobs as an app's script would and
 * prints each result on a line that names the job.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
	private int answers = 0;

	@Test
	public void run()
	{
		TiApplication app = (TiApplication)RuntimeEnvironment.getApplication();
		// as the generated app does when it is created
		HopContactsModule.onAppCreate(app);
		setUpPhone(app);
		Robolectric.buildActivity(QuickieActivity.class).setup();

		// the app's script
		HopContactsModule contacts = new HopContactsModule();
		GcmjsModule push = new GcmjsModule();
		print("getCountryCode", contacts.getCountryCode());
		for (Object row : contacts.getContacts("", false)) {
			print("getContacts", Arrays.deepToString((Object[])row));
		}
		print("getContactsByPhone", Arrays.toString(contacts.getContactsByPhone(new String[] { "+972 50 123 4567", "0000" })));

		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("success", script("registerForPushNotifications"));
		options.put("error", script("registerForPushNotifications error"));
		options.put("callback", script("push message"));
		push.registerForPushNotifications(options);
		await(1);

		// one push, as GCM delivers it
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.addCategory(app.getPackageName());
		message.putExtra("jsondata", "{\"alert\":\"Hi from Dana\",\"fcid\":\"m1\"}");
		message.putExtra("data.sender", "Dana");
		app.sendBroadcast(message);
		await(2);

		push.checkProduct("premium_monthly", "user-1", script("checkProduct"));
		await(3);
	}

	// Play services and the Play Store, a few contacts, a network country and the GCM sender id.
	private static void setUpPhone(TiApplication app)
	{
		for (String name : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()),
			new PlayStoreBillingService().onBind(null));
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		addContact(app, "Dana Levi", "+972 50 123 4567", "dana@example.com");
		addContact(app, "Avi Cohen", "+972 52 765 4321", null);
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("il");
		app.getAppProperties().setString("GCM_sender_id", "123456789012");
	}

	private static void addContact(Context ctx, String name, String phone, String email)
	{
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		Uri contact = ctx.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		values = new ContentValues();
		values.put("contact_id", contact.getLastPathSegment());
		values.put("data1", phone);
		ctx.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
		if (email != null) {
			values.put("data1", email);
			ctx.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
		}
	}

	private static void print(String job, Object result)
	{
		System.out.println(job + ": " + result);
	}

	// A script's function: prints what it is called with.
	private KrollFunction script(final String job)
	{
		return new KrollFunction() {
			@Override
			public Object call(KrollObject thisObject, HashMap args)
			{
				print(job, args);
				answers++;
				return null;
			}

			@Override
			public Object call(KrollObject thisObject, Object[] args)
			{
				return call(thisObject, (HashMap)args[0]);
			}

			@Override
			public void callAsync(KrollObject thisObject, HashMap args)
			{
				call(thisObject, args);
			}

			@Override
			public void callAsync(KrollObject thisObject, Object[] args)
			{
				call(thisObject, args);
			}
		};
	}

	// Runs the main looper until the script's functions have been called that often.
	private void await(int count)
	{
		long end = System.currentTimeMillis() + 20000;
		while (answers < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}
}
