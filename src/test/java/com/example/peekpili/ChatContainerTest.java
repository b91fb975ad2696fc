/*
 * Robolectric tests for how keyboard (IME) heights travel from the activity to Dart over the chat
 * bottom container Pigeon channel. start builds a Harness, lets 300 ms of start-up traffic pass,
 * then replaces the Harness listener so that only messages on PIGEON are recorded and answered
 * with a fixed reply. The first test drives window insets through the single StubView in the decor
 * view and checks that rapid changes are held back. The second drives ValueSmoother directly and
 * checks which values become the target and which are sent.
 */
package com.example.peekpili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.view.ViewGroup;
import android.view.WindowInsets;

import app.proxy.MappingFunction;
import app.smooth.StubView;
import app.smooth.ValueSmoother;
import app.ui.dispatch.DispatchFunction;

import flutter.chat.stub.ChatPackagesPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatContainerTest {
    /**
     * Only messages on this exact channel name are recorded; once start replaces the listener,
     * every other channel is dropped without a reply.
     */
    static final String PIGEON = "dev.flutter.pigeon.chat_bottom_container.FSAChatBottomContainerFlutterApi.keyboardHeight";

    /** Starts the app, lets the start-up height pass, then records the heights sent to Dart and answers each with reply. */
    static Harness start(List<Object> heights, Object reply) {
        Harness h = new Harness();
        // Start-up messages still pass through the Harness listener here, so they are never
        // recorded as heights.
        Harness.idle(300, () -> false);
        h.dart.setDartListener((channel, message, r) -> {
            if (PIGEON.equals(channel)) {
                heights.add(message);
                r.reply(reply);
            }
        });
        return h;
    }

    static ChatPackagesPlugin plugin(Harness h) {
        return (ChatPackagesPlugin) h.activity.getFlutterEngine().getPlugins().get(ChatPackagesPlugin.class);
    }

    @Test
    public void keyboardHeightReachesDartOnceWithTheLastValue() {
        List<Object> heights = new ArrayList<>();
        // Every recorded height message is answered with this same three-element list.
        Harness h = start(heights, Arrays.asList("E", "bad", null));
        plugin(h).onAttachedToActivity(() -> h.activity);
        // Attaching may send heights of its own; they are given time to arrive and are then
        // cleared, so only inset-driven sends remain.
        Harness.idle(300, () -> false);
        heights.clear();
        ViewGroup decor = (ViewGroup) h.activity.getWindow().getDecorView();
        int stubs = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            stubs += decor.getChildAt(i) instanceof StubView ? 1 : 0;
        }
        assertEquals(1, stubs);
        // The cast takes child 0 directly, so the test relies on the stub being the first decor
        // child as well as the only one.
        StubView stub = (StubView) decor.getChildAt(0);
        // Two insets arrive 60 ms apart and neither reaches Dart yet; only the later one is
        // expected to be sent.
        for (int px : new int[]{300, 500}) {
            stub.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, px)).build());
            Harness.idle(60, () -> false);
        }
        assertTrue(heights.isEmpty());
        Harness.idle(300, () -> false);
        float density = stub.getResources().getDisplayMetrics().density;
        // Heights are sent in dp as a one-element list holding a double; for example, 500 px at
        // density 2.0 would arrive as [250.0].
        assertEquals(Collections.singletonList(Collections.singletonList((double) (500 / density))), heights);
    }

    @Test
    public void targetTakesOnlyPositiveValuesAndEveryValueIsSent() {
        List<Object> heights = new ArrayList<>();
        Harness h = start(heights, null);
        ValueSmoother s = new ValueSmoother(new MappingFunction(2), new DispatchFunction(plugin(h).hostApi, 3));
        for (float f : new float[]{5, 0, -1}) {
            // 5 becomes the target; 0 and -1 leave it at 5, as the next assertion shows.
            s.updater.invoke(f);
        }
        assertEquals(5f, s.targetValue, 0);
        // After an animator step, a new positive update still replaces the target.
        s.animator.invoke(7f);
        s.updater.invoke(3f);
        Harness.idle(300, () -> false);
        assertEquals(3f, s.targetValue, 0);
        List<Object> sent = new ArrayList<>();
        // All four updater values, including 0 and -1, are expected on the channel in call order,
        // each as a one-element list of double; the animator value 7 is not among them.
        for (double d : new double[]{5, 0, -1, 3}) {
            sent.add(Collections.singletonList(d));
        }
        assertEquals(sent, heights);
    }
}
