/*
 * Holds this process's port, IP and registry mode, parsed from startup arguments of the form
 * --name=value and read statically elsewhere.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.string.StringUtil;

import java.net.SocketException;

public class ServerProperties {
    //server.port
    private static int serverPort;
    private static String serverIp;
    //注册方式，如zk
    private static String pushServerRegistry;

    public static void setServerProperties(String[] params) {
        // Matching is by substring and the value is everything after the first equals sign; for
        // example --server.port=8081 sets port 8081. A non-numeric port throws
        // NumberFormatException.
        for (String param : params) {
            if (param.contains("--server.port")) {
                serverPort = Integer.valueOf(param.substring(param.indexOf("=") + 1));
            } else if (param.contains("--server.ip")) {
                serverIp = param.substring(param.indexOf("=") + 1);
            } else if (param.contains("--push.server.registry")) {
                pushServerRegistry = param.substring(param.indexOf("=") + 1);
            }
        }
    }

    public static int getServerPort() {
        return serverPort;
    }

    public static String getServerIp() {
        // When no IP was given, the host address is looked up on first call and kept; if the
        // lookup fails the field stays empty.
        if (StringUtil.isEmpty(serverIp)) {
            try {
                serverIp = IpUtil.getHostAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return serverIp;
    }

    /**
     * Null when not passed; LoadBalanceManager treats any value other than zk, compared ignoring
     * case, as memory-cache mode.
     */
    public static String getPushServerRegistry() {
        return pushServerRegistry;
    }
}
