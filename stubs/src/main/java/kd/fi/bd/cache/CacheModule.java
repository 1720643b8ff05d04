// Stand-in for the host platform: the cache modules of the base-data application (kd.fi.bd).
package kd.fi.bd.cache;

public enum CacheModule {
    accSys
}
