/*
 * Hands out a new DistributeCache wrapper for a cache module on each call.
 */
package kd.fi.ict.cache;

/**
 * 缓存入口
 */
public class CacheHelper {
    private CacheHelper() {
    }

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
