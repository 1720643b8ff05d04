// Stand-in for the host platform: starts and ends a session of the stand-in (database, caches, context).
package kd.bos.stub;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;

public final class Host {
    private Host() {
    }

    /** A fresh host: an empty database built from the metadata, and empty caches. */
    public static void reset() {
        Db.reset();
        ThreadCache.clear();
        CacheFactory.clearAll();
        kd.bos.ext.fi.lock.IShareLock.clearAll();
        kd.bos.dlock.DLock.clearAll();
        kd.bos.mutex.DataMutex.clear();
        Forms.reset();
        Db.conn();
    }
}
