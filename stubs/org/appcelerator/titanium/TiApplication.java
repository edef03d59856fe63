// Stand-in for the Titanium host: the app's Application; keeps the current activity, the app properties,
// the modules created and the activity transition listeners.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;

public class TiApplication extends Application
{
	public interface ActivityTransitionListener
	{
		// state is true when an activity pauses and false when one resumes
		void onActivityTransition(boolean state);
	}

	private static TiApplication instance = null;
	private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
	private static final List<ActivityTransitionListener> transitionListeners = new CopyOnWriteArrayList<ActivityTransitionListener>();
	private final List<KrollModule> modules = new ArrayList<KrollModule>();
	private TiProperties appProperties;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// a new app process starts with no current activity and no listeners
		currentActivity = new WeakReference<Activity>(null);
		transitionListeners.clear();
		appProperties = new TiProperties(this);
		KrollRuntime.init();
	}

	public static TiApplication getInstance()
	{
		return instance;
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static Activity getAppCurrentActivity()
	{
		return currentActivity.get();
	}

	public Activity getCurrentActivity()
	{
		return currentActivity.get();
	}

	public void setCurrentActivity(Activity activity)
	{
		currentActivity = new WeakReference<Activity>(activity);
	}

	public TiProperties getAppProperties()
	{
		return appProperties;
	}

	public void addModule(KrollModule module)
	{
		modules.add(module);
	}

	public List<KrollModule> getModules()
	{
		return new ArrayList<KrollModule>(modules);
	}

	public static void addActivityTransitionListener(ActivityTransitionListener listener)
	{
		transitionListeners.add(listener);
	}

	public static void updateActivityTransitionState(boolean state)
	{
		for (ActivityTransitionListener listener : transitionListeners) {
			listener.onActivityTransition(state);
		}
	}

	public static synchronized ImageLoader getImageLoader()
	{
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(instance));
		}
		return loader;
	}
}
