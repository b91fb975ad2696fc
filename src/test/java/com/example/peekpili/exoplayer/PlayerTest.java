/*
 * Drives the exoplayer plugin over its method channel against a local HTTP server that serves a
 * silent WAV, an SRT cue, a DASH manifest or non-media text by path suffix. The server records
 * each request's headers, and the harness records each message sent to Dart; has() and until()
 * poll those records, while player() and view() reach into the engine for the live ExoPlayer and
 * PlayerView. start() must subscribe to the event channel before any test so events are captured,
 * and stop() disposes the player before shutting the server.
 */
package com.example.peekpili.exoplayer;

import static com.example.peekpili.Harness.map;
import static org.junit.Assert.*;

import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.example.peekpili.Harness;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static final String CH = "plugins.peekpili/exoplayer", EV = CH + "_events", VIEWS = "flutter/platform_views";
    /**
     * Placeholders are language, codecs and channel count; %3$d reuses the count as the
     * representation id, so ids a6, a2, a8 and a12 stay distinct.
     */
    static final String AS = "<AdaptationSet mimeType=\"audio/mp4\" lang=\"%s\" codecs=\"%s\"><AudioChannelConfiguration"
            + " schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"%d\"/><Representation id=\"a%3$d\" bandwidth=\"1\"/></AdaptationSet>";
    /**
     * Track order matters to labelsFlagsAndTrackIndexChecks: video is 4K Dolby Vision at 24 fps,
     * then 1080p AVC; audio is Japanese E-AC-3 6ch, English AAC 2ch, DTS-HD 8ch, Opus 12ch.
     */
    static final String MPD = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT9S\"><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"1\" codecs=\"dvh1.05.06\" width=\"3840\" height=\"2160\" frameRate=\"24\" bandwidth=\"8000000\"/>"
            + "<Representation id=\"2\" codecs=\"avc1.640028\" width=\"1920\" height=\"1080\" bandwidth=\"4000000\"/></AdaptationSet>"
            + String.format(AS, "ja", "ec-3", 6) + String.format(AS, "en", "mp4a.40.2", 2) + String.format(AS, "und", "dtsl", 8)
            + String.format(AS, "und", "opus", 12) + "</Period></MPD>";
    final Harness h = new Harness();
    /**
     * Filled by the server's handler threads while the test thread reads it.
     */
    final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    HttpServer server;
    String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Map<String, String> seen = new HashMap<>();
            // Header names are lowercased so lookups such as "referer" match whatever case the
            // client sent; only the first value of each is kept.
            ex.getRequestHeaders().forEach((k, v) -> seen.put(k.toLowerCase(), v.get(0)));
            String path = ex.getRequestURI().getPath();
            seen.put("path", path);
            requests.add(seen);
            // Any other path, such as /bad, /hls/v or /dash/v, gets 20000 bytes of plain text that
            // no media parser accepts.
            byte[] body = path.endsWith(".wav") ? wav() : (path.endsWith(".srt") ? "1\n00:00:00,000 --> 00:00:09,000\nHi\n\n"
                    : path.endsWith(".mpd") ? MPD : "not media ".repeat(2000)).getBytes();
            // The exact length is sent up front, so the body goes out without chunked encoding.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Listening on the event channel makes the plugin emit events, which has() reads back from
        // the harness's record.
        h.success(EV, "listen", null);
    }

    @After
    public void stop() {
        // Disposing here stops players and pending retries from running into the next test.
        h.success(CH, "dispose", null);
        server.stop(0);
    }

    static byte[] wav() { // 30 s of 8 kHz mono 16-bit silence
        // 8000 samples/s × 2 bytes × 30 s = 480000 data bytes.
        int n = 480000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF header: chunk size 36 + data, a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 Hz, byte rate 16000, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }

    /**
     * Arguments alternate key and value, so ok("seekTo", "position", 1000) sends {position: 1000}.
     */
    Object ok(String method, Object... args) {
        return h.success(CH, method, map(args));
    }

    Map<?, ?> state() {
        return (Map<?, ?>) ok("getState");
    }

    @SuppressWarnings("unchecked")
    List<Map<?, ?>> list(String method) {
        return (List<Map<?, ?>>) ok(method);
    }

    static List<Object> field(List<Map<?, ?>> tracks, String key) {
        return tracks.stream().map(t -> t.get(key)).collect(Collectors.toList());
    }

    /**
     * Each recorded event message carries a list whose first item is the event map; a null key
     * matches any event with that name. The list is locked while streamed.
     */
    boolean has(String event, String key, Object value) {
        synchronized (h.toDart) {
            return h.toDart.stream().filter(m -> m[0].equals(EV)).map(m -> (Map<?, ?>) ((List<?>) m[1]).get(0))
                    .anyMatch(e -> event.equals(e.get("event")) && (key == null || value.equals(e.get(key))));
        }
    }

    /**
     * Runs the harness loop up to 30 s, then asserts, so a condition that never holds fails the
     * test.
     */
    static void until(BooleanSupplier done) {
        Harness.idle(30000, done);
        assertTrue(done.getAsBoolean());
    }

    ExoPlayer player() {
        return ExoPlayerPlugin.createLazyValue((ExoPlayerPlugin) h.activity.getFlutterEngine().getPlugins().get(ExoPlayerPlugin.class)).getPlayer();
    }

    PlayerView view(int id) {
        return (PlayerView) ((FrameLayout) h.activity.getFlutterEngine().getPlatformViewsController().getPlatformViewById(id).getView()).getChildAt(0);
    }

    @Test
    public void playerControlAndEvents() {
        assertEquals(false, state().get("initialized"));
        assertEquals(Arrays.asList("INVALID_URL", "URL 不能为空", null), h.call(CH, "initialize", map("url", "")));
        ok("initialize", "url", base + "/a.wav", "headers", map("Referer", "r1", "Accept-Encoding", "gzip"), "autoPlay", false);
        until(() -> has("playbackState", "state", "ready"));
        assertEquals("r1", requests.get(0).get("referer"));
        assertEquals("identity", requests.get(0).get("accept-encoding"));
        assertEquals(true, state().get("initialized"));
        assertEquals(30000L, state().get("duration"));
        ok("play");
        until(() -> has("isPlaying", "value", true));
        ok("pause");
        until(() -> has("isPlaying", "value", false));
        ok("seekTo", "position", 1000);
        ok("setPlaybackSpeed", "speed", 1.5);
        ok("setVolume", "volume", 3.0);
        assertEquals(map("position", 1000L, "playbackSpeed", 1.5f, "volume", 1f), map("position", state().get("position"),
                "playbackSpeed", state().get("playbackSpeed"), "volume", state().get("volume")));
        assertTrue(ok("getTrafficBytes") instanceof Long);
        assertTrue(has("position", null, null) && has("tracksChanged", null, null));
        ok("stop");
        until(() -> has("playbackState", "state", "idle"));
        assertEquals(0L, state().get("duration"));
        ok("dispose");
        assertEquals(false, state().get("initialized"));
    }

    @Test
    public void tracksAndSubtitles() {
        ok("initialize", "url", base + "/a.wav", "autoPlay", false);
        until(() -> !list("getAudioTracks").isEmpty());
        assertEquals(Arrays.asList("单声道", true), Arrays.asList(list("getAudioTracks").get(0).get("label"), list("getAudioTracks").get(0).get("selected")));
        assertTrue(list("getVideoTracks").isEmpty());
        assertEquals(Arrays.asList("INVALID_URL", "字幕 URL 不能为空", null), h.call(CH, "addSubtitle", map("url", "")));
        ok("addSubtitle", "url", base + "/s.srt", "label", "English", "language", "en");
        until(() -> list("getSubtitleTracks").size() == 2 && Boolean.TRUE.equals(list("getSubtitleTracks").get(1).get("selected")));
        assertEquals(Arrays.asList("关闭字幕", "English"), field(list("getSubtitleTracks"), "label"));
        ok("disableSubtitle");
        until(() -> field(list("getSubtitleTracks"), "selected").equals(Arrays.asList(true, false)));
        ok("setSubtitleTrack", "index", 1);
        until(() -> field(list("getSubtitleTracks"), "selected").equals(Arrays.asList(false, true)));
        ok("setVideoEnabled", "enabled", false);
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        ok("setVideoEnabled", "enabled", true);
        assertFalse(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
    }

    @Test
    public void platformViewIsBoundToThePlayerAndUnboundOnDispose() {
        assertEquals(1, h.success(VIEWS, "create", map("id", 1, "viewType", "plugins.peekpili/exoplayer_surface_view")));
        ok("initialize", "url", base + "/a.wav", "autoPlay", false);
        PlayerView first = view(1);
        assertSame(player(), first.getPlayer());
        h.success(VIEWS, "create", map("id", 2, "viewType", "plugins.peekpili/exoplayer_surface_view"));
        PlayerView second = view(2);
        assertSame(player(), second.getPlayer());
        assertNull(first.getPlayer());
        assertNull(ok("setSubtitleStyle", "fontSize", 1.5, "paddingB", 80, "bgOpacity", 0.5));
        h.success(VIEWS, "dispose", map("id", 2));
        assertNull(second.getPlayer());
    }

    @Test
    public void formatDetectionRetryOrderAndHeaderRules() {
        String[][] cases = {{"/v.M3U8", MimeTypes.APPLICATION_M3U8}, {"/hls/v", MimeTypes.APPLICATION_M3U8},
                {"/a.mpd", MimeTypes.APPLICATION_MPD}, {"/dash/v", MimeTypes.APPLICATION_MPD}, {"/a.wav", null}};
        for (String[] c : cases) {
            ok("initialize", "url", base + c[0], "autoPlay", false);
            assertEquals(c[0], c[1], player().getCurrentMediaItem().localConfiguration.mimeType);
        }
        requests.clear();
        // The referer header is expected on all three requests to /bad, and the first player must
        // end up released.
        ok("initialize", "url", base + "/bad", "headers", map("Referer", "r1"));
        ExoPlayer first = player();
        until(() -> has("error", null, null));
        // 1st retry skips detection, the 2nd forces HLS, whose parser ends it; the headers are kept throughout
        assertTrue(has("error", "code", PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) && has("error", "retryCount", 2));
        assertEquals(Collections.nCopies(3, "r1"), requests.stream().filter(r -> r.get("path").equals("/bad")).map(r -> r.get("referer")).collect(Collectors.toList()));
        assertTrue(first.isReleased());
        // a new URL after the retries is detected afresh, and an added subtitle keeps its type
        ok("initialize", "url", base + "/a.mpd", "autoPlay", false);
        assertEquals(MimeTypes.APPLICATION_MPD, player().getCurrentMediaItem().localConfiguration.mimeType);
        ok("addSubtitle", "url", base + "/s.srt");
        assertEquals(MimeTypes.APPLICATION_MPD, player().getCurrentMediaItem().localConfiguration.mimeType);
        ok("dispose");
        requests.clear();
        ok("initialize", "url", base + "/a.wav");
        until(() -> !requests.isEmpty());
        // After dispose, a new initialize without headers sends no referer, so earlier headers are
        // not reused.
        assertNull(requests.get(0).get("referer"));
    }

    @Test
    public void disposeCancelsAPendingRetry() {
        ok("initialize", "url", base + "/bad", "autoPlay", false);
        until(() -> player().getPlayerError() != null);
        ok("dispose");
        Harness.idle(1000, () -> false);
        assertEquals(false, state().get("initialized"));
    }

    @Test
    public void labelsFlagsAndTrackIndexChecks() {
        ok("initialize", "url", base + "/a.mpd", "autoPlay", false);
        until(() -> list("getAudioTracks").size() == 4);
        List<Map<?, ?>> audio = list("getAudioTracks"), video = list("getVideoTracks");
        assertEquals(Arrays.asList("日语 EAC3 (杜比) 5.1声道", "英语 AAC 立体声", "DTS-HD MA 7.1声道", "Opus 全景声"), field(audio, "label"));
        assertEquals(Arrays.asList(true, false, false, false), field(audio, "isDolby"));
        assertEquals(Arrays.asList(false, false, true, false), field(audio, "isDTS"));
        assertEquals(Arrays.asList("3840x2160 24fps 8000kbps", "1920x1080 4000kbps"), field(video, "label"));
        assertEquals(Arrays.asList(true, false), field(video, "isHDR"));
        assertEquals(Arrays.asList(true, false), field(video, "isDolbyVision"));
        // Audio has indices 0–3, video 0–1, and no subtitle was added, so 4, -1, 2 and 1 are all
        // out of range and leave no override.
        ok("setAudioTrack", "index", 4);
        ok("setAudioTrack", "index", -1);
        ok("setVideoTrack", "index", 2);
        ok("setSubtitleTrack", "index", 1);
        assertTrue(player().getTrackSelectionParameters().overrides.isEmpty());
        // Index 1 picks English AAC and 1080p AVC, which the overrides' codecs confirm.
        ok("setAudioTrack", "index", 1);
        ok("setVideoTrack", "index", 1);
        Set<String> chosen = new HashSet<>();
        for (TrackSelectionOverride o : player().getTrackSelectionParameters().overrides.values()) {
            chosen.add(o.mediaTrackGroup.getFormat(o.trackIndices.get(0)).codecs);
        }
        assertEquals(new HashSet<>(Arrays.asList("mp4a.40.2", "avc1.640028")), chosen);
    }
}
