package com.ai.ipu.basic.util;

/**
 * 替身：厂商工具类，调用方先记日志，再由此抛出异常
 */
public class IpuUtility {

    public static void error(String msg) {
        throw new RuntimeException(msg);
    }

    public static void error(String msg, Throwable t) {
        throw new RuntimeException(msg, t);
    }
}
