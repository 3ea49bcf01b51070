package com.ai.ipu.zk.util;

/**
 * 替身：厂商 zk 节点类型及其节点路径
 */
public enum OperType {
    Server("/rockServerCluster");

    private final String path;

    OperType(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
