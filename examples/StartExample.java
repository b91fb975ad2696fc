/*
 * Drives the app's method channels from a script with no Dart code running. It builds MainActivity
 * under Robolectric and puts a printing listener in Dart's place. It then sends each script line
 * to the engine and steps the main looper until the reply arrives. Each call gets its own
 * AtomicReference, which stays null until the app answers.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.peekpili.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Dart side: starts MainActivity under Robolectric, sends each call of the calls file
 * (-Dcalls=path, by default examples/calls.txt) through the engine's messenger, and prints each
 * reply and whatever the app sends to Dart. A line is "channel method [JSON arguments]";
 * "wait <ms>" lets that much time pass; "#" starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // setup() runs the activity through create, start and resume, so the app's channels are
        // registered before the first call is sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // When the app waits for an answer from Dart, it gets an empty list, so its reply callback
        // is still invoked.
        dart.setDartListener((channel, message, reply) -> {
            System.out.println("  to Dart on " + channel + ": " + describe(message));
            if (reply != null) {
                reply.reply(Collections.emptyList());
            }
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            // Splitting into at most three parts keeps a JSON argument with spaces whole:
            // "com.peekpili/app restartApp {"delay": 300}" gives the channel, the method and
            // {"delay": 300}.
            String[] parts = line.trim().split("\\s+", 3);
            // A blank line trims to "" and splits into one empty part, so it is skipped the same
            // way a comment is.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (parts[0].equals("wait")) {
                // The condition is never true, so the whole time passes: "wait 500" runs 50 steps
                // of 10 ms.
                idle(Long.parseLong(parts[1]), () -> false);
                continue;
            }
            // JSON objects and arrays become LinkedHashMap and ArrayList so the standard codec can
            // encode them; a line with only two parts sends null arguments.
            Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            AtomicReference<Object> reply = new AtomicReference<>();
            // A null reply is stored as the string "notImplemented", because a null reference
            // means no answer has come yet.
            dart.sendToPlatform(parts[0], new MethodCall(parts[1], arguments), r -> reply.set(r == null ? "notImplemented" : r));
            // Waits up to 20 s of looper time and stops as soon as the reply is set; if no reply
            // comes, "null" is printed.
            idle(20000, () -> reply.get() != null);
            System.out.println("  reply: " + describeReply(reply.get()));
        }
        // Lets work posted after the last reply run, so late messages to Dart are still printed.
        idle(500, () -> false);
    }

    /** Runs the main looper in 10 ms steps for up to ms, or until done holds. */
    private static void idle(long ms, BooleanSupplier done) throws InterruptedException {
        // For ms=25 the steps run at t=0, 10 and 20, which is 30 ms of looper time; done is
        // checked before each step.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The short real sleep gives background threads time to post their results to the
            // looper.
            Thread.sleep(2);
        }
    }

    /** A reply is [result] on success, [code, message, details] on error. */
    private static String describeReply(Object reply) {
        if (!(reply instanceof List)) {
            return String.valueOf(reply);
        }
        List<?> envelope = (List<?>) reply;
        // A one-element envelope means success; any other size is printed whole as an error.
        return envelope.size() == 1 ? "success " + describe(envelope.get(0)) : "error " + describe(envelope);
    }

    private static String describe(Object message) {
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            return call.method + " " + JSONObject.wrap(call.arguments);
        }
        return String.valueOf(message instanceof String ? message : JSONObject.wrap(message));
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
