/*
 * Quartz job that, on each firing, passes every address in ServerDetectManager's list to
 * LoadBalanceManager.detectorPushServer.
 */
package com.ai.ipu.push.mgmt.job;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import java.net.InetSocketAddress;

/**
 * 探测存活检测列表中的每个推送服务器
 */
public class DetectJob implements Job {

    @Override
    public void execute(JobExecutionContext context) {
        // The loop runs over a snapshot, so addresses that probing removes do not disturb it.
        for (InetSocketAddress address : ServerDetectManager.getDetectAddressList()) {
            LoadBalanceManager.detectorPushServer(address);
        }
    }
}
