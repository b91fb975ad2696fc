/*
 * For each height, a new BasicMessageChannel with the standard codec is built on the stored
 * messenger, so the class keeps no channel state between calls.
 */
package bridge;

import app.keyboard.bridge.MultiTypeDispatcher;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Collections;

/**
 * The chat container's Flutter API: sends the keyboard height to Dart; MultiTypeDispatcher reads
 * the reply.
 */
public final class ChatBottomContainerFlutterApi {
    public final BinaryMessenger messenger;

    public ChatBottomContainerFlutterApi(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void keyboardHeight(double height) {
        // The height is sent as a one-element list, the argument form pigeon channels decode; for
        // example, 312.5 is sent as [312.5].
        new BasicMessageChannel<Object>(messenger,
                "dev.flutter.pigeon.chat_bottom_container.FSAChatBottomContainerFlutterApi.keyboardHeight",
                StandardMessageCodec.INSTANCE).send(Collections.singletonList(height), new MultiTypeDispatcher(0));
    }
}
