/*
 * Exposes push messaging, launcher badges, notification handling, screen helpers and in-app
 * billing to a Titanium script layer as a Kroll module. Registration runs on a background task
 * with exponential backoff and stores the id, app version and date in private preferences. Results
 * reach script through static callbacks set by registerForPushNotifications. Incoming push intents
 * go through handleGcmIntent: a foreground app gets the payload directly; otherwise a notification
 * is built, and tapping it loops back through a broadcast that saves the payload for
 * getNotificationData and relaunches the app. Calls that touch the UI forward themselves to the
 * main thread through a Handler when invoked from another thread.
 */
package net.evdevik.gcmjs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.getquickie.billing.HopIab;
import com.getquickie.billing.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiRHelper;
import org.json.JSONException;
import org.json.JSONObject;

@Kroll.module(name="Gcmjs", id="net.evdevik.gcmjs")
public class GcmjsModule extends KrollModule{ 
	
	private static final String TAG = "[Q-GCM]";
	
	/**
	 * logd logs at verbose level, not debug, and every helper puts the tag both in the log tag and
	 * at the start of the message text.
	 */
	public static void logd(String line) {
		Log.v(TAG, TAG + " " + line);
	}
	public static void logw(String line) {
		Log.w(TAG, TAG + " " + line);
	}
	public static void logw(String line, Throwable t) {
		Log.w(TAG, TAG + " " + line, t);
	}
	public static void loge(String line) {
		Log.e(TAG, TAG + " " + line);
	}
	public static void loge(String line, Throwable t) {
		Log.e(TAG, TAG + " " + line, t);
	}
	
	private static final String EVENT_PROPERTY_DEVICE_TOKEN = "deviceToken";
	private static final String EVENT_PROPERTY_ERROR = "error";

    /**
     * Public and non-final; it is the app-property key that RegisterGcmTask reads for the sender
     * id.
     */
    public static String PROPERTY_SENDER_ID = "GCM_sender_id";
	private static final String PROPERTY_ON_SUCCESS = "success";
	private static final String PROPERTY_ON_ERROR = "error";
	/**
	 * Keys read from the options map in handleRegisterForPushNotifications; the message callback
	 * is read under "callback", and the state key is reused as the field name in state-change
	 * events.
	 */
	private static final String PROPERTY_ON_MESSAGE = "callback";
	private static final String PROPERTY_ON_DATA = "data";
	private static final String PROPERTY_ON_STATE = "state";
	
	/**
	 * Request code passed to the Play Services resolution dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 676;
	/**
	 * Tickers longer than this many characters are cut at the next word boundary in
	 * showNotification.
	 */
	private static final int NOTIFICATION_TICKER_TRIM = 80;
	
	/**
	 * Keys inside the private preferences file from getGcmPreferences: registration id,
	 * versionCode at registration, last tapped notification payload and its store time, and the
	 * yyyy-MM-dd date of the last stored registration.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_NOTIF_DATA = "notification_data";
	private static final String PROPERTY_NOTIF_TIME = "notification_time";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_LAST_REGISTER = "latestRegistration";
	/**
	 * Minimum gap in milliseconds between notification sounds, enforced in getNotificationSound.
	 */
	private static final long NOTIFICATION_INTERVAL_MS = 2000;
	/**
	 * Cached large-icon size in pixels; zero means it has not been read yet.
	 */
	private static int _s_largeIconSize = 0;
	
	/**
	 * Zero-size overlay view that exists only between touchTracking(true) and
	 * touchTracking(false).
	 */
	private View _outsideEventCatcherView = null;
	
	//outside callbacks
	private static KrollFunction onSuccessCallback = null;
	private static KrollFunction onErrorCallback = null;
	private static KrollFunction onMessageCallback = null;
	private static KrollFunction onDataCallback = null;
	private static KrollFunction onStateCallback = null;

	//do not play notification sounds too often
	private static long _s_lastNotificationTime = 0;
	
	//do not attempt too often in the background
	private static long _s_last_registration_time = 0;
	
	/**
	 * Launcher badge probes. Each boolean starts true and is switched off for the rest of the
	 * process once its provider rejects a call. Each int starts at -1 (not yet probed) and then
	 * holds the number of activities that answer its broadcast; 0 disables that path.
	 */
	private static boolean _s_b_samsung = true;
	private static int _s_b_sony = -1;
	private static boolean _s_b_novaLauncher = true;
	private static int _s_b_apex = -1;
	/**
	 * Most recently constructed module. The static push and loopback handlers reach script through
	 * it, and it stays null until a module is created in this process.
	 */
	private static GcmjsModule _s_instance = null;
	/**
	 * Written by the overlay's touch listener and returned by getTouchTimestamp.
	 */
	private long _lastTouchTime = 0;

	/**
	 * Script-supplied data; _s_pendingData marks it for delivery to the data callback on the next
	 * resume.
	 */
	private static HashMap<String, Object> _s_data = null;
	private static boolean _s_pendingData = false;
	// Is the app running?
  	private static AppStateListener _s_appStateListener = null;
	
	//internal actions
	private static final int MSG_REGISTER_GCM = 7470;
	/**
	 * Handler message codes. Each matches a case in _handler and a public method that forwards
	 * itself there when called off the UI thread.
	 */
	private static final int MSG_CANCEL_NOTIF = 7472;
	private static final int MSG_BLOCK_SCREENSHOT = 7473;
	private static final int MSG_PURCHASE = 7474;
	private static final int MSG_SET_BADGE = 3471;

	public static GcmjsModule getInstance(){
		return _s_instance;
	}
	
	/**
	 * Each new module drops all script callbacks and becomes the static instance, so callbacks
	 * must be registered again on it. The activity transition listener is added only once per
	 * process.
	 */
	public GcmjsModule() {
		super();

		onSuccessCallback = onErrorCallback = onMessageCallback = onDataCallback = onStateCallback = null;
		_s_instance = this;
	    // Init who's running listener
	    if (_s_appStateListener == null) {
	      _s_appStateListener = new AppStateListener();
          TiApplication.addActivityTransitionListener(_s_appStateListener);
	    }
	}
	
	/**
	 * Releases the billing helper if one is still held; _iab itself is not set to null here.
	 */
	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
		if( _iab != null ){
			_iab.cleanup();
		}
	}
	
	/**
	 * Re-checks Play Services on every resume, which can show the resolution dialog or finish the
	 * activity.
	 */
	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		checkPlayServices();
	}
	
	/**
	 * Returns true only when Play Services report SUCCESS. A recoverable error shows the
	 * resolution dialog on the current activity; an unrecoverable one finishes the current
	 * activity. Both return false, so hasPlayServices, initIab and registration share these side
	 * effects.
	 */
	private boolean checkPlayServices() {
		TiApplication tiapp = TiApplication.getInstance();
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(tiapp);
	    boolean available;
	    if (resultCode != ConnectionResult.SUCCESS) {	    	
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	try{
	        		GooglePlayServicesUtil.getErrorDialog(resultCode, tiapp.getCurrentActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        	}catch(Throwable t){
					loge("Failed to open play services error dialog - " + t.getMessage(), t);
	        	}
	        } else {
				logw("Play services not installed");
	        	tiapp.getCurrentActivity().finish();
	        }
	        available = false;
	    }
	    else{
	    	available = true;
	    }
	    return available;
	}
	
	/**
	 * Compares the stored registration date with today's date, both formatted yyyy-MM-dd in the
	 * default time zone; an empty stored value never matches.
	 */
	private boolean isAlreadyRegisteredToday(Context context) {
	    String latest = getGcmPreferences(context).getString(PROPERTY_LAST_REGISTER, "");
		String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		return latest.equals(dateStr);
	}

	// return the previously stored GCM registration if it differs from the new one
	private String storeRegistrationId(Context context, String regId) {
	    // Writes the new id, the current versionCode and today's date in one commit. Example:
	    // stored "A" and new "B" returns "A"; stored "B" and new "B" returns null, as does an
	    // empty stored value.
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String res = null;
	    String prevRegistrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if( !prevRegistrationId.isEmpty() && !prevRegistrationId.equals(regId) ){
	    	res = prevRegistrationId;
	    }
	    int appVersion = getAppVersion(context);
	    logd("[REG] Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
		String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		editor.putString(PROPERTY_LAST_REGISTER, dateStr);
	    editor.commit();
	    return res;
	}

	/**
	 * Returns "" when no id is stored or when the versionCode saved with it differs from the
	 * current one, which forces a new registration after an update. A missing saved version reads
	 * as Integer.MIN_VALUE and so never matches.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
			logd("[REG] Registration not found");
	    	registrationId = "";
	    }
	    else {
		    // Check if app was updated; if so, it must clear the registration ID.
		    // Since the existing registration ID is not guaranteed to work with
		    // the new app version.
		    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    int currentVersion = getAppVersion(context);
		    if (registeredVersion != currentVersion) {
				logd("[REG] App version changed");
				registrationId = "";
		    }
	    }
	    return registrationId;
	}
	
	/**
	 * Returns the package versionCode, or 0 if the package cannot be found.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        loge("[REG] Could not get package name: " + e.getMessage());
	        return 0;
	    }
	}	

	private static SharedPreferences getGcmPreferences(Context context) {
	    return context.getSharedPreferences("quickie.notifications",
	            Context.MODE_PRIVATE);
	}	
	
	/**
	 * The result arrives later on the UI thread through fireSuccess or fireError.
	 */
	private void registerInBackground() {
		new RegisterGcmTask(this).execute(null, null, null);
   	 }
	
	/**
	 * Registers with GCM off the UI thread, retrying with doubling sleeps. It holds the module
	 * only weakly, so the task does not keep a discarded module alive.
	 */
	private static class RegisterGcmTask extends AsyncTask<Void, Void, Void> {
		private String _regid = null;
		/**
		 * With 11 retries and a 100 ms start, the sleep after each failed attempt runs 100, 200,
		 * ... 102400 ms, up to 204700 ms (about 3.4 minutes) in all.
		 */
		private int _retries = 11;
		private int _delay = 100;
		private WeakReference<GcmjsModule> _module;
		
		public RegisterGcmTask(GcmjsModule module){
			_module = new WeakReference<GcmjsModule>(module);
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			
			TiApplication tiapp = TiApplication.getInstance();
			if( tiapp == null ){
				loge("[REG] GCM register: [BG] no application");
				return null;
			}
			Context context = tiapp.getApplicationContext();
			if( context == null ){
				loge("[REG] GCM register: [BG] no application context");
				return null;
			}
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);				
			if( gcm == null ){
				loge("[REG] GCM register: [BG] no gcm instance");
				return null;
			}
			// An empty sender id is logged and a fixed literal is used in its place.
			String sendId = tiapp.getAppProperties().getString(PROPERTY_SENDER_ID, "");
			if( sendId.length() == 0 ){
				loge("[REG] GCM register: [BG] No GCM sender id in the application");
				sendId = "YOUR_GCM_SENDER_ID"; 
			}
			
			while( _retries > 0 ){
				try {
					_regid = gcm.register(sendId);
					// A null or empty id counts as a failed attempt and goes on to the sleep and
					// retry below.
					if( _regid == null || _regid.length() == 0 ){
						_regid = null;
						loge("[REG] GCM register: [BG] Failed to register device");
					} else {
						logd("[REG] GCM register: [BG] Device registered, registration ID=" + _regid);
						// The id is stored only if the module is still reachable; otherwise the
						// task still reports success but nothing is saved.
						GcmjsModule module = _module.get(); 
						String prevRegId = null;
						if( module != null ){
							prevRegId = module.storeRegistrationId(context, _regid);
						}
						if( prevRegId != null ){
							logd("[REG] GCM register: [BG] Push ID replaced, registration ID=" + _regid + ", previous ID=" + prevRegId);
						}
						// Success leaves the loop without sleeping.
						break;
					}
				} catch (IOException ex) {
					// If there is an error, retry.
					logw("[REG] GCM register: [BG] Error registering GCM, retry: " + ex.getMessage());
				}
				// Reached after a failed attempt or an IOException, including after the last
				// retry.
				SystemClock.sleep(_delay);
				_delay = _delay * 2;
				_retries--;
			}	
			return null;					
		}

		/**
		 * Runs on the UI thread. A non-null _regid means some attempt succeeded; nothing is
		 * reported if the module has been collected.
		 */
		@Override
		protected void onPostExecute(Void arg) {
			GcmjsModule module = _module.get();
			if( module != null ){
				if( _regid != null  ){
					logd("[REG] GCM register: fire success");
					module.fireSuccess(_regid);
				}
				else{
					logw("[REG] GCM register: fire failure");
					module.fireError("Failed to register");
				}
			}
		}
	}

	/**
	 * True only when the Kroll runtime is initialized and the app-state listener reports a resumed
	 * activity.
	 */
	public boolean isInFg(){
		return KrollRuntime.isInitialized() && AppStateListener.oneActivityIsResumed;
	}
	
	@Kroll.getProperty @Kroll.method public boolean getIsInForeground(){
		boolean isFg = isInFg();
		logd("getIsInForeground: application is in " + (isFg ? "foreground" : "background"));
		return isFg;
	}
	
	/**
	 * Returns the listener's appWasNotRunning flag unchanged.
	 */
	@Kroll.getProperty @Kroll.method public boolean getIsLauncherActivity(){
		return AppStateListener.appWasNotRunning;
	}
	
	/**
	 * Replaces the callback used by executeStateChangeActions; passing null stops state events.
	 */
	@Kroll.method @Kroll.setProperty public void registerStateChange(KrollFunction callback){
		onStateCallback = callback;
	}

	/**
	 * Sends the current activity's task to the background without finishing it, and does nothing
	 * when there is no current activity.
	 */
	@Kroll.method
	public void moveTaskToBack(){
		TiApplication app = TiApplication.getInstance();
		if( app == null ){
			loge("moveTaskToBack - no application context");
			return;
		}
		Activity activity = app.getCurrentActivity();
		if( activity != null ){
			logd("moveTaskToBack - move to back");
			activity.moveTaskToBack(true);			
		}
	}
	
	/**
	 * Sets an RTC alarm to relaunch the launcher activity 100 ms later and then kills its own
	 * process. If the alarm service is missing, neither step runs.
	 */
	@Kroll.method
	public void killAndRestart(){
		TiApplication app = TiApplication.getInstance();
		if( app == null ){
			loge("killAndRestartApp - no application context");
			return;
		}	
		Context ctx = app.getApplicationContext();
		AlarmManager alm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		if( alm == null ){
			logd("killAndRestartApp - failed to get alarm manager");
		} else{
			logd("killAndRestartApp - register launch alarm");
			Intent resultIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());		
			resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendIntent = PendingIntent.getActivity(ctx, 0,  resultIntent, 0);
			alm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendIntent);
			logd("killAndRestartApp - kill myself");
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
	}	

	/**
	 * Window flags must change on the UI thread, so from other threads the call blocks on the
	 * main-thread handler and returns its Boolean result.
	 */
	@Kroll.method
	public boolean blockScreenshots(){
		boolean res;
		if( !TiApplication.isUIThread() ){
			Message message = _handler.obtainMessage(MSG_BLOCK_SCREENSHOT);
		    res = (Boolean)TiMessenger.sendBlockingMainMessage(message);
		} else{
			res = handleBlockScreenshots();
		}
		return res;
	}
	
	/**
	 * Sets FLAG_SECURE on the current activity's window on Honeycomb and later. Returns false when
	 * there is no activity or the API level is lower.
	 */
	private boolean handleBlockScreenshots(){
		boolean blocked = false;
		Activity activity = TiApplication.getAppCurrentActivity();
		if( activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			logd("killAndRestartApp - block screenshots");
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
			blocked = true;
		}
		return blocked;
	}
	
	/**
	 * arg is an optional map of callbacks. From a non-UI thread, the call blocks until the handler
	 * has run handleRegisterForPushNotifications and returns its result.
	 */
	@Kroll.method
	public boolean registerForPushNotifications(@Kroll.argument(optional=true) @SuppressWarnings("rawtypes") Object arg){
		boolean res;
		if( !TiApplication.isUIThread() ){
			Message message = _handler.obtainMessage(MSG_REGISTER_GCM);
		    res = (Boolean)TiMessenger.sendBlockingMainMessage(message, arg);
		} else{
			res = handleRegisterForPushNotifications(arg);
		}
		return res;
	}
	
	/**
	 * Always returns true. Only values that are a KrollFunction replace a stored callback, so
	 * omitted or non-function entries keep the earlier callbacks.
	 */
	private boolean handleRegisterForPushNotifications(final Object arg){

		// A null argument is treated as an empty options map.
		HashMap options = arg != null ? (HashMap)arg : new HashMap();
		Object pOnSuccessCallback = options.get(PROPERTY_ON_SUCCESS);
		Object pOnErrorCallback = options.get(PROPERTY_ON_ERROR);
		Object pOnMessageCallback = options.get(PROPERTY_ON_MESSAGE);
		Object pOnDataCallback = options.get(PROPERTY_ON_DATA);
		Object pOnStateCallback = options.get(PROPERTY_ON_STATE);
		
		if( pOnSuccessCallback instanceof KrollFunction ){
			onSuccessCallback = (KrollFunction)pOnSuccessCallback;
		}

		if( pOnErrorCallback instanceof KrollFunction ){
			onErrorCallback = (KrollFunction)pOnErrorCallback;
		}

		if( pOnMessageCallback instanceof KrollFunction ){
			onMessageCallback = (KrollFunction)pOnMessageCallback;
		}

		if( pOnDataCallback instanceof KrollFunction ){
			onDataCallback = (KrollFunction)pOnDataCallback;
		}

		if( pOnStateCallback instanceof KrollFunction ){
			onStateCallback = (KrollFunction)pOnStateCallback;
		}
		
		// Marks the app as in the foreground, so isInFg becomes true from here on whatever the
		// listener recorded before.
		AppStateListener.oneActivityIsResumed = true;
		
		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		Context context = TiApplication.getInstance().getApplicationContext();
		// Empty when nothing is stored or the app version changed, which bypasses the throttle
		// below.
		String registrationId = getRegistrationId(context);
		long now = System.currentTimeMillis();
		// Skips only when an id is stored and the last attempt began under 3 minutes ago; for
		// example, 120000 ms since the last attempt is below 180000 ms, so the call is skipped.
		if( now - _s_last_registration_time < TimeUnit.MINUTES.toMillis(3) && registrationId.length() > 0 ){
			logd("[REG] GCM register: Don't attempt to register for GCM too often");
		}
		else{
			// With Play Services present, every branch below registers in the background; they
			// differ in logging, and the registered-today branch also reports the stored id at
			// once.
			if( checkPlayServices() ) {
				boolean doRegister = false;
				if( registrationId.length() == 0 ){
					logd("[REG] GCM register: no current id - need to register");
					doRegister = true;
				}
				else if( isAlreadyRegisteredToday(context) ){
					logd("[REG] GCM register: already registered today, but try again anyhow - id: " + registrationId);
					doRegister = true;
					
					//also tell the js layer, in case it loses the old event
		        	fireSuccess(registrationId);
				}
				else{
					logd("[REG] GCM register: not registered today, renew registration - latest id: " + registrationId);
					doRegister = true;
				}
				if( doRegister ){
					// The time is recorded when the task starts, so the 3-minute window counts
					// from the attempt, not from its result.
					_s_last_registration_time = now;
					registerInBackground();
				}
            } else {
				logd("[REG] GCM register: Play services not installed");
            }
		}
		return true;
	}
	
	/**
	 * Resolves the class name of the package's launch activity.
	 */
	@Kroll.method @Kroll.setProperty public String getMainActivityClassName() {
		String className = getMainActivityClassNameStatic();

		logd("getMainActivityClassName - " + className);
		return className;
	}
	
	/**
	 * Reads the component of the package's launch intent; the badge code uses this name as the
	 * activity.
	 */
	public static String getMainActivityClassNameStatic() {
		TiApplication tiapp = TiApplication.getInstance();

		String classname = tiapp.getPackageManager().getLaunchIntentForPackage(tiapp.getPackageName()).getComponent().getClassName();
		return classname;
	}		

	@Kroll.method @Kroll.getProperty public String getPackageName() {
		String pkg = TiApplication.getInstance().getApplicationContext().getPackageName();
		
		logd("getPackageNam - " + pkg);
		return pkg;
	}	

	/**
	 * Returns whatever setData or setDataImp last stored, possibly null.
	 */
	@Kroll.method @Kroll.getProperty public HashMap getData(){
		logd("Getting data - " + (_s_data == null ? "null" : "has data" ));
		return _s_data;
	}
	
	@Kroll.method @Kroll.setProperty public void setData(HashMap pData){
		setDataImp(pData);
	}
	
	/**
	 * Stores the data. Unless the listener says the app was not running, non-null data is also
	 * marked pending, so the next resume passes it to the data callback. Setting null never clears
	 * an earlier pending mark.
	 */
	public static void setDataImp(HashMap pData){
		_s_data = pData;
		if( AppStateListener.appWasNotRunning ){
			logd("Set data - we're in bg");
		}
		else{
			if( _s_data != null ){
				logd("Set data - Mark pending data");
				_s_pendingData = true;
			}
			else{
				logd("Set data - No pending data to mark");
			}
		}
	}
	
	/**
	 * On resume, pending data is delivered once and the mark cleared. Then, for both states, the
	 * state and activity name go to the state callback asynchronously.
	 */
	@Kroll.method
	public void executeStateChangeActions(boolean resumed, String name){
		if( resumed && _s_pendingData ){
			logd("Execute actions while in foreground: found pending data");
			_s_pendingData = false;
			fireData();
		}
		if( onStateCallback != null ){
			logd("fire state change to: " + (resumed ? "resumed" : "paused"));
			KrollDict dict = new KrollDict();
			dict.put(PROPERTY_ON_STATE, resumed ? "resumed" : "paused");
			dict.put("activity", name);
			onStateCallback.callAsync(getKrollObject(), dict);
		}
	}
	
	/**
	 * The fire methods call their callbacks synchronously and do nothing when the callback is
	 * unset.
	 */
	public void fireSuccess(String registrationId) {
		logd("Start firing success.");
		if (onSuccessCallback != null) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put(EVENT_PROPERTY_DEVICE_TOKEN, registrationId);
			onSuccessCallback.call(getKrollObject(), result);
		}
	}

	public void fireError(final String error) {
		logd("Start firing error.");
		if (onErrorCallback != null) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put(EVENT_PROPERTY_ERROR, error);
			onErrorCallback.call(getKrollObject(), result);
		}
	}

	public void fireMessage(final KrollDict messageData) {
		logd("Start firing callback.");
		if (onMessageCallback != null) {
			onMessageCallback.call(getKrollObject(), messageData);
		}
	}
	
	/**
	 * Passes the current static data, which may be null.
	 */
	public void fireData(){
		logd("Start firing data.");
		if (onDataCallback != null) {
			onDataCallback.call(getKrollObject(), _s_data);
		}
	}

	/**
	 * count is boxed as the message argument, and the handler unboxes it as an Integer.
	 */
	@Kroll.method
	public void setBadge(int count){
		if( !TiApplication.isUIThread() ){
			Message message = _handler.obtainMessage(MSG_SET_BADGE);
			TiMessenger.sendBlockingMainMessage(message, count);
		} else{
			handleSetBadge(count);
		}
	}
	
	/**
	 * Tries up to four launcher badge mechanisms in turn, each guarded by its own static flag so
	 * an unsupported one is skipped on later calls. Two write to content providers, and two send
	 * broadcasts after a one-time query for matching activities.
	 */
	private static void handleSetBadge(int count){
		
		logd("[PUSH] Set badge count to: " + count);
		
		Context ctx = TiApplication.getInstance().getApplicationContext();
		String mainActivityName = getMainActivityClassNameStatic();
		String packageName = ctx.getPackageName();
				
		// A zero count updates the existing row to 0; a positive count inserts a row with package,
		// activity class and count. IllegalArgumentException or SecurityException disables this
		// path for the rest of the process.
		if( _s_b_samsung ){
			ContentValues cv = new ContentValues();
			if( count == 0 ){
				cv.put("badgecount", 0);
				try{
					ctx.getContentResolver().update(Uri.parse( "content://com.sec.badge/apps"), cv,  "package=?", new String[]{ packageName });
				}
				catch (IllegalArgumentException e) {
					logd("[PUSH] set badge count: not Samsung launcher - " + e.getMessage());
					_s_b_samsung = false;					
				}
				catch (SecurityException e) {
					logd("[PUSH] set badge count: not Samsung launcher - " + e.getMessage());
					_s_b_samsung = false;					
				}
			}
			else{
				cv.put("package", packageName);
				cv.put("class", mainActivityName);
				cv.put("badgecount", count);
				try{
					ctx.getContentResolver().insert(Uri.parse( "content://com.sec.badge/apps"), cv);			
				}
				catch (IllegalArgumentException e) {
					logd("[PUSH] set badge count: not Samsung launcher - " + e.getMessage());
					_s_b_samsung = false;					
				}
				catch (SecurityException e) {
					logd("[PUSH] set badge count: not Samsung launcher - " + e.getMessage());
					_s_b_samsung = false;					
				}
			}
		}

		// SHOW_MESSAGE is false only for a zero count, and the count is sent as a string.
		if( _s_b_sony != 0 ){
			Intent intent = new Intent();
			intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", mainActivityName);
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count == 0 ? false : true);
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName);
			
			// Probed once: the number of matching activities is cached, and 0 disables this
			// broadcast from then on.
			if( _s_b_sony < 0 ){
				List<ResolveInfo> infos = ctx.getPackageManager().queryIntentActivities(intent, 0);
				_s_b_sony = infos.size();
				if( _s_b_sony == 0 ){
					logd("[PUSH] set badge count: not Sony launcher");
				}
			}
			if( _s_b_sony > 0 ){
				ctx.sendBroadcast(intent);
			}
		}
		
		// Only IllegalArgumentException disables this provider; any other failure is logged and
		// tried again on the next call.
		if( _s_b_novaLauncher ){
			try{
				ContentValues cv = new ContentValues();
				cv.put("tag", packageName + "/" + mainActivityName);
				cv.put("count", count);
				ctx.getContentResolver().insert(Uri.parse( "content://com.teslacoilsw.notifier/unread_count"), cv);
			}
			catch( IllegalArgumentException e ){
				_s_b_novaLauncher = false;
				logd("[PUSH] set badge count: TeslaUnread for Nova Launcher/WidgetLocker not installed");
			}
			catch( Throwable ex ){
				logw("[PUSH] Failed to set badge for TeslaUnread - " + ex.getMessage());
			}
		}
		
		// Uses the same probe-once scheme as the broadcast above.
		if( _s_b_apex != 0 ){
			Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
			intent.putExtra("package", packageName);
			intent.putExtra("class", mainActivityName);
			intent.putExtra("count", count);

			if( _s_b_apex < 0 ){
				List<ResolveInfo> infos = ctx.getPackageManager().queryIntentActivities(intent, 0);
				_s_b_apex = infos.size();
				if( _s_b_apex == 0 ){
					logd("[PUSH] set badge count: not Apex launcher");
				}
			}
			if( _s_b_apex > 0 ){
				ctx.sendBroadcast(intent);
			}			
		}
	}
	
	/**
	 * Returns true only when no module instance exists; every other path, including delivery to a
	 * live module, returns false.
	 */
	public static boolean handleGcmIntent(Context ctx, Intent intent){
		boolean handled = false;
		
		if( intent == null ){
			loge("[PUSH] handleGcmIntent: null intent!?");
		} else{
			Bundle extras = intent.getExtras();
			if( extras == null || extras.isEmpty() ) { 
				loge("[PUSH] handleGcmIntent: extras is empty");
			} else if (intent.getBooleanExtra("exec_loopback", false)) {
				logd("[PUSH] handleGcmIntent: loopback called");
				executeNotificationLoopback(ctx, intent);
			} else{
				
				GcmjsModule module = getInstance();
				String logstr;
				if( module == null ){
					logstr = "app not running";
				} else{
					if( module.isInFg() ){
						logstr = "app in foreground";
					}
					else{
						logstr = "app in background";
					}
				}
			    // GCM classifies the intent. Send errors go to the error callback when a module
			    // exists; deleted-message notices are only logged.
			    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
	            
			    String messageType = gcm.getMessageType(intent);
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	            	logw("[PUSH] handleGcmIntent: send error - " + logstr + ", " + extras.toString());
	            	if( module != null ){
	            		module.fireError( extras.toString() );
	            	}
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	            	logw("[PUSH] handleGcmIntent: deleted messages on server - " + logstr + ", " + extras.toString());
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	            	
	            	//get entire json data payload
	            	String jsonData = null;
	            	// Each extra becomes a string entry, and keys starting with "data." lose that
	            	// prefix, e.g. data.alert becomes alert. The jsondata check runs before the
	            	// renaming, so only an extra named exactly jsondata counts.
	            	KrollDict messageData = new KrollDict();
                    for (String key : extras.keySet()) {
                    	Object extra = extras.get(key);
                    	String val = asString(extra);
                    	logstr += " ; " + key + "=" + val;
                    	
                    	if( key.equals("jsondata") ){
                    		jsonData = val;
                    	}
                    	
                    	// rename: data.20noMessageAction -> 20noMessageAction
                    	if( key.startsWith("data.") ){
                    		key = key.substring("data.".length());
                    	}
                    	messageData.put(key, val);
                    }
                    // Without jsondata the message is dropped. A foreground module gets it with
                    // clicked=false; otherwise it becomes a system notification.
                    if( jsonData == null ){
                    	logw("[PUSH] handleGcmIntent: no jsondata, ignore - " + logstr);
                    } else if( (module != null && module.isInFg())){
                    	logd("[PUSH] handleGcmIntent: pass to foreground app - " + logstr);
                        KrollRuntime.suggestGC();
                        System.gc();
                    	messageData.put("clicked", false);
                    	module.fireMessage(messageData);
                    }
                    else{
                    	logd("[PUSH] handleGcmIntent: handle jsondata - " + logstr);
                    	createNotification(ctx, jsonData);
                    }
	            }
	            
	            if( module == null ){
	            	handled = true;
	            }
			}
		}
		
		return handled;
	}
	
	/**
	 * Returns strings unchanged and converts anything else with String.valueOf.
	 */
	private static String asString( Object o ){
		if( o.getClass() == String.class ){
			return (String)o;
		}
		return String.valueOf(o);
	}
	
	/**
	 * Reads the platform large-icon width once and caches it; a result of zero would be read again
	 * on the next call.
	 */
	private static int getLargeIconSize(Context ctx){
		if( _s_largeIconSize == 0 ){
			_s_largeIconSize = (int)ctx.getResources().getDimension(android.R.dimen.notification_large_icon_width);
			logd("[PUSH] getLargeIconSize: large icon size initialized to: " + _s_largeIconSize);
		}
		return _s_largeIconSize;
	}
	
	/**
	 * Decodes the defaulticon drawable and scales it to the large-icon size. A missing resource,
	 * or running out of memory while decoding, gives null; running out of memory while scaling
	 * returns the unscaled bitmap.
	 */
	static Bitmap getDefaultNotificationIcon(Context ctx){
		Bitmap icon = null;
		int largeIconId;
		try {
			largeIconId = TiRHelper.getApplicationResource("drawable.defaulticon");
			icon = BitmapFactory.decodeResource(ctx.getResources(), largeIconId);
			int size = getLargeIconSize(ctx);
			Bitmap resized = Bitmap.createScaledBitmap(icon, size, size, false);
			if( resized != null ){
				icon = resized;
			}
		} catch (TiRHelper.ResourceNotFoundException e) {
			logw("[PUSH] getDefaultNotificationIcon: failed to find large icon");
		} catch (OutOfMemoryError e) {
			logw("[PUSH] getDefaultNotificationIcon: large icon - out of memory");
		}
		return icon;
	}

	/**
	 * A badge is applied at once even when there is no alert, and without an alert no notification
	 * is shown. The id is the hash of fcid when present, so a repeated fcid replaces the earlier
	 * notification and cancelNotifications can find it; otherwise it is random. A JSON error stops
	 * here, after any badge already set.
	 */
	private static void createNotification(Context ctx, String jsonData){

		NotificationData n = new NotificationData(ctx, jsonData);
		
		// Extract the payload from the message
		try {
			JSONObject jobj = new JSONObject(jsonData);
			
			if( jobj.has("badge") ){
				n.badge = jobj.getInt("badge");
				handleSetBadge(n.badge);
			}
			
			if( !jobj.has("alert") )
				return;
			n.alert = jobj.getString("alert").trim();

			if( jobj.has("sound") ){
				n.sound = jobj.getString("sound");
			}
			if( jobj.has("from") ){
				JSONObject from = jobj.getJSONObject( "from" );
				if( from.has("picture") ){
					n.picture = from.getString("picture");
				}
			}
			n.uniqueId = jobj.has("fcid") ? jobj.getString("fcid").hashCode() : new Random(System.currentTimeMillis()).nextInt();
		} catch( JSONException e ) {
			loge("[PUSH] createNotification() - Error parsing json data into a JSON object - " + e.toString());
			return;
		}

		// trigger the notification:
		showNotification(n, false);
	}
	
	/**
	 * May run twice for one notification. Without a large icon, it sets the default icon, starts
	 * loading picture with the icon size appended, and posts at once. When the image arrives it
	 * calls itself with that bitmap, so the second call skips loading, and notify with the same
	 * uniqueId replaces the first notification.
	 */
	private static void showNotification(final NotificationData n, final boolean internal) {
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			if( n.largeIcon == null ){
				n.largeIcon = getDefaultNotificationIcon(n.ctx);
				if( n.picture != null ){
					logd("[PUSH] showNotification: load avatar: " + n.picture );
					TiApplication.getImageLoader().loadImage( n.picture + "&s=" + getLargeIconSize(n.ctx), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String uri, View v, Bitmap bmp) {
							logd("[PUSH] showNotification: avatar loaded, update the notification");
							n.largeIcon = bmp;
							showNotification( n, internal);
						}
					});
				}
			}
		}

		String mainActivityName = getMainActivityClassNameStatic();
		String mainActivityPackage = n.ctx.getPackageName();

		// A tap sends the payload to LoopbackBroadcastReceiver. Using uniqueId as the request code
		// with FLAG_UPDATE_CURRENT keeps different notifications' extras apart, while a repeated
		// id updates the existing pending intent.
		Intent intentBroadcast = new Intent ( n.ctx, LoopbackBroadcastReceiver.class );
		intentBroadcast.putExtra("exec_loopback", true);
		intentBroadcast.putExtra("jsondata", n.jsonData);
		PendingIntent pendIntent = PendingIntent.getBroadcast(n.ctx,
				n.uniqueId, intentBroadcast,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String title = "QUICKIE";

		// The ticker is the fixed prefix plus the alert, with runs of tabs and line breaks turned
		// into single spaces. With no alert there is no ticker, and the message falls back to the
		// title text.
		String ticker;
		if( n.alert != null && n.alert.length() > 0 ){
			ticker = "QUICKIE" + ": " + n.alert.replaceAll("[\\t\\n\\r]+"," ");
		}
		else{
			ticker = null;
		}
		String message;
		if( n.alert != null && n.alert.length() > 0 ){
			message = n.alert;
		}
		else{
			message = "QUICKIE";
		}
		//Trim the ticker if needed
		if( ticker != null && ticker.length() > NOTIFICATION_TICKER_TRIM ){
			BreakIterator bi = BreakIterator.getWordInstance();
			bi.setText(ticker);
			int firstAfter = bi.following(NOTIFICATION_TICKER_TRIM);
			ticker = ticker.substring(0,firstAfter) + "...";

		}

		//icon must exist, if not the notification does not show
		int icon = -1;
		// -1 marks a missing resource, and setSmallIcon is then skipped.
		try {
			icon = TiRHelper.getApplicationResource("drawable.notification");		
		} catch (TiRHelper.ResourceNotFoundException e1) {
			logw("[PUSH] showNotification: failed to find notification icon");
		}
		
		// getPrefs returns a new object with sound and vibrate both true.
		Prefs prefs = getPrefs();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(n.ctx)
          .setContentIntent(pendIntent)
          .setContentTitle(title)
          .setContentText(message)
          .setTicker(ticker)
          .setAutoCancel(true)
          .setDefaults(Notification.DEFAULT_LIGHTS)
          .setLights(0xff0000ff, 1000, 500)
          .setWhen(System.currentTimeMillis());
		// badge defaults to 0, so a number is set unless the payload gave a negative badge.
		if( n.badge >= 0 ){
			builder.setNumber(n.badge);
		}
		if( icon >= 0 ){
			builder.setSmallIcon(icon);			
		}
		if( n.largeIcon != null ){
			builder.setLargeIcon(n.largeIcon);
		}
		// A null URI from getNotificationSound, including a rate-limited one, leaves the
		// notification without a sound.
		if( prefs.sound ){
			Uri sound = getNotificationSound(n.ctx, n.sound);
			if( sound != null ){
				builder.setSound(sound);
			}
		}
		if( prefs.vibrate ){
			// Uses the platform vibration format: alternating off and on durations in
			// milliseconds, starting with off.
			long[] pattern = { 50, 750, 50, 750};
			builder.setVibrate(pattern);
		}

		logd("[PUSH] showNotification: create notification: uniqueId=" + n.uniqueId + ", notifId=" + n.uniqueId + ", sound=" + n.sound + ", target=" + mainActivityPackage + "/" + mainActivityName );
  
        NotificationManager nm = (NotificationManager)n.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(n.uniqueId, builder.build());
	}

	/**
	 * Handles a notification tap. It stores the payload with a timestamp for getNotificationData,
	 * sends a live module the JSON with openMessage set and clicked=true, then starts the launcher
	 * activity with the original payload as an extra. A JSON error skips only the script event;
	 * the launch still happens.
	 */
	public static void executeNotificationLoopback(Context ctx, Intent sourceIntent){
		logd("internal gcm loopback");

		String jsondata = sourceIntent.getStringExtra("jsondata");
		if( jsondata == null ){
			loge("internal gcm loopback: intent without specific jsondata");
		}
		else {

			KrollRuntime.suggestGC();
			System.gc();
			setNotificationDataImp(jsondata);

			GcmjsModule module = GcmjsModule.getInstance();
			if( module != null ){

				try {
					// suggest opening the message
					JSONObject jobj = new JSONObject(jsondata);
					jobj.put("openMessage", true);
					String serializedData = jobj.toString();

					KrollDict messageData = new KrollDict();
					messageData.put("jsondata", serializedData);

					logd("internal gcm loopback: fire internal openMessage event");
					messageData.put("clicked", true);
					module.fireMessage(messageData);

				} catch (JSONException e) {
					loge("internal gcm loopback: failed to add openMessage argument to jsondata - " + e.getMessage());
				}
			}

			logd("internal gcm loopback: launch the app");
			Intent intentLaunch = new Intent();
			intentLaunch.setClassName("com.obnora.status", "com.obnora.status.QuickieActivity");
			intentLaunch.setAction(Intent.ACTION_MAIN);
			intentLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
			// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity; SINGLE_TOP
			// reuses an instance already on top.
			intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentLaunch.putExtra("jsondata", jsondata);

			ctx.startActivity(intentLaunch);
		}
	}
	
	/**
	 * Non-null data is stored with the current time. null clears the payload but leaves the old
	 * time in place.
	 */
	public static void setNotificationDataImp(String data){
		Context ctx = TiApplication.getInstance().getApplicationContext();
	    final SharedPreferences prefs = getGcmPreferences(ctx);
	    SharedPreferences.Editor editor = prefs.edit();
	    if( data != null ){
	    	logd("[PUSH] setNotificationDataImp: set data - " + data);
		    editor.putString(PROPERTY_NOTIF_DATA, data);
		    editor.putLong(PROPERTY_NOTIF_TIME, System.currentTimeMillis());
	    }
	    else {
		    editor.putString(PROPERTY_NOTIF_DATA, "");
	    }
	    editor.commit();
	}

	/**
	 * Returns the stored tap payload at most once, because every non-empty read clears it.
	 * Payloads stored more than 5000 ms earlier are discarded; e.g. a read 7000 ms after the tap
	 * returns null.
	 */
	@Kroll.method @Kroll.getProperty
	public String getNotificationData() {
		Context ctx = TiApplication.getInstance().getApplicationContext();
	    final SharedPreferences prefs = getGcmPreferences(ctx);
	    String notifData = prefs.getString(PROPERTY_NOTIF_DATA, "");
	    long notifTime = prefs.getLong(PROPERTY_NOTIF_TIME, 0);
	    if( notifData.isEmpty() ){
	    	logd("[PUSH] getNotificationData: no data");
	    	notifData = null;
	    }
	    else {
	    	long delta = System.currentTimeMillis() - notifTime;
	    	if( delta > 5000 ){
	    		logw("[PUSH] getNotificationData: delta to big - " + delta );
	    		notifData = null;
	    		setNotificationDataImp(null);
	    	}
	    	else {
		    	logd("[PUSH] getNotificationData: return data");
			    setNotificationDataImp(null);
	    	}
	    }

		return notifData;
	}
	
	// Null => No sound.
	private static Uri getNotificationSound(Context ctx, String sound){
		// A request within 2000 ms of the previous one gets no sound, and the timestamp moves even
		// then, so requests arriving every second stay silent. A name like chime.mp3 is looked up
		// as the raw resource chime; if found, the URI points at that resource, otherwise the name
		// itself is parsed as a URI. A dot at index 0 keeps the whole name as the base.
		Uri uri = null;
		if( sound == null ){
			logd("[PUSH] getNotificationSound - no sound");
		}
		else{
			long prevNotificationTime = _s_lastNotificationTime; 
			_s_lastNotificationTime = System.currentTimeMillis();
			if( _s_lastNotificationTime - prevNotificationTime < NOTIFICATION_INTERVAL_MS ){
				logd("[PUSH] getNotificationSound - don't play sound too often");
			}
			else{
			  String soundFile = null;
			  int soundRes = 0;
			  if( sound != null ){
				  soundFile = sound;
				  int dot = sound.lastIndexOf('.');
				  String baseName = (dot > 0) ? sound.substring(0, dot) : sound;
				  soundRes = ctx.getResources().getIdentifier(baseName, "raw", ctx.getPackageName());			  
			  }
			  	  		
			  // uri = null is short/default sound
			  if( soundRes != 0 ) {
				  uri = Uri.parse("android.resource://" + ctx.getPackageName() + File.separator + soundRes);
			  }
			  else if( soundFile != null ){
		          uri = Uri.parse(soundFile);
			  }
			  logd("[PUSH] getNotificationSound: sound = " + uri.toString());
			}
		}
		return uri;
	}
	
	/**
	 * Fixed notification preferences; nothing here changes them.
	 */
	private static class Prefs{
		public boolean vibrate = true;
		public boolean sound = true;
	}
	private static Prefs getPrefs(){
		return new Prefs();
	}
	
	/**
	 * Mutable notification state, shared with the image-loading callback in showNotification.
	 */
	private static class NotificationData{
		public Bitmap largeIcon;
		public int uniqueId = 0;
		public String alert = null;
		public String sound = null;
		public String picture = null;
		public int badge = 0;
		public Context ctx;
		public String jsonData;
		
		public NotificationData(Context c, String data){
			ctx = c;
			jsonData = data;
		}
	}
	
	/**
	 * args may hold fcid strings directly or as a single nested array.
	 */
	@Kroll.method
	public void cancelNotifications(Object[] args){
		if( !TiApplication.isUIThread() ){
			Message message = _handler.obtainMessage(MSG_CANCEL_NOTIF);
			TiMessenger.sendBlockingMainMessage(message, args);
		}
		else{
			cancelNotificationsImpl(args);
		}		
	}
	
	/**
	 * Cancels the notification whose id is the hashCode of each non-empty fcid string, matching
	 * the id chosen in createNotification. Null entries are logged; empty strings and non-string
	 * values are skipped.
	 */
	public static void cancelNotificationsImpl(Object[] args){
		if( args == null || args.length <= 0 ){
			logw("[PUSH] cancelNotifications - no arguments");
		}
		else{
			Object[] params = args;
			if( args.length == 1 && args[0] != null && args[0].getClass().isArray() ){
				params = (Object[])args[0];
			}
			NotificationManager nm = (NotificationManager)TiApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			int notifId;
			for(int i = 0; i < params.length; i++){
				if( params[i] == null ){
					logw("[PUSH] cancelNotifications - argument " + i + " is null");
				}
				else if( params[i].getClass() == String.class ){
					String fcid = (String)params[i];
					if( fcid.length() > 0 ){
						notifId = fcid.hashCode();
						nm.cancel(notifId);
					}
				}
			}
		} 
	}

    /**
     * Runs forwarded calls on the main looper. TiMessenger.sendBlockingMainMessage wraps the
     * argument in an AsyncResult in msg.obj and waits for setResult, so every handled case sets a
     * result, even null. An IllegalStateException is passed back as the result instead of being
     * thrown here.
     */
    @SuppressLint("HandlerLeak")
	private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			boolean handled = true;
	        AsyncResult result = (AsyncResult) msg.obj;
	        // A message without an AsyncResult is reported as unhandled.
	        if (result == null) {
	            return false;
	        }
	        Object arg = result.getArg();
	        
	        switch (msg.what) {
	        case MSG_REGISTER_GCM:
	            try {
		            result.setResult( GcmjsModule.this.handleRegisterForPushNotifications(arg) );
	            } catch (IllegalStateException e) {
	                result.setResult(e);
	            }
	            break;
	        case MSG_CANCEL_NOTIF:
	            try {
		            cancelNotificationsImpl((Object[])arg);
		            result.setResult(null);
	            } catch (IllegalStateException e) {
	                result.setResult(e);
	            }
	            break;
	        case MSG_BLOCK_SCREENSHOT:
	            try {
		            result.setResult( GcmjsModule.this.handleBlockScreenshots() );
	            } catch (IllegalStateException e) {
	                result.setResult(e);
	            }
	            break;
	        case MSG_PURCHASE:
	            try {
	            	// The purchase arguments arrive bundled in one PurchaseArgs because a message
	            	// carries a single object.
	            	PurchaseArgs p = (PurchaseArgs)arg;
		            GcmjsModule.this.handleBuyProduct(p.productId, p.userId, p.callback);
		            result.setResult(null);
	            } catch (IllegalStateException e) {
	                result.setResult(e);
	            }
	            break;
	        case MSG_SET_BADGE:
	            try {
		            handleSetBadge((Integer)arg);
		            result.setResult(null);
	            } catch (IllegalStateException e) {
	                result.setResult(e);
	            }
	            break;
	        default:
	            handled = false;
	            break;
	        }

	        return handled;
		}
	});

	/**
	 * start adds a zero-size sub-window that watches outside touches; its listener records the
	 * time and returns false without consuming the touch. The window copies FLAG_SECURE from the
	 * current activity and attaches to that window's token when one is available. stop removes the
	 * view added by the last start.
	 */
	void touchTracking(boolean start){
		TiApplication tiApp = TiApplication.getInstance();
		WindowManager wm = (WindowManager)tiApp.getSystemService(Context.WINDOW_SERVICE);
		
		if( start ){
			logd("start touch tracking");
			_outsideEventCatcherView = new View(tiApp);
			_outsideEventCatcherView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					_lastTouchTime = System.currentTimeMillis();
					return false;
				}
			});
			
			// Holds either 0 or the FLAG_SECURE bit, so it can be OR-ed straight into the new
			// window's flags.
			int isSecure = 0;
			IBinder token = null;
			try{
				Activity activity = tiApp.getCurrentActivity();
				Window window = activity.getWindow();
				int flags = window.getAttributes().flags;
				isSecure = flags & WindowManager.LayoutParams.FLAG_SECURE;
				token = window.getDecorView().getWindowToken();
			} catch( Exception e){
				loge("start touch tracking - failed to get window token: " + e.getMessage(), e);
			}
			
			logd("start touch tracking - has security flag: " + isSecure);
					      	                
			WindowManager.LayoutParams params = new WindowManager.LayoutParams( 0, 0, 0, 0,
					         WindowManager.LayoutParams.LAST_SUB_WINDOW,
					         WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
					         WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
					         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					         | isSecure,
					         PixelFormat.TRANSLUCENT);
			if( token != null ){
				params.token = token;
			}
			try{
				wm.addView(_outsideEventCatcherView, params);
		    } catch (Exception ex){
				loge("start touch tracking - failed to add tracking window: " + ex.getMessage(), ex);
		    }
		}
		else {
			logd("stop touch tracking");
			wm.removeView(_outsideEventCatcherView);
			_outsideEventCatcherView = null;
		}
		
	}
	
	/**
	 * Milliseconds since the epoch of the last touch seen by the overlay, or 0 if there has been
	 * none.
	 */
	@Kroll.getProperty @Kroll.method
	public long getTouchTimestamp(){
		return _lastTouchTime;
	}
	
	/**
	 * Runs the same check as on resume, including its dialog or finishing the activity.
	 */
	@Kroll.getProperty @Kroll.method
	public boolean hasPlayServices(){
		return checkPlayServices();
	}
	
	
	// *********************** IN APP BILLING *********************** //
	
	
	interface IabContinueCallback{
		/**
		 * Continuation that initIab runs once billing setup succeeds.
		 */
		public void success();
	}

	/**
	 * Billing helper for the current operation. It is created in initIab and cleaned up and
	 * cleared when that operation reports success or error, so each call sets up billing again.
	 */
	HopIab _iab;
	
	/**
	 * Reports hasProduct true with purchase details only when the helper calls the product valid;
	 * a helper error is reported with its own code.
	 */
	@Kroll.method
	public void checkProduct(final String productId, final String userId, final KrollFunction callback){
		HopIab.logd("checkProduct - start");
		initIab(callback, new IabContinueCallback() {
			public void success() {
				_iab.hasValidProduct(productId, userId, new HopIab.Callback() {
					
					@Override
					public void onSuccess(boolean isGood, Purchase purchase) {
						if( isGood ){
							returnProductResult(callback, purchase, "checkProduct - has subscription");									
						}
						else{
							returnProductResult(callback, null, "checkProduct - no subscription");									
						}
						_iab.cleanup();
						_iab = null;
					}
					@Override
					public void onError(String msg) {
						returnProductError(callback, 206, msg, "checkProduct");
						_iab.cleanup();
						_iab = null;
					}
				});
			}
		});
	}

	/**
	 * The purchase must start on the UI thread. Off it, the arguments go in a PurchaseArgs through
	 * the handler, and the caller blocks until the purchase has been started, not until it
	 * finishes.
	 */
	@Kroll.method
	public void buyProduct(final String productId, final String userId, final KrollFunction callback){
		if( !TiApplication.isUIThread() ){
			PurchaseArgs args = new PurchaseArgs();
			args.productId = productId;
			args.userId = userId;
			args.callback = callback;
			Message message = _handler.obtainMessage(MSG_PURCHASE);
			TiMessenger.sendBlockingMainMessage(message, args);
		}
		else{
			handleBuyProduct(productId, userId, callback);
		}		
	}
	
	/**
	 * The outcome arrives later in BuyProductCallback, which reports it and releases _iab.
	 */
	public void handleBuyProduct(final String productId, final String userId, final KrollFunction callback){
		HopIab.logd("buyProduct - start");
		initIab( callback, new IabContinueCallback() {
			public void success() {
				_iab.purchase(productId, userId, new BuyProductCallback(GcmjsModule.this, callback));
			}
		});
	}
	
	private class PurchaseArgs{
		String productId;
		String userId;
		KrollFunction callback;
	}

	/**
	 * Sends success=false with the message and numeric code to the callback asynchronously; each
	 * call site passes its own code.
	 */
	final void returnProductError( KrollFunction callback, int resultCode, String errMsg, String logPre ){
		HopIab.logw(logPre + ": " + errMsg);
		KrollDict d = new KrollDict();
		d.put("success", false);
		d.put("error", errMsg);
		d.put("errorCode", resultCode);
		callback.callAsync(getKrollObject(), d);
	}
	
	/**
	 * success=true means the query completed. hasProduct says whether a purchase was found, and
	 * only then are the purchase fields added.
	 */
	final void returnProductResult( KrollFunction callback, Purchase purchase, String logLine ){
		HopIab.logw(logLine);
		KrollDict d = new KrollDict();
		d.put("success", true);
		d.put("hasProduct", purchase != null);
		if( purchase != null ){
			d.put("json", purchase.getOriginalJson());
	        d.put("productId", purchase.getSku());
	        d.put("encodedUserId", purchase.getDeveloperPayload());
	        d.put("token", purchase.getToken());
	        d.put("time", purchase.getPurchaseTime());
	        d.put("orderId", purchase.getOrderId());
	        d.put("packageName", purchase.getPackageName());
	        d.put("productType", purchase.getItemType());
	        d.put("purchaseState", purchase.getPurchaseState());
		}
		callback.callAsync(getKrollObject(), d);
	}
	
	/**
	 * Checks Play Services, the application and its current activity in turn, reporting a distinct
	 * error code and stopping at the first failure. The helper is created only if none is held,
	 * then initialized; success runs the continuation, and failure releases the helper before
	 * reporting.
	 */
	private void initIab(final KrollFunction callback, final IabContinueCallback continueCallback){
		if( !checkPlayServices() ){
			returnProductError( callback, 208, "Google Play Services is not installed", "initIab" );
		}
		else{
			TiApplication app = TiApplication.getInstance();
			if( app == null ){
				returnProductError( callback, 210, "initialization error", "initIab - missing application" );
				return;					
			}
			Activity activity = app.getCurrentActivity();
			if( activity == null ){
				returnProductError( callback, 210, "initialization error", "initIab - missing activity" );
				return;					
			}
			if( _iab == null ){
				_iab = new HopIab(activity);
			}
			_iab.initIab(HopIab.PLAYSTORE_KEY, new HopIab.Callback() {
				
				@Override
				public void onSuccess(boolean isGood, Purchase dummy) {
					continueCallback.success();
				}

				@Override
				public void onError(String msg) {
					_iab.cleanup();
					_iab = null;
					returnProductError( callback, 209, "Failed to initialize Google Play Services", "initIab" );
				}
			});
		}
	}	
}
