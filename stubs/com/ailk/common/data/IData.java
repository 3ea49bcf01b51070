package com.ailk.common.data;

import java.util.Map;

/**
 * 替身：厂商数据接口
 */
public interface IData extends Map<String, Object> {
}
