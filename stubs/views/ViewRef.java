// Stand-in for an unidentified view holder (not served): the view to take out of its parent.
package views;

import android.view.View;

public final class ViewRef {
    public final View view;

    public ViewRef(View view) {
        this.view = view;
    }
}
