/*
 * Keeps ServerDetectManager's detection addresses and LoadBalanceManager's push-server list in
 * step with tree-cache events on server nodes. A tree cache reports every node in the subtree, so
 * additions first pass through isIgnoredEvent, which keeps only leaf nodes whose path splits into
 * exactly two parts on ':'. IpUtil turns each accepted node into an address map: the path ends in
 * host:mqttPort and the node data holds the HTTP port. An addition appends the server to the list,
 * a removal drops the matching entry and its detection address, and a change merges new fields
 * into the matching entries.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.IpUtil;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.zookeeper.data.Stat;

public class ServerTreeWatcher extends AbstractEventWatcher<TreeCacheEvent> {

    @Override
    public void addListener(TreeCacheEvent event) {
        // Only additions go through the leaf and colon filters; removals and changes check just
        // for null data.
        if (isIgnoredEvent(event)) { return; }

        // Detection is registered before the duplicate check, so an already-listed server is still
        // added to detection.
        InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
        ServerDetectManager.addDetectAddress(net);

        CopyOnWriteArrayList<Map<String, String>> pushServerList = new CopyOnWriteArrayList<Map<String, String>>();
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        pushServerList.add(addrData);

        try {
            // 若已经存在于存活服务器检测列表，不需要重新放入分发列表
            if (IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), addrData.get("httpPort"))) {
                return;
            }

            // Prepending the current list puts the new server last, and the combined list replaces
            // the stored one.
            pushServerList.addAll(0, LoadBalanceManager.takePushServerListWithZK());
            LoadBalanceManager.setPushServerListWithZK(pushServerList);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void removeListener(TreeCacheEvent event) {
        if (event.getData() == null) { return; }

        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        List<Map<String, String>> pushServerList;
        Map<String, String> pushServerMap;
        boolean removeFlag = false;
        try {
            pushServerList = LoadBalanceManager.takePushServerListWithZK();
            for (Iterator<Map<String, String>> iter = pushServerList.iterator(); iter.hasNext();) {
                pushServerMap = iter.next();
                // All four fields must match, so an entry recorded under a different management
                // host or port is never removed by this process.
                if (addrData.get("host").equals(pushServerMap.get("host")) && addrData.get("mqttPort").equals(pushServerMap.get("mqttPort"))
                        && addrData.get("mgmtHost").equals(pushServerMap.get("mgmtHost")) && addrData.get("mgmtPort").equals(pushServerMap.get("mgmtPort"))) {
                    removeFlag = pushServerList.remove(pushServerMap);
                    LoadBalanceManager.setPushServerListWithZK(pushServerList);
                    // Only the first matching entry is removed, and the loop stops at once because
                    // the list was just modified.
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are printed but not rethrown, unlike in add and change.
            e.printStackTrace();
        }

        // 把当前推送服务器从存活检测列表中剔除
        if (removeFlag) {
            // This is reached only when an entry was actually removed, so a node that was never
            // listed keeps its detection address.
            InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
            ServerDetectManager.removeDetectAddress(net);
        }
    }

    @Override
    public void changeListener(TreeCacheEvent event) {
        if (event.getData() == null) { return; }

        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());

        try {
            // 若当前推送服务不存在于存活检测列表，不需要重新放入分发列表
            if (!IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), null)) {
                return;
            }

            List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
            for (Iterator<Map<String, String>> iter = pushServerList.iterator(); iter.hasNext();) {
                Map<String, String> pushServerMap = iter.next();
                if (addrData.get("host").equals(pushServerMap.get("host")) && addrData.get("mqttPort").equals(pushServerMap.get("mqttPort"))) {
                    // Entries are updated in place for every host and MQTT port match, and
                    // setPushServerListWithZK is not called.
                    pushServerMap.putAll(addrData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 事件验证方法，返回 true 表示忽略该事件
     */
    private boolean isIgnoredEvent(TreeCacheEvent event) {
        // An event with no node data has nothing to inspect, so it is ignored.
        if (event.getData() == null) { return true; }
        Stat stat = event.getData().getStat();
        // Nodes that have children, such as the cluster root, are not treated as servers.
        if (stat.getNumChildren() != 0) { return true; }
        // The split runs on the whole path. For /root/hostA:1883 it gives two parts and the node
        // passes; /root gives one part and is ignored.
        String[] arr = event.getData().getPath().split(":");
        if (arr.length != 2) { return true; }
        return false;
    }
}
