/*
 * Adapts float updates for ValueSmoother, which builds one listener of each mode: mode 1 as its
 * animator and mode 0 as its updater. Mode 0 cancels all pending handler work, records a positive,
 * changed value as the target and then forwards it. Mode 1 forwards the value first, stores it as
 * the current value and then reschedules handler message 1.
 */
package app.smooth;

import app.proxy.MappingFunction;
import app.ui.dispatch.DispatchFunction;

import kotlin.Unit;

import kotlin.jvm.internal.Lambda;

import android.os.Handler;
import android.os.Message;

import kotlin.jvm.functions.Function1;

public final class FloatListener extends Lambda implements Function1 {
    public final int mode;
    public final Function1 callback;
    public final ValueSmoother state;

    public FloatListener(ValueSmoother state, DispatchFunction callback) {
        super(1);
        this.mode = 0;
        this.state = state;
        this.callback = callback;
    }
    
    public FloatListener(MappingFunction callback, ValueSmoother state) {
        super(1);
        this.mode = 1;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.mode) {
            case 0: {
                float f = ((Number) o).floatValue();
                ValueSmoother smoother = this.state;
                // A null token removes every callback and message, which includes a delayed
                // message 1 queued by a mode 1 listener.
                smoother.handler.removeCallbacksAndMessages(null);
                // Zero, negative or unchanged values still reach the callback but leave
                // targetValue as it was.
                if (f > 0.0F && f != smoother.targetValue) {
                    smoother.targetValue = f;
                }
                ((DispatchFunction) this.callback).invoke(f);
                return Unit.INSTANCE;
            }
            default: {
                float f = ((Number) o).floatValue();
                ((MappingFunction) this.callback).invoke(f);
                ValueSmoother smoother = this.state;
                smoother.currentValue = f;
                Handler handler = smoother.handler;
                // Coalesce rapid updates: only the last value within 100 ms is delivered
                handler.removeMessages(1);
                handler.sendMessageDelayed(Message.obtain(handler, 1), 100L);
                return Unit.INSTANCE;
            }
        }
    }
}
