// Stand-in for the host platform: whether debug tracing is on (system property kd.debugtrace).
package kd.fi.bd.util;

public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("kd.debugtrace");
    }
}
