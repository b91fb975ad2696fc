// Stand-in for material's DropdownMenuEndIconDelegate, whose text view, popup flag and
// setEndIconChecked are private to material (not reachable): the dropdown arrow follows the popup.
package endicon;

import android.widget.AutoCompleteTextView;
import android.widget.Checkable;

public final class DropdownToggle {
    public final AutoCompleteTextView textView;
    public final Checkable endIcon;
    public boolean popupShown;

    public DropdownToggle(AutoCompleteTextView textView, Checkable endIcon) {
        this.textView = textView;
        this.endIcon = endIcon;
    }

    /** Points the arrow up while the popup shows and down otherwise. */
    public void updateIcon(boolean checked) {
        if (endIcon.isChecked() != checked) {
            endIcon.setChecked(checked);
        }
    }
}
