// Stand-in for Flutter's EventChannel.EventSink under the name the code uses (the Flutter
// embedding is not served): success passes one event on to the Dart stream.
package messaging;

import io.flutter.plugin.common.EventChannel;

public final class StreamSink {
    private final EventChannel.EventSink events;

    public StreamSink(EventChannel.EventSink events) {
        this.events = events;
    }

    public void success(Object event) {
        events.success(event);
    }
}
