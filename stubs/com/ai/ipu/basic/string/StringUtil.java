package com.ai.ipu.basic.string;

/**
 * 替身：厂商字符串工具类
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
