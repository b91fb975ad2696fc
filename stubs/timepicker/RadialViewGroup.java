// Stand-in for material's RadialViewGroup, which is package-private in material (served, but not
// reachable): lays its children out evenly on a circle of the given radius around a center view.
package timepicker;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;

public class RadialViewGroup extends ConstraintLayout {
    public final int centerId;
    public final int radius;

    public RadialViewGroup(Context context, int centerId, int radius) {
        super(context);
        this.centerId = centerId;
        this.radius = radius;
    }

    /** Puts each visible child, other than the center, at the next 360/n degree step. */
    public void updateLayoutParams() {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() != centerId && child.getVisibility() != View.GONE) {
                views.add(child);
            }
        }
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        float angle = 0;
        for (View view : views) {
            constraintSet.constrainCircle(view.getId(), centerId, radius, angle);
            angle += 360f / views.size();
        }
        constraintSet.applyTo(this);
    }
}
