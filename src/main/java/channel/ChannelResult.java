package channel;

import android.os.Handler;

import app.callbacks.CallbackRunner;
import app.tasks.TaskRunner;

import io.flutter.plugin.common.MethodChannel;

/**
 * Wraps a channel result so that any thread may reply: each reply is posted to handler's looper
 * and delivered there to delegate.
 */
public final class ChannelResult implements MethodChannel.Result {
    public final Object delegate;
    public final Handler handler;

    public ChannelResult(MethodChannel.Result delegate, Handler handler) {
        this.delegate = delegate;
        this.handler = handler;
    }

    @Override
    public void success(Object result) {
        // Posted rather than called, so the delegate is only used on the handler's looper whatever
        // thread replies.
        handler.post(new CallbackRunner(this, result, 2));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // The arguments are captured now and delivered later, in the order the replies were
        // posted.
        handler.post(() -> ((MethodChannel.Result) delegate).error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(new TaskRunner(this, 4));
    }
}
