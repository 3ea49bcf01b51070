/*
 * Entry point that records the command-line arguments in ServerProperties, calls
 * Listener.addListener, then loads LoadBalanceManager so that its static initialisation runs.
 */
package com.ai.ipu.push.mgmt;

import com.ai.ipu.push.mgmt.event.watcher.Listener;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.ServerProperties;

/**
 * 推送管理服务启动类
 */
public class PushMgmtServer {

    public static void main(String[] args) throws Exception {
        ServerProperties.setServerProperties(args);
        Listener.addListener();
        // 加载负载均衡管理，启动探测定时任务
        Class.forName(LoadBalanceManager.class.getName());
    }
}
