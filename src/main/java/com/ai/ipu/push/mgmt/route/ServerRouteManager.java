/*
 * Keeps each client's assigned push-server route as a JSON string in the wadeMem cache region
 * CACHE_CLIENT_ROUTE, keyed by client ID. Registration serialises a RouteEntity with fastjson,
 * lookup parses the string back into a RouteEntity, and unregistration deletes the key. Every
 * failure is logged and then passed to IpuUtility.error.
 */
package com.ai.ipu.push.mgmt.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.alibaba.fastjson.JSON;

/**
 * 服务端路由管理类，向前端pushClient提供查询可以连接的服务器，目前采用缓存获取
 */
public class ServerRouteManager {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

    /**
     * 获取分配的服务器路由地址
     */
    public static RouteEntity getRouteServer(String clientId) {
        try {
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_CLIENT_ROUTE);
            String routeEntityJson = (String) cache.get(clientId);
            // A client that was never registered, or has been unregistered, has no entry and gets
            // null.
            if (routeEntityJson == null) { return null; }
            // The cached value must be the JSON string written by registerRouteServer; any other
            // value fails the String cast and is handled by the catch block.
            return JSON.parseObject(routeEntityJson, RouteEntity.class);
        } catch (Exception e) {
            log.error("路由客户端ID[" + clientId + "]异常", e);
            IpuUtility.error("路由客户端ID[" + clientId + "]异常");
        }
        // This is reached only if IpuUtility.error returns after a failure.
        return null;
    }

    /**
     * 注册路由服务器地址
     */
    public static void registerRouteServer(String clientId, RouteEntity routeEntity) {
        try {
            // Serialising happens before the cache lookup, so a serialisation error is reported
            // the same way as a cache error.
            String routeEntityJson = JSON.toJSONString(routeEntity);
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_CLIENT_ROUTE);
            cache.put(clientId, routeEntityJson);
        } catch (Exception e) {
            log.error("注册客户端ID[" + clientId + "]异常", e);
            IpuUtility.error("注册客户端ID[" + clientId + "]异常");
        }
    }

    /**
     * 注销路由服务器地址
     */
    public static void unregisterRouteServer(String clientId) {
        try {
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_CLIENT_ROUTE);
            cache.remove(clientId);
        } catch (Exception e) {
            log.error("注销客户端ID[" + clientId + "]异常", e);
            IpuUtility.error("注销客户端ID[" + clientId + "]异常");
        }
    }
}
