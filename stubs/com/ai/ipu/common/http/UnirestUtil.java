package com.ai.ipu.common.http;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;

import java.util.Map;

/**
 * 替身：厂商 HTTP 工具，转交 unirest-java
 */
public class UnirestUtil {

    public static void setDefaultTimeout(long connectionTimeout, long socketTimeout) {
        Unirest.setTimeouts(connectionTimeout, socketTimeout);
    }

    /**
     * 异步表单 POST
     */
    public static void requestByPostAsync(String url, Map<String, Object> params, Callback<String> callback) {
        Unirest.post(url).fields(params).asStringAsync(callback);
    }
}
