// Stand-in for the Flutter embedding, which no registry serves. As in Flutter, the Dart side
// makes and disposes platform views with "create" {id, viewType, params} and "dispose" {id}
// on the channel flutter/platform_views.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public PlatformViewsController(Context context, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Integer id = call.argument("id");
            if ("create".equals(call.method)) {
                PlatformViewFactory factory = factories.get((String) call.argument("viewType"));
                if (factory == null) {
                    result.error("error", "Unknown view type: " + call.argument("viewType"), null);
                    return;
                }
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
}
