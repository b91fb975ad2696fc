/*
 * Owns the current and target floats that its two FloatListeners write, and a main-looper
 * UiHandler, built with this instance, on which the mode 1 listener reschedules message 1.
 */
package app.smooth;

import app.proxy.MappingFunction;
import app.ui.dispatch.DispatchFunction;

import handlers.UiHandler;

import android.os.Looper;

public final class ValueSmoother {
    public final UiHandler handler;
    public final FloatListener animator;
    public final FloatListener updater;
    public float currentValue;
    public float targetValue;

    public ValueSmoother(MappingFunction animation, DispatchFunction onTimer) {
        android.os.Looper looper = Looper.getMainLooper();

        this.handler = new UiHandler(this, looper, 1);
        this.animator = new FloatListener(animation, this);
        this.updater = new FloatListener(this, onTimer);
    }
}
