/*
 * Holds the process-wide list of push server addresses that DetectJob probes. The copy-on-write
 * list lets the job iterate while other threads add or remove addresses.
 */
package com.ai.ipu.push.mgmt.detect;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 推送服务器存活检测列表
 */
public class ServerDetectManager {
    private static final CopyOnWriteArrayList<InetSocketAddress> detectAddressList = new CopyOnWriteArrayList<InetSocketAddress>();

    public static void addDetectAddress(InetSocketAddress address) {
        // addIfAbsent keeps each address at most once, so registering a server twice does not
        // probe it twice.
        detectAddressList.addIfAbsent(address);
    }

    public static void removeDetectAddress(InetSocketAddress address) {
        detectAddressList.remove(address);
    }

    public static List<InetSocketAddress> getDetectAddressList() {
        // Returns the shared list itself, not a copy; each loop over it sees a snapshot taken when
        // the loop begins.
        return detectAddressList;
    }
}
