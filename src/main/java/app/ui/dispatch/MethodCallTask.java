/*
 * Picks the handler by method name on a pool thread and turns its outcome into one answer and one
 * code. ResultPoster then delivers that pair on the main thread. Exactly one post is made per run,
 * whether the handler returns, throws or the method is unknown.
 */
package app.ui.dispatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;

/**
 * Runs one call of the jar_loader channel on the plugin's pool. The handler is picked by method
 * name, and its answer is posted to the main thread with a ResultPoster: code 0 for the handler's
 * map, 1 or 2 for an exception that escapes a handler (1, with a null data entry, for the methods
 * that answer data), and 3 for an unknown method.
 */
public final class MethodCallTask implements Runnable {
    /**
     * Failures of these methods get code 1; any other failing method, including a null method
     * name, gets code 2.
     */
    private static final List<String> DATA_METHODS = Arrays.asList("homeContent", "homeVideoContent",
            "categoryContent", "detailContent", "searchContent", "playerContent", "action");
    public final MethodCall call;
    public final int kind;
    public final JarLoaderPlugin plugin;
    public final MethodChannel.Result result;

    public MethodCallTask(MethodCall call, int kind, JarLoaderPlugin plugin, MethodChannel.Result result) {
        this.call = call;
        this.kind = kind;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void run() {
        String method = call.method;
        Object answer;
        int code = 0;
        try {
            // String.valueOf turns a null method name into "null", so the switch does not throw
            // and the call falls to the default branch.
            switch (String.valueOf(method)) {
                case "loadSpider":
                    answer = plugin.handleLoadSpider(call);
                    break;
                case "homeContent":
                    answer = JarLoaderPlugin.handleHomeContent(call);
                    break;
                case "homeVideoContent":
                    answer = JarLoaderPlugin.handleHomeVideoContent(call);
                    break;
                case "categoryContent":
                    answer = JarLoaderPlugin.handleCategoryContent(call);
                    break;
                case "detailContent":
                    answer = JarLoaderPlugin.handleDetailContent(call);
                    break;
                case "searchContent":
                    answer = JarLoaderPlugin.handleSearchContent(call);
                    break;
                case "playerContent":
                    answer = JarLoaderPlugin.handlePlayerContent(call);
                    break;
                case "action":
                    answer = plugin.handleAction(call);
                    break;
                case "destroySpider":
                    answer = JarLoaderPlugin.handleDestroySpider(call);
                    break;
                case "isSpiderCrashed":
                    answer = JarLoaderPlugin.handleIsSpiderCrashed(call);
                    break;
                case "markSpiderCrashed":
                    answer = JarLoaderPlugin.handleMarkSpiderCrashed(call);
                    break;
                case "setRecent":
                    answer = JarLoaderPlugin.handleSetRecent(call);
                    break;
                case "proxyInfo":
                    answer = JarLoaderPlugin.handleProxyInfo();
                    break;
                case "startGoProxy":
                    answer = plugin.startGoProxy(call);
                    break;
                case "stopGoProxy":
                    answer = plugin.stopGoProxy();
                    break;
                default:
                    // The unknown method name itself becomes the answer, with code 3.
                    answer = method;
                    code = 3;
            }
        } catch (Throwable e) {
            // Uses the message, or toString when the message is null, so a caught failure never
            // gives a null answer.
            answer = e.getMessage() != null ? e.getMessage() : e.toString();
            code = DATA_METHODS.contains(method) ? 1 : 2;
        }
        // Posting keeps every Result call on the main thread, where Flutter expects channel
        // replies.
        plugin.mainHandler.post(new ResultPoster(result, answer, code));
    }
}
