/*
 * Robolectric tests for the jar_loader method channel, which loads spider classes from jar files
 * and forwards calls to them, and for the GoProxy binary it launches. spiderJar compiles the Java
 * source in SPIDER at run time into a temporary jar, so the class is loaded from that jar rather
 * than from the test classpath. Each spider method echoes its arguments, so replies show exactly
 * what the bridge passed. data merges default key, api and jar values with extra arguments and
 * insists on success, while call returns the raw reply map. tearDown stops any GoProxy and clears
 * the JarLoader between tests.
 */
package com.example.peekpili;

import static com.example.peekpili.Harness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peekpili.jar.JarLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SpiderBridgeTest {
    /**
     * Each method returns its arguments joined together; for example, categoryContent("t", "2",
     * false, {a=b}) returns t2false{a=b}. action returns null for an empty string. proxyLocal
     * answers status, type and body, or a 302 with a Location header when a to parameter is
     * present.
     */
    static final String SPIDER = "package com.github.catvod.spider; import java.util.*;\n"
            + "public class X extends com.github.catvod.crawler.Spider { String e;\n"
            + "public void init(android.content.Context c, String e) { this.e = e; }\n"
            + "public String homeContent(boolean f) { return e + f; }\n"
            + "public String homeVideoContent() { return \"hv\"; }\n"
            + "public String categoryContent(String t, String p, boolean f, HashMap<String, String> x) { return t + p + f + x; }\n"
            + "public String detailContent(List<String> i) { return \"\" + i; }\n"
            + "public String searchContent(String k, boolean q) { return k + q; }\n"
            + "public String playerContent(String f, String i, List<String> v) { return f + i + v; }\n"
            + "public String action(String a) { return a.isEmpty() ? null : a; }\n"
            + "public Object[] proxyLocal(Map<String, String> p) { String to = p.get(\"to\"); return to == null\n"
            + " ? new Object[]{200, \"text/plain\", new TreeMap<>(p).toString()} : new Object[]{302, \"text/plain\", \"\", Map.of(\"Location\", to)}; } }";
    final Harness h = new Harness();
    String jar;

    /** Compiles spider X against the SDK stand-in into a temp jar, off the test classpath. */
    static String spiderJar() throws Exception {
        File dir = Files.createTempDirectory("spider").toFile();
        File src = new File(dir, "X.java");
        File context = new File(dir, "Context.java");
        Files.writeString(src.toPath(), SPIDER);
        // A one-class android.content.Context is compiled alongside so that the init signature
        // resolves; only X.class goes into the jar.
        Files.writeString(context.toPath(), "package android.content; public class Context {}");
        // target/classes is the compile classpath that supplies the Spider base class, and a
        // status of 0 means compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", "target/classes", "-d", dir.getPath(), src.getPath(), context.getPath()));
        File jar = new File(dir, "x.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry name must match the package path so that the class loads as
            // com.github.catvod.spider.X.
            out.putNextEntry(new JarEntry("com/github/catvod/spider/X.class"));
            out.write(Files.readAllBytes(new File(dir, "com/github/catvod/spider/X.class").toPath()));
        }
        return jar.getPath();
    }

    Map<?, ?> call(String method, Object... args) {
        return (Map<?, ?>) h.success("com.peekpili/jar_loader", method, map(args));
    }

    Object data(String method, Object... args) {
        // Extra arguments override these defaults, because putAll replaces existing keys.
        Map<String, Object> all = map("key", "k", "api", "csp_X", "jar", jar);
        all.putAll(map(args));
        Map<?, ?> reply = (Map<?, ?>) h.success("com.peekpili/jar_loader", method, all);
        assertEquals(reply.toString(), true, reply.get("success"));
        return reply.get("data");
    }

    @After
    public void tearDown() {
        call("stopGoProxy");
        JarLoader.get().clear();
    }

    @Test
    public void bridgeAnswersFromTheLoadedSpider() throws Exception {
        jar = spiderJar();
        assertEquals(map("success", true, "message", "Spider loaded successfully"),
                call("loadSpider", "key", "k", "api", "csp_X", "ext", "E", "jar", jar));
        assertEquals("Efalse", data("homeContent", "filter", false));
        assertEquals("hv", data("homeVideoContent"));
        assertEquals("t2false{a=b}", data("categoryContent", "tid", "t", "pg", "2", "filter", false, "extend", map("a", "b")));
        assertEquals("[1]", data("detailContent", "ids", List.of("1")));
        // pg is sent, but X's searchContent takes only the keyword and quick flag, giving kwtrue.
        assertEquals("kwtrue", data("searchContent", "keyword", "kw", "quick", true, "pg", "2"));
        assertEquals("fi[v]", data("playerContent", "flag", "f", "id", "i", "vipFlags", List.of("v")));
        assertEquals("go", data("action", "action", "go"));
        // Crash marks are kept per key and jar, so marking k leaves k2 unmarked.
        assertEquals(false, call("isSpiderCrashed", "key", "k", "jar", jar).get("crashed"));
        assertEquals(true, call("markSpiderCrashed", "key", "k", "jar", jar).get("success"));
        assertEquals(true, call("isSpiderCrashed", "key", "k", "jar", jar).get("crashed"));
        assertEquals(false, call("isSpiderCrashed", "key", "k2", "jar", jar).get("crashed"));
        assertEquals(true, call("setRecent", "key", "k", "jar", jar).get("success"));
        // After setRecent, JarLoader.proxyLocal is answered by spider k, whose body is the sorted
        // parameter map.
        assertEquals("{a=1}", JarLoader.get().proxyLocal(Map.of("a", "1"))[2]);
        // proxyInfo fails while no proxy server has been started.
        assertEquals(map("success", false, "error", "Proxy server not running"), call("proxyInfo"));
        assertEquals(true, call("destroySpider", "key", "k", "jar", jar).get("success"));
        // After destroySpider the next call loads k again, this time with ext F; filter is absent,
        // so it defaults to true.
        assertEquals("Ftrue", data("homeContent", "ext", "F"));
        assertEquals(Arrays.asList("UNKNOWN_METHOD", "未知的方法: nope", null), h.call("com.peekpili/jar_loader", "nope", null));
    }

    @Test
    public void missingArgumentsTakeDefaultsOrAreRefused() throws Exception {
        jar = spiderJar();
        // Without a filter argument the default is true, and without ext nothing precedes it in
        // the reply.
        assertEquals("true", data("homeContent"));
        // categoryContent defaults to page 1, filter true and an empty extend map.
        assertEquals("1true{}", data("categoryContent"));
        assertEquals("[]", data("detailContent"));
        // searchContent defaults to an empty keyword and quick set to false.
        assertEquals("false", data("searchContent"));
        assertEquals("[]", data("playerContent"));
        // An absent action reaches X as an empty string, X returns null, and the bridge reports an
        // empty string.
        assertEquals("", data("action"));
        Map<?, ?> failed = map("success", false, "message", "Failed to load spider");
        // An unknown class and a missing jar file both produce the same failure reply.
        assertEquals(failed, call("loadSpider", "key", "b", "api", "csp_Nope", "jar", jar));
        assertEquals(failed, call("loadSpider", "key", "b", "api", "csp_X", "jar", jar + ".gone"));
        assertEquals("Spider not found", call("homeContent", "key", "b", "api", "csp_Nope", "jar", jar).get("error"));
        assertEquals("Spider not found", call("searchContent", "key", "k", "jar", jar).get("error"));
        assertEquals("api is required", call("loadSpider", "key", "k", "jar", jar).get("error"));
        assertEquals("key is required", call("destroySpider", "jar", jar).get("error"));
        assertEquals("jar is required", call("markSpiderCrashed", "key", "k").get("error"));
        // An Integer tid makes the call fail, and the reply still has a data entry; the
        // startGoProxy failure below, with a string port, has none.
        Map<?, ?> thrown = call("categoryContent", "key", "k", "api", "csp_X", "jar", jar, "tid", 5);
        assertTrue(thrown.toString(), thrown.get("success").equals(false) && thrown.containsKey("data"));
        thrown = call("startGoProxy", "port", "5");
        assertTrue(thrown.toString(), thrown.get("success").equals(false) && !thrown.containsKey("data"));
    }

    @Test
    public void goProxyRunsThePreparedBinaryUntilStopped() throws Exception {
        File files = h.activity.getFilesDir();
        // Before the binary exists, the error names the pvideo file that was looked for, built
        // from arch.
        assertEquals("GoProxy binary not found: pvideo-x86_64", call("startGoProxy", "arch", "x86_64").get("error"));
        File bin = new File(files, "moyu_go/pvideo-x86_64");
        File args = new File(files, "args");
        File cached = new File(h.activity.getCacheDir(), "lib/sub/tool");
        File other = new File(files, "other/tool");
        for (File f : new File[]{bin, cached, other}) {
            f.getParentFile().mkdirs();
            // Each script writes its pid and arguments to args and then execs sleep; exec keeps
            // that pid, so the test can wait for exactly this process.
            Files.writeString(f.toPath(), "#!/bin/sh\necho $$ \"$@\" > " + args + "\nexec sleep 60\n");
        }
        // Loading a spider, even from a jar that does not exist, makes the binaries under moyu_go
        // and the cache's lib tree executable, but not a file elsewhere in the files directory.
        call("loadSpider", "key", "k", "api", "csp_X", "jar", "none.jar");
        assertTrue(bin.canExecute() && cached.canExecute());
        assertFalse(other.canExecute());
        assertEquals(5999, call("startGoProxy", "arch", "x86_64", "port", 5999).get("port"));
        // The script starts asynchronously, so the test waits until it has written its arguments.
        Harness.idle(5000, () -> args.length() > 0);
        List<String> seen = Arrays.asList(Files.readString(args.toPath()).trim().split(" "));
        // Element 0 is the pid; after it come the -port value and -danmu-dir pointing at the
        // fishdanmu directory under files.
        assertEquals(List.of("-port", "5999", "-danmu-dir", new File(files, "fishdanmu").getPath()), seen.subList(1, 5));
        ProcessHandle process = ProcessHandle.of(Long.parseLong(seen.get(0))).get();
        assertEquals("GoProxy stopped", call("stopGoProxy").get("message"));
        // The process must really end within 5 s of the stop, or get throws a TimeoutException.
        process.onExit().get(5, TimeUnit.SECONDS);
    }

    @Test
    public void goProxyPrefersAbiFamiliesInOrder() {
        // The preference order is arm64-v8a, armeabi-v7a, x86_64, then x86, whatever order the
        // device lists them in; an empty list falls back to arm64-v8a.
        String[][] cases = {{"x86", "armeabi-v7a", "arm64-v8a"}, {"x86", "armeabi-v7a"}, {"x86", "x86_64"}, {"x86"}, {}};
        String[] chosen = {"arm64-v8a", "armeabi-v7a", "x86_64", "x86", "arm64-v8a"};
        for (int i = 0; i < cases.length; i++) {
            ShadowBuild.setSupportedAbis(cases[i]);
            assertEquals("GoProxy binary not found: pvideo-" + chosen[i], call("startGoProxy").get("error"));
        }
    }
}
