// Stand-in for the share_plus Flutter plugin's Share (the plugin is not served): the activity
// and the context whose package names the share provider.
package callbacks;

import android.app.Activity;
import android.content.Context;

public class ShareTarget {
    public Activity activity;
    public Context context;

    public ShareTarget(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
