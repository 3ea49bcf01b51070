package com.ai.ipu.zk.impl;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.OperType;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * 替身：厂商 zk 客户端，转交 Curator，连接配置 zk.address
 */
public class CuratorClient {

    private final CuratorFramework client;

    public CuratorClient() {
        client = CuratorFrameworkFactory.newClient(MobileConfig.getValue("zk.address", "127.0.0.1:2181"),
                new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    /**
     * 监听节点的子节点变化
     */
    public void addPathCacheListener(OperType type, String path, boolean cacheData,
            AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception {
        String nodePath = path == null ? type.getPath() : type.getPath() + path;
        PathChildrenCache cache = new PathChildrenCache(client, nodePath, cacheData);
        cache.getListenable().addListener((c, event) -> {
            switch (event.getType()) {
                case CHILD_ADDED:
                    watcher.addListener(event);
                    break;
                case CHILD_REMOVED:
                    watcher.removeListener(event);
                    break;
                case CHILD_UPDATED:
                    watcher.changeListener(event);
                    break;
                default:
                    break;
            }
        });
        cache.start();
    }
}
