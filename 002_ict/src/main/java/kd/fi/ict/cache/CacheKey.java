package kd.fi.ict.cache;

import kd.bos.context.RequestContext;

/**
 * 分布式缓存键
 */
public class CacheKey {
    private CacheKey() {
    }

    public static String getKey(long org, long bookType) {
        return org + "_" + bookType;
    }

    /** The key of an org and book type for the current user. */
    public static String getUserKey(Long org, Long bookType) {
        return RequestContext.get().getUserId() + "_" + org + "_" + bookType;
    }
}
