// Stand-in for androidx core's protection group (package-private in androidx.core): a view
// kept clear of the system bars, padded by the insets on update().
package insets;

import android.view.View;

import androidx.core.graphics.Insets;

public class InsetsItem {
    public final View view;
    public Insets insets = Insets.NONE;
    public Insets altInsets = Insets.NONE;

    public InsetsItem(View view) {
        this.view = view;
    }

    public void update() {
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }
}
