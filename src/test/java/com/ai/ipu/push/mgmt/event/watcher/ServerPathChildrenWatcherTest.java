/*
 * Starts PushMgmtServer in zk registry mode against an in-process ZooKeeper (a Curator
 * TestingServer). It then creates, deletes and updates children of /rockServerCluster. After each
 * change it polls until LoadBalanceManager and ServerDetectManager show it.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.push.mgmt.PushMgmtServer;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * zk注册模式：推送服务器节点的增加、删除、数据变化
 */
public class ServerPathChildrenWatcherTest {

    @Test
    public void zkRegistryFollowsPushServerNodes() throws Exception {
        // try-with-resources closes the client first and then the ZooKeeper server.
        try (TestingServer zk = new TestingServer();
             CuratorFramework client = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
            // Set before main so that the server's zk client connects to this test server rather
            // than the default address.
            System.setProperty("zk.address", zk.getConnectString());
            PushMgmtServer.main(new String[] {"--server.port=8090", "--server.ip=127.0.0.1", "--push.server.registry=zk"});
            client.start();
            InetSocketAddress a = new InetSocketAddress("127.0.0.1", 1883);
            InetSocketAddress b = new InetSocketAddress("127.0.0.1", 1884);
            // creatingParentsIfNeeded builds /rockServerCluster. The node name is host:mqttPort
            // and the node data is the HTTP port, matching how IpUtilTest parses them.
            client.create().creatingParentsIfNeeded().forPath("/rockServerCluster/127.0.0.1:1883", "8081".getBytes());
            client.create().forPath("/rockServerCluster/127.0.0.1:1884", "8082".getBytes());
            // Events arrive on Curator's thread, so the test polls instead of asserting at once.
            await(() -> LoadBalanceManager.takePushServerListWithZK().size() == 2);
            // Two consecutive lookups must return both servers, in either order.
            assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(
                    LoadBalanceManager.getPushAddress("c1"), LoadBalanceManager.getPushAddress("c2"))));

            client.delete().forPath("/rockServerCluster/127.0.0.1:1884");
            // 移出存活检测列表是删除的最后一步
            await(() -> ServerDetectManager.getDetectAddressList().equals(Arrays.asList(a)));
            // After the delete, the remaining server receives every client.
            assertEquals(1, LoadBalanceManager.takePushServerListWithZK().size());
            assertEquals(a, LoadBalanceManager.getPushAddress("c1"));
            assertEquals(a, LoadBalanceManager.getPushAddress("c2"));

            client.setData().forPath("/rockServerCluster/127.0.0.1:1883", "9091".getBytes());
            // Changing the node data must replace httpPort in the remaining entry.
            await(() -> "9091".equals(LoadBalanceManager.takePushServerListWithZK().get(0).get("httpPort")));
        }
    }

    /**
     * Polls every 50 ms for up to 10 s. It then checks the condition once more, so a timeout fails
     * the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
