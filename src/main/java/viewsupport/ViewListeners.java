package viewsupport;

import android.view.View;

/**
 * Attaches an insets listener to a view, records it in ViewStore and asks for the current insets.
 */
public final class ViewListeners {
    public static void attachListener(View view, View.OnApplyWindowInsetsListener listener) {
        // The listener is set before requestApplyInsets, so it receives the current insets now
        // rather than at the next change.
        view.setOnApplyWindowInsetsListener(listener);
        ViewStore.views.put(view, listener);
        view.requestApplyInsets();
    }
}
