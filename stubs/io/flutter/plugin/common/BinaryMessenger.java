// Stand-in for the Flutter embedding, which no registry serves: messages are Java objects
// delivered in process, not encoded bytes.
package io.flutter.plugin.common;

/** Sends messages to the Dart side and takes the handlers for messages coming from it. */
public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
