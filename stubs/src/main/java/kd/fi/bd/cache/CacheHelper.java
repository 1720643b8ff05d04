// Stand-in for the host platform: the distributed cache of a base-data (kd.fi.bd) cache module.
package kd.fi.bd.cache;

public class CacheHelper {
    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
