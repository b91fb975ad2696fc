/*
 * Checks what starting the app's activity sets up, via the harness: answers on the app, jar-loader
 * and exoplayer channels, a StubView as the decor view's first child, CompatApp's current
 * activity, and short-edges cutout mode.
 */
package com.example.peekpili;

import static com.example.peekpili.Harness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import app.smooth.StubView;

import hostapi.CompatApp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersThePluginsAndTheAppChannel() {
        Harness h = new Harness();
        // Each call must succeed; the jar-loader answer is a map whose "success" flag is asserted,
        // and the player reports itself uninitialized until initialize runs.
        assertEquals(true, h.success("com.peekpili/app", "exitImmersiveMode", null));
        assertEquals(true, ((Map<?, ?>) h.success("com.peekpili/jar_loader", "isSpiderCrashed", map("key", "k", "jar", "j"))).get("success"));
        assertEquals(false, ((Map<?, ?>) h.success("plugins.peekpili/exoplayer", "getState", null)).get("initialized"));
        assertTrue(((ViewGroup) h.activity.getWindow().getDecorView()).getChildAt(0) instanceof StubView);
        assertSame(h.activity, CompatApp.instance().current.get());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                h.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
