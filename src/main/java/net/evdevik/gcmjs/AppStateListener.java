package net.evdevik.gcmjs;

import android.app.Activity;

import org.appcelerator.titanium.TiApplication;

/**
 * Follows the app's activities: whether one is resumed, touch tracking while one is, and the module's
 * state change actions.
 */
public class AppStateListener implements TiApplication.ActivityTransitionListener {
	
	public static boolean oneActivityIsResumed = false;
	// true from the process start until the app first goes to the background
	public static boolean appWasNotRunning = true;
	
	// the module whose touch tracking this listener started
	private GcmjsModule _trackingModule = null;
	
	@Override
	public void onActivityTransition(boolean state){
		// the host passes true when an activity pauses, false when one resumes
		boolean resumed = !state;
		oneActivityIsResumed = resumed;
		if( !resumed ){
			appWasNotRunning = false;
		}
		
		if( !resumed && _trackingModule != null ){
			_trackingModule.touchTracking(false);
			_trackingModule = null;
		}
		GcmjsModule module = GcmjsModule.getInstance();
		if( module == null ){
			return;
		}
		if( resumed && _trackingModule == null ){
			module.touchTracking(true);
			_trackingModule = module;
		}
		Activity activity = TiApplication.getAppCurrentActivity();
		module.executeStateChangeActions(resumed, activity != null ? activity.getClass().getName() : null);
	}
}
