// Stand-in for the host platform: text values of a base-data (kd.fi.bd) cache module, in the process's distributed cache.
package kd.fi.bd.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;

public class DistributeCache {
    private final Map<String, String> cache;

    DistributeCache(CacheModule module) {
        this.cache = CacheFactory.getDistributeCache("fi-bd-" + module.name());
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
