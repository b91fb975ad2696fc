package app.ui.dispatch;

import hostapi.HostApiImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One-argument callback over a captured value; kind 3 sends the keyboard height to Dart through
 * the chat container's Flutter API.
 */
public final class DispatchFunction implements Function1 {
    public final Object captured;
    public final int kind;

    public DispatchFunction(Object captured, int kind) {
        this.captured = captured;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        // Only kind 3 exists.
        if (kind != 3) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ((HostApiImpl) captured).flutterApi.keyboardHeight(((Number) arg).doubleValue());
        return Unit.INSTANCE;
    }
}
