// Stand-in for the Flutter embedding, which no registry serves. A reply travels as Flutter's
// envelope: [result] on success, [code, message, details] on error, null when not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replies go out as plain Java lists or null, not codec-encoded bytes as in Flutter. An exception
 * thrown by the handler propagates to the sender here, whereas Flutter catches it and replies with
 * an "error" envelope.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            AtomicBoolean done = new AtomicBoolean();
            handler.onMethodCall((MethodCall) message, new Result() {
                public void success(Object result) {
                    send(Collections.singletonList(result));
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    send(Arrays.asList(errorCode, errorMessage, errorDetails));
                }

                public void notImplemented() {
                    send(null);
                }

                private void send(Object envelope) {
                    if (done.getAndSet(true)) {
                        throw new IllegalStateException("Reply already submitted");
                    }
                    reply.reply(envelope);
                }
            });
        });
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
