/*
 * Drives ServerTreeWatcher directly with hand-built TreeCacheEvents and no ZooKeeper. Leaf nodes
 * named host:port must register and unregister push servers. A node with children, or one without
 * a port, must change nothing.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.zookeeper.data.Stat;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class ServerTreeWatcherTest {
    private final ServerTreeWatcher watcher = new ServerTreeWatcher();

    static {
        // Runs once before either test and sets zk mode and the management address that parsed
        // entries carry.
        ServerProperties.setServerProperties(new String[] {"--server.port=8090", "--server.ip=127.0.0.1", "--push.server.registry=zk"});
    }

    @Test
    public void leafNodesAreAddedAndRemoved() throws Exception {
        InetSocketAddress a = new InetSocketAddress("127.0.0.1", 1883);
        InetSocketAddress b = new InetSocketAddress("127.0.0.1", 1884);
        watcher.addListener(event(TreeCacheEvent.Type.NODE_ADDED, "/rockServerCluster/127.0.0.1:1883", 0, "8081"));
        watcher.addListener(event(TreeCacheEvent.Type.NODE_ADDED, "/rockServerCluster/127.0.0.1:1884", 0, "8082"));
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(
                LoadBalanceManager.getPushAddress("c1"), LoadBalanceManager.getPushAddress("c2"))));

        // Removal must also take the address off the detection list.
        watcher.removeListener(event(TreeCacheEvent.Type.NODE_REMOVED, "/rockServerCluster/127.0.0.1:1884", 0, "8082"));
        assertEquals(a, LoadBalanceManager.getPushAddress("c1"));
        assertEquals(a, LoadBalanceManager.getPushAddress("c2"));
        assertEquals(Arrays.asList(a), ServerDetectManager.getDetectAddressList());
    }

    @Test
    public void nodeWithChildrenOrWithoutPortIsIgnored() throws Exception {
        // Registry state is static and shared with the other test, whose run order JUnit does not
        // fix, so only the change in size is checked.
        int size = LoadBalanceManager.takePushServerListWithZK().size();
        // numChildren 1 marks an inner node, not a push server.
        watcher.addListener(event(TreeCacheEvent.Type.NODE_ADDED, "/rockServerCluster", 1, "8081"));
        // A name with no :port cannot yield a socket address.
        watcher.addListener(event(TreeCacheEvent.Type.NODE_ADDED, "/rockServerCluster/127.0.0.1", 0, "8081"));
        assertEquals(size, LoadBalanceManager.takePushServerListWithZK().size());
        assertEquals(size, ServerDetectManager.getDetectAddressList().size());
    }

    /**
     * The Stat carries only the child count; its other fields stay zero.
     */
    private static TreeCacheEvent event(TreeCacheEvent.Type type, String path, int numChildren, String data) {
        Stat stat = new Stat();
        stat.setNumChildren(numChildren);
        return new TreeCacheEvent(type, new ChildData(path, stat, data.getBytes()));
    }
}
