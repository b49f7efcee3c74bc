/*
 * Application subclass that publishes itself through a static accessor and initializes UserService
 * and DataManager when the process starts. It tracks which activities are currently started or
 * resumed. A lifecycle callback adds an activity on start or resume and removes it on stop or
 * destroy. The activities are held through weak references, and cleared references are pruned
 * whenever the list is scanned. Callers can ask whether any activity is in the foreground, list
 * the live ones, or filter them by exact class.
 */
package lct.vdispatch.appBase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.UserService;

public class App extends Application {
    /**
     * Stays null until onCreate runs, so getAppContext returns null before that point.
     */
    private static App sInstance;

    public static App getAppContext() {
        return sInstance;
    }
    /**
     * Weak references keep this list from holding an activity in memory after the system discards
     * it. Any entry may therefore read back as null.
     */
    private final ArrayList<WeakReference<Activity>> mForegroundActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the service init calls, so getAppContext is already non-null while
        // UserService and DataManager initialize.
        sInstance = this;

        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
        // serviced classes here
        UserService.init(this);
        DataManager.init(this);
    }

    /**
     * Trims cleared references first, so the size counts only activities still reachable.
     */
    public boolean hasForegroundActivities() {
        trimForegroundActivities();
        return mForegroundActivities.size() > 0;
    }

    /**
     * Matches on exact runtime class, so a subclass of clazz is not returned. Cleared references
     * are skipped here but not removed from the list.
     */
    public ArrayList<Activity> getForegroundActivitiesOfClass(Class<? extends Activity> clazz) {
        final ArrayList<Activity> result = new ArrayList<>();
        for (final WeakReference<Activity> activityWeakReference : mForegroundActivities) {
            final Activity activityOfWeak = activityWeakReference.get();
            if (activityOfWeak != null && activityOfWeak.getClass() == clazz) {
                result.add(activityOfWeak);
            }
        }

        return result;
    }

    public ArrayList<Activity> getForegroundActivities() {
        final ArrayList<Activity> result = new ArrayList<>();
        for (final WeakReference<Activity> activityWeakReference : mForegroundActivities) {
            final Activity activityOfWeak = activityWeakReference.get();
            if (activityOfWeak != null) {
                result.add(activityOfWeak);
            }
        }

        return result;
    }

    /**
     * Removes cleared references while it scans, and returns early if the activity is already
     * present. Because of that, onActivityStarted followed by onActivityResumed leaves a single
     * entry rather than two.
     */
    private void addForegroundActivity(Activity activity) {
        final Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator();
        while (i.hasNext()) {
            final WeakReference<Activity> activityWeakReference = i.next();
            final Activity activityOfWeak = activityWeakReference.get();
            if (activityOfWeak == null) {
                i.remove();
                continue;
            }
            if (activityOfWeak == activity) return;
        }

        mForegroundActivities.add(new WeakReference<Activity>(activity));
    }

    /**
     * Drops every entry that points to this activity, along with any cleared ones. A second call
     * for the same activity, as happens when it is stopped and then destroyed, finds nothing and
     * changes nothing.
     */
    private void removeForegroundActivity(Activity activity) {
        final Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator();
        while (i.hasNext()) {
            final WeakReference<Activity> activityWeakReference = i.next();
            final Activity activityOfWeak = activityWeakReference.get();
            if (activityOfWeak == null || activityOfWeak == activity) {
                i.remove();
            }
        }
    }

    private void trimForegroundActivities() {
        if (!mForegroundActivities.isEmpty()) {
            final Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator();
            while (i.hasNext()) {
                final WeakReference<Activity> activityWeakReference = i.next();
                if (activityWeakReference.get() == null) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Bridges the framework lifecycle events to the add and remove helpers. Created, paused and
     * save-state events are left empty.
     */
    class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            addForegroundActivity(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume re-adds the activity in case it is not present. The duplicate check in
            // addForegroundActivity keeps this from growing the list.
            addForegroundActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            removeForegroundActivity(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            removeForegroundActivity(activity);
        }
    }
}
