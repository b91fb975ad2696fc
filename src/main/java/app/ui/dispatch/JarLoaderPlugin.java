/*
 * Bridges a Flutter method channel to spider objects managed by the JarLoader singleton and to a
 * bundled proxy executable. onMethodCall hands each incoming call and its result to a
 * MethodCallTask on a cached thread pool, so no handler runs on the calling thread. Spider
 * handlers locate the spider with findSpider from the key, api, ext and jar arguments and call one
 * spider method. They answer with a map of success plus data, or with errorResult's success false
 * plus error. startGoProxy and stopGoProxy share the goProcess field under the instance lock,
 * while prepareDirectories and linkExecutables make bundled binaries under the files and cache
 * directories runnable. onAttachedToEngine must run first, since it sets the context those methods
 * read.
 */
package app.ui.dispatch;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.catvod.crawler.Spider;
import com.github.catvod.utils.Shell;
import com.github.catvod.utils.Util;
import com.peekpili.jar.JarLoader;

import kotlin.text.StringsKt;

import app.proxy.ProxyServer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class JarLoaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Created and given this object as handler in onAttachedToEngine; its handler is cleared again
     * in onDetachedFromEngine.
     */
    public MethodChannel channel;
    /**
     * Application context from the engine binding, null until onAttachedToEngine;
     * prepareDirectories and startGoProxy read it to find the files and cache directories.
     */
    public Context context;
    /**
     * The running proxy process, or null; written only by startGoProxy and stopGoProxy, both while
     * holding the instance lock.
     */
    public Process goProcess;
    /**
     * Cached pool: each concurrent channel call can get its own thread and idle threads are
     * reused, so one slow spider call does not hold up the others.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Handler bound to the main looper, for posting work back onto the Android main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the spider's action with the action argument, where an absent action becomes the empty
     * string and a null response becomes empty data. prepareDirectories runs only after the action
     * returns, so files present in the watched directories at that point are made executable
     * before the reply. If the action throws, that step is skipped and the exception message, or a
     * fixed fallback when the message is null, goes to errorResult.
     */
    public final Map handleAction(MethodCall methodCall) {
        Spider spider = findSpider(methodCall);
        if (spider == null) {
            return errorResult("Spider not found");
        }
        String actionName = (String) methodCall.argument("action");
        if (actionName == null) {
            actionName = "";
        }
        try {
            String response = spider.action(actionName);
            String data = response != null ? response : "";
            prepareDirectories();
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", data));
        } catch (Throwable e) {
            Log.e("JarLoaderPlugin", "action error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "action error";
            }
            return errorResult(message);
        }
    }

    /**
     * Defaults are tid empty, pg "1", filter true and extend an empty map; extend is passed on as
     * a new HashMap copy of the channel's map. Any Throwable from the spider, Errors included,
     * becomes a failure result instead of escaping onto the pool thread.
     */
    public static Map handleCategoryContent(MethodCall methodCall) {
        Spider spider = findSpider(methodCall);
        if (spider == null) {
            return errorResult("Spider not found");
        }
        String tid = (String) methodCall.argument("tid");
        if (tid == null) {
            tid = "";
        }
        String page = (String) methodCall.argument("pg");
        if (page == null) {
            page = "1";
        }
        Boolean filterArg = (Boolean) methodCall.argument("filter");
        boolean filter = filterArg != null ? filterArg.booleanValue() : true;
        Map extend = (Map) methodCall.argument("extend");
        if (extend == null) {
            extend = MapsKt.emptyMap();
        }
        try {
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", spider.categoryContent(tid, page, filter, new HashMap(extend))));
        } catch (Throwable e) {
            Log.e("JarLoaderPlugin", "categoryContent error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "categoryContent error";
            }
            return errorResult(message);
        }
    }

    /**
     * Needs only key and jar, not api; a missing one gives an error naming that argument, and once
     * removeSpider returns the reply is always success.
     */
    public static Map handleDestroySpider(MethodCall methodCall) {
        String key = (String) methodCall.argument("key");
        if (key == null) {
            return errorResult("key is required");
        }
        String jar = (String) methodCall.argument("jar");
        if (jar == null) {
            return errorResult("jar is required");
        }
        JarLoader.get().removeSpider(key, jar);
        return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("message", "Spider destroyed"));
    }

    /**
     * A missing ids argument becomes an empty list, which is still passed to detailContent.
     */
    public static Map handleDetailContent(MethodCall methodCall) {
        Spider spider = findSpider(methodCall);
        if (spider == null) {
            return errorResult("Spider not found");
        }
        List ids = (List) methodCall.argument("ids");
        if (ids == null) {
            ids = CollectionsKt.emptyList();
        }
        try {
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", spider.detailContent(ids)));
        } catch (Throwable e) {
            Log.e("JarLoaderPlugin", "detailContent error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "detailContent error";
            }
            return errorResult(message);
        }
    }

    /**
     * filter defaults to true when the argument is absent.
     */
    public static Map handleHomeContent(MethodCall methodCall) {
        Spider spider = findSpider(methodCall);
        if (spider == null) {
            return errorResult("Spider not found");
        }
        Boolean filterArg = (Boolean) methodCall.argument("filter");
        boolean filter = filterArg != null ? filterArg.booleanValue() : true;
        try {
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", spider.homeContent(filter)));
        } catch (Throwable e) {
            Log.e("JarLoaderPlugin", "homeContent error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "homeContent error";
            }
            return errorResult(message);
        }
    }

    /**
     * Needs no arguments beyond those findSpider reads.
     */
    public static Map handleHomeVideoContent(MethodCall methodCall) {
        Spider spider = findSpider(methodCall);
        if (spider == null) {
            return errorResult("Spider not found");
        }
        try {
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", spider.homeVideoContent()));
        } catch (Throwable e) {
            Log.e("JarLoaderPlugin", "homeVideoContent error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "homeVideoContent error";
            }
            return errorResult(message);
        }
    }

    /**
     * Reports the JarLoader crash flag for key and jar under crashed; success is true whenever
     * both arguments are present, whether or not the spider is crashed.
     */
    public static Map handleIsSpiderCrashed(MethodCall methodCall) {
        String key = (String) methodCall.argument("key");
        if (key == null) {
            return errorResult("key is required");
        }
        String jar = (String) methodCall.argument("jar");
        if (jar == null) {
            return errorResult("jar is required");
        }
        return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("crashed", Boolean.valueOf(JarLoader.get().isSpiderCrashed(key, jar))));
    }

    /**
     * Treats a returned object whose class simple name is SpiderNull as a failed load, so success
     * false here carries a message entry rather than an error entry. Directories are prepared both
     * before and after getSpider, so files that exist only once loading has finished are also made
     * executable.
     */
    public final Map handleLoadSpider(MethodCall methodCall) {
        String key = (String) methodCall.argument("key");
        if (key == null) {
            return errorResult("key is required");
        }
        String api = (String) methodCall.argument("api");
        if (api == null) {
            return errorResult("api is required");
        }
        String ext = (String) methodCall.argument("ext");
        if (ext == null) {
            ext = "";
        }
        String jar = (String) methodCall.argument("jar");
        if (jar == null) {
            return errorResult("jar is required");
        }
        prepareDirectories();
        String simpleName = JarLoader.get().getSpider(key, api, ext, jar).getClass().getSimpleName();
        boolean failed = simpleName.equals("SpiderNull");
        prepareDirectories();
        return MapsKt.mapOf(new Pair("success", Boolean.valueOf(!failed)), new Pair("message", failed ? "Failed to load spider" : "Spider loaded successfully"));
    }

    /**
     * Sets the crash flag in JarLoader; the reply echoes the key in its message.
     */
    public static Map handleMarkSpiderCrashed(MethodCall methodCall) {
        String key = (String) methodCall.argument("key");
        if (key == null) {
            return errorResult("key is required");
        }
        String jar = (String) methodCall.argument("jar");
        if (jar == null) {
            return errorResult("jar is required");
        }
        JarLoader.get().markSpiderCrashed(key, jar);
        return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("message", "Spider marked as crashed: " + key));
    }

    /**
     * Defaults are flag and id empty and vipFlags an empty list.
     */
    public static Map handlePlayerContent(MethodCall methodCall) {
        Spider spider = findSpider(methodCall);
        if (spider == null) {
            return errorResult("Spider not found");
        }
        String flag = (String) methodCall.argument("flag");
        if (flag == null) {
            flag = "";
        }
        String id = (String) methodCall.argument("id");
        if (id == null) {
            id = "";
        }
        List vipFlags = (List) methodCall.argument("vipFlags");
        if (vipFlags == null) {
            vipFlags = CollectionsKt.emptyList();
        }
        try {
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", spider.playerContent(flag, id, vipFlags)));
        } catch (Throwable e) {
            Log.e("JarLoaderPlugin", "playerContent error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "playerContent error";
            }
            return errorResult(message);
        }
    }

    /**
     * Reads the static port of ProxyServer, and any value above zero counts as running: for 8080
     * the reply carries port 8080 and a proxyUrl built from the loopback address, that port and
     * the /proxy path, while 0 gives an error.
     */
    public static Map handleProxyInfo() {
        int port = ProxyServer.port;
        if (port > 0) {
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("proxyUrl", "http://127.0.0.1:" + port + "/proxy"), new Pair("port", Integer.valueOf(port)));
        }
        return errorResult("Proxy server not running");
    }

    /**
     * The unknown defaults for key and api only feed the log lines; findSpider reads the raw
     * arguments again, so a missing key or api still ends in Spider not found. quick defaults to
     * false and pg to "1".
     */
    public static Map handleSearchContent(MethodCall methodCall) {
        boolean quick;
        String key = (String) methodCall.argument("key");
        if (key == null) {
            key = "unknown";
        }
        String api = (String) methodCall.argument("api");
        if (api == null) {
            api = "unknown";
        }
        String keyword = (String) methodCall.argument("keyword");
        if (keyword == null) {
            keyword = "";
        }
        Boolean quickArg = (Boolean) methodCall.argument("quick");
        if (quickArg != null) {
            quick = quickArg.booleanValue();
        } else {
            quick = false;
        }
        String page = (String) methodCall.argument("pg");
        if (page == null) {
            page = "1";
        }
        Log.d("JarLoaderPlugin", "searchContent: key=" + key + ", api=" + api + ", keyword=" + keyword + ", quick=" + quick + ", pg=" + page);
        Spider spider = findSpider(methodCall);
        if (spider == null) {
            Log.e("JarLoaderPlugin", "searchContent: Spider not found for key=" + key + ", api=" + api);
            return errorResult("Spider not found");
        }
        Log.d("JarLoaderPlugin", "searchContent: Spider found, class=" + spider.getClass().getSimpleName());
        try {
            // The three-argument search runs first, and the two-argument form, which drops the
            // page, runs only when that returns null or an empty string; if both return null, data
            // is null.
            String content = spider.searchContent(keyword, quick, page);
            Log.d("JarLoaderPlugin", "searchContent(3参数): 返回内容长度=" + (content != null ? content.length() : 0));
            if (content == null || content.length() == 0) {
                Log.d("JarLoaderPlugin", "searchContent: 3参数版本返回空，尝试2参数版本");
                content = spider.searchContent(keyword, quick);
                Log.d("JarLoaderPlugin", "searchContent(2参数): 返回内容长度=" + (content != null ? content.length() : 0));
            }
            // Content under 500 characters is logged whole and longer content as its first 500;
            // the else branch is reached only at length 500 or more, so substring stays in range,
            // and empty content is not logged.
            if (content != null && content.length() < 500) {
                Log.d("JarLoaderPlugin", "searchContent: 返回内容=" + content);
            } else if (content != null && content.length() > 0) {
                String preview = content.substring(0, 500);
                Log.d("JarLoaderPlugin", "searchContent: 返回内容前500字符=".concat(preview));
            }
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("data", content));
        } catch (Throwable e) {
            Log.e("JarLoaderPlugin", "searchContent error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "searchContent error";
            }
            return errorResult(message);
        }
    }

    /**
     * The jar string is hashed with Util.md5, and the recent entry is that hash, an underscore and
     * the key, so for key x it is the hash followed by _x. When key is absent, setRecent receives
     * null as its second argument.
     */
    public static Map handleSetRecent(MethodCall methodCall) {
        String jar = (String) methodCall.argument("jar");
        if (jar == null) {
            return errorResult("jar is required");
        }
        String key = (String) methodCall.argument("key");
        String md5 = Util.md5(jar);
        String recentKey = key != null ? md5 + "_" + key : null;
        JarLoader.get().setRecent(md5, recentKey);
        return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("message", "Recent set successfully"));
    }

    /**
     * Starts the bundled proxy binary on the requested port, or on 5266 by default. The arch
     * argument overrides ABI detection. Synchronized with stopGoProxy, so calls that arrive together
     * on the thread pool run one after another.
     */
    public final synchronized Map startGoProxy(MethodCall methodCall) {
        int port;
        Integer requestedPort = (Integer) methodCall.argument("port");
        if (requestedPort != null) {
            port = requestedPort.intValue();
        } else {
            port = 5266;
        }
        String arch = (String) methodCall.argument("arch");
        if (arch == null) {
            String[] abis = Build.SUPPORTED_ABIS;
            // Prefer arm64, then armeabi, x86_64 and x86; fall back to arm64-v8a
            arch = "arm64-v8a";
            detect:
            {
                // Each loop scans every ABI for one pattern, so preference order wins over the
                // device's order: with SUPPORTED_ABIS x86_64, x86, arm64-v8a the first loop
                // already picks arm64-v8a. The x86_64 loop runs before the x86 one because x86_64
                // also contains x86.
                for (String abi : abis) {
                    if (StringsKt.contains(abi, "arm64", false)) {
                        arch = "arm64-v8a";
                        break detect;
                    }
                }
                for (String abi : abis) {
                    if (StringsKt.contains(abi, "armeabi", false)) {
                        arch = "armeabi-v7a";
                        break detect;
                    }
                }
                for (String abi : abis) {
                    if (StringsKt.contains(abi, "x86_64", false)) {
                        arch = "x86_64";
                        break detect;
                    }
                }
                for (String abi : abis) {
                    if (StringsKt.contains(abi, "x86", false)) {
                        arch = "x86";
                        break detect;
                    }
                }
            }
        }
        Log.d("JarLoaderPlugin", "startGoProxy: port=" + port + ", arch=" + arch);
        // Stops any earlier process first, so this instance holds at most one proxy; the nested
        // call re-enters the lock already held.
        stopGoProxy();
        Context context = this.context;
        File filesDir = context.getFilesDir();
        // The binary must sit in moyu_go under the files directory as pvideo- plus the arch, for
        // example pvideo-arm64-v8a.
        File binary = new File(new File(filesDir, "moyu_go"), "pvideo-".concat(arch));
        if (!binary.exists()) {
            Log.w("JarLoaderPlugin", "startGoProxy: binary not found: " + binary.getAbsolutePath());
            return errorResult("GoProxy binary not found: pvideo-".concat(arch));
        }
        // The danmu directory is created before launch because the binary receives its path
        // through -danmu-dir.
        File danmuDir = new File(filesDir, "fishdanmu");
        if (!danmuDir.exists()) {
            danmuDir.mkdirs();
        }
        try {
            Log.d("JarLoaderPlugin", "startGoProxy: starting " + binary.getAbsolutePath() + " with args: " + ArraysKt.toList(new String[]{"-port", String.valueOf(port), "-danmu-dir", danmuDir.getAbsolutePath()}));
            this.goProcess = Shell.execBinary(binary.getAbsolutePath(), "-port", String.valueOf(port), "-danmu-dir", danmuDir.getAbsolutePath());
            // Waits half a second while still holding the lock, then counts a live process as
            // started; a process that exits within the wait gives an error, and one that exits
            // later is still reported as started.
            Thread.sleep(500L);
            Process process = this.goProcess;
            if (process != null && process.isAlive()) {
                Log.d("JarLoaderPlugin", "startGoProxy: GoProxy started successfully on port " + port);
                return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("message", "GoProxy started on port " + port), new Pair("port", Integer.valueOf(port)));
            }
            Log.e("JarLoaderPlugin", "startGoProxy: GoProxy process exited");
            return errorResult("GoProxy process exited unexpectedly");
        } catch (Exception e) {
            Log.e("JarLoaderPlugin", "startGoProxy error: " + e.getMessage(), e);
            return errorResult("Failed to start GoProxy: " + e.getMessage());
        }
    }

    /**
     * Destroys the held process, if any, and clears the field; with no process it still reports
     * success.
     */
    public final synchronized Map stopGoProxy() {
        try {
            Process process = this.goProcess;
            if (process != null) {
                process.destroy();
            }
            this.goProcess = null;
            Log.d("JarLoaderPlugin", "stopGoProxy: GoProxy stopped");
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("message", "GoProxy stopped"));
        } catch (Exception e) {
            return errorResult("Failed to stop GoProxy: " + e.getMessage());
        }
    }

    // Makes the bundled binary directories under files and cache executable
    public final void prepareDirectories() {
        try {
            Context context = this.context;
            File filesDir = context.getFilesDir();
            // Checks moyu_go, so, bin and lib under the files directory, then the same names under
            // the cache directory, skipping any that do not exist. An Exception, including one
            // caused by a null context, is logged and swallowed, so callers never see it.
            for (String dirName : (List<String>) CollectionsKt.listOf(new String[]{"moyu_go", "so", "bin", "lib"})) {
                File dir = new File(filesDir, dirName);
                if (dir.exists()) {
                    Log.d("JarLoaderPlugin", "设置目录权限: " + dir.getAbsolutePath());
                    // Permissions are set on the whole tree first, then linkExecutables walks the
                    // same tree.
                    Shell.setExecutableRecursive(dir);
                    linkExecutables(dir);
                }
            }
            Context cacheContext = this.context;
            File cacheDir = cacheContext.getCacheDir();
            for (String dirName : (List<String>) CollectionsKt.listOf(new String[]{"moyu_go", "so", "bin", "lib"})) {
                File dir = new File(cacheDir, dirName);
                if (dir.exists()) {
                    Log.d("JarLoaderPlugin", "设置缓存目录权限: " + dir.getAbsolutePath());
                    Shell.setExecutableRecursive(dir);
                    linkExecutables(dir);
                }
            }
        } catch (Exception e) {
            Log.e("JarLoaderPlugin", "设置权限失败: " + e.getMessage());
        }
    }

    // Moves each binary to an executable location and leaves a symlink at its old path
    public static void linkExecutables(File file) {
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        linkExecutables(child);
                    } else {
                        String name = child.getName();
                        // A file qualifies when its name has no dot or ends in -arm64-v8a or
                        // -armeabi-v7a: pvideo-x86_64 and pvideo-arm64-v8a qualify, libfoo.so does
                        // not. Subdirectories are walked recursively.
                        if (!StringsKt.contains(name, ".", false) || StringsKt.endsWith(name, "-arm64-v8a", false) || StringsKt.endsWith(name, "-armeabi-v7a", false)) {
                            Log.d("JarLoaderPlugin", "准备可执行文件: " + child.getAbsolutePath());
                            File executable = Shell.prepareExecutable(child);
                            // Only when prepareExecutable returns a different path is the original
                            // deleted and replaced by a symlink to the returned file; the same
                            // path means nothing more is done.
                            if (!Intrinsics.areEqual(executable.getAbsolutePath(), child.getAbsolutePath())) {
                                Log.d("JarLoaderPlugin", "文件已复制到: " + executable.getAbsolutePath());
                                try {
                                    if (child.exists()) {
                                        child.delete();
                                    }
                                    String command = "ln -sf " + executable.getAbsolutePath() + " " + child.getAbsolutePath();
                                    // ln runs from an argument array, so paths containing spaces
                                    // stay single arguments, and the command string is used only
                                    // for logging. waitFor blocks until ln ends before its streams
                                    // are closed; a failure is logged and the walk moves on to the
                                    // next file.
                                    Process link = Runtime.getRuntime().exec(new String[]{"ln", "-sf", executable.getAbsolutePath(), child.getAbsolutePath()});
                                    link.waitFor();
                                    link.getInputStream().close();
                                    link.getErrorStream().close();
                                    link.getOutputStream().close();
                                    Log.d("JarLoaderPlugin", "创建符号链接: ".concat(command));
                                } catch (Exception e) {
                                    Log.e("JarLoaderPlugin", "创建符号链接失败: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when key, api or jar is missing, or when JarLoader returns an object whose
     * class simple name is SpiderNull; ext defaults to empty. Callers turn null into Spider not
     * found. The check goes by simple name, so a class named SpiderNull in any package counts as a
     * failure.
     */
    public static Spider findSpider(MethodCall call) {
        String key = (String) call.argument("key");
        if (key == null) {
            return null;
        }
        String api = (String) call.argument("api");
        if (api == null) {
            return null;
        }
        String ext = (String) call.argument("ext");
        if (ext == null) {
            ext = "";
        }
        String jar = (String) call.argument("jar");
        if (jar == null) {
            return null;
        }
        Spider spider = JarLoader.get().getSpider(key, api, ext, jar);
        if (spider.getClass().getSimpleName().equals("SpiderNull")) {
            return null;
        }
        return spider;
    }

    /**
     * Shared failure shape: success false with an error string and no data entry.
     */
    public static Map errorResult(String error) {
        return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", error));
    }

    /**
     * Registers this object on the com.peekpili/jar_loader channel and stores the application
     * context, then initialises JarLoader with it before prepareDirectories, which also needs the
     * context.
     */
    @Override // FlutterPlugin
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.peekpili/jar_loader");
        methodChannel.setMethodCallHandler(this);
        this.channel = methodChannel;
        Context context = binding.getApplicationContext();
        this.context = context;
        JarLoader jarLoader = JarLoader.get();
        jarLoader.init(this.context);
        prepareDirectories();
    }

    /**
     * Clears the handler so no new calls arrive, drops all loaded spiders, then stops the proxy
     * process and the thread pool.
     */
    @Override // FlutterPlugin
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(null);
        JarLoader.get().clear();
        stopGoProxy();
        // shutdown lets tasks already submitted finish but rejects new ones.
        this.executor.shutdown();
    }

    @Override // MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Every call, whatever its method name, is submitted to the pool with its result, so this
        // method returns at once.
        this.executor.execute(new MethodCallTask(methodCall, 0, this, result));
    }
}
