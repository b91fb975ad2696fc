package app.ui.dispatch;

import N2.d_2;
import O2.x_2;

/**
 * Delivers one reply to the channel result from a Runnable, so it can be posted to the main
 * looper.
 */
public final class ResultPoster implements Runnable {
    public final int code;
    public final L1.j_2 result;
    public final String value;

    public ResultPoster(L1.j_2 result, String value, int code) {
        this.code = code;
        this.result = result;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int code = this.code;
        String value = this.value;
        L1.j_2 result = this.result;
        // 0 sends the value as is. 1 and 2 send failure maps, with and without a null data entry.
        // Any other code reports the value as an unknown method name.
        switch (code) {
            case 0:
                result.success(value);
                return;
            case 1:
                result.success(x_2.l0(new d_2("success", Boolean.FALSE), new d_2("error", value), new d_2("data", null)));
                return;
            case 2:
                result.success(x_2.l0(new d_2("success", Boolean.FALSE), new d_2("error", value)));
                return;
            default:
                result.error("UNKNOWN_METHOD", "未知的方法: ".concat(value), null);
                return;
        }
    }
}
