/*
 * Holds all loader state in one synchronized singleton. getSpider turns a jar string into a cached
 * class loader, downloading remote jars into the cache directory, then builds and caches the named
 * spider. proxyLocal later sends local proxy requests to the jar or spider that setRecent marked.
 * init must run first, because newLoader and spider init use the stored context.
 */
package com.peekpili.jar;

import android.content.Context;
import android.util.Log;

import com.github.catvod.crawler.Spider;
import com.github.catvod.crawler.SpiderNull;
import com.github.catvod.utils.Util;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Loads catvod spider jars (local path, file: URL or http(s) URL) with one class loader per jar
 * and caches the spiders made from them under md5(jar) + "_" + key.
 */
public final class JarLoader {
    private static final String TAG = "JarLoader";
    private static final JarLoader INSTANCE = new JarLoader();

    private Context context;
    /**
     * Keyed by the md5 of the whole jar string, so a jar shared by several spiders is loaded once.
     */
    private final Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();
    private final Map<String, Spider> spiders = new HashMap<String, Spider>();
    /**
     * Uses the same md5 + "_" + key form as spiders; clear leaves this set untouched.
     */
    private final Set<String> crashed = new HashSet<String>();
    private String recentJar;
    private String recentKey;

    public static JarLoader get() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Storing the application context keeps the singleton from holding an activity.
        this.context = context.getApplicationContext();
    }

    /** Never null: a failed load answers a new SpiderNull, which is not cached. */
    public synchronized Spider getSpider(String key, String api, String ext, String jar) {
        // The md5 covers the whole string, ";md5;" suffix included, so the same address with a
        // different suffix gets its own loader and cache file.
        String jarMd5 = Util.md5(jar);
        String spiderKey = jarMd5 + "_" + key;
        Spider spider = spiders.get(spiderKey);
        if (spider != null) {
            return spider;
        }
        try {
            ClassLoader loader = loaders.get(jarMd5);
            if (loader == null) {
                loader = newLoader(jarMd5, jar);
                // The loader is cached before the class is loaded, so a spider that fails later
                // still reuses this loader when retried.
                loaders.put(jarMd5, loader);
            }
            // For example, "csp_Demo" becomes "com.github.catvod.spider.Demo", while a name that
            // contains a dot, such as "a.b.Demo", is used as given.
            String name = api.startsWith("csp_") ? api.substring(4) : api;
            name = name.contains(".") ? name : "com.github.catvod.spider." + name;
            spider = (Spider) loader.loadClass(name).getDeclaredConstructor().newInstance();
            spider.init(context, ext);
            // The spider is cached only after init succeeds, so a spider whose init throws is
            // built again on the next call.
            spiders.put(spiderKey, spider);
            return spider;
        } catch (Throwable e) {
            Log.e(TAG, "getSpider failed: " + key + " " + api + " " + jar, e);
            return new SpiderNull();
        }
    }

    public void removeSpider(String key, String jar) {
        Spider spider;
        synchronized (this) {
            // Removal happens under the lock, but destroy runs outside it, so a slow destroy does
            // not block other callers.
            spider = spiders.remove(Util.md5(jar) + "_" + key);
        }
        if (spider != null) {
            spider.destroy();
        }
    }

    public synchronized boolean isSpiderCrashed(String key, String jar) {
        return crashed.contains(Util.md5(jar) + "_" + key);
    }

    public synchronized void markSpiderCrashed(String key, String jar) {
        crashed.add(Util.md5(jar) + "_" + key);
    }

    public synchronized void setRecent(String jarMd5, String recentKey) {
        this.recentJar = jarMd5;
        this.recentKey = recentKey;
    }

    public synchronized void clear() {
        for (Spider spider : spiders.values()) {
            spider.destroy();
        }
        try {
            for (ClassLoader loader : loaders.values()) {
                if (loader instanceof URLClassLoader) {
                    ((URLClassLoader) loader).close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "close failed", e);
        }
        spiders.clear();
        loaders.clear();
        recentJar = null;
        recentKey = null;
    }

    /** The recent jar's Proxy.proxy(params), else the recent spider's proxyLocal(params), else null. */
    public Object[] proxyLocal(Map<String, String> params) {
        ClassLoader loader;
        Spider spider;
        synchronized (this) {
            // Loader and spider are read under the lock and used after it is released, so the
            // jar's proxy code runs without holding the lock.
            loader = recentJar == null ? null : loaders.get(recentJar);
            // Spiders are keyed md5 + "_" + key, so recentKey finds one only when it is given in
            // that form.
            spider = recentKey == null ? null : spiders.get(recentKey);
        }
        try {
            Object[] result = null;
            Method proxy = proxyMethod(loader);
            if (proxy != null) {
                // Called with a null receiver, as a static method; a null result falls through to
                // the spider.
                result = (Object[]) proxy.invoke(null, params);
            }
            if (result == null && spider != null) {
                result = spider.proxyLocal(params);
            }
            return result;
        } catch (Throwable e) {
            Log.e(TAG, "proxyLocal failed", e);
            return null;
        }
    }

    private static Method proxyMethod(ClassLoader loader) {
        if (loader == null) {
            return null;
        }
        try {
            return loader.loadClass("com.github.catvod.spider.Proxy").getMethod("proxy", Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    private ClassLoader newLoader(String jarMd5, String jar) throws Exception {
        // A jar string of the form "X;md5;Y" gives the address X.
        String address = jar.contains(";md5;") ? jar.substring(0, jar.indexOf(";md5;")) : jar;
        File file;
        if (address.startsWith("http://") || address.startsWith("https://")) {
            File dir = new File(context.getCacheDir(), "jar");
            dir.mkdirs();
            // The file is named by the md5, so each new loader for this jar string rewrites the
            // same cache file.
            file = new File(dir, jarMd5 + ".jar");
            download(address, file);
        } else if (address.startsWith("file:")) {
            file = new File(new URI(address));
        } else {
            file = new File(address);
        }
        ClassLoader parent = JarLoader.class.getClassLoader();
        ClassLoader loader;
        ZipFile zip = new ZipFile(file);
        // A classes.dex entry means a dex jar; otherwise the jar is loaded as plain class files.
        boolean dex = zip.getEntry("classes.dex") != null;
        zip.close();
        if (dex) {
            // Android 14 refuses to load a writable dex file.
            file.setReadOnly();
            loader = new DexClassLoader(file.getAbsolutePath(), context.getCodeCacheDir().getAbsolutePath(), null, parent);
        } else {
            loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, parent);
        }
        try {
            // Init.init(Context) is optional; when the class or method is missing, the failure is
            // only logged.
            loader.loadClass("com.github.catvod.spider.Init").getMethod("init", Context.class).invoke(null, context);
        } catch (Throwable e) {
            Log.d(TAG, "no Init run: " + e);
        }
        Log.d(TAG, "loaded jar " + file);
        return loader;
    }

    private static void download(String address, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        InputStream in = connection.getInputStream();
        // The old file is deleted only after the connection has opened, so a failed connect leaves
        // the previous download in place.
        file.delete();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }
}
