// Stand-in for Flutter's PlatformViewsController as R8 named it (the Flutter embedding is not
// served): g(b) is finishFrame, which shows what this frame drew and hides what it did not.
package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashSet;

public final class s_2 {
    public final SparseArray<View> overlayLayerViews = new SparseArray<>();
    public final SparseArray<View> platformViewParents = new SparseArray<>();
    public final HashSet<Integer> currentFrameUsedOverlayLayerIds = new HashSet<>();
    public final HashSet<Integer> currentFrameUsedPlatformViewIds = new HashSet<>();

    /**
     * Overlay layers the frame used stay shown; the others are hidden and taken out of the view
     * tree. Platform views show only when the frame was drawn through image readers and used them.
     */
    public void g(boolean isFrameRenderedUsingImageReaders) {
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
