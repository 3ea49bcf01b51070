package com.ai.ipu.basic.loadbalance;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 替身：厂商负载均衡工具，轮询列表中的地址
 */
public class LoadBalanceHelper<T> {

    public enum LoadBalanceType {
        RoundRobin
    }

    private final List<T> addresses;
    private final AtomicInteger position = new AtomicInteger();

    public LoadBalanceHelper(LoadBalanceType type, List<T> addresses) {
        this.addresses = addresses;
    }

    public T getAddresses(String key) {
        if (addresses.isEmpty()) { return null; }
        return addresses.get(Math.floorMod(position.getAndIncrement(), addresses.size()));
    }
}
