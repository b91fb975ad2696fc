// Stand-in for Chaquopy's runtime: runs the app's Python modules with the machine's python3 (one subprocess per call).
package com.chaquo.python;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Process-wide entry point, as in Chaquopy; no {@code start()} is needed. */
public final class Python {
    private static final Python INSTANCE = new Python();

    /**
     * Runner given to {@code python3 -c}. argv: module directory (may be empty), module name, function name;
     * stdin: the arguments as a JSON array. It writes one line of space-separated tokens to the original
     * stdout (the module's own output goes to stderr): "R" and the encoded result, or "E" and the error message.
     * Each value is: tag, base64 str(x), base64 str(type(x)), then its payload
     * (N none; B/I int text; F float repr; S none, the str is the value; Y base64 bytes;
     * L length and items; D length and key/value pairs; O nothing).
     */
    private static final String RUNNER = String.join("\n",
            "import base64, importlib, json, os, sys",
            "out = os.fdopen(os.dup(1), 'w', encoding='ascii')",
            "os.dup2(2, 1)",
            "def b(s):",
            "    return base64.b64encode(s if isinstance(s, (bytes, bytearray)) else s.encode('utf-8', 'replace')).decode()",
            "def enc(x, t):",
            "    if x is None:",
            "        t.append('N'); return",
            "    if isinstance(x, bool): tag, extra = 'B', [str(int(x))]",
            "    elif isinstance(x, int): tag, extra = 'I', [str(x)]",
            "    elif isinstance(x, float): tag, extra = 'F', [repr(x).replace('inf', 'Infinity').replace('nan', 'NaN')]",
            "    elif isinstance(x, str): tag, extra = 'S', []",
            "    elif isinstance(x, (bytes, bytearray)): tag, extra = 'Y', [b(x)]",
            "    elif isinstance(x, (list, tuple)): tag, extra = 'L', [str(len(x))]",
            "    elif isinstance(x, dict): tag, extra = 'D', [str(len(x))]",
            "    else: tag, extra = 'O', []",
            "    t += [tag, b(str(x)), b(str(type(x)))] + extra",
            "    if tag == 'L':",
            "        for y in x: enc(y, t)",
            "    elif tag == 'D':",
            "        for k, v in x.items(): enc(k, t); enc(v, t)",
            "path, name, key = sys.argv[1:4]",
            "if path: sys.path.insert(0, path)",
            "try:",
            "    args = json.loads(sys.stdin.read())",
            "    t = ['R']",
            "    enc(getattr(importlib.import_module(name), key)(*args), t)",
            "except BaseException as e:",
            "    n = type(e).__qualname__ if type(e).__module__ in ('builtins', '__main__') "
                    + "else type(e).__module__ + '.' + type(e).__qualname__",
            "    t = ['E', b(n + (': ' + str(e) if str(e) else ''))]",
            "out.write(' '.join(t) + '\\n')",
            "out.flush()");

    private Python() {}

    public static Python getInstance() {
        return INSTANCE;
    }

    /** Returns the module; it is imported (in a fresh python3 process) on each {@link PyObject#callAttr}. */
    public PyObject getModule(String name) {
        // Chaquopy's getModule imports at once and fails for a missing module; this stub imports
        // only when a function is called.
        return PyObject.module(name);
    }

    /** Imports {@code module} in python3, calls {@code key(*args)} and decodes the result (null for None). */
    static PyObject call(String module, String key, Object[] args) {
        ProcessBuilder pb = new ProcessBuilder("python3", "-c", RUNNER, moduleDir(module), module, key);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        try {
            Process p = pb.start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(toJson(args).getBytes(StandardCharsets.US_ASCII));
            }
            String line = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
            int code = p.waitFor();
            if (line.isEmpty()) {
                throw new RuntimeException("python3 exited with code " + code + " without a result");
            }
            return PyObject.decode(line.split(" "));
        } catch (IOException e) {
            throw new RuntimeException("cannot run python3: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted while running python3", e);
        }
    }

    /** The directory holding the module's file on the classpath (the pom copies src/main/python there), or "". */
    private static String moduleDir(String module) {
        String resource = module.replace('.', '/') + ".py";
        URL url = Python.class.getClassLoader().getResource(resource);
        if (url == null && Thread.currentThread().getContextClassLoader() != null) {
            url = Thread.currentThread().getContextClassLoader().getResource(resource);
        }
        if (url == null || !"file".equals(url.getProtocol())) {
            return "";
        }
        try {
            File dir = new File(url.toURI()).getParentFile();
            for (int i = module.indexOf('.'); i >= 0; i = module.indexOf('.', i + 1)) {
                dir = dir.getParentFile();
            }
            return dir.getPath();
        } catch (Exception e) {
            return "";
        }
    }

    /** JSON array of the arguments; every non-ASCII character is escaped, so the text is plain ASCII. */
    private static String toJson(Object[] args) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (i > 0) sb.append(',');
            if (a == null) {
                sb.append("null");
            } else if (a instanceof Boolean || a instanceof Number) {
                sb.append(a);
            } else if (a instanceof CharSequence || a instanceof Character) {
                sb.append('"');
                for (char c : a.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                // Chaquopy passes any Java object to Python as a proxy; this stub accepts only
                // null, booleans, numbers and text.
                throw new IllegalArgumentException("stand-in cannot pass " + a.getClass().getName() + " to Python");
            }
        }
        return sb.append(']').toString();
    }
}
