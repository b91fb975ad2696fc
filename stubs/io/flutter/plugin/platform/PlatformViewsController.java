// Stand-in for the Flutter embedding, which no registry serves. As in Flutter, the Dart side
// makes and disposes platform views with "create" {id, viewType, params} and "dispose" {id}
// on the channel flutter/platform_views. finishFrame shows what a frame drew and hides what it
// did not.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    public final SparseArray<View> overlayLayerViews = new SparseArray<>();
    public final SparseArray<View> platformViewParents = new SparseArray<>();
    public final HashSet<Integer> currentFrameUsedOverlayLayerIds = new HashSet<>();
    public final HashSet<Integer> currentFrameUsedPlatformViewIds = new HashSet<>();

    public PlatformViewsController(Context context, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Integer id = call.argument("id");
            if ("create".equals(call.method)) {
                PlatformViewFactory factory = factories.get((String) call.argument("viewType"));
                if (factory == null) {
                    result.error("error", "Unknown view type: " + call.argument("viewType"), null);
                    return;
                }
                // A second "create" for a live id replaces that view without disposing it, unlike
                // Flutter, which rejects the id.
                views.put(id, factory.create(context, id, call.argument("params")));
                result.success(id);
            } else if ("dispose".equals(call.method) && views.containsKey(id)) {
                views.remove(id).dispose();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformView getPlatformViewById(int id) {
        return views.get(id);
    }

    /**
     * Overlay layers the frame used stay shown; the others are hidden and taken out of the view
     * tree. Platform views show only when the frame was drawn through image readers and used them.
     */
    public void finishFrame(boolean isFrameRenderedUsingImageReaders) {
        for (int i = 0; i < overlayLayerViews.size(); i++) {
            View overlay = overlayLayerViews.valueAt(i);
            if (currentFrameUsedOverlayLayerIds.contains(overlayLayerViews.keyAt(i))) {
                overlay.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.GONE);
                ViewParent parent = overlay.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(overlay);
                }
            }
        }
        for (int i = 0; i < platformViewParents.size(); i++) {
            boolean shown = isFrameRenderedUsingImageReaders && currentFrameUsedPlatformViewIds.contains(platformViewParents.keyAt(i));
            platformViewParents.valueAt(i).setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
