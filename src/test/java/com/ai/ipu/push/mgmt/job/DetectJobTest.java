/*
 * Tests detection end to end. With the cron set to fire every second, it registers two push
 * servers and gives each a client route to a local HTTP server that records posted bodies. One
 * server answers and the other closes without a response. The test waits until the silent server
 * has left the detection list and its route has received DisconnectById.
 */
package com.ai.ipu.push.mgmt.job;

import com.ai.ipu.push.mgmt.PushMgmtServer;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 探测任务：存活的推送服务器收到 QueryLimitHost，不应答的被注销
 */
public class DetectJobTest {

    @Test
    public void detectJobQueriesPushServersAndUnregistersSilentOne() throws Exception {
        // Set before main, which loads LoadBalanceManager. "0/1 * * * * ?" fires every second, so
        // the wait below stays short.
        System.setProperty("detectorCrontab", "0/1 * * * * ?");
        PushMgmtServer.main(new String[] {"--server.port=8090"});

        List<String> aliveBodies = new CopyOnWriteArrayList<>();
        List<String> silentBodies = new CopyOnWriteArrayList<>();
        InetSocketAddress alive = new InetSocketAddress("127.0.0.1", 1883);
        InetSocketAddress silent = new InetSocketAddress("127.0.0.1", 1884);
        // 先注册再登记路由：没有路由的地址不会被探测
        LoadBalanceManager.registerPushServer(alive, 8081, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(silent, 8082, "127.0.0.1", 8090);
        registerRoute(alive, startPushServer(aliveBodies, true));
        String silentId = registerRoute(silent, startPushServer(silentBodies, false));

        long deadline = System.currentTimeMillis() + 10000;
        // Keeps waiting while the silent address is still listed or its disconnect request has not
        // arrived, for at most 10 s.
        while ((ServerDetectManager.getDetectAddressList().contains(silent) || !hasDisconnect(silentBodies, silentId))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(hasDisconnect(silentBodies, silentId));
        // Only the answering server may remain, both in detection and in the registry.
        assertEquals(Collections.singletonList(alive), ServerDetectManager.getDetectAddressList());
        assertEquals(1, LoadBalanceManager.takePushServerList().size());
        // The answering server must have received the form field action=QueryLimitHost.
        assertTrue(aliveBodies.contains("action=" + PushMgmtConstant.PushAction.QueryLimitHost));
    }

    private static boolean hasDisconnect(List<String> bodies, String clientId) {
        for (String body : bodies) {
            // Bodies are URL-decoded form data, and the client id sits inside a JSON value.
            if (body.contains("action=DisconnectById") && body.contains("\"clientId\":\"" + clientId + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** 推送服务器以自身地址的hash为clientId登记路由 */
    private static String registerRoute(InetSocketAddress address, HttpServer server) {
        // The mask clears the sign bit, so the id is never negative: for example, a hash of -1
        // gives 268435455.
        String clientId = String.valueOf(address.hashCode() & 0x0fffffff);
        RouteEntity route = new RouteEntity();
        route.setHost("127.0.0.1");
        // The route uses the mock server's ephemeral port, so requests for this client reach it.
        route.setPort(server.getAddress().getPort());
        ServerRouteManager.registerRouteServer(clientId, route);
        return clientId;
    }

    /** 模拟推送服务器的 /push，记录请求；answer 为 false 时不应答直接断开 */
    private static HttpServer startPushServer(List<String> bodies, boolean answer) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PushMgmtConstant.PUSH_CONTEXT_PATH, exchange -> {
            // The \A delimiter reads the whole body as one token. An empty body yields no token,
            // hence the hasNext check.
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            bodies.add(URLDecoder.decode(scanner.hasNext() ? scanner.next() : "", "UTF-8"));
            if (answer) {
                // -1 means the response has no body.
                exchange.sendResponseHeaders(200, -1);
            }
            // When answer is false, the exchange closes without any status line, so the sender
            // gets no response.
            exchange.close();
        });
        server.start();
        return server;
    }
}
