/*
 * Delivers one reply to a Flutter MethodChannel.Result when run, with the reply's shape chosen by
 * code; as a Runnable it can be handed to a Handler or executor.
 */
package app.ui.dispatch;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ResultPoster implements Runnable {
    public final int code;
    public final MethodChannel.Result result;
    public final Object value;

    public ResultPoster(MethodChannel.Result result, Object value, int code) {
        this.code = code;
        this.result = result;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int code = this.code;
        Object value = this.value;
        MethodChannel.Result result = this.result;
        // Code 0 sends value unchanged; 1 sends success false with value as error and a null data
        // entry; 2 sends the same without data; any other code calls error with UNKNOWN_METHOD and
        // value appended to the message.
        switch (code) {
            case 0:
                result.success(value);
                return;
            case 1:
                result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", value), new Pair("data", null)));
                return;
            case 2:
                result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", value)));
                return;
            default:
                result.error("UNKNOWN_METHOD", "未知的方法: " + value, null);
                return;
        }
    }
}
