/*
 * Robolectric tests for the embedded Python bridge on the app channel. run sends executeCode and
 * returns the textOutputOrError field, which holds the printed output or the traceback. pythonCall
 * reaches named helper functions and reports unknown names as errors.
 */
package com.example.peekpili;

import static com.example.peekpili.Harness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PythonTest {
    static final String APP = "com.peekpili/app";
    final Harness h = new Harness();

    Object run(String code) {
        return ((Map<?, ?>) h.success(APP, "executeCode", map("code", code))).get("textOutputOrError");
    }

    @Test
    public void executeCodeAndPythonVersion() {
        // Printed lines are joined with newlines and the trailing newline is dropped.
        assertEquals("hello\n42", run("print('hello')\nprint(6 * 7)\n"));
        String version = (String) ((Map<?, ?>) h.success(APP, "pythonCall", map("function", "get_python_version"))).get("version_info");
        // Only the major version 3 and the numeric minor and patch parts are pinned; anything
        // after them may vary.
        assertTrue(version, version.matches("3\\.\\d+\\.\\d+.*"));
    }

    @Test
    public void errors() {
        String raised = (String) run("print('a')\nraise ValueError('bad')");
        // Output printed before the exception stays ahead of the traceback, and the last line is
        // the exception type and message.
        assertTrue(raised, raised.startsWith("a\nTraceback") && raised.endsWith("\nValueError: bad"));
        // Empty code is refused with an INVALID_CODE error envelope instead of being run.
        assertEquals("INVALID_CODE", ((java.util.List<?>) h.call(APP, "executeCode", map("code", ""))).get(0));
        assertEquals(Arrays.asList("UNKNOWN_FUNCTION", "Unknown Python function: nope", null),
                h.call(APP, "pythonCall", map("function", "nope")));
    }
}
