// Stand-in for androidx.customview's ViewDragHelper as the code names it (the constant argument of
// continueSettling was folded away; not served under this name): steps a settling view.
package drag;

import androidx.customview.widget.ViewDragHelper;

public final class DragHelper {
    private final ViewDragHelper helper;

    public DragHelper(ViewDragHelper helper) {
        this.helper = helper;
    }

    /** Moves the captured view one step; true while it is still settling. */
    public boolean continueSettling() {
        return helper.continueSettling(true);
    }
}
