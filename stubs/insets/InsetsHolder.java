// Stand-in for androidx core's system bar state monitor (package-private in androidx.core):
// the insets last seen and the items that follow them.
package insets;

import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.List;

public class InsetsHolder {
    public final List<Object> items = new ArrayList<>();
    public Insets insets = Insets.NONE;
    public Insets altInsets = Insets.NONE;
}
