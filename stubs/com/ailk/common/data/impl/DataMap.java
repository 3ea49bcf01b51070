package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

/**
 * 替身：厂商数据实现，toString() 输出 JSON
 */
public class DataMap extends HashMap<String, Object> implements IData {

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
