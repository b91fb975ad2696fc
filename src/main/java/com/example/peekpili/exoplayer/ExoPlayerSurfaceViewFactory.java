/*
 * Builds a new ExoPlayerSurfacePlatformView for each Flutter view id. All views share the one
 * provider given at construction and so reach the same manager.
 */
package com.example.peekpili.exoplayer;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import kotlin.jvm.functions.Function0;

/**
 * SurfaceView 平台视图工厂
 * 创建 ExoPlayer SurfaceView 视图（支持 HDR 和杜比视界）
 */
public final class ExoPlayerSurfaceViewFactory extends PlatformViewFactory {
    private final Function0<ExoPlayerManager> playerManagerProvider;

    public ExoPlayerSurfaceViewFactory(Function0<ExoPlayerManager> playerManagerProvider) {
        // StandardMessageCodec decodes creation arguments, but create ignores args.
        super(StandardMessageCodec.INSTANCE);
        this.playerManagerProvider = playerManagerProvider;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Each view id gets its own view instance; nothing is cached or reused between ids.
        return new ExoPlayerSurfacePlatformView(context, viewId, playerManagerProvider);
    }
}
