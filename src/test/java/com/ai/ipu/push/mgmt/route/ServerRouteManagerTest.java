/*
 * Checks that a route registered under a client id comes back with the same host and port, and
 * that lookup gives null after unregistering.
 */
package com.ai.ipu.push.mgmt.route;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ServerRouteManagerTest {

    @Test
    public void registersGetsAndUnregistersClientRoute() {
        RouteEntity route = new RouteEntity();
        route.setHost("127.0.0.1");
        route.setPort(8081);
        ServerRouteManager.registerRouteServer("client-1", route);

        RouteEntity found = ServerRouteManager.getRouteServer("client-1");
        assertEquals("127.0.0.1", found.getHost());
        assertEquals(8081, found.getPort());

        ServerRouteManager.unregisterRouteServer("client-1");
        assertNull(ServerRouteManager.getRouteServer("client-1"));
    }
}
