// Stand-in for the host platform: a distributed lock, in-process; tryLock is refused while another holder has the key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        locked = HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
        return locked;
    }

    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    public void lock() {
        if (!tryLock()) {
            throw new IllegalStateException("lock " + key + " is held");
        }
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key, this);
            locked = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** Drops every lock (a fresh host). */
    public static void clearAll() {
        HELD.clear();
    }

    /** Frees the keys whoever holds them. */
    public static void forceUnlock(String[] keys) {
        for (String key : keys) {
            if (key != null) {
                HELD.remove(key);
            }
        }
    }
}
