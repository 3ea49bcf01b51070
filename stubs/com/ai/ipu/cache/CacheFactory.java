package com.ai.ipu.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身：厂商缓存工厂，代替共享的 memcached，每个缓存名对应一个进程内的 Map
 */
public class CacheFactory {

    public enum CacheType {
        wadeMem
    }

    private static final Map<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

    public static ICache getCache(CacheType type, String name) {
        return caches.computeIfAbsent(name, k -> new ICache() {
            private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

            @Override public Object get(String key) {
                return map.get(key);
            }

            @Override public void put(String key, Object value) {
                map.put(key, value);
            }

            @Override public void remove(String key) {
                map.remove(key);
            }

            @Override public boolean keyExists(String key) {
                return map.containsKey(key);
            }
        });
    }
}
