// Stand-in for the Flutter embedding, which no registry serves. There is no Dart VM: what the
// app sends to Dart reaches the listener set with setDartListener, and sendToPlatform plays a
// message coming from Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** Delivers a message from Dart to the handler on channel; without one the reply is null. */
    public void sendToPlatform(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    public interface DartListener {
        void onMessage(String channel, Object message, BinaryReply reply);
    }
}
