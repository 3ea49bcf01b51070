package com.ai.ipu.cache;

/**
 * 替身：厂商缓存接口，只含被调用的方法
 */
public interface ICache {
    Object get(String key);

    void put(String key, Object value);

    void remove(String key);

    boolean keyExists(String key);
}
