// Stand-in for material's SideSheetBehavior, whose drag helper, state and setStateInternal are
// private to material (not reachable): the sheet, its drag helper and its current state.
package sidesheet;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetCallback;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;

public class SideSheetBehavior {
    public final View sheet;
    public final ViewDragHelper viewDragHelper;
    public final ArrayList<SideSheetCallback> callbacks = new ArrayList<>();
    public int state;

    public SideSheetBehavior(View sheet, ViewDragHelper viewDragHelper, int state) {
        this.sheet = sheet;
        this.viewDragHelper = viewDragHelper;
        this.state = state;
    }

    /** Stores a new state and tells the callbacks about it. */
    public void setStateInternal(int newState) {
        if (state == newState) {
            return;
        }
        // Unlike material, the sheet's own visibility is not updated for the new state here.
        state = newState;
        for (SideSheetCallback callback : new ArrayList<>(callbacks)) {
            callback.onStateChanged(sheet, newState);
        }
    }
}
