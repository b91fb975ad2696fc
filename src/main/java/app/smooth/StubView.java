package app.smooth;

import android.content.Context;
import android.view.View;

/**
 * Invisible view at index 0 of the decor view; it receives the window insets from which the
 * keyboard height is read.
 */
public class StubView extends View {
    /**
     * Draws nothing. Only the insets it receives are used.
     */
    public StubView(Context context) {
        super(context);
    }
}
