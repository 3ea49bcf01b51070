/*
 * Mutable holder for the host and port a client route points to; fields left unset stay null and
 * 0.
 */
package com.ai.ipu.push.mgmt.route;

/**
 * 客户端路由：分配的推送服务器地址
 */
public class RouteEntity {
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
