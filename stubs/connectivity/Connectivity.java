// Stand-in for connectivity_plus's Connectivity (the plugin is not served): holds the system
// connectivity manager.
package connectivity;

import android.net.ConnectivityManager;

public final class Connectivity {
    public final ConnectivityManager manager;

    public Connectivity(ConnectivityManager manager) {
        this.manager = manager;
    }
}
