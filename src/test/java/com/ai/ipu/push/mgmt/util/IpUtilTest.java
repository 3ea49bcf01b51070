/*
 * Tests IpUtil: mapping private IPs through the cached intra_router map, parsing push server
 * entries from zk paths, and the accepted port range.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.cache.CacheFactory;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IpUtilTest {

    @Test
    public void takeInternetIpMapsThroughIntraRouter() {
        // With no intra_router map cached, the IP comes back unchanged.
        assertEquals("10.0.0.5", IpUtil.takeInternetIp("10.0.0.5"));

        Map<String, String> router = new HashMap<>();
        router.put("10.0.0.5", "203.0.113.5");
        CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE)
                .put("intra_router", router);
        assertEquals("203.0.113.5", IpUtil.takeInternetIp("10.0.0.5"));
        assertEquals("10.0.0.6", IpUtil.takeInternetIp("10.0.0.6"));
    }

    @Test
    public void parsesPushServerFromZkPath() {
        // Supplies the mgmtHost and mgmtPort copied into each parsed entry.
        ServerProperties.setServerProperties(new String[] {"--server.port=8090", "--server.ip=127.0.0.1"});
        // The last path segment, host:port, gives host and mqttPort, and the node data gives
        // httpPort.
        Map<String, String> data = IpUtil.getAddressDataWithZK("/rockServerCluster/127.0.0.1:1883", "8081".getBytes());
        assertEquals("127.0.0.1", data.get("host"));
        assertEquals("1883", data.get("mqttPort"));
        assertEquals("8081", data.get("httpPort"));
        assertEquals("127.0.0.1", data.get("mgmtHost"));
        assertEquals("8090", data.get("mgmtPort"));
        // Null node data gives null rather than a map.
        assertNull(IpUtil.getAddressDataWithZK("/rockServerCluster/127.0.0.1:1883", null));

        assertEquals(new InetSocketAddress("127.0.0.1", 1883),
                IpUtil.getSocketAddrWithZK("/rockServerCluster/127.0.0.1:1883"));
    }

    @Test
    public void validPortsLieBetweenZeroAnd65535() {
        // Both ends are rejected, so the valid range here is 1 to 65534.
        assertFalse(IpUtil.isValidPort(0));
        assertTrue(IpUtil.isValidPort(1));
        assertTrue(IpUtil.isValidPort(65534));
        assertFalse(IpUtil.isValidPort(65535));
    }
}
