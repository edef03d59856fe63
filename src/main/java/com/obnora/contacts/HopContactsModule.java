/*
 * Exposes device helpers to Titanium JavaScript: keeping the screen on, package checks,
 * relaunching the app, SIM and locale queries, sending SMS with or without UI, reading address
 * book contacts and photos, picking and orienting gallery images, copying files to public storage,
 * and playing sounds. Slow work runs in AsyncTask subclasses that hold the module and the
 * JavaScript callback only weakly. Results reach JavaScript through callAsync with a KrollDict.
 * getContacts calls execGetContacts directly, while getContactsBackground runs it in
 * ContactsBackgroundGetter and cancels the previous run under _backgroundGetterSync before
 * starting a new one. sendSmsNoUi registers the SMS receiver once as module state, onDestroy
 * unregisters it, and onAppCreate installs process-wide exception handlers when the app is
 * created.
 */
package com.obnora.contacts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollExceptionHandler;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.LogFileCollector;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.TiFileProxy;
import org.appcelerator.titanium.proxy.IntentProxy;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

@Kroll.module(name="HopContacts", id="com.obnora.contacts")
public class HopContactsModule extends KrollModule 
{
	/**
	 * REQUEST_CODE_KEEP_SCREEN is the Message.what that the main-thread handler switches on; the
	 * other two codes are passed to launchActivityForResult.
	 */
	private static final int REQUEST_CODE_KEEP_SCREEN = 2011;
	private static final int REQUEST_CODE_PICK_IMAGE = 2110;
	private static final int REQUEST_CODE_SEND_SMS = 2111;
	/**
	 * Broadcast action that the sent-status PendingIntent of sendSmsNoUi fires and that
	 * _smsReceiver filters on.
	 */
	private static final String SMS_SENT_ACTION = "com.obnora.contacts.SMS_SENT";
	
	/**
	 * The default uncaught exception handler that was in place before onAppCreate replaced it. It
	 * is static so it outlives module instances, and the crash wrapper chains to it after handling
	 * the log.
	 */
	private static Thread.UncaughtExceptionHandler _uncaughtExHandler = null;
	/**
	 * The contact load currently running, or null. getContactsBackground replaces it while holding
	 * _backgroundGetterSync, and onPostExecute takes the same lock to clear it.
	 */
	private ContactsBackgroundGetter _backgroundGetterTask = null;
	private Object _backgroundGetterSync = new Object();
	/**
	 * Callback of the latest sendSmsNoUi call. A newer call overwrites it, so each later
	 * sent-status broadcast is reported to the newest callback.
	 */
	private KrollFunction _smsResultCallback = null;
	/**
	 * Created and registered on the application context by the first sendSmsNoUi call and reused
	 * afterwards; onDestroy unregisters it and sets it back to null.
	 */
	private BroadcastReceiver _smsReceiver = null;
	
	// runs UI thread requests posted from other threads
	private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The AsyncResult carries the argument given to sendBlockingMainMessage. A result has
			// to be set on it because the sending thread is blocked until then.
			final AsyncResult result = (AsyncResult)msg.obj;
			if (result == null) {
				return true;
			}
			switch (msg.what) {
				case REQUEST_CODE_KEEP_SCREEN:
					try {
						// This runs on the main thread, so setKeepScreenOn takes its direct branch
						// instead of posting again. An IllegalStateException is handed back as the
						// result instead of escaping the handler.
						setKeepScreenOn((Boolean)result.getArg());
						result.setResult(null);
					}
					catch (IllegalStateException e) {
						result.setResult(e);
					}
					return true;
				default:
					// Returning false lets the Handler fall back to its own handleMessage for any
					// other message code.
					return false;
			}
		}
	});

	@Kroll.onAppCreate
	public static void onAppCreate(final TiApplication app)
	{
		Logger.dbg("------------------------------ onAppCreate ------------------------------");
		final Context context = app.getApplicationContext();
		// Registers HopaExceptionHandler as an extra Kroll handler, so JavaScript runtime errors
		// are formatted and passed to the log sender.
		KrollRuntime.addAdditionalExceptionHandler(new HopaExceptionHandler(), "QUICKIE");
		// The previous handler is saved only once. On a repeated onAppCreate the current default
		// would already be the wrapper below, and chaining to it would recurse without end.
		if (_uncaughtExHandler == null) {
			_uncaughtExHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					
					// Runs first, so the crash log is handled before control passes to the saved
					// handler.
					SendLogActivity.globalExceptionHandler(context, ex); 
				}
				catch (final Throwable e) {
					Logger.err("Failed to send log file: " + e.getMessage(), e);
					// If handing off the log throws, pending log output is still flushed through
					// LogFileCollector.
					LogFileCollector.flush();
				}
				if (_uncaughtExHandler != null) {
					_uncaughtExHandler.uncaughtException(thread, ex);
				}
			}});
	}
	
	/**
	 * Sets whether to keep screen on or off.
	 * 
	 * @param boolean on
	 */
	@Kroll.method
	public void setKeepScreenOn(boolean on) {
		// Window flags must be changed on the UI thread. Other threads post
		// REQUEST_CODE_KEEP_SCREEN to _handler and block until the handler has run this method
		// again on the main thread.
		if (!TiApplication.isUIThread()) {
			final Message msg = _handler.obtainMessage(REQUEST_CODE_KEEP_SCREEN);
			TiMessenger.sendBlockingMainMessage(msg, on);
		}
		else {
			// Without a current activity there is no window to flag, so the call only logs an
			// error.
			final Activity activity = TiApplication.getAppCurrentActivity();
			if (activity != null) {
				Logger.dbg("setKeepScreenOn - " + (on ? "on" : "off"));
				if (on) {
					activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else {
					activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			else {
				Logger.err("setKeepScreenOn failed - no activity");
			}
		}
	}
	
	/**
	 * Returns whether a package exists or an intent can be resolved.
	 * 
	 * @param Object arg - package name or IntentProxy
	 * 
	 * @return boolean
	 */
	@Kroll.method
	public boolean isPackageExist(Object arg)
	{
		boolean exists = false;
		final PackageManager pm = TiApplication.getInstance().getPackageManager();
		// An IntentProxy counts as existing when some installed activity can handle its intent. A
		// String is compared with each installed application's package name, and the first equal
		// one returns true.
		if (arg instanceof IntentProxy) {
			final Intent intent = ((IntentProxy)arg).getIntent();
			if (intent == null) {
				Logger.err("isValidIntent - intent not initialized");
			}
			else {
				exists = intent.resolveActivity(pm) != null;
			}
		}
		else {
			if (arg instanceof String) {
				final String pkg = (String)arg;
				final List<ApplicationInfo> packages = pm.getInstalledApplications(0);
				for (ApplicationInfo packageInfo : packages) {
					if (packageInfo.packageName.equals(pkg)) {
						return true;
					}
				}
			}
			Logger.err("isValidIntent - invalid arg type: " + arg.getClass().getName());
		}
		return exists;
	}
	
	/**
	 * Kills application and restarts it.
	 * Note: all application data and state will be lost as the program violently terminates.
	 */
	@Kroll.method
	public void killAndRestart(final String jsondata)
	{
		killAndRestartApp(jsondata);
	}
	
	/**
	 * Static, so it can be called without a module instance; the JavaScript method above just
	 * forwards to it.
	 */
	public static void killAndRestartApp(final String jsondata)
	{
		final TiApplication app = TiApplication.getInstance();
		if (app == null) {
			Logger.err("killAndRestartApp - no application context");
		}
		else {
			final Context ctx = app.getApplicationContext();
			final AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			if (alarm == null) {
				Logger.dbg("killAndRestartApp - failed to get alarm manager");
			}
			else {
				Logger.dbg("killAndRestartApp - register launch alarm");
				// The relaunch uses the package's own launch intent. It is marked as a new task so
				// it can start from an alarm with no activity context, and jsondata, when given,
				// rides along as an extra.
				final Intent resultIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
				resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (jsondata != null) {
					resultIntent.putExtra("jsondata", jsondata);
				}
				// The alarm must be set before killProcess, because nothing in this process runs
				// afterwards. The RTC alarm fires 100 ms from now and starts the launch intent in
				// a fresh process.
				final PendingIntent pendIntent = PendingIntent.getActivity(ctx, 0, resultIntent, 0);
				alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendIntent);
				Logger.dbg("killAndRestartApp - kill myself");
				int pid = android.os.Process.myPid(); 
				android.os.Process.killProcess(pid);
			}
		}
	}
	
	/**
	 * Get device's country code.
	 *
	 * @return String
	 */
	@Kroll.method
	public String getCountryCode()
	{
		// A CDMA phone takes its country from the SIM; any other phone type takes it from the
		// registered network.
		final TelephonyManager tm = (TelephonyManager)TiApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		String cc;
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			// get country from SIM card
			cc = tm.getSimCountryIso();
		}
		else {
			cc = tm.getNetworkCountryIso();
		}
		// A null or empty ISO code falls back to the default locale's country, which can itself be
		// empty.
		if (cc == null || cc.length() == 0) {
			// otherwise use default locale
			cc = Locale.getDefault().getCountry();
		}
		// Upper-casing with Locale.US keeps the result independent of the device language; "us"
		// always becomes "US", even where the locale's own casing rules differ.
		cc = cc.toUpperCase(Locale.US);
		Logger.dbg("getCountryCode - " + cc);
		return cc;
	}
	
	/**
	 * Get device's phone number (if has a SIM card with defined number).
	 *
	 * @return String
	 */
	@Kroll.method
	public String getPhoneNumber()
	{
		final TelephonyManager tm = (TelephonyManager)TiApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null when the SIM stores no number; JavaScript then gets an
		// empty string.
		String phoneNumber = tm.getLine1Number();
		Logger.dbg("getPhoneNumber - " + phoneNumber);
		return phoneNumber != null ? phoneNumber : "";
	}
	
	
	@Override
	public void onDestroy(Activity activity)
	{
		// The receiver was registered on the application context, so it is unregistered there.
		// Clearing the field lets a later sendSmsNoUi register a fresh one.
		if (_smsReceiver != null) {
			TiApplication.getInstance().getApplicationContext().unregisterReceiver(_smsReceiver);
			_smsReceiver = null;
		}
		Logger.dbg("------------------------------ onDestroy --------------------------------");
		super.onDestroy(activity);
	}
	
	/**
	 * Sends a single SMS message asynchronously without showing up any UI (as postman).
	 *
	 * @param String singleRecipient
	 * @param String text
	 * @param function callback to call when message has been sent
	 */
	@Kroll.method
	public void sendSmsNoUi(String singleRecipient, String text, KrollFunction callback)
	{		
		Logger.dbg("sendSmsNoUi - phones: " + singleRecipient + ", text: " + text);
		_smsResultCallback = callback;
		final SmsManager smsManager = SmsManager.getDefault();
		final Context ctx = TiApplication.getInstance().getApplicationContext();
		// Each send uses request code 0 and the same action, so all sends share one PendingIntent
		// and one receiver. The result code set on each broadcast tells success from failure.
		final PendingIntent pendIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(SMS_SENT_ACTION), 0);
		
		if (_smsReceiver == null) {
			_smsReceiver = new BroadcastReceiver() {
	            @Override 
	            public void onReceive(Context ctx, Intent intent) { 
	            	String errorMessage = null;
	        		boolean success = false;
	                // getResultCode holds the status that the SMS layer set on the sent broadcast.
	                // RESULT_OK means sent, the listed SmsManager errors get a readable message,
	                // and any other code is reported as an unknown error.
	                switch (getResultCode())
	                {
	                    case Activity.RESULT_OK:
	                        success = true;
	                        break;
	                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                        if (!success) errorMessage = "Generic failure";
	                        break;
	                    case SmsManager.RESULT_ERROR_NO_SERVICE:
	                        if (!success) errorMessage = "No service";
	                        break;
	                    case SmsManager.RESULT_ERROR_NULL_PDU:
	                        if (!success) errorMessage = "Null PDU";
	                        break;
	                    case SmsManager.RESULT_ERROR_RADIO_OFF:
	                        if (!success) errorMessage = "Radio off";
	                        break;
	                    default:
	                        if (!success) errorMessage = "Unknown error";
	                        break;
	                }
	                if (success) {
	                	Logger.dbg("sendSmsNoUiResult - sent");
	                }
	                else {
	                	Logger.warn("sendSmsNoUiResult - failed to send: " + errorMessage);
	                }
	                if (_smsResultCallback != null) {
						KrollDict data = new KrollDict();
						data.put("success", success);
						// The raw result code goes along as well, since several codes share the
						// unknown-error text.
						data.put("resultCode", getResultCode());
						if (errorMessage != null) {
							data.put("error", errorMessage);
						}
						_smsResultCallback.callAsync(getKrollObject(), data);
	                }
	            } 
	        };
	        ctx.registerReceiver(_smsReceiver, new IntentFilter(SMS_SENT_ACTION));
		}
	        
		try {
			// Only a sent intent is passed and no delivery intent, so the callback reports whether
			// the message was sent, not whether it was delivered.
			smsManager.sendTextMessage(singleRecipient, null, text, pendIntent, null);
		}
		catch (final Exception e) {
			// A failure thrown at once, such as for an empty recipient, is reported through the
			// same callback with resultCode 0 and the exception message.
			Logger.err("sendSmsNoUi - failed: " + e.getMessage(), e);
			if (_smsResultCallback != null) {
				KrollDict data = new KrollDict();
				data.put("success", false);
				data.put("resultCode", 0);
				data.put("error", e.getMessage());
				_smsResultCallback.callAsync(getKrollObject(), data);
            }
		}
	}
	
	/**
	 * Starts intent to send SMS message(s).
	 *
	 * @param String recipients
	 * @param String text
	 * @param function callback to call with the result
	 */
	@Kroll.method
	public void sendSms(String recipients, String text, final KrollFunction callback)
	{		
		final Activity activity = TiApplication.getAppCurrentActivity();
		// Launching for a result needs the current activity as TiActivitySupport. With no current
		// activity support is null, and the call only logs.
		final TiActivitySupport support = (TiActivitySupport)activity;
		if (support == null) {
			Logger.err("sendSms - no activity");
		}
		else {
			String defaultSmsApp = null;
			// The default SMS package is queried only on KitKat and later. Earlier versions always
			// take the generic smsto branch with the mms-sms type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity);
			}
			if (recipients == null) {
				recipients = "";
			}
			if (text == null) {
				text = "";
			}
			
			Intent intent;
			if (defaultSmsApp != null) {
				Logger.dbg("sendSms - app: " + defaultSmsApp + ", phones: " + recipients + ", text: " + text);
				// With no recipients, or when the default app is com.android.mms, an ACTION_SEND
				// plain-text intent is built. Otherwise ACTION_VIEW on smsto: with the recipients
				// is used, e.g. smsto:5551234. Either intent is bound to the default app's
				// package.
				if (recipients.length() == 0 || "com.android.mms".equals(defaultSmsApp)) {
					intent = new Intent(Intent.ACTION_SEND, Uri.parse("sms:"));
					intent.setType("text/plain");
				}
				else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + recipients));
				}
				intent.setPackage(defaultSmsApp);
			}
			else {
				Logger.dbg("sendSms - phones: " + recipients + ", text: " + text);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + recipients));
				intent.setType("vnd.android-dir/mms-sms");
			}
			// The text is put under both sms_body and EXTRA_TEXT and the recipients under address,
			// so the chosen app can read them through either key. Excluding the screen from
			// recents keeps it out of the task list.
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("address", recipients);
			intent.putExtra("sms_body", text);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra("exit_on_sent", true);
			support.launchActivityForResult(intent, REQUEST_CODE_SEND_SMS, new TiActivityResultHandler() {
				@Override
				public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
					// Any returned result is reported with success true and the unchanged
					// resultCode. JavaScript has to read resultCode to learn how the SMS app
					// ended, while onError reports success false with code 0.
					Logger.dbg("sendSms - result: " + resultCode);
					if (callback != null) {
						KrollDict pdata = new KrollDict();
						pdata.put("success", true);
						pdata.put("resultCode", resultCode);
						callback.callAsync(getKrollObject(), pdata);
					}
				}
				@Override
				public void onError(Activity activity, int requestCode, Exception e) {
					Logger.err("sendSms failed - error: " + e.getMessage(), e);
					if (callback != null) {
						KrollDict pdata = new KrollDict();
						pdata.put("success", false);
						pdata.put("resultCode", 0);
						callback.callAsync(getKrollObject(), pdata);
					}
				}
			});
		}
	}
	
	/**
	 * Returns TiBlob of contact's photo.
	 *
	 * @param String uri
	 * 
	 * @return TiBlob
	 */
	@Kroll.method
	public TiBlob getContactPhoto(String uri, @Kroll.argument(optional=true) Boolean preferHighres)
	{
		boolean bHighres = true;
		// preferHighres defaults to true. It takes effect only on Ice Cream Sandwich and later,
		// where openContactPhotoInputStream accepts that flag.
		if (preferHighres != null && (preferHighres instanceof Boolean)) {
			bHighres = preferHighres;
		}
		// A trailing /photo (6 characters) is stripped so the URI names the contact itself; for
		// example .../contacts/42/photo becomes .../contacts/42.
		if (uri.endsWith("/photo")) {
			uri = uri.substring(0, uri.length() - 6);
		}
		final ContentResolver resolver = TiApplication.getInstance().getContentResolver();
		InputStream is = null;
		TiBlob photoBlob = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				is = ContactsContract.Contacts.openContactPhotoInputStream(resolver, Uri.parse(uri), bHighres);
			}
			else {
				is = ContactsContract.Contacts.openContactPhotoInputStream(resolver, Uri.parse(uri));
			}
		}
		catch (IllegalArgumentException e) {
			// An IllegalArgumentException returns null without logging. Other failures are logged
			// and fall through to the null-stream check below.
			return photoBlob;
		}
		catch (Throwable e) {
			Logger.err("getContactPhoto - exception " + e.getMessage(), e);
		}
		
		if (is == null) {
			Logger.err("getContactPhoto - failed to get input stream for " + uri);
		}
		else {
			Bitmap bitmap = null;
			// When the first decode runs out of memory, it is retried once after hinting a garbage
			// collection. The stream is closed in every case.
			try {
				try {
					bitmap = BitmapFactory.decodeStream(is);
				}
				catch (OutOfMemoryError e) {
					KrollRuntime.suggestGC();
					System.gc();
					try {
						bitmap = BitmapFactory.decodeStream(is);
					}
					catch (OutOfMemoryError e1) {
						Logger.err("getContactPhoto - out of memory " + e1.getMessage(), e1);
					}
				}
			}
			finally {
				try {
					is.close();
				}
				catch (IOException e) {
					Logger.err("getContactPhoto - I/O exception " + e.getMessage(), e);
				}
			}
			if (bitmap == null) {
				Logger.err("getContactPhoto - no bitmap " + uri);
			}
			else {
				photoBlob = TiBlob.blobFromImage(bitmap);
			}
		}
		// null whenever no stream or no bitmap could be obtained; otherwise the decoded photo
		// wrapped as an image blob.
		return photoBlob;
	}
	
	/**
	 * Gets the address book contacts in the background.
	 */
	@Kroll.method
	public void getContactsBackground(KrollFunction callback, @Kroll.argument(optional=true) Object query, @Kroll.argument(optional=true) Boolean onlyPhones)
	{
		// Only the newest load is kept. An earlier task is asked to cancel, and execGetContacts
		// notices this at its next check; AsyncTask then calls onCancelled instead of
		// onPostExecute, so the old callback is never called.
		synchronized(_backgroundGetterSync) {
			if (_backgroundGetterTask != null) {
				Logger.dbg("getContactsBackground - cancel background task");
				_backgroundGetterTask.cancel(true);
			}
			Logger.dbg("getContactsBackground - spawn");
			_backgroundGetterTask = new ContactsBackgroundGetter(this, callback, query, onlyPhones);
			// From Honeycomb on, execute() runs tasks one after another, so the thread pool
			// executor is used to let this load run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				_backgroundGetterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
			else {
				_backgroundGetterTask.execute();
			}
		}
	}
	
	/**
	 * Gets the address book contacts.
	 *
	 * @param Object query - name filter
	 * @param Boolean onlyPhones - only contacts with phone numbers
	 *
	 * @return object array of arrays sorted by name, each as [Name, Photo, Phones Array[], Emails Array[]]
	 */
	@Kroll.method
	public Object[] getContacts(@Kroll.argument(optional=true) Object query, @Kroll.argument(optional=true) Boolean onlyPhones)
	{
		// Runs synchronously on the calling thread. With a null task, every cancellation check in
		// execGetContacts is skipped.
		return execGetContacts(query, onlyPhones, null);
	}
	
	public static Object[] execGetContacts(Object query, Boolean onlyPhones, ContactsBackgroundGetter task)
	{
		ContentResolver r = TiApplication.getInstance().getContentResolver();
		// Keyed by contact id. Each value is a KrollDict with name, photo, a phones list and,
		// unless only phones are wanted, an emails list.
		final KrollDict contactsList = new KrollDict();
		String[] PROJECTION;
		// PHOTO_URI exists only from Honeycomb, so older versions leave it out of the projection,
		// and column 2 is read only where it exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PROJECTION = new String[] {
					Contacts._ID, 
					Contacts.DISPLAY_NAME,
					Contacts.PHOTO_URI,
			};
		}
		else {
			PROJECTION = new String[] {
					Contacts._ID, 
					Contacts.DISPLAY_NAME,
			};
		}
		String selection = null;
		String[] selectionArgs = null;
		// support query argument
		if (query != null && (query instanceof String)) {
			// A non-blank string query becomes a LIKE filter that matches anywhere in the name;
			// for example " ann " is trimmed and bound as %ann%. A blank or non-string query lists
			// every contact.
			query = ((String)query).trim();
			if (((String)query).length() == 0) {
				Logger.dbg("getContacts - get all contacts");
			}
			else {
				Logger.dbg("getContacts - " + query);
				selection = Contacts.DISPLAY_NAME + " LIKE ?";
				selectionArgs = new String[]{ "%" + query + "%" };
			}
		}
		else {
			Logger.dbg("getContacts - get all contacts");
		}
		boolean bOnlyPhones = false;
		if (onlyPhones != null && (onlyPhones instanceof Boolean)) {
			bOnlyPhones = onlyPhones;
			if (bOnlyPhones) {
				Logger.dbg("getContacts - get only contacts with phone numbers");
				// The phone filter is joined with AND when a name filter exists, giving
				// DISPLAY_NAME LIKE ? AND HAS_PHONE_NUMBER != 0. On its own it is only the
				// HAS_PHONE_NUMBER part.
				if (selection != null) {
					selection += " AND ";
				}
				else {
					selection = "";
				}
				selection += Contacts.HAS_PHONE_NUMBER + " != 0";
			}
		}
		Cursor contacts = r.query(Contacts.CONTENT_URI, PROJECTION, selection, selectionArgs, null);
		// Cancellation is checked between every stage and inside each loop, and a cancelled run
		// closes its open cursor and returns null right away instead of building the list.
		if (task != null && task.isCancelled()) {
			if (contacts != null) {
				contacts.close();
			}
			return null;
		}
		// A null cursor is retried once after a garbage-collection hint. A second null makes the
		// whole call return null.
		if (contacts == null) {
			KrollRuntime.suggestGC();
			System.gc();
			contacts = r.query(Contacts.CONTENT_URI, PROJECTION, selection, selectionArgs, null);
			if (contacts == null) {
				Logger.warn("getContacts - query returned null");
				return null;
			}
			if (task != null && task.isCancelled()) {
				contacts.close();
				return null;
			}
		}
		
		while (contacts.moveToNext()) {
			// Column indexes follow the projection order: 0 is the id, 1 the display name, 2 the
			// photo URI.
			String id = contacts.getString(0);
			String name = contacts.getString(1);
			final String photo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				photo = contacts.getString(2);
			}
			else {
				photo = null;
			}
			// Rows without an id or a name are dropped, so every entry that reaches the sort has a
			// non-null name.
			if (name != null && id != null) { 
				final KrollDict d = new KrollDict();
				d.put("name", name);
				d.put("photo", photo != null ? photo : "");
				d.put("phones", new ArrayList<String>(4));
				if (!bOnlyPhones) {
					d.put("emails", new ArrayList<String>(4));
				}
				contactsList.put(id, d);
				if (task != null && task.isCancelled()) {
					contacts.close();
					return null;
				}
			}
		}
		contacts.close();
		final String[] PHONES_PROJECTION = new String[] {
			Phone.CONTACT_ID,
			Phone.NUMBER,
		};
		// Phone numbers are read in one pass over all phone rows and attached to the matching
		// contact. Rows for contacts not in the map are skipped, and a contact with several
		// numbers gets them in cursor order.
		final Cursor phones = r.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		if (task != null && task.isCancelled()) {
			phones.close();
			return null;
		}
		// keySet is a live view of contactsList, used as a quick membership test in both the phone
		// pass and the email pass.
		final Set<String> idSet = contactsList.keySet();
		while (phones.moveToNext()) {
			String id = phones.getString(0);
			if (idSet.contains(id)) {
				KrollDict d = (KrollDict)contactsList.get(id);
				ArrayList<String> phonesList = (ArrayList<String>)d.get("phones");
				String number = phones.getString(1);
				phonesList.add(number);
				if (task != null && task.isCancelled()) {
					phones.close();
					return null;
				}
			}
		}
		phones.close();
		// Emails are read only when phone-only mode is off, which matches where the emails lists
		// were created above.
		if (!bOnlyPhones) {
			final String[] EMAIL_PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.DATA,
			};
			final Cursor emails = r.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, null, null, null);
			if (task != null && task.isCancelled()) {
				emails.close();
				return null;
			}
			while (emails.moveToNext()) {
				String id = emails.getString(0);
				if (idSet.contains(id)) {
					KrollDict d = (KrollDict)contactsList.get(id);
					ArrayList<String> emailsList = (ArrayList<String>)d.get("emails");
					String email = emails.getString(1);
					emailsList.add(email);
					if (task != null && task.isCancelled()) {
						emails.close();
						return null;
					}
				}
			}
			emails.close();
		}
		// Each contact becomes [name, photo URI or empty string, phones array, emails array]. A
		// missing list becomes an empty array.
		final ArrayList<Object[]> arr = new ArrayList(contactsList.size());
		for (Object oval : contactsList.values()) {
			KrollDict d = (KrollDict)oval;
			final String name = d.getString("name");
			final String photo = d.getString("photo");
			final ArrayList<String> phoneList = (ArrayList<String>)d.get("phones");
			final ArrayList<String> emailList = (ArrayList<String>)d.get("emails");
			// Allow contacts with no number as they may come up as search results (query argument)
			if (phoneList == null && emailList == null) {
				continue;
			}
			final Object[] detail = new Object[] {
				name,
				photo,
				phoneList != null ? phoneList.toArray(new String[phoneList.size()]) : new String[0],
				emailList != null ? emailList.toArray(new String[emailList.size()]) : new String[0],
			};
			arr.add(detail);
		}
		if (task != null && task.isCancelled()) {
			return null;
		}
		// Sorting uses String.compareTo, which is case-sensitive and compares UTF-16 code units,
		// so "Zoe" sorts before "adam".
		class CustomComparator implements Comparator<Object[]> {
		    @Override
		    public int compare(Object[] o1, Object[] o2) {
		      String ss1 = (String)o1[0];
		      String ss2 = (String)o2[0];
		      return ss1.compareTo(ss2);
		    }
		}
		Collections.sort(arr, new CustomComparator());
		return arr.toArray(new Object[arr.size()]);
	}
	
	/**
	 * Returns names of contacts by their phone numbers.
	 *
	 * @param Object array or string
	 */
	@Kroll.method
	public String[] getContactsByPhone(Object arg)
	{
		String[] names = null;
		String[] phones = null;

		if (arg == null) {
			Logger.warn("getContactsByPhone - null argument");
		}
		else {
			// Accepts one String, a String array, an Object array whose non-null non-strings are
			// converted with toString, or a List. Any other type returns null.
			if (arg instanceof String) {
				phones = new String[] { (String)arg };
			}
			else if (arg instanceof String[]) {
				phones = (String[])(arg);
			}
			else if (arg instanceof Object[]) {
				Object[] arr = (Object[])(arg);
				phones = new String[arr.length];
				for (int i = 0; i < arr.length; i++) {
					if (arr[i] == null || arr[i] instanceof String) {
						phones[i] = (String)arr[i];
					}
					else {
						phones[i] = arr[i].toString();
					}
				}
			}
			else if (arg instanceof List<?>) {
				List<?> list = (List<?>)(arg);
				phones = list.toArray(new String[list.size()]);
			}
			else {
				Logger.warn("getContactsByPhone - invalid argument: " + arg.getClass().getName());
				return names;
			}
			
			final ContentResolver r = TiApplication.getInstance().getContentResolver();
			final String[] PHONE_LOOKUP_PROJECTION = new String[] { PhoneLookup.DISPLAY_NAME };
			
			// names has one slot per input number, in the same order. A number with no matching
			// contact, or whose lookup cursor is null, maps to itself.
			names = new String[phones.length];
			for (int i = 0; i < phones.length; i++) {
				// The number is URI-encoded into the filter path so characters such as + and #
				// survive. Only the first matching row's display name is used.
				final Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phones[i]));
				final Cursor cursor = r.query(contactUri, PHONE_LOOKUP_PROJECTION, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						names[i] = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
						Logger.dbg("getContactsByPhone: found " + phones[i] + " - " + names[i]);
					}
					else {
						names[i] = phones[i];
						Logger.dbg("getContactsByPhone: not found " + phones[i]);
					}
					cursor.close();
				}
				else {
					names[i] = phones[i];
					Logger.dbg("getContactsByPhone: query failed " + phones[i]);
				}
			}
		}
		return names;
	}
	
	/**
	 * Starts an Android Activity to pick an image from a gallery as run and returns results via the callback function.
	 * @param callback<br/>
	 * - success - boolean, true for success
	 * - image - image blob, only success
	 * - path - String, file URI, only success
	 */
	@Kroll.method
	public void pickImageFromGallery(final KrollFunction callback)
	{
		// Without a callback nothing is launched, since the result would have nowhere to go.
		if (callback == null) {
			Logger.warn("pick image result - no callback");
		}
		else {
			final TiApplication app = TiApplication.getInstance();
			if (app == null) {
				Logger.err("pickImageFromGallery - no application context");
			}
			else {
				final TiActivitySupport support = (TiActivitySupport)app.getCurrentActivity();
				if (support == null) {
					Logger.err("pickImageFromGallery - no activity");
				}
				else {
					Logger.dbg("pickImageFromGallery - start image chooser");
					final Intent intent = new Intent(Intent.ACTION_PICK,
				                   android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					// The picker starts only if some app handles ACTION_PICK on external images.
					// Otherwise the method returns and the callback is never called.
					if (intent.resolveActivity(app.getPackageManager()) != null) {
						support.launchActivityForResult(intent, REQUEST_CODE_PICK_IMAGE, new TiActivityResultHandler() {
							@Override
							public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
								// Results for any other request code are ignored, and the callback
								// is not called.
								if (requestCode != REQUEST_CODE_PICK_IMAGE) {
									Logger.warn("start activity result - completed with unknown request: " + requestCode);
									return;
								}
								final KrollDict pdata = new KrollDict();
								Uri uri = (data != null? data.getData() : null);
								// A missing data URI is reported as a failure before the result
								// code is checked.
								if (uri == null) {
									Logger.err("pick image result - failed to get image URI");
									pdata.put("success", false);
									callback.callAsync(getKrollObject(), pdata);
								}
								else if (resultCode == Activity.RESULT_OK) {
									String path = getImagePathFromUri(uri);
									if (path == null) {
										Logger.err("pick image result - failed to get a path from URI: " + uri.toString());
										pdata.put("success", false);
										callback.callAsync(getKrollObject(), pdata);
										return;
									}
									if (path.startsWith("/0/https://") || path.startsWith("/0/http://")) {
										// remote image: copy the stream to a temporary file
										File tmpFile = loadBitmapFromStream(uri);
										if (tmpFile != null) {
											path = tmpFile.getAbsolutePath();
										}
									}
									Logger.dbg("pick image result - image URI: " + uri.toString() + " -> " + path);
									// Decodes with a sample size based on a 1024-pixel bound, then
									// applies the EXIF orientation. A missing or unreadable EXIF
									// block leaves the orientation normal.
									Bitmap bmp = loadResizedBitmap(path, 1024);
									if (bmp != null) {
										int imgOrientation = ExifInterface.ORIENTATION_NORMAL;
										try {
											final ExifInterface exif = new ExifInterface(path);
											imgOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
										}
										catch (final IOException e) {
											Logger.dbg("onResult() - no exif for image");
										}
										final TiBlob blob = exifyBitmapOrientation(bmp, imgOrientation);
										Logger.dbg("pick image result - bitmap: " + bmp.getWidth() + "x" + bmp.getHeight() + ", orientation: " + imgOrientation + " - " + path);
										pdata.put("success", true);
										pdata.put("image", blob);
										pdata.put("path", filepathToUri(path).toString());
									}
									else {
										Logger.warn("pick image result - failed ot load image: " + path);
										pdata.put("success", false);
									}
									callback.callAsync(getKrollObject(), pdata);
								}
								else {
									Logger.warn("pick image result - failed with code: " + resultCode);
									pdata.put("success", false);
									callback.callAsync(getKrollObject(), pdata);
								}
							}
							@Override
							public void onError(Activity activity, int requestCode, Exception e) {
								final KrollDict pdata = new KrollDict();
								Logger.warn("pick image result - error: " + e.getMessage());
								pdata.put("success", false);
								callback.callAsync(getKrollObject(), pdata);
							}
						});
					};
				}
			}
		}
	}

	/**
	 * Queries the MediaStore DATA column for the URI, which holds a file path. A query failure or
	 * a null value falls back to the URI's own path component.
	 */
	private String getImagePathFromUri(Uri uri) {
		String result = null;
		if (uri == null) {
			Logger.warn("getImagePathFromUri - no uri");
		}
		else {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null) {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        cursor.moveToFirst();
			        result = cursor.getString(column_index);
			        cursor.close();
				}
			}
			catch (final Throwable e) {
				Logger.err("getImagePathFromUri - query failed: " + uri.toString() + " - " + e.getMessage(), e);
				if (cursor != null) {
					cursor.close();
				}
			}
			if (result == null) {
				// Plain guess by dropping the protocol
				result = uri.getPath();
			}
		}
		return result;
	}
	
	private Uri filepathToUri(String filepath) {
		File file = new File(filepath);
		return Uri.fromFile(file);
	}

	/**
	 * Reads the image bounds without allocating pixels, then decodes with an integer inSampleSize
	 * taken from the shorter side, and only when both sides exceed maxDim. 3000x2000 with maxDim
	 * 1024 gives round(2000/1024) = 2 and decodes about 1500x1000, while 3000x800 stays at factor
	 * 1. Returns null for a non-image or when memory runs out.
	 */
	private Bitmap loadResizedBitmap(String filePath, int maxDim)
	{		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		Bitmap bmp = null;
			
		BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
			
		// A width or height of 0 or less after the bounds pass means the file could not be read as
		// an image.
		if (bmpFactoryOptions.outWidth > 0 && bmpFactoryOptions.outHeight > 0) {
			int resizeFactor = 1;
			if (bmpFactoryOptions.outWidth > maxDim && bmpFactoryOptions.outHeight > maxDim) {
				resizeFactor = (int) Math.round(bmpFactoryOptions.outWidth < bmpFactoryOptions.outHeight ? (double) bmpFactoryOptions.outWidth / maxDim : (double) bmpFactoryOptions.outHeight / maxDim);
			}
			Logger.dbg("loadResizedBitmap - set resize factor to: " + resizeFactor);
				
			bmpFactoryOptions.inJustDecodeBounds = false;
			// BitmapFactory rounds inSampleSize down to a power of two, so a factor of 3 decodes
			// at one half.
			bmpFactoryOptions.inSampleSize = resizeFactor;
			try {
				bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
			}
			catch(OutOfMemoryError e) {
				Logger.err("loadResizedBitmap - out of memory", e);
				bmp = null;
			}
		}
		else {
			Logger.dbg("loadResizedBitmap - file is not an image: " + filePath);
		}
			
		return bmp;
	}
	
	/**
	 * Copies the content at uri into a new temp file in 8 KiB chunks and returns that file.
	 * Returns null if the stream cannot be opened or the copy fails, and deletes the partial file
	 * on an I/O error.
	 */
	private File loadBitmapFromStream(Uri uri) {
		final Context ctx = TiApplication.getInstance().getApplicationContext();
		File outfile = null;
		BufferedInputStream instream = null;
		OutputStream outfstream = null;
		try {
			// On KitKat and later the content is opened through a read-only file descriptor, whose
			// AutoCloseInputStream closes the descriptor along with the stream.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				final ParcelFileDescriptor parcelFd = ctx.getContentResolver().openFileDescriptor(uri, "r");
				instream = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(parcelFd));
			}
			else {
				instream = new BufferedInputStream(ctx.getContentResolver().openInputStream(uri));
			}
			if (instream != null) {
				try {
					outfile = File.createTempFile("hop_tmp_picker", ".tmp");
					outfstream = new BufferedOutputStream(new FileOutputStream(outfile));
					final byte[] buf = new byte[8192];
					int count;
					while (true) {
						count = instream.read(buf);
						// The loop ends on the first read that yields no bytes, which for a
						// non-empty buffer means end of stream.
						if (count > 0) {
							outfstream.write(buf, 0, count);
						}
						else {
							break;
						}
					}
					Logger.dbg("loadBitmapFromStream() - file downloaded - " + outfile.getAbsolutePath());
				}
				catch (IOException e) {
					Logger.err("loadBitmapFromStream() - failed to create temporary file - " + e.getMessage(), e);
					if (outfile != null) {
						outfile.delete();
						outfile = null;
					}
				}
				finally {
					if (outfstream != null) {
						try { outfstream.close(); } catch (IOException e) {};
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			Logger.err("loadBitmapFromStream() - failed to open stream: " + uri.toString(), e);
		}
		finally {
			if (instream != null) {
				try { instream.close(); } catch (IOException e) {};
			}
		}
		return outfile;
	}
	
	/**
	 * Maps the EXIF orientation to a rotation and a flip flag, relying on case fallthrough.
	 * FLIP_VERTICAL sets the flag and falls into ROTATE_180, giving 180 with flip; TRANSPOSE gives
	 * 90 with flip, TRANSVERSE 270 with flip, and FLIP_HORIZONTAL flip with rotation 0. UNDEFINED
	 * and NORMAL return the bitmap unchanged.
	 */
	private TiBlob exifyBitmapOrientation(final Bitmap bmp, int imgOrientation) {
		TiBlob blob;
		if (imgOrientation == ExifInterface.ORIENTATION_UNDEFINED || imgOrientation == ExifInterface.ORIENTATION_NORMAL) {
			blob = TiBlob.blobFromImage(bmp);
		}
		else {
    		int rotation = 0;
        	boolean bflip = false;
        	switch (imgOrientation) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					bflip = true;
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					bflip = true;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					bflip = true;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					bflip = true;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
        	blob = rotateAndFlipBitmap(bmp, rotation, bflip);
		}
		return blob;
	}
	
	/**
	 * Draws a new bitmap through a Matrix rotated by the given degrees; createBitmap sizes the
	 * output to the turned bounds, so a 90-degree turn of 400x300 yields 300x400. If creating it
	 * throws, for example on low memory, the original bitmap is returned, so a blob is always
	 * produced.
	 */
	private TiBlob rotateAndFlipBitmap(final Bitmap bmp, final int rotation, final boolean flip) {
		TiBlob blob;
		if (rotation == 0 && !flip) {
			blob = TiBlob.blobFromImage(bmp);
		}
		else {
			Bitmap newbmp = null;
			String logline = "image orientation -";
			boolean bflip = false; // TODO: handle image flipping
			Matrix matrix = new Matrix();
			if (rotation != 0) {
				matrix.postRotate(rotation);
				logline += " rotate: " + rotation;
			}
			if (bflip) {
				matrix.setScale(-1, 1);
				logline += rotation != 0 ? " and flip" : " flip";
			}
			Logger.dbg(logline);
			try {
				newbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
			}
			catch (Throwable e) {
				Logger.err("Failed to rotate image - " + e.getMessage(), e);
			}
			if (newbmp != null) {
				blob = TiBlob.blobFromImage(newbmp);
			}
			else {
				blob = TiBlob.blobFromImage(bmp);
			}
		}
		return blob;
	}
	
	/**
	 * Copies a file to public images directory.
	 */
	@Kroll.method
	public void copyFile(String targetDir, TiFileProxy file, final KrollFunction callback)
	{
		// Runs on the thread pool like getContactsBackground. The task holds the module and
		// callback only weakly and reports through the callback when it finishes.
		final BackgroundCopyFile copyTask = new BackgroundCopyFile(targetDir, file, this, callback);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		}
		else {
			copyTask.execute();
		}
	}
	
	/**
	 * Formats a JavaScript error into title, location, message and source lines, e.g. "In
	 * app.js:12,4", and passes it to SendLogActivity.sendApplicationLog. Without an application
	 * instance the text is only logged and the log flushed.
	 */
	public static class HopaExceptionHandler implements KrollExceptionHandler
	{
		@Override
		public void handleException(KrollExceptionHandler.ExceptionMessage error)
		{
			// format exception message
            final StringBuilder buffer = new StringBuilder();
            buffer.append(error.title).append("\n");
            buffer.append("In ").append(error.sourceName).append(":").append(error.line);
            buffer.append(",").append(error.lineOffset).append("\n");
            buffer.append("Message: ").append(error.message).append("\n");
            buffer.append("Source: ").append(error.lineSource);
            final String desc = buffer.toString();
            
            // attempt app resend
            final TiApplication app = TiApplication.getInstance();
            if (app == null) {
            	Logger.err(desc);
            	LogFileCollector.flush();
            }
            else {
            	SendLogActivity.sendApplicationLog(app.getApplicationContext(), desc, null);
            }
		}
	}
	
	/*
	 * AsyncTask for copying a file to public directory
	 */
	private static class BackgroundCopyFile extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Weak references let the module and callback be collected while a copy is still running;
		 * results are delivered only if both are still alive.
		 */
		private WeakReference<KrollModule> _module;
		private WeakReference<KrollFunction> _callback;
		private String _targetDir;
		private TiFileProxy _file;
		private File _outputFile; // keep this to clean up on error
		
		public BackgroundCopyFile(String targetDir, TiFileProxy file, KrollModule module, KrollFunction callback)
		{
			_module = new WeakReference<KrollModule>(module);
			_callback = new WeakReference<KrollFunction>(callback);
			// A null target directory falls back to a fixed default folder name.
			if (targetDir == null) {
				_targetDir = "QUICKIE";
			}
			else {
				_targetDir = targetDir;
			}
			
			_file = file;
		}
		
		@Override
		protected Void doInBackground(Void... args) 
		{		
			// The folder is created beside the public Pictures directory, under its parent; a
			// parent of /storage/emulated/0 and targetDir Foo give /storage/emulated/0/Foo. mkdir
			// creates only that last level and does nothing if the folder exists.
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent() + File.separator + _targetDir;
			File directory = new File(path);
			directory.mkdir();
			Logger.dbg("BackgroundCopyFile start: "+_file.getNativePath()+" -> "+path+File.separator+_file.getName());
			
			String outputPath = "";
			try {
				outputPath = path + File.separator + _file.getName();
				_outputFile = new File(outputPath);
				// createNewFile leaves an existing file in place, and the stream below opens it
				// without append, so old contents are replaced.
				_outputFile.createNewFile();
			} catch (IOException e) {
				failedCopy("failed to create file: " + outputPath, e);
				return null;
			}
			
			boolean isOk = false;
			Exception ex = null;
			InputStream is = null;
			OutputStream os = null;
			try
			{ 
				is = _file.getInputStream();
				// A null input stream is turned into a RuntimeException so it takes the same
				// failure path as copy errors.
				if (is == null) {
					throw new RuntimeException("failed to get input stream for: " + _file.getNativePath());
				}
				os = new FileOutputStream(_outputFile, false /*don't append*/);
				byte buf[] = new byte[8096];
				int len;
				is = new BufferedInputStream(is);
				os = new BufferedOutputStream(os);
				// Copies in 8096-byte chunks until read returns -1.
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				isOk = true;
			}
			catch(java.io.IOException e) {
				ex = e;
			}
			catch(java.lang.RuntimeException e) {
				ex = e;
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// do nothing
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						// a failed final flush leaves the file truncated
						isOk = false;
						ex = e;
					}
				}
				if (!isOk) {
					if (ex != null) {
						// Only an exception of exactly the IOException class gets the copy-failure
						// message. Subclasses such as FileNotFoundException, and runtime errors,
						// are reported with the generic error prefix.
						if (ex.getClass().equals(IOException.class)) {
							failedCopy("failed to copy file", ex);
						}
						else {
							failedCopy("error: ", ex);
						}
					}
					else {
						failedCopy("copy error", null);
					}
					return null;
				}
			}
				
			//-----------------------------------------------------------------------
			Uri uri = Uri.fromFile(_outputFile);
			
			// Asks the media scanner to add the new file to the media database so media apps can
			// list it.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(uri);
			TiApplication app = TiApplication.getInstance();
			if (app == null) {
				Logger.dbg("no application context, can't update media scanner");
			}
			else {
				app.sendBroadcast(mediaScanIntent);
			}
			
			Logger.dbg("BackgroundCopyFile - finished");
			// The copy succeeded. JavaScript gets the file URI and the plain path, but only if
			// both the module and the callback are still reachable.
			KrollModule module = _module.get();
			KrollFunction callback = _callback.get();
			if (module != null && callback != null) {
				final KrollDict data = new KrollDict();
				data.put("success", true);
				data.put("uri", uri.toString());
				data.put("path", outputPath);
				callback.callAsync(module.getKrollObject(), data);
			}
			return null;
		}
		
		/**
		 * Deletes any output file that was created, so a failed copy leaves no partial file. It
		 * then reports success false with the message, extended by the exception text when there
		 * is one, e.g. "failed to copy file, error: No space left".
		 */
		protected void failedCopy(String errMessage, Exception ex) {
			final KrollDict data = new KrollDict();
			if (ex != null) {
				errMessage += ", error: " + ex.getMessage();
			}
			Logger.err("BackgroundCopyFile - " + errMessage, ex);
			if (_outputFile != null) {
				_outputFile.delete();
			}
			data.put("error", errMessage);
			data.put("success", false);
			KrollModule module = _module.get();
			KrollFunction callback = _callback.get();
			if (module != null && callback != null) {
				callback.callAsync(module.getKrollObject(), data);
			}
		}
	}
	
	private static class ContactsBackgroundGetter extends AsyncTask<Void, Void, Object[]>
	{		
		/**
		 * Weak references keep a finished or replaced load from holding the module and the
		 * JavaScript callback alive.
		 */
		private WeakReference<HopContactsModule> _module;
		private WeakReference<KrollFunction> _callback;
		private Object _query;
		private Boolean _onlyPhones;
		
		public ContactsBackgroundGetter(HopContactsModule module, KrollFunction callback, Object query, Boolean onlyPhones)
		{
			_module = new WeakReference<HopContactsModule>(module);
			_callback = new WeakReference<KrollFunction>(callback);
			_query = query;
			_onlyPhones = onlyPhones;
		}

		@Override
		protected Object[] doInBackground(Void... arg0)
		{
			Logger.dbg("ContactsBackgroundGetter - start " + _query);
			// Passing itself lets execGetContacts poll isCancelled between stages. A null result
			// means the run was cancelled or a contacts query returned null.
			return HopContactsModule.execGetContacts(_query, _onlyPhones, this);
		}
		
		@Override
		protected void onPostExecute(Object[] contacts)
		{
			// Runs on the main thread. It reports the result and clears the module's task field
			// under the same lock getContactsBackground uses. The query goes back with the
			// contacts, which may be null.
			HopContactsModule module = _module.get();
			KrollFunction callback = _callback.get();
			if (module != null && callback != null) {
				synchronized(module._backgroundGetterSync) {
					Logger.dbg("ContactsBackgroundGetter - finished " + _query);
					KrollDict pdata = new KrollDict();
					pdata.put("contacts", contacts);
					pdata.put("query", _query);
					callback.callAsync(module.getKrollObject(), new Object[]{pdata});
					module._backgroundGetterTask = null;
				}
			}
		}
		
		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, so a replaced load only logs
		 * and reports nothing to JavaScript.
		 */
		@Override
		protected void onCancelled(Object[] contacts) {
			Logger.dbg("ContactsBackgroundGetter - cancelled " + _query);
		}
		
	};
	
	/*
	 * AsyncTask for playing a sound resource
	 */
	public static class DbPlaySoundTask extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * A path or URI string for the sound; doInBackground may rewrite it once before use.
		 */
		private String _sound;
		/**
		 * An AudioManager stream type, passed to setAudioStreamType.
		 */
		private int _stream;
		DbPlaySoundTask(String sound, int stream)
		{
			_sound = sound;
			_stream = stream;
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try {
				final TiApplication app = TiApplication.getInstance();
				if (app == null) {
					Logger.err("playSound - no application context");
				}
				else {
					MediaPlayer player = new MediaPlayer();
					int soundRes = 0;
					// Paths under /res/sounds/ are mapped into the asset folder; for example
					// /res/sounds/ding.mp3 becomes Resources/res/sounds/ding.mp3.
					if (_sound.startsWith("/res/sounds/")) {
						_sound = "Resources" + _sound;
					}
					if (_sound.charAt(0) != '/' && !_sound.startsWith("file://")) {
						Logger.dbg("playSound - play sound asset: " + _sound);
					}
					else {
						Logger.dbg("playSound - play sound file: " + _sound);
					}
					boolean bLoaded = false;
					try {
						// With soundRes at 0, the sound is opened from the app assets. The offset
						// and length locate it inside the packed file, and the descriptor can be
						// closed once the player has its data source.
						final AssetFileDescriptor afd = soundRes != 0 ? 
								app.getResources().openRawResourceFd(soundRes) : 
								app.getAssets().openFd(_sound);
						try {
							player.reset();
						} catch (final Throwable t) { }
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						bLoaded = true;
					}
					catch (FileNotFoundException e) {
						Logger.warn("playSound - file not found: " + _sound + ", " + e.getMessage());
					}
					catch (IOException e) {
						Logger.warn("playSound - I/O exception: " + _sound + ", " + e.getMessage());
					} 
					if (!bLoaded) {
						player.setDataSource(app, Uri.parse(_sound));
					}
					player.setLooping(false);
					player.setAudioStreamType(_stream);
					// Both listeners release the player, so each MediaPlayer is freed after it
					// finishes or fails; the task itself returns right after start.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer player, int what, int extra) {
							Logger.warn("playSound - play sound failed: " + _sound + " - " + what + ", " + extra);
							player.release();
							return true; // true = handled, don't call onCompletionListener
						}
					});
					try {
						// prepare runs synchronously on this background thread. start is still
						// attempted in finally when prepare throws, and any other exception ends
						// in the outer catch.
						player.prepare();
					}
					catch(final IllegalStateException e) {
						Logger.warn("play sound start illegal state exception: " + _sound + " - " + e.getMessage());
					}
					finally {
						try {
							Logger.dbg("playSound - play sound start");
							player.start();
						}
						catch(final IllegalStateException e) {
							Logger.warn("play sound start illegal state exception: " + _sound + " - " + e.getMessage());
						}
					}
				}
			}
			catch (final Throwable t) {
				Logger.warn("Failed to play notification sound, exception: " + _sound + " - " + t.getMessage() + " (" + t.getClass().getName() + ")"); 
			}
			return null;
		}
	}
	
	/**
	 * Play a ringing notification sound with given notification stream audio mode
	 * 
	 * @param String sound (path) / "/res/X" is mapped to Resources/x
	 * @param Integer (optional) - default is AudioManager.STREAM_MUSIC
	 * 
	 */
	@Kroll.method
	public void playSound(String sound, Integer stream)
	{
		final TiApplication app = TiApplication.getInstance();
		if (app == null) {
			Logger.err("playSound - no application context");
		}
		else {
			final AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
			// The sound plays only when the ringer mode is normal. In any other mode the call
			// returns without any effect.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				// The stream defaults to STREAM_MUSIC when none is given. execute() uses
				// AsyncTask's default executor for the playback task.
				final DbPlaySoundTask soundTask = new DbPlaySoundTask(sound, stream != null ? stream : AudioManager.STREAM_MUSIC);
				soundTask.execute();
			}
		}
	}
}
