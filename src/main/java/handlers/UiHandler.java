package handlers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.smooth.ValueSmoother;

/**
 * Handler chosen by kind: for kind 1, message 1 hands the smoother's current value to its updater
 * once no newer value came within the delay.
 */
public final class UiHandler extends Handler {
    public final Object owner;
    public final int kind;

    public UiHandler(Object owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other kinds and message codes are ignored.
        if (kind == 1 && msg.what == 1) {
            ValueSmoother smoother = (ValueSmoother) owner;
            // The value is read when the message runs, so the updater gets the latest value rather
            // than the one current when the message was sent.
            smoother.updater.invoke(smoother.currentValue);
        }
    }
}
