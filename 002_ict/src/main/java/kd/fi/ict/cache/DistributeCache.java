/*
 * Wraps the platform's distributed string cache for one CacheModule, named fi-ict- plus the
 * module's enum name, so keys of different modules go to different named caches.
 */
package kd.fi.ict.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;

/**
 * 分布式缓存：一个缓存模块的文本键值
 */
public class DistributeCache {
    private final Map<String, String> cache;

    DistributeCache(CacheModule module) {
        this.cache = CacheFactory.getDistributeCache("fi-ict-" + module.name());
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
