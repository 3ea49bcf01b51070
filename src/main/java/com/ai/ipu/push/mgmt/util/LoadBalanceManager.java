/*
 * Keeps the list of registered push servers and a load balancer built from their MQTT addresses,
 * and picks a server address for each client. In memory-cache mode the shared list lives in a
 * cache region together with a version key. registerPushServer and unregisterPushServer edit that
 * list, rebuild the local balancer through setPushServerList, then write list and key back.
 * getPushAddress and takePushServerList reload the list only when the cached key differs from the
 * local one. In zk mode the list is pushed in through setPushServerListWithZK, and a scheduled job
 * probes servers so detectorPushServer can drop one whose HTTP endpoint fails.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.loadbalance.LoadBalanceHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.mgmt.job.CronJobScheduler;
import com.ai.ipu.push.mgmt.job.DetectJob;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;
import com.ai.ipu.server.config.MobileConfig;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadBalanceManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(LoadBalanceManager.class);

    //缓存pushServer列表
    private static List<Map<String, String>> pushServerList = new CopyOnWriteArrayList<>();
    //负载均衡
    private static LoadBalanceHelper<InetSocketAddress> loadBalanceHelper;
    //本地cache版本号
    private static AtomicInteger isChangeKey = new AtomicInteger();
    /**
     * Balancing strategy read once at class load; every rebuilt LoadBalanceHelper reuses it.
     */
    private static LoadBalanceHelper.LoadBalanceType loadBalanceType;

    static {
        try {
            // The config value must match a LoadBalanceType constant name exactly and defaults to
            // RoundRobin; the helper starts with no addresses until one of the list setters fills
            // it.
            loadBalanceType = LoadBalanceHelper.LoadBalanceType
                    .valueOf(MobileConfig.getValue("loadBalanceType", "RoundRobin"));
            loadBalanceHelper = new LoadBalanceHelper(loadBalanceType, new ArrayList());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //启动定时器，探测pushserver心跳
        try {
            // Registers DetectJob under its class name with a Quartz-style cron expression; the
            // default 0/30 in the seconds field fires every 30 seconds. A scheduling failure is
            // only printed, so class loading still completes.
            CronJobScheduler.schedule(DetectJob.class.getName(), DetectJob.class,
                    MobileConfig.getValue("detectorCrontab", "0/30 * * * * ?"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据负载算法获得链接地址
     */
    public static InetSocketAddress getPushAddress(String clientId) {
        // The cache refresh is best-effort: any failure here is logged and the address is still
        // chosen from the current balancer.
        try {
            ICache cache = CacheFactory
                    .getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);

            //更新pushServer缓存，非zk模式
            if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
                // The cached key is the hash stored by the last register or unregister on any
                // node; a mismatch with the local key means the shared list changed, so list and
                // balancer are reloaded. In zk mode this step is skipped.
                AtomicInteger changeKey = (AtomicInteger) cache.get(PushMgmtConstant.IS_CHANGE_KEY);
                if (isChangeKey.get() != changeKey.get()) {
                    log.debug("memcached pushServerList changed");
                    setPushServerList((List<Map<String, String>>) cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY));
                }
                log.debug("local pushServerList=" + pushServerList);
            }
        } catch (Exception e) {
            log.error(ServerProperties.getServerPort() + "获取PushServer列表异常", e);
        }
        return loadBalanceHelper.getAddresses(clientId);
    }

    /**
     * 推送服务注册IP
     * @param address tcp地址
     * @param httpPort http端口
     * @param mgmtHost 管理web主机
     * @param mgmtPort 管理端口
     */
    public static void registerPushServer(InetSocketAddress address, int httpPort, String mgmtHost,int mgmtPort) throws Exception {
        try {
            // The address is put under probing before the list is read, so it is probed even when
            // a duplicate entry stops the list update.
            ServerDetectManager.addDetectAddress(address);

            try {
                // Waits 0 to 999 ms at random so servers starting together read and rewrite the
                // shared cached list at different moments; an interrupt just ends the wait early.
                Thread.sleep((int) (Math.random() * 1000));
            } catch (InterruptedException e) {
            }
            ICache cache = CacheFactory
                    .getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);

            List<Map<String, String>> pushServerList;
            // With no list in the cache yet a new copy-on-write list is started, so the first
            // registering server creates the shared entry.
            if (cache.keyExists(PushMgmtConstant.MEM_PUSH_SERVER_KEY)) {
                pushServerList = (List<Map<String, String>>) cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY);
            } else {
                pushServerList = new CopyOnWriteArrayList<Map<String, String>>();
            }

            boolean addFlag = true;
            // A server counts as already registered only when host, MQTT port and HTTP port all
            // match; mgmtHost and mgmtPort are not compared. For example host h, MQTT 1883, HTTP
            // 8080 is a duplicate of a stored entry with those three values.
            for (Map<String, String> pushServerMap : pushServerList) {
                if (address.getAddress().getHostAddress().equals(pushServerMap.get("host"))
                        && String.valueOf(address.getPort()).equals(pushServerMap.get("mqttPort"))
                        && String.valueOf(httpPort).equals(pushServerMap.get("httpPort"))) {
                    addFlag = false;
                    break;
                }
            }

            if (addFlag) {
                // Every value is stored as a string, which is why the duplicate checks compare
                // strings and setPushServerList parses mqttPort back to an int.
                Map<String, String> addressInfo = new HashMap<String, String>();
                addressInfo.put("host", address.getAddress().getHostAddress());
                addressInfo.put("mqttPort", String.valueOf(address.getPort()));
                addressInfo.put("httpPort", String.valueOf(httpPort));
                addressInfo.put("mgmtHost", mgmtHost);
                addressInfo.put("mgmtPort", String.valueOf(mgmtPort));
                pushServerList.add(addressInfo);

                //更新负载均衡列表
                setPushServerList(pushServerList);

                // Runs after setPushServerList, so the key written here is already the hash of the
                // new list and other nodes then see a mismatch and reload.
                cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, pushServerList);
                cache.put(PushMgmtConstant.IS_CHANGE_KEY, isChangeKey);
            } else {
                // A duplicate is only logged; the method returns normally.
                log.error(ServerProperties.getServerPort() + "重复地址，无需注册" + address + "[" + httpPort + "]");
            }
        } catch (Exception e) {
            log.error(ServerProperties.getServerPort() + "注册推送服务IP[" + address + "]异常", e);
            // Any failure is wrapped and rethrown, so the caller sees registration fail.
            throw new Exception(e);
        }
    }

    /**
     * 推送服务注销IP
     * @param address tcp地址
     */
    public static void unregisterPushServer(InetSocketAddress address) {
        // Clients of the server are disconnected before it leaves the list; errors anywhere are
        // logged and not rethrown.
        try {
            //清空客户链接
            disconnectPushServer(address);

            ICache cache = CacheFactory
                    .getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
            List<Map<String, String>> pushServerList = (List<Map<String, String>>) cache
                    .get(PushMgmtConstant.MEM_PUSH_SERVER_KEY);
            // With no cached list or an empty one nothing is removed and the address stays under
            // probing.
            if (pushServerList != null && pushServerList.size() > 0) {
                boolean removeFlag = false;
                for (Map<String, String> pushServerMap : pushServerList) {
                    // Matching uses host and MQTT port only, so an entry is removed whatever its
                    // HTTP port, and only the first match is removed.
                    if (address.getAddress().getHostAddress().equals(pushServerMap.get("host"))
                            && String.valueOf(address.getPort()).equals(pushServerMap.get("mqttPort")))
                    {
                        removeFlag = pushServerList.remove(pushServerMap);
                        break;
                    }
                }

                // As in registration, the local balancer and key are rebuilt before list and key
                // are written back to the cache.
                if (removeFlag) {
                    setPushServerList(pushServerList);
                    cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, pushServerList);
                    cache.put(PushMgmtConstant.IS_CHANGE_KEY, isChangeKey);
                } else {
                    log.error(ServerProperties.getServerPort() + "推送服务注销失败" + address);
                }

                //移除探测的地址
                ServerDetectManager.removeDetectAddress(address);
            }
        } catch (Exception e) {
            log.error(ServerProperties.getServerPort() + "注销推送服务IP[" + address + "]异常", e);
        }
    }

    /**
     * zk方式下返回本地维护的推送服务列表
     */
    public static List<Map<String, String>> takePushServerListWithZK() throws Exception {
        // Returns the list object held in the field itself.
        return pushServerList;
    }

    /**
     * 从数据缓存中刷新服务
     */
    public static List<Map<String, String>> takePushServerList() throws Exception {
        // Unlike getPushAddress, exceptions here reach the caller.
        ICache cache = CacheFactory
                .getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
        AtomicInteger changeKey = (AtomicInteger) cache.get(PushMgmtConstant.IS_CHANGE_KEY);

        //如果key不同则更新cache获取pushserver列表，代表有新的pushserver注册或服务下线
        if (getIsChangeKey() != changeKey.intValue()) {
            log.debug(ServerProperties.getServerPort() + "local key:" + getIsChangeKey());
            log.debug(ServerProperties.getServerPort() + "cache key:" + changeKey);

            setPushServerList((List<Map<String, String>>) cache
                    .get(PushMgmtConstant.MEM_PUSH_SERVER_KEY));
        }

        return pushServerList;
    }

    /**
     * zk的方式需要维护的列表
     * @param pushServerList PushServer列表
     */
    public static void setPushServerListWithZK(List<Map<String, String>> pushServerList) {
        // Replaces list and balancer but leaves the version key unchanged; only the memory-cache
        // path reads that key.
        LoadBalanceManager.pushServerList = pushServerList;

        //更新负载均衡列表
        List<InetSocketAddress> pushServerAddresses = new ArrayList<>();
        // mqttPort must parse as an integer; a bad value throws NumberFormatException before the
        // balancer is replaced.
        for (Map<String, String> pushServerMap : pushServerList) {
            pushServerAddresses.add(new InetSocketAddress(pushServerMap.get("host"),
                    Integer.valueOf(pushServerMap.get("mqttPort"))));
        }
        loadBalanceHelper = new LoadBalanceHelper(loadBalanceType, pushServerAddresses);
    }

    /**
     * 内存的方式需要维护的列表
     * @param pushServerList PushServer列表
     */
    public static void setPushServerList(List<Map<String, String>> pushServerList) {
        // The given list object itself becomes the shared field.
        LoadBalanceManager.pushServerList = pushServerList;

        //如果list长度大于0，则计算cache key值
        if (pushServerList.size() > 0) {
            // The key is the hashCode of the list returned by ListSortUtils.mapSortUtils;
            // List.hashCode depends on element order and each map's entries. An empty list leaves
            // the key at its previous value.
            List<Map<String, String>> serverList = ListSortUtils.mapSortUtils(pushServerList);
            setIsChangeKey(serverList.hashCode());
            log.debug(
                    ServerProperties.getServerPort() + "[cache key:" + isChangeKey + "]");
            log.debug(
                    ServerProperties.getServerPort() + "[pushServerList size:" + pushServerList.size() + "]");
        }

        //更新负载均衡列表
        List<InetSocketAddress> pushServerAddresses = new ArrayList<>();
        for (Map<String, String> pushServerMap : pushServerList) {
            pushServerAddresses.add(new InetSocketAddress(pushServerMap.get("host"),
                    Integer.valueOf(pushServerMap.get("mqttPort"))));
        }
        // A new helper replaces the old one instead of being updated in place.
        loadBalanceHelper = new LoadBalanceHelper(loadBalanceType, pushServerAddresses);
    }

    public static int getIsChangeKey() {
        return isChangeKey.get();
    }

    public static void setIsChangeKey(int isChangeKey) {
        LoadBalanceManager.isChangeKey.set(isChangeKey);
    }

    public static void disconnectPushServer(InetSocketAddress address) {
        // Masking with 0x0fffffff keeps the low 28 bits and gives a non-negative id; for example a
        // hash of -1 becomes 268435455. detectorPushServer derives the same id to find the route
        // to the server.
        String clientId = String.valueOf(address.hashCode() & 0x0fffffff);
        RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);
        // Without a route for that id nothing is sent.
        if (routeEntity != null) {
            String url = "http://" + routeEntity.getHost() + ":" + routeEntity.getPort() + PushMgmtConstant.PUSH_CONTEXT_PATH;
            Map<String, Object> postParam = new HashMap<String, Object>();
            postParam.put("action", PushMgmtConstant.PushAction.DisconnectById);

            IData data = new DataMap();
            data.put("clientId", clientId);
            // The id travels as the string form of a DataMap in the data form field, with
            // DisconnectById as the action.
            postParam.put("data", data.toString());

            try {
                // The POST is asynchronous: the method returns before the server answers, and
                // outcomes are only logged in the callback.
                UnirestUtil.requestByPostAsync(url, postParam, new Callback<String>() {
                    @Override public void completed(HttpResponse<String> response) {
                        String result = response.getBody().toString();
                        log.debug(String.valueOf(ServerProperties.getServerPort()) + address + result);
                    }

                    @Override public void failed(UnirestException e) {
                        log.error(String.valueOf(ServerProperties.getServerPort()) + address + e.getMessage());
                    }

                    @Override public void cancelled() {
                    }
                });
            } catch (Exception e) {
                log.error("清除pushServer异常[" + address + "]", e);
            }
        }
    }

    /**
     * 探测PushServer http
     */
    public static void detectorPushServer(InetSocketAddress address) {
        String clientId = String.valueOf(address.hashCode() & 0x0fffffff);
        RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);
        if (routeEntity != null) {
            String url = "http://" + routeEntity.getHost() + ":" + routeEntity.getPort() + PushMgmtConstant.PUSH_CONTEXT_PATH;
            Map<String, Object> postParam = new HashMap<String, Object>();
            // Only reachability is acted on; a reply body from QueryLimitHost is just logged.
            postParam.put("action", PushMgmtConstant.PushAction.QueryLimitHost);

            try {
                UnirestUtil.requestByPostAsync(url, postParam, new Callback<String>() {
                    @Override public void completed(HttpResponse<String> response) {
                        String result = response.getBody().toString();
                        log.debug(String.valueOf(ServerProperties.getServerPort()) + address + result);
                    }

                    @Override public void failed(UnirestException e) {
                        // An HTTP failure unregisters the server, which also disconnects its
                        // clients and stops probing it.
                        log.error(String.valueOf(ServerProperties.getServerPort()) + address + e.getMessage());

                        //如果HTTP探测不通需要剔除这个地址
                        unregisterPushServer(address);
                    }

                    @Override public void cancelled() {
                    }
                });
            } catch (Exception e) {
                log.error(ServerProperties.getServerPort() + "探测pushServer http异常[" + address + "]", e);
            }
        }
    }
}
