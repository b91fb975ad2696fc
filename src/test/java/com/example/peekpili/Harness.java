/*
 * Test harness that starts MainActivity under Robolectric and plays the Dart side of its Flutter
 * engine. The constructor installs a Dart listener that logs every platform-to-Dart message in
 * toDart and answers each with an empty list. call sends a MethodCall the other way and pumps the
 * main looper until a reply arrives, and success unwraps a one-element success envelope. idle, map
 * and exitStatus are static helpers for looper timing, argument maps and trapping process exit.
 */
package com.example.peekpili;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and plays the Dart side for tests, as examples/StartExample does. */
public final class Harness {
    /**
     * Stands for a null reply, because the AtomicReference must hold a non-null value before the
     * wait in call can end.
     */
    public static final Object NOT_IMPLEMENTED = "notImplemented";
    /**
     * setup() creates and resumes the activity before the fields below read from it, so their
     * order matters.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    /** What the app sent to Dart: {channel, message}. */
    public final List<Object[]> toDart = Collections.synchronizedList(new ArrayList<>());

    public Harness() {
        dart.setDartListener((channel, message, reply) -> {
            toDart.add(new Object[]{channel, message});
            // Messages sent without a reply callback are only logged.
            if (reply != null) {
                // Every Dart-bound call gets an empty list, whatever it asked for, unless a test
                // installs its own listener.
                reply.reply(Collections.emptyList());
            }
        });
    }

    /** Sends a call from Dart and waits for the reply envelope, or NOT_IMPLEMENTED. */
    public Object call(String channel, String method, Object arguments) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // A null reply is turned into NOT_IMPLEMENTED so that the wait condition below becomes
        // true.
        dart.sendToPlatform(channel, new MethodCall(method, arguments), r -> reply.set(r == null ? NOT_IMPLEMENTED : r));
        // Waits up to 20 s of looper time; if no reply comes in that time, null is returned.
        idle(20000, () -> reply.get() != null);
        return reply.get();
    }

    /** The result of a successful reply envelope [result]. */
    public Object success(String channel, String method, Object arguments) {
        List<?> envelope = (List<?>) call(channel, method, arguments);
        // Error envelopes seen in these tests have three elements (code, message, details), so any
        // size other than one fails the test.
        if (envelope.size() != 1) {
            throw new AssertionError("not a success: " + envelope);
        }
        return envelope.get(0);
    }

    /** Runs the main looper in 10 ms steps for up to ms, or until done holds. */
    public static void idle(long ms, BooleanSupplier done) {
        // done is checked before each step, so a condition that is already true runs no step at
        // all; idle(300, () -> false) advances the looper 30 times by 10 ms.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The short real sleep lets background threads run between looper steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key and value. An odd count fails with
        // ArrayIndexOutOfBoundsException, and a repeated key overwrites the value but keeps its
        // first position.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs action with System.exit and Runtime.exit trapped; answers the exit status, or null. */
    public static Integer exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so this manager blocks nothing but exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Throwing from checkExit stops the exit before the VM halts; the exception
                // carries the status back to exitStatus.
                throw new ExitTrapped(status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
            return null;
        } catch (ExitTrapped e) {
            return e.status;
        } finally {
            // The previous manager is restored even when action throws something else, which then
            // propagates to the caller.
            System.setSecurityManager(previous);
        }
    }

    private static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }
}
