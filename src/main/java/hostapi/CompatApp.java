package hostapi;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

/**
 * TVBox App compatibility layer: the application and the activity in front, for spider JARs that
 * ask the host for them. LifecycleCallbacks keeps current up to date.
 */
public final class CompatApp {
    private static final CompatApp INSTANCE = new CompatApp();
    public Application app;
    /**
     * The reference is weak, so a closed activity is not kept alive. It starts empty, so
     * current.get() gives null before any activity is recorded.
     */
    public WeakReference<Activity> current = new WeakReference<>(null);

    public static CompatApp instance() {
        return INSTANCE;
    }

    /**
     * app stays null until init runs.
     */
    public void init(Application application) {
        this.app = application;
    }
}
