package app.proxy;

import app.callbacks.CallbackRunner;
import app.ui.dispatch.JarLoaderPlugin;

import channel.ChannelResult;

import com.example.peekpili.MainActivity;
import com.github.catvod.crawler.Spider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Runs a spider call of the app channel on the activity's executor: kind 0 prepares the proxy
 * spider, kind 1 tests a spider. The answer goes back through a ChannelResult on the main thread;
 * an exception is reported as JAR_ERROR.
 */
public final class SpiderCallTask implements Runnable {
    public final MethodCall call;
    public final MainActivity activity;
    public final MethodChannel.Result result;
    public final int kind;

    public SpiderCallTask(MethodCall call, MainActivity activity, MethodChannel.Result result, int kind) {
        this.call = call;
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Replies go through ChannelResult, so this executor thread never answers the Flutter
        // result directly.
        ChannelResult reply = new ChannelResult(result, activity.mainHandler);
        try {
            Map answer;
            switch (kind) {
                case 0:
                    answer = prepareProxySpider();
                    break;
                case 1:
                    answer = testSpider();
                    break;
                default:
                    // An unknown kind answers notImplemented and skips the CallbackRunner below.
                    reply.notImplemented();
                    return;
            }
            new CallbackRunner(reply, answer, 4).run();
        } catch (Throwable e) {
            new CallbackRunner(reply, e, 3).run();
        }
    }

    /**
     * Makes the spider named by key, api, ext and jar the recent one, whose local proxy answers
     * /proxy?do=jar, and starts the proxy server unless it runs already (on 9978, or on a free
     * port when that one is taken).
     */
    private Map prepareProxySpider() throws IOException {
        Spider spider = JarLoaderPlugin.findSpider(call);
        // A missing spider is answered with an error map rather than an exception, and the proxy
        // is not started.
        if (spider == null) {
            return JarLoaderPlugin.errorResult("Spider not found");
        }
        JarLoaderPlugin.handleSetRecent(call);
        int port;
        // Only the first caller starts the server; later callers from any thread read the stored
        // port. Server and port are stored only after a start has succeeded.
        synchronized (ProxyServer.lock) {
            if (ProxyServer.server == null) {
                ProxyServer server = new ProxyServer(9978);
                try {
                    server.start();
                } catch (IOException e) {
                    // Port 0 lets the system pick a free port, so getListeningPort below gives the
                    // number actually bound. If this start fails too, the IOException reaches
                    // run's catch.
                    server = new ProxyServer(0);
                    server.start();
                }
                ProxyServer.server = server;
                ProxyServer.port = server.getListeningPort();
            }
            port = ProxyServer.port;
        }
        // This is set even when the server was already running.
        activity.proxyStarted = true;
        // The URL carries the bound port, which is not 9978 after the fallback.
        return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("port", port),
                new Pair("proxyUrl", "http://127.0.0.1:" + port + "/proxy"));
    }

    /**
     * Loads the spider and answers its home content.
     */
    private Map testSpider() throws Exception {
        Spider spider = JarLoaderPlugin.findSpider(call);
        if (spider == null) {
            return JarLoaderPlugin.errorResult("Spider not found");
        }
        // An exception from homeContent goes up to run and is reported as JAR_ERROR.
        return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", spider.homeContent(false)));
    }
}
