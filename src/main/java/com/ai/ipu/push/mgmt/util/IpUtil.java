/*
 * Helpers that turn ZooKeeper server nodes into addresses and look servers up. A node path ending
 * in host:mqttPort, together with node data holding the HTTP port, becomes an address map or a
 * socket address. Membership is checked against LoadBalanceManager's push-server list. The class
 * also maps intranet IPs to internet IPs through a cached router table, picks a local IPv4 address
 * and checks port ranges. A static block sets the default HTTP client timeouts once, when the
 * class loads.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.common.http.UnirestUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IpUtil {

	static {
		UnirestUtil.setDefaultTimeout(500L, 1000L);
	}

    /**
     * <p>
     * 获取内网ip对应的外网ip
     * </p>
     * 
     * @param intranetIp 内网ip
     * @return 外网ip，无对应记录时返回内网ip
     */
    public static String takeInternetIp(String intranetIp) {
        String internetIp = intranetIp;
        try {
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
            // The router table is a map from intranet IP to internet IP stored under the key
            // intra_router; a missing table, a missing key or a cache error all return the input
            // unchanged.
            Map router = (Map) cache.get("intra_router");
            if (router != null) {
                if (router.containsKey(intranetIp)) { internetIp = (String) router.get(intranetIp); }
            }
        } catch (Exception e) {
            IpuUtility.error("获取路由列表异常[" + intranetIp + "]", e);
        }
        return internetIp;
    }
    
    /**
     * 获取本地的ip地址
     *
     * @throws SocketException
     */
    public static String getHostAddress() throws SocketException {
    	InetAddress ip = null;
    	List<String> addressList = new ArrayList<String>();
    	Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        while (allNetInterfaces.hasMoreElements()) {
            NetworkInterface netInterface = allNetInterfaces.nextElement();
            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                ip = addresses.nextElement();
                // Only IPv4 addresses are kept, and any address whose text ends in .1 is skipped.
                if (ip != null && ip instanceof Inet4Address && !ip.getHostAddress().endsWith(".1")) {
                    addressList.add(ip.getHostAddress());
                }
            }
        }
        // Sorting is by string, so an address starting with 10 comes before one starting with 9.
        // If no address qualifies, get(0) throws IndexOutOfBoundsException.
        Collections.sort(addressList);
        return addressList.get(0);
    }
    

    
	/**
     * 判断服务端IP和端口的格式是否服务器检测地址中
	 * @param httpPort httpPort为空则不验证
	 * @throws Exception
	 */
    public static boolean isExistInDetectAddress(String host, String mqttPort, String httpPort) throws Exception {
		// Membership is checked against LoadBalanceManager's push-server list.
		List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
		for(Iterator<Map<String, String>> iter = pushServerList.iterator(); iter.hasNext();) {
			Map<String, String> pushServerMap = iter.next();
			if(host.equals(pushServerMap.get("host")) && mqttPort.equals(pushServerMap.get("mqttPort"))) {
				// The first entry that matches host and MQTT port decides the result: with a null
				// httpPort it counts as present, otherwise its HTTP port must match too, and later
				// entries are never consulted.
				return httpPort==null || httpPort.equals(pushServerMap.get("httpPort"));
			}
		}
		return false;
    }

	/**
	 * 从节点路径中解析出服务器地址
	 * 
     * @param path Eg:/rockServerCluster/192.168.1.95:38211
     * @param byteArr 从zk中取的data值
	 * @return 从zk中取出来的服务器地址
	 */
	public static Map<String, String> getAddressDataWithZK(String path, byte [] byteArr) {
		if(path == null || byteArr == null) { return null; }
		// For example, path /root/hostA:1883 with data bytes 8080 gives host hostA, mqttPort 1883
		// and httpPort 8080. A last segment without a colon throws ArrayIndexOutOfBoundsException.
		String serverStr = path.substring(path.lastIndexOf("/") + 1);
		String[] serverArr = serverStr.split(":");
		// The bytes are decoded with the platform default charset.
		String httpPort = new String(byteArr);
		
		// The management host and port come from this process's ServerProperties, not from the
		// node, so every map built here carries the local management address.
		String mgmtHost = ServerProperties.getServerIp();
		String mgmtPort = String.valueOf(ServerProperties.getServerPort());

		Map<String, String> addressData = new HashMap<String, String>();
		addressData.put("host", serverArr[0]);
		addressData.put("mqttPort", serverArr[1]);
		addressData.put("httpPort", httpPort);
		addressData.put("mgmtHost", mgmtHost);
		addressData.put("mgmtPort", mgmtPort);

		return addressData;
	}
	
	/**
	 * 从路径中解析出服务器地址
	 * @param path 
	 * 		  Eg:/rockServerCluster/192.168.1.95:38211
	 * @return InetSocketAddress	
     */
	public static InetSocketAddress getSocketAddrWithZK(String path) {
		if(path == null) { return null; }
		String serverStr = path.substring(path.lastIndexOf("/") + 1);
		String[] serverArr = serverStr.split(":");
		// This uses the same path parsing as getAddressDataWithZK; a non-numeric port throws
		// NumberFormatException.
		return new InetSocketAddress(serverArr[0], Integer.parseInt(serverArr[1]));
	}

	/**
     * <p>
     * 服务端口有效性
     * </p>
     */
    public static boolean isValidPort(int port) {
        // Accepts ports 1 through 65534.
        return 0 < port && port < 65535;
    }
}
