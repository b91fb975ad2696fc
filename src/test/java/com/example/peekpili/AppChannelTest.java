/*
 * Tests MainActivity's app channel through a Harness that sends calls and records messages to
 * Dart. Robolectric's shadow application captures started activities, stopped services and process
 * kills. Timed behaviour is checked by stepping the looper to just before and just after a
 * deadline.
 */
package com.example.peekpili;

import static com.example.peekpili.Harness.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ryanheise.audioservice.AudioService;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    static final String APP = "com.peekpili/app";
    final Harness h = new Harness();
    /**
     * Shadow of the application; tests pop started activities and stopped services from it in
     * order.
     */
    final ShadowApplication app = shadowOf(h.activity.getApplication());

    /** Sends a call that answers true and returns the activity started. */
    Intent send(String method, Object args) {
        // The call must answer true; the next started activity, or null if there is none, is
        // returned.
        assertEquals(true, h.success(APP, method, args));
        return app.getNextStartedActivity();
    }

    @Test
    public void restartWaitsForTheDelayThenRestartsAndExits() {
        for (Integer delay : new Integer[]{null, 300}) {
            assertEquals(true, h.success(APP, "restartApp", delay == null ? null : map("delay", delay)));
            // With no delay argument, the wait is 1000 ms.
            long due = delay == null ? 1000 : delay;
            // For a delay of 300, after 280 ms no exit has happened and nothing has been started.
            assertNull(Harness.exitStatus(() -> Harness.idle(due - 20, () -> false)));
            assertNull(app.getNextStartedActivity());
            // Forty more milliseconds cross the deadline, so the process exits with status 0 and
            // the restart intent is started.
            assertEquals(Integer.valueOf(0), Harness.exitStatus(() -> Harness.idle(40, () -> false)));
            Intent restart = app.getNextStartedActivity();
            assertEquals(new ComponentName(h.activity, MainActivity.class), restart.getComponent());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
    }

    @Test
    public void windowControlAndUnknownMethod() {
        assertEquals(true, h.success(APP, "enterImmersiveMode", null));
        // Entering sets this window flag bit and soft input mode 51; exiting clears the bit and
        // sets mode 16.
        assertEquals(131072, h.activity.getWindow().getAttributes().flags & 131072);
        assertEquals(51, h.activity.getWindow().getAttributes().softInputMode);
        assertEquals(true, h.success(APP, "exitImmersiveMode", null));
        assertEquals(0, h.activity.getWindow().getAttributes().flags & 131072);
        assertEquals(16, h.activity.getWindow().getAttributes().softInputMode);
        // back starts the home screen instead of finishing the activity.
        Intent home = send("back", null);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Answers true but starts no activity.
        assertNull(send("setPipAutoEnterEnabled", map("autoEnable", true)));
        assertEquals(Harness.NOT_IMPLEMENTED, h.call(APP, "noSuchMethod", null));
    }

    @Test
    public void finishIsRefusedUntilExitAndDestroyCleansUp() {
        // finish() is ignored until exit has been called.
        h.activity.finish();
        assertFalse(h.activity.isFinishing());
        assertEquals(true, h.success(APP, "exit", null));
        assertTrue(h.activity.isFinishing());
        // Destroying the activity exits with status 0, stops the audio service and kills the
        // process.
        assertEquals(Integer.valueOf(0), Harness.exitStatus(() -> h.controller.pause().stop().destroy()));
        assertEquals(AudioService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void activityEventsReachDart() {
        h.activity.onPictureInPictureModeChanged(true, new Configuration());
        h.controller.userLeaving();
        // Each MethodCall is rewritten as a "method=arguments" string so Arrays.equals can compare
        // the sends as text.
        for (Object[] sent : h.toDart) {
            if (sent[1] instanceof MethodCall) {
                MethodCall call = (MethodCall) sent[1];
                sent[1] = call.method + "=" + call.arguments;
            }
        }
        // The PiP change goes to the "floating" channel, and the user-leave hint goes to the app
        // channel with null arguments.
        assertTrue(h.toDart.stream().anyMatch(s -> Arrays.equals(s, new Object[]{"floating", "onPipChanged=true"})));
        assertTrue(h.toDart.stream().anyMatch(s -> Arrays.equals(s, new Object[]{APP, "onUserLeaveHint=null"})));
    }

    @Test
    public void handOffs() {
        Intent settings = send("linkVerifySettings", null);
        assertEquals("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS", settings.getAction());
        assertEquals("package:" + h.activity.getPackageName(), settings.getDataString());

        // Every argument becomes an extra of the explicit intent that is started.
        Intent bili = send("biliSendCommAntifraud", map("action", 1, "oid", 123456789012L, "type", 2, "rpid", 3,
                "root", 4, "parent", 5, "ctime", 6, "comment_text", "hi", "pictures", "[]", "source_id", "s",
                "uid", 7, "cookies", Arrays.asList("a=1", "b=2")));
        assertEquals("icu.freedomIntrovert.biliSendCommAntifraud.ByXposedLaunchedActivity", bili.getComponent().getClassName());
        Bundle e = bili.getExtras();
        assertEquals("1 123456789012 2 3 4 5 6 hi [] s 7 [a=1, b=2]", String.join(" ", Arrays.asList(e.get("action") + "",
                e.get("oid") + "", e.get("type") + "", e.get("rpid") + "", e.get("root") + "", e.get("parent") + "",
                e.get("ctime") + "", e.get("comment_text") + "", e.get("pictures") + "", e.get("source_id") + "",
                e.get("uid") + "", e.get("cookies") + "")));
        app.checkActivities(true); // the companion app is not installed: launching it fails
        // The failed start is answered as false, not as a channel error.
        assertEquals(false, h.success(APP, "biliSendCommAntifraud", map("action", 1)));
        app.checkActivities(false);

        // music: MEDIA_SEARCH, then play-from-search; false when nothing resolves
        Object[] song = {"title", "Song", "artist", "Someone", "album", "Album"};
        // No activity handles the search yet, so the call answers false.
        assertEquals(false, h.success(APP, "music", map(song)));
        ComponentName player = new ComponentName("org.player", "org.player.Search");
        // Adds a player activity with a play-from-search filter in the default category, so the
        // intent resolves.
        shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter("android.media.action.MEDIA_PLAY_FROM_SEARCH");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        assertEquals(true, h.success(APP, "music", map(song)));
        Intent music = app.getNextStartedActivity();
        assertEquals("android.media.action.MEDIA_PLAY_FROM_SEARCH", music.getAction());
        // The title is sent both as the search query and as the title extra.
        assertArrayEquals(new String[]{"Song", "Song", "Someone", "Album"}, new String[]{music.getStringExtra("query"),
                music.getStringExtra("android.intent.extra.title"), music.getStringExtra("android.intent.extra.artist"),
                music.getStringExtra("android.intent.extra.album")});
    }
}
