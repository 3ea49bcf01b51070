/*
 * Tests the in-memory registry. Registering the same server twice keeps one entry, lookups
 * alternate between servers, and unregistering removes a server from routing, the list and
 * detection. Re-adding it in a different order must restore the same change key.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * 内存注册模式：注册、负载均衡、注销
 */
public class MemoryRegistryTest {

    @Test
    public void registersBalancesAndUnregistersPushServers() throws Exception {
        InetSocketAddress a = new InetSocketAddress("127.0.0.1", 1883);
        InetSocketAddress b = new InetSocketAddress("127.0.0.1", 1884);
        LoadBalanceManager.registerPushServer(a, 8081, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(b, 8082, "127.0.0.1", 8090);
        // Registering a again must not add a second entry.
        LoadBalanceManager.registerPushServer(a, 8081, "127.0.0.1", 8090);
        assertEquals(2, LoadBalanceManager.takePushServerList().size());
        // Kept so it can be compared after a is removed and then registered again below.
        int changeKey = LoadBalanceManager.getIsChangeKey();

        InetSocketAddress first = LoadBalanceManager.getPushAddress("c1");
        InetSocketAddress second = LoadBalanceManager.getPushAddress("c2");
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(first, second)));
        // With two servers, the third lookup wraps back to the first.
        assertEquals(first, LoadBalanceManager.getPushAddress("c3"));

        // After this, every client goes to b.
        LoadBalanceManager.unregisterPushServer(a);
        assertEquals(b, LoadBalanceManager.getPushAddress("c1"));
        assertEquals(b, LoadBalanceManager.getPushAddress("c2"));
        List<Map<String, String>> list = LoadBalanceManager.takePushServerList();
        assertEquals(1, list.size());
        assertEquals("8082", list.get(0).get("httpPort"));
        assertFalse(ServerDetectManager.getDetectAddressList().contains(a));

        // 注册顺序不同，版本号相同
        LoadBalanceManager.registerPushServer(a, 8081, "127.0.0.1", 8090);
        // Holds because the list is sorted before its hash is taken, so [b, a] and [a, b] give the
        // same key.
        assertEquals(changeKey, LoadBalanceManager.getIsChangeKey());
    }
}
