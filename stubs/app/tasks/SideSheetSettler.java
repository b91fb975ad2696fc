// Stand-in for material's SideSheetBehavior.StateSettlingTracker, which material keeps private
// (not reachable): keeps a side sheet settling toward targetState, one animation frame at a time.
package app.tasks;

import sidesheet.SideSheetBehavior;

public final class SideSheetSettler {
    public final SideSheetBehavior behavior;
    public int targetState;
    public boolean posted;

    public SideSheetSettler(SideSheetBehavior behavior) {
        this.behavior = behavior;
    }

    /** Sets the state to settle toward and posts one settle step (TaskRunner kind 0) unless one is pending. */
    public void continueSettling(int state) {
        if (behavior.sheet == null) {
            return;
        }
        targetState = state;
        if (!posted) {
            behavior.sheet.postOnAnimation(new TaskRunner(this, 0));
            posted = true;
        }
    }
}
