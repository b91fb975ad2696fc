/*
 * Connects Flutter to one ExoPlayerManager. On attach it creates the manager, registers a
 * platform-view factory whose views fetch the manager lazily, sends method-channel calls to the
 * manager, and gives the manager's stream handler to the event channel. dispatchMethodCall is
 * static and reads plugin.playerManager on every call. After detach, when the field is null, calls
 * get a NO_PLAYER error. The exception is getTrafficBytes, which answers from TrafficStats either
 * way. Detach clears both channel handlers, disposes the manager and sets the field to null.
 */
package com.example.peekpili.exoplayer;

import android.net.TrafficStats;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.Map;

import app.datastore.LazyProvider;

/** ExoPlayer Plugin */
public final class ExoPlayerPlugin implements FlutterPlugin {

    /**
     * Both channels are set only in onAttachedToEngine, and onDetachedFromEngine dereferences them
     * without a check, so attach must run before detach.
     */
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Shared by dispatchMethodCall, createLazyValue and, through the provider, every platform
     * view. It is null before attach and after detach.
     */
    private ExoPlayerManager playerManager;

    /**
     * The manager is created first so that the view factory's provider and the event channel's
     * stream handler both see a non-null instance.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // 创建管理实例
        playerManager = new ExoPlayerManager(binding.getApplicationContext());

        // 注册 PlatformView（SurfaceView 模式，支持 HDR）
        binding.getPlatformViewRegistry().registerViewFactory(
                "plugins.peekpili/exoplayer_surface_view",
                new ExoPlayerSurfaceViewFactory(new LazyProvider(this, 3)));

        // 方法通道
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "plugins.peekpili/exoplayer");
        // The lambda passes the plugin itself rather than a copy of the manager, so each call
        // reads the field as it is at that moment.
        methodChannel.setMethodCallHandler((call, result) -> dispatchMethodCall(ExoPlayerPlugin.this, call, result));

        // 事件通道
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "plugins.peekpili/exoplayer_events");

        eventChannel.setStreamHandler(playerManager.getEventStreamHandler());
    }

    /**
     * 播放器管理实例（供 LazyProvider 延迟获取）
     */
    public static ExoPlayerManager createLazyValue(ExoPlayerPlugin plugin) {
        // Returns the field's current value, so views that ask after detach get null; the views
        // check for null before using it.
        return plugin.playerManager;
    }

    /**
     * 处理来自 Flutter 的方法调用
     */
    public static void dispatchMethodCall(ExoPlayerPlugin plugin, MethodCall call, MethodChannel.Result result) {
        // method can be null; it skips the switch and ends in notImplemented.
        String method = call.method;
        // 流量统计不依赖播放器
        if ("getTrafficBytes".equals(method)) {
            // Answered before the manager check, so it works even when no player exists. It
            // returns the device-wide count of received bytes.
            result.success(TrafficStats.getTotalRxBytes());
            return;
        }
        ExoPlayerManager playerManager = plugin.playerManager;
        if (playerManager == null) {
            result.error("NO_PLAYER", "播放器未初始化", null);
            return;
        }
        if (method != null) {
            switch (method) {
                case "setSubtitleStyle": {
                    // Each missing argument falls back to a default. For example, a call with only
                    // fontSize 1.5 becomes setSubtitleStyle(1.5f, 5, 2.0f, 0, 0, 0.0f).
                    Double fontSize = call.argument("fontSize");
                    Integer fontWeight = call.argument("fontWeight");
                    Double strokeWidth = call.argument("strokeWidth");
                    Integer paddingH = call.argument("paddingH");
                    Integer paddingB = call.argument("paddingB");
                    Double bgOpacity = call.argument("bgOpacity");
                    playerManager.setSubtitleStyle(
                            fontSize != null ? fontSize.floatValue() : 1.0f,
                            fontWeight != null ? fontWeight.intValue() : 5,
                            strokeWidth != null ? strokeWidth.floatValue() : 2.0f,
                            paddingH != null ? paddingH.intValue() : 0,
                            paddingB != null ? paddingB.intValue() : 0,
                            bgOpacity != null ? bgOpacity.floatValue() : 0.0f);
                    result.success(null);
                    return;
                }
                case "setSubtitleTrack": {
                    Integer index = call.argument("index");
                    // A missing index becomes 0, which is the same call disableSubtitle makes.
                    playerManager.setSubtitleTrack(index != null ? index.intValue() : 0);
                    result.success(null);
                    return;
                }
                case "setVideoTrack": {
                    Integer index = call.argument("index");
                    playerManager.setVideoTrack(index != null ? index.intValue() : 0);
                    result.success(null);
                    return;
                }
                case "seekTo": {
                    // Read as Number because the codec delivers small Dart ints as Integer and
                    // large ones as Long. For example, 90000 arrives as Integer and 5000000000 as
                    // Long, and longValue handles both.
                    Number position = call.argument("position");
                    playerManager.seekTo(position != null ? position.longValue() : 0L);
                    result.success(null);
                    return;
                }
                case "disableSubtitle":
                    playerManager.setSubtitleTrack(0);
                    result.success(null);
                    return;
                case "getAudioTracks":
                    result.success(playerManager.getAudioTracks());
                    return;
                case "play":
                    playerManager.play();
                    result.success(null);
                    return;
                case "stop":
                    playerManager.stop();
                    result.success(null);
                    return;
                case "pause":
                    playerManager.pause();
                    result.success(null);
                    return;
                case "setPlaybackSpeed": {
                    Double speed = call.argument("speed");
                    // A missing speed means normal speed, 1.0.
                    playerManager.setPlaybackSpeed(speed != null ? speed.floatValue() : 1.0f);
                    result.success(null);
                    return;
                }
                case "getVideoTracks":
                    result.success(playerManager.getVideoTracks());
                    return;
                case "setVolume": {
                    Double volume = call.argument("volume");
                    playerManager.setVolume(volume != null ? volume.floatValue() : 1.0f);
                    result.success(null);
                    return;
                }
                case "setVideoEnabled": {
                    Boolean enabled = call.argument("enabled");
                    // A missing flag enables video.
                    playerManager.setVideoEnabled(enabled != null ? enabled.booleanValue() : true);
                    result.success(null);
                    return;
                }
                case "initialize": {
                    String url = call.argument("url");
                    Map<String, String> headers = call.argument("headers");
                    // A null headers map is replaced with an empty one, so the manager always
                    // receives a map.
                    if (headers == null) {
                        headers = Collections.emptyMap();
                    }
                    Boolean autoPlay = call.argument("autoPlay");
                    Boolean allowInsecureSSL = call.argument("allowInsecureSSL");
                    // A null or empty url is rejected with INVALID_URL and the manager is not
                    // touched. autoPlay defaults to true and allowInsecureSSL to false.
                    if (url != null && url.length() != 0) {
                        playerManager.initialize(
                                url,
                                headers,
                                autoPlay != null ? autoPlay.booleanValue() : true,
                                allowInsecureSSL != null ? allowInsecureSSL.booleanValue() : false);
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_URL", "URL 不能为空", null);
                    return;
                }
                case "addSubtitle": {
                    String url = call.argument("url");
                    String mimeType = call.argument("mimeType");
                    String label = call.argument("label");
                    // A missing label or language gets a default, but mimeType is passed on as
                    // received, possibly null.
                    if (label == null) {
                        label = "外挂字幕";
                    }
                    String language = call.argument("language");
                    if (language == null) {
                        language = "und";
                    }
                    if (url != null && url.length() != 0) {
                        playerManager.addExternalSubtitle(url, mimeType, label, language);
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_URL", "字幕 URL 不能为空", null);
                    return;
                }
                case "dispose":
                    // The manager is disposed but the field keeps it, so later calls still reach
                    // the same instance.
                    playerManager.dispose();
                    result.success(null);
                    return;
                case "getState":
                    result.success(playerManager.getCurrentState());
                    return;
                case "setAudioTrack": {
                    Integer index = call.argument("index");
                    playerManager.setAudioTrack(index != null ? index.intValue() : 0);
                    result.success(null);
                    return;
                }
                case "getSubtitleTracks":
                    result.success(playerManager.getSubtitleTracks());
                    return;
                default:
                    break;
            }
        }
        // Unknown method names and a null method both end here.
        result.notImplemented();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Handlers are cleared first so no new messages are dispatched while the manager is being
        // disposed.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        if (playerManager != null) {
            playerManager.dispose();
        }
        // Once null, any later dispatch answers NO_PLAYER and createLazyValue returns null.
        playerManager = null;
    }

}
