// Stand-in for Chaquopy's runtime: runs the app's Python modules with the machine's python3 (one subprocess per call).
package com.chaquo.python;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module (whose functions {@link #callAttr} runs in python3), or a snapshot of a value python3 returned:
 * its Python {@code str()}, {@code str(type())} and, by tag, its content
 * (B/I integer text, F float, S String, Y byte[], L list, D map, M module name, O nothing more).
 */
public final class PyObject {
    private final char tag;
    private String str; // Python's str(); null until toString() decodes encodedStr
    private final String encodedStr;
    private final String type;
    private final Object value;

    private PyObject(char tag, String str, String encodedStr, String type, Object value) {
        this.tag = tag;
        this.str = str;
        this.encodedStr = encodedStr;
        this.type = type;
        this.value = value;
    }

    static PyObject module(String name) {
        return new PyObject('M', "<module '" + name + "'>", null, "<class 'module'>", name);
    }

    /** Decodes the runner's answer: "R" and a value, or "E" and an error message. */
    static PyObject decode(String[] tokens) {
        if (tokens[0].equals("E")) {
            // Chaquopy raises a Python error as PyException; this stub throws a plain
            // RuntimeException holding the exception type and message.
            throw new RuntimeException(text(tokens[1]));
        }
        if (!tokens[0].equals("R")) {
            throw new RuntimeException("unexpected answer from python3: " + tokens[0]);
        }
        return read(tokens, new int[] {1});
    }

    private static PyObject read(String[] t, int[] pos) {
        char tag = t[pos[0]++].charAt(0);
        if (tag == 'N') {
            return null;
        }
        String encodedStr = t[pos[0]++];
        String type = text(t[pos[0]++]);
        String str = null;
        Object value;
        switch (tag) {
            case 'B': case 'I': case 'F': value = t[pos[0]++]; break;
            case 'S': value = str = text(encodedStr); break;
            case 'Y': value = Base64.getDecoder().decode(t[pos[0]++]); break;
            case 'L': {
                int n = Integer.parseInt(t[pos[0]++]);
                List<PyObject> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(read(t, pos));
                value = list;
                break;
            }
            case 'D': {
                int n = Integer.parseInt(t[pos[0]++]);
                Map<PyObject, PyObject> map = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) map.put(read(t, pos), read(t, pos));
                value = map;
                break;
            }
            default: value = null;
        }
        return new PyObject(tag, str, encodedStr, type, value);
    }

    private static String text(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** Calls the module's function {@code key} with the arguments; null when it returns None. */
    public PyObject callAttr(String key, Object... args) {
        // Chaquopy's callAttr calls an attribute of any object; this stub calls only module
        // functions and throws otherwise.
        if (tag != 'M') {
            throw new UnsupportedOperationException("this stand-in only calls functions of modules, not of " + type);
        }
        return Python.call((String) value, key, args == null ? new Object[] {null} : args);
    }

    @SuppressWarnings("unchecked")
    public List<PyObject> asList() {
        if (tag != 'L') throw cannot("a List");
        return (List<PyObject>) value;
    }

    @SuppressWarnings("unchecked")
    public Map<PyObject, PyObject> asMap() {
        if (tag != 'D') throw cannot("a Map");
        return (Map<PyObject, PyObject>) value;
    }

    public int toInt() {
        if (tag != 'B' && tag != 'I') throw cannot("int");
        return new BigInteger((String) value).intValueExact();
    }

    public PyObject type() {
        return new PyObject('O', type, null, "<class 'type'>", null);
    }

    /** Supports String (str), byte[] (bytes), Integer/int, Long/long, Double/double and Boolean/boolean. */
    @SuppressWarnings("unchecked")
    public <T> T toJava(Class<T> klass) {
        Object result;
        if (klass == String.class && tag == 'S') result = value;
        else if (klass == byte[].class && tag == 'Y') result = value;
        else if ((klass == Integer.class || klass == int.class) && (tag == 'B' || tag == 'I')) result = toInt();
        else if ((klass == Long.class || klass == long.class) && (tag == 'B' || tag == 'I'))
            result = new BigInteger((String) value).longValueExact();
        else if ((klass == Double.class || klass == double.class) && (tag == 'B' || tag == 'I' || tag == 'F'))
            result = Double.parseDouble((String) value);
        else if ((klass == Boolean.class || klass == boolean.class) && tag == 'B') result = value.equals("1");
        else throw cannot(klass.getName());
        return (T) result;
    }

    /** Python's {@code str()} of the value. */
    @Override
    public String toString() {
        if (str == null) {
            str = text(encodedStr);
        }
        return str;
    }

    private ClassCastException cannot(String target) {
        return new ClassCastException("cannot convert " + type + " to " + target);
    }
}
