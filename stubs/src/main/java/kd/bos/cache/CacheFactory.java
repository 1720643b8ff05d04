// Stand-in for the host platform: the distributed cache, here in-process text maps, one per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    /** The text cache of a region, shared by every caller in the process. */
    public static Map<String, String> getDistributeCache(String region) {
        return REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>());
    }

    /** Empties every region. */
    public static void clearAll() {
        REGIONS.values().forEach(Map::clear);
    }
}
