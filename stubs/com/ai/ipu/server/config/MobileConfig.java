package com.ai.ipu.server.config;

/**
 * 替身：厂商配置类，从 Java 系统属性读取配置
 */
public class MobileConfig {

    public static String getValue(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
