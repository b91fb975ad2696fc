// Stand-in for connectivity_plus's ConnectivityBroadcastReceiver (the plugin is not served): the
// event sink that hears network changes and the monitor that reads them.
package connectivity;

import messaging.StreamSink;

public final class ConnectivityHandler {
    public final StreamSink sink;
    public final Connectivity monitor;

    public ConnectivityHandler(StreamSink sink, Connectivity monitor) {
        this.sink = sink;
        this.monitor = monitor;
    }
}
