/*
 * Links a full-window stub view to the Dart side in two stages. First, onAttachedToEngine wraps
 * the engine messenger in a ChatBottomContainerFlutterApi and builds a HostApiImpl around it.
 * Later, onAttachedToActivity reads the lazy StubFactory from that host API and creates a
 * ValueSmoother whose dispatch function captures the same host API. The other lifecycle and
 * method-call callbacks do nothing beyond null checks, so a configuration change neither detaches
 * nor rebuilds anything.
 */
package flutter.chat.stub;

import app.proxy.MappingFunction;
import app.smooth.StubView;
import app.smooth.ValueSmoother;
import app.ui.dispatch.DispatchFunction;

import bridge.ChatBottomContainerFlutterApi;

import callbacks.StubInsetsListener;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;

import hostapi.HostApiImpl;

import kotlin.Lazy;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import kotlin.jvm.internal.Intrinsics;

import viewsupport.ViewListeners;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Plugin that, when attached to an activity, finds or inserts a StubView in the decor view and
 * hooks an insets listener to it. It relies on hostApi, which onAttachedToEngine creates.
 */
public final class ChatPackagesPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Set on each engine attachment; onAttachedToActivity throws if it runs before
     * onAttachedToEngine.
     */
    public HostApiImpl hostApi;

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        HostApiImpl hostApiImpl = hostApi;

        if (hostApiImpl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("hostApiImplementation");
            throw null;
        }
        Activity activity = binding.getActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
        View view = activity.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(view, "getDecorView(...)");

        // Reading the lazy value here creates the factory on the first activity attachment; the
        // getClass call on it fails with NullPointerException only if the factory is null.
        StubFactory factory = (StubFactory) ((Lazy) hostApiImpl.factory).getValue();
        // Per ValueSmoother's constructor, the mapping becomes the animator's callback and the
        // dispatch becomes the updater's callback.
        MappingFunction mapping = new MappingFunction(2);
        DispatchFunction dispatch = new DispatchFunction(hostApiImpl, 3);
        factory.getClass();
        // The smoother posts to the main looper, and the insets listener created below captures it.
        ValueSmoother smoother = new ValueSmoother(mapping, dispatch);

        View stub = null;
        FrameLayout group;
        // A decor view that is not a FrameLayout cannot host the stub, so the method logs and
        // returns without attaching any listener.
        if (view instanceof FrameLayout) {
            group = (FrameLayout) view;
        } else {
            Log.e("flutter_chat_packages", "decorView is not FrameLayout! decorView = " + view);
            return;
        }

        // Reuse a stub view already in the decor view, else add an invisible one behind the content
        boolean found = false;
        int childCount = group.getChildCount();
        // Only the first StubView child is reused; any later ones are ignored.
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof StubView) {
                Log.i("flutter_chat_packages", "found a ready-made stubView");
                stub = (StubView) child;
                found = true;
                break;
            }
        }
        if (!found) {
            Context context = group.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "decorView.context");
            stub = new StubView(context);
            stub.setVisibility(View.INVISIBLE);
            // Match_parent in both directions gives the stub the decor view's whole area.
            stub.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            group.addView(stub, 0);
            Log.i("flutter_chat_packages", "create a new stubView");
        }

        // Every activity attachment builds a fresh smoother and listener, even when an existing
        // stub is reused.
        StubInsetsListener listener = new StubInsetsListener(smoother, (StubView) stub, 1);
        ViewListeners.attachListener(stub, listener);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");
        ChatBottomContainerFlutterApi flutterApi = new ChatBottomContainerFlutterApi(messenger);
        hostApi = new HostApiImpl(flutterPluginBinding, flutterApi);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "binding");
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
    }
}
