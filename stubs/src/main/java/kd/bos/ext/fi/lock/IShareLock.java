// Stand-in for the host platform: a named lock shared across requests, in-process; a held key is refused to others.
package kd.bos.ext.fi.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IShareLock {
    private static final Map<String, IShareLock> HELD = new ConcurrentHashMap<>();

    private String key;

    public static IShareLock create() {
        return new IShareLock();
    }

    /** Takes the lock of the key; false when another holder has it (the wait is not modelled). */
    public boolean requireLock(String key, boolean exclusive, int timeout) {
        if (HELD.putIfAbsent(key, this) == null || HELD.get(key) == this) {
            this.key = key;
            return true;
        }
        return false;
    }

    public void release() {
        if (key != null) {
            HELD.remove(key, this);
            key = null;
        }
    }

    /** Frees the key whoever holds it. */
    public void forceRelease(String key) {
        HELD.remove(key);
    }

    /** Drops every lock (a fresh host). */
    public static void clearAll() {
        HELD.clear();
    }
}
