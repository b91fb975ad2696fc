// Stand-in for the fluttertoast plugin's MethodCallHandlerImpl (the plugin is not served): toast
// is the toast "showToast" made last.
package messages;

import android.widget.Toast;

public final class ToastHolder {
    public Toast toast;
}
