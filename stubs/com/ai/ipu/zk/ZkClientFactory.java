package com.ai.ipu.zk;

import com.ai.ipu.zk.impl.CuratorClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身：厂商 zk 客户端工厂，每个名称一个 Curator 客户端
 */
public class ZkClientFactory {

    private static final Map<String, CuratorClient> clients = new ConcurrentHashMap<String, CuratorClient>();

    public static CuratorClient getZkClient(String name) {
        return clients.computeIfAbsent(name, k -> new CuratorClient());
    }
}
