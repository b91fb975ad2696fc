// Stand-in for a static of androidx.tracing that R8 left as a read (not served under this name);
// the callers read it and do not use the value.
package tracing;

public final class TraceSupport {
    public static int level;
}
