/*
 * Keeps CompatApp.current pointing at the activity most recently created, started or resumed. It
 * clears that record when the activity is destroyed.
 */
package hostapi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Records the activity in front in CompatApp.current. It is registered after the activity's own
 * onCreate, so started and resumed record it too.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A WeakReference, so the record never keeps a destroyed activity in memory.
        CompatApp.instance().current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onActivityCreated(activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityCreated(activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The record is cleared only when the destroyed activity is the one recorded, so
        // destroying an older activity leaves a newer one's record intact.
        if (CompatApp.instance().current.get() == activity) {
            CompatApp.instance().current.clear();
        }
    }
}
