/*
 * Robolectric tests for the local HTTP proxy the app starts for spiders, driven through the app
 * and jar_loader method channels and by real HTTP requests to 127.0.0.1. ProxyServer keeps its
 * server and port in static fields guarded by ProxyServer.lock. tearDown resets them to null and
 * -1 and clears the JarLoader, so each test starts with no server running. send opens a connection
 * to the current port and flattens the reply into one string for exact comparison.
 */
package com.example.peekpili;

import static com.example.peekpili.Harness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.proxy.ProxyServer;

import com.peekpili.jar.JarLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    static final String APP = "com.peekpili/app";
    final Harness h = new Harness();
    HttpServer remote;

    @After
    public void tearDown() {
        synchronized (ProxyServer.lock) {
            if (ProxyServer.server != null) {
                ProxyServer.server.stop();
            }
            ProxyServer.server = null;
            ProxyServer.port = -1;
        }
        JarLoader.get().clear();
        if (remote != null) {
            remote.stop(0);
        }
    }

    /**
     * Built fresh on each call because a test changes keys in the returned map; the jar is the
     * spider compiled by SpiderBridgeTest.spiderJar.
     */
    Map<String, Object> spider() throws Exception {
        return map("key", "k", "api", "csp_X", "ext", "E", "jar", SpiderBridgeTest.spiderJar());
    }

    /** "status Location body" of a request to the proxy; a form makes it a POST. */
    static String send(String path, String form, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ProxyServer.port + path).openConnection();
        // Redirects are not followed, so the 302 status and its Location header stay in the result
        // string.
        c.setInstanceFollowRedirects(false);
        // headers alternate name and value.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Setting output and writing a body turns the request into a POST.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes());
        }
        int code = c.getResponseCode();
        // For codes of 400 and above the body is on the error stream, because getInputStream would
        // throw.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // A missing Location prints as null, giving strings such as 200 null {a=1, ...}.
        return code + " " + c.getHeaderField("Location") + " " + new String(in.readAllBytes());
    }

    @Test
    public void prepareProxySpiderServesUntilTheActivityIsDestroyed() throws Exception {
        Map<String, Object> spider = spider();
        // Before any spider is prepared, the port reads -1.
        assertEquals(-1, h.success(APP, "getProxyPort", null));
        Map<?, ?> prepared = (Map<?, ?>) h.success(APP, "prepareProxySpider", spider);
        assertEquals(true, prepared.get("success"));
        assertEquals(ProxyServer.port, prepared.get("port"));
        assertEquals(ProxyServer.port, h.success(APP, "getProxyPort", null));
        assertEquals("http://127.0.0.1:" + ProxyServer.port + "/proxy",
                ((Map<?, ?>) h.success("com.peekpili/jar_loader", "proxyInfo", null)).get("proxyUrl"));
        // Spider X's proxyLocal echoes the parameters as a sorted map, so a=1 comes first.
        assertTrue(send("/proxy?a=1", null).startsWith("200 null {a=1,"));
        // testSpider returns homeContent(false) of the spider, which here is the ext value E
        // followed by false.
        assertEquals(map("success", true, "data", "Efalse"), h.success(APP, "testSpider", spider));
        spider.put("key", "none");
        spider.put("api", "csp_None");
        assertEquals("Spider not found", ((Map<?, ?>) h.success(APP, "testSpider", spider)).get("error"));
        assertEquals(true, h.success(APP, "exit", null));
        // Destroying the activity after exit is expected to exit with status 0, leave no server
        // and reset the port to -1.
        assertEquals(0, (int) Harness.exitStatus(h.controller::destroy));
        assertEquals(-1, ProxyServer.port);
        assertNull(ProxyServer.server);
    }

    @Test
    public void proxyRoutesToSpiderPythonJsAndStreams() throws Exception {
        h.success(APP, "prepareProxySpider", spider());
        // The query, the do parameter and the request header, with its name lower-cased, all reach
        // proxyLocal.
        String jar = send("/proxy?do=jar&a=1", null, "X-H", "hv");
        assertTrue(jar, jar.startsWith("200 null {a=1,") && jar.contains("do=jar") && jar.contains("x-h=hv"));
        // Fields of a POST form are merged into the parameters, here f=2 alongside the query's
        // a=1.
        String form = send("/proxy?a=1", "do=jar&f=2");
        assertTrue(form, form.startsWith("200 null {a=1,") && form.contains("f=2"));
        // A to parameter makes spider X answer 302 with that Location and an empty body.
        assertEquals("302 http://127.0.0.1:1/v ", send("/proxy?to=http://127.0.0.1:1/v", null));
        // Nothing listens on the JS port yet, so do=js fails with 503.
        assertEquals("503 null JS proxy server not available", send("/proxy?do=js&q=1", null));
        // do=js requests are expected to be forwarded to port 9999; this server echoes the path,
        // query and body, and honours a Range of the form bytes=a-b.
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 9999), 0);
        remote.createContext("/", x -> {
            byte[] body = ("got " + x.getRequestURI() + new String(x.getRequestBody().readAllBytes())).getBytes();
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // substring(6) drops the bytes= prefix; for example, bytes=2-4 applied to got /m
                // yields t / (indices 2 to 4 inclusive).
                String[] span = range.substring(6).split("-");
                body = Arrays.copyOfRange(body, Integer.parseInt(span[0]), Integer.parseInt(span[1]) + 1);
            }
            x.sendResponseHeaders(range != null ? 206 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        remote.start();
        String at = "http://127.0.0.1:9999";
        assertEquals("200 null got /proxy?do=js&q=1", send("/proxy?do=js&q=1", null));
        // The stub appends the forwarded POST body right after the query, giving q=1f=2.
        assertEquals("200 null got /proxy?do=js&q=1f=2", send("/proxy?do=js&q=1", "f=2"));
        // do=py fetches the url parameter; without one the proxy answers 404 No url.
        assertEquals("200 null got /p", send("/proxy?do=py&url=" + at + "/p", null));
        assertEquals("404 null No url", send("/proxy?do=py", null));
        // Paths beginning /& or /? that carry type and url are streamed from that url, and a
        // percent-encoded url is decoded first.
        assertEquals("200 null got /m", send("/&type=video&url=" + at.replace(":", "%3A") + "/m", null));
        // The Range header is passed on, and the upstream 206 status comes back unchanged.
        assertEquals("206 null t /", send("/&type=video&url=" + at + "/m", null, "Range", "bytes=2-4"));
        assertEquals("200 null got /a", send("/?type=audio&url=" + at + "/a", null));
        // The url is decoded once, so %252B reaches the remote as %2B; because there is no ? in
        // the path, &k=1 stays part of the url.
        assertEquals("200 null got /s%2B.ts&k=1", send("/&type=ts&url=" + at + "/s%252B.ts&k=1", null));
        assertEquals("404 null Not Found", send("/nothing", null));
        // Once setRecent points at another jar, do=jar no longer reaches spider X; the url is
        // fetched from the stub instead.
        h.success("com.peekpili/jar_loader", "setRecent", map("jar", "other"));
        assertEquals("200 null got /j", send("/proxy?do=jar&url=" + at + "/j", null));
    }
}
