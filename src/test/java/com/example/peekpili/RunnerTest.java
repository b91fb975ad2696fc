/*
 * Robolectric tests for the runnable and executor classes the app uses to hand results between
 * threads. Three Spider subclasses give testSpider a normal result, an exception with a message
 * and one without. The shared result appends successes, error codes and notImplemented to got in
 * call order. The tests then build CallbackRunner, SerialExecutor, ChannelResult and TaskRunner
 * directly and check what each delivers, and in what order.
 */
package com.example.peekpili;

import static com.example.peekpili.Harness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.callbacks.CallbackRunner;
import app.tasks.TaskRunner;

import channel.ChannelResult;

import com.example.peekpili.exoplayer.ExoPlayerPlugin;
import com.github.catvod.crawler.Spider;
import com.peekpili.jar.JarLoader;

import executors.SerialExecutor;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import queue.QueuedTask;
import scheduler.TaskQueue;

@RunWith(RobolectricTestRunner.class)
public class RunnerTest {
    public static class Demo extends Spider {
        public String homeContent(boolean filter) {
            return "home";
        }
    }

    public static class Boom extends Spider {
        public String homeContent(boolean filter) {
            throw new IllegalStateException("site down");
        }
    }

    public static class Mute extends Spider {
        public String homeContent(boolean filter) {
            throw new UnsupportedOperationException();
        }
    }

    final List<Object> got = new ArrayList<>();
    final MethodChannel.Result result = new MethodChannel.Result() {
        public void success(Object r) {
            got.add(r);
        }

        public void error(String code, String message, Object details) {
            got.add(code);
        }

        public void notImplemented() {
            got.add("notImplemented");
        }
    };

    @After
    public void clear() {
        JarLoader.get().clear();
    }

    @Test
    public void callbackRunnerKinds() throws Exception {
        Harness h = new Harness();
        File jar = File.createTempFile("spider", ".jar");
        jar.deleteOnExit();
        // An empty jar is enough, because the spider classes named by api are found on the test
        // classpath.
        new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
        String app = "com.peekpili/app";
        assertEquals(map("success", true, "data", "home"), h.success(app, "testSpider", map("key", "d", "api", Demo.class.getName(), "jar", jar.getPath())));
        List<?> boom = (List<?>) h.call(app, "testSpider", map("key", "b", "api", Boom.class.getName(), "jar", jar.getPath()));
        assertEquals(Arrays.asList("JAR_ERROR", "site down"), boom.subList(0, 2));
        // The details element carries the stack trace text, starting with the exception line and a
        // frame in the throwing class.
        assertTrue(((String) boom.get(2)).startsWith("java.lang.IllegalStateException: site down\n\tat " + Boom.class.getName()));
        List<?> mute = (List<?>) h.call(app, "testSpider", map("key", "m", "api", Mute.class.getName(), "jar", jar.getPath()));
        // When the exception has no message, its simple class name is used as the message.
        assertEquals(Arrays.asList("JAR_ERROR", "UnsupportedOperationException"), mute.subList(0, 2));
        assertTrue(((String) mute.get(2)).contains(Mute.class.getName() + ".homeContent"));

        ArrayList<String> tasks = new ArrayList<>(Arrays.asList("t1", "t2"));
        // Kind 5 passes the list to the result's success, as got shows.
        new CallbackRunner(result, tasks, 5).run();
        assertEquals(Collections.singletonList(tasks), got);

        // After listen on the events channel, the kind 17 event reaches Dart; it is checked as the
        // last toDart message, wrapped in a one-element list.
        h.call("plugins.peekpili/exoplayer_events", "listen", null);
        Object manager = ExoPlayerPlugin.createLazyValue((ExoPlayerPlugin) h.activity.getFlutterEngine().getPlugins().get(ExoPlayerPlugin.class));
        Map<String, Object> event = map("event", "x");
        new CallbackRunner(manager, event, 17).run();
        assertEquals(Collections.singletonList(event), h.toDart.get(h.toDart.size() - 1)[1]);
        // Kind 18 with the URI of a file that does not exist still leaves the player reporting
        // initialized.
        new CallbackRunner(manager, new File(jar.getParent(), "none.wav").toURI().toString(), 18).run();
        assertEquals(true, ((Map<?, ?>) h.success("plugins.peekpili/exoplayer", "getState", null)).get("initialized"));
        h.call("plugins.peekpili/exoplayer", "dispose", null);

        List<Integer> ran = new ArrayList<>();
        // The underlying executor runs each task inline and records -1 in place of an
        // IllegalStateException.
        SerialExecutor serial = new SerialExecutor(r -> {
            try {
                r.run();
            } catch (IllegalStateException e) {
                ran.add(-1);
            }
        });
        // A task queued from inside a running task runs before the outer task's exception reaches
        // the executor, which gives 1, 2, -1.
        serial.execute(() -> {
            ran.add(1);
            serial.execute(() -> ran.add(2));
            throw new IllegalStateException();
        });
        assertEquals(Arrays.asList(1, 2, -1), ran);
    }

    @Test
    public void taskRunnerKinds() {
        // ChannelResult posts to the handler instead of calling through, so nothing arrives until
        // the main looper is idled.
        new ChannelResult(result, new Handler(Looper.getMainLooper())).notImplemented();
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("notImplemented"), got);

        TaskQueue queue = new TaskQueue();
        for (String name : new String[]{"a", "b", "c"}) {
            // Each task records its name, and task b sets blocker; while blocker is non-null, c
            // stays queued.
            queue.pendingTasks.add(new QueuedTask(() -> {
                got.add(name);
                queue.blocker = name.equals("b") ? name : null;
            }));
        }
        // The runner stops after b sets blocker, leaving only c pending.
        new TaskRunner(queue, 10).run();
        assertEquals(Arrays.asList("notImplemented", "a", "b"), got);
        assertEquals(1, queue.pendingTasks.size());
        // Clearing blocker and running again drains the remaining task.
        queue.blocker = null;
        new TaskRunner(queue, 10).run();
        assertEquals(Arrays.asList("notImplemented", "a", "b", "c"), got);
        assertTrue(queue.pendingTasks.isEmpty());
    }
}
