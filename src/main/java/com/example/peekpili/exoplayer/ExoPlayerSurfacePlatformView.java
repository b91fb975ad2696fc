/*
 * Wraps a media3 PlayerView in a FrameLayout and exposes it as a Flutter platform view. The
 * constructor sets up the PlayerView and finds its inner SurfaceView, so surface creation and
 * destruction can be forwarded to the manager. It then registers the PlayerView with the manager
 * and binds the player if one already exists. The manager is fetched through the provider on each
 * use rather than cached, so every step sees the current instance and skips its work when that is
 * null. dispose unregisters the view and unbinds the player.
 */
package com.example.peekpili.exoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import io.flutter.plugin.platform.PlatformView;

import kotlin.jvm.functions.Function0;

/**
 * ExoPlayer SurfaceView 平台视图
 */
public final class ExoPlayerSurfacePlatformView implements PlatformView {
    /**
     * An empty holder whose private constructor leaves this single instance as the only one.
     */
    public static final Companion Companion = new Companion();
    private static final String TAG = "ExoPlayerSurfaceView";

    private final Context context;
    private final int viewId;
    /**
     * Invoked at construction, in each surface callback and in dispose; it may return null.
     */
    private final Function0<ExoPlayerManager> playerManagerProvider;
    private final FrameLayout container;
    private final PlayerView playerView;
    /**
     * True between surfaceCreated and surfaceDestroyed, false before the first creation.
     */
    private boolean surfaceReady;

    public ExoPlayerSurfacePlatformView(Context context, int viewId,
                                        Function0<ExoPlayerManager> playerManagerProvider) {
        this.context = context;
        this.viewId = viewId;
        this.playerManagerProvider = playerManagerProvider;

        // 创建容器
        this.container = new FrameLayout(context);

        // 创建 PlayerView（SurfaceView 模式，支持 HDR）
        this.playerView = new PlayerView(context);
        playerView.setUseController(false);       // 不显示控制器
        playerView.setUseArtwork(false);          // 无封面艺术
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER); // 不显示缓冲
        // FILL stretches the video to the container and ignores its aspect ratio.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL); // 拉伸模式，填充整个容器
        playerView.setShutterBackgroundColor(Color.BLACK); // 黑色遮罩背景
        playerView.setKeepContentOnPlayerReset(true); // 播放器重置时保留最后一帧
        playerView.setControllerHideOnTouch(false);
        playerView.setKeepScreenOn(true); // 防止屏幕熄灭

        // PlayerView 默认使用 SurfaceView，支持 HDR
        container.addView(
                playerView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        // 查找内部 SurfaceView
        SurfaceView surfaceView = findSurfaceView(playerView);
        // If PlayerView holds no SurfaceView, no callback is added and the manager is never told
        // about surface changes.
        if (surfaceView != null) {
            // 监听 SurfaceView 的生命周期
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null) {
                // The callback is added after addView. The surface is created later, when the view
                // reaches a window, so the first surfaceCreated comes after the constructor
                // returns.
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        surfaceReady = true;
                        Log.d(TAG, "Surface 已创建 (surfaceCreated)");
                        // 通知 ExoPlayerManager
                        ExoPlayerManager manager = playerManagerProvider.invoke();
                        if (manager != null) {
                            manager.onSurfaceReady();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        // Size changes are only logged; the manager is not notified.
                        Log.d(TAG, "Surface 已变化: " + width + "x" + height);
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        surfaceReady = false;
                        Log.d(TAG, "Surface 已销毁 (surfaceDestroyed)");
                        // 通知 ExoPlayerManager
                        ExoPlayerManager manager = playerManagerProvider.invoke();
                        if (manager != null) {
                            manager.onSurfaceDestroyed();
                        }
                    }
                });
            }
        }

        // 获取 ExoPlayerManager 并绑定 PlayerView
        ExoPlayerManager manager = playerManagerProvider.invoke();
        // With a null manager the PlayerView is neither registered nor bound, and it stays blank
        // unless something else sets its player.
        if (manager != null) {
            // 注册到 Manager
            manager.registerPlayerView(playerView);

            // 立即绑定播放器到 PlayerView（如果播放器已初始化）
            ExoPlayer player = manager.getPlayer();
            if (player != null) {
                playerView.setPlayer(player);
                Log.d(TAG, "PlayerView 已绑定到播放器 (HDR/杜比视界模式)");
            } else {
                Log.d(TAG, "PlayerView 已注册，但播放器尚未创建");
            }
        } else {
            Log.w(TAG, "警告: ExoPlayerManager 为 null，无法绑定 PlayerView");
        }

        Log.d(TAG, "ExoPlayer PlayerView 已创建 (SurfaceView 模式，支持 HDR)");
    }

    @Override
    public View getView() {
        // Flutter receives the container, and PlayerView fills it through MATCH_PARENT.
        return container;
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewAttached(View flutterView) {
        // 不需要特殊处理
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewDetached() {
        // 不需要特殊处理
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionLocked() {
        // 不需要特殊处理
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionUnlocked() {
        // 不需要特殊处理
    }

    @Override
    public void dispose() {
        Log.d(TAG, "ExoPlayer SurfaceView 已销毁");

        // 从 Manager 注销 PlayerView
        ExoPlayerManager manager = playerManagerProvider.invoke();
        if (manager != null) {
            // Unregistering comes before unbinding, and the unbind runs even when the manager is
            // null.
            manager.unregisterPlayerView(playerView);
        }

        // 断开播放器与视图的绑定
        playerView.setPlayer(null);
    }

    /**
     * 递归查找 SurfaceView（PlayerView 内部嵌套结构）
     */
    private SurfaceView findSurfaceView(View view) {
        // Searches depth-first in child order and returns the first SurfaceView found, or null if
        // the tree has none.
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = group.getChildAt(i);
                SurfaceView result = findSurfaceView(childView);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
