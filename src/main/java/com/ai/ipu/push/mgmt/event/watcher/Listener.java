/*
 * Hooks a server-node watcher into the ZooKeeper client so that push servers appearing,
 * disappearing or changing update the routing lists. It does this only when the configured
 * push-server registry is zk.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.impl.CuratorClient;
import com.ai.ipu.zk.util.OperType;

public class Listener {

    private Listener() { }

    public static void addListener() {
        // Any other registry value, including null, skips registration without any message.
        if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
            return;
        }

        try {
            CuratorClient client = (CuratorClient) ZkClientFactory.getZkClient("");
            client.addPathCacheListener(OperType.Server, null, true, new ServerPathChildrenWatcher());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
}
