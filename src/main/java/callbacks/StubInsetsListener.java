package callbacks;

import android.view.View;
import android.view.WindowInsets;

import app.smooth.StubView;
import app.smooth.ValueSmoother;

/**
 * Insets listener of the stub view: the keyboard height (the IME inset above the navigation bar,
 * in dp) goes to the smoother's animator. The insets are passed on unconsumed.
 */
public final class StubInsetsListener implements View.OnApplyWindowInsetsListener {
    public final ValueSmoother smoother;
    public final StubView view;
    public final int kind;

    public StubInsetsListener(ValueSmoother smoother, StubView view, int kind) {
        this.smoother = smoother;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // WindowInsets.Type needs API level 30.
        int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
        int navigation = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        // Subtracting the navigation bar keeps only the part of the keyboard above it, and max(0)
        // clamps to 0 while the keyboard is hidden. For example, ime 840 px and nav 126 px at
        // density 2.625 give 714 / 2.625 = 272 dp.
        smoother.animator.invoke(Math.max(0, ime - navigation) / v.getResources().getDisplayMetrics().density);
        // The insets are returned unconsumed, so other views still receive them.
        return insets;
    }
}
