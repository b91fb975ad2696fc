/*
 * Hosts the Flutter UI: it registers three plugins and a method channel whose calls go to
 * MultiplexListener. On creation it initialises the CompatApp singleton, registers lifecycle
 * callbacks and lets the window extend into the display cutout. Two flags that both start false
 * gate shutdown. finish only proceeds once finishAllowed is true. onDestroy only stops the proxy
 * server and audio service and kills the process once proxyStarted is true. Picture-in-picture
 * changes and user-leave hints are sent to Dart over method channels.
 */
package com.example.peekpili;

import io.flutter.embedding.android.FlutterActivity;

import hostapi.LifecycleCallbacks;
import hostapi.CompatApp;

import app.keyboard.bridge.MultiplexListener;
import app.proxy.ProxyServer;
import app.ui.dispatch.JarLoaderPlugin;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.internal.Intrinsics;

import com.example.peekpili.exoplayer.ExoPlayerPlugin;

import flutter.chat.stub.ChatPackagesPlugin;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.ryanheise.audioservice.AudioService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends FlutterActivity {
    public static final int NO_FLAGS = 0;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * While this is false, finish calls are only logged and the activity stays open.
     */
    public boolean finishAllowed;
    public boolean proxyStarted;
    /**
     * Assigned in configureFlutterEngine; onUserLeaveHint throws if it is still unset.
     */
    public MethodChannel methodChannel;

    /**
     * Registers the three plugins and answers the app channel with MultiplexListener kind 6.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new ExoPlayerPlugin());
        flutterEngine.getPlugins().add(new JarLoaderPlugin());
        flutterEngine.getPlugins().add(new ChatPackagesPlugin());
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.peekpili/app");
        methodChannel.setMethodCallHandler(new MultiplexListener(this, 6));
    }

    @Override
    public final void finish() {
        if (finishAllowed) {
            super.finish();
        } else {
            Log.w("MainActivity", "\u62d2\u7edd\u975e\u9884\u671f\u7684 finish() \u8c03\u7528\uff08\u53ef\u80fd\u6765\u81ea JAR \u722c\u866b\u4ee3\u7801\uff09");
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Log.d("MainActivity", "\u5f00\u59cb\u521d\u59cb\u5316 TVBox App \u517c\u5bb9\u5c42");

        Application application = getApplication();
        Log.d("TVBox-App", "App.init() \u88ab\u8c03\u7528");
        CompatApp.instance().init(application);

        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        Log.d("TVBox-App", "ActivityLifecycleCallbacks \u5df2\u6ce8\u518c");

        Log.d("MainActivity", "TVBox App \u517c\u5bb9\u5c42\u521d\u59cb\u5316\u5b8c\u6210");

        // The cutout mode field exists from API 28 onward, so older versions skip it; short edges
        // lets content draw into the cutout along the short screen edges.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    @Override
    public final void onDestroy() {
        // Without a started proxy, the activity is destroyed normally and the process keeps
        // running.
        if (!proxyStarted) {
            Log.w("MainActivity", "\u975e\u9884\u671f\u7684 Activity \u9500\u6bc1\uff0c\u8df3\u8fc7\u6e05\u7406\u903b\u8f91");
            super.onDestroy();
            return;
        }

        try {
            // The static server, port and mappings are reset inside ProxyServer.lock, so code
            // synchronizing on that lock never sees them half cleared; the port goes back to -1.
            synchronized (ProxyServer.lock) {
                ProxyServer server = ProxyServer.server;
                if (server != null) {
                    server.stop();
                }
                ProxyServer.server = null;
                ProxyServer.port = -1;
                ProxyServer.mappings.clear();
                Log.d("ProxyServer", "\u4ee3\u7406\u670d\u52a1\u5668\u5df2\u505c\u6b62");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "\u505c\u6b62\u4ee3\u7406\u670d\u52a1\u5668\u5931\u8d25: " + e.getMessage());
        }
        
        // Each shutdown step has its own catch, so a failed proxy stop still lets the audio
        // service stop and the process exit.
        try {
            stopService(new Intent(this, AudioService.class));
        } catch (Exception e) {
            Log.e("MainActivity", "\u505c\u6b62\u97f3\u9891\u670d\u52a1\u5931\u8d25: " + e.getMessage());
        }
        super.onDestroy();
        // Killing the process after super.onDestroy ends the whole app, including the executor's
        // threads, rather than leaving it running with no activity.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        // Never reached, because System.exit halts the VM; it leaves the method no normal
        // completion path.
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        FlutterEngine engine = getFlutterEngine();
        Intrinsics.checkNotNull(engine);
        BinaryMessenger bridge = engine.getDartExecutor().getBinaryMessenger();
        // A new channel object is made on each change, but with the same messenger and name, so
        // Dart receives onPipChanged with the new mode as a boolean.
        new MethodChannel(bridge, "floating").invokeMethod("onPipChanged", isInPictureInPictureMode);
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        MethodChannel channel = this.methodChannel;
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("methodChannel");
            throw null;
        }
        channel.invokeMethod("onUserLeaveHint", null);
    }
}
