// Stand-in for material's ClearTextEndIconDelegate, whose animateIcon is private to material (not
// reachable): fades and scales the clear-text end icon in or out.
package endicon;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class IconToggle {
    private static final long FADE_DURATION_MS = 100;
    private static final long SCALE_DURATION_MS = 150;
    private static final float HIDDEN_SCALE = 0.8f;

    public final View icon;

    public IconToggle(View icon) {
        this.icon = icon;
    }

    public void animateIcon(boolean show) {
        ViewPropertyAnimator animator = icon.animate();
        animator.cancel();
        if (show) {
            if (icon.getVisibility() != View.VISIBLE) {
                icon.setAlpha(0f);
                icon.setScaleX(HIDDEN_SCALE);
                icon.setScaleY(HIDDEN_SCALE);
                icon.setVisibility(View.VISIBLE);
            }
            animator.alpha(1f).scaleX(1f).scaleY(1f).setDuration(SCALE_DURATION_MS);
        } else {
            animator.alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(() -> icon.setVisibility(View.GONE));
        }
    }
}
