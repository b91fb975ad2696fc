// Stand-in for connectivity_plus's ConnectivityBroadcastReceiver (the plugin is not served): the
// event sink that hears network changes and the monitor that reads them.
package connectivity;

import io.flutter.plugin.common.EventChannel;

public final class ConnectivityHandler {
    public final EventChannel.EventSink sink;
    public final Connectivity monitor;

    public ConnectivityHandler(EventChannel.EventSink sink, Connectivity monitor) {
        this.sink = sink;
        this.monitor = monitor;
    }
}
