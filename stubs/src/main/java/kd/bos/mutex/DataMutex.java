// Stand-in for the host platform: data-object mutexes held in this process; a held object is refused to every other request.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object objId, Object groupId, Object entityKey) {
        return groupId + "/" + entityKey + "/" + objId;
    }

    private static String key(Map<String, Object> request) {
        return key(request.get("dataObjId"), request.get("groupId"), request.get("entityKey"));
    }

    /** Takes each object's lock; the result holds, per object id, whether it was granted. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            Map<String, String> info = new HashMap<>();
            info.put("userid", RequestContext.get().getUserId());
            info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
            result.put(String.valueOf(r.get("dataObjId")), LOCKS.putIfAbsent(key(r), info) == null);
        }
        return result;
    }

    /** Who holds an object's lock (userid) and since when (lockedTime, epoch ms), or null when it is free. */
    public Map<String, String> getLockInfo(String objId, String groupId, String entityKey) {
        return LOCKS.get(key(objId, groupId, entityKey));
    }

    /** Frees each object's lock; the result holds, per object id, whether it was held. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            result.put(String.valueOf(r.get("dataObjId")), LOCKS.remove(key(r)) != null);
        }
        return result;
    }

    /** Frees every lock (a fresh host). */
    public static void clear() {
        LOCKS.clear();
    }

    @Override
    public void close() throws IOException {
    }
}
