package viewsupport;

import java.util.WeakHashMap;

/**
 * The insets listener attached to each view, without keeping the view alive.
 */
public final class ViewStore {
    /**
     * A raw map from a View to its insets listener; an entry goes away once its view is collected.
     */
    public static final WeakHashMap views = new WeakHashMap<>();
}
